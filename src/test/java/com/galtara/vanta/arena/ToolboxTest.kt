/*
 * Tests the toolbox sheet that a tap on the handle overlay opens during an Alpha Quest session.
 * Before each case a service starts with the game in front; after each it is destroyed and main is
 * drained. open taps the handle and returns the sheet, the only ComposeView window. The cases
 * check the stats labels and closing on the scrim, the play tiles changing tweaks and the saved
 * profile, Clear apps sparing games, and the screenshot fallback to a toast.
 */
package com.galtara.vanta.arena

import android.app.ActivityManager
import android.os.Looper
import android.view.View
import androidx.compose.ui.platform.ComposeView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ToolboxTest {

    private val main get() = shadowOf(Looper.getMainLooper())
    /**
     * Set in playing before each case.
     */
    private lateinit var service: ArenaService

    @Before
    fun playing() {
        gameDevice()
        service = startService()
        front(service, "com.play.alpha")
    }

    /**
     * Ends the service, and with it the toolbox and its stats loops, so that none of them posts to
     * the main looper while the next case clears it.
     */
    @After
    fun stop() {
        service.onDestroy()
        main.idle()
    }

    /**
     * During a session exactly one handle window is shown.
     */
    private fun handle() = windows().filterIsInstance<HandleView>().single()

    /** Opens the toolbox from the handle and lets its sheet settle. */
    private fun open(): View {
        handle().performClick()
        // One second on the main clock lets the sheet settle before it is looked up.
        main.idleFor(Duration.ofSeconds(1))
        return windows().filterIsInstance<ComposeView>().single()
    }

    @Test
    fun aTapOnTheHandleOpensTheToolboxAndATapOnTheScrimClosesIt() {
        val sheet = open()
        // The refresh rate reading arrives in the background, so this waits for a " Hz" text
        // before checking labels.
        idleUntil { texts(sheet).any { it.endsWith(" Hz") } }
        val shown = texts(sheet)
        for (label in listOf("Alpha Quest", "CPU", "GPU", "Battery", "Memory", "Display", "CPU clock · GHz")) {
            assertTrue(label, label in shown)
        }
        // null picks the first clickable that shows no text, the scrim here.
        tap(sheet, null)
        main.idleFor(Duration.ofSeconds(2))
        assertTrue(windows().none { it is ComposeView })
        // Closing the sheet leaves the handle in place.
        assertTrue(windows().any { it is HandleView })
    }

    @Test
    fun thePlayTilesChangeTheTweakAndTheSavedProfile() {
        val sheet = open()
        // Each tile flips its setting: DND and refresh go off, brightness on, and the crosshair
        // goes from DOT to CROSS.
        for (tile in listOf("Do not disturb", "Brightness", "Refresh", "Crosshair")) tap(sheet, tile)
        // Lets the tweak changes and saves queued on the watch thread finish.
        settle(service)
        assertFalse(service.tweaks.dnd.value)
        assertTrue(service.tweaks.brightness.value)
        assertFalse(service.tweaks.refresh.value)
        assertEquals(Crosshair.CROSS, windows().filterIsInstance<CrosshairView>().single().style)
        val saved = Profile(dnd = false, brightness = true, refresh = false, crosshair = Crosshair.CROSS)
        assertEquals(saved, service.session.value?.profile?.value)
        // The new profile is in the store as well as in the live session.
        assertEquals(saved, ArenaStore(app).profile("com.play.alpha"))
    }

    @Test
    fun clearAppsEndsRecentNonGameAppsAndSparesTheGames() {
        install("com.play.chess", "Chess Club", tagged = false)
        // Added, so Chess Club counts as a game and is spared though untagged.
        ArenaStore(app).setAdded(setOf("com.play.chess"))
        for (pkg in listOf("com.play.alpha", "com.play.chess", "com.tool.notes", "com.tool.mail")) usage(pkg, 60_000)
        val sheet = open()
        tap(sheet, "Clear apps")
        // Notes and Mail are the two cleared; Alpha Quest and Chess Club are spared.
        idleUntil { "2 apps cleared" in texts(sheet) }
        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        // backgroundPackage holds one package, so either cleared app may be the one seen.
        assertTrue(am.backgroundPackage in setOf("com.tool.notes", "com.tool.mail"))
    }

    @Test
    fun screenshotHidesTheHandleAndEndsInItsToastWhenNoHiddenRouteWorks() {
        // SystemUI's screenshot service is not exported to apps: binding to it is refused.
        shadowOf(app).setThrowInBindService(SecurityException("not exported"))
        val sheet = open()
        tap(sheet, "Screenshot")
        // The handle is hidden at once so that it is left out of the capture.
        assertEquals(View.INVISIBLE, handle().visibility)
        main.idleFor(Duration.ofMillis(500))
        // After 500 ms the hint toast appears.
        assertEquals("Screenshot: press Power + Volume down", ShadowToast.getTextOfLatestToast())
        main.idleFor(Duration.ofMillis(1_200))
        // 1 200 ms later the handle is back, and the sheet stays closed.
        assertEquals(View.VISIBLE, handle().visibility)
        assertTrue(windows().none { it is ComposeView })
    }
}
