package android.app.wallpaper

/**
 * Test-only: Robolectric 4.18's ShadowWallpaperManager names this Android 16 class in its methods,
 * and the SDK 35 android-all jar lacks it, so WallpaperManager could not load in tests at all.
 */
class WallpaperDescription
