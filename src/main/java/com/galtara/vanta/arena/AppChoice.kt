package com.galtara.vanta.arena

import com.galtara.vanta.core.VantaIcon

/**
 * An app choice: its package name, a display label and an optional icon.
 */
data class AppChoice(
    val pkg: String,
    val label: String,
    val icon: VantaIcon?,
    /** True when the app is tagged but has been removed. */
    val taggedButRemoved: Boolean,
)
