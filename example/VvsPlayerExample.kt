package com.dorsaza.online.android

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import br.com.alnevo.vvsplayer.exoplayer.ExoDownloadService
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.google.android.exoplayer2.ui.PlayerView
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration

/**
 * The example: plays the React Native host's part under Robolectric. It creates the package with a
 * React context on the application, calls the module's @ReactMethods in the order of the calls file
 * (-Dcalls=...), starts the activity and the service that the module asks for, lets time pass, and
 * prints what JavaScript would receive.
 */
@RunWith(RobolectricTestRunner::class)
class VvsPlayerExample {
    private val application = RuntimeEnvironment.getApplication()
    private val reactContext = ReactApplicationContext(application)
    private var activity: ActivityController<VvsPlayerViewActivity>? = null
    private var service: ServiceController<ExoDownloadService>? = null
    private var startId = 0
    private var printedEvents = 0

    @Test
    fun run() {
        // A validated Wi-Fi network, as on a phone that is online.
        val connectivityManager = application.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
        val module = VvsPlayerViewPackage().createNativeModules(reactContext).single()
        println("module ${module.name}")
        File(System.getProperty("calls") ?: "example/calls.json").readLines().filter { it.isNotBlank() }.forEach { line ->
            val call = JSONArray(line)
            println("> $line")
            when (val name = call.getString(0)) {
                "wait" -> waitFor(call.getDouble(1))
                "screen" -> printScreen()
                else -> {
                    val method = module.javaClass.methods.single { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
                    var next = 1
                    val args = method.parameterTypes.map { type ->
                        if (type == Callback::class.java) Callback { println("callback ${it.toList()}") }
                        else call.get(next++).let { if (it is Number) it.toDouble() else it }
                    }
                    val result = method.invoke(module, *args.toTypedArray())
                    if (method.returnType != Void.TYPE) println("returned $result")
                    waitFor(0.0)
                }
            }
        }
        activity?.pause()?.stop()?.destroy()
        waitFor(0.0)
    }

    /** Runs the main looper and the background threads for that long, as Android would. */
    private fun waitFor(seconds: Double) {
        var left = (seconds * 1000).toLong()
        do {
            startRequested()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 100)))
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            printEvents()
            left -= 100
        } while (left > 0)
    }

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

    private fun printEvents() {
        reactContext.emittedEvents.drop(printedEvents).forEach { println("event ${it.key} ${it.value}") }
        printedEvents = reactContext.emittedEvents.size
    }

    private fun printScreen() {
        val root = activity?.get()?.window?.decorView ?: return println("screen: no player open")
        printTexts(root)
        val player = root.findViewById<PlayerView>(br.com.alnevo.vvsplayer.R.id.playerView).player
        println("screen: player state ${player?.playbackState} playing ${player?.isPlaying} position ${player?.currentPosition} ms")
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty() && view.id != View.NO_ID) {
            println("screen: ${view.resources.getResourceEntryName(view.id)} \"${view.text}\"")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
