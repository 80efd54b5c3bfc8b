/*
 * Checks that ArenaStore keeps its enabled flag, its added and excluded package sets and per-game
 * profiles through one of two backends, picked by whether a provider for com.galtara.vanta.config
 * is installed. Both cases share writeAll, which writes through one store while counting observe
 * callbacks, and assertReadBack, which reads everything back through a fresh store. The first case
 * then reads the values through VantaConfig and finds the "arena" preferences empty; the second
 * finds them in those preferences.
 */
package com.galtara.vanta.arena

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import com.galtara.vanta.config.ConfigProvider
import com.galtara.vanta.core.VantaConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArenaStoreTest {

    /**
     * Differs from Profile.FACTORY, so reading it back tells a saved profile from the fallback.
     */
    private val profile = Profile(dnd = false, brightness = true, refresh = false, crosshair = Crosshair.RING)

    /** Writes through a store, returning how often observe fired. */
    private fun writeAll(): Int {
        val store = ArenaStore(app)
        var changes = 0
        // observe returns the function that unsubscribes; it is called only after the count is
        // taken.
        val stop = store.observe { changes++ }
        store.enabled = false
        // Given unsorted; the config case reads them back as "a.game,b.game".
        store.setAdded(setOf("b.game", "a.game"))
        store.setExcluded(setOf("x.game"))
        store.saveProfile("a.game", profile)
        // Count after the four writes; the enabled write after stop() must leave changes at this
        // value.
        val seen = changes
        stop()
        store.enabled = true
        assertEquals("no change reaches a stopped observer", seen, changes)
        // Back to false so that assertReadBack finds enabled off.
        store.enabled = false
        return seen
    }

    private fun assertReadBack() {
        val store = ArenaStore(app)
        assertFalse(store.enabled)
        assertEquals(setOf("a.game", "b.game"), store.added())
        assertEquals(setOf("x.game"), store.excluded())
        assertEquals(profile, store.profile("a.game"))
        // b.game was added but never given a profile, so the store answers Profile.FACTORY.
        assertEquals(Profile.FACTORY, store.profile("b.game"))
    }

    @Test
    fun withTheConfigAppSettingsGoThroughVantaConfig() {
        val info = ProviderInfo().apply {
            authority = "com.galtara.vanta.config"
            packageName = "com.galtara.vanta.config"
            name = ConfigProvider::class.java.name
            applicationInfo = ApplicationInfo().apply { packageName = "com.galtara.vanta.config" }
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = info.packageName; applicationInfo = info.applicationInfo
        })
        shadowOf(app.packageManager).addOrUpdateProvider(info)
        // The installed package, the provider entry and the created provider together let
        // ArenaStore's lookup find ConfigProvider.
        Robolectric.buildContentProvider(ConfigProvider::class.java).create(info)

        // At least one callback for each of the four writes; extra callbacks are allowed.
        assertTrue(writeAll() >= 4)
        assertReadBack()
        val config = VantaConfig(app)
        assertEquals("false", config.get("arena.enabled", "?"))
        assertEquals("a.game,b.game", config.get("arena.games", "?"))
        // No key that is never written falls back to the default "?".
        assertEquals("?", config.get("arena.handle_side", "?"))
        // With the provider present, nothing is written to the "arena" preferences.
        assertTrue(app.getSharedPreferences("arena", Context.MODE_PRIVATE).all.isEmpty())
    }

    @Test
    fun withoutItSettingsGoThroughTheArenaPreferences() {
        assertTrue(writeAll() >= 4)
        assertReadBack()
        val prefs = app.getSharedPreferences("arena", Context.MODE_PRIVATE)
        // Without the provider, the same keys are kept as strings in the "arena" preferences.
        assertEquals("false", prefs.getString("arena.enabled", null))
        assertEquals("x.game", prefs.getString("arena.excluded", null))
    }
}
