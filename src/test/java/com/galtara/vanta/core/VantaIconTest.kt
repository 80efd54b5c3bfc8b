/*
 * Checks that vantaIconFrom draws a single-colour drawable into a bitmap of the size asked for, 40
 * by 40, and reads back that same colour as the icon's hue.
 */
package com.galtara.vanta.core

import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VantaIconTest {
    @Test
    fun drawableOfKnownColourGivesItsSizeAndHue() {
        val icon = ColorDrawable(0xFF3366CC.toInt()).vantaIconFrom(40)
        assertEquals(40, icon.bitmap.width)
        assertEquals(40, icon.bitmap.height)
        assertEquals(Color(0xFF3366CC), icon.hue)
    }
}
