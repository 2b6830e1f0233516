package com.minolio.ecommerce.ui.common

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Touch listener that reports flings as swipes in the direction of their larger axis. It only
 * watches the touches: the view still receives every event.
 */
open class OnSwipeTouchListener : View.OnTouchListener {

    // Built on the first touch, from the touched view's context.
    private var gestureDetector: GestureDetector? = null

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val detector = gestureDetector
            ?: GestureDetector(view.context, SwipeGestureListener()).also { gestureDetector = it }
        detector.onTouchEvent(event)
        return false
    }

    open fun onSwipeUp() {}

    open fun onSwipeDown() {}

    open fun onSwipeLeft() {}

    open fun onSwipeRight() {}

    private inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * A fling shorter than [SWIPE_DISTANCE] px or slower than [SWIPE_VELOCITY] px/s along its
         * axis is no swipe.
         */
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (e1 == null) return false
            val dx = e2.x - e1.x
            val dy = e2.y - e1.y
            if (abs(dx) > abs(dy)) {
                if (abs(dx) < SWIPE_DISTANCE || abs(velocityX) < SWIPE_VELOCITY) return false
                if (dx > 0) onSwipeRight() else onSwipeLeft()
            } else {
                if (abs(dy) < SWIPE_DISTANCE || abs(velocityY) < SWIPE_VELOCITY) return false
                if (dy > 0) onSwipeDown() else onSwipeUp()
            }
            return true
        }
    }

    private companion object {
        const val SWIPE_DISTANCE = 100
        const val SWIPE_VELOCITY = 100
    }
}
