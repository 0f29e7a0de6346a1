/*
 * Holds one side's selected directionality and the choices offered; the empty constructor keeps
 * Medium selected with an empty choice array.
 */
package com.brataza.hab.galvemex.service.models

import com.brataza.hab.galvemex.enums.DirectionalityTypeKT

class DirectionalityDataKT {
    var directionalityType = DirectionalityTypeKT.Medium
    var availableDirectionalities = arrayOf<DirectionalityTypeKT>()

    constructor()

    constructor(directionalityType: DirectionalityTypeKT, availableDirectionalities: Array<DirectionalityTypeKT>) {
        this.directionalityType = directionalityType
        // Stores the caller's array itself, not a copy.
        this.availableDirectionalities = availableDirectionalities
    }
}
