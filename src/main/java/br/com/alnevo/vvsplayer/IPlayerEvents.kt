/*
 * Callback contract for player errors, lifecycle changes and playback-progress updates, several of
 * which carry an integer seconds value.
 */
package br.com.alnevo.vvsplayer

interface IPlayerEvents {

    fun onPlayerError(errorMessage: String, errorStackTrace: String)

    fun onIsPlayingChanged(isPlaying: Boolean, seconds: Int)

    fun onPlayerComplete()

    fun onHttpStatusCodeError(code: Int)

    fun onPlayerBeforeRelease(seconds: Int)

    fun onPlayerDismiss()

    fun onPlayerReachedTime(seconds : Int)

    fun onPeriodicTimeObserverUpdate(seconds : Int)
}
