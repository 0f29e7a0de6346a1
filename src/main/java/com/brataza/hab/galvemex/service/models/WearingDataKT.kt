package com.brataza.hab.galvemex.service.models

import java.util.Date

/**
 *  This class represents some statistics about a single hearing instrument
 */
class WearingDataKT(
    /** Date and time of the last reset of the usage information.
     *         It returns the latest value when there are more data to be synchronized.
     */
    var lastResetDate: Date? = null,

    /** The amount of seconds the hearing instrument has been used since the last reset.
     *         It returns the latest value when there are more data to be synchronized.
     */
    var secondsSinceLastReset: Int? = null
)
