/*
 * Decides which packages are games: the ones the user added, and the ones the device tags as games
 * (their ApplicationInfo category) unless the user excluded them. The device's answer is kept per
 * package until forget drops it.
 */
package com.galtara.vanta.arena

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.os.Process
import java.util.concurrent.ConcurrentHashMap

class Games(private val context: Context) {

    private val tagged = ConcurrentHashMap<String, Boolean>()

    /** Whether the device marks the installed app as a game; false when it isn't installed. */
    fun isTagged(pkg: String): Boolean = tagged.getOrPut(pkg) {
        runCatching {
            context.packageManager.getApplicationInfo(pkg, 0).category == ApplicationInfo.CATEGORY_GAME
        }.getOrDefault(false)
    }

    fun isGame(pkg: String, added: Set<String>, excluded: Set<String>): Boolean =
        pkg in added || (isTagged(pkg) && pkg !in excluded)

    /** The installed, launchable packages that are games, listed as the picker lists apps. */
    fun installed(added: Set<String>, excluded: Set<String>): List<String> =
        context.getSystemService(LauncherApps::class.java).getActivityList(null, Process.myUserHandle())
            .map { it.componentName.packageName }.distinct().filter { isGame(it, added, excluded) }

    fun forget(pkg: String) {
        tagged.remove(pkg)
    }
}
