/*
 * Download callback that puts a non-null bitmap into the ImageView it was built with and leaves
 * the view unchanged for null. The Context argument is not kept.
 */
package com.welnotro.store.downloadutill;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 图片下载完后显示到ImageView
 */
public class CallBackImpl implements AsyncImageLoader.ImageCallback {

	private ImageView imageView;

	public CallBackImpl(ImageView imageView, Context context) {
		this.imageView = imageView;
	}

	@Override
	public void imageLoaded(Bitmap bitmap) {
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
