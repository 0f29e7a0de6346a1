package com.brataza.hab.galvemex.service.models

/**
 * This enum defines battery internal type of the hearing instrument.
 */
enum class BatteryTypeKT {
    /**
     * Only two kinds; a when over this enum needs both branches.
     */
    REPLACEABLE,
    RECHARGEABLE
}
