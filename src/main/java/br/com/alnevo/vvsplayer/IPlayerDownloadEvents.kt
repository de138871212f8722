/*
 * Defines the callbacks for download outcomes. The three-argument failure callback forwards to the
 * deprecated two-argument one by default, so an implementer that overrides only the old method
 * still receives every failure.
 */
package br.com.alnevo.vvsplayer

interface IPlayerDownloadEvents {

    fun onDownloadCompleted(mediaId: String)

    @Deprecated(
        message = "Metodo desatualizado",
        replaceWith = ReplaceWith("IPlayerDownloadEvents.onDownloadFailure(mediaId: String,failureReason: Int, failureMessage: String)")
    )
    fun onDownloadFailure(mediaId: String, failureReason: Int) {
        // No-op by default
    }

    fun onDownloadFailure(mediaId: String, failureReason: Int, failureMessage: String) {
        onDownloadFailure(mediaId, failureReason)
    }

    fun onDownloadRemoved(mediaId: String)
}
