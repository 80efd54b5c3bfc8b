/*
 * The start: Robolectric is the app's host here. Starts ArenaActivity as the launcher does, runs
 * the main looper, starts the ArenaService that ArenaService.sync asked for, and prints the library
 * screen's texts and the service's notification text. Run by the README's start command.
 */
package com.galtara.vanta.arena

import android.app.Notification
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArenaStart {
    @Test
    fun start() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(ArenaActivity::class.java, launch).setup().get()
        idleUntil { activity.list.value != null }
        println("Library screen:")
        texts(activity.window.decorView).forEach { println("  $it") }

        val asked = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(ArenaService::class.java, asked).create().startCommand(0, 1).get()
        shadowOf(Looper.getMainLooper()).idle()
        val note = shadowOf(service).lastForegroundNotification
        println("Notification: " + note.extras.getCharSequence(Notification.EXTRA_TEXT))
    }
}
