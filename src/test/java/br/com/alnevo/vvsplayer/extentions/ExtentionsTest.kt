/*
 * Checks two helpers under Robolectric: fadeIn and fadeOut must leave an AlphaAnimation on the
 * view with fillAfter set, the given or default duration, and alpha going from 0 to 1 or from 1 to
 * 0. buildStackTraceString must put each frame on its own line ending in a newline, and give an
 * empty string for null or no frames.
 */
package br.com.alnevo.vvsplayer.extentions

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Transformation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExtentionsTest {

    private fun alphas(view: View): Pair<Float, Float> {
        val animation = view.animation as AlphaAnimation
        assertTrue(animation.fillAfter)
        val transformation = Transformation()
        // The first getTransformation call fixes the start time at 0, so the call at the duration
        // lands exactly on the end alpha.
        animation.getTransformation(0, transformation)
        val start = transformation.alpha
        animation.getTransformation(animation.duration, transformation)
        return start to transformation.alpha
    }

    @Test
    fun fadeInAndFadeOutAnimateTheAlpha() {
        val view = View(RuntimeEnvironment.getApplication())
        view.fadeIn(400)
        assertEquals(400, view.animation.duration)
        assertEquals(0f to 1f, alphas(view))
        view.fadeOut()
        // With no argument, fadeOut runs for 250 ms.
        assertEquals(250, view.animation.duration)
        assertEquals(1f to 0f, alphas(view))
    }

    @Test
    fun buildStackTraceStringPutsEachFrameOnItsOwnLine() {
        assertEquals("", buildStackTraceString(null))
        assertEquals("", buildStackTraceString(emptyArray()))
        val frames = arrayOf(StackTraceElement("A", "run", "A.kt", 1), StackTraceElement("B", "call", "B.kt", 2))
        assertEquals("A.run(A.kt:1)\nB.call(B.kt:2)\n", buildStackTraceString(frames))
    }
}
