/*
 * The full-screen overlay window that holds the Toolbox sheet. show adds it; close lets the sheet
 * slide out, after which the window is taken away; dismissNow takes it away at once. Either way
 * the owner is destroyed and onDismissed tells the service.
 */
package com.galtara.vanta.arena

import android.graphics.PixelFormat
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView

class ToolboxWindow(
    private val service: ArenaService,
    private val wm: WindowManager,
    private val atEnd: Boolean,
    private val onDismissed: () -> Unit,
) {
    private val owner = WindowOwner()
    private val open = mutableStateOf(true)
    private var view: ComposeView? = null

    fun show() {
        val v = ComposeView(service)
        owner.attachTo(v)
        v.setContent { Toolbox(service, atEnd, open.value, onRequestClose = ::close, onClosed = ::dismissNow) }
        val lp = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT,
        )
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        lp.setFitInsetsTypes(0)
        lp.title = "VantaArenaToolbox"
        // Without overlay permission addView throws, and the owner is dropped at once.
        runCatching { wm.addView(v, lp); view = v; owner.resume() }.onFailure { owner.destroy() }
    }

    fun close() {
        open.value = false
    }

    fun dismissNow() {
        view?.let { runCatching { wm.removeView(it) } }
        view = null
        owner.destroy()
        onDismissed()
    }
}
