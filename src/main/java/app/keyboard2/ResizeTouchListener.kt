/*
 * Resizes the keyboard overlay by dragging. Touch-down records the starting raw Y and overlay
 * height in shared Refs. Each move recomputes and applies a clamped height and its scale, and lift
 * persists the latest scale to preferences under "keyboard_height_scale".
 */
package app.keyboard2

import android.content.SharedPreferences
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

// A touch listener that allows resizing the keyboard height by dragging a resize handle
class ResizeTouchListener(
    private val startRawY: Ref.FloatRef,
    private val startHeight: Ref.IntRef,
    private val overlayView: FrameLayout,
    private val minHeight: Int,
    private val maxHeight: Int,
    private val density: Float,
    private val scaleHolder: Ref.FloatRef,
    private val prefs: SharedPreferences
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                Log.d("ResizeOverlay", "Drag started")
                startRawY.element = event.rawY
                startHeight.element = overlayView.height

                v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP)
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // Dragging upward lowers rawY and grows the height: starting at rawY 800 with
                // height 600, a move to 700 gives 700 before clamping to minHeight..maxHeight.
                val deltaY = (startRawY.element - event.rawY).toInt()
                val newHeight = (startHeight.element + deltaY).coerceIn(minHeight, maxHeight)

                if (newHeight != overlayView.height) {
                    val params = overlayView.layoutParams
                    params.height = newHeight
                    overlayView.layoutParams = params
                    overlayView.requestLayout()
                    // Scale is relative to a 240 dp base; at density 2 a height of 720 px gives
                    // 720 / 480 = 1.5.
                    scaleHolder.element = newHeight.toFloat() / (240 * density)
                }
                return true
            }

            MotionEvent.ACTION_UP -> {
                Log.d("ResizeOverlay", "Drag ended - final height: ${overlayView.height} (scale: ${scaleHolder.element})")
                // Saves the scale from the last applied move; a tap without movement saves
                // whatever scaleHolder already held.
                prefs.edit().putFloat("keyboard_height_scale", scaleHolder.element).apply()
                v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP)
                return true
            }
        }
        // Other actions, including ACTION_CANCEL, are not consumed and save nothing.
        return false
    }
}
