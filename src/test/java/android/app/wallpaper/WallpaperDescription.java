package android.app.wallpaper;

/**
 * Stands in for the host's android.app.wallpaper.WallpaperDescription (API 36), which Robolectric
 * 4.18.1's ShadowWallpaperManager names in its members; the SDK 35 jar lacks it, so without it
 * WallpaperManager can't be shadowed in the tests.
 */
public final class WallpaperDescription {
}
