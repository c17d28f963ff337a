/*
 * Lets the user pick the app drawer's background from a fixed list of bundled drawable names. A
 * strip of thumbnails shows each name's "_thumb" drawable and marks the one in use, and a tap
 * shows that name's full drawable in the preview. The set button stores the selected name and
 * closes with RESULT_OK. Names are turned into drawables by resource name each time they are
 * shown, so every listed name needs both drawables in this package.
 */
package com.welnotro.launcher.context;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.welnotro.launcher.R;
import com.welnotro.launcher.config.AlmostNexusSettingsHelper;

import java.util.ArrayList;

/**
 * 功能表背景选择：R.array.drawer_wallpapers 列出桌面自带的背景图名称（缩略图为 名称_thumb），
 * 点击缩略图预览，按“设置”保存到设置 setDrawerBg。
 */
public class DrawerWallpaperChooser extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	/**
	 * Names in the order of the string array; positions in the strip and mSelected index this
	 * list.
	 */
	private final ArrayList<String> mNames = new ArrayList<String>();
	private ImageView mImageView;
	/**
	 * The background name read from settings on opening; the strip marks the thumbnail whose name
	 * equals it.
	 */
	private String mUsing;
	private int mSelected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this call comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wallpaper_chooser);
		for (String name : getResources().getStringArray(R.array.drawer_wallpapers)) {
			mNames.add(name);
		}
		mUsing = AlmostNexusSettingsHelper.getDrawerBg(this);
		mImageView = (ImageView) findViewById(R.id.wallpaper);
		@SuppressWarnings("unchecked")
		AdapterView<ListAdapter> thumbs = (AdapterView<ListAdapter>) findViewById(R.id.gallery);
		thumbs.setAdapter(new ThumbAdapter());
		thumbs.setOnItemClickListener(this);
		// indexOf gives -1 when the stored name is not listed, and the first entry is preselected
		// then; the preview and mSelected are set even if the user never taps.
		int using = mNames.indexOf(mUsing);
		onItemClick(thumbs, null, using < 0 ? 0 : using, 0);
		findViewById(R.id.set).setOnClickListener(this);
	}

	private int drawableId(String name) {
		// getIdentifier returns 0 when no drawable of that name exists in this package.
		return getResources().getIdentifier(name, "drawable", getPackageName());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mSelected = position;
		mImageView.setImageResource(drawableId(mNames.get(position)));
	}

	@Override
	public void onClick(View v) {
		AlmostNexusSettingsHelper.setDrawerBg(this, mNames.get(mSelected));
		setResult(RESULT_OK);
		finish();
	}

	private class ThumbAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mNames.size();
		}

		@Override
		public Object getItem(int position) {
			return mNames.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused when given; both the thumbnail and the in-use mark are set
			// every time, so a recycled row never keeps another entry's state.
			View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.wallpaper_item,
					parent, false);
			String name = mNames.get(position);
			((ImageView) view.findViewById(R.id.wallpaper_item_thumb)).setImageResource(drawableId(name + "_thumb"));
			view.findViewById(R.id.wallpaper_item_used).setVisibility(
					name.equals(mUsing) ? View.VISIBLE : View.GONE);
			return view;
		}
	}
}
