package com.brataza.hab.galvemex.service.models

/**
 *  This class represents some statistics of the
 *  current life cycle and usage of a hearing instrument
 */
class UsageInfoKT(
    /** The model containing the information for the left hearing instrument. */
    var leftData: WearingDataKT? = null,

    /** The model containing the information for the right hearing instrument. */
    var rightData: WearingDataKT? = null
)
