/*
 * Hosts an ExoPlayer inside a Fragment: it builds the player from stored settings, shows it in a
 * PlayerView, and tears it down on every lifecycle exit. initializePlayer builds the player,
 * registers listeners and starts a progress timer. releasePlayer saves the position and play flag
 * into the same fields that initializePlayer reads back, so a rebuild resumes where the last
 * player stopped. Player state changes go through updatePlayerState, which drives the loading and
 * retry overlay and the controller, while popup menus change subtitles, speed, quality and the
 * debug overlay. Most steps leave Sentry breadcrumbs, and host events go out through
 * playerEventsListener.
 */
package br.com.alnevo.vvsplayer

import android.content.DialogInterface
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import br.com.alnevo.vvsplayer.exoplayer.ExoTrackSelectionDialog
import br.com.alnevo.vvsplayer.extentions.buildStackTraceString
import br.com.alnevo.vvsplayer.models.CaptionStyleModel
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.ui.CaptionStyleCompat
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.util.DebugTextViewHelper
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.MimeTypes
import io.sentry.core.Breadcrumb
import io.sentry.core.Sentry
import java.io.IOException
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * Constructor values are copied into the underscored fields below, which later calls to
 * SetupPlayer, Pause, Play and releasePlayer overwrite. An empty uriString makes initializePlayer
 * do nothing until a URL is supplied.
 */
class WiserPlayerFragment(uriString: String = "",
                           resumePosition: Long = 0,
                           playWhenReady: Boolean = true,
                           preferredTextLanguage: String = "",
                           subtitleUrl: String = "",
                           live: Boolean = false,
                           captionStyle: CaptionStyleModel? = null) : Fragment() {
    private var _uriString: String = uriString
    internal var _playWhenReady:Boolean = playWhenReady
    /**
     * Resume point in seconds, not milliseconds: initializePlayer multiplies it by 1000 before
     * seeking, and any value of 0 or below, including C.TIME_UNSET, means start without a seek.
     */
    internal var _resumePosition: Long = resumePosition
    private var _preferredTextLanguage: String = preferredTextLanguage
    private var _subtitleUrl: String = subtitleUrl
    private var _isLive:Boolean = live
    private var _captionStyle: CaptionStyleModel? = captionStyle
    /**
     * Written by updateResumePosition and clearResumePosition; initializePlayer does not read it.
     */
    private var _resumeWindow = 0
    /**
     * Mirrors the player's isPlaying callback, and is read by the progress timer and by
     * updatePlayerState to decide whether to hide the buffering overlay.
     */
    private var _isPlaying:Boolean = false

    /**
     * Text formats from the current tracks, rebuilt on every track change; a format's index in
     * this list is the item id of its entry in the subtitle menu.
     */
    private var subtitlesList: MutableList<Format> = ArrayList()

    var playerEventsListener : IPlayerEvents? = null

    companion object {
        /**
         * Records the arguments as a breadcrumb before constructing the fragment; live and
         * captionStyle are passed on but not logged.
         */
        fun newInstance(uriString: String = "",
                        resumePosition: Long = 0,
                        playWhenReady: Boolean = true,
                        preferredTextLanguage: String = "",
                        subtitleUrl: String = "",
                        live: Boolean = false,
                        captionStyle: CaptionStyleModel? = null): WiserPlayerFragment {
            val breadcrumb = Breadcrumb()
            breadcrumb.setMessage("LOG:WiserPlayerFragment.newInstance")
            breadcrumb.setData("videoUrl", uriString)
            breadcrumb.setData("resumePosition", resumePosition)
            breadcrumb.setData("playWhenReady", playWhenReady)
            breadcrumb.setData("preferredTextLanguage", preferredTextLanguage)
            breadcrumb.setData("subtitleUrl", subtitleUrl)
            Sentry.addBreadcrumb(breadcrumb)
            return WiserPlayerFragment(uriString, resumePosition, playWhenReady, preferredTextLanguage, subtitleUrl, live, captionStyle)
        }

        /**
         * Gives a fragment with an empty URL, so no player is built until SetupPlayer or
         * ReplaceUrl sets one and initializePlayer runs again.
         */
        fun newInstance(): WiserPlayerFragment {
            return WiserPlayerFragment()
        }
    }

    private var _player: SimpleExoPlayer? =  null
    private var _trackSelector: DefaultTrackSelector? = null
    private var _debugViewHelper: DebugTextViewHelper? = null

    /**
     * Tracks whether the debug overlay is on, so the config menu item toggles it instead of always
     * starting it.
     */
    private var _debugViewHelper_Activeted: Boolean = false

    /**
     * Guards against opening a second quality dialog; it is set when the dialog is shown and
     * cleared by the dialog's dismiss listener.
     */
    internal var isShowingTrackSelectionDialog = false
    /**
     * True only after setAudioFocusState paused playback itself, so focus gain resumes only pauses
     * it caused.
     */
    var isPausedByCall = false
    var timerProgress : Timer? = null

    /**
     * Last state passed to updatePlayerState and when it came; the delayed IDLE check compares
     * against both to see whether the player stayed idle.
     */
    private var lastPlayerStateChanged : Int? = null
    private var lastPlayerStateChangedTimestamp: Date? = null

    private lateinit var layout: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained instance keeps its fields across configuration changes, so the saved URL and
        // resume position carry over to the rebuilt view.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        layout = inflater.inflate(R.layout.fragment_wiserplayer, container, false)

        val playerView = layout.findViewById<PlayerView>(R.id.playerView)
        // Shows the spinner in every buffering state, not only while playWhenReady is true.
        playerView?.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)

        // Setup UI Events
        layout.findViewById<TextView>(R.id.txt_message).setOnClickListener {
            val breadcrumb = Breadcrumb()
            breadcrumb.setMessage("LOG:WiserPlayerFragment.txt_message.Click.IDLE")
            breadcrumb.setData("txt_message", layout.findViewById<TextView>(R.id.txt_message).text)
            Sentry.addBreadcrumb(breadcrumb)
            Sentry.captureMessage("LOG:WiserPlayerFragment.IDLE")

            // The failed player is released first; its seekable position is kept as the resume point.
            releasePlayer()
            _playWhenReady = true
            // getCurrentSeconds returns 0 without a player, which leaves the stored value as it was.
            if(getCurrentSeconds() > 0){
                _resumePosition = getCurrentSeconds().toLong()
            }
            layout.findViewById<TextView>(R.id.txt_message).text = ""
            // Shows the loading state at once, and the new player is built 2000 ms later, unless the
            // screen has gone or onResume has built one meanwhile.
            updatePlayerState(_playWhenReady, Player.STATE_BUFFERING)
            Handler().postDelayed(Runnable {
                if (view != null && _player == null) initializePlayer()
            },2000)
        }
        // Builds a fresh popup on each tap from subtitlesList, so the choices follow the most
        // recent track change.
        layout.findViewById<TextView>(R.id.btn_subtitle).setOnClickListener {
            val menu = PopupMenu(
                context,
                requireView().findViewById(R.id.btn_subtitle)
            )

            menu.menu.clear()
            // Item id 9999 is kept for the "off" entry in its own group, apart from the index ids
            // used for the subtitle formats.
            if(menu.menu.findItem(9999) == null) {
                menu.menu.add(1, 9999, 0, "off")
            }
            // Ids are list indexes, so each item id maps straight back into subtitlesList. indexOf
            // returns the first equal entry, so equal formats give the same id and the findItem
            // check adds it once.
            subtitlesList.forEach { f ->
                val idx = subtitlesList.indexOf(f)
                if(menu.menu.findItem(idx) == null) {
                    menu.menu.add(0, idx, 0, f.label)
                }
            }

            menu.show()

            // Both branches work through the preferred text language of the track selector instead
            // of picking a track group, so the selector chooses the matching text track itself.
            menu.setOnMenuItemClickListener { subtitle ->
                if(subtitle.itemId == 9999){
                    if (_trackSelector != null)
                    {
                        // An empty preferred language turns subtitles off. The tag is cleared and
                        // the label goes back to "cc" in white to show that state.
                        _trackSelector?.setParameters(_trackSelector!!.buildUponParameters().setPreferredTextLanguage("").build())
                        layout.findViewById<TextView>(R.id.btn_subtitle).tag = null
                        layout.findViewById<TextView>(R.id.btn_subtitle).text = "cc"
                        layout.findViewById<TextView>(R.id.btn_subtitle).setTextColor(Color.WHITE)

                        val breadcrumb = Breadcrumb()
                        breadcrumb.setMessage("LOG:WiserPlayerFragment.btn_subtitle")
                        breadcrumb.setData("subtitleSelected", "off")
                        Sentry.addBreadcrumb(breadcrumb)
                    }
                }else{
                    // The item id is the index into subtitlesList, so the list must not have
                    // changed since the menu was built for this lookup to match.
                    val subtitleSelected = subtitlesList[subtitle.itemId]

                    val breadcrumb = Breadcrumb()
                    breadcrumb.setMessage("LOG:WiserPlayerFragment.btn_subtitle")
                    breadcrumb.setData("subtitleSelected", subtitleSelected)
                    Sentry.addBreadcrumb(breadcrumb)

                    if (_trackSelector != null)
                    {
                        _trackSelector?.setParameters(_trackSelector!!.buildUponParameters().setPreferredTextLanguage(subtitleSelected.language).build())
                        // A tag of true marks the button as having a subtitle on; the label shows
                        // the chosen language code in green.
                        layout.findViewById<TextView>(R.id.btn_subtitle).tag = true
                        layout.findViewById<TextView>(R.id.btn_subtitle).text = subtitleSelected.language
                        layout.findViewById<TextView>(R.id.btn_subtitle).setTextColor(Color.GREEN)
                    }
                }
                true
            }

        }
        // Each speed item sets fixed playback parameters on the player attached to the view:
        // half_x gives 0.5, one_x 1, one_half_x 1.5 and two_x 2. Any other id only changes the
        // label.
        layout.findViewById<TextView>(R.id.btn_speed).setOnClickListener {
            val menu = PopupMenu(context, it)
            menu
                .menuInflater
                .inflate(
                    R.menu.playback_speed,
                    menu.menu
                )
            menu.show()

            menu.setOnMenuItemClickListener { speed ->

                layout.findViewById<TextView>(R.id.btn_speed)?.text = speed.title

                val breadcrumb = Breadcrumb()
                breadcrumb.setMessage("LOG:WiserPlayerFragment.ChangeSpeed")
                breadcrumb.setData("speed", speed.title)
                Sentry.addBreadcrumb(breadcrumb)

                // Goes through the PlayerView's player rather than _player, so nothing changes
                // while no player is attached.
                when(speed.itemId){
                    R.id.half_x -> layout.findViewById<PlayerView>(R.id.playerView)?.player?.setPlaybackParameters(
                        PlaybackParameters(0.5f)
                    )
                    R.id.one_x -> layout.findViewById<PlayerView>(R.id.playerView)?.player?.setPlaybackParameters(
                        PlaybackParameters(1f)
                    )
                    R.id.one_half_x -> layout.findViewById<PlayerView>(R.id.playerView)?.player?.setPlaybackParameters(
                        PlaybackParameters(1.5f)
                    )
                    R.id.two_x -> layout.findViewById<PlayerView>(R.id.playerView)?.player?.setPlaybackParameters(
                        PlaybackParameters(2f)
                    )
                }
                true
            }
        }
        // The config menu has two actions: a track quality dialog and a toggle for the debug text
        // overlay.
        layout.findViewById<ImageButton>(R.id.btn_config).setOnClickListener {
            val menu = PopupMenu(
                context,
                requireView().findViewById<ImageButton>(R.id.btn_config)
            )
            menu.menuInflater.inflate(
                R.menu.config,
                menu.menu
            )
            menu.show()
            menu.setOnMenuItemClickListener { config ->
                when(config.itemId){
                    R.id.menuitem_config_qualidade -> {
                        // willHaveContent checks that the track selector has something to offer,
                        // and the flag stops a second dialog while one is open.
                        if (!isShowingTrackSelectionDialog && ExoTrackSelectionDialog.willHaveContent(_trackSelector)) {
                            isShowingTrackSelectionDialog = true
                            val trackSelectionDialog: ExoTrackSelectionDialog = ExoTrackSelectionDialog.createForTrackSelector(
                                _trackSelector, DialogInterface.OnDismissListener { dismissedDialog ->
                                    isShowingTrackSelectionDialog = false
                                    playerEventsListener?.onPlayerDismiss()
                                })

                            // When the fragment has no fragment manager, the dialog is shown
                            // through the application-level one instead.
                            if(this.getFragmentManager() == null)
                                trackSelectionDialog.show(VvsPlayerApplication.getSupportFragmentManager(),null)
                            else
                                trackSelectionDialog.show(this.getFragmentManager()!!,null)

                            val breadcrumb = Breadcrumb()
                            breadcrumb.setMessage("LOG:WiserPlayerFragment.btn_config.ChangeQuality")
                            breadcrumb.setData("quality", "unknown yet")
                            Sentry.addBreadcrumb(breadcrumb)
                        }
                    }
                    R.id.menuitem_config_debug -> {
                        // DebugTextViewHelper exists only while a player is built, so after
                        // releasePlayer these calls do nothing until initializePlayer makes a new
                        // helper.
                        if(_debugViewHelper_Activeted){
                            _debugViewHelper?.stop()
                            this.requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.debug_text_view)?.visibility =
                                View.GONE
                            _debugViewHelper_Activeted = false
                        } else {
                            _debugViewHelper?.start()
                            this.requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.debug_text_view)?.visibility =
                                View.VISIBLE

                            _debugViewHelper_Activeted = true

                            // After 2000 ms, once the helper has filled the overlay, its text is
                            // attached to a breadcrumb and a Sentry message is captured; the view
                            // may be gone by then, so it is read through the nullable view.
                            Handler().postDelayed({
                                val breadcrumb = Breadcrumb()
                                breadcrumb.setMessage("LOG:WiserPlayerFragment.btn_config._debugViewHelper.start")
                                this.view?.findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.debug_text_view)?.text?.let {
                                    breadcrumb.setData("debug_text_view", it)
                                }
                                Sentry.addBreadcrumb(breadcrumb)
                                Sentry.captureMessage("VVS-PLAYER DEBUG VIEW ACTIVATED")
                            },2000)
                        }
                    }
                }
                true
            }
        }

        // The first player is built here, while the view is being created, before onResume;
        // onResume only builds one when _player is null.
        initializePlayer(layout.findViewById(R.id.playerView))

        return layout
    }

    /**
     * onPause, onStop, onDestroy and onDetach all call releasePlayer. Repeat calls find no player,
     * keep the saved resume values, and notify the listener with 0 seconds.
     */
    override fun onPause() {
        super.onPause()
        releasePlayer()
    }

    /**
     * Rebuilds the player released by onPause. The application context is refreshed first, since
     * other code may read it while the player is built.
     */
    override fun onResume() {
        super.onResume()
        if (_player == null) {
            context?.let { VvsPlayerApplication.setContext(it) }
            initializePlayer(this.requireView().findViewById(R.id.playerView))
        }
    }

    override fun onStop() {
        super.onStop()
        releasePlayer()
    }

    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }

    override fun onDetach() {
        super.onDetach()
        releasePlayer()
    }

    // region Public Functions
    fun SetupPlayer(uriString: String = "",
                    resumePosition: Long = 0,
                    playWhenReady: Boolean = true,
                    preferredTextLanguage: String = "",
                    subtitleUrl: String = "",
                    live: Boolean = false,
                    captionStyle: CaptionStyleModel? = null) {
        // Empty strings and positions of 0 or less keep the stored values, while playWhenReady,
        // live and captionStyle are always replaced, and a null style clears it. Nothing is
        // rebuilt here; the values take effect on the next initializePlayer.
        if(uriString.length > 0)
            _uriString = uriString

        if(resumePosition > 0)
            _resumePosition = resumePosition

        _playWhenReady = playWhenReady
        _isLive = live

        if(preferredTextLanguage.length > 0)
            _preferredTextLanguage = preferredTextLanguage

        if(subtitleUrl.length > 0)
            _subtitleUrl = subtitleUrl

        _captionStyle = captionStyle
    }

    /**
     * Both the stored flag and the live player are set, so a player rebuilt later stays paused.
     */
    fun Pause(){
        _playWhenReady = false
        _player?.playWhenReady = false
    }

    /**
     * Sets the stored flag as well as the player, so a rebuilt player starts playing.
     */
    fun Play() {
        _playWhenReady = true
        _player?.playWhenReady = true
    }

    /**
     * Runs on the UI thread, and requireView fails if the view does not exist. releasePlayer saves
     * the current position and play flag, and the new player built for the new URL reads them
     * back.
     */
    fun ReplaceUrl(uriString: String){
        activity?.runOnUiThread(Runnable {
            _uriString = uriString

            releasePlayer()
            initializePlayer(this.requireView().findViewById(R.id.playerView))
        })
    }

    // endregion

    private fun initializePlayer(playerViewReference: PlayerView?) {
        // An empty URL leaves the current player, view and timer as they are.
        if(_uriString.length == 0)
            return

        // Installs a cookie store that accepts cookies only from the server that set them, so the
        // data sources can send session cookies back on later requests.
        val cookieManager = CookieManager()
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        if (CookieHandler.getDefault() !== cookieManager) { CookieHandler.setDefault(cookieManager) }

        // Without a context no player is built and _player keeps its value, so the calls below
        // that use _player? do nothing if it is null.
        context?.let {

            val builder = SimpleExoPlayer.Builder(it)

            val loadControl =
                DefaultLoadControl.Builder()
                    .createDefaultLoadControl()

            builder.setLoadControl(loadControl)

            _trackSelector = DefaultTrackSelector(it)
            // The preferred text language is set before the player exists, so track selection
            // picks that subtitle from the first tracks onward.
            _trackSelector!!.setParameters(_trackSelector!!.buildUponParameters().setPreferredTextLanguage(_preferredTextLanguage).build())
            builder.setTrackSelector(_trackSelector!!)

            _player = builder.build()
        }

        // The debug helper is made only when none exists, and releasePlayer clears it, so each new
        // player gets its own helper.
        if(_player != null){
            if(playerViewReference != null)
                if(_debugViewHelper == null)
                    _debugViewHelper = DebugTextViewHelper(_player!!, playerViewReference.findViewById(R.id.debug_text_view))
        }

        // The controller stays off until updatePlayerState turns it on in READY or ENDED, so the
        // user cannot use it while loading.
        playerViewReference?.useController = false
        playerViewReference?.hideController()
        playerViewReference?.requestFocus()
        playerViewReference?.player = _player

        // The caption style gives background and text colours; the window and edge colours are
        // transparent and the edge is a drop shadow.
        if(_captionStyle != null) {
            val cap = CaptionStyleCompat(
                _captionStyle!!.backgroundColor,
                _captionStyle!!.textColor,
                Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW,
                Color.TRANSPARENT, null)
            playerViewReference?.subtitleView?.setStyle(cap)
        }

        playerViewReference?.let {
            val txt_duration = it.findViewById<TextView>(R.id.exo_duration)
            val txt_position = it.findViewById<TextView>(R.id.exo_position)
            val progress = it.findViewById<View>(R.id.exo_progress)

            // Live streams keep their time views and progress bar in the layout but hide them,
            // which keeps the layout the same in both cases.
            if(_isLive)
            {
                txt_duration?.setTextColor(Color.TRANSPARENT)
                txt_position?.setTextColor(Color.TRANSPARENT)
                progress?.visibility = View.INVISIBLE
            }
            else{
                txt_duration?.setTextColor(Color.rgb(190, 190, 190))
                txt_position?.setTextColor(Color.rgb(190, 190, 190))
                progress?.visibility = View.VISIBLE
            }
        }

        // For example, a stored resume point of 90 seeks to 90000 ms, and then prepare runs with
        // resetPosition false, so the seek is kept. A value of 0 or TIME_UNSET skips the seek and
        // lets prepare reset to the start.
        val haveResumePosition = _resumePosition > 0

        if (haveResumePosition) {
            _player?.seekTo(_resumePosition*1000)
        }

        // MediaSourceBuilder turns the URL into a media source; its dataSourceFactory is reused
        // for the side-loaded subtitle so both go through the same HTTP stack.
        context?.also{
            val mediaSourceBuilder = MediaSourceBuilder(it)
            val mediaSource = mediaSourceBuilder.build(_uriString)

            if(_subtitleUrl != "")
            {
                val subtitleUri: Uri = Uri.parse(_subtitleUrl)
                val subtitleExtension =  MimeTypeMap.getFileExtensionFromUrl(_subtitleUrl)

                // Only URLs ending in "vtt" get a subtitle source; any other extension, or none,
                // plays the media alone.
                var mimeType = when(subtitleExtension){
                    "vtt" -> MimeTypes.TEXT_VTT
                    else -> null
                }

                if(mimeType != null)
                {
                    val subtitle =
                        MediaItem.Subtitle(subtitleUri, mimeType, _preferredTextLanguage)

                    val subtitleSource = SingleSampleMediaSource.Factory(mediaSourceBuilder.dataSourceFactory).createMediaSource(subtitle, C.TIME_UNSET)
                    // MergingMediaSource plays the main media and the WebVTT file together, so the
                    // subtitle shows up as an extra text track labelled with the preferred
                    // language.
                    _player?.prepare(MergingMediaSource(mediaSource, subtitleSource), !haveResumePosition, false)
                }
                else _player?.prepare(mediaSource, !haveResumePosition, false)
            }
            else{
                _player?.prepare(mediaSource, !haveResumePosition, false)
            }
        }
        // The stored flag is applied after prepare, so a player rebuilt after Pause stays paused.
        _player?.playWhenReady = _playWhenReady


        // This analytics listener only records DRM, playback and load errors as breadcrumbs; it
        // does not change playback or the UI.
        _player?.addAnalyticsListener(object : AnalyticsListener{
            override fun onDrmSessionManagerError(
                eventTime: AnalyticsListener.EventTime,
                e: Exception
            ) {
                val breadcrumb = Breadcrumb()
                breadcrumb.setMessage("LOG:WiserPlayerFragment.onDrmSessionManagerError")
                val message = e.message
                if (message != null) { breadcrumb.setData("error.message", message) }

                val stackTrace = e.stackTrace
                if (stackTrace != null) { breadcrumb.setData("error.stackTrace", buildStackTraceString(stackTrace)) }

                Sentry.addBreadcrumb(breadcrumb)
            }

            override fun onPlayerError(
                eventTime: AnalyticsListener.EventTime,
                e: ExoPlaybackException
            ) {
                val breadcrumb = Breadcrumb()
                breadcrumb.setMessage("LOG:WiserPlayerFragment.onPlayerError")
                val message = e.message
                if (message != null) { breadcrumb.setData("error.message", message) }

                val stackTrace = e.stackTrace
                if (stackTrace != null) { breadcrumb.setData("error.stackTrace", buildStackTraceString(stackTrace)) }

                breadcrumb.setData("error.type", e.type)

                // Only the exception that matches the error type is read, since the other
                // type-specific getters apply to other types only.
                when (e.type) {
                    ExoPlaybackException.TYPE_SOURCE -> {
                        breadcrumb.setData("error.sourceException", buildStackTraceString(e.sourceException.stackTrace))
                    }
                    ExoPlaybackException.TYPE_RENDERER -> {
                        breadcrumb.setData("error.rendererException", buildStackTraceString(e.rendererException.stackTrace))
                    }
                    ExoPlaybackException.TYPE_UNEXPECTED -> {
                        breadcrumb.setData("error.unexpectedException", buildStackTraceString(e.unexpectedException.stackTrace))
                    }
                }


                breadcrumb.setData("eventTime.totalBufferedDurationMs", eventTime.totalBufferedDurationMs)
                breadcrumb.setData("eventTime.currentPlaybackPositionMs", eventTime.currentPlaybackPositionMs)
                breadcrumb.setData("eventTime.eventPlaybackPositionMs", eventTime.eventPlaybackPositionMs)
                breadcrumb.setData("eventTime.realtimeMs", eventTime.realtimeMs)
                eventTime.mediaPeriodId?.let {
                    breadcrumb.setData("eventTime.mediaPeriodId", it)
                }

                Sentry.addBreadcrumb(breadcrumb)
            }

            // Load errors include retried ones, so this can fire several times before a playback
            // error, each time with the request's URI, headers and timing.
            override fun onLoadError(
                eventTime: AnalyticsListener.EventTime,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData,
                error: IOException,
                wasCanceled: Boolean
            ) {
                val breadcrumb = Breadcrumb()
                breadcrumb.setMessage("LOG:WiserPlayerFragment.onLoadError")
                val message = error.message
                if (message != null) { breadcrumb.setData("error.message", message) }
                breadcrumb.setData("error.stackTrace", buildStackTraceString(error.stackTrace))

                breadcrumb.setData("eventTime.totalBufferedDurationMs", eventTime.totalBufferedDurationMs)
                breadcrumb.setData("eventTime.currentPlaybackPositionMs", eventTime.currentPlaybackPositionMs)
                breadcrumb.setData("eventTime.eventPlaybackPositionMs", eventTime.eventPlaybackPositionMs)
                breadcrumb.setData("eventTime.realtimeMs", eventTime.realtimeMs)
                eventTime.mediaPeriodId?.let {
                    breadcrumb.setData("eventTime.mediaPeriodId", it)
                }

                breadcrumb.setData("loadEventInfo.bytesLoaded", loadEventInfo.bytesLoaded)
                breadcrumb.setData("loadEventInfo.dataSpec", loadEventInfo.dataSpec.toString())
                breadcrumb.setData("loadEventInfo.elapsedRealtimeMs", loadEventInfo.elapsedRealtimeMs)
                breadcrumb.setData("loadEventInfo.loadDurationMs", loadEventInfo.loadDurationMs)
                breadcrumb.setData("loadEventInfo.uri", loadEventInfo.uri.toString())
                breadcrumb.setData("loadEventInfo.responseHeaders", loadEventInfo.responseHeaders.toString())

                breadcrumb.setData("mediaLoadData.dataType", mediaLoadData.dataType)
                breadcrumb.setData("mediaLoadData.mediaStartTimeMs", mediaLoadData.mediaStartTimeMs)
                breadcrumb.setData("mediaLoadData.mediaEndTimeMs", mediaLoadData.mediaEndTimeMs)
                breadcrumb.setData("mediaLoadData.trackSelectionReason", mediaLoadData.trackSelectionReason)
                breadcrumb.setData("mediaLoadData.trackType", mediaLoadData.trackType)

                breadcrumb.setData("wasCanceled", wasCanceled)

                Sentry.addBreadcrumb(breadcrumb)
            }

        })

        // Listeners are added to each new player, and releasePlayer drops the old one, so
        // callbacks come only from the current instance.
        if(_player != null){
            _player!!.addListener(object : Player.EventListener {
                override fun onPlayerError(error: ExoPlaybackException) {
                    var errorMessage = error.message ?: ""
                    var errorStackTrace = buildStackTraceString(error.stackTrace)

                    // An invalid HTTP response code is sent to the host as its own event. Further
                    // down, the generic error event is skipped for that cause, so the host does
                    // not get both.
                    if(error.type == ExoPlaybackException.TYPE_SOURCE){
                        if (error.cause is HttpDataSource.InvalidResponseCodeException) {
                            var invalidHttpError = error.cause as HttpDataSource.InvalidResponseCodeException
                            playerEventsListener?.onHttpStatusCodeError(invalidHttpError.responseCode)
                        }
                    }

                    // The error text is shown in the player's error view and reported only when
                    // there is a message or stack trace to show.
                    if (!errorMessage.isBlank() || !errorStackTrace.isBlank()) {
                        requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.exo_error_message)?.setText(errorMessage)
                        requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.exo_error_message)?.visibility = View.VISIBLE

                        val breadcrumb = Breadcrumb()
                        breadcrumb.setMessage("LOG:WiserPlayerFragment.onPlayerError")
                        breadcrumb.setData("errorMessage", errorMessage)
                        breadcrumb.setData("errorStackTrace", errorStackTrace)
                        breadcrumb.setData("errorType", error.type.toString())
                        Sentry.addBreadcrumb(breadcrumb)
                        Sentry.captureMessage("LOG:WiserPlayerFragment.onPlayerError")

                        if (error.cause !is HttpDataSource.InvalidResponseCodeException) {
                            playerEventsListener?.onPlayerError(errorMessage, errorStackTrace)
                        }
                    }

                    // Clearing sets the resume point to TIME_UNSET, so the next initializePlayer
                    // starts from the beginning instead of seeking back into the failing spot.
                    clearResumePosition()
                }

                override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                }

                override fun onTracksChanged(
                    trackGroups: TrackGroupArray,
                    trackSelections: TrackSelectionArray
                ) {
                    // The selections are passed along, but adjustSubtitles builds the menu list
                    // from trackGroups only.
                    adjustSubtitles(trackGroups, trackSelections)
                }

                // The callback gives whole seconds from getCurrentSeconds, so the host gets the
                // position together with the new playing state.
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    _isPlaying = isPlaying
                    playerEventsListener?.onIsPlayingChanged(isPlaying, getCurrentSeconds())
                }

                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    updatePlayerState(playWhenReady, playbackState)
                }

            })
        }

        // Starts the 10-second progress reports for this player; releasePlayer cancels the timer.
        updateProgress()
    }

    /**
     * Shows the subtitle button only when a text renderer has playable tracks, then rebuilds
     * subtitlesList from every track group. For example, one video group and one text group with
     * two text/vtt formats give a list of two, with menu ids 0 and 1.
     */
    private fun adjustSubtitles(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray)
    {
        /* mapped track info */
        if(layout != null && _trackSelector != null)
        {
            val mappedTrackInfo = _trackSelector!!.currentMappedTrackInfo
            if (mappedTrackInfo != null) {
                if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_TEXT) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_PLAYABLE_TRACKS) {
                    layout.findViewById<TextView>(R.id.btn_subtitle).visibility = View.VISIBLE
                } else {
                    layout.findViewById<TextView>(R.id.btn_subtitle).visibility = View.GONE
                }
            }
        }

        // The list is cleared on each track change, so indexes from an older menu no longer point
        // at the same formats.
        subtitlesList.clear()
        for (i in 0 until trackGroups.length) {
            var trackGroup: TrackGroup = trackGroups.get(i)
            for (j in 0 until trackGroup.length) {


                var trackMetadata: Format = trackGroup.getFormat(j)
                // The MIME type is lowercased before matching, so only WebVTT formats are listed
                // whatever their case; other text formats do not appear in the menu.
                when (trackMetadata.sampleMimeType?.toLowerCase()) {
                    MimeTypes.TEXT_VTT -> {
                        subtitlesList.add(trackMetadata)
                    }
                }
            }
        }

    }

    /**
     * Public form of initializePlayer for the retry tap; it needs the view, since requireView
     * fails without one.
     */
    fun initializePlayer() {
        initializePlayer(this.requireView().findViewById(R.id.playerView))
    }

    /**
     * Undoes what initializePlayer set up, in an order that matters: the host is told the position
     * and the resume values are saved while the player still exists, then the player is stopped,
     * released and dropped.
     */
    fun releasePlayer() {
        playerEventsListener?.onPlayerBeforeRelease(getCurrentSeconds())

        // Selection overrides, such as those set in the quality dialog, are cleared before the
        // selector is dropped; a new player gets a new selector.
        _trackSelector?.buildUponParameters()?.clearSelectionOverrides()?.let { _trackSelector?.setParameters(it) }
        _trackSelector = null

        timerProgress?.cancel()
        timerProgress?.purge()
        timerProgress = null

        // Must run before stop and release, because it reads position, window and playWhenReady
        // from the live player.
        updateResumePosition()
        _player?.stop()
        _player?.release()
        _player = null
        _debugViewHelper = null
    }

    /**
     * Integer division truncates, so 90500 ms gives 90. With no player it gives 0, which the retry
     * handler takes as no position to keep.
     */
    fun getCurrentSeconds(): Int {
        return if(_player != null)
            (_player!!.currentPosition / 1000).toInt()
        else
            0
    }

    /**
     * Takes seconds and converts them to milliseconds; with no player it does nothing.
     */
    fun seek(seconds: Long){
        _player?.seekTo(seconds*1000)
    }

    /**
     * A focusState of 0 or below while playing pauses and sets isPausedByCall; a later positive
     * value resumes only when that flag is set. For example, -1 then 1 pauses and then resumes,
     * but a pause from Pause() leaves the flag false, so gaining focus does not restart playback.
     */
    fun setAudioFocusState(focusState:Int) {
        if(_player != null){
            if(focusState <= 0 && _player!!.isPlaying){
                _player!!.playWhenReady = false
                isPausedByCall = true
            }else if(focusState > 0 && !_player!!.isPlaying && isPausedByCall){
                isPausedByCall = false
                _player!!.playWhenReady = true
            }
        }
    }

    private fun updateResumePosition() {
        if(_player != null){
            _playWhenReady = _player!!.playWhenReady
            _resumeWindow = _player!!.currentWindowIndex
            // Positions are kept in whole seconds. A window that cannot be seeked, such as a live
            // stream, stores TIME_UNSET, so the next initializePlayer does not seek.
            _resumePosition = if (_player!!.isCurrentWindowSeekable()) Math.max(0, getCurrentSeconds()).toLong() else C.TIME_UNSET
        }

    }

    /**
     * Both values become the library's unset markers. TIME_UNSET is negative, so
     * haveResumePosition is false on the next initializePlayer.
     */
    private fun clearResumePosition() {
        _resumeWindow = C.INDEX_UNSET
        _resumePosition = C.TIME_UNSET
    }

    /**
     * Reuses one Timer while timerProgress is set; releasePlayer cancels and clears it, so the
     * next build makes a new one.
     */
    private fun updateProgress() {
        if(timerProgress == null)
            timerProgress = Timer()

        timerProgress?.schedule(object : TimerTask() {
            // Runs on the Timer's own background thread and hands the report to the main thread,
            // where the player lives. It fires at once and then every 10000 ms, and reports only
            // while _isPlaying.
            override fun run() {
                Handler(Looper.getMainLooper()).post {
                    if (_isPlaying) {
                        playerEventsListener?.onPeriodicTimeObserverUpdate(getCurrentSeconds())
                    }
                }
            }
        }, 0, 10000)
    }

    /**
     * Stamps the state and time before updating the UI, because the delayed IDLE check depends on
     * them. It works through requireView, so it must run while the view exists.
     */
    internal fun updatePlayerState(playWhenReady: Boolean, playbackState: Int) {
        lastPlayerStateChangedTimestamp = Date()
        lastPlayerStateChanged = playbackState

        val breadcrumb = Breadcrumb()
        breadcrumb.setMessage("LOG:WiserPlayerFragment.updatePlayerState")
        breadcrumb.setData("playbackState", "${getPlayerStateName(playWhenReady, playbackState)} - ${getPlayerStateMessage(playWhenReady, playbackState)}")
        Sentry.addBreadcrumb(breadcrumb)

        // While playing, a spinner still showing is taken as out of date: the overlay is cleared
        // and the controller turned on, whatever the state. This branch runs only while that
        // spinner is visible, so the state cases below run otherwise.
        if(_isPlaying && requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<ProgressBar>(R.id.exo_buffering) != null && requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<ProgressBar>(R.id.exo_buffering)?.visibility == View.VISIBLE){
            requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<ProgressBar>(R.id.exo_buffering)?.visibility = View.GONE

            requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.txt_message)?.setEnabled(false)
            requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.txt_message)?.text = ""
            requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.txt_message)?.visibility = View.GONE

            requireView().findViewById<PlayerView>(R.id.playerView)?.useController = true
            requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.exo_error_message)?.visibility = View.GONE
        } else {
            // IDLE and BUFFERING both show "Loading" with the spinner. ENDED and READY hide the
            // spinner and show the controller. Only IDLE turns the controller off and sets the
            // delayed retry check.
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.txt_message)?.setEnabled(false)
                    requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.txt_message)?.text = getPlayerStateMessage(playWhenReady, playbackState)
                    requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.txt_message)?.visibility = View.VISIBLE

                    requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<ProgressBar>(R.id.exo_buffering)?.visibility = View.VISIBLE

                    requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.exo_error_message)?.visibility = View.GONE
                }
                Player.STATE_ENDED -> {
                    requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.txt_message)?.setEnabled(false)
                    requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.txt_message)?.text = getPlayerStateMessage(playWhenReady, playbackState)
                    requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.txt_message)?.visibility = View.VISIBLE

                    requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<ProgressBar>(R.id.exo_buffering)?.visibility = View.GONE

                    requireView().findViewById<PlayerView>(R.id.playerView)?.useController = true
                    requireView().findViewById<PlayerView>(R.id.playerView)?.showController()

                    requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.exo_error_message)?.visibility = View.GONE
                }
                Player.STATE_IDLE -> {
                    requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.txt_message)?.setEnabled(false)
                    requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.txt_message)?.text = getPlayerStateMessage(playWhenReady, playbackState)
                    requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.txt_message)?.visibility = View.VISIBLE

                    requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<ProgressBar>(R.id.exo_buffering)?.visibility = View.VISIBLE

                    requireView().findViewById<PlayerView>(R.id.playerView)?.useController = false
                    requireView().findViewById<PlayerView>(R.id.playerView)?.hideController()

                    // After 3500 ms the retry text appears only if the view still exists, the last
                    // state is still IDLE, and 3000 ms or more have passed since it. For example,
                    // IDLE at 0 ms with no later change gives 3500 ≥ 3000, so it shows. A
                    // BUFFERING at 1000 ms stops it. A second IDLE at 1000 ms makes this check see
                    // 2500 and skip, while the second one's check shows it at 4500.
                    Handler().postDelayed(Runnable {
                        if (view?.findViewById<PlayerView>(R.id.playerView) == null) return@Runnable
                        if (lastPlayerStateChangedTimestamp != null) {
                            val diff = Date().time - lastPlayerStateChangedTimestamp!!.time
                            if (lastPlayerStateChanged == Player.STATE_IDLE && diff >= 3000) {
                                requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.txt_message)?.setEnabled(true)

                                // The failure text is picked by the device language code, with
                                // English for any language other than "pt" and "es". The message
                                // is also enabled, which lets the tap handler in onCreateView
                                // retry.
                                requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.txt_message)?.text = when (Locale.getDefault().language) {
                                    "pt" -> "Ocorreu uma falha na sua conexão de internet, toque para tentar novamente."
                                    "es" -> "Falla en la conexión de internet. Toca para intentar otra vez."
                                    else -> {
                                         "Your internet connection has failed, tap to try again."
                                    }
                                }
                                requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.txt_message)?.visibility = View.VISIBLE
                                requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<ProgressBar>(R.id.exo_buffering)?.visibility = View.GONE

                                val breadcrumb = Breadcrumb()
                                breadcrumb.setMessage("LOG:WiserPlayerFragment.updatePlayerState.Handler().postDelayed")
                                requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.txt_message)?.text?.let {
                                    breadcrumb.setData("playbackState", it)
                                }
                                Sentry.addBreadcrumb(breadcrumb)
                            }
                        }
                    }, 3500)
                }
                Player.STATE_READY -> {
                    requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.txt_message)?.setEnabled(false)
                    requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.txt_message)?.text = ""
                    requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.txt_message)?.visibility = View.GONE

                    requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<ProgressBar>(R.id.exo_buffering)?.visibility = View.GONE

                    requireView().findViewById<PlayerView>(R.id.playerView)?.useController = true
                    requireView().findViewById<PlayerView>(R.id.playerView)?.showController()

                    requireView().findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.exo_error_message)?.visibility = View.GONE
                }
            }

        }
    }

    /**
     * Gives a state label for breadcrumbs; READY is split by playWhenReady into playing and
     * paused, and unknown values keep their number.
     */
    private fun getPlayerStateName(playWhenReady: Boolean, playbackState: Int): String {
        when (playbackState) {
            Player.STATE_IDLE ->
                return "STATE_IDLE"
            Player.STATE_BUFFERING ->
                return "STATE_BUFFERING"
            Player.STATE_READY ->
                return if (playWhenReady) "STATE_READY-Playing" else "STATE_READY-Paused"
            Player.STATE_ENDED ->
                return "STATE_ENDED"
            else ->
                return "Unknown($playbackState)"
        }
    }

    /**
     * Gives the text shown in txt_message; IDLE and BUFFERING both read "Loading", so the overlay
     * looks the same for both.
     */
    private fun getPlayerStateMessage(playWhenReady: Boolean, playbackState: Int): String {
        when (playbackState) {
            Player.STATE_IDLE, Player.STATE_BUFFERING ->
                return "Loading"
            Player.STATE_READY ->
                return if (playWhenReady) "Playing" else "Paused"
            Player.STATE_ENDED ->
                return "Stopped"
            else ->
                return "Unknown($playbackState)"
        }
    }
}
