/*
 * Reads the device's live figures for the toolbox: thermal zones and CPU frequency policies from
 * /sys, battery from its sticky broadcast, memory, the display's rate and the thermal status from
 * their services. What can't be read shows as a dash.
 */
package com.galtara.vanta.arena

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.display.DisplayManager
import android.os.BatteryManager
import android.os.PowerManager
import android.view.Display
import java.io.File
import kotlin.math.roundToInt

class Hud(private val context: Context) {

    fun snapshot(): Snapshot {
        val battery = runCatching {
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        val temp = battery?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)?.takeIf { it != Int.MIN_VALUE }
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val mem = runCatching {
            ActivityManager.MemoryInfo().also { context.getSystemService(ActivityManager::class.java).getMemoryInfo(it) }
        }.getOrNull()?.takeIf { it.totalMem > 0 }
        val rate = runCatching {
            context.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY).refreshRate
        }.getOrNull()
        val status = runCatching { context.getSystemService(PowerManager::class.java).currentThermalStatus }.getOrNull()
        return Snapshot(
            cpuTemp = zoneTemp("cpu"),
            gpuTemp = zoneTemp("gpu"),
            // The battery reports tenths of a degree.
            batteryTemp = temp?.let { "%.1f°".format(it / 10f) } ?: DASH,
            batteryLevel = if (level >= 0 && scale > 0) "${level * 100 / scale}%" else DASH,
            ramFree = mem?.let { "%.1f GB".format(it.availMem / 1e9) } ?: DASH,
            ramUsedFraction = mem?.let { 1f - it.availMem.toFloat() / it.totalMem },
            refresh = rate?.let { "${it.roundToInt()} Hz" } ?: DASH,
            thermal = when (status) {
                null -> DASH
                PowerManager.THERMAL_STATUS_NONE -> "Normal"
                PowerManager.THERMAL_STATUS_LIGHT -> "Warm"
                PowerManager.THERMAL_STATUS_MODERATE -> "Moderate"
                PowerManager.THERMAL_STATUS_SEVERE -> "Hot"
                else -> "Critical"
            },
            hot = status != null && status >= PowerManager.THERMAL_STATUS_SEVERE,
            clusters = clusters(),
        )
    }

    /** The first thermal zone whose type names the part, in °C; its file holds millidegrees. */
    private fun zoneTemp(part: String): String {
        val zones = File("/sys/class/thermal").listFiles { f -> f.name.startsWith("thermal_zone") }.orEmpty()
        for (zone in zones.sortedBy { it.name }) {
            if (read(File(zone, "type"))?.contains(part, ignoreCase = true) != true) continue
            val t = read(File(zone, "temp"))?.toLongOrNull() ?: continue
            return "${if (t > 1000) t / 1000 else t}°"
        }
        return DASH
    }

    /** One cluster per CPU frequency policy, named by its first CPU. */
    private fun clusters(): List<Cluster> =
        File("/sys/devices/system/cpu/cpufreq").listFiles { f -> f.name.startsWith("policy") }.orEmpty()
            .sortedBy { it.name.removePrefix("policy").toIntOrNull() ?: 0 }
            .map { p ->
                Cluster(
                    "CPU ${p.name.removePrefix("policy")}",
                    read(File(p, "scaling_cur_freq"))?.toLongOrNull(),
                    read(File(p, "cpuinfo_max_freq"))?.toLongOrNull(),
                )
            }

    private fun read(f: File): String? = runCatching { f.readText().trim() }.getOrNull()

    companion object {
        private const val DASH = "—"

        /** A cluster's clock in GHz, such as 2.40; a dash when unknown. */
        fun ghz(khz: Long?): String = khz?.let { "%.2f".format(it / 1_000_000f) } ?: DASH
    }
}
