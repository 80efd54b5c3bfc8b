/*
 * Crosshair styles keyed by a stored string. next cycles Off, Dot, Cross, Ring and back to Off.
 */
package com.galtara.vanta.arena

enum class Crosshair(val key: String, val label: String) {
    OFF("off", "Off"), DOT("dot", "Dot"), CROSS("cross", "Cross"), RING("ring", "Ring");

    fun next(): Crosshair = values()[(ordinal + 1) % values().size]

    companion object {
        /**
         * A null or unknown key falls back to OFF.
         */
        fun of(key: String?) = values().firstOrNull { it.key == key } ?: OFF
    }
}
