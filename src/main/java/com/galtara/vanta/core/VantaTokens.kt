/*
 * The shared dark look: colours and radii, the frosted glass panel, the one spring that every
 * animation uses, and the backdrop that the app's screens are drawn on.
 */
package com.galtara.vanta.core

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Colours and radii of the dark theme; edge is the cyan accent. */
object VantaTokens {
    val text = Color(0xFFEAF4F8)
    val textDim = Color(0xFF8FA4B0)
    val edge = Color(0xFF22D3EE)
    val edgeDim = Color(0xFF2A4A57)
    val ice = Color(0xFFC9F6FF)
    val warn = Color(0xFFFF8A3D)
    val surfaceHi = Color(0xFF1B2630)
    val frostChip = Color(0x33304452)
    val frostSheet = Color(0xE60C141A)
    val radiusChip = 18.dp
    val radiusSheet = 28.dp
}

/**
 * A frosted rounded panel with a coloured edge. lit, from 0 to 1, brightens the edge and adds a
 * glow around it.
 */
fun Modifier.vantaGlass(
    radius: Dp,
    edge: Color = VantaTokens.edgeDim,
    lit: Float = 0f,
    frostTint: Color = VantaTokens.frostChip,
): Modifier {
    val shape = RoundedCornerShape(radius)
    return this
        .drawBehind {
            if (lit > 0f) drawRoundRect(
                edge.copy(alpha = 0.3f * lit),
                cornerRadius = CornerRadius(radius.toPx()),
                style = Stroke(4.dp.toPx() * lit),
            )
        }
        .clip(shape)
        .background(frostTint)
        .border(1.dp, edge.copy(alpha = 0.35f + 0.65f * lit), shape)
}

/** The one spring for every Float, Dp and Color animation. */
fun <T> vantaSpring(): SpringSpec<T> = spring(dampingRatio = 0.8f, stiffness = 420f)

/** The dark backdrop that a screen's content is drawn on. */
@Composable
fun VantaLiveTheme(content: @Composable () -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0B1218), Color(0xFF05080B)))),
    ) { content() }
}
