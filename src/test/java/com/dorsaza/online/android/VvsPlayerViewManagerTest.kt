/*
 * Drives the VvsPlayerView module end to end under Robolectric, calling it as JavaScript would.
 * Each test gets a fresh AndroidHost, the module it creates, and a MockWebServer serving the
 * sample file, a broken body or an error status. The host runs the loopers and threads and starts
 * the activity and the service the module asked for. The tests then read what reached JavaScript
 * from the events the React context recorded, from callbacks, or from the player view and the
 * notifications. After each test, any activity is taken down and the server is shut.
 */
package com.dorsaza.online.android

import android.app.NotificationManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import br.com.alnevo.vvsplayer.R
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.google.android.exoplayer2.ui.PlayerView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VvsPlayerViewManagerTest {
    /**
     * JUnit makes a new instance for every test, so each test has its own host, which clears the
     * app's static state, and its own module and server.
     */
    private val host = AndroidHost()
    private val module = host.createModule()
    private val server = MockWebServer()
    /**
     * Read from a path relative to the working directory; the media bodies the tests serve are
     * this file.
     */
    private val media = File("example/sample.mp4").readBytes()

    @After
    fun closeHost() {
        // Pauses, stops and destroys the activity in that order; the safe calls skip all of it
        // when no activity was started or a test cleared it.
        host.activity?.pause()?.stop()?.destroy()
        server.shutdown()
    }

    /** Serves the response to every request; gives the URL of a media file on it. */
    private fun serve(response: () -> MockResponse): String {
        // Every request, whatever its path or headers, gets a new response from the lambda, so
        // retries and repeated reads each see the same answer.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = response()
        }
        return server.url("/media/sample.mp4").toString()
    }

    private fun serveMedia() = serve { MockResponse().setBody(Buffer().write(media)) }

    /**
     * Throws a NullPointerException if no activity has been started or its PlayerView has no
     * player yet.
     */
    private fun player() = host.activity!!.get().findViewById<PlayerView>(R.id.playerView).player!!

    /**
     * The first onIsPlayingChanged event, within 10 s, is taken as the sign that playback began.
     */
    private fun loadAndPlay(url: String, resumeSeconds: Double = 0.0) {
        module.load("Sample", url, "", resumeSeconds)
        assertTrue(host.waitUntil(10.0) { host.events("onIsPlayingChanged").isNotEmpty() })
    }

    /**
     * The URL doubles as the download's id: the completion event carries it, and getDownloadById
     * and removeDownloadById take it.
     */
    private fun completedDownload(): String {
        val url = serveMedia()
        module.addDownload(url, "{\"title\":\"Sample\"}")
        assertTrue(host.waitUntil(10.0) { host.events("onDownloadCompleted").isNotEmpty() })
        return url
    }

    /**
     * The arguments are read as soon as call returns, so only a callback invoked synchronously is
     * caught. If it is never invoked, or invoked later, the result is an empty array.
     */
    private fun callbackResult(call: (Callback) -> Unit): Array<out Any?> {
        var result: Array<out Any?> = emptyArray()
        call(Callback { result = it })
        return result
    }

    @Test
    fun packageRegistersOnlyTheVvsPlayerViewModule() {
        val reactPackage = VvsPlayerViewPackage()
        assertEquals(listOf("VvsPlayerView"), reactPackage.createNativeModules(host.reactContext).map { it.name })
        assertTrue(reactPackage.createViewManagers(host.reactContext).isEmpty())
    }

    @Test
    fun loadOpensThePlayerAndPlaysFromTheResumeSecond() {
        loadAndPlay(serveMedia(), resumeSeconds = 2.0)
        val activity = host.activity!!.get()
        assertEquals("Sample", activity.title)
        assertEquals(Color.BLACK, (activity.findViewById<View>(android.R.id.content).background as ColorDrawable).color)
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE != 0)
        assertEquals(true, (host.events("onIsPlayingChanged")[0] as WritableMap).toHashMap()["isPlaying"])
        assertEquals(2, host.events("onVideoProgress")[0])
        // Having started at second 2 and played about 1.5 s more, the player has reached second 3.
        // After the pause, exactly one onTimeUpdate has been sent, holding 3.
        host.waitFor(1.5)
        host.activity!!.pause()
        assertEquals(listOf(3), host.events("onTimeUpdate"))
    }

    @Test
    fun loadOfUnreadableMediaSendsOnPlayerError() {
        module.load("Sample", serve { MockResponse().setBody("not a video") }, "", 0.0)
        assertTrue(host.waitUntil(10.0) { host.events("onPlayerError").isNotEmpty() })
        val error = (host.events("onPlayerError")[0] as WritableMap).toHashMap()
        assertEquals("Source error", error["errorMessage"])
        assertTrue((error["errorStackTrace"] as String).contains("ExoPlayerImplInternal"))
    }

    @Test
    fun loadOfUrlAnswering404SendsOnlyItsHttpStatus() {
        module.load("Sample", serve { MockResponse().setResponseCode(404) }, "", 0.0)
        // A 404 is reported only as its status code; no onPlayerError is sent.
        assertTrue(host.waitUntil(15.0) { host.events("onHttpStatusCodeError").isNotEmpty() })
        assertEquals(listOf(404), host.events("onHttpStatusCodeError"))
        assertTrue(host.events("onPlayerError").isEmpty())
        // Leaving the failed player's screen before its connection prompt is due.
        host.activity!!.pause().stop().destroy()
        // Cleared so closeHost does not tear down an activity that is already destroyed.
        host.activity = null
        host.waitFor(4.0)
    }

    @Test
    fun pauseAndPlayDriveTheOpenPlayer() {
        loadAndPlay(serveMedia())
        module.pause()
        host.waitFor(0.2)
        assertFalse(player().isPlaying)
        assertEquals(false, (host.events("onIsPlayingChanged").last() as WritableMap).toHashMap()["isPlaying"])
        module.play()
        host.waitFor(0.2)
        assertTrue(player().isPlaying)
    }

    @Test
    fun seekMovesTheOpenPlayerToTheSecond() {
        loadAndPlay(serveMedia())
        module.seek(6.7)
        // waitFor(0.0) still runs one step: it idles the main looper for 0 ms, sleeps 20 ms and
        // idles it again.
        host.waitFor(0.0)
        // The seek to 6.7 s gives about 6700 ms, and dividing the Long position by 1000 truncates
        // to 6, so any position within second 6 passes.
        assertEquals(6, player().currentPosition / 1000)
    }

    @Test
    fun addDownloadStoresTheMediaAndNotifiesItsCompletion() {
        val url = completedDownload()
        assertEquals(listOf(url), host.events("onDownloadCompleted"))
        val notifications = shadowOf(host.application.getSystemService(NotificationManager::class.java))
        assertNotNull(notifications.getNotification(2))
        assertTrue(module.mediaIsDownloaded(url))
        // Adding a stored media again removes it.
        module.addDownload(url, "")
        // Removal is asynchronous, so the test waits up to 5 s for mediaIsDownloaded to turn
        // false.
        assertTrue(host.waitUntil(5.0) { !module.mediaIsDownloaded(url) })
        assertEquals(listOf(url), host.events("onDownloadRemoved"))
        // After a JavaScript reload, the new module's JavaScript receives the download's events.
        val reloaded = ReactApplicationContext(host.application)
        (VvsPlayerViewPackage().createNativeModules(reloaded).single() as VvsPlayerViewManager).addDownload(url, "")
        assertTrue(host.waitUntil(10.0) { reloaded.emittedEvents.any { it.key == "onDownloadCompleted" } })
    }

    @Test
    fun addDownloadWhileOneRunsIsRefused() {
        // Throttled to 200 bytes every 200 ms, about 1000 bytes a second, so the first download is
        // still running when the second is added.
        val url = serve { MockResponse().setBody(Buffer().write(media)).throttleBody(200, 200, TimeUnit.MILLISECONDS) }
        module.addDownload(url, "")
        // mediaIsDownloaded already turns true while the download is running; the second callback
        // argument, the download's JSON, must show STATE_DOWNLOADING.
        assertTrue(host.waitUntil(5.0) { module.mediaIsDownloaded(url) && callbackResult { module.getDownloadById(url, it) }[1].toString().contains("STATE_DOWNLOADING") })
        // Only the query differs, so this is another media. It is refused with exactly one error
        // event and is not stored.
        module.addDownload("$url?second", "")
        assertEquals(listOf("{\"errorType\":\"DOWNLOAD_ALREADY_IN_PROGRESS\"}"), host.events("onDownloadManagerError"))
        assertFalse(module.mediaIsDownloaded("$url?second"))
    }

    @Test
    fun failedDownloadSendsItsFailure() {
        val url = serve { MockResponse().setResponseCode(500) }
        module.addDownload(url, "")
        // The manager retries five times, sleeping 1 to 4 s of real time between tries.
        assertTrue(host.waitUntil(100.0) { host.events("onDownloadFailure").isNotEmpty() })
        val failure = (host.events("onDownloadFailure")[0] as WritableMap).toHashMap()
        // The failure map has exactly these three keys, with the reason as a string.
        assertEquals(mapOf("mediaId" to url, "failureReason" to "1", "failureMessage" to "Falha durante o download"), failure)
        assertNotNull(shadowOf(host.application.getSystemService(NotificationManager::class.java)).getNotification(2))
    }

    @Test
    fun getAllDownloadsGivesTheCompletedDownloadsAsJson() {
        val url = completedDownload()
        val result = callbackResult { module.getAllDownloads(it) }
        // The first callback argument is null on success; the second is a JSON array in a string.
        assertEquals(null, result[0])
        val downloads = JSONArray(result[1] as String)
        assertEquals(1, downloads.length())
        assertEquals(url, downloads.getJSONObject(0).getString("url"))
        assertEquals("STATE_COMPLETED", downloads.getJSONObject(0).getString("stateCode"))
        assertEquals("{\"title\":\"Sample\"}", downloads.getJSONObject(0).getString("extraData"))
    }

    @Test
    fun getDownloadByIdGivesThatDownloadAsJson() {
        val url = completedDownload()
        val download = JSONObject(callbackResult { module.getDownloadById(url, it) }[1] as String)
        assertEquals(url, download.getString("url"))
        // An unknown id gives the string "null", not a null argument.
        assertEquals("null", callbackResult { module.getDownloadById("$url?other", it) }[1])
    }

    @Test
    fun removeDownloadByIdRemovesItAndTellsJavaScript() {
        val url = completedDownload()
        module.removeDownloadById(url)
        assertTrue(host.waitUntil(5.0) { host.events("onDownloadRemoved").isNotEmpty() })
        assertEquals(listOf(url), host.events("onDownloadRemoved"))
        assertFalse(module.mediaIsDownloaded(url))
    }

    @Test
    fun removeAllDownloadsEmptiesTheList() {
        completedDownload()
        module.removeAllDownloads()
        assertTrue(host.waitUntil(5.0) { callbackResult { module.getAllDownloads(it) }[1] == "[]" })
    }

    @Test
    fun mediaIsDownloadedTellsWhetherTheMediaWasStored() {
        assertFalse(module.mediaIsDownloaded(serveMedia()))
        assertTrue(module.mediaIsDownloaded(completedDownload()))
        // Only a synchronous method's value reaches JavaScript.
        assertTrue(module.javaClass.getMethod("mediaIsDownloaded", String::class.java).getAnnotation(ReactMethod::class.java).isBlockingSynchronousMethod)
    }
}
