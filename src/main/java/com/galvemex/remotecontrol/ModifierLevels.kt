/*
 * Value types that pair modifiers with step counts; equality is by content.
 */
package com.galvemex.remotecontrol

/**
 * The steps each modifier offers; a modifier without an entry has none.
 */
data class ModifierLevels(val data: Map<Modifiers, ModifierSteps>)

data class ModifierSteps(val numSteps: Int)
