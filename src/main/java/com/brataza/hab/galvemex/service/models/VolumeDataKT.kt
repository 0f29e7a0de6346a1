package com.brataza.hab.galvemex.service.models

/**
 * Every field defaults to null, so an empty instance means no known level.
 */
class VolumeDataKT(
    /** The volume level on the left or right of the hearing instrument.
     *   Depending on the current program and on any level restrictions configured for this hearing instrument,
     *   it can have a value between -1.0 (minLevel) and 0.0 (level neutral).
     */
    var level: Double? = null
)
