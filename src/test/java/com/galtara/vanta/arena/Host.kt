/*
 * Test helpers that play the device: apps installed with a launcher entry, usage stats put in,
 * the main looper run while the app's background threads finish, and the texts a window shows.
 */
package com.galtara.vanta.arena

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.Context
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.os.Looper
import android.os.Process
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowUsageStatsManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Installs a launchable app; a game when tagged. */
fun install(pkg: String, label: String, tagged: Boolean) {
    val info = PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply {
            packageName = pkg
            nonLocalizedLabel = label
            category = if (tagged) ApplicationInfo.CATEGORY_GAME else ApplicationInfo.CATEGORY_UNDEFINED
        }
    }
    val pm = shadowOf(app.packageManager)
    pm.installPackage(info)
    val main = ComponentName(pkg, "$pkg.Main")
    pm.addActivityIfNotPresent(main)
    pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    val activity = ActivityInfo().apply { packageName = pkg; name = main.className; applicationInfo = info.applicationInfo }
    val internal = LauncherActivityInfoInternal(activity, IncrementalStatesInfo(false, 1f, 0), Process.myUserHandle())
    val entry = ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java,
        ClassParameter.from(Context::class.java, app), ClassParameter.from(LauncherActivityInfoInternal::class.java, internal))
    shadowOf(app.getSystemService(LauncherApps::class.java)).addActivity(Process.myUserHandle(), entry)
}

/** Puts in usage stats for pkg (as the system answers INTERVAL_BEST): ms in the foreground, ending now. */
fun usage(pkg: String, ms: Long, endedAgo: Long = 0) {
    val end = System.currentTimeMillis() - endedAgo
    val stats = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
        .setPackageName(pkg).setFirstTimeStamp(end - ms).setLastTimeStamp(end)
        .setTotalTimeInForeground(ms).setLastTimeUsed(end).build()
    shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_BEST, stats)
}

/** Runs the main looper, frames included, until done holds, giving the app's own threads time to post back. */
fun idleUntil(done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not reached")
}

/** The semantics nodes of the Compose content under view, in tree order. */
fun nodes(view: View): List<SemanticsNode> {
    val out = ArrayList<SemanticsNode>()
    fun walk(n: SemanticsNode) { out.add(n); n.children.forEach(::walk) }
    fun find(v: View) {
        if (v is ViewRootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode)
        else if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
    }
    find(view)
    return out
}

private fun SemanticsNode.texts(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

fun texts(view: View): List<String> = nodes(view).flatMap { it.texts() }

/** Taps the first clickable node whose subtree shows label; with null, the first that shows no text. */
fun tap(view: View, label: String?) {
    fun shown(n: SemanticsNode): List<String> = n.texts() + n.children.flatMap(::shown)
    val node = nodes(view).first { n ->
        n.config.getOrNull(SemanticsActions.OnClick) != null && (if (label == null) shown(n).isEmpty() else label in shown(n))
    }
    node.config[SemanticsActions.OnClick].action!!.invoke()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * The host's part that Robolectric 4.18.1 lacks: resolveContentProvider with ComponentInfoFlags
 * (ArenaStore's lookup of the config provider) answered from the installed providers.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ShadowProviderLookup : ShadowApplicationPackageManager() {
    @Implementation
    protected fun resolveContentProviderAsUser(name: String, flags: PackageManager.ComponentInfoFlags, userId: Int): ProviderInfo? =
        resolveContentProvider(name, flags.value.toInt())
}

/**
 * A device with a tagged game, Alpha Quest, whose profile shows the dot crosshair, a 60 and 120 Hz
 * panel, and notification policy access granted.
 */
fun gameDevice() {
    install("com.play.alpha", "Alpha Quest", tagged = true)
    ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
        Display.Mode(1, 1080, 2400, 60f), Display.Mode(2, 1080, 2400, 120f))
    shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
    ArenaStore(app).saveProfile("com.play.alpha", Profile.FACTORY.copy(crosshair = Crosshair.DOT))
}

/** Starts ArenaService as the system does after ArenaService.sync. */
fun startService(): ArenaService =
    Robolectric.buildService(ArenaService::class.java).create().startCommand(0, 1).get()

/** Puts pkg in front, as its usage event tells, and lets the service's next poll act on it. */
fun front(service: ArenaService, pkg: String) {
    // A poll still running would reschedule itself past the clock advanced below.
    settle(service)
    shadowOf(app.getSystemService(UsageStatsManager::class.java))
        .addEvent(pkg, System.currentTimeMillis() - 1, UsageEvents.Event.ACTIVITY_RESUMED)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
    settle(service)
}

/** Waits until what the watch thread has queued has run, then runs what it posted to main. */
fun settle(service: ArenaService) {
    val done = CountDownLatch(1)
    service.watch.post { done.countDown() }
    done.await(5, TimeUnit.SECONDS)
    shadowOf(Looper.getMainLooper()).idle()
}

/** The views that overlay windows show now. */
fun windows(): List<View> =
    Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

fun notificationText(): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
    .allNotifications.last().extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

/** The device's rule that Robolectric leaves out: DND needs notification policy access. */
@Implements(NotificationManager::class)
class ShadowPolicyNotificationManager : ShadowNotificationManager() {
    @Implementation
    override fun setInterruptionFilter(filter: Int) {
        if (!isNotificationPolicyAccessGranted()) throw SecurityException("no notification policy access")
        super.setInterruptionFilter(filter)
    }
}
