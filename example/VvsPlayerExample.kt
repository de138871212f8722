package com.dorsaza.online.android

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import br.com.alnevo.vvsplayer.R
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactMethod
import com.google.android.exoplayer2.ui.PlayerView
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The example: plays the React Native host's part under Robolectric. It creates the package with a
 * React context on the application, calls the module's @ReactMethods in the order of the calls file
 * (-Dcalls=...), lets Android start the activity and the service that the module asks for, lets
 * time pass, and prints what JavaScript receives.
 */
@RunWith(RobolectricTestRunner::class)
class VvsPlayerExample {
    private val host = AndroidHost()
    private var printedEvents = 0

    @Test
    fun run() {
        val module = host.createModule()
        println("module ${module.name}")
        File(System.getProperty("calls") ?: "example/calls.json").readLines().filter { it.isNotBlank() }.forEach { line ->
            val call = JSONArray(line)
            println("> $line")
            when (val name = call.getString(0)) {
                "wait" -> waitOnWallClockToo(call.getDouble(1))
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
                    host.waitFor(0.0) { printEvents() }
                }
            }
        }
        host.activity?.pause()?.stop()?.destroy()
        host.waitFor(0.0) { printEvents() }
    }

    /**
     * Lets the seconds pass on Android's clock and on the wall clock alike, as on a device: the
     * player screen and the downloads also read wall-clock times. Each step sleeps out the rest of
     * the Android time that it moved on.
     */
    private fun waitOnWallClockToo(seconds: Double) {
        val start = System.nanoTime()
        var steps = 0
        host.waitFor(seconds) {
            printEvents()
            val due = start + minOf(++steps * 100_000_000L, (seconds * 1e9).toLong())
            Thread.sleep(maxOf(0L, (due - System.nanoTime()) / 1_000_000))
        }
    }

    private fun printEvents() {
        host.reactContext.emittedEvents.drop(printedEvents).forEach { println("event ${it.key} ${it.value}") }
        printedEvents = host.reactContext.emittedEvents.size
    }

    private fun printScreen() {
        val root = host.activity?.get()?.window?.decorView ?: return println("screen: no player open")
        printTexts(root)
        val player = root.findViewById<PlayerView>(R.id.playerView).player
        println("screen: player state ${player?.playbackState}, playing ${player?.isPlaying}, position ${player?.currentPosition} ms")
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty() && view.id != View.NO_ID) {
            println("screen: ${view.resources.getResourceEntryName(view.id)} \"${view.text}\"")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
