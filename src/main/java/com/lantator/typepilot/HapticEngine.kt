/*
 * Maps each keyboard key type to a one-shot vibration and plays it on a key press. trigger stores
 * a weak reference to the caller's context first, because the enabled check reads the
 * "haptics_enabled" preference through it; with no live context haptics count as off.
 */
package com.lantator.typepilot

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

object HapticEngine {
    private var contextRef: java.lang.ref.WeakReference<Context>? = null

    // Dynamic property to check if haptics are enabled
    var isKeyboardHapticsEnabled: Boolean = true
        get() {
            // The getter reads only the preference, never the backing field, so a cleared
            // reference or an unset key yields false.
            val context = contextRef?.get() ?: return false
            val prefs = context.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE) ?: return false
            return prefs.getBoolean("haptics_enabled", false) // Default to false
        }
        set(value) {
            field = value
            // Without a live context only the field changes, which the getter does not read.
            contextRef?.get()?.let { context ->
                context.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE)?.edit()?.putBoolean("haptics_enabled", value)?.apply()
            }
        }

    enum class KeyType {
        LETTER, SPACE, ENTER, BACKSPACE, SHIFT, NUMBER, SYMBOL, COMMA_PERIOD
    }

    fun trigger(ctx: Context, keyType: KeyType, forceEnabled: Boolean = false) {
        // Update context reference for SharedPreferences access
        contextRef = java.lang.ref.WeakReference(ctx)
        
        // forceEnabled skips the preference check, so feedback can play while haptics are off.
        if (!forceEnabled && !isKeyboardHapticsEnabled) return
        
        val vibrator = ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (!vibrator.hasVibrator()) return

        val effect = createEffect(keyType)
        effect?.let { vibrator.vibrate(it) }
    }

    private fun createEffect(keyType: KeyType): VibrationEffect? {
        return when (keyType) {
            // Each pair is duration in milliseconds and amplitude from 1 to 255; a letter vibrates
            // for 10 ms at amplitude 70.
            KeyType.LETTER -> VibrationEffect.createOneShot(10, 70)
            KeyType.SPACE -> VibrationEffect.createOneShot(18, 100)
            KeyType.ENTER -> VibrationEffect.createOneShot(25, 120)
            KeyType.BACKSPACE -> VibrationEffect.createOneShot(15, 130)
            KeyType.SHIFT -> VibrationEffect.createOneShot(12, 85)
            KeyType.NUMBER -> VibrationEffect.createOneShot(10, 75)
            KeyType.SYMBOL -> VibrationEffect.createOneShot(10, 75)
            KeyType.COMMA_PERIOD -> VibrationEffect.createOneShot(12, 90)
        }
    }
}
