/*
 * Toggles Do Not Disturb, manual brightness and a locked refresh rate. Before any system write,
 * each toggle saves the value it will change into a private SharedPreferences journal, using
 * synchronous commit. Whether a journal key exists is the toggle's on state, so repeated calls are
 * no-ops, the state survives restarts, and the Compose states only mirror it for the UI. If
 * turning a toggle on fails, its journal entry is dropped. A later off call then has nothing stale
 * to restore. restoreAll switches all three off.
 */
package com.galtara.vanta.arena

import android.app.NotificationManager
import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.hardware.display.DisplayManager
import android.provider.Settings
import android.util.Log
import android.view.Display

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * The three arena knobs, with a restore journal: every baseline the
 * toggles change is saved to SharedPreferences BEFORE it is touched, so
 * turning a knob off puts the setting back as it was found.
 */
class Tweaks(private val context: Context) {

    /**
     * Key presence means the toggle is on; the stored value is the baseline to put back.
     */
    private val journal: SharedPreferences = context.getSharedPreferences("restore", Context.MODE_PRIVATE)
    private val nm = context.getSystemService(NotificationManager::class.java)
    private val resolver: ContentResolver = context.contentResolver

    /** Live shadows so the UI can render a toggle's state without a disk hit. */
    val dnd: MutableState<Boolean> = mutableStateOf(journal.contains(K_DND))
    /**
     * Each state starts from whether its journal key exists, so a toggle left on before a restart
     * shows as on.
     */
    val brightness: MutableState<Boolean> = mutableStateOf(journal.contains(K_BRIGHTNESS))
    val refresh: MutableState<Boolean> = mutableStateOf(journal.contains(K_PEAK))

    /** (peak, floor) supported refresh rates. */
    val rates: Pair<Float, Float> by lazy {
        // If the display or its modes can't be read, the list is empty, giving (60, 60), and
        // canLockRefresh is false.
        val modes = runCatching {
            @Suppress("DEPRECATION")
            context.getSystemService(DisplayManager::class.java)
                .getDisplay(Display.DEFAULT_DISPLAY).supportedModes
        }.getOrNull().orEmpty()
        // Example: modes at 60, 90 and 120 Hz give (120f, 60f).
        if (modes.isEmpty()) 60f to 60f
        else modes.maxOf { it.refreshRate } to modes.minOf { it.refreshRate }
    }

    /** A panel with a single rate has nothing to lock. */
    val canLockRefresh: Boolean get() = rates.first - rates.second > 0.5f

    // ---- DND ----------------------------------------------------------------

    fun setDnd(on: Boolean): Boolean {
        // Already in the requested state: report success without touching the system, so a second
        // setDnd(false) does nothing.
        if (on == journal.contains(K_DND)) return true
        return try {
            if (on) {
                val before = nm.currentInterruptionFilter
                // The filter is changed only when everything is allowed or the state is unknown.
                // If the user already chose a stricter filter, UNTOUCHED is stored so that
                // switching off leaves their choice alone.
                val needChange = before == NotificationManager.INTERRUPTION_FILTER_ALL ||
                    before == NotificationManager.INTERRUPTION_FILTER_UNKNOWN
                // commit the baseline BEFORE touching the system
                journal.edit().putInt(K_DND, if (needChange) NotificationManager.INTERRUPTION_FILTER_ALL else UNTOUCHED).commit()
                // Changing the interruption filter needs notification policy access; the
                // SecurityException lands in the catch below.
                if (needChange) nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
            } else {
                // The key is known to exist here because the early return filtered the equal case;
                // ALL is only a formal default.
                val before = journal.getInt(K_DND, NotificationManager.INTERRUPTION_FILTER_ALL)
                if (before != UNTOUCHED) nm.setInterruptionFilter(before)
                journal.edit().remove(K_DND).commit()
            }
            dnd.value = on
            true
        } catch (t: Throwable) {
            Log.w(TAG, "interruption filter refused", t)
            // Only a failed turn-on drops its entry. A failed turn-off keeps the journal, so the
            // toggle stays on and the restore can be retried.
            if (on) journal.edit().remove(K_DND).commit()
            false
        }
    }

    // ---- adaptive brightness --------------------------------------------------

    fun setBrightness(on: Boolean): Boolean {
        if (on == journal.contains(K_BRIGHTNESS)) return true
        return try {
            if (on) {
                // The baseline is stored as "mode,level", e.g. "1,128"; level falls back to 128
                // when unset.
                val mode = Settings.System.getInt(
                    resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                val level = Settings.System.getInt(
                    resolver, Settings.System.SCREEN_BRIGHTNESS, 128)
                journal.edit().putString(K_BRIGHTNESS, "$mode,$level").commit()
                // Forcing manual mode stops automatic adjustment. Writing Settings.System needs
                // the write-settings grant, and without it the call throws into the catch.
                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
            } else {
                // Parts that are missing or not numbers become null and are skipped, but the entry
                // is still removed below.
                val saved = journal.getString(K_BRIGHTNESS, null)?.split(',')
                val mode = saved?.getOrNull(0)?.toIntOrNull()
                val level = saved?.getOrNull(1)?.toIntOrNull()
                if (level != null) {   // level first, THEN return to auto sensing
                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, level)
                }
                if (mode != null) {
                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, mode)
                }
                journal.edit().remove(K_BRIGHTNESS).commit()
            }
            brightness.value = on
            true
        } catch (t: Throwable) {
            Log.w(TAG, "brightness write refused", t)
            if (on) journal.edit().remove(K_BRIGHTNESS).commit()
            false
        }
    }

    // ---- refresh floor ----------------------------------------------------------

    fun setRefresh(on: Boolean): Boolean {
        if (on == journal.contains(K_PEAK)) return true
        // A single-rate panel is refused with false before anything is journaled.
        if (on && !canLockRefresh) return false
        return try {
            if (on) {
                // Both raw prior strings are saved together, with UNSET for a key that had no
                // value.
                journal.edit()
                    .putString(K_PEAK, Settings.System.getString(resolver, PEAK) ?: UNSET)
                    .putString(K_MIN, Settings.System.getString(resolver, MIN) ?: UNSET)
                    .commit()
                // Example: a 120 Hz peak writes "120.0" to both keys, pinning the panel at its top
                // rate.
                val rate = rates.first.toString()
                Settings.System.putString(resolver, PEAK, rate)
                Settings.System.putString(resolver, MIN, rate)
            } else {
                // The minimum is restored before the peak. Its fallback is "0", while the peak's
                // fallback is the panel's top rate.
                restoreSetting(MIN, journal.getString(K_MIN, UNSET) ?: UNSET, "0")
                restoreSetting(PEAK, journal.getString(K_PEAK, UNSET) ?: UNSET, rates.first.toString())
                journal.edit().remove(K_PEAK).remove(K_MIN).commit()
            }
            refresh.value = on
            true
        } catch (t: Throwable) {
            Log.w(TAG, "refresh write refused", t)
            if (on) journal.edit().remove(K_PEAK).remove(K_MIN).commit()
            false
        }
    }

    /**
     * A saved value is written back as is. For a key that had no value, a delete is attempted
     * first, and the fallback is written only when the delete reports false.
     */
    private fun restoreSetting(name: String, prev: String, fallback: String) {
        when {
            prev != UNSET -> Settings.System.putString(resolver, name, prev)
            // the key did not exist before — delete it, don't leave a floor set
            Hidden.deleteSystemSetting(resolver, name) -> Unit
            else -> Settings.System.putString(resolver, name, fallback)
        }
    }

    // ---- restore everything ---------------------------------------------------------

    fun restoreAll() {
        // Each call returns early when its toggle is already off; failures are only logged and
        // don't stop the remaining steps.
        setDnd(false)
        setBrightness(false)
        setRefresh(false)
    }

    companion object {
        private const val TAG = "VantaArena"
        private const val K_DND = "dnd"
        private const val K_BRIGHTNESS = "brightness"
        private const val K_PEAK = "peak"
        private const val K_MIN = "min"
        /**
         * Marks a setting that had no value when the journal entry was written.
         */
        private const val UNSET = "\u0000unset"
        /**
         * Marks a DND baseline that was left as the user had it.
         */
        private const val UNTOUCHED = -1
        private const val PEAK = "peak_refresh_rate"
        private const val MIN = "min_refresh_rate"
    }
}
