/*
 * Keys a program by its type alone, so equal types give equal keys.
 */
package com.galvemex.remotecontrol

data class ProgramInstanceKey(val programType: ProgramType)
