/*
 * Plays the system key-click sound effect, gated by a sound_enabled flag kept in the
 * keyboard_prefs shared preferences. Call initialize first: until then no context or AudioManager
 * is held, so playClick plays nothing.
 */
package com.lantator.typepilot

import android.content.Context
import android.media.AudioManager
import java.lang.ref.WeakReference

object SoundEngine {

    private var enabledFlag = true
    private var contextRef: WeakReference<Context>? = null

    fun isEnabled(): Boolean {
        // Reads preferences on every call; with no live context (never initialized, or context
        // collected) it falls back to true.
        return contextRef?.get()?.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE)?.getBoolean("sound_enabled", true) ?: true
    }

    fun setEnabled(value: Boolean) {
        enabledFlag = value
        // Dropped silently when the weak context is gone, so the setting is not saved.
        contextRef?.get()?.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE)?.edit()?.putBoolean("sound_enabled", value)?.apply()
    }

    private var audioManager: AudioManager? = null

    fun initialize(ctx: Context) {
        contextRef = WeakReference(ctx)
        audioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    }

    fun playClick() {
        if (!isEnabled()) return
        audioManager?.playSoundEffect(AudioManager.FX_KEY_CLICK, 1.0f)
    }

    /** Ignores KeyType and plays the same click sound. */
    fun playClick(keyType: com.lantator.typepilot.HapticEngine.KeyType) {
        playClick()
    }

}
