/*
 * Turns every broadcast, whatever its intent, into an ArenaService sync request.
 */
package com.galtara.vanta.arena

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Broadcast entry point that asks the arena service to sync; failures are only logged.
 */
class SyncReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Catching Throwable keeps a refused sync from escaping onReceive; it is only logged.
        try {
            ArenaService.sync(context)
        } catch (t: Throwable) {
            Log.w("VantaArena", "sync refused", t)
        }
    }
}
