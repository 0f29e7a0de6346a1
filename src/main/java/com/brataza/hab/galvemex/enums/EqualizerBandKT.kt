/*
 * Three equalizer bands, declared from Bass through Middle to Treble.
 */
package com.brataza.hab.galvemex.enums

enum class EqualizerBandKT{
    Bass,
    Middle,
    Treble
}
