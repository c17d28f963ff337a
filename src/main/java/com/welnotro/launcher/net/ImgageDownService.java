/*
 * Loads images from URLs into Drawables, with a soft-reference cache per instance. loaDrawable
 * returns a cached Drawable at once; otherwise it returns null, fetches on a new thread, caches
 * the result and passes it to the callback on that thread.
 */
package com.welnotro.launcher.net;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImgageDownService {
	public static boolean isNetworld = true;// 联网放回值
	public int ConnectNetNum = -1;// 联网次数
	public Handler mHandler;

	public ImgageDownService() {

	}

	public Drawable loaDrawable(final String imgURL,
			final ImgeCallBack iCallBack) {
		Log.d("mxt",imgURL);
		Drawable cached;
		// Lookups and inserts lock the map because worker threads write it while callers read it;
		// a cleared soft reference counts as a miss.
		synchronized (imgCache) {
			SoftReference<Drawable> ref = imgCache.get(imgURL);
			cached = ref != null ? ref.get() : null;
		}
		if (cached != null) {
			return cached;
		} else {
			new Thread() {
				@Override
				public void run() {
					super.run();
					Drawable imgDrawable = loadDrawableFromURL(imgURL);
					if (imgDrawable != null) {
						synchronized (imgCache) {
							imgCache.put(imgURL, new SoftReference<Drawable>(
									imgDrawable));
						}
						iCallBack.imageLoad(imgDrawable);

					} else {
						// ConnectNetNum starts at -1 and is shared by every URL on this instance,
						// so after failures up to four further attempts start (at -1, 0, 1, 2)
						// before it resets to -1.
						if (ConnectNetNum < 3) {
							ConnectNetNum++;
							loaDrawable(imgURL, iCallBack);
						} else {
							ConnectNetNum = -1;
						}

					}

				}
			}.start();

		}

		return null;
	}

	public HashMap<String, SoftReference<Drawable>> imgCache = new HashMap<String, SoftReference<Drawable>>();

	/**
	 * Returns null on any exception; the response body is decoded whatever the status code.
	 */
	public static Drawable loadDrawableFromURL(String imgURL) {
		try {
			Log.d("mxt","进来了：loadDrawableFromURL"+imgURL);
			Drawable imgDrawable = null;
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(imgURL);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			httpResponse.getStatusLine().getStatusCode();
			HttpEntity mentity = httpResponse.getEntity();
			imgDrawable = Drawable.createFromStream(mentity.getContent(),
					"loadimage");
			Log.d("mxt","返回的loadDrawableFromURL"+imgDrawable);
			return imgDrawable;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	public interface ImgeCallBack {

		public void imageLoad(Drawable imgeDrawable);

	}

}
