/*
 * The library screen: a header with the master switch, a grid of the games with their playtime
 * and a play orb, a game's settings sheet, and the picker that adds a game. It reads and calls
 * only what ArenaActivity exposes; store and package work goes through the activity's executor.
 */
package com.galtara.vanta.arena

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galtara.vanta.core.Eyebrow
import com.galtara.vanta.core.VantaAppIcon
import com.galtara.vanta.core.VantaTokens
import com.galtara.vanta.core.vantaGlass
import kotlin.math.roundToInt

@Composable
fun Library(activity: ArenaActivity) {
    val list = activity.list.value
    // The package whose settings are open, and whether the picker is up.
    var open by remember { mutableStateOf<String?>(null) }
    var picking by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize().systemBarsPadding()) {
        Column(Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
            VText(stringResource(R.string.app_name), 28.sp, weight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 20.dp, bottom = 6.dp))
            SettingRow("Watch for games", activity.enabled.value) { activity.setEnabled(it) }
            LazyVerticalGrid(
                columns = GridCells.Adaptive(160.dp),
                modifier = Modifier.weight(1f).padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                when {
                    list == null -> item(span = { GridItemSpan(maxLineSpan) }, content = LibraryContent.readingGames)
                    list.isEmpty() -> item(span = { GridItemSpan(maxLineSpan) }) {
                        VText("No games yet. Add one below.", 14.sp, VantaTokens.textDim, modifier = Modifier.padding(8.dp))
                    }
                    else -> items(list, key = { it.pkg }) { g -> GameCard(g, { open = g.pkg }) { activity.launch(g.pkg) } }
                }
            }
            VButton("Add a game", Modifier.fillMaxWidth().padding(vertical = 14.dp)) { picking = true }
        }
        // The sheet follows the list, so a saved change shows at once and a removed game closes it.
        list?.firstOrNull { it.pkg == open }?.let { GameSheet(activity, it) { open = null } }
        if (picking) Picker(activity) { picking = false }
    }
}

@Composable
private fun GameCard(g: GameEntry, onOpen: () -> Unit, onPlay: () -> Unit) {
    Column(
        Modifier
            .vantaPress(onClick = onOpen)
            .vantaGlass(VantaTokens.radiusChip)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            VantaAppIcon(g.icon, 48.dp)
            Spacer(Modifier.weight(1f))
            Box(
                Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(VantaTokens.edge.copy(alpha = 0.18f))
                    .vantaPress(onClick = onPlay)
                    .semantics { contentDescription = "Play ${g.label}" },
                contentAlignment = Alignment.Center,
                content = LibraryContent.playGlyph,
            )
        }
        Spacer(Modifier.size(10.dp))
        VText(g.label, 15.sp, weight = FontWeight.Medium, maxLines = 1)
        VText("${duration(g.totals.week)} this week · ${duration(g.totals.today)} today", 12.sp,
            VantaTokens.textDim, maxLines = 1)
    }
}

/** A game's settings; each change is saved to its profile at once. */
@Composable
private fun GameSheet(activity: ArenaActivity, g: GameEntry, onClose: () -> Unit) {
    val p = g.profile
    val save = { next: Profile -> activity.saveProfile(g.pkg, next) }
    val peak = activity.peakRate.value
    Sheet(onClose) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            VantaAppIcon(g.icon, 44.dp)
            Spacer(Modifier.width(12.dp))
            VText(g.label, 18.sp, weight = FontWeight.SemiBold, maxLines = 1)
        }
        Eyebrow("While playing", Modifier.padding(top = 8.dp))
        SettingRow("Do not disturb", p.dnd) { save(p.copy(dnd = it)) }
        SettingRow("Lock brightness", p.brightness) { save(p.copy(brightness = it)) }
        SettingRow(if (peak != null) "Lock refresh at ${peak.roundToInt()} Hz" else "Refresh rate is fixed",
            p.refresh, enabled = peak != null) { save(p.copy(refresh = it)) }
        Eyebrow("Crosshair", Modifier.padding(top = 8.dp))
        Box(Modifier.fillMaxWidth().size(64.dp).drawBehind { drawCrosshair(p.crosshair) })
        Segments(Crosshair.values().map { it to it.label }, p.crosshair) { save(p.copy(crosshair = it)) }
        VButton("Remove game", Modifier.fillMaxWidth().padding(top = 8.dp), color = VantaTokens.warn) {
            activity.removeGame(g.pkg)
            onClose()
        }
    }
}

/** Every launchable app that isn't a game; a tap adds it. */
@Composable
private fun Picker(activity: ArenaActivity, onClose: () -> Unit) {
    var apps by remember { mutableStateOf<List<AppChoice>?>(null) }
    LaunchedEffect(Unit) {
        activity.runIo { val found = activity.choices(); activity.runOnUiThread { apps = found } }
    }
    Sheet(onClose) {
        Eyebrow("Add a game")
        val found = apps
        if (found == null) VText("Reading your apps…", 14.sp, VantaTokens.textDim)
        LazyColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(found.orEmpty(), key = { it.pkg }) { a ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .vantaPress { activity.addGame(a.pkg); onClose() }
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    VantaAppIcon(a.icon, 36.dp)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        VText(a.label, 15.sp, maxLines = 1)
                        if (a.taggedButRemoved) VText("Removed game", 11.sp, VantaTokens.edge, maxLines = 1)
                    }
                }
            }
        }
    }
}

/** A dimmed backdrop that closes on a tap, under a centred glass panel that keeps its taps. */
@Composable
private fun Sheet(onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .vantaPress(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .padding(18.dp)
                .pointerInput(Unit) { detectTapGestures { } }
                .vantaGlass(radius = VantaTokens.radiusSheet, lit = 0.7f, frostTint = VantaTokens.frostSheet)
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}

/** A label and a toggle; a tap anywhere on the row flips it. */
@Composable
private fun SettingRow(label: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .vantaPress(enabled) { onChange(!checked) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VText(label, 15.sp, color = if (enabled) VantaTokens.text else VantaTokens.textDim,
            modifier = Modifier.weight(1f), maxLines = 1)
        VantaToggle(checked, enabled, onChange)
    }
}

/** Playtime such as "1 h 05 m" or "12 m". */
private fun duration(ms: Long): String {
    val m = ms / 60_000
    return if (m >= 60) "%d h %02d m".format(m / 60, m % 60) else "$m m"
}
