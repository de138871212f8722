/*
 * Tests MediaDownloadedRepository against a local MockWebServer under Robolectric, with the host's
 * module created before the repository. One test downloads two files, stops the slow one, and
 * checks the state codes and what getAll filters by default. The other test checks which kinds of
 * URI getDownloadHelper accepts.
 */
package br.com.alnevo.vvsplayer

import android.net.Uri
import com.dorsaza.online.android.AndroidHost
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MediaDownloadedRepositoryTest {
    private val host = AndroidHost().also { it.createModule() }
    private val repository = MediaDownloadedRepository()
    private val server = MockWebServer()

    @After
    fun closeServer() = server.shutdown()

    @Test
    fun stopByIdStopsTheRunningDownloadAndGetAllListsCompletedOnlyByDefault() {
        val media = File("example/sample.mp4").readBytes()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(Buffer().write(media)).apply {
                // Paths under /slow get their body throttled to 100 bytes per 200 ms, so that
                // download is still running when stopById is called.
                if (request.path!!.startsWith("/slow")) throttleBody(100, 200, TimeUnit.MILLISECONDS)
            }
        }
        val completed = server.url("/media/done.mp4").toString()
        val stopped = server.url("/slow/stopped.mp4").toString()
        repository.add(completed)
        // The first download has to finish before the second starts, so IsDownloading afterwards
        // reflects only the slow one.
        assertTrue(host.waitUntil(10.0) { repository.getById(completed)?.stateCode == "STATE_COMPLETED" })

        repository.add(stopped)
        assertTrue(host.waitUntil(5.0) { repository.IsDownloading() })
        repository.stopById(stopped)
        assertTrue(host.waitUntil(5.0) { repository.getById(stopped)?.stateCode == "STATE_STOPPED" })
        assertFalse(repository.IsDownloading())

        // getAll() with no argument is expected to list completed downloads only; getAll(false)
        // also lists the stopped one, compared as a set because order is not asserted.
        assertEquals(listOf(completed), repository.getAll().map { it.url })
        assertEquals(setOf(completed, stopped), repository.getAll(false).map { it.url }.toSet())
    }

    @Test
    fun getDownloadHelperServesStreamingAndProgressiveMediaAndRefusesOtherTypes() {
        // DASH, HLS, SmoothStreaming and progressive URLs must each give a helper. Each helper is
        // released at once, since none is prepared.
        listOf("https://media.test/a.mpd", "https://media.test/a.m3u8", "https://media.test/a.ism/Manifest", "https://media.test/a.mp4").forEach {
            MediaDownloadedRepository.getDownloadHelper(Uri.parse(it)).release()
        }
        // An rtsp URI is expected to throw IllegalStateException instead of returning a helper.
        val error = runCatching { MediaDownloadedRepository.getDownloadHelper(Uri.parse("rtsp://media.test/live")) }.exceptionOrNull()
        assertTrue(error is IllegalStateException)
    }
}
