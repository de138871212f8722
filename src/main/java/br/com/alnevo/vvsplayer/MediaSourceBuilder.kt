/*
 * Builds the ExoPlayer MediaSource for a video URI, choosing between a stored download and the
 * network. build first asks the download tracker for a request that matches the URI. Only when the
 * device reports no usable network and such a request exists does it play the local copy.
 * Otherwise it infers the stream type from the URI and creates a DASH, SmoothStreaming, HLS or
 * progressive source. All sources share one data source factory, taken from the application when
 * the builder is constructed, and each path leaves a Sentry breadcrumb.
 */
package br.com.alnevo.vvsplayer

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.webkit.MimeTypeMap

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.Util

import io.sentry.core.Breadcrumb
import io.sentry.core.Sentry

class MediaSourceBuilder(private val _context: Context) {

    private val TAG = "MediaSourceBuilder"

    fun build(videoUriString: String?): MediaSource {
        val parsedVideoUri = Uri.parse(videoUriString)
        val networkAvailable = isNetworkAvailable()
        // The request is looked up even when online, but it is used only on the offline path.
        var downloadRequest = VvsPlayerApplication.getInstance().getDownloadTracker()
            .getDownloadRequest(parsedVideoUri)

        // Offline with a stored download: play from the local copy
        if (!networkAvailable && downloadRequest != null) {
            val breadcrumb = Breadcrumb()
            breadcrumb.message =
                "LOG:WiserPlayerFragment.MediaSourceBuilder"
            if (videoUriString != null) {
                breadcrumb.setData("videoUri", videoUriString.substringBefore("?"))
            }
            breadcrumb.setData("sourceFrom", "Local")
            Sentry.addBreadcrumb(breadcrumb)
            // DownloadHelper.createMediaSource has no extractors, so a progressive copy could not be read.
            return DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(downloadRequest.toMediaItem())
        }

        val mediaExtension = MimeTypeMap.getFileExtensionFromUrl(parsedVideoUri.toString())

        val breadcrumb = Breadcrumb()
        breadcrumb.message =
            "LOG:WiserPlayerFragment.MediaSourceBuilder"
        if (videoUriString != null) {
            breadcrumb.setData("videoUri", videoUriString.substringBefore("?"))
            // The same stripped URI is also stored Base64-encoded. The DEFAULT flag wraps long
            // output and appends a trailing newline.
            breadcrumb.setData(
                "videoUriEncoded",
                Base64.encodeToString(videoUriString.substringBefore("?").toByteArray(Charsets.UTF_8), Base64.DEFAULT)
            )
        }
        breadcrumb.setData("sourceFrom", "Remote")
        Sentry.addBreadcrumb(breadcrumb)

        return createLeafMediaSource(parsedVideoUri, mediaExtension)
    }

    /**
     * The type comes from the URI together with the extension taken from the URL; for example, a
     * URL ending in .mpd infers TYPE_DASH. Any type outside the four handled cases throws
     * IllegalStateException.
     */
    private fun createLeafMediaSource(uri: Uri, extension: String) =
        when (val type = Util.inferContentType(uri, extension)) {
            C.TYPE_DASH -> DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
            C.TYPE_SS -> SsMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
            C.TYPE_HLS -> {
                HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
            }
            C.TYPE_OTHER -> ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
            else -> throw IllegalStateException("Unsupported type: $type")
        }

    /**
     * Initialized once at construction and reused by every source the builder creates.
     */
    var dataSourceFactory: DataSource.Factory = buildDataSourceFactory()
        private set

    private fun buildDataSourceFactory(): DataSource.Factory {
        return VvsPlayerApplication.getInstance().buildDataSourceFactory()
    }

    /**
     * Returns false when there is no context. On Android Q and later, it returns true only if the
     * active network has a cellular, Wi-Fi or Ethernet transport; no active network or any other
     * transport gives false. It checks only the transport, not whether internet access has been
     * validated. Older releases rely on activeNetworkInfo.isConnected.
     */
    private fun isNetworkAvailable(): Boolean {
        val context = VvsPlayerApplication.getContext() ?: return false
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val network = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false

            when {
                network.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> return true
                network.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> return true
                network.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> return true
            }

        } else {
            val activeNetwork = connectivityManager.activeNetworkInfo
            if (activeNetwork != null) {
                if (activeNetwork.isConnected) return true
            }
        }
        return false
    }
}
