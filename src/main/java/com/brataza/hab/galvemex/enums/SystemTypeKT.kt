/*
 * System kinds: Monaural or Binaural, with Unknown at ordinal zero.
 */
package com.brataza.hab.galvemex.enums

enum class SystemTypeKT {
    Unknown,
    Monaural,
    Binaural
}
