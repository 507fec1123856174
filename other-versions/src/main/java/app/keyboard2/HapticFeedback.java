/*
 * Plays a short one-shot vibration for a haptic event type, but only when the haptics_enabled flag
 * in keyboard_prefs is true and the device reports a vibrator. Each call also stores the calling
 * service in the shared static contextRef, and PrefToggleListener reads that reference to update
 * the same flag.
 */
package app.keyboard2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.lantator.typepilot.TypePilotService;

import java.lang.ref.WeakReference;

public final class HapticFeedback {
    /**
     * Holds the service passed to the most recent vibrate call, weakly so the service can still be
     * collected. PrefToggleListener mode 3 reads it, so haptics changes reach keyboard_prefs only
     * after vibrate has run at least once.
     */
    public static WeakReference<Context> contextRef;

    public static void vibrate(TypePilotService service, HapticType type) {
        contextRef = new WeakReference<>(service);
        Context context = contextRef.get();
        boolean enabled = false;
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                // A missing context or a missing key leaves haptics off, because the default here
                // is false.
                enabled = sharedPreferences.getBoolean("haptics_enabled", false);
            }
        }
        if (enabled) {
            Object systemService = service.getSystemService(Context.VIBRATOR_SERVICE);
            Vibrator vibrator = systemService instanceof Vibrator ? (Vibrator) systemService : null;
            if (vibrator != null) {
                // A device without vibrator hardware ends the call here without vibrating.
                if (!vibrator.hasVibrator()) {
                    vibrator = null;
                }
                if (vibrator != null) {
                    VibrationEffect effect = null;
                    // Each ordinal maps to a duration in milliseconds and an amplitude; for
                    // example, ordinal 2 gives 25 ms at amplitude 120. An ordinal above 7 reaches
                    // the default branch and throws.
                    switch (type.ordinal()) {
                        case 0:
                            effect = VibrationEffect.createOneShot(10L, 70);
                            break;
                        case 1:
                            effect = VibrationEffect.createOneShot(18L, 100);
                            break;
                        case 2:
                            effect = VibrationEffect.createOneShot(25L, 120);
                            break;
                        case 3:
                            effect = VibrationEffect.createOneShot(15L, 130);
                            break;
                        case 4:
                            effect = VibrationEffect.createOneShot(12L, 85);
                            break;
                        case 5:
                            effect = VibrationEffect.createOneShot(10L, 75);
                            break;
                        case 6:
                            effect = VibrationEffect.createOneShot(10L, 75);
                            break;
                        case 7:
                            effect = VibrationEffect.createOneShot(12L, 90);
                            break;
                        default:
                            throw new androidx.datastore.preferences.protobuf.i1_2(0);
                    }
                    if (effect != null) {
                        vibrator.vibrate(effect);
                    }
                }
            }
        }
    }
}
