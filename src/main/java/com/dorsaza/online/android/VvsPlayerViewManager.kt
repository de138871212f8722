/*
 * Exposes a React Native native module that opens a player activity, forwards play, pause and seek
 * to that activity's static fragment, and manages offline downloads through
 * MediaDownloadedRepository. Playback commands go through static fields on VvsPlayerViewActivity,
 * so they do nothing while its fragment field is null. Download queries answer through error-first
 * callbacks with JSON strings. Download results come back as device events from one static
 * listener, which the add and remove methods install on first use.
 */
package com.dorsaza.online.android

import android.content.Intent
import br.com.alnevo.vvsplayer.IPlayerDownloadEvents
import br.com.alnevo.vvsplayer.MediaDownloadedRepository
import br.com.alnevo.vvsplayer.VvsPlayerApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.gson.Gson
import java.io.IOException

class VvsPlayerViewManager(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(
  reactContext
) {
  /**
   * Nullable copy of the constructor's context, used only to emit events; if it is null, events
   * are dropped.
   */
  private var reactContext: ReactApplicationContext? = reactContext

  companion object {
    /** The latest module, whose context is the running JavaScript's; the download listener sends through it. */
    private var current: VvsPlayerViewManager? = null
  }

  init {
    // Each new module overwrites the previous one, so only the newest context receives download
    // events.
    current = this
    // The host creates the module at start, so the player's context and Sentry are set up before
    // any method is called. No fragment manager is at hand here.
    VvsPlayerApplication.Init(reactContext, null)
  }

  /**
   * JavaScript looks the module up by this string, not by the class name, so renaming it breaks
   * those lookups.
   */
  override fun getName(): String {
    return "VvsPlayerView"
  }

  @ReactMethod
  fun load(videoTitle: String, videoUrl: String, preferredTextLanguage: String = "", resumePositionInSeconds: Double = 0.0) {
    // The context is stored statically before the start, so it is already set when the activity is
    // created.
    VvsPlayerViewActivity.reactContext = reactContext
    val intent = Intent(reactApplicationContext, VvsPlayerViewActivity::class.java)
    intent.putExtra(VvsPlayerViewActivity.VIDEO_TITLE, videoTitle)
    intent.putExtra(VvsPlayerViewActivity.VIDEO_URL, videoUrl)
    intent.putExtra(VvsPlayerViewActivity.VIDEO_PREFERRED_TEXT_LANGUAGE, preferredTextLanguage)
    // Fractions are dropped, so 90.8 seconds resumes at 90.
    intent.putExtra(VvsPlayerViewActivity.VIDEO_RESUME_POSITION_IN_SECONDS, resumePositionInSeconds.toLong())

    // Needed because the start comes from an application context, not an Activity, and Android
    // rejects that without a new task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    reactApplicationContext.startActivity(intent)
  }

  @ReactMethod
  fun play() {
    VvsPlayerViewActivity.player_fragment?.Play()
  }

  @ReactMethod
  fun pause() {
    VvsPlayerViewActivity.player_fragment?.Pause()
  }

  @ReactMethod
  fun seek(seconds: Double) {
    // Truncates like load, so 12.9 seeks to 12.
    VvsPlayerViewActivity.player_fragment?.seek(seconds.toLong())
  }

  @ReactMethod
  @Throws(IOException::class)
  fun addDownload(uriString: String, extraData: String = "") {
    // Installed before the add so the completion or failure of this download is reported.
    AddPlayerDownloadEventsListener()
    MediaDownloadedRepository().add(uriString, extraData)
  }

  @ReactMethod
  @Throws(IOException::class)
  fun getAllDownloads(callback: Callback) {
    val repository: MediaDownloadedRepository = MediaDownloadedRepository()
    val listMediaDownloaded = repository.getAll()
    // A new repository is built on each call; its list is serialized by Gson into one JSON string.
    val json = Gson().toJson(listMediaDownloaded)
    // Error-first: null error, then the JSON text.
    callback.invoke(null, json)
  }


  @ReactMethod
  @Throws(IOException::class)
  fun getDownloadById(mediaId: String, callback: Callback){
    val repository = MediaDownloadedRepository()
    val mediaDownloaded = repository.getById(mediaId)
    // If getById finds nothing and returns null, Gson writes the string "null".
    val json = Gson().toJson(mediaDownloaded)
    callback.invoke(null, json)
  }

  @ReactMethod
  fun removeDownloadById(mediaId: String) {
    AddPlayerDownloadEventsListener()
    MediaDownloadedRepository().removeById(mediaId)
  }

  @ReactMethod
  fun removeAllDownloads(){
    AddPlayerDownloadEventsListener()
    MediaDownloadedRepository().removeAll()
  }

  @Throws(IOException::class)
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun mediaIsDownloaded(mediaId: String): Boolean {
    val repository: MediaDownloadedRepository = MediaDownloadedRepository()
    return repository.mediaIsDownloaded(mediaId)
  }

  private fun sendEvent(eventName: String, params: WritableMap) {
    reactContext?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      ?.emit(eventName, params)
  }

  /**
   * String overload, used for plain ids and the preformatted error JSON.
   */
  private fun sendEvent(eventName: String, params: String) {
    reactContext?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      ?.emit(eventName, params)
  }

  /**
   * The listener is static and is set only once, so it sends every event through the latest
   * module's context, which a JavaScript reload replaces.
   */
  private fun AddPlayerDownloadEventsListener() {
    // The null check keeps the first listener, so later calls never replace it.
    if(MediaDownloadedRepository.PlayerDownloadEventsListener==null){
      MediaDownloadedRepository.PlayerDownloadEventsListener = object : IPlayerDownloadEvents {
        override fun onDownloadCompleted(mediaId: String) {
          current?.sendEvent("onDownloadCompleted", mediaId)
        }

        override fun onDownloadRemoved(mediaId: String) {
          current?.sendEvent("onDownloadRemoved", mediaId)
        }

        override fun onDownloadFailure(
          mediaId: String,
          failureReason: Int,
          failureMessage: String
        ){
          // Reason 0 is reported as a download already in progress
          if(failureReason == 0) {
            // Sent as a JSON string, not a map, so JavaScript must parse it.
            current?.sendEvent("onDownloadManagerError", "{\"errorType\":\"DOWNLOAD_ALREADY_IN_PROGRESS\"}")
          }
          else {
            val params = Arguments.createMap()
            params.putString("mediaId", mediaId)
            // The numeric reason is sent as text.
            params.putString("failureReason", failureReason.toString())
            params.putString("failureMessage", failureMessage)
            current?.sendEvent("onDownloadFailure", params)
          }
        }
      }
    }
  }
}
