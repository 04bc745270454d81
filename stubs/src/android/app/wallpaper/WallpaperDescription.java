// Stand-in for an Android 16 class that Robolectric 4.18.1's ShadowWallpaperManager names in its
// fields and methods. The SDK 35 host that the tests run on lacks it, and without it no
// WallpaperManager call can run there. Nothing constructs or reads it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
