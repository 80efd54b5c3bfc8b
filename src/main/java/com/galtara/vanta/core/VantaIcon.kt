package com.galtara.vanta.core

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Value object for a Vanta-processed icon. Carries the rendered [bitmap], an optional
 * [glyph] layer, and its [hue].
 */
class VantaIcon(
    val bitmap: ImageBitmap,
    val glyph: ImageBitmap?,
    val hue: Color
)
