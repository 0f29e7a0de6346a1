/*
 * Groups separate left and right speech optimization range data, each defaulting to null.
 */
package com.brataza.hab.galvemex.internals.model.service

internal class AdvancedSpeechOptimizationRangeInternal(
    var leftData: AdvancedSpeechOptimizationRangeData? = null,
    var rightData: AdvancedSpeechOptimizationRangeData? = null
)
