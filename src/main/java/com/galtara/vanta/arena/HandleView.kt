/*
 * The slim handle at the screen's edge during a session: a rounded bar in the accent colour that
 * hugs the right edge when onRight is true and the left one otherwise. A tap calls onTap.
 */
package com.galtara.vanta.arena

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import androidx.compose.ui.graphics.toArgb
import com.galtara.vanta.core.VantaTokens

@SuppressLint("ViewConstructor")
class HandleView(context: Context, private val onRight: Boolean, onTap: () -> Unit) : View(context) {

    private val dp = resources.displayMetrics.density
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = VantaTokens.edge.toArgb() }
    private val back = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = VantaTokens.surfaceHi.copy(alpha = 0.7f).toArgb() }

    init {
        setOnClickListener { onTap() }
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        canvas.drawRoundRect(0f, 0f, w, h, w / 2, w / 2, back)
        // A 4 dp bar on the inner side of the handle, away from the screen's edge.
        val bw = 4f * dp
        val x = if (onRight) 3f * dp else w - 3f * dp - bw
        canvas.drawRoundRect(x, 8f * dp, x + bw, h - 8f * dp, bw / 2, bw / 2, bar)
    }
}
