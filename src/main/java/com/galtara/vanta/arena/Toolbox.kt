/*
 * Shows a side sheet over an arena session that slides in from one screen edge and shows live
 * device stats and session controls. Toolbox springs a progress value toward 1 or 0 whenever
 * `open` changes, and it calls onClosed only after a closing spring finishes. A separate drag
 * offset lets the user pull the sheet toward its edge, which asks the parent to close it. Slab
 * reads the current session and tweaks from ArenaService and polls service.hud.snapshot() off the main
 * thread. It then passes the snapshot fields to the monitoring tiles, and each toggle tile calls
 * back into the service. Closing takes two steps: onRequestClose should make the caller pass open
 * = false, and onClosed then reports that the slide-out is finished.
 */
package com.galtara.vanta.arena

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galtara.vanta.core.Eyebrow
import com.galtara.vanta.core.Glyph
import com.galtara.vanta.core.LiquidText
import com.galtara.vanta.core.VantaAppIcon
import com.galtara.vanta.core.VantaTokens
import com.galtara.vanta.core.vantaGlass
import com.galtara.vanta.core.vantaSpring
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.roundToInt

// Arena toolbox: a slab that slides in from the edge of the screen.
//
// Stats are refreshed once a second.

private const val HUD_MS = 1_000L

/** The slab sheet plus its scrim. */
@Composable
fun Toolbox(
    service: ArenaService,
    atEnd: Boolean,
    open: Boolean,
    onRequestClose: () -> Unit,
    onClosed: () -> Unit,
) {
    // The drag offset is in pixels, measured toward the sheet's own edge, and the drag handler
    // keeps it at zero or above. It is added to the progress offset in translationX, so the two
    // animate independently.
    val progress = remember { Animatable(0f) }   // 0 = off-screen => 1 = resting
    val drag = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // Sign of every horizontal offset. With atEnd true and progress 0, translationX is +widthPx,
    // so the sheet sits fully off the right edge. With atEnd false it sits off the left edge.
    val side = if (atEnd) 1f else -1f

    // Keyed on open, so a new value cancels a spring that is still running. A cancelled close
    // animation throws out of animateTo, so onClosed is skipped if the sheet is reopened before it
    // finishes sliding out. Opening drops the offset left by a drag that closed the sheet.
    LaunchedEffect(open) {
        if (open) drag.snapTo(0f)
        progress.animateTo(if (open) 1f else 0f, vantaSpring())
        if (!open) onClosed()
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Landscape gets a narrower slab, portrait nearly the full width
        val width = if (maxWidth > maxHeight) minOf(maxWidth * 0.46f, 440.dp) else maxWidth * 0.9f
        // Off-screen travel distance in pixels: the slab width plus 16 dp. At progress 0 the sheet
        // is pushed a little beyond its own width.
        val widthPx = with(LocalDensity.current) { (16.dp + width).toPx() }
        // Scrim fades as the slab opens and as it is dragged away
        val scrim = progress.value.coerceIn(0f, 1f) * 0.5f *
            (1f - abs(drag.value) / widthPx).coerceIn(0f, 1f)

        // A full-screen tap target behind the sheet. Any tap on it asks the parent to close, and
        // indication = null means no ripple is drawn on the dimmed backdrop.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = scrim))
                .combinedClickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onRequestClose,
                ),
        )

        // Padding comes before graphicsLayer, so the whole inset card moves together. pointerInput
        // is keyed on atEnd, so the gesture handler restarts with the right sign if the side
        // changes. Moving the finger inward is clamped to 0, so the sheet never goes past its
        // resting place. Releasing beyond a quarter of widthPx (250 px for a 1000 px sheet)
        // requests close; a shorter drag springs back to 0.
        Box(
            Modifier
                .align(if (atEnd) Alignment.CenterEnd else Alignment.CenterStart)
                .width(width)
                .fillMaxHeight()
                .systemBarsPadding()
                .padding(horizontal = 10.dp, vertical = 12.dp)
                .graphicsLayer { translationX = side * ((1f - progress.value) * widthPx + drag.value) }
                .pointerInput(atEnd) {
                    // Dragging the slab towards its edge closes it
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            if (drag.value > widthPx / 4) onRequestClose()
                            else scope.launch { drag.animateTo(0f, vantaSpring()) }
                        },
                        onHorizontalDrag = { change, amount ->
                            change.consume()
                            scope.launch { drag.snapTo((drag.value + amount * side).coerceAtLeast(0f)) }
                        },
                    )
                }
                .vantaGlass(
                    radius = VantaTokens.radiusSheet,
                    lit = 0.7f,
                    frostTint = VantaTokens.frostSheet,
                ),
        ) {
            // Slab draws nothing while the service has no session.
            Slab(service)
        }
    }
}

@Composable
private fun Slab(service: ArenaService) {
    // With no current session the composable returns before any state is set up, leaving the sheet
    // empty.
    val s = service.session.value ?: return
    val p = s.profile.value
    val tweaks = service.tweaks
    // Starts as null, so every tile shows a dash until the first hud.snapshot() result arrives. Each pass
    // runs hud.snapshot() on the IO dispatcher and then waits HUD_MS, so the real period is the call time
    // plus one second. The loop is cancelled when Slab leaves composition.
    val snap by produceState<Snapshot?>(initialValue = null) {
        while (true) {
            value = withContext(Dispatchers.IO) { service.hud.snapshot() }
            delay(HUD_MS)
        }
    }
    // Ticks on each whole second of the session
    val elapsed by produceState(initialValue = SystemClock.elapsedRealtime() - s.startedAt, s) {
        while (true) { value = SystemClock.elapsedRealtime() - s.startedAt; delay(1_000 - value % 1_000) }
    }
    // cleared keeps the last message returned by clearBackground. clearing blocks repeat requests
    // while one is running.
    var cleared by remember { mutableStateOf<String?>(null) }
    var clearing by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The label column takes the leftover width through weight, so a long label is cut to one
        // line instead of pushing the clock off the row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            VantaAppIcon(s.icon.value, 44.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Eyebrow("Arena", color = VantaTokens.edge)
                VText(s.label, 17.sp, weight = FontWeight.Medium, maxLines = 1)
            }
            LiquidText(clock(elapsed), 34.sp)
        }

        Eyebrow("Live", modifier = Modifier.padding(top = 8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Every field is read through snap?, so before the first snapshot the tiles get null
            // and fall back to dashes. hot only changes this tile to warning colours.
            HudTile("CPU", snap?.cpuTemp, snap?.thermal, hot = snap?.hot == true)
            HudTile("GPU", snap?.gpuTemp, "graphics")
            HudTile("Battery", snap?.batteryTemp, snap?.batteryLevel)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            HudTile("Memory", snap?.ramFree, "free", fraction = snap?.ramUsedFraction)
            // The detail here comes from the refresh tweak, not the snapshot, so it changes as
            // soon as the toggle is flipped.
            HudTile("Display", snap?.refresh, if (tweaks.refresh.value) "locked to peak" else "live")
        }
        // Passing null makes the cluster tile show its single-dash placeholder.
        ClusterTile(snap?.clusters)

        Eyebrow("Play", modifier = Modifier.padding(top = 8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Status text and lit state both come from the current tweak flag; the service toggles
            // that flag.
            ToggleTile(
                title = "Do not disturb",
                status = if (tweaks.dnd.value) "Priority only" else "Off",
                iconPath = "M19.5 14.5A8 8 0 0 1 9.5 4.5a8 8 0 1 0 10 10z",
                on = tweaks.dnd.value,
                onClick = { service.toggleDnd() },
            )
            ToggleTile(
                title = "Brightness",
                status = if (tweaks.brightness.value) "Locked" else "Auto",
                iconPath = GLYPH_SUN,
                on = tweaks.brightness.value,
                onClick = { service.toggleBrightness() },
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // First listed rate rounded for display, for example 119.88 becomes 120.
            val hz = tweaks.rates.first.roundToInt()
            val on = tweaks.refresh.value
            ToggleTile(
                title = "Refresh",
                status = when {
                    // When the rate cannot be locked, the tile is disabled and only reports the
                    // first rate.
                    !tweaks.canLockRefresh -> "Fixed $hz Hz"
                    on -> "Peak $hz Hz"
                    else -> "Adaptive"
                },
                iconPath = "M13 2.5L5 13.5h6l-1 8 8-11h-6z",
                on = on,
                enabled = tweaks.canLockRefresh,
                onClick = { service.toggleRefresh() },
            )
            // Lit for any crosshair other than OFF; each tap moves to the next style through the
            // service.
            ToggleTile(
                title = "Crosshair",
                status = p.crosshair.label,
                iconPath = GLYPH_RETICLE,
                on = p.crosshair != Crosshair.OFF,
                onClick = { service.cycleCrosshair() },
            )
        }

        Eyebrow("Tools", modifier = Modifier.padding(top = 8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            ToggleTile(
                title = "Clear apps",
                status = if (clearing) "Clearing…" else cleared ?: "Free memory",
                iconPath = GLYPH_BROOM,
                on = clearing,
                onClick = {
                    if (!clearing) {
                        // The flag is set before the request so a second tap is ignored. The
                        // callback stores the message and clears the flag, so the status then
                        // shows that message instead of "Free memory".
                        clearing = true
                        service.clearBackground { msg ->
                            cleared = msg
                            clearing = false
                        }
                    }
                },
            )
            // Never lit; it only starts a capture through the service.
            ToggleTile(
                title = "Screenshot",
                status = "Hides this panel",
                iconPath = "M4 8V4.5h3.5M16.5 4.5H20V8M20 16v3.5h-3.5M7.5 19.5H4V16M12 9.5a2.5 2.5 0 1 0 0 5 2.5 2.5 0 0 0 0-5z",
                on = false,
                onClick = { service.screenshot() },
            )
        }

        // Footnote naming the session label that the tweaks are tied to.
        VText(
            "Changes here are saved for ${s.label}.",
            11.sp,
            color = VantaTokens.textDim,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

/** Monitoring tile */
@Composable
private fun RowScope.HudTile(
    label: String,
    value: String?,
    detail: String?,
    hot: Boolean = false,
    fraction: Float? = null,
) {
    // weight(1f) splits a row's width evenly among its tiles, whether there are two or three.
    Column(
        Modifier
            .weight(1f)
            .vantaGlass(
                radius = VantaTokens.radiusChip,
                edge = if (hot) VantaTokens.warn else VantaTokens.edge,
                frostTint = VantaTokens.frostChip,
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Eyebrow(label)
        Spacer(Modifier.height(4.dp))
        // A missing value shows as an em dash, as does a missing detail below.
        val v = value ?: "—"
        // Hot values use plain warning-coloured text instead of LiquidText, so the alert colour is
        // not replaced by the liquid style.
        if (hot) VText(v, 24.sp, color = VantaTokens.warn, weight = FontWeight.Light, maxLines = 1)
        else LiquidText(v, 24.sp, fontWeight = FontWeight.Light)
        VText(detail ?: "—", 11.sp, color = if (hot) VantaTokens.warn else VantaTokens.textDim, maxLines = 1)
        // Only tiles given a fraction, such as memory, get a fill bar.
        if (fraction != null) {
            Spacer(Modifier.height(6.dp))
            Meter(fraction)
        }
    }
}

// One tile showing every CPU cluster side by side
@Composable
private fun ClusterTile(clusters: List<Cluster>?) {
    Column(
        Modifier
            .fillMaxWidth()
            .vantaGlass(radius = VantaTokens.radiusChip, frostTint = VantaTokens.frostChip)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Eyebrow("CPU clock · GHz")
        Spacer(Modifier.height(6.dp))
        // Null and an empty list both show one dash in place of the cluster columns.
        if (clusters.isNullOrEmpty()) {
            VText("—", 18.sp, color = VantaTokens.textDim)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each cluster gets an equal-width column, so all clusters share the tile's width.
                clusters.forEach { c ->
                    Column(Modifier.weight(1f)) {
                        VText(c.label, 11.sp, color = VantaTokens.textDim, maxLines = 1)
                        VText(Hud.ghz(c.curKhz), 18.sp, weight = FontWeight.Medium, maxLines = 1)
                        Spacer(Modifier.height(5.dp))
                        val cur = c.curKhz
                        val max = c.maxKhz
                        // Example: 1 800 000 kHz out of 2 400 000 kHz fills 0.75. A missing
                        // reading or a max of zero draws an empty bar instead of dividing by zero.
                        Meter(if (cur != null && max != null && max > 0) cur.toFloat() / max else 0f)
                    }
                }
            }
        }
    }
}

/** Thin fill meter. */
@Composable
private fun Meter(fraction: Float) {
    // Clamped so values out of range cannot draw past the track or with negative width.
    val f = fraction.coerceIn(0f, 1f)
    Box(
        Modifier
            .fillMaxWidth()
            .height(4.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(VantaTokens.surfaceHi)
            .drawBehind {
                // The gradient is stretched over the filled width only, so a short bar still shows
                // the full colour range. endX stays at least 1 so the gradient has a nonzero span
                // when the fill is zero.
                val w = size.width * f
                drawRoundRect(
                    brush = Brush.horizontalGradient(
                        listOf(VantaTokens.edgeDim, VantaTokens.edge, VantaTokens.ice),
                        startX = 0f,
                        endX = w.coerceAtLeast(1f),
                    ),
                    size = Size(w, size.height),
                    cornerRadius = CornerRadius(size.height / 2),
                )
            },
    )
}

// Toggle tile that lights up while on
@Composable
private fun RowScope.ToggleTile(
    title: String,
    status: String,
    iconPath: String,
    on: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Starts at the current state so the tile does not animate on first composition. Later changes
    // to on restart the effect and spring the glow.
    val lit = remember { Animatable(if (on) 1f else 0f) }
    LaunchedEffect(on) { lit.animateTo(if (on) 1f else 0f, vantaSpring()) }

    Row(
        Modifier
            .weight(1f)
            .height(68.dp)
            .graphicsLayer { alpha = if (enabled) 1f else 0.45f }
            .vantaPress(enabled, onClick = onClick)
            .vantaGlass(
                radius = VantaTokens.radiusChip,
                edge = if (on) VantaTokens.edge else VantaTokens.edgeDim,
                lit = lit.value.coerceIn(0f, 1f),
                frostTint = VantaTokens.frostChip,
            )
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon and status take the accent colour while on and the dim text colour while off.
        Glyph(iconPath, 22.dp, color = if (on) VantaTokens.edge else VantaTokens.textDim)
        Spacer(Modifier.width(10.dp))
        Column {
            VText(title, 13.sp, weight = FontWeight.Medium, maxLines = 1)
            VText(status, 11.sp, color = if (on) VantaTokens.edge else VantaTokens.textDim, maxLines = 1)
        }
    }
}

/**
 * Formats milliseconds as m:ss, adding hours only when needed. Examples: 65 000 gives 1:05, and 3
 * 725 000 gives 3725 s, which is 1:02:05.
 */
private fun clock(ms: Long): String {
    val s = ms / 1000
    val h = s / 3600
    val m = (s % 3600) / 60
    val r = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, r) else "%d:%02d".format(m, r)
}
