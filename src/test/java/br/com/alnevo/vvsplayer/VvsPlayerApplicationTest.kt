package br.com.alnevo.vvsplayer

import android.util.Base64
import com.dorsaza.online.android.AndroidHost
import io.sentry.core.Sentry
import io.sentry.core.SentryEvent
import io.sentry.core.SentryOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VvsPlayerApplicationTest {

    @Test
    fun initTagsSentryAndTheJobsLeaveBreadcrumbs() {
        // A hub with a DSN that Sentry accepts, on this machine; Init's own DSN is a placeholder that
        // Sentry refuses, which leaves this hub in place. Events stop in beforeSend.
        var event: SentryEvent? = null
        Sentry.init { options: SentryOptions ->
            options.dsn = "http://key@localhost:9/1"
            options.beforeSend = SentryOptions.BeforeSendCallback { sent, _ -> event = sent; null }
        }
        try {
            val host = AndroidHost()
            host.createModule()
            assertEquals(host.reactContext, VvsPlayerApplication.getContext())
            MediaDownloadedRepository().stopById("https://media.test/a.mp4")
            MediaSourceBuilder(host.application).build("https://media.test/a.mp4?token=secret")
            Sentry.captureMessage("check")
            assertEquals("20", event!!.getTag("VVSPLAYER-VERSION_CODE"))
            assertEquals("1.8.0", event!!.getTag("VVSPLAYER-VERSION_NAME"))
            assertEquals(host.application.packageName, event!!.getTag("VVSPLAYER-CONTEXT"))
            assertTrue(event!!.breadcrumbs.any { it.message == "LOG:WiserPlayerFragment.MediaDownloadedRepository.stopById" })
            // The media's breadcrumb leaves out the URL's query, which may carry tokens.
            val media = event!!.breadcrumbs.single { it.message == "LOG:WiserPlayerFragment.MediaSourceBuilder" }
            assertEquals("https://media.test/a.mp4", media.getData("videoUri"))
            assertEquals("https://media.test/a.mp4", String(Base64.decode(media.getData("videoUriEncoded") as String, Base64.DEFAULT)))
        } finally {
            Sentry.close()
        }
    }
}
