package com.kp.autostarter;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

/**
 * Sets the brand background as the home and lock screen wallpaper, once per LOCK_ART_VERSION.
 */
final class BrandWallpaper {

    private BrandWallpaper() {}

    private static final String TAG = "BrandWallpaper";
    private static final String PREFS = "launcher_prefs";
    private static final String KEY_LOCK_VERSION = "lock_wallpaper_version";
    /** Raise to set the wallpaper again on devices that already applied an older version. */
    private static final int LOCK_ART_VERSION = 2;

    /**
     * Sets home + lock wallpaper on a background thread unless this LOCK_ART_VERSION was already
     * applied. The version is recorded only after a successful write, so a failed attempt is
     * tried again on a later call.
     */
    static void applyOnceToLockScreen(Context context) {
        // The thread keeps only the application context, so an Activity passed in is not held
        // while the wallpaper is decoded and written.
        Context app = context.getApplicationContext();
        SharedPreferences prefs = prefs(app);
        // A missing key reads as 0, so a fresh install always goes ahead. This check runs before
        // the thread starts, so calls made before the first write finishes each start another
        // attempt.
        if (prefs.getInt(KEY_LOCK_VERSION, 0) >= LOCK_ART_VERSION) return;

        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeResource(app.getResources(), R.drawable.screensaver_background);
                // One call sets both the home (FLAG_SYSTEM) and the lock (FLAG_LOCK) wallpaper.
                int wallpaperId = WallpaperManager.getInstance(app)
                        .setBitmap(bitmap, null, true,
                                WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);
                prefs.edit().putInt(KEY_LOCK_VERSION, LOCK_ART_VERSION).apply();
                Log.d(TAG, "Home and lock screen wallpaper set (version " + LOCK_ART_VERSION
                        + ", id " + wallpaperId + ")");
            } catch (Exception e) {
                Log.e(TAG, "Could not set wallpaper: " + e.getMessage());
            } finally {
                // Runs on success and on failure alike, freeing the decoded pixels once the
                // wallpaper call is done; the null check covers a decode that returned nothing.
                if (bitmap != null) bitmap.recycle();
            }
        }).start();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
