/*
 * Checks ExoDownloadService's notifications and its report to the repository's listener under
 * Robolectric. The foreground notification's big text counts the downloads in the list it is
 * given. Each finished download posts its own notification. It also calls onDownloadCompleted on
 * MediaDownloadedRepository.PlayerDownloadEventsListener, with the download's URL as the id.
 */
package br.com.alnevo.vvsplayer.exoplayer

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import br.com.alnevo.vvsplayer.IPlayerDownloadEvents
import br.com.alnevo.vvsplayer.MediaDownloadedRepository
import com.dorsaza.online.android.AndroidHost
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadRequest
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExoDownloadServiceTest {
    private val host = AndroidHost().also { it.createModule() }

    /**
     * The assertions read the big-text extra, which is where the count text is expected.
     */
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()

    @Test
    fun foregroundNotificationCountsTheDownloadsInProgress() {
        val service = Robolectric.buildService(ExoDownloadService::class.java).create().get()
        // An empty list gives plain "in progress"; the three downloads built below, all in
        // STATE_DOWNLOADING, give "3 in progress".
        assertEquals("in progress", service.getForegroundNotification(emptyList()).text())
        val downloads = (1..3).map {
            Download(DownloadRequest.Builder("$it", Uri.parse("https://media.test/$it.mp4")).build(), Download.STATE_DOWNLOADING, 0, 0, -1, 0, 0)
        }
        assertEquals("3 in progress", service.getForegroundNotification(downloads).text())
    }

    @Test
    fun eachFinishedDownloadGetsItsOwnNotificationFromTwoAndReachesTheListener() {
        val completed = mutableListOf<String>()
        // The listener is a static field on the repository, so it has to be set before any
        // download starts for both completions to be seen.
        MediaDownloadedRepository.PlayerDownloadEventsListener = object : IPlayerDownloadEvents {
            override fun onDownloadCompleted(mediaId: String) { completed.add(mediaId) }
            override fun onDownloadRemoved(mediaId: String) {}
        }
        val server = MockWebServer()
        val media = File("example/sample.mp4").readBytes()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(Buffer().write(media))
        }
        val urls = listOf(server.url("/a.mp4").toString(), server.url("/b.mp4").toString())
        // Each download is awaited before the next one is added, so the completion order is fixed
        // and can be compared to urls as a list.
        for (url in urls) {
            MediaDownloadedRepository().add(url)
            assertTrue(host.waitUntil(10.0) { completed.contains(url) })
        }
        server.shutdown()
        val notifications = shadowOf(host.application.getSystemService(NotificationManager::class.java))
        // The first finished download is expected under notification id 2 and the second under id
        // 3, each with its own id, so the second does not replace the first.
        assertTrue(notifications.getNotification(2) != null && notifications.getNotification(3) != null)
        // Ids reach the listener as the URL strings, in download order.
        assertEquals(urls, completed)
    }
}
