/*
 * Drives ArenaActivity's library screen through the Compose test rule, on a device that a rule
 * prepares before the activity starts. Every case first waits in loaded for the background load to
 * publish the game list in the expected order. It then checks the order by week playtime, the
 * watch switch starting and stopping ArenaService, adding and removing games, the play orb's
 * launch intent and saving a game's settings. A fresh ArenaStore reads back what the screen
 * stored.
 */
package com.galtara.vanta.arena

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A screen tall enough for the whole grid.
@Config(qualifiers = "w600dp-h1000dp")
@RunWith(RobolectricTestRunner::class)
class LibraryTest {

    /** The device as the activity finds it: two tagged games, an added one, and a plain app. */
    @get:Rule(order = 0)
    val device = object : ExternalResource() {
        // Rule order 0 runs this before the compose rule (order 1) starts the activity, so the
        // first load already sees these apps, stats and the added set.
        override fun before() {
            install("com.play.alpha", "Alpha Quest", tagged = true)
            install("com.play.beta", "Beta Racer", tagged = true)
            install("com.play.chess", "Chess Club", tagged = false)
            install("com.tool.notes", "Notes", tagged = false)
            // Chess Club is untagged and is listed only because it is added; Notes stays out.
            ArenaStore(app).setAdded(setOf("com.play.chess"))
            usage("com.play.alpha", 3_600_000)
            usage("com.play.beta", 3 * 3_600_000)
            // Week totals of 3 h, 2 h and 1 h give the order Beta Racer, Chess Club, Alpha Quest
            // that every case waits for.
            usage("com.play.chess", 2 * 3_600_000)
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ArenaActivity>()

    private val store get() = ArenaStore(app)

    private fun loaded(vararg labels: String) {
        // Waits until the list holds exactly these labels in this order, then lets Compose draw
        // before any texts are read.
        rule.waitUntil(5_000) { rule.activity.list.value?.map { it.label } == labels.toList() }
        rule.waitForIdle()
    }

    @Test
    fun listsTheTaggedAndAddedGamesByWeekPlaytime() {
        loaded("Beta Racer", "Chess Club", "Alpha Quest")
        val shown = texts(rule.activity.window.decorView)
        // Keeps only the game labels, so their order on screen must match the list order.
        assertEquals(listOf("Beta Racer", "Chess Club", "Alpha Quest"), shown.filter { it in setOf("Alpha Quest", "Beta Racer", "Chess Club") })
        // Beta's 3 h ended now, so it counts for both the week and today.
        assertTrue(shown.contains("3 h 00 m this week · 3 h 00 m today"))
        assertFalse(shown.contains("Notes"))
    }

    @Test
    fun theSwitchStoresEnabledAndStartsOrStopsTheService() {
        loaded("Beta Racer", "Chess Club", "Alpha Quest")
        // Clears the start made at launch, so the start seen below comes from the second click.
        shadowOf(app).clearStartedServices()
        rule.onNodeWithText("Watch for games").performClick()
        var stopped: Intent? = null
        // The stop is queued in the background; the elvis keeps the first intent found, so a later
        // poll can't overwrite it with null.
        rule.waitUntil(5_000) { stopped = stopped ?: shadowOf(app).nextStoppedService; stopped != null }
        assertFalse(store.enabled)
        assertEquals(ArenaService::class.java.name, stopped?.component?.className)
        rule.onNodeWithText("Watch for games").performClick()
        var started: Intent? = null
        rule.waitUntil(5_000) { started = started ?: shadowOf(app).nextStartedService; started != null }
        assertTrue(store.enabled)
        assertEquals(ArenaService::class.java.name, started?.component?.className)
    }

    @Test
    fun addingFromThePickerAndRemovingFromSettingsChangeTheLists() {
        loaded("Beta Racer", "Chess Club", "Alpha Quest")
        rule.onNodeWithText("Add a game").performClick()
        // The picker fills in the background; this waits until Notes is shown.
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithText("Notes").assertExists() }.isSuccess }
        rule.onNodeWithText("Notes").performClick()
        loaded("Beta Racer", "Chess Club", "Alpha Quest", "Notes")
        // Chess stays added and Notes joins it.
        assertEquals(setOf("com.play.chess", "com.tool.notes"), store.added())

        // A tagged game is removed by excluding it, and the picker offers it back as a removed game.
        rule.onNodeWithText("Alpha Quest").performClick()
        rule.onNodeWithText("Remove game").performClick()
        loaded("Beta Racer", "Chess Club", "Notes")
        // Alpha Quest is tagged, so removing it puts it in the excluded set.
        assertEquals(setOf("com.play.alpha"), store.excluded())
        rule.onNodeWithText("Add a game").performClick()
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithText("Removed game").assertExists() }.isSuccess }
        rule.onNodeWithText("Alpha Quest").performClick()
        loaded("Beta Racer", "Chess Club", "Alpha Quest", "Notes")
        // Choosing the removed game in the picker clears its exclusion.
        assertEquals(emptySet<String>(), store.excluded())
    }

    @Test
    fun thePlayOrbStartsTheGamesLaunchIntent() {
        loaded("Beta Racer", "Chess Club", "Alpha Quest")
        rule.onNodeWithContentDescription("Play Beta Racer").performClick()
        // The orb is found by its content description and starts an activity in the game's
        // package.
        assertEquals("com.play.beta", shadowOf(rule.activity).nextStartedActivity.component?.packageName)
    }

    @Test
    fun aSettingsChangeIsSavedInTheGamesProfile() {
        loaded("Beta Racer", "Chess Club", "Alpha Quest")
        rule.onNodeWithText("Alpha Quest").performClick()
        rule.onNodeWithText("Lock brightness").performClick()
        rule.onNodeWithText("Ring").performClick()
        // The profile is saved in the background; this waits for the last change before the full
        // comparison.
        rule.waitUntil(5_000) { store.profile("com.play.alpha").crosshair == Crosshair.RING }
        assertEquals(Profile.FACTORY.copy(brightness = true, crosshair = Crosshair.RING), store.profile("com.play.alpha"))
        // Beta Racer's profile is untouched.
        assertEquals(Profile.FACTORY, store.profile("com.play.beta"))
    }
}
