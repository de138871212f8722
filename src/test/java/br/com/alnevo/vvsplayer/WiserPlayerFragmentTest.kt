/*
 * Drives WiserPlayerFragment under Robolectric in two hosts: the player activity that the module's
 * load opens, and a bare FragmentActivity, as a native app would use. A MockWebServer serves the
 * sample media and a WebVTT file with one cue. serve replaces the dispatcher, so the latest call
 * answers all later requests. Menus are driven through Robolectric's latest popup shadow, and the
 * test waits on host time after each click. close runs after every test: it restores the default
 * locale and tears down both activities and the server.
 */
package br.com.alnevo.vvsplayer

import android.content.DialogInterface
import android.graphics.Color
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.view.View
import android.widget.CheckedTextView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import br.com.alnevo.vvsplayer.exoplayer.ExoTrackSelectionDialog
import br.com.alnevo.vvsplayer.models.CaptionStyleModel
import com.dorsaza.online.android.AndroidHost
import com.dorsaza.online.android.VvsPlayerViewActivity
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.CaptionStyleCompat
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.ui.SubtitleView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class WiserPlayerFragmentTest {
    private val host = AndroidHost()
    private val module = host.createModule()
    private val server = MockWebServer()
    private val media = File("example/sample.mp4").readBytes()
    /**
     * Set only by hostFragment; close tears it down after each test.
     */
    private var otherHost: org.robolectric.android.controller.ActivityController<FragmentActivity>? = null

    @After
    fun close() {
        // The connection test changes the JVM-wide default locale, which would otherwise carry
        // over into later tests.
        Locale.setDefault(Locale.US)
        host.activity?.pause()?.stop()?.destroy()
        otherHost?.pause()?.stop()?.destroy()
        server.shutdown()
    }

    private fun serve(response: (RecordedRequest) -> MockResponse) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = response(request)
        }
    }

    private fun mediaUrl(name: String = "sample.mp4"): String {
        serve {
            // Any path ending in .vtt gets one cue, "Ola", from 0 to 9 seconds. Every other path
            // gets the sample's bytes, so mediaUrl("other.mp4") serves the same media under a
            // different URL.
            if (it.path!!.endsWith(".vtt")) MockResponse().setBody("WEBVTT\n\n00:00:00.000 --> 00:00:09.000\nOla\n")
            else MockResponse().setBody(Buffer().write(media))
        }
        return server.url("/media/$name").toString()
    }

    /** The player activity, opened by the module as JavaScript does. */
    private fun openPlayer(url: String = mediaUrl()): PlayerView {
        module.load("Sample", url, "", 0.0)
        // The first onIsPlayingChanged event that JavaScript receives is taken as the sign that
        // the activity is up and its player has started.
        assertTrue(host.waitUntil(10.0) { host.events("onIsPlayingChanged").isNotEmpty() })
        return host.activity!!.get().findViewById(R.id.playerView)
    }

    /** The fragment in another host, as a native app adds it. */
    private fun hostFragment(fragment: WiserPlayerFragment): WiserPlayerFragment {
        otherHost = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        otherHost!!.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // The result is not asserted: a position past 0 seconds only ends the wait early. A player
        // that never starts makes the test fail later instead.
        host.waitUntil(10.0) { fragment.getCurrentSeconds() > 0 }
        return fragment
    }

    private fun player(fragment: WiserPlayerFragment) = fragment.requireView().findViewById<PlayerView>(R.id.playerView).player!!

    private fun clickMenu(view: View, itemId: Int): PopupMenu {
        view.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup is not clicked on screen; its listener is called directly with the chosen
        // item, and then 0.1 s lets the player react.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(itemId))
        host.waitFor(0.1)
        return popup
    }

    @Test
    fun speedMenuSetsAndShowsThePlaybackSpeed() {
        val playerView = openPlayer()
        val button = playerView.findViewById<TextView>(R.id.btn_speed)
        val popup = clickMenu(button, R.id.two_x)
        // Four speeds are listed. two_x sets speed 2 and labels the button "2x"; half_x then sets
        // 0.5.
        assertEquals(listOf("0.5x", "1x", "1.5x", "2x"), (0 until popup.menu.size()).map { popup.menu.getItem(it).title.toString() })
        assertEquals(2f, playerView.player!!.playbackParameters.speed)
        assertEquals("2x", button.text.toString())
        clickMenu(button, R.id.half_x)
        assertEquals(0.5f, playerView.player!!.playbackParameters.speed)
    }

    @Test
    fun subtitlesMenuOffersOffAndEachWebVttTrack() {
        val fragment = hostFragment(WiserPlayerFragment.newInstance(mediaUrl(), 0, true, "pt", server.url("/media/pt.vtt").toString()))
        val button = fragment.requireView().findViewById<TextView>(R.id.btn_subtitle)
        // The subtitle button may not be visible at first, so the test waits for it before opening
        // its menu.
        assertTrue(host.waitUntil(5.0) { button.visibility == View.VISIBLE })
        val popup = clickMenu(button, 0)
        // The menu is expected to hold "off" and then the single WebVTT track, with the button
        // showing that track's language "pt" while it is on.
        assertEquals(2, popup.menu.size())
        assertEquals("off", popup.menu.getItem(0).title.toString())
        assertEquals("pt", button.text.toString())
        // Item id 9999 is expected to switch subtitles off, which changes the label to "cc".
        clickMenu(button, 9999)
        assertEquals("cc", button.text.toString())

        // A subtitle that is not WebVTT is left out, and the media still plays.
        fragment.SetupPlayer(subtitleUrl = server.url("/media/pt.srt").toString())
        fragment.ReplaceUrl(mediaUrl())
        assertTrue(host.waitUntil(5.0) { player(fragment).isPlaying })
    }

    @Test
    fun configMenuOpensTheQualityDialogAndTogglesTheDebugView() {
        // A decoder that handles the sample's video, so that the dialog offers its track.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, "video/avc") })
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                    profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
                    level = MediaCodecInfo.CodecProfileLevel.AVCLevel52
                })).build()).build())
        module.load("Sample", mediaUrl(), "", 0.0)
        host.waitFor(0.0)
        val activity = host.activity!!.get()
        val fragment = VvsPlayerViewActivity.player_fragment!!
        // _trackSelector is private and is read by reflection. Its mapped track info exists only
        // once the media is prepared, which is why the test waits on willHaveContent.
        val selector = fragment.javaClass.getDeclaredField("_trackSelector").apply { isAccessible = true }.get(fragment) as DefaultTrackSelector
        assertTrue(host.waitUntil(5.0) { ExoTrackSelectionDialog.willHaveContent(selector) })
        val config = activity.findViewById<View>(R.id.btn_config)

        clickMenu(config, R.id.menuitem_config_qualidade)
        // single also asserts that exactly one quality dialog fragment was added.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<ExoTrackSelectionDialog>().single().dialog as AlertDialog
        // Picks the single enabled checkable row that has a tag; the test expects it to be the
        // sample's one video track.
        findAll(dialog.window!!.decorView).filterIsInstance<CheckedTextView>().single { it.isEnabled && it.tag != null }.performClick()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.waitFor(0.2)
        val info = selector.currentMappedTrackInfo!!
        val videoRenderer = (0 until info.rendererCount).single { info.getRendererType(it) == C.TRACK_TYPE_VIDEO }
        // After OK, the selector must hold an override for the video renderer's groups. The dialog
        // fragment must be gone, and the activity must still run with its player, so applying a
        // quality does not end playback.
        assertTrue(selector.parameters.hasSelectionOverride(videoRenderer, info.getTrackGroups(videoRenderer)))
        assertTrue(activity.supportFragmentManager.fragments.none { it is ExoTrackSelectionDialog })
        assertFalse(activity.isFinishing)
        assertNotNull(activity.findViewById<PlayerView>(R.id.playerView).player)

        val debugView = activity.findViewById<TextView>(R.id.debug_text_view)
        // The same menu item toggles the debug text: the first click makes it visible, showing the
        // player state with "playWhenReady:true", and the second hides it again.
        clickMenu(config, R.id.menuitem_config_debug)
        assertEquals(View.VISIBLE, debugView.visibility)
        assertTrue(debugView.text.contains("playWhenReady:true"))
        clickMenu(config, R.id.menuitem_config_debug)
        assertEquals(View.GONE, debugView.visibility)
    }

    /**
     * Lists a view and all of its descendants depth-first, the view itself first.
     */
    private fun findAll(view: View): List<View> =
        listOf(view) + if (view is android.view.ViewGroup) (0 until view.childCount).flatMap { findAll(view.getChildAt(it)) } else emptyList()

    @Test
    fun endOfMediaShowsStopped() {
        openPlayer()
        // Seeking to 9 s lets playback run out soon; the 15 s limit covers the rest of the
        // playback before "Stopped" appears.
        module.seek(9.0)
        val message = host.activity!!.get().findViewById<TextView>(R.id.txt_message)
        assertTrue(host.waitUntil(15.0) { message.text.toString() == "Stopped" })
        assertEquals(View.VISIBLE, message.visibility)
    }

    @Test
    fun connectionFailurePromptsInTheLocaleLanguageAndTapRetries() {
        // Every request gets a 404, so each attempt ends in an HTTP status error.
        serve { MockResponse().setResponseCode(404) }
        Locale.setDefault(Locale("pt", "BR"))
        module.load("Sample", server.url("/media/missing.mp4").toString(), "", 0.0)
        host.waitFor(0.0)
        val message = host.activity!!.get().findViewById<TextView>(R.id.txt_message)
        var attempt = 0
        // Each round sets the locale before the next failure arrives, so the prompt language is
        // picked when the failure happens. pt-BR gives Portuguese, es gives Spanish, and France
        // falls back to the English text.
        for ((locale, prompt) in listOf(
            Locale("pt", "BR") to "Ocorreu uma falha na sua conexão de internet, toque para tentar novamente.",
            Locale("es") to "Falla en la conexión de internet. Toca para intentar otra vez.",
            Locale.FRANCE to "Your internet connection has failed, tap to try again.")) {
            Locale.setDefault(locale)
            attempt++
            assertTrue(host.waitUntil(10.0) { host.events("onHttpStatusCodeError").size == attempt })
            Thread.sleep(3000) // the prompt compares java.util.Date times, which Robolectric's clock does not move
            assertTrue(host.waitUntil(6.0) { message.text.toString() == prompt })
            assertTrue(message.isEnabled)
            val failed = host.activity!!.get().findViewById<PlayerView>(R.id.playerView).player as SimpleExoPlayer
            // Tapping the enabled prompt retries: the message turns to "Loading" at once, and the
            // player that failed must have its playback thread end within a second.
            message.performClick()
            assertEquals("Loading", message.text.toString())
            assertTrue(host.waitUntil(1.0) { !failed.playbackLooper.thread.isAlive }) // the failed player is released
        }
    }

    @Test
    fun fragmentCallsDriveThePlayerInAnotherHost() {
        val fragment = hostFragment(WiserPlayerFragment.newInstance(mediaUrl(), 0, true, "", "", true, CaptionStyleModel(Color.YELLOW, Color.BLUE)))
        val view = fragment.requireView()
        // With these arguments, the duration text is drawn transparent, the progress bar is
        // invisible, and the caption style holds the two given colours in either order, so they
        // are compared as a set.
        assertEquals(Color.TRANSPARENT, view.findViewById<TextView>(R.id.exo_duration).currentTextColor)
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.exo_progress).visibility)
        // SubtitleView keeps its style in a private field, which is read by reflection.
        val style = SubtitleView::class.java.getDeclaredField("style").apply { isAccessible = true }.get(view.findViewById(R.id.exo_subtitles)) as CaptionStyleCompat
        assertEquals(setOf(Color.YELLOW, Color.BLUE), setOf(style.foregroundColor, style.backgroundColor))

        fragment.Pause()
        host.waitFor(0.1)
        assertFalse(player(fragment).isPlaying)
        fragment.Play()
        fragment.seek(4)
        host.waitFor(0.1)
        assertTrue(player(fragment).isPlaying)
        // Seeking to 4 and then playing for 0.1 s still reads 4, so getCurrentSeconds reports
        // whole seconds.
        assertEquals(4, fragment.getCurrentSeconds())

        val otherUrl = mediaUrl("other.mp4")
        fragment.ReplaceUrl(otherUrl)
        host.waitFor(0.5)
        // ReplaceUrl must switch the current media item to the new URL within 0.5 s.
        assertEquals(otherUrl, player(fragment).currentMediaItem!!.playbackProperties!!.uri.toString())
    }

    @Test
    fun setupPlayerKeepsEarlierValuesOnEmptyInputAndResumesInSeconds() {
        val url = mediaUrl()
        val fragment = WiserPlayerFragment.newInstance(mediaUrl("first.mp4"), 1)
        fragment.SetupPlayer(url, 5)
        // The empty URL and the 0 position must keep the earlier values from the first SetupPlayer
        // (url and 5), which themselves replaced first.mp4 and 1 from newInstance.
        fragment.SetupPlayer("", 0, true)
        hostFragment(fragment)
        assertEquals(url, player(fragment).currentMediaItem!!.playbackProperties!!.uri.toString())
        // The start position is given in seconds: 5 reads back as 5 just after hostFragment's wait
        // ends.
        assertEquals(5, fragment.getCurrentSeconds())
    }

    @Test
    fun audioFocusResumesOnlyWhatItsLossPaused() {
        val fragment = hostFragment(WiserPlayerFragment.newInstance(mediaUrl()))
        // A focus loss (0) clears playWhenReady, and a regain (1) resumes playback because the
        // loss was what paused it.
        fragment.setAudioFocusState(0)
        assertFalse(player(fragment).playWhenReady)
        fragment.setAudioFocusState(1)
        host.waitFor(0.1)
        assertTrue(player(fragment).isPlaying)

        fragment.Pause()
        host.waitFor(0.1)
        // After a user Pause, a loss followed by a regain must not resume playback. The player
        // must also not go idle, because it is paused, not stopped.
        fragment.setAudioFocusState(0)
        fragment.setAudioFocusState(1)
        assertFalse(player(fragment).playWhenReady)
        assertNotEquals(Player.STATE_IDLE, player(fragment).playbackState)
    }
}
