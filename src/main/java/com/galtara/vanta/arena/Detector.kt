/*
 * Reports which app most recently came to the foreground by scanning activity-resume usage events.
 * It calls onForeground only when that package differs from the last one reported. The fields
 * since, lastTs and current carry state between polls, and the single event object is refilled for
 * every event read.
 */
package com.galtara.vanta.arena

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context

/**
 * Foreground detection via UsageStats. The first poll looks back 10 minutes;
 * later polls only query from the previous poll onward. Events can straddle a
 * poll boundary, so the window overlaps by a couple of seconds and `lastTs`
 * drops anything older than what was already handled.
 */
class Detector(context: Context, private val onForeground: (String) -> Unit) {

    private val usm = context.getSystemService(UsageStatsManager::class.java)
    private var since = 0L
    private var lastTs = 0L
    private var current: String? = null
    private val event = UsageEvents.Event()

    fun poll() {
        val now = System.currentTimeMillis()
        val from = if (since == 0L) now - LOOKBACK_MS else since - OVERLAP_MS
        // A missing service or a failed query ends the poll without advancing since, so the next
        // poll covers the same span again.
        val events = runCatching { usm?.queryEvents(from, now) }.getOrNull() ?: return
        var newest: String? = null
        var newestTs = lastTs
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType != UsageEvents.Event.ACTIVITY_RESUMED) continue
            val pkg = event.packageName ?: continue
            // Equal timestamps still pass, so among ties the later event in the stream wins.
            if (pkg in PASS_THROUGH || event.timeStamp < newestTs) continue
            newestTs = event.timeStamp
            newest = pkg
        }
        since = now
        // If no resume qualifies, lastTs and current stay unchanged, so a later resume of the same
        // package is not reported again.
        if (newest == null) return
        lastTs = newestTs
        if (newest != current) {
            current = newest
            onForeground(newest)
        }
    }

    companion object {
        private const val LOOKBACK_MS = 600_000L
        private const val OVERLAP_MS = 2_000L

        /** Packages whose resumption is not treated as a foreground switch. */
        private val PASS_THROUGH = setOf(
            "android",
            "com.android.systemui",
            "com.android.permissioncontroller",
            "com.google.android.permissioncontroller",
            "com.android.intentresolver",
        )
    }
}
