package com.dx.android;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the ad service's AdLoader (the ad library's core is not in the project): asks the
 * ad server for one ad of a type (1 banner, 3 floating) and holds it: the link, the pictures it
 * fetched, the texts and the picture interval. The server answers
 * {"link":"http://..","images":["url",..],"texts":["..",..],"interval":ms}.
 */
final class AdLoader {
	private String link = "";
	private final ArrayList images = new ArrayList();
	private final ArrayList texts = new ArrayList();
	private long imageInterval = 5000L;

	boolean load(Context context, AdManager adManager, int adType) {
		List params = new ArrayList();
		params.add(new BasicNameValuePair("pkg", context.getPackageName()));
		String body = HttpUtils.postForm(adManager.serverUrl, params, adType, AdManager.useProxy());
		if (body == null) {
			return false;
		}
		try {
			JSONObject ad = new JSONObject(body);
			link = ad.optString("link", "");
			imageInterval = ad.optLong("interval", imageInterval);
			JSONArray t = ad.optJSONArray("texts");
			for (int i = 0; t != null && i < t.length(); i++) {
				texts.add(t.getString(i));
			}
			JSONArray im = ad.optJSONArray("images");
			for (int i = 0; im != null && i < im.length(); i++) {
				Bitmap bitmap = HttpUtils.fetchBitmap(im.getString(i), AdManager.useProxy());
				if (bitmap != null) {
					images.add(bitmap);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return images.size() > 0 || texts.size() > 0;
	}

	String getLink() {
		return link;
	}

	ArrayList getImages() {
		return images;
	}

	ArrayList getTexts() {
		return texts;
	}

	long getImageInterval() {
		return imageInterval;
	}

	void release() {
		for (Object bitmap : images) {
			((Bitmap) bitmap).recycle();
		}
		images.clear();
		texts.clear();
	}
}
