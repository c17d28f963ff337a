/*
 * Shows a three-page widget manager. The first page comes from BRWidgetAdapter. The second lists
 * installed widget providers from non-system packages, each with an uninstall button. The third
 * offers one fixed widget package for download while no installed provider belongs to it. onCreate
 * fills both lists, then sets up the sliding cursor, the three tab buttons and a ViewPager. That
 * pager reports Integer.MAX_VALUE pages and maps positions onto the three views by modulo. Tab
 * clicks and page changes share currIndex, offset and bmpW to move the cursor and highlight one
 * button, and onResume rebuilds both lists and refreshes their adapters.
 */
package com.welnotro.appwidgets;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnotro.launcher.R;
import com.welnotro.launcher.common.Downloader;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.store.downloadutill.Constant;
import com.welnotro.store.context.MainTheme;

import java.util.ArrayList;
import java.util.List;

public class WidgetManagerActivity extends Activity {
	private ViewPager mViewPager;
	private List<View> viewsList;
	private ListView listBaoRuan, listSystem, listNotInstall;
	private Button btnMore, btnBaoRuan, btnSystem, btnNotInstall;
	private ImageView cursor;// 动画图片
	private int offset = 0;// 动画图片偏移量
	private int currIndex = 0;// 当前页卡编号
	private int bmpW;// 动画图片宽度

	private WidgetAdapter systemWidgetAdapter;
	private OtherWidgetAdapter otherWidgetAdapter;
	private AppWidgetManager appWidgetManager;
	private PackageManager packageManager;
	/**
	 * Installed providers whose package is not a system app; rebuilt by getUnSystemWidget and read
	 * live by WidgetAdapter.
	 */
	private ArrayList<AppWidgetProviderInfo> unsystemWidget;
	/**
	 * Holds zero or one download offer; it is final so OtherWidgetAdapter always reads the same
	 * list, which is emptied and refilled rather than replaced.
	 */
	private final ArrayList<OtherItem> otherWidget = new ArrayList<OtherItem>();

	private static final String DOWNLOAD_URL = "/download/get/tqt";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widgetmanager_layout);
		appWidgetManager = AppWidgetManager.getInstance(this);
		packageManager = getPackageManager();
		btnMore = (Button) findViewById(R.id.btn_more);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				// Opens MainTheme with the extra "which" set to 2.
				intent.putExtra("which", 2);
				intent.setClass(WidgetManagerActivity.this, MainTheme.class);
				startActivity(intent);
			}
		});
		// The lists must be filled before InitViewPager builds the adapters that read them, and
		// InitImageView must set offset and bmpW before the page listener is created, because its
		// fields read them at construction.
		getUnSystemWidget();
		getOtherWidget();

		InitImageView();
		InitTextView();
		InitViewPager();

	}

	/**
	 * Builds a fresh list holding each installed provider whose package Utilities.isSystemApp
	 * rejects; several providers from one package each become their own row.
	 */
	private void getUnSystemWidget() {
		List<AppWidgetProviderInfo> systemWidget = appWidgetManager
				.getInstalledProviders();
		unsystemWidget = new ArrayList<AppWidgetProviderInfo>();
		for (int i = 0; i < systemWidget.size(); i++) {
			AppWidgetProviderInfo appinfo = systemWidget.get(i);
			if (!Utilities.isSystemApp(packageManager, appinfo.provider.getPackageName())) {
				unsystemWidget.add(appinfo);
			}
		}
	}

	private void getOtherWidget() {
		final Resources res = getResources();
		// The download offer is added only while no installed provider comes from the fixed
		// package.
		if (!isHaveOther())
			otherWidget.add(new OtherItem(res, "天气通插件", R.drawable.ic_weather,
					"sina.mobile.tianqitong.simple"));
	}

	/**
	 * Scans all installed providers and returns true on the first whose package name matches
	 * exactly; an empty provider list gives false.
	 */
	private boolean isHaveOther() {
		List<AppWidgetProviderInfo> systemWidget = appWidgetManager
				.getInstalledProviders();
		for (int i = 0; i < systemWidget.size(); i++) {
			AppWidgetProviderInfo appinfo = systemWidget.get(i);
			if (appinfo.provider.getPackageName().equals(
					"sina.mobile.tianqitong.simple")) {
				return true;
			}
		}
		return false;
	}

	private void InitTextView() {
		btnBaoRuan = (Button) findViewById(R.id.btnbr);
		btnSystem = (Button) findViewById(R.id.btnsystem);
		btnNotInstall = (Button) findViewById(R.id.btnno);

		// Indices 0, 1 and 2 match the order the three lists are added to viewsList.
		btnBaoRuan.setOnClickListener(new MyOnClickListener(0));
		btnSystem.setOnClickListener(new MyOnClickListener(1));
		btnNotInstall.setOnClickListener(new MyOnClickListener(2));
	}

	private void InitViewPager() {
		mViewPager = (ViewPager) findViewById(R.id.vPager);
		viewsList = new ArrayList<View>();
		getLayoutInflater();
		listBaoRuan = new ListView(this);
		BRWidgetAdapter brWidgerAdapter = new BRWidgetAdapter(this,this);
		listBaoRuan.setAdapter(brWidgerAdapter);
		listBaoRuan.setCacheColorHint(Color.TRANSPARENT);

		listSystem = new ListView(this);
		systemWidgetAdapter = new WidgetAdapter();
		listSystem.setAdapter(systemWidgetAdapter);
		listSystem.setCacheColorHint(Color.TRANSPARENT);

		listNotInstall = new ListView(this);
		otherWidgetAdapter = new OtherWidgetAdapter();
		listNotInstall.setAdapter(otherWidgetAdapter);
		listNotInstall.setCacheColorHint(Color.TRANSPARENT);

		viewsList.add(listBaoRuan);
		viewsList.add(listSystem);
		viewsList.add(listNotInstall);

		mViewPager.setAdapter(new MyPagerAdapter(viewsList));
		// Starting at 30 rather than 0 leaves earlier positions to swipe back into; 30 % 3 = 0, so
		// the first list is shown.
		mViewPager.setCurrentItem(30); // 设置viewpager当前页
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());// 监听页面改变事件

	}

	private void InitImageView() {
		cursor = (ImageView) findViewById(R.id.cursor);
		bmpW = BitmapFactory.decodeResource(getResources(),
				R.drawable.widget_slider).getWidth();// 获取图片宽度
		DisplayMetrics dm = new DisplayMetrics(); // 获取分辨率
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		// Example: screenW 1080 and bmpW 120 give offset = (360 - 120) / 2 = 120, centring the
		// cursor inside the first third of the screen.
		offset = (screenW / 3 - bmpW) / 2; // 计算偏移量
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);// 将图片移动到初始位置
		cursor.setImageMatrix(matrix); // 需要移动去这个偏移量
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both lists are rebuilt here and the adapters notified afterwards, so rows reflect
		// installs and uninstalls made while the activity was paused.
		unsystemWidget.removeAll(unsystemWidget);
		getUnSystemWidget();
		if (otherWidget.size() != 0) {
			otherWidget.removeAll(otherWidget);
		}
		getOtherWidget();
		systemWidgetAdapter.notifyDataSetChanged();
		otherWidgetAdapter.notifyDataSetChanged();
	}

	/**
	 * 头标点击监听
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			// Only the page changes here; the cursor move and button highlight follow from
			// onPageSelected.
			mViewPager.setCurrentItem(index);
		}
	};

	/**
	 * 滑动
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * With offset 120 and bmpW 120, one = 240 + 120 = 360 and two = 720, i.e. one and two
		 * screen thirds on a 1080-pixel screen.
		 */
		int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
		int two = one * 2;// 页卡1 -> 页卡3 偏移量

		@Override
		public void onPageSelected(int arg0) {
			Animation animation = null;
			Log.i("POS", "arg0======" + arg0);
			// Folds the endless pager position onto 0 to 2, e.g. position 31 becomes the second
			// page.
			arg0= arg0 % viewsList.size();
			Log.i("POS", "pos====" + arg0);
			// Each case slides the cursor from the previous tab's x to the new one's and marks
			// only the chosen button pressed; no animation is built when currIndex already equals
			// the target.
			switch (arg0) {
			case 0:
				if (currIndex == 1) {
					animation = new TranslateAnimation(one, 0, 0, 0);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, 0, 0, 0);
				}
				btnBaoRuan.setBackgroundResource(R.drawable.button_press);
				btnSystem.setBackgroundResource(R.drawable.button_normal);
				btnNotInstall.setBackgroundResource(R.drawable.button_normal);
				break;
			case 1:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, one, 0, 0);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, one, 0, 0);
				}
				btnBaoRuan.setBackgroundResource(R.drawable.button_normal);
				btnSystem.setBackgroundResource(R.drawable.button_press);
				btnNotInstall.setBackgroundResource(R.drawable.button_normal);
				break;
			case 2:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, two, 0, 0);
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(one, two, 0, 0);
				}
				btnBaoRuan.setBackgroundResource(R.drawable.button_normal);
				btnSystem.setBackgroundResource(R.drawable.button_normal);
				btnNotInstall.setBackgroundResource(R.drawable.button_press);
				break;
			}
			// currIndex is updated before the animation starts so the next selection knows where
			// the cursor now sits.
			currIndex = arg0;
			try{
				animation.setFillAfter(true);// True:图片停在动画结束位置
				animation.setDuration(300);
				cursor.startAnimation(animation);
			}catch (Exception e) {}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	}

	public class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			// Views are only logged here, never removed, so each one stays attached to the pager
			// once added.
			Log.i("POS", "执行了destroyItem");
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			// Reported as endless so the user can keep swiping; positions are mapped back onto the
			// three views by modulo.
			return Integer.MAX_VALUE;
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			Log.i("POS", "执行了instantiateItem");
			// Positions from size - 1 upward are reduced modulo the list size, e.g. 31 becomes 1
			// and 30 becomes 0; smaller positions are used as they are.
			if(arg1>=(mListViews.size()-1))
				arg1 = arg1 % mListViews.size();
			// A failure from addView is printed and the view for that slot is still returned as
			// the page key.
			try {
				((ViewPager) arg0).addView(mListViews.get(arg1), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mListViews.get(arg1);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Pages are keyed by the views themselves, so an identity check matches a page to its
			// object.
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}

	/**
	 * One offered download: its label, an optional icon and the package whose installed provider
	 * removes the offer.
	 */
	private class OtherItem {
		public final String text;
		public final Drawable image;
		public final String packageName;

		public OtherItem(Resources res, String textName, int imageResourceId,
				String packageName) {
			text = textName;
			// A resource id of -1 means no icon, and the row then gets a null background.
			if (imageResourceId != -1) {
				image = res.getDrawable(imageResourceId);
			} else {
				image = null;
			}
			this.packageName = packageName;
		}
	}

	/**
	 * Rows come straight from unsystemWidget, so getCount follows the list and callers must notify
	 * after changing it.
	 */
	private class WidgetAdapter extends BaseAdapter {

		public WidgetAdapter() {
		}

		public boolean areAllItemsEnabled() {
			return false;
		}

		public int getCount() {
			return unsystemWidget.size();
		}

		public Object getItem(int index) {
			// Item and id are both just the row position.
			return index;
		}

		public long getItemId(int index) {
			return index;
		}

		public View getView(int index, View convertView, ViewGroup parent) {
			AppWidgetProviderInfo appinfo = unsystemWidget.get(index);
			GridHolder holder;
			// A new row inflates the layout and caches its three views in a holder; a recycled row
			// reuses the holder from its tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(WidgetManagerActivity.this)
						.inflate(R.layout.widgetitem_layout, null);
				holder = new GridHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.txt_widgetname);
				holder.btndel = (Button) convertView
						.findViewById(R.id.btn_usewidget);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.img_widgeticon);
				convertView.setTag(holder);
			} else {

				holder = (GridHolder) convertView.getTag();
			}
			final String packageName = appinfo.provider.getPackageName();
			holder.name.setText(appinfo.label);
			Drawable d = null;
			try {
				// The icon is loaded from the provider package's own resources; if the package or
				// resource is missing, the trace is printed and the icon background becomes null.
				d = packageManager.getResourcesForApplication(packageName)
						.getDrawable(appinfo.icon);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			holder.icon.setBackgroundDrawable(d);
			holder.btndel.setText("卸载");

			// A new listener is set on every bind, so a recycled row always uninstalls the package
			// of its current position.
			holder.btndel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// ACTION_DELETE with a "package:" URI asks the system to uninstall that
					// package.
					Uri uri = Uri.parse("package:" + packageName);
					Intent unInstall = new Intent(Intent.ACTION_DELETE, uri);
					startActivity(unInstall);
					}
			});
			return convertView;
		}

		private class GridHolder {
			TextView name;
			Button btndel;
			ImageView icon;
		}
	}

	/**
	 * Rows come from otherWidget, which holds at most one offer.
	 */
	private class OtherWidgetAdapter extends BaseAdapter {

		public OtherWidgetAdapter() {
		}

		public boolean areAllItemsEnabled() {
			return false;
		}

		public int getCount() {
			return otherWidget.size();
		}

		public Object getItem(int index) {
			return index;
		}

		public long getItemId(int index) {
			return index;
		}

		public View getView(int index, View convertView, ViewGroup parent) {
			final OtherItem otherItem = otherWidget.get(index);
			GridHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(WidgetManagerActivity.this)
						.inflate(R.layout.widgetitem_layout, null);
				holder = new GridHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.txt_widgetname);
				holder.btndel = (Button) convertView
						.findViewById(R.id.btn_usewidget);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.img_widgeticon);
				convertView.setTag(holder);
			} else {
				holder = (GridHolder) convertView.getTag();
			}
			// If the package was installed since the list was built, the row's views are hidden
			// and the offer is dropped from otherWidget during this bind.
			if(isHaveOther()){
				holder.btndel.setVisibility(View.GONE);
				holder.name.setVisibility(View.GONE);
				holder.icon.setVisibility(View.GONE);
				otherWidget.remove(index);
			}else{
				holder.name.setText(otherItem.text);
				holder.icon.setBackgroundDrawable(otherItem.image);
				holder.btndel.setText("下载");
				holder.btndel.setEnabled(true);
				holder.btndel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final Context context = WidgetManagerActivity.this;
						// External storage is required here because the file is always written
						// there.
						if (!Utilities.isSdcardAvailable()) {
							Toast.makeText(context, "SD卡不可用!", Toast.LENGTH_SHORT).show();
							return;
						}
						if (!Utilities.isNetworkAvailable(context)) {
							Toast.makeText(context, "网络不可用!", Toast.LENGTH_SHORT).show();
							return;
						}
						final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						final Notification notification = new Notification();
						notification.icon = R.drawable.ic_weather;
						notification.tickerText = "开始下载";
						Intent intent = new Intent(Intent.ACTION_RUN);
						final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						Notification.Builder.recoverBuilder(context, notification).setContentTitle("下载天气插件").setContentText("正在下载-0%").setContentIntent(contentIntent).build();
						notification.flags = Notification.FLAG_AUTO_CANCEL;
						// As in the previewer, the truncated clock names both the notification and
						// the file, so progress updates and the final cancel reach the same
						// notification.
						final int id = (int) System.currentTimeMillis();
						nm.notify(id, notification);
						final Downloader.DownloadListener listener = new Downloader.SimpleDownloadListener() {
							
							@Override
							public void onDownloadProgress(int progress, Object... tags) {
								Notification.Builder.recoverBuilder(context, notification).setContentTitle("下载天气插件").setContentText("正在下载-" + progress + "%").setContentIntent(contentIntent).build();
								nm.notify(id, notification);
							}
							
							@Override
							public void onDownloadFinished(Object... tags) {
								// The saved path comes from the first tag; it is on external
								// storage, so no permission change precedes the installer intent.
								final String filePath = (String) tags[0];
								final Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
								nm.cancel(id);
								context.startActivity(intent);
							}
							
						};
						// The file goes to the download folder on external storage, named with the
						// notification id.
						final Downloader downloader = new Downloader(Constant.URL + DOWNLOAD_URL, android.os.Environment.getExternalStorageDirectory() + "/download/tqt_" + id + ".apk", listener);
						new Thread(downloader).start();
					}
				});
			}
			return convertView;
		}

		private class GridHolder {
			TextView name;
			Button btndel;
			ImageView icon;
		}
	}

}
