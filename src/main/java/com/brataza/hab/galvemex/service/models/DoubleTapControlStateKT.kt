/*
 * Three levels whose ordinal and compareTo follow declaration order, so LOW is lowest.
 */
package com.brataza.hab.galvemex.service.models

enum class DoubleTapControlStateKT
{
    LOW,

    MEDIUM,

    HIGH
}
