/*
 * Runs ArenaService on gameDevice plus a plain Notes app, bringing apps to front with usage events
 * through front, and checks sessions, tweaks, overlay windows and notification text. playing
 * starts the service and puts Alpha Quest in front. The cases cover the grace period after leaving
 * a game, a pass-through package, a removed game, a detector result that arrives after the service
 * stops, turning Arena off, the sync receiver, restoring a journal left by a killed service, and a
 * tweak the system refuses.
 */
package com.galtara.vanta.arena

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private val main get() = shadowOf(Looper.getMainLooper())

    @Before
    fun device() {
        gameDevice()
        install("com.tool.notes", "Notes", tagged = false)
    }

    /**
     * front settles the service's poll, so the session exists when this returns.
     */
    private fun playing(): ArenaService = startService().also { front(it, "com.play.alpha") }

    @Test
    fun aGameInFrontStartsASessionAndLeavingItEndsOneAfterTheGrace() {
        val service = playing()
        assertEquals("Alpha Quest", service.session.value?.label)
        // Alpha's profile is FACTORY with the dot crosshair, which turns on dnd and refresh and
        // leaves brightness off.
        assertTrue(service.tweaks.dnd.value && service.tweaks.refresh.value && !service.tweaks.brightness.value)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.currentInterruptionFilter)
        // gameDevice's panel offers 60 and 120 Hz; the refresh tweak pins the minimum to 120.
        assertEquals("120.0", Settings.System.getString(app.contentResolver, "min_refresh_rate"))
        assertTrue(windows().any { it is HandleView } && windows().any { it is CrosshairView })
        assertEquals("Playing Alpha Quest", notificationText())

        front(service, "com.tool.notes")
        // The overlays go as soon as a non-game is in front, while the session and DND stay on
        // during the grace.
        assertFalse(windows().any { it is HandleView || it is CrosshairView })
        assertTrue(service.session.value != null && service.tweaks.dnd.value)
        // 3 000 ms on the main clock is past the grace, so the session ends and its tweaks are
        // undone.
        main.idleFor(Duration.ofMillis(3_000))
        assertNull(service.session.value)
        assertFalse(service.tweaks.dnd.value || service.tweaks.refresh.value)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
        assertEquals("Waiting for a game", notificationText())
    }

    @Test
    fun aPassThroughPackageInFrontChangesNothing() {
        val service = playing()
        val session = service.session.value
        // SystemUI in front keeps the same session and the handle, even after the wait that ends a
        // session for Notes.
        front(service, "com.android.systemui")
        main.idleFor(Duration.ofMillis(3_000))
        assertSame(session, service.session.value)
        assertTrue(windows().any { it is HandleView })
    }

    @Test
    fun aRemovedGameEndsItsSessionAtOnce() {
        val service = playing()
        // The removal broadcast ends the session without the grace; main.idle delivers it.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", "com.play.alpha", null)))
        main.idle()
        assertNull(service.session.value)
        assertFalse(service.tweaks.dnd.value)
    }

    @Test
    fun aDetectorResultStillQueuedWhenTheServiceStopsStartsNoSession() {
        val service = startService()
        // onDestroy comes first, so the later detector result must be ignored.
        service.onDestroy()
        service.onForeground("com.play.alpha")
        assertNull(service.session.value)
        assertFalse(service.tweaks.dnd.value || windows().any { it is HandleView })
    }

    @Test
    fun turningArenaOffStopsTheService() {
        val service = startService()
        // The store change reaches the running service, which stops itself once main runs.
        ArenaStore(app).enabled = false
        main.idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun syncReceiverStartsTheServiceWhenEnabledAndStopsItWhenNot() {
        // Arena is enabled here, so boot makes the sync receiver start the service.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        main.idle()
        assertEquals(ArenaService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        ArenaStore(app).enabled = false
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        main.idle()
        // Once disabled, a package replace gets a stop and no start.
        assertEquals(ArenaService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun aJournalLeftByAKilledServiceIsRestoredOnTheNextStart() {
        // Notes in front puts the session into its grace, with DND still on.
        front(playing(), "com.tool.notes")
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.currentInterruptionFilter)
        // Killed within the grace window: no onDestroy. The next start restores what the journal holds.
        val next = startService()
        // The new service's start undoes the journaled filter, though the first service never ran
        // onDestroy.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
        assertFalse(next.tweaks.dnd.value || next.tweaks.refresh.value)
    }

    @Test
    fun aTweakTheSystemRefusesLeavesNothingJournaledAndTheToggleOff() {
        // Without access, ShadowPolicyNotificationManager throws from setInterruptionFilter.
        shadowOf(nm).setNotificationPolicyAccessGranted(false)
        val service = playing()
        assertFalse(service.tweaks.dnd.value)
        // A fresh Tweaks also reads dnd off, so the refused tweak was not journaled.
        assertFalse(Tweaks(app).dnd.value)
        // The refusal affects only DND; refresh still goes on.
        assertTrue(service.tweaks.refresh.value)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
    }
}
