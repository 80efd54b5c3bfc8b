/*
 * Small shared Compose pieces: path glyphs, section labels, large figures and app icons, and the
 * conversion of a Drawable into a VantaIcon.
 */
package com.galtara.vanta.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** Strokes SVG path data drawn in a 24-unit box at the given size. */
@Composable
fun Glyph(path: String, size: Dp, color: Color) {
    val p = remember(path) { PathParser().parsePathString(path).toPath() }
    Box(
        Modifier
            .size(size)
            .drawBehind {
                val k = this.size.minDimension / 24f
                scale(k, pivot = Offset.Zero) {
                    drawPath(p, color, style = Stroke(1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                }
            },
    )
}

/** The small label above a section. */
@Composable
fun Eyebrow(text: String, modifier: Modifier = Modifier, color: Color = VantaTokens.textDim) =
    BasicText(
        text = text,
        modifier = modifier,
        style = TextStyle(color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp),
        maxLines = 1,
    )

/** A large figure, filled with the ice-to-edge gradient; digits keep one width. */
@Composable
fun LiquidText(text: String, fontSize: TextUnit, fontWeight: FontWeight = FontWeight.Normal) =
    BasicText(
        text = text,
        style = TextStyle(
            brush = Brush.verticalGradient(listOf(VantaTokens.ice, VantaTokens.edge)),
            fontSize = fontSize,
            fontWeight = fontWeight,
            fontFeatureSettings = "tnum",
        ),
        maxLines = 1,
        softWrap = false,
    )

/** The app's icon, or a plain rounded tile while there is none. */
@Composable
fun VantaAppIcon(icon: VantaIcon?, size: Dp) {
    val m = Modifier.size(size).clip(RoundedCornerShape(size * 0.28f))
    if (icon == null) Box(m.background(VantaTokens.surfaceHi))
    else Image(icon.bitmap, contentDescription = null, modifier = m)
}

/** Draws this drawable into a px-square bitmap; the hue is the mean colour of its visible pixels. */
fun Drawable.vantaIconFrom(px: Int): VantaIcon {
    val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
    setBounds(0, 0, px, px)
    draw(Canvas(bmp))
    var r = 0L; var g = 0L; var b = 0L; var n = 0L
    val step = maxOf(1, px / 24)
    for (y in 0 until px step step) for (x in 0 until px step step) {
        val c = bmp.getPixel(x, y)
        if (c ushr 24 < 0x80) continue
        r += (c shr 16) and 0xFF; g += (c shr 8) and 0xFF; b += c and 0xFF; n++
    }
    val hue = if (n == 0L) VantaTokens.edge else Color((r / n).toInt(), (g / n).toInt(), (b / n).toInt())
    return VantaIcon(bmp.asImageBitmap(), null, hue)
}
