package com.galtara.vanta.arena

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galtara.vanta.core.Glyph
import com.galtara.vanta.core.VantaTokens

/** Static composable content used by the library screen. */
object LibraryContent {

    /** Grid item shown while the game list is loading. */
    internal val readingGames: @Composable LazyGridItemScope.() -> Unit = {
        VText("Reading your games\u2026", 14.sp, VantaTokens.textDim, modifier = Modifier.padding(8.dp))
    }

    /** Play triangle drawn inside an orb. */
    internal val playGlyph: @Composable BoxScope.() -> Unit = {
        Glyph("M8 5.5v13l10-6.5z", 18.dp, VantaTokens.ice)
    }
}
