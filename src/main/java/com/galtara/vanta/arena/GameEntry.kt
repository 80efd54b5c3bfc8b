package com.galtara.vanta.arena

import com.galtara.vanta.core.VantaIcon

/** One game in the library, with its playtime and saved profile. */
data class GameEntry(
    val pkg: String,
    val label: String,
    val icon: VantaIcon?,
    val taggedByDevice: Boolean,
    val totals: Totals,
    val profile: Profile,
)
