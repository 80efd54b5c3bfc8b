/*
 * Holds a game's four settings and converts them to and from JSON; from reads the same keys toJson
 * writes, falling back field by field to a base profile such as FACTORY.
 */
package com.galtara.vanta.arena

import org.json.JSONObject

/**
 * Per-game settings, serializable to and from JSON.
 */
data class Profile(
    val dnd: Boolean,
    val brightness: Boolean,
    val refresh: Boolean,
    val crosshair: Crosshair,
) {
    /**
     * The crosshair is stored by its key, which Crosshair.of turns back into a value when reading,
     * so a written profile round-trips.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("dnd", dnd).put("brightness", brightness).put("refresh", refresh)
        .put("crosshair", crosshair.key)

    companion object {
        /** The default profile. */
        val FACTORY = Profile(dnd = true, brightness = false, refresh = true, crosshair = Crosshair.OFF)

        /** Reads a profile from [o], taking any missing value from [base]; returns [base] when [o] is null. */
        fun from(o: JSONObject?, base: Profile): Profile =
            if (o == null) base else Profile(
                dnd = o.optBoolean("dnd", base.dnd),
                brightness = o.optBoolean("brightness", base.brightness),
                refresh = o.optBoolean("refresh", base.refresh),
                crosshair = Crosshair.of(o.optString("crosshair", base.crosshair.key)),
            )
    }
}
