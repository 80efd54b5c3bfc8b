/*
 * Decides which packages are games: the ones the user added, and the ones the device tags as games
 * (their ApplicationInfo category) unless the user excluded them. The device's answer is kept per
 * package until forget drops it.
 */
package com.galtara.vanta.arena

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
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

    /** The installed, launchable packages that are games. */
    fun installed(added: Set<String>, excluded: Set<String>): List<String> =
        context.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            PackageManager.ResolveInfoFlags.of(0),
        ).map { it.activityInfo.packageName }.distinct().filter { isGame(it, added, excluded) }

    fun forget(pkg: String) {
        tagged.remove(pkg)
    }
}
