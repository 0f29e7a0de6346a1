package com.brataza.hab.galvemex.service.models

/**
 * Volume limits for one side; each field can be null on its own, so check minLevel, maxLevel and
 * steps separately before using them.
 */
class VolumeRangeDataKT(
    /** Minimum volume level.
     *   It can be nil only if the RIC have no hearing system (the CI side) or if no default volume dB IL can be found for the current fitting state.
     */
    var minLevel: Double? = null,

    /** Maximum volume level.
     *   It can be nil only if the RIC have no hearing system (the CI side) or if no default volume dB IL can be found for the current fitting state.
     */
    var maxLevel:Double? = null,

    /** Number of valid steps between the minimum and maximum level.
     *   It can be nil only if the RIC have no hearing system (the CI side) or if no default volume dB IL can be found for the current fitting state.
     */
    var steps:Int? = null
) {

}
