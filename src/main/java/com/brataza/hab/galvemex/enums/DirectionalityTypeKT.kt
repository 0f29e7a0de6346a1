/*
 * Three directionality settings, declared in the order Front, Medium, Wide.
 */
package com.brataza.hab.galvemex.enums

enum class DirectionalityTypeKT {
    Front,
    Medium,
    Wide
}
