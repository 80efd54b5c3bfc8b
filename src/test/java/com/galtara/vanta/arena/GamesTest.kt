/*
 * Checks Games' rule that a package is a game when it is tagged CATEGORY_GAME or added, unless
 * excluded, and that its cached answer is renewed only after forget. It also checks Playtime's
 * today and week totals built from usage stats.
 */
package com.galtara.vanta.arena

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GamesTest {

    @Test
    fun aGameIsAddedOrTaggedAndNotExcluded() {
        install("g.tagged", "Tagged", tagged = true)
        install("a.plain", "Plain", tagged = false)
        install("n.none", "None", tagged = false)
        val games = Games(app)
        assertTrue(games.isGame("a.plain", setOf("a.plain"), emptySet()))
        assertTrue(games.isGame("g.tagged", emptySet(), emptySet()))
        assertFalse(games.isGame("g.tagged", emptySet(), setOf("g.tagged")))
        // Untagged and not added, so not a game.
        assertFalse(games.isGame("a.plain", emptySet(), emptySet()))
        // n.none is installed but neither tagged nor added, so installed leaves it out.
        assertEquals(setOf("g.tagged", "a.plain"), games.installed(setOf("a.plain"), emptySet()).toSet())
    }

    @Test
    fun afterForgetAChangedPackageIsReadAnew() {
        install("p.app", "App", tagged = false)
        val games = Games(app)
        assertFalse(games.isTagged("p.app"))
        install("p.app", "App", tagged = true)
        // Still false: the first answer is cached until forget.
        assertFalse(games.isTagged("p.app"))
        games.forget("p.app")
        assertTrue(games.isTagged("p.app"))
    }

    @Test
    fun playtimeSumsTodayAndTheWeekAndLeavesOutPackagesWithNone() {
        val hour = 3_600_000L
        usage("g.one", 60_000)
        usage("g.one", 2 * hour, endedAgo = 3 * 24 * hour)
        // Ten days old is outside the week, so g.old gets no totals and is left out, like g.none
        // with no stats at all.
        usage("g.old", hour, endedAgo = 10 * 24 * hour)
        val totals = Playtime.of(app, setOf("g.one", "g.old", "g.none"))
        // The 2 h that ended three days ago counts only for the week: today is 60_000, the week is
        // 2 h + 60_000.
        assertEquals(mapOf("g.one" to Totals(60_000, 2 * hour + 60_000)), totals)
    }
}
