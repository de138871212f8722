/*
 * Extension functions that fade a view's alpha in (0 to 1) or out (1 to 0) over a default of 250
 * ms.
 */
package br.com.alnevo.vvsplayer.extentions

import android.view.View
import android.view.animation.AlphaAnimation

fun View.fadeIn(durationMillis: Long = 250) {
    val animation = AlphaAnimation(0f, 1f)
    animation.duration = durationMillis
    // fillAfter keeps the final alpha after the animation ends, so a faded-out view stays
    // invisible.
    animation.fillAfter = true
    startAnimation(animation)
}

fun View.fadeOut(durationMillis: Long = 250) {
    val animation = AlphaAnimation(1f, 0f)
    animation.duration = durationMillis
    animation.fillAfter = true
    startAnimation(animation)
}
