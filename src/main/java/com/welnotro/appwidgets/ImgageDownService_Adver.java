/*
 * Returns a cached bitmap for an image URL or, on a miss, downloads it on a new thread and hands
 * it to a callback. Decoded bitmaps are kept in a map of soft references, guarded by synchronizing
 * on the map, so the garbage collector may drop them and a later call then downloads the image
 * again.
 */
package com.welnotro.appwidgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImgageDownService_Adver {

	public static boolean isNetworld = true;
	public Handler mHandler;
	public int ConnectNetNum = -1;
	public HashMap<String, SoftReference<Bitmap>> imgCache = new HashMap<String, SoftReference<Bitmap>>();// 用SoftReference软引用缓存图片

	/**
	 * 
	 * @param imgURL
	 *            文件的url地址
	 * @param iCallBack
	 *            图片下载完成后的回调
	 * @return 缓存中的图片，没有缓存时返回null并在后台下载
	 */
	public Bitmap loaDrawable(final String imgURL, final ImgeCallBack_Adver iCallBack) {
		Log.d("mxt", imgURL);
		synchronized (imgCache) {
			if (imgCache.containsKey(imgURL) && imgCache.get(imgURL).get() != null) {
				return imgCache.get(imgURL).get();// 读取缓存的图片
			}
		}
		// The callback runs on this worker thread. All failures share one per-instance counter:
		// starting at -1, it allows four further attempts, each on a new thread, and then resets
		// to -1.
		new Thread() {
			@Override
			public void run() {
				super.run();
				Bitmap imgBitmap = loadDrawableFromURL(imgURL);
				if (imgBitmap != null) {
					synchronized (imgCache) {
						imgCache.put(imgURL, new SoftReference<Bitmap>(
								imgBitmap));
					}
					iCallBack.imageLoad(imgBitmap);
				} else if (ConnectNetNum < 3) {
					// 下载失败则重试
					ConnectNetNum++;
					loaDrawable(imgURL, iCallBack);
				} else {
					ConnectNetNum = -1;
				}
			}
		}.start();
		return null;
	}

	/**
	 * 请求网络图片
	 * 
	 */
	public static Bitmap loadDrawableFromURL(String imgURL) {
		Bitmap bitmap;
		try {
			Log.d("mxt", "进来了：loadDrawableFromURL" + imgURL);
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(imgURL);
			HttpResponse response = client.execute(get);
			response.getStatusLine().getStatusCode();
			InputStream inStream = response.getEntity().getContent();
			// A stream that cannot be decoded gives null here, so the size log throws and the
			// catch returns null; any network error ends the same way.
			bitmap = BitmapFactory
					.decodeStream(inStream);
			Log.d("mxt", "返回的loadDrawableFromURL的图片大小"
					+ bitmap.getHeight() + ":" + bitmap.getWidth());
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	public interface ImgeCallBack_Adver {
		/**
		 * 
		 * @param imge
		 *            拿到图片数据
		 */
		public void imageLoad(Bitmap imge);
	}
}
