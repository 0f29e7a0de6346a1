/*
 * Mutable record for one program: identifiers, names, description, flags, category and streaming
 * source.
 */
package com.brataza.hab.galvemex.service.models

import com.brataza.hab.galvemex.enums.ProgramCategoryKT

/**
 * Every field is nullable with a null default, so each Boolean flag can be true, false or null.
 * Equality is by reference, not by field values.
 */
class ProgramDataKT(

    var baseProgramId: Int? = null,

    var canDelete: Boolean? = null,

    var name: String? = null,

    var customName: String? = null,

    var description: String? = null,

    var hasAmbientBalance: Boolean? = null,

    var hasTinnitusNoiser: Boolean? = null,

    var id: Int? = null,

    var isCustom: Boolean? = null,

    var isFitted: Boolean? = null,

    var isFactory: Boolean? = null,

    var isOptional: Boolean? = null,

    var programCategory: ProgramCategoryKT? = null,

    var streamingSourceInfo: StreamingSourceInfoKT? = null

) {


}
