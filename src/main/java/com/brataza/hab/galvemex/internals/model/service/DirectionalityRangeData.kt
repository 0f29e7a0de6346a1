/*
 * Holds a nullable minimum and maximum level for directionality range.
 */
package com.brataza.hab.galvemex.internals.model.service

internal class DirectionalityRangeData(var minLevel: Double?, var maxLevel: Double?)
