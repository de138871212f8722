/*
 * Checks which ExoPlayer media source MediaSourceBuilder picks for a URL, and that a downloaded
 * URL plays from its stored copy while the host is offline. The first test downloads through a
 * server that answers once and then shuts down. It plays through the module, then builds the same
 * URL offline and online and compares the media ids. The second test maps each URL form to its
 * source class.
 */
package br.com.alnevo.vvsplayer

import com.dorsaza.online.android.AndroidHost
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaSourceBuilderTest {
    private val host = AndroidHost()
    private val module = host.createModule()

    @Test
    fun offlineADownloadedUrlPlaysFromTheStoredCopyAndOnlineItStreams() {
        val server = MockWebServer()
        // Only one response is queued and the server is shut down before playback. If playback
        // went to the network it would fail, and that would show up as onPlayerError.
        server.enqueue(MockResponse().setBody(Buffer().write(File("example/sample.mp4").readBytes())))
        val url = server.url("/media/sample.mp4").toString()
        MediaDownloadedRepository().add(url)
        assertTrue(host.waitUntil(10.0) { MediaDownloadedRepository().getById(url)?.stateCode == "STATE_COMPLETED" })
        server.shutdown()

        host.setOnline(false)
        module.load("Sample", url, "", 0.0)
        assertTrue(host.waitUntil(10.0) { host.events("onIsPlayingChanged").isNotEmpty() })
        assertTrue(host.events("onPlayerError").isEmpty())
        host.activity!!.pause().stop().destroy()


        // The stored copy's media item is the download's, under its id; a stream's has none.
        val builder = MediaSourceBuilder(host.application)
        assertEquals(url, builder.build(url).mediaItem.mediaId)
        // The same builder is reused after going back online, so connectivity must be read on each
        // build call, not fixed when the builder is made.
        host.setOnline(true)
        assertEquals("", builder.build(url).mediaItem.mediaId)
    }

    @Test
    fun eachKindOfUrlGetsItsOwnSource() {
        val builder = MediaSourceBuilder(host.application)
        // The kind follows the path: .mpd gives DASH, .m3u8 gives HLS even with a query string,
        // .ism/Manifest gives SmoothStreaming, and .mp4 gives progressive.
        assertTrue(builder.build("https://media.test/video/manifest.mpd") is DashMediaSource)
        assertTrue(builder.build("https://media.test/video/master.m3u8?token=1") is HlsMediaSource)
        assertTrue(builder.build("https://media.test/video.ism/Manifest") is SsMediaSource)
        assertTrue(builder.build("https://media.test/video.mp4") is ProgressiveMediaSource)
        // An rtsp URL must fail with exactly this message instead of falling through to a
        // progressive source.
        assertEquals("Unsupported type: 3", runCatching { builder.build("rtsp://media.test/live") }.exceptionOrNull()?.message)
    }
}
