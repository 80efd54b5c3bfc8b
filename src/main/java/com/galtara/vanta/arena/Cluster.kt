/*
 * Pairs a label with current and maximum kHz values, either of which may be null.
 */
package com.galtara.vanta.arena

data class Cluster(val label: String, val curKhz: Long?, val maxKhz: Long?)
