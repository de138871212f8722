package com.dorsaza.online.android

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import br.com.alnevo.vvsplayer.MediaDownloadedRepository
import br.com.alnevo.vvsplayer.VvsPlayerApplication
import br.com.alnevo.vvsplayer.exoplayer.ExoDownloadService
import com.facebook.react.bridge.ReactApplicationContext
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/**
 * Plays the parts of the React Native host and of Android under Robolectric, for the tests and the
 * example: a React context on the application, the package's module, the activity and the service
 * that the module asks for, and time passing.
 */
class AndroidHost {
    val application = RuntimeEnvironment.getApplication()
    val reactContext = ReactApplicationContext(application)
    var activity: ActivityController<VvsPlayerViewActivity>? = null
    var service: ServiceController<ExoDownloadService>? = null
    private var startId = 0

    init {
        resetProcess()
        setOnline(true)
    }

    fun createModule() = VvsPlayerViewPackage().createNativeModules(reactContext).single() as VvsPlayerViewManager

    /** Online is a validated Wi-Fi network; offline is a network with no transport. */
    fun setOnline(online: Boolean) {
        val connectivityManager = application.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
    }

    /** Runs the main looper and the background threads for that long, as Android would. */
    fun waitFor(seconds: Double, afterEachStep: () -> Unit = {}) {
        var left = (seconds * 1000).toLong()
        do {
            startRequested()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 100)))
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            afterEachStep()
            left -= 100
        } while (left > 0)
    }

    /** Waits until the condition holds, for at most the given seconds; tells whether it held. */
    fun waitUntil(seconds: Double, condition: () -> Boolean): Boolean {
        var left = seconds
        while (!condition() && left > 0) {
            waitFor(0.1)
            left -= 0.1
        }
        return condition()
    }

    fun events(name: String) = reactContext.emittedEvents.filter { it.key == name }.map { it.value }

    /** Starts what the module asked Android for: the player activity, and requests to the service. */
    private fun startRequested() {
        val shadowApplication = shadowOf(application)
        var intent: Intent? = shadowApplication.nextStartedActivity
        while (intent != null) {
            activity = Robolectric.buildActivity(VvsPlayerViewActivity::class.java, intent).setup()
            intent = shadowApplication.nextStartedActivity
        }
        intent = shadowApplication.nextStartedService
        while (intent != null) {
            val controller = service ?: Robolectric.buildService(ExoDownloadService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, ++startId)
            intent = shadowApplication.nextStartedService
        }
    }

    /** Robolectric keeps static fields from one test to the next: start as a fresh process does. */
    private fun resetProcess() {
        val instance = VvsPlayerApplication::class.java.getDeclaredField("instance").apply { isAccessible = true }
        // The last test's downloads stop with its process.
        (instance.get(null)?.let { VvsPlayerApplication::class.java.getDeclaredField("downloadManager").apply { isAccessible = true }.get(it) } as DownloadManager?)?.release()
        instance.set(null, null)
        (DownloadService::class.java.getDeclaredField("downloadManagerHelpers").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        MediaDownloadedRepository.PlayerDownloadEventsListener = null
        MediaDownloadedRepository.AllowOnlyOneDownloadAtaTime = true
        ExoDownloadService.PlayerDownloadEventsListener = null
        VvsPlayerViewActivity.player_fragment = null
        VvsPlayerViewActivity.reactContext = null
        MediaCodecUtil.clearDecoderInfoCache()
    }
}
