package com.lantator.typepilot

import android.graphics.PointF
import android.view.View
import android.view.ViewGroup
import android.widget.Button

/**
 * Helper class to calculate the intended key based on touch coordinates.
 */
object TouchTargetHelper {
    
    // Maximum distance threshold in pixels for a touch to be considered for a key
    private const val MAX_DISTANCE_THRESHOLD = 500f
    
    /**
     * Finds the nearest key view to the given touch coordinates.
     * @param touchX The x coordinate of the touch
     * @param touchY The y coordinate of the touch
     * @param rootView The root view of the keyboard
     * @return The View that is the nearest key, or null if no key is within threshold
     */
    fun findNearestKey(touchX: Float, touchY: Float, rootView: View): View? {
        // Find all clickable, visible keys in the keyboard view hierarchy
        val keys = getAllKeyViews(rootView)

        var nearestKey: View? = null
        // Starting at Float.MAX_VALUE lets the first key inside the threshold win. If no key
        // center is closer than 500 px, null is returned.
        var minDistance = Float.MAX_VALUE

        for (key in keys) {
            val keyCenter = getKeyCenter(key)
            val distance = calculateDistance(touchX, touchY, keyCenter.x, keyCenter.y)

            // The strict less-than keeps the earlier key in traversal order on an exact tie.
            if (distance < minDistance && distance < MAX_DISTANCE_THRESHOLD) {
                minDistance = distance
                nearestKey = key
            }
        }

        return nearestKey
    }
    
    /**
     * Recursively gets all clickable, visible leaf views in the view hierarchy.
     */
    private fun getAllKeyViews(view: View): List<View> {
        val keys = mutableListOf<View>()
        // Only leaves are collected, so a clickable ViewGroup is never a key itself; only its
        // descendants can be.
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                keys.addAll(getAllKeyViews(child))
            }
        } else {
            if (view is Button) {
                // Only include buttons that are clickable and visible
                if (view.isClickable && view.visibility == View.VISIBLE) {
                    keys.add(view)
                    // Returning here keeps a Button from being added a second time by the general
                    // check below.
                    return keys
                }
            }
            // Other clickable, visible leaf views count as keys too
            if (view.isClickable && view.visibility == View.VISIBLE) {
                keys.add(view)
            }
        }
        return keys
    }
    
    /**
     * Calculates the center coordinates of a view on the screen.
     */
    private fun getKeyCenter(view: View): PointF {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        // These are screen coordinates, so touchX and touchY must be screen coordinates as well.
        return PointF(
            location[0] + view.width / 2f,
            location[1] + view.height / 2f
        )
    }
    
    /**
     * Calculates Euclidean distance between two points.
     */
    private fun calculateDistance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val dx = x2 - x1
        val dy = y2 - y1
        return kotlin.math.sqrt(dx * dx + dy * dy)
    }
    
    /**
     * Checks if a touch is within a view's bounds.
     */
    fun isTouchWithinView(touchX: Float, touchY: Float, view: View): Boolean {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val left = location[0]
        val top = location[1]
        val right = left + view.width
        val bottom = top + view.height
        
        // Edges are inclusive. For left 100 and width 50, x from 100 to 150 matches, so two
        // adjacent views can both claim a touch on their shared edge.
        return touchX >= left && touchX <= right && 
               touchY >= top && touchY <= bottom
    }
}
