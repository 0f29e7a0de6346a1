package com.galvemex.remotecontrol.implementation.features.preset

import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty

/**
 * A property holding initial that runs action after each assignment of a value not equal to the one held.
 */
internal fun <T> doOnNotEqual(initial: T, action: () -> Unit): ReadWriteProperty<Any?, T> =
    Delegates.observable(initial) { _, old, new -> if (old != new) action() }
