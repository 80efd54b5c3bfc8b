/*
 * Draws one crosshair style at the view's centre. Each shape is drawn first with a blurred, partly
 * transparent paint for the glow and then sharp on top, with a small white or cyan centre dot. All
 * sizes are dp values multiplied by the display density, and setting style redraws at once through
 * invalidate.
 */
package com.galtara.vanta.arena

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import androidx.compose.ui.graphics.toArgb
import com.galtara.vanta.core.VantaTokens

/** Draws the selected crosshair style, with a soft glow, centred in the view. */
@SuppressLint("ViewConstructor")
class CrosshairView(context: Context, initial: Crosshair) : View(context) {

    private val dp = resources.displayMetrics.density
    private val cyan = VantaTokens.edge.toArgb()
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = cyan; style = Paint.Style.STROKE; strokeWidth = 2f * dp; strokeCap = Paint.Cap.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = cyan }
    /**
     * Copies line's colour, width and round caps, then adds a 4 dp blur at alpha 180 of 255, about
     * 70% opacity.
     */
    private val glowLine = Paint(line).apply {
        maskFilter = BlurMaskFilter(4f * dp, BlurMaskFilter.Blur.NORMAL); alpha = 180
    }
    private val glowFill = Paint(fill).apply {
        maskFilter = BlurMaskFilter(4f * dp, BlurMaskFilter.Blur.NORMAL); alpha = 180
    }
    private val white = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }

    var style: Crosshair = initial
        set(v) { field = v; invalidate() }

    init {
        // Software layer so the blur mask filters render.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val gap = 4f * dp
        val arm = 11f * dp
        when (style) {
            Crosshair.OFF -> Unit
            Crosshair.DOT -> {
                // The 4 dp glow circle reaches past the 2.6 dp solid dot, leaving a 1.4 dp halo
                // before the blur spreads it.
                canvas.drawCircle(cx, cy, 4f * dp, glowFill)
                canvas.drawCircle(cx, cy, 2.6f * dp, fill)
                canvas.drawCircle(cx, cy, 1.0f * dp, white)
            }
            Crosshair.CROSS -> {
                // The glow pass runs first so the sharp arms sit over it. Each arm starts 4 dp
                // from the centre and ends 15 dp out, leaving the middle open.
                for (p in arrayOf(glowLine, line)) {
                    canvas.drawLine(cx - gap - arm, cy, cx - gap, cy, p)
                    canvas.drawLine(cx + gap, cy, cx + gap + arm, cy, p)
                    canvas.drawLine(cx, cy - gap - arm, cx, cy - gap, p)
                    canvas.drawLine(cx, cy + gap, cx, cy + gap + arm, p)
                }
                canvas.drawCircle(cx, cy, 1.2f * dp, white)
            }
            Crosshair.RING -> {
                val r = 12f * dp
                canvas.drawCircle(cx, cy, r, glowLine)
                canvas.drawCircle(cx, cy, r, line)
                canvas.drawCircle(cx, cy, 1.6f * dp, fill)
            }
        }
    }
}
