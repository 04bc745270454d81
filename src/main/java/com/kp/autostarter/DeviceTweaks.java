package com.kp.autostarter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

/**
 * Device settings tweaks that need the WRITE_SECURE_SETTINGS permission. Writes are guarded by
 * checkSelfPermission, so without the permission these are no-ops.
 */
final class DeviceTweaks {

    private DeviceTweaks() {}

    private static final String TAG = "DeviceTweaks";

    /** Samsung's Edge panel switch: 0 = off. */
    private static final String SAMSUNG_EDGE_ENABLE = "edge_enable";

    /**
     * This is checked again before every write, so callers don't need to check it first.
     */
    static boolean canWriteSecureSettings(Context context) {
        return context.checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Turns the Edge panel off (no-op if already off or the setting is absent). */
    static void hideSamsungEdgePanel(Context context) {
        if (!canWriteSecureSettings(context)) return;
        ContentResolver resolver = context.getContentResolver();
        try {
            // A missing setting defaults to 0, which counts as off, so nothing is written for it.
            int current = Settings.Secure.getInt(resolver, SAMSUNG_EDGE_ENABLE, 0);
            if (current != 0) {
                Settings.Secure.putInt(resolver, SAMSUNG_EDGE_ENABLE, 0);
                Log.d(TAG, "Samsung Edge panel turned off");
            }
        } catch (Exception e) {
            // Failures are only logged; the caller gets no result either way.
            Log.w(TAG, "Could not turn off the Edge panel: " + e.getMessage());
        }
    }

}
