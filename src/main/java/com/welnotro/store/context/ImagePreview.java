/*
 * Full-screen activity that pages through the screenshot URLs left in the static tempStrings, one
 * ImageView per page, and starts at CacheHoder.clickPreview. Each page first shows a loading
 * drawable. It then shows the bitmap from AsyncImageLoader, either at once from the memory cache
 * or later through CallBackImpl. Tapping any page closes the activity. Callers must set
 * tempStrings and clickPreview before starting it.
 */
package com.welnotro.store.context;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.welnotro.launcher.R;
import com.welnotro.store.downloadutill.AsyncImageLoader;
import com.welnotro.store.downloadutill.CacheHoder;
import com.welnotro.store.downloadutill.CallBackImpl;

/**
 * 全屏预览资源的截图, 从点击的那张开始
 */
public class ImagePreview extends Activity {

	/**
	 * This is read once in onCreate, and a null value gives an empty pager.
	 */
	public static String[] tempStrings;
	/**
	 * There is one loader per activity, so its memory cache lives only as long as this screen.
	 */
	private AsyncImageLoader loader = new AsyncImageLoader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before any content view is set, so this call
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);
		final String[] urls = tempStrings == null ? new String[0] : tempStrings;
		ViewPager pager = (ViewPager) findViewById(R.id.pager_show);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the ImageView itself as the page key, so identity is the
				// match.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(ImagePreview.this);
				image.setImageResource(R.drawable.theme_loading);
				image.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
				// memCache 1 and fileCache 0 keep bitmaps in memory only. A non-null return is
				// already cached and is shown at once. A null return means a download has started
				// and the callback sets the image later.
				android.graphics.Bitmap b = loader.loadDrawable(urls[position], new CallBackImpl(image, ImagePreview.this), 1, 0);
				if (b != null) {
					image.setImageBitmap(b);
				}
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Pages are built fresh in each instantiateItem, so a removed view is simply
				// dropped.
				container.removeView((View) object);
			}
		});
		pager.setCurrentItem(CacheHoder.clickPreview);
	}
}
