/*
 * Manages the app's offline downloads on top of ExoPlayer's download index and DownloadService.
 * add hands the companion's listener to ExoDownloadService, can refuse a second concurrent
 * download, and then passes the request to the application's download tracker. The read methods
 * query the DownloadManager's index directly, while remove and stop requests are sent as intents
 * to ExoDownloadService. The companion holds process-wide state that every instance shares: the
 * download listener and the one-at-a-time flag. Each mutating call leaves a Sentry breadcrumb.
 */
package br.com.alnevo.vvsplayer

import android.net.Uri
import android.webkit.MimeTypeMap

import br.com.alnevo.vvsplayer.exoplayer.ExoDownloadService
import br.com.alnevo.vvsplayer.exoplayer.ExoDownloadTracker
import br.com.alnevo.vvsplayer.models.MediaDownloadedModel

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.util.Util

import io.sentry.core.Breadcrumb
import io.sentry.core.Sentry

import kotlin.jvm.JvmStatic

class MediaDownloadedRepository {

    val TAG = "MediaDownloaded"
    /**
     * Fetched again from the application on every add and kept only as the most recent tracker
     * used.
     */
    private var downloadTracker: ExoDownloadTracker? = null

    companion object {
        private const val FOREGROUND_NOTIFICATION_ID = 2
        private const val CHANNEL_ID = "download_channel"

        /**
         * Copied into ExoDownloadService's listener field by add only while that field is still
         * null, so reassigning this later does not reach the service.
         */
        var PlayerDownloadEventsListener: IPlayerDownloadEvents? = null
        /**
         * When true, add reports a failure instead of starting a download while any indexed
         * download is in the downloading state.
         */
        var AllowOnlyOneDownloadAtaTime: Boolean = true


        /**
         * Chooses a DownloadHelper from the content type inferred from the URI and its file
         * extension; for example, a URL ending in .m3u8 infers TYPE_HLS and goes to forHls. The
         * progressive branch uses neither factory, and any other type throws
         * IllegalStateException.
         */
        @JvmStatic
        fun getDownloadHelper(uri: Uri): DownloadHelper {
            val dataSourceFactory = VvsPlayerApplication.getInstance().buildDataSourceFactory()
            val renderersFactory = DefaultRenderersFactory(VvsPlayerApplication.getContext())
            val type = Util.inferContentType(uri, MimeTypeMap.getFileExtensionFromUrl(uri.toString()))
            return when (type) {
                C.TYPE_DASH -> DownloadHelper.forDash(
                    VvsPlayerApplication.getContext(),
                    uri,
                    dataSourceFactory,
                    renderersFactory
                )
                C.TYPE_SS -> DownloadHelper.forSmoothStreaming(
                    VvsPlayerApplication.getContext(),
                    uri,
                    dataSourceFactory,
                    renderersFactory
                )
                C.TYPE_HLS -> DownloadHelper.forHls(
                    VvsPlayerApplication.getContext(),
                    uri,
                    dataSourceFactory,
                    renderersFactory
                )
                C.TYPE_OTHER -> DownloadHelper.forProgressive(VvsPlayerApplication.getContext(), uri)
                else -> throw IllegalStateException("Unsupported type: $type")
            }
        }

    }

    fun add(uriString: String, extraData: String = "") {
        // The hand-off happens only once, on the first add after a listener is assigned here.
        if ((ExoDownloadService.PlayerDownloadEventsListener == null) && (PlayerDownloadEventsListener != null)) {
            ExoDownloadService.PlayerDownloadEventsListener = PlayerDownloadEventsListener
        }

        // Reject a new download while another one is still running
        if ((ExoDownloadService.PlayerDownloadEventsListener != null) && AllowOnlyOneDownloadAtaTime && IsDownloading()) {
            // The rejected URI string is reported as the media id with reason 0. Because the check
            // requires a listener, the one-at-a-time limit is not applied when no listener is set.
            ExoDownloadService.PlayerDownloadEventsListener?.onDownloadFailure(
                uriString,
                0,
                "Por favor, aguarde o download finalizar para continuar!"
            )
            return
        }
        val uri = Uri.parse(uriString)
        val extension = MimeTypeMap.getFileExtensionFromUrl(uriString)
        val renderersFactory = VvsPlayerApplication.getInstance().buildRenderersFactory(false)

        // The tracker receives the fixed title "Video", the URL's extension, a renderers factory
        // built with false, and extraData unchanged.
        downloadTracker = VvsPlayerApplication.getInstance().getDownloadTracker()
        downloadTracker?.toggleDownload(
            VvsPlayerApplication.getSupportFragmentManager(),
            "Video",
            uri,
            extension,
            renderersFactory,
            extraData
        )

        // Records the parsed URI, the extension and extraData for this request.
        val breadcrumb = Breadcrumb()
        breadcrumb.message =
            "LOG:WiserPlayerFragment.MediaDownloadedRepository.add"
        breadcrumb.setData("uri", uri)
        breadcrumb.setData("extension", extension)
        breadcrumb.setData("extraData", extraData)
        Sentry.addBreadcrumb(breadcrumb)
    }

    /**
     * Walks the index cursor from first to last. An empty index makes moveToFirst return false, so
     * the result is an empty list. With onlyCompleted false, downloads in every state are
     * included.
     */
    fun getAll(onlyCompleted: Boolean = true): ArrayList<MediaDownloadedModel> {
        var list = ArrayList<MediaDownloadedModel>()
        val downloadCursor =
            VvsPlayerApplication.getInstance().getDownloadManager().downloadIndex.getDownloads()

        if (downloadCursor.moveToFirst()) {
            do {
                if (downloadCursor.download.state == Download.STATE_COMPLETED || !onlyCompleted) {
                    list.add(MediaDownloadedModel(downloadCursor.download))
                }
            } while (downloadCursor.moveToNext())
        }
        // Closed only after the loop finishes, so an exception while reading leaves the cursor
        // open.
        downloadCursor.close()

        return list
    }

    /**
     * Reads the whole index on each call. Matching relies on getStateCode returning exactly
     * MediaDownloadedModel.STATE_DOWNLOADING.
     */
    fun IsDownloading(): Boolean {
        return getAll(false).any { it.stateCode == MediaDownloadedModel.STATE_DOWNLOADING }
    }

    /**
     * Returns the index entry whatever its state, so mediaIsDownloaded below is true for queued,
     * stopped or failed entries as well as completed ones.
     */
    fun getById(mediaId: String): MediaDownloadedModel? {
        val dm = VvsPlayerApplication.getInstance().getDownloadManager().downloadIndex.getDownload(mediaId)
        if (dm != null) return MediaDownloadedModel(dm)
        return null
    }

    fun removeById(mediaId: String) {
        // The final false sends the intent without starting the service in the foreground.
        DownloadService.sendRemoveDownload(
            VvsPlayerApplication.getContext(),
            ExoDownloadService::class.java,
            mediaId,
            false
        )

        val breadcrumb = Breadcrumb()
        breadcrumb.message =
            "LOG:WiserPlayerFragment.MediaDownloadedRepository.removeById"
        breadcrumb.setData("mediaId", mediaId)
        Sentry.addBreadcrumb(breadcrumb)
    }

    fun removeAll() {

        // Asks the service to remove every download; as in removeById, the service is not started
        // in the foreground.
        DownloadService.sendRemoveAllDownloads(
            VvsPlayerApplication.getContext(),
            ExoDownloadService::class.java,
            false
        )

        val breadcrumb = Breadcrumb()
        breadcrumb.message =
            "LOG:WiserPlayerFragment.MediaDownloadedRepository.removeAll"
        Sentry.addBreadcrumb(breadcrumb)
    }

    fun mediaIsDownloaded(mediaId: String): Boolean {
        val media = getById(mediaId)
        return media != null
    }

    fun stopById(mediaId: String) {
        // Sets stop reason 1 for this id. In ExoPlayer any non-zero stop reason halts the
        // download, which stays in the index and does not resume until the reason is cleared.
        DownloadService.sendSetStopReason(
            VvsPlayerApplication.getContext(),
            ExoDownloadService::class.java,
            mediaId,
            1,
            false
        )

        val breadcrumb = Breadcrumb()
        breadcrumb.message =
            "LOG:WiserPlayerFragment.MediaDownloadedRepository.stopById"
        breadcrumb.setData("mediaId", mediaId)
        Sentry.addBreadcrumb(breadcrumb)
    }
}
