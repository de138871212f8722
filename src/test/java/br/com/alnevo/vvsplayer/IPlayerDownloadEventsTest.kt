/*
 * Checks a listener that overrides only the deprecated two-argument onDownloadFailure. Calling the
 * overload that also takes a message must still reach that override, with the same id and reason.
 */
package br.com.alnevo.vvsplayer

import org.junit.Assert.assertEquals
import org.junit.Test

class IPlayerDownloadEventsTest {

    @Test
    fun failureWithMessageReachesAnImplementerOfTheDeprecatedOverload() {
        val failures = mutableListOf<Pair<String, Int>>()
        val listener = object : IPlayerDownloadEvents {
            override fun onDownloadCompleted(mediaId: String) {}
            override fun onDownloadRemoved(mediaId: String) {}
            @Deprecated("Metodo desatualizado")
            override fun onDownloadFailure(mediaId: String, failureReason: Int) { failures.add(mediaId to failureReason) }
        }
        listener.onDownloadFailure("a", 1, "Falha durante o download")
        assertEquals(listOf("a" to 1), failures)
    }
}
