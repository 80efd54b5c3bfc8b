/*
 * Keeps arena settings as strings, reading and writing through the VantaConfig provider when it
 * resolves on the device and through the private "arena" preferences otherwise. Typed accessors,
 * comma-separated package sets and JSON profile maps all go through the private get and put pair,
 * so the backing store is chosen in one place. observe returns an unregister function that matches
 * the backend in use.
 */
package com.galtara.vanta.arena

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.util.Log
import com.galtara.vanta.core.VantaConfig
import org.json.JSONObject

/** Arena settings: read through VantaConfig when the config provider is installed, local prefs otherwise. */
class ArenaStore(private val context: Context) {

    private val config = VantaConfig(context)
    private val local = context.getSharedPreferences("arena", Context.MODE_PRIVATE)

    /** Resolved once, on first use. */
    private val hosted: Boolean by lazy {
        context.packageManager.resolveContentProvider(
            "com.galtara.vanta.config", PackageManager.ComponentInfoFlags.of(0)) != null
    }

    private fun get(key: String, def: String): String =
        if (hosted) config.get(key, def) else local.getString(key, def) ?: def

    private fun put(key: String, value: String) {
        if (hosted) {
            // A refused provider write is logged and dropped, which leaves the old value in place
            // without telling the caller.
            runCatching { config.put(key, value) }
                .onFailure { Log.w("VantaArena", "config write refused: $key", it) }
        } else {
            local.edit().putString(key, value).apply()
        }
    }

    fun observe(onChange: () -> Unit): () -> Unit {
        if (hosted) {
            val observer = config.observe(onChange)
            return { context.contentResolver.unregisterContentObserver(observer) }
        }
        // Fires on a change to any key in the "arena" preferences, not only the keys this class
        // reads.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> onChange() }
        local.registerOnSharedPreferenceChangeListener(listener)
        return { local.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    /**
     * Any stored value other than exactly "false", including an empty or corrupt one, reads as
     * enabled.
     */
    var enabled: Boolean
        get() = get("arena.enabled", "true") != "false"
        set(v) = put("arena.enabled", v.toString())

    val handleOnRight: Boolean get() = get("arena.handle_side", "left") == "right"

    fun added(): Set<String> = csv(get("arena.games", ""))
    fun excluded(): Set<String> = csv(get("arena.excluded", ""))

    fun setAdded(s: Set<String>) = put("arena.games", s.sorted().joinToString(","))
    fun setExcluded(s: Set<String>) = put("arena.excluded", s.sorted().joinToString(","))

    fun defaults(): Profile =
        Profile.from(obj(get("arena.defaults", "")), Profile.FACTORY)

    fun profile(pkg: String): Profile =
        Profile.from(obj(get("arena.profiles", ""))?.optJSONObject(pkg), defaults())

    @Synchronized
    fun saveProfile(pkg: String, p: Profile) {
        // Reads, changes and rewrites the whole profile map. If the stored map can't be parsed, it
        // starts empty and is replaced by a map holding only this package.
        val all = obj(get("arena.profiles", "")) ?: JSONObject()
        all.put(pkg, p.toJson())
        put("arena.profiles", all.toString())
    }

    /**
     * Example: " a, b,,a" yields {a, b}.
     */
    private fun csv(s: String) = s.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    private fun obj(s: String): JSONObject? = if (s.isBlank()) null else runCatching { JSONObject(s) }.getOrNull()
}
