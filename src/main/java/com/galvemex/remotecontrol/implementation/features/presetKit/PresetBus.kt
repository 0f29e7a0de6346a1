package com.galvemex.remotecontrol.implementation.features.presetKit

/**
 * Shared by the presets of one hearing system; the presets here use none of its members.
 */
internal class PresetBus
