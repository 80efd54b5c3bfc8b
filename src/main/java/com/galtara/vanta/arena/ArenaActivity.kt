/*
 * Shows a library of installed games with each game's weekly playtime and per-game profile, and
 * lets the user switch the feature on or off, add or remove titles and launch them. Store and
 * package reads run on one single-thread executor, so they run in the order they were submitted
 * and stay off the main thread. Their results come back through Compose state fields set on the UI
 * thread. A reload is triggered by store change callbacks, by onResume and after every add or
 * remove. onDestroy drops the observer and shuts the executor, after which reload and runIo do
 * nothing.
 */
package com.galtara.vanta.arena

import android.content.Intent
import android.content.pm.LauncherApps
import android.graphics.Color
import android.os.Bundle
import android.os.Process
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.galtara.vanta.core.VantaIcon
import com.galtara.vanta.core.VantaLiveTheme
import com.galtara.vanta.core.vantaIconFrom
import java.util.concurrent.Executors

class ArenaActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before setContent, so composables can read it, but any read before
     * onCreate throws.
     */
    lateinit var store: ArenaStore
        private set
    private lateinit var games: Games
    /**
     * Holds the detach callback returned by store.observe, which onDestroy invokes so change
     * callbacks stop reaching this activity.
     */
    private var unobserve: (() -> Unit)? = null

    private val io = Executors.newSingleThreadExecutor()
    /**
     * Failed icon loads are cached as null, so they are not retried; all access goes through the
     * synchronized icon().
     */
    private val iconCache = HashMap<String, VantaIcon?>()

    /**
     * Null means the first load has not finished, which is distinct from an empty library.
     */
    val list: MutableState<List<GameEntry>?> = mutableStateOf<List<GameEntry>?>(null)
    val enabled: MutableState<Boolean> = mutableStateOf(true)
    val peakRate: MutableState<Float?> = mutableStateOf<Float?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        store = ArenaStore(this)
        games = Games(this)
        val tweaks = Tweaks(this)
        // Holds the first entry of tweaks.rates only when the refresh rate can be locked,
        // otherwise null.
        peakRate.value = if (tweaks.canLockRefresh) tweaks.rates.first else null

        // Reload whenever the store reports a change.
        unobserve = store.observe { runOnUiThread { reload() } }

        setContent { VantaLiveTheme { Library(this) } }

        // Bring the service in line with what's stored.
        io.execute { runCatching { ArenaService.sync(this) } }
    }

    override fun onResume() {
        super.onResume()
        reload()
    }

    override fun onDestroy() {
        unobserve?.invoke()
        io.shutdown()
        super.onDestroy()
    }

    // ---- data ---------------------------------------------------------------

    fun reload() {
        // Submitting to a shut-down executor throws, so late store callbacks or resumes after
        // onDestroy are ignored.
        if (io.isShutdown) return
        io.execute {
            val added = store.added()
            val excluded = store.excluded()
            val on = store.enabled
            val installed = games.installed(added, excluded)

            // A game with no playtime record gets Totals(0, 0).
            val stats = Playtime.of(this, installed.toSet())
            val entries = installed.map { pkg ->
                GameEntry(
                    pkg = pkg,
                    label = label(pkg),
                    icon = icon(pkg),
                    taggedByDevice = games.isTagged(pkg),
                    totals = stats[pkg] ?: Totals(0, 0),
                    profile = store.profile(pkg),
                )
            }.sortedWith(compareByDescending<GameEntry> { it.totals.week }.thenBy { it.label.lowercase() })

            // Both values are published in one UI-thread step, so the screen never shows a new
            // list with an old enabled flag.
            runOnUiThread {
                enabled.value = on
                list.value = entries
            }
        }
    }

    // ---- toggles ------------------------------------------------------------

    fun setEnabled(on: Boolean) {
        // Updates the UI at once and then persists and syncs the service in the background.
        enabled.value = on
        io.execute {
            store.enabled = on
            runCatching { ArenaService.sync(this) }
        }
    }

    // ---- per-game settings --------------------------------------------------

    fun saveProfile(pkg: String, p: Profile) {
        // The list is updated in place at once while the write waits its turn on the executor.
        list.value = list.value?.map { if (it.pkg == pkg) it.copy(profile = p) else it }
        io.execute { store.saveProfile(pkg, p) }
    }

    // ---- add / remove -------------------------------------------------------

    fun addGame(pkg: String) {
        io.execute {
            if (games.isTagged(pkg)) {
                // The device already tags it as a game, so un-excluding it is enough.
                store.setExcluded(store.excluded() - pkg)
            } else {
                store.setAdded(store.added() + pkg)
            }
            // The reload posted here reaches the serial executor after these writes, so it sees
            // them.
            reloadNow()
        }
    }

    fun removeGame(pkg: String) {
        io.execute {
            // Removing a package that was never added leaves the set unchanged.
            store.setAdded(store.added() - pkg)
            // Only exclude it if the device would otherwise put it back.
            if (games.isTagged(pkg)) {
                store.setExcluded(store.excluded() + pkg)
            }
            reloadNow()
        }
    }

    private fun reloadNow() = runOnUiThread { reload() }

    // ---- launch -------------------------------------------------------------

    fun launch(pkg: String) {
        // Packages without a launcher entry are silently ignored.
        val intent = packageManager.getLaunchIntentForPackage(pkg) ?: return
        runCatching { startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    // ---- the picker's data --------------------------------------------------

    /** Every launchable app, for the add dialog. Games and this app are filtered out. */
    fun choices(): List<AppChoice> {
        // Runs on the calling thread and queries the package and launcher services directly.
        val added = store.added()
        val excluded = store.excluded()
        val apps = getSystemService(LauncherApps::class.java)
            .getActivityList(null, Process.myUserHandle())

        // An app with several launcher activities appears once.
        return apps.map { it.componentName.packageName }.distinct()
            .filter { it != packageName }
            .filterNot { games.isGame(it, added, excluded) }
            .map { AppChoice(it, label(it), icon(it), games.isTagged(it)) }
            .sortedWith(compareByDescending<AppChoice> { it.taggedButRemoved }.thenBy { it.label.lowercase() })
    }

    // Runs the block on the background executor unless it has been shut down.
    fun runIo(block: () -> Unit) { if (!io.isShutdown) io.execute(block) }

    // ---- package info -------------------------------------------------------

    private fun label(pkg: String): String = runCatching {
        val pm = packageManager
        // Falls back to the package name when the app info cannot be read.
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    }.getOrDefault(pkg)

    /** Loaded once per package and cached. */
    @Synchronized
    private fun icon(pkg: String): VantaIcon? =
        iconCache.getOrPut(pkg) {
            // 72 dp converted to pixels, so a density of 2.75 gives 198 px.
            val px = (72 * resources.displayMetrics.density).toInt()
            runCatching { packageManager.getApplicationIcon(pkg).vantaIconFrom(px) }.getOrNull()
        }
}
