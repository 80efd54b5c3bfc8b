/*
 * Provides the arena's shared Compose pieces: a one-style text primitive, a press modifier that
 * squeezes an element on a spring, and a toggle, segmented picker and button built on them, plus
 * glyph path strings and a crosshair painter. Every control sends taps through vantaPress, so they
 * all get the same scale feedback and none shows a ripple. Colors, radii and springs come from
 * VantaTokens, vantaGlass and vantaSpring. drawCrosshair keeps no composition state and sizes
 * everything from the scope's smaller side, so it can be called from any draw block.
 */
package com.galtara.vanta.arena

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galtara.vanta.core.VantaTokens
import com.galtara.vanta.core.vantaGlass
import com.galtara.vanta.core.vantaSpring

/**
 * With softWrap false, lines break only at explicit newlines, and anything wider than the space is
 * ellipsized. The "tnum" feature gives every digit the same width, so changing numbers do not
 * shift the text sideways.
 */
@Composable
fun VText(
    text: String,
    fontSize: TextUnit = 15.sp,
    color: Color = VantaTokens.text,
    weight: FontWeight = FontWeight.Normal,
    modifier: Modifier = Modifier,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
) = BasicText(
    text = text,
    modifier = modifier,
    style = TextStyle(
        color = color,
        fontSize = fontSize,
        fontWeight = weight,
        fontFeatureSettings = "tnum",
        letterSpacing = letterSpacing,
    ),
    maxLines = maxLines,
    overflow = TextOverflow.Ellipsis,
    softWrap = false,
)

/** Press feedback as a spring squeeze, without an indication. */
fun Modifier.vantaPress(enabled: Boolean = true, onLong: (() -> Unit)? = null, onClick: () -> Unit): Modifier =
    composed {
        // The source is remembered so the same instance is handed to the clickable on every
        // recomposition; a fresh one each time would lose the pressed state mid-gesture.
        val interaction = remember { MutableInteractionSource() }
        val pressed by interaction.collectIsPressedAsState()
        // The scale springs to 0.95 while a press is held and back to 1 when it ends, and the
        // layer below applies it to both axes.
        val scale by animateFloatAsState(
            targetValue = if (pressed) 0.95f else 1f,
            animationSpec = vantaSpring(),
            label = "press",
        )
        val m = this.graphicsLayer { scaleX = scale; scaleY = scale }
        // combinedClickable is used only when a long-press handler is given; both branches share
        // the interaction source that drives the scale, and indication = null removes the ripple.
        if (onLong != null) m.combinedClickable(
            interactionSource = interaction, indication = null,
            enabled = enabled, onLongClick = onLong, onClick = onClick,
        ) else m.clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick)
    }

@Composable
fun VantaToggle(checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    // The knob travels 0 to 22dp: the 52dp track minus 4dp padding on each side leaves 44dp, and a
    // 22dp knob at offset 22dp sits flush against the right edge.
    val knob by animateDpAsState(
        targetValue = if (checked) 22.dp else 0.dp,
        animationSpec = vantaSpring(),
        label = "toggle",
    )
    val track by animateColorAsState(if (checked) VantaTokens.edge.copy(0.28f) else VantaTokens.surfaceHi, label = "track")
    val thumb by animateColorAsState(if (checked) VantaTokens.edge else VantaTokens.textDim, label = "knob")
    // Disabled toggles fade to 0.4 alpha and also pass enabled to vantaPress, so they ignore taps.
    // The 15dp corner radius is half the 30dp height, which gives a pill shape, and padding comes
    // after vantaPress so the whole track is tappable.
    Box(
        modifier = Modifier
            .size(52.dp, 30.dp)
            .graphicsLayer { alpha = if (enabled) 1f else 0.4f }
            .clip(RoundedCornerShape(15.dp))
            .background(track)
            .vantaPress(enabled) { onChange(!checked) }
            .padding(4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Knob, with a glow behind it when checked.
        Box(
            modifier = Modifier
                .offset(x = knob)
                .size(22.dp)
                .drawBehind {
                    // The glow radius is 0.9 × 22dp ≈ 19.8dp, well past the knob's 11dp radius. It
                    // is drawn first so the solid knob covers its middle.
                    if (checked) drawCircle(thumb.copy(alpha = 0.35f), radius = size.minDimension * 0.9f)
                    drawCircle(thumb)
                },
        )
    }
}

@Composable
fun <T> Segments(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .vantaGlass(VantaTokens.radiusChip)
            .padding(5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // Each option takes an equal share of the width. Highlighting uses equals against
        // selected, so a value that matches no option highlights nothing, and duplicate values
        // highlight together.
        for ((value, label) in options) {
            val active = value == selected
            val bg by animateColorAsState(if (active) VantaTokens.edge.copy(0.18f) else Color.Transparent, label = "seg")
            val fg by animateColorAsState(if (active) VantaTokens.edge else VantaTokens.textDim, label = "segfg")
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(bg)
                    .vantaPress { onSelect(value) }
                    .padding(vertical = 11.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A single line with ellipsis keeps long labels from overflowing their equal-width
                // cells.
                VText(label, fontSize = 13.sp, color = fg,
                    weight = if (active) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
            }
        }
    }
}

/** Glass button with a colored edge and spring press. */
@Composable
fun VButton(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = VantaTokens.edge,
    strong: Boolean = true,
    onClick: () -> Unit,
) {
    // vantaPress comes before vantaGlass, so the spring scale also shrinks the glass background
    // and edge. strong picks 0.6f or 0f as vantaGlass's third argument.
    Box(
        modifier = modifier
            .vantaPress(onClick = onClick)
            .vantaGlass(VantaTokens.radiusChip, color, if (strong) 0.6f else 0f)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        VText(text, fontSize = 15.sp, color = color, weight = FontWeight.SemiBold, maxLines = 1)
    }
}

// SVG path data for small glyphs in a 24-unit viewBox.
const val GLYPH_SUN = "M12 8.5a3.5 3.5 0 1 0 0 7 3.5 3.5 0 0 0 0-7zM12 3v2M12 19v2M3 12h2M19 12h2M5.6 5.6l1.4 1.4M17 17l1.4 1.4M5.6 18.4L7 17M17 7l1.4-1.4"
const val GLYPH_RETICLE = "M12 5a7 7 0 1 0 0 14 7 7 0 0 0 0-14zM12 2.5v4M12 17.5v4M2.5 12h4M17.5 12h4"
const val GLYPH_BROOM = "M14.5 3.5l-4 8M7 12.5h7l1.5 8h-10zM9 16.5v4M12 16.5v4"

/** Draws the given crosshair style centered in this scope. */
fun DrawScope.drawCrosshair(style: Crosshair, color: Color = VantaTokens.edge) {
    val c = center
    // Every measure is a multiple of u, so the crosshair scales with the view. On a 128px square,
    // u is 2px and the CROSS arms end 18u = 36px from the center.
    val u = size.minDimension / 64f // crosshair grid unit (viewport-relative)
    when (style) {
        // The OFF style ignores the color argument and always draws in edgeDim.
        Crosshair.OFF -> {
            // Crossed-out circle, no center dot.
            val off = u * 9f
            drawCircle(VantaTokens.edgeDim, radius = u * 12f, center = c, style = Stroke(u * 1.4f))
            // The slash runs from lower left to upper right. Its ends are 9u√2 ≈ 12.7u from the
            // center, just past the 12u ring.
            drawLine(VantaTokens.edgeDim, Offset(c.x - off, c.y + off), Offset(c.x + off, c.y - off),
                strokeWidth = u * 1.4f, cap = StrokeCap.Round)
        }
        Crosshair.DOT -> {
            // Later circles paint over earlier ones, so the order halo, body, white core gives
            // three nested layers.
            drawCircle(color.copy(alpha = 0.30f), radius = u * 7f, center = c)   // soft halo
            drawCircle(color, radius = u * 3.6f, center = c)
            drawCircle(Color.White, radius = u * 1.4f, center = c)               // white core
        }
        Crosshair.CROSS -> {
            // Each arm starts 5u from the center and runs 13u outward, leaving a clear gap around
            // the white center dot.
            val gap = u * 5f; val arm = u * 13f; val w = u * 2.4f
            drawLine(color, Offset(c.x - gap - arm, c.y), Offset(c.x - gap, c.y), strokeWidth = w, cap = StrokeCap.Round)
            drawLine(color, Offset(c.x + gap, c.y), Offset(c.x + gap + arm, c.y), strokeWidth = w, cap = StrokeCap.Round)
            drawLine(color, Offset(c.x, c.y - gap - arm), Offset(c.x, c.y - gap), strokeWidth = w, cap = StrokeCap.Round)
            drawLine(color, Offset(c.x, c.y + gap), Offset(c.x, c.y + gap + arm), strokeWidth = w, cap = StrokeCap.Round)
            drawCircle(Color.White, radius = u * 1.4f, center = c)
        }
        Crosshair.RING -> {
            // Faint wide ring, solid thin ring, and a center dot.
            drawCircle(color.copy(alpha = 0.25f), radius = u * 15f, center = c, style = Stroke(u * 5f))
            drawCircle(color, radius = u * 15f, center = c, style = Stroke(u * 2.2f))
            drawCircle(color, radius = u * 2f, center = c)
        }
    }
}
