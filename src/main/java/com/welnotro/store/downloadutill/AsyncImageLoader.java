/*
 * Fetches bitmaps by URL in three tiers: a soft-reference memory map, then a PNG file under
 * Constant.otherCache named by the URL's hash, then an HTTP download on a new thread. A hit in
 * either cache is returned directly. On a miss, loadDrawable returns null and later hands the
 * downloaded bitmap to the callback on the main thread, storing it in whichever caches the flags
 * enable.
 */
package com.welnotro.store.downloadutill;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * 异步加载图片: 有缓存时直接返回, 否则后台下载后回调
 */
public class AsyncImageLoader {

	public interface ImageCallback {
		public void imageLoaded(Bitmap bitmap);
	}

	/**
	 * Soft references let the VM reclaim bitmaps under memory pressure, and a cleared entry counts
	 * as a miss. The map is guarded by synchronizing on itself because download threads write to
	 * it.
	 */
	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * @param memCache 1: 图片留在内存缓存
	 * @param fileCache 1: 图片存入Constant.otherCache并从那里读
	 * @return 已缓存的图片, 没有时为null
	 */
	public Bitmap loadDrawable(final String url, final ImageCallback callback, final int memCache, final int fileCache) {
		if (url == null) {
			return null;
		}
		synchronized (imageCache) {
			SoftReference<Bitmap> ref = imageCache.get(url);
			if (ref != null && ref.get() != null) {
				return ref.get();
			}
		}
		// The file name comes from String.hashCode, which can be negative (for example
		// "-1234567.png"), so two URLs with equal hashes share one file.
		final File file = new File(Constant.otherCache, String.valueOf(url.hashCode()) + ".png");
		if (fileCache == 1 && file.exists()) {
			Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
			// A file that does not decode falls through to a fresh download.
			if (b != null) {
				return b;
			}
		}
		new Thread() {
			public void run() {
				final Bitmap bitmap = load(url);
				// On a failed download the callback is never called, so the view keeps its
				// placeholder.
				if (bitmap == null) {
					return;
				}
				if (memCache == 1) {
					synchronized (imageCache) {
						imageCache.put(url, new SoftReference<Bitmap>(bitmap));
					}
				}
				if (fileCache == 1) {
					try {
						// This creates the cache folder if it is missing. Write failures are only
						// logged, and the bitmap is still delivered.
						file.getParentFile().mkdirs();
						FileOutputStream out = new FileOutputStream(file);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The callback is posted to the main looper so that it may touch views.
				handler.post(new Runnable() {
					public void run() {
						callback.imageLoaded(bitmap);
					}
				});
			}
		}.start();
		return null;
	}

	private static Bitmap load(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			InputStream is = conn.getInputStream();
			Bitmap b = BitmapFactory.decodeStream(is);
			is.close();
			return b;
		} catch (Exception e) {
			// Any failure, including a body that does not decode, yields null.
			return null;
		}
	}
}
