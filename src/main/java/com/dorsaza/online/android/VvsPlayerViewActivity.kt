/*
 * Hosts a video player fragment full-screen and forwards its playback events to the React Native
 * JavaScript side. onCreate reads the title, URL, preferred text language and resume position from
 * the launching intent. It then attaches an IPlayerEvents listener to the fragment, starts the
 * player and hides the system bars. Listener callbacks build either a map or a bare integer and
 * pass it to one of the two sendEvent overloads, which emit through reactContext. The fragment and
 * context live in the companion object, so they are shared across instances, and reactContext must
 * be assigned from outside before any event reaches JavaScript.
 */
package com.dorsaza.online.android

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import br.com.alnevo.vvsplayer.IPlayerEvents
import br.com.alnevo.vvsplayer.WiserPlayerFragment
import br.com.alnevo.vvsplayer.models.CaptionStyleModel

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class VvsPlayerViewActivity : AppCompatActivity(){

    //// VVS PlayerFragment
    companion object{
        /**
         * Reassigned in every onCreate, so it refers to the fragment of the most recently created
         * instance.
         */
        var player_fragment: WiserPlayerFragment? = null
        /**
         * Stays null until assigned elsewhere; while it is null, both sendEvent overloads emit
         * nothing.
         */
        var reactContext: ReactApplicationContext? = null
        val VIDEO_TITLE = "videoTitle"
        val VIDEO_URL = "videoUrl"
        val VIDEO_PREFERRED_TEXT_LANGUAGE = "preferredTextLanguage"
        val VIDEO_RESUME_POSITION_IN_SECONDS = "resumePositionInSeconds"
    }

    private fun hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE
        }
    }

    private fun showSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    //// Activity and Player Overrides
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vvs_player_view)
        findViewById<View>(android.R.id.content).setBackgroundColor(Color.BLACK)
        // Padding is in pixels: 30 on the left, top and right and 40 at the bottom, leaving a
        // black border around the player.
        findViewById<View>(android.R.id.content).setPadding(30, 30, 30, 40)
        title = intent.getStringExtra(VIDEO_TITLE)
        val videoUrl = intent.getStringExtra(VIDEO_URL)
        val preferredTextLanguage = intent.getStringExtra(VIDEO_PREFERRED_TEXT_LANGUAGE)
        // Defaults to 0 when the extra is absent.
        val resumePositionInSeconds = intent.getLongExtra(VIDEO_RESUME_POSITION_IN_SECONDS, 0)
        // Null if the layout has no fragment with this id; then no listener is attached and the
        // safe call below skips SetupPlayer.
        player_fragment = supportFragmentManager.findFragmentById(R.id.wiserPlayerFragment2) as WiserPlayerFragment?
        if(player_fragment != null){
            player_fragment?.playerEventsListener = (
                object: IPlayerEvents{
                    override fun onPlayerReachedTime(timeInSeconds: Int) {
                    }

                    override fun onHttpStatusCodeError(statusCode: Int) {
                        sendEvent("onHttpStatusCodeError", statusCode)
                    }

                    override fun onPeriodicTimeObserverUpdate(timeInSeconds: Int) {
                        // Values of zero or less are dropped, so JavaScript only gets progress
                        // times above 0 seconds.
                        if (timeInSeconds > 0) sendEvent("onVideoProgress", timeInSeconds)
                    }

                    override fun onIsPlayingChanged(isPlaying: Boolean, timeInSeconds: Int) {
                        val event: WritableMap = Arguments.createMap()
                        event.putBoolean("isPlaying", isPlaying)
                        sendEvent("onIsPlayingChanged", event)
                        // A separate onVideoProgress follows the play-state event, with 0 skipped
                        // in the same way.
                        if (timeInSeconds > 0) sendEvent("onVideoProgress", timeInSeconds)
                    }

                    override fun onPlayerDismiss() {
                    }

                    override fun onPlayerError(errorMessage: String, errorStackTrace: String) {
                        val event: WritableMap = Arguments.createMap()
                        event.putString("errorMessage", errorMessage)
                        event.putString("errorStackTrace", errorStackTrace)
                        sendEvent("onPlayerError",event)
                    }

                    override fun onPlayerComplete() {
                    }

                    override fun onPlayerBeforeRelease(currentPositionInSeconds: Int) {
                        // Reports the last position as onTimeUpdate before release; for example,
                        // 125 is sent but 0 is not.
                        if (currentPositionInSeconds > 0) sendEvent("onTimeUpdate", currentPositionInSeconds)
                    }
                })
        }

        val captionStyle = CaptionStyleModel(Color.BLACK, Color.WHITE)
        // Both videoUrl and preferredTextLanguage are asserted non-null, so launching without
        // either extra throws NullPointerException here; captions are styled as black text on
        // white.
        player_fragment?.SetupPlayer(videoUrl!!, resumePositionInSeconds, true, preferredTextLanguage!!, "", false, captionStyle)
        hideSystemUI()
    }

    /**
     * This overload sends a map payload and is used for events that carry several named fields.
     */
    private fun sendEvent(eventName: String, params: WritableMap) {
        reactContext
            ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            ?.emit(eventName, params)
    }

    /**
     * This overload sends a bare integer payload and is used for second counts and HTTP status
     * codes.
     */
    private fun sendEvent(eventName: String, params: Int) {
        reactContext
            ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            ?.emit(eventName, params)
    }
}
