/*
 * Either a success value or an exception; Failure fits any SuspendableResultKT<T>.
 */
package com.brataza.hab.galvemex.utils

sealed class SuspendableResultKT<out T> {
    data class Success<out T>(val data: T) : SuspendableResultKT<T>()
    data class Failure(val exception: Exception) : SuspendableResultKT<Nothing>()
}
