// Stand-in for the hearing-aid SDK's common types (com.galvemex.mobilesdk.common), which no
// registry serves: observable values, observer tokens, ranges, sides and errors.
package com.galvemex.mobilesdk.common

import java.util.concurrent.CopyOnWriteArrayList

/** Ends one observer's registration. */
class ObserverToken(private val onUnregister: () -> Unit) {
    fun unregister() = onUnregister()

    fun unregister(onCompleted: () -> Unit) {
        onUnregister()
        onCompleted()
    }
}

/** A value that tells its observers of each change; a new observer is told the current value at once. */
class Observable<T>(initial: T) {
    private val observers = CopyOnWriteArrayList<(T) -> Unit>()

    @Volatile
    var value: T = initial
        private set

    fun register(observer: (T) -> Unit): ObserverToken {
        observers.add(observer)
        observer(value)
        return ObserverToken { observers.remove(observer) }
    }

    internal fun update(newValue: T) {
        if (newValue == value) return
        value = newValue
        observers.forEach { it(newValue) }
    }

    /** Tells the observers the unchanged value again. */
    internal fun tell() = observers.forEach { it(value) }
}

data class Range<T>(val min: T, val max: T, val steps: Int)

enum class Side { LEFT, RIGHT }

data class SideRelatedPair<out T>(val left: T?, val right: T?)

sealed class SMError(val description: String, val severity: Severity = Severity.ERROR) {
    enum class Severity { WARNING, ERROR }

    class InvalidRequest(val reason: String) : SMError(reason)

    class PairingFailure(val reason: com.galvemex.mobilesdk.services.pairing.PairingFailureReason, description: String) :
        SMError(description)

    class ConnectionFailure(description: String) : SMError(description)

    override fun toString() = "${javaClass.simpleName}($description)"
}

class SMException(message: String) : Exception(message)
