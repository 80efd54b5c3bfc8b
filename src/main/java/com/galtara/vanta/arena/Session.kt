package com.galtara.vanta.arena

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.galtara.vanta.core.VantaIcon

/**
 * One game's session, holding its profile and icon as observable state.
 */
class Session(
    val pkg: String,
    val label: String,
    val startedAt: Long,
    profile: Profile,
) {
    /** This game's settings. */
    val profile: MutableState<Profile> = mutableStateOf(profile)

    /** The game's icon; null until set. */
    val icon: MutableState<VantaIcon?> = mutableStateOf(null)
}
