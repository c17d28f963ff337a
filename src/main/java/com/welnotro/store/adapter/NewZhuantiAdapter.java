/*
 * Builds the rows of a Zhuanti list, each showing an icon, a name and a bracketed count, using the
 * same recycled-row scheme as the theme list. A row's tag holds its resource id. When a row
 * switches to another id, the old image worker is removed. A missing bitmap is loaded in the
 * background and placed by handleMessage into whichever visible row still carries that id.
 */
package com.welnotro.store.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnotro.launcher.R;
import com.welnotro.store.model.Zhuanti;

import java.util.List;

public class NewZhuantiAdapter extends ZhuantiParentAdapter {

	private Context context;
	private int type;

	public NewZhuantiAdapter(Context context, List<Zhuanti> pkgs,int type) {
		super(context, pkgs);
		this.context=context;
		this.type=type;
	}
	
	public void setListView(AbsListView list) {
		mListView = list;
	}

	@Override
	public View getViewImpl(int pos, View view, ViewGroup p) {
		// -1 marks a new or untagged row, which has no earlier image worker to cancel.
		int lastResId = -1;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.zhuanti_item, null);
		} else {
			Object tag = view.getTag();
			if (tag != null) {
				lastResId = (Integer) tag;
			}
		}
		final Zhuanti res = (Zhuanti) getItem(pos);

		ImageView image = (ImageView) view.findViewById(R.id.zhuanti_image);
		TextView name = (TextView) view.findViewById(R.id.zhuanti_name);
		TextView count = (TextView) view.findViewById(R.id.zhuanti_num);
		
		// A recycled row showing the same id keeps its current icon and starts no new load.
		if (lastResId != res.resourceId) {
			if (lastResId != -1) {
				removeWorker(lastResId);
			}
			Bitmap bitmap = getBitmap(res.resourceId);
			if (bitmap != null) {
				image.setImageBitmap(bitmap);
			} else {
				image.setImageResource(R.drawable.zhuanti_load);
				loadImage(res.resourceId, res.resourceId, res.iconUrl, mImageHandler);
			}
		} else {
			if(res.resourceId>500){
				
			}
		}

		name.setText(res.name);
		// subTotal is shown in parentheses, so 12 displays as (12).
		count.setText("("+res.subTotal+")");
		
		// Written last so the next bind and handleMessage can match this row by resource id.
		view.setTag(res.resourceId);
		return view;
	}

	/**
	 * Only message code 10086 is handled: the bitmap is cached, its worker removed, and the icon
	 * updated only in a visible row still tagged with arg1.
	 */
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 10086:
			int pos = msg.arg1;
			Bitmap icon = (Bitmap) msg.obj;
			addBitmap(pos, icon);
			removeWorker(pos);
			View view = mListView.findViewWithTag(pos);
			if (view != null) {
				ImageView image = (ImageView) view.findViewById(R.id.zhuanti_image);
				image.setImageBitmap(icon);
			}
			break;

		}
	}

	private void loadImage(int pos, int resId, String url, Handler handler) {
		// The loader is stored in mWorkers under the resource id so removeWorker can find it, then
		// run on mWorkerPool.
		ImageLoader loader = new ImageLoader(pos, resId, 0, url, handler);
		mWorkers.put(pos, loader);
		mWorkerPool.execute(loader);
	}

}
