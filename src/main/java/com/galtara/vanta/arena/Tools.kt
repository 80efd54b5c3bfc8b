/*
 * Frees memory and offers a screenshot shortcut. It asks the system to end background processes of
 * apps used in the last six hours. It spares the app being played, this app, core system packages,
 * the home launcher, the active keyboard, this app's own family, and anything Games counts as a
 * game under the user's added and excluded lists. It reports how many kill requests went through
 * and how much available memory rose after a short pause.
 */
package com.galtara.vanta.arena

import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.Toast

class Tools(private val context: Context, private val games: Games, private val store: ArenaStore) {

    private val am = context.getSystemService(ActivityManager::class.java)
    private val usm = context.getSystemService(UsageStatsManager::class.java)

    /**
     * Run-now cleanup: ask the OS to end recent background apps.
     * Returns (apps asked, bytes actually freed measured with a settle pause).
     */
    fun clearBackground(playing: String): Pair<Int, Long> {
        val before = availMem()
        val now = System.currentTimeMillis()
        // The protected set is built once so each candidate costs one lookup; home() and ime() add
        // nothing when they can't be resolved.
        val protect = HashSet<String>().apply {
            add(playing)
            add(context.packageName)
            add("android")
            add("com.android.systemui")
            add("com.android.phone")
            home()?.let { add(it) }
            ime()?.let { add(it) }
        }
        val added = store.added()
        val excluded = store.excluded()
        // If the usage query throws, for example without usage access, the list is empty, so no
        // kill is requested and the result is (0, freed).
        val candidates = runCatching {
            usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, now - RECENT_MS, now)
        }.getOrNull().orEmpty().asSequence()
            .filter { it.lastTimeUsed >= now - RECENT_MS }   // API returns the whole interval — filter to the last 6 h
            .map { it.packageName }
            .distinct()
            .filter { it !in protect && !it.startsWith("com.galtara.vanta.") }
            .filterNot { games.isGame(it, added, excluded) }
            .toList()
        var asked = 0
        for (pkg in candidates) {
            // asked counts calls that did not throw, not processes that actually ended.
            if (runCatching { am.killBackgroundProcesses(pkg) }.isSuccess) asked++
        }
        // The pause gives the system time to reclaim memory before the second reading, so the
        // delta reflects the kills.
        Thread.sleep(SETTLE_MS)
        // Example: before 1,200 MB, after 1,150 MB because other apps allocated, gives 0 rather
        // than a negative number.
        val freed = (availMem() - before).coerceAtLeast(0)   // only counts what the OS actually dropped
        return asked to freed
    }

    /**
     * Each route is tried in order, stopping at the first that reports success; the toast shows
     * only when both fail.
     */
    fun screenshot() {
        // hidden API path first; the keycode route is the backup
        if (Hidden.takeScreenshot(context) {}) return
        if (Hidden.injectScreenshotKey(context)) return
        toast("Screenshot: press Power + Volume down")
    }

    fun toast(msg: String) = Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()

    /**
     * Returns 0 when the memory query throws.
     */
    private fun availMem(): Long = runCatching {
        ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }.availMem
    }.getOrDefault(0L)

    /**
     * Resolves the default HOME activity and keeps only its package; null when nothing resolves or
     * the lookup throws.
     */
    private fun home(): String? = runCatching {
        val info = context.packageManager
            .resolveActivity(
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME),
                PackageManager.ResolveInfoFlags.of(
                    PackageManager.MATCH_DEFAULT_ONLY.toLong()))
        info?.activityInfo?.packageName
    }.getOrNull()

    /**
     * The stored default input method is a flattened component name; only its package is kept, and
     * null is returned when it is unset or unparsable.
     */
    private fun ime(): String? = runCatching {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
            ?.let(ComponentName::unflattenFromString)?.packageName
    }.getOrNull()

    companion object {
        // 6 h × 60 min × 60 s × 1000 = 21,600,000 ms.
        private const val RECENT_MS = 6L * 60 * 60 * 1000
        private const val SETTLE_MS = 600L
    }
}
