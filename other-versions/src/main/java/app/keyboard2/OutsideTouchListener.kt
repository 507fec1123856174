/*
 * Redirects a touch-down that misses every visible candidate view to the closest view under
 * rootView. A hit inside a visible candidate is left unconsumed so that view handles it. Otherwise
 * the nearest descendant by centre distance is reported to the KeyboardController and clicked, and
 * the event is consumed.
 */
package app.keyboard2

import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import kotlin.math.sqrt

class OutsideTouchListener(
    private val candidates: ArrayList<View>,
    private val rootView: View,
    private val callback: KeyboardController
) : View.OnTouchListener {
    override fun onTouch(v: View, ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val x = ev.rawX
            val y = ev.rawY

            // 1. Direct Check: Is finger inside any known candidate immediately?
            for (view in candidates) {
                if (view.visibility == View.VISIBLE) {
                    val loc = IntArray(2)
                    view.getLocationOnScreen(loc)
                    // Raw screen coordinates are compared with on-screen bounds, edges inclusive;
                    // a view at x 100 with width 50 accepts x from 100 to 150.
                    if (x >= loc[0] && x <= loc[0] + view.width && y >= loc[1] && y <= loc[1] + view.height) {
                        // Hit a candidate directly! Let it handle the click.
                        return false
                    }
                }
            }

            // 2. Unified Nearest Neighbor Backup fallback if missed
            var nearestView: View? = null
            var minDistance = Float.MAX_VALUE

            for (view in rootView.allDescendants()) {
                val loc = IntArray(2)
                view.getLocationOnScreen(loc)
                val centerPt = PointF(loc[0] + view.width/2f, loc[1] + view.height/2f)
                val distance = sqrt(((centerPt.x - x) * (centerPt.x - x) + (centerPt.y - y) * (centerPt.y - y)).toDouble()).toFloat()

                // Only views whose centre lies under 500 px away qualify, and the strict
                // comparison keeps the earlier view on ties.
                if (distance < minDistance && distance < 500f) {
                    minDistance = distance
                    nearestView = view
                }
            }

            if (nearestView != null) {
                callback.onKeyPressed(nearestView)
                nearestView.performClick()
                return true
            }
        }
        return false
    }
}
