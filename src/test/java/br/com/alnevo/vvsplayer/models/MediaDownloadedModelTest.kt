/*
 * Checks how MediaDownloadedModel reads an ExoPlayer Download. Each download state must map to its
 * constant's name, with a fallback name for any other value. The URL must come from the request,
 * and extraData from a JSON string in the request's data.
 */
package br.com.alnevo.vvsplayer.models

import android.net.Uri
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaDownloadedModelTest {

    /**
     * The request's id and URI are the same URL. Download accepts a failure reason other than none
     * only with STATE_FAILED, so the reason follows the state.
     */
    private fun model(state: Int = Download.STATE_COMPLETED, data: String = "") = MediaDownloadedModel(Download(
        DownloadRequest.Builder("https://media.test/a.mp4", Uri.parse("https://media.test/a.mp4")).setData(data.toByteArray()).build(),
        state, 0, 0, -1, 0, if (state == Download.STATE_FAILED) Download.FAILURE_REASON_UNKNOWN else Download.FAILURE_REASON_NONE))

    @Test
    fun everyDownloadStateHasItsName() {
        // 6 matches none of the Download state constants (0 to 5 and 7), so it exercises the
        // STATE_UNKNOW fallback.
        val names = mapOf(
            Download.STATE_QUEUED to "STATE_QUEUED", Download.STATE_STOPPED to "STATE_STOPPED",
            Download.STATE_DOWNLOADING to "STATE_DOWNLOADING", Download.STATE_COMPLETED to "STATE_COMPLETED",
            Download.STATE_FAILED to "STATE_FAILED", Download.STATE_REMOVING to "STATE_REMOVING",
            Download.STATE_RESTARTING to "STATE_RESTARTING", 6 to "STATE_UNKNOW")
        names.forEach { (state, name) -> assertEquals(name, model(state).stateCode) }
        assertEquals("https://media.test/a.mp4", model().url)
    }

    @Test
    fun extraDataIsReadFromTheRequestJson() {
        // The data is a JSON object whose extraData field is itself a string; the model gives that
        // inner string, unescaped.
        assertEquals("{\"title\":\"A\"}", model(data = "{\"extraData\":\"{\\\"title\\\":\\\"A\\\"}\"}").extraData)
        assertNull(model(data = "").extraData)
        assertNull(model(data = "{\"other\":1}").extraData)
        // Data that fails to parse still gives a null extraData, and it also sets errorMessage.
        val broken = model(data = "not json")
        assertNull(broken.extraData)
        assertNotNull(broken.errorMessage)
    }
}
