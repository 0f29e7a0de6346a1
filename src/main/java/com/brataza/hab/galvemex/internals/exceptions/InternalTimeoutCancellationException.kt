/*
 * Declares an internal CancellationException subclass that only passes its message to the parent.
 */
package com.brataza.hab.galvemex.internals.exceptions

import java.util.concurrent.CancellationException

internal class InternalTimeoutCancellationException(message: String) : CancellationException(message)
