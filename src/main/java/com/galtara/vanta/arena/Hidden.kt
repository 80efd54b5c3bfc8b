/*
 * Routes through hidden framework APIs, reached by reflection. Each answers whether the route
 * worked and gives false on any failure: a missing class or method, or a refused call, as an app
 * without the system's own permissions meets on most devices.
 */
package com.galtara.vanta.arena

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.InputEvent
import android.view.KeyEvent
import java.util.function.Consumer

object Hidden {
    private const val TAG = "VantaArena"
    /** WindowManager.ScreenshotSource.SCREENSHOT_OTHER. */
    private const val SOURCE_OTHER = 5
    /** InputManager.INJECT_INPUT_EVENT_MODE_WAIT_FOR_FINISH. */
    private const val WAIT_FOR_FINISH = 2
    /** Settings.CALL_METHOD_DELETE_SYSTEM. */
    private const val DELETE_SYSTEM = "DELETE_system"

    /** Asks the system's screenshot service for a capture; done runs once it is taken. */
    fun takeScreenshot(context: Context, done: () -> Unit): Boolean = attempt("screenshot") {
        val helper = Class.forName("com.android.internal.util.ScreenshotHelper")
        helper.getMethod("takeScreenshot", Int::class.javaPrimitiveType, Handler::class.java, Consumer::class.java)
            .invoke(
                helper.getConstructor(Context::class.java).newInstance(context),
                SOURCE_OTHER, Handler(Looper.getMainLooper()), Consumer<Uri?> { done() },
            )
        true
    }

    /** Injects a press of the screenshot (SysRq) key through InputManagerGlobal, where InputManager forwards. */
    @Suppress("UNUSED_PARAMETER")
    fun injectScreenshotKey(context: Context): Boolean = attempt("key injection") {
        val global = Class.forName("android.hardware.input.InputManagerGlobal")
        val input = global.getMethod("getInstance").invoke(null)
        val inject = global.getMethod("injectInputEvent", InputEvent::class.java, Int::class.javaPrimitiveType)
        val now = SystemClock.uptimeMillis()
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).all { action ->
            inject.invoke(input, KeyEvent(now, now, action, KeyEvent.KEYCODE_SYSRQ, 0), WAIT_FOR_FINISH) == true
        }
    }

    /** Deletes a Settings.System key through the settings provider's hidden delete call. */
    fun deleteSystemSetting(resolver: ContentResolver, name: String): Boolean = attempt("delete $name") {
        resolver.call(Settings.System.CONTENT_URI, DELETE_SYSTEM, name, null)
        Settings.System.getString(resolver, name) == null
    }

    private fun attempt(what: String, route: () -> Boolean): Boolean =
        runCatching(route).onFailure { Log.w(TAG, "hidden route failed: $what", it) }.getOrDefault(false)
}
