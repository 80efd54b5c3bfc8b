/*
 * Runs a foreground service that watches which app is on screen and, while a game is in front,
 * shows an edge handle and an optional crosshair overlay and switches on the game's saved tweaks.
 * A timed chain on the watch thread polls the detector, its callback is posted to the main thread
 * as onForeground, and evaluate then decides whether to start, keep or end a session. Session,
 * overlay references, handle side and the foreground package are only touched on the main thread.
 * Background work goes to the watch thread, and results are posted back through main before they
 * change any state. onCreate must build the store and helpers before any callback can arrive, and
 * onDestroy reverses everything in order.
 */
package com.galtara.vanta.arena

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.VibratorManager
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.galtara.vanta.core.VantaIcon
import com.galtara.vanta.core.vantaIconFrom

/**
 * While Arena is enabled this foreground service watches the top app; when a
 * game takes the screen it shows the handle, applies the game's saved tweaks,
 * and restores everything on exit.
 *
 * Foreground detection polls [Detector] on [watch] while the screen is on.
 *
 * Everything runs on the main thread, except the [Detector] poll (its callback
 * is marshalled here via [main]), profile saves, background clearing and a
 * one-shot icon decode on [watch].
 */
class ArenaService : Service() {

    /** The active game session, or null between games. */
    val session: MutableState<Session?> = mutableStateOf<Session?>(null)

    /**
     * Assigned in onCreate, and every addView and removeView for the handle and crosshair goes
     * through it on the main thread.
     */
    private lateinit var wm: WindowManager
    /**
     * These helpers are created once in onCreate and can be read from outside, but only this class
     * can assign them.
     */
    lateinit var store: ArenaStore
        private set
    lateinit var games: Games
        private set
    lateinit var tweaks: Tweaks
        private set
    lateinit var hud: Hud
        private set
    lateinit var tools: Tools
        private set
    private lateinit var detector: Detector

    /**
     * A null value means that overlay is not attached, and handle and crosshair are set only after
     * addView succeeds.
     */
    private var handle: HandleView? = null
    private var crosshair: CrosshairView? = null
    private var toolbox: ToolboxWindow? = null

    /**
     * A cached copy of store.handleOnRight, which applyConfig compares against the store to notice
     * when the handle has moved to the other edge.
     */
    private var onRight = false
    /**
     * Set in onDestroy so that applyConfig and onForeground posts still queued afterwards return
     * early and endSession skips the notification update.
     */
    private var stopped = false
    /**
     * The unsubscribe function returned by store.observe, invoked in onDestroy.
     */
    private var unobserve: (() -> Unit)? = null
    /**
     * Volatile because poll reads it on the watch thread while the main thread writes it from the
     * screen receiver and applyConfig.
     */
    @Volatile private var polling = false

    // Session and overlay work lands here. showOverlays() touches the
    // WindowManager, which must run on the main thread — the detector's
    // callback fires on [watch], so it is always marshalled through.
    private val main = Handler(Looper.getMainLooper())

    // Runs the foreground poll, background clearing, profile saves and the
    // one-shot icon decode.
    private val watchThread = HandlerThread("arena-watch").apply { start() }
    val watch = Handler(watchThread.looper)

    /**
     * Kept as one instance so removeCallbacks can cancel exactly the pending grace-window end.
     */
    private val endSession = Runnable { endSession() }
    /**
     * Reschedules itself every POLL_MS, and the polling check stops the chain at its next run if
     * stopPolling raced with a run already in progress.
     */
    private val poll = object : Runnable {
        override fun run() {
            if (!polling) return
            detector.poll()
            watch.postDelayed(this, POLL_MS)
        }
    }

    /**
     * Pauses polling while the screen is off and resumes it when the screen comes back on.
     */
    private val screen = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            when (i.action) {
                Intent.ACTION_SCREEN_ON -> startPolling()
                Intent.ACTION_SCREEN_OFF -> stopPolling()
            }
        }
    }

    // Any package change makes [games] forget that package, and removing the
    // game in session tears the session down.
    private val packages = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // For package broadcasts the data URI's scheme-specific part is the package name, and
            // an intent without data is ignored.
            val pkg = i.data?.schemeSpecificPart ?: return
            games.forget(pkg)
            // Only a removal of the game in session ends it, and it ends at once without the grace
            // window, while ADDED and REPLACED only drop the cached entry.
            if (i.action == Intent.ACTION_PACKAGE_REMOVED && session.value?.pkg == pkg) endSession()
        }
    }

    /**
     * startInForeground comes first because a service started with startForegroundService must
     * promote itself promptly. restoreAll runs before any session can apply tweaks. Receivers are
     * registered even when Arena is disabled, because the stopSelf path leads to onDestroy, which
     * unregisters them.
     */
    override fun onCreate() {
        super.onCreate()
        startInForeground()
        wm = getSystemService(WindowManager::class.java)
        store = ArenaStore(this)
        games = Games(this)
        tweaks = Tweaks(this)
        hud = Hud(this)
        tools = Tools(this, games, store)
        tweaks.restoreAll() // undo any tweaks still applied

        // The detector calls back on the watch thread, so each result is posted to main.
        detector = Detector(this) { pkg -> main.post { onForeground(pkg) } }

        onRight = store.handleOnRight
        // Every store change re-runs applyConfig on the main thread.
        unobserve = store.observe { main.post { applyConfig() } }

        registerReceiver(screen, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        })
        registerReceiver(packages, IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addDataScheme("package")
        })

        // Switched off: stop right away.
        if (!store.enabled) {
            stopSelf()
            return
        }
        // Only poll while the screen is on.
        if (getSystemService(PowerManager::class.java).isInteractive) startPolling()
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and each start
     * re-reads the live settings.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        applyConfig()
        return START_STICKY
    }

    private fun startInForeground() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.channel_name), NotificationManager.IMPORTANCE_MIN)
                .apply { setShowBadge(false) }
        )
        // The notification starts in its idle form because no session exists yet.
        startForeground(NOTIF_ID, notification(null), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    }

    /**
     * A null argument gives the idle text, otherwise the playing text with the given name, which
     * updateNotification fills with the session label.
     */
    private fun notification(label: String?): Notification =
        Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_arena)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(if (label == null) getString(R.string.notif_idle) else getString(R.string.notif_playing, label))
            .setOngoing(true)
            .build()

    private fun updateNotification() {
        getSystemService(NotificationManager::class.java).notify(NOTIF_ID, notification(session.value?.label))
    }

    /**
     * Re-applies the live settings: master switch, handle side, and whether the
     * poll should be running. Called from service start and from every
     * ArenaStore change.
     */
    private fun applyConfig() {
        // Store-change posts can still arrive after onDestroy, and this guard turns them into
        // no-ops.
        if (stopped) return
        if (!store.enabled) {
            stopSelf()
            return
        }
        // A saved move flips the handle to the other edge mid-game.
        store.handleOnRight.let { if (it != onRight) { onRight = it; toolbox?.dismissNow(); if (handle != null) placeHandle() } }
        // Restarts polling when Arena has been re-enabled while the screen is on, and
        // startPolling's own guard stops a second chain.
        if (!polling && getSystemService(PowerManager::class.java).isInteractive) startPolling()
        evaluate()
    }

    private fun startPolling() {
        if (polling) return
        polling = true
        watch.post(poll)
    }

    private fun stopPolling() {
        polling = false
        watch.removeCallbacks(poll)
    }

    // ---- detection ----------------------------------------------------------

    private var foreground: String? = null

    internal fun onForeground(pkg: String) {
        if (stopped) return
        foreground = pkg
        evaluate()
    }

    /** Acts on the current foreground package against the live session state. */
    private fun evaluate() {
        // Until the detector has reported at least once there is nothing to decide.
        val fg = foreground ?: return
        val cur = session.value
        // The user's added and excluded lists from the store are passed in alongside the package.
        val isGame = games.isGame(fg, store.added(), store.excluded())
        // For example, with game A in session and the launcher coming to the front, the overlays
        // hide and endSession is queued for 3000 ms. Returning to A within that time hits the
        // first branch and cancels it. Switching to game B instead ends A at once and starts B.
        // With no session and a non-game in front, nothing happens.
        when {
            // Same game still up: cancel any pending end and keep the overlays.
            isGame && cur?.pkg == fg -> { main.removeCallbacks(endSession); showOverlays() }
            // Moving to a (different) game: end the old one, start the new.
            isGame -> { if (cur != null) endSession(); startSession(fg) }
            // Off the game: hide now, but only end after the grace window so a
            // brief switch away doesn't tear the session down.
            cur != null -> { hideOverlays(); main.removeCallbacks(endSession); main.postDelayed(endSession, GRACE_MS) }
        }
    }

    private fun startSession(pkg: String) {
        val profile = store.profile(pkg)
        // If the package lookup throws, the label falls back to the package name.
        val label = runCatching {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
        }.getOrDefault(pkg)
        val s = Session(pkg, label, SystemClock.elapsedRealtime(), profile)
        session.value = s

        // Only the tweaks the profile enables are switched on, and restoreAll in endSession undoes
        // them all.
        if (profile.dnd) tweaks.setDnd(true)
        if (profile.brightness) tweaks.setBrightness(true)
        if (profile.refresh) tweaks.setRefresh(true)

        showOverlays()
        updateNotification()

        // Decode the game icon off the main thread, then publish it.
        val px = (48 * resources.displayMetrics.density).toInt()
        watch.post {
            val vi: VantaIcon? = runCatching { packageManager.getApplicationIcon(pkg).vantaIconFrom(px) }.getOrNull()
            // The write goes to the captured session s on the main thread, not to whatever session
            // is current when the decode finishes.
            main.post { s.icon.value = vi }
        }
    }

    private fun endSession() {
        // Direct calls, such as a switch to another game, would otherwise leave the grace runnable
        // queued, and it would later end the new session.
        main.removeCallbacks(endSession)
        if (session.value == null) return
        hideOverlays()
        tweaks.restoreAll()
        session.value = null
        if (!stopped) updateNotification()
    }

    // ---- overlays -----------------------------------------------------------

    private fun showOverlays() {
        val s = session.value ?: return
        // An attached handle is reused, and the crosshair is re-applied from the live profile on
        // every call.
        if (handle == null) placeHandle()
        applyCrosshair(s.profile.value.crosshair)
    }

    private fun hideOverlays() {
        toolbox?.dismissNow()
        toolbox = null
        // removeView is wrapped because it throws if the view is no longer attached.
        handle?.let { runCatching { wm.removeView(it) } }
        handle = null
        applyCrosshair(Crosshair.OFF)
    }

    private fun placeHandle() {
        // The old view is removed first so that re-placing never leaves two handles on screen.
        handle?.let { runCatching { wm.removeView(it) } }
        val dm = resources.displayMetrics
        // At a density of 3 the handle is 42 × 216 px, and on a 2400 px tall window it sits 336 px
        // below the top.
        val height = (72 * dm.density).toInt()
        val screenH = wm.currentWindowMetrics.bounds.height()
        val view = HandleView(this, onRight) { openToolbox() }
        val lp = WindowManager.LayoutParams(
            (14 * dm.density).toInt(), height,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT,
        )
        // Gravity picks the edge, and lp.y is measured from the top because of Gravity.TOP.
        lp.gravity = (if (onRight) Gravity.END else Gravity.START) or Gravity.TOP
        // 14% down from the top of the screen.
        lp.y = (screenH * 0.14f).toInt()
        lp.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        lp.setFitInsetsTypes(0)
        lp.title = "VantaArenaHandle"
        // If addView throws, for example without overlay permission, handle stays null and the
        // next showOverlays tries again.
        runCatching { wm.addView(view, lp); handle = view }.onFailure { handle = null }
    }

    private fun applyCrosshair(style: Crosshair) {
        val existing = crosshair
        if (style == Crosshair.OFF) {
            existing?.let { runCatching { wm.removeView(it) } }
            crosshair = null
            return
        }
        // An attached crosshair is restyled in place instead of being removed and added again.
        if (existing != null) { existing.style = style; return }
        val dm = resources.displayMetrics
        // A 64 dp square centred on screen and drawn at 80% opacity. FLAG_NOT_TOUCHABLE lets
        // touches pass through to the game.
        val size = (64 * dm.density).toInt()
        val view = CrosshairView(this, style)
        val lp = WindowManager.LayoutParams(
            size, size,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT,
        )
        lp.gravity = Gravity.CENTER
        lp.alpha = 0.80f
        lp.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        lp.setFitInsetsTypes(0)
        lp.title = "VantaArenaCrosshair"
        runCatching { wm.addView(view, lp); crosshair = view }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-place the handle for the new configuration.
        if (handle != null) main.post { if (handle != null) placeHandle() }
    }

    // ---- toolbox + toggles (callbacks from the toolbox / handle) ------------

    fun openToolbox() {
        // Only one toolbox can be open, and only during a session. Its dismiss callback clears the
        // reference so a later open can proceed.
        if (toolbox != null || session.value == null) return
        tick()
        toolbox = ToolboxWindow(this, wm, onRight) { toolbox = null }.also { it.show() }
    }
    fun closeToolbox() { toolbox?.close() }

    /** Updates the live profile state, then persists it off the main thread. */
    private fun updateProfile(change: (Profile) -> Profile) {
        val s = session.value ?: return
        val next = change(s.profile.value)
        s.profile.value = next
        watch.post { store.saveProfile(s.pkg, next) }
    }

    fun toggleDnd() {
        // The profile is updated only when the tweak actually changed, and a false result shows a
        // toast instead.
        val on = !tweaks.dnd.value
        if (tweaks.setDnd(on)) updateProfile { it.copy(dnd = on) } else tools.toast("Do not disturb is unavailable")
    }

    fun toggleBrightness() {
        val on = !tweaks.brightness.value
        if (tweaks.setBrightness(on)) updateProfile { it.copy(brightness = on) } else tools.toast("Brightness is unavailable")
    }

    fun toggleRefresh() {
        // When the display offers only one rate there is nothing to lock, so the toggle stops
        // here.
        if (!tweaks.canLockRefresh) { tools.toast("This display runs at one rate"); return }
        val on = !tweaks.refresh.value
        if (tweaks.setRefresh(on)) updateProfile { it.copy(refresh = on) } else tools.toast("Refresh rate is unavailable")
    }

    /** Cycles the game's crosshair. */
    fun cycleCrosshair() {
        val s = session.value ?: return
        // The next style is taken from the live profile and shown at once, not after the save.
        val next = s.profile.value.crosshair.next()
        updateProfile { it.copy(crosshair = next) }
        applyCrosshair(next)
    }

    /** Runs [Tools.clearBackground] off the main thread; reports a short result. */
    fun clearBackground(done: (String) -> Unit) {
        val s = session.value ?: return
        watch.post {
            // For example, 3 apps and 5,242,880 bytes give "3 apps · +5 MB", because of integer
            // division by 1 MiB, while anything under 1 MiB gives "3 apps cleared".
            val (apps, bytes) = tools.clearBackground(s.pkg)
            val msg = when {
                apps == 0 -> "Nothing to clear"
                bytes >= 1_048_576L -> "$apps apps · +${bytes / 1_048_576} MB"
                else -> "$apps apps cleared"
            }
            // The callback is always delivered on the main thread.
            main.post { done(msg) }
        }
    }

    /** Closes the toolbox and hides the handle for the capture, then fires and restores the handle. */
    fun screenshot() {
        // The handle hides at 0 ms, the capture fires at 450 ms, and the handle reappears at 1650
        // ms.
        closeToolbox()
        handle?.visibility = View.INVISIBLE
        main.postDelayed({ tools.screenshot() }, SHOT_DELAY_MS)
        main.postDelayed({ handle?.visibility = View.VISIBLE }, SHOT_DELAY_MS + SHOT_HIDE_MS)
    }

    /**
     * runCatching swallows any failure from the vibrator call, so the toolbox still opens.
     */
    private fun tick() = runCatching {
        getSystemService(VibratorManager::class.java).defaultVibrator
            .vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK))
    }

    override fun onDestroy() {
        // stopped is set first so that late applyConfig posts return early. Polling and store
        // observation stop before the session is torn down.
        stopped = true
        stopPolling()
        unobserve?.invoke()
        runCatching { unregisterReceiver(screen) }
        runCatching { unregisterReceiver(packages) }
        endSession() // restores tweaks + removes overlays
        // Also covers tweaks switched on from the toolbox outside a session, or left over when no
        // session existed.
        tweaks.restoreAll() // also when no session was active
        // quitSafely lets messages that are already due, such as queued profile saves, run before
        // the thread ends.
        watchThread.quitSafely()
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? = null

    companion object {
        private const val CHANNEL = "arena"
        private const val NOTIF_ID = 27
        /**
         * At 750 ms per poll, a game is usually noticed within under a second of reaching the
         * screen.
         */
        private const val POLL_MS = 750L
        /**
         * How long a game may stay off screen before its session ends.
         */
        private const val GRACE_MS = 3_000L
        // Wait before the capture fires, then keep the handle hidden a while longer.
        private const val SHOT_DELAY_MS = 450L
        private const val SHOT_HIDE_MS = 1_200L

        /** Starts or stops the service to match the live enabled flag. */
        fun sync(context: Context) {
            if (ArenaStore(context).enabled) {
                context.startForegroundService(Intent(context, ArenaService::class.java))
            } else {
                context.stopService(Intent(context, ArenaService::class.java))
            }
        }
    }
}
