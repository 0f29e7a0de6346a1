/*
 * Program categories; toProgramCategoryKT never returns Theater or Custom, and maps unlisted types
 * to Other.
 */
package com.brataza.hab.galvemex.enums

enum class ProgramCategoryKT {
    Normal,
    Music,
    Television,
    Restaurant,
    Traffic,
    Theater,
    Telecoil,
    Telephone,
    Outdoors,
    Mute,
    Streaming,
    Custom,
    Other
}
