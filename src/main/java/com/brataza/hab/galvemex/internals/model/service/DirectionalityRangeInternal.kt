/*
 * Groups left and right directionality range data, each defaulting to null.
 */
package com.brataza.hab.galvemex.internals.model.service

internal class DirectionalityRangeInternal(
    var leftData: DirectionalityRangeData? = null,
    var rightData: DirectionalityRangeData? = null
)
