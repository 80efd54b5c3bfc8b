package com.galtara.vanta.arena

/**
 * One reading of the hardware, already formatted for display.
 */
data class Snapshot(
    val cpuTemp: String,
    val gpuTemp: String,
    val batteryTemp: String,
    val batteryLevel: String,
    val ramFree: String,
    val ramUsedFraction: Float?,
    val refresh: String,
    val thermal: String,
    val hot: Boolean,
    /** One entry per CPU cluster. */
    val clusters: List<Cluster>,
)
