/*
 * Holds a nullable minimum and maximum level for advanced speech optimization.
 */
package com.brataza.hab.galvemex.internals.model.service

internal class AdvancedSpeechOptimizationRangeData(var minLevel: Double?, var maxLevel: Double?)
