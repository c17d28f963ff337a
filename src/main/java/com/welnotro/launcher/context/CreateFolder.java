/*
 * Lets the user name a new folder and choose apps for it. onCreate wraps the model's leave list,
 * with sCurrentList in front, into unchecked rows shown by AppAdapter. Row taps and checkbox
 * changes set each row's flag. Complete, given a non-empty name, finishes and passes the name and
 * the checked apps to sResult. Cancel finishes and passes state 0 with nulls.
 */
package com.welnotro.launcher.context;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;
import com.welnotro.launcher.model.ApplicationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建文件夹Activity，含有添加程序等功能
 */
public class CreateFolder extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	public static interface CreateFolderResult {
		/**
		 * 回调接口函数
		 * @param state 创建文件夹时的状态，完成时为-1，取消时为0
		 * @param name 文件夹名称，取消时值为null
		 * @param apps 要添加的App列表，取消时值为null
		 */
		void onResult(int state, String name, List<ApplicationInfo> apps);
	}

	/**
	 * Must be set before launch; onClick dereferences it without a null check. Cleared in
	 * onDestroy once the screen finishes.
	 */
	public static CreateFolderResult sResult;
	/**
	 * Optional apps to list first. When it is null, only the model's leave list is shown.
	 */
	public static ArrayList<ApplicationInfo> sCurrentList;


	private ListView mAppsLsv;
	private EditText mNameEdt;

	/**
	 * The adapter's backing list. onClick scans its checked flags to build the app list passed to
	 * sResult.
	 */
	private ArrayList<CheckApplicationInfo> mAppInfos;

	/**
	 * 初始化函数，初始化UI等
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.drawer_newfolder);

		mNameEdt = (EditText) findViewById(R.id.newFolder_name);
		mAppsLsv = (ListView) findViewById(R.id.newFolder_list);

		findViewById(R.id.newFolder_complete).setOnClickListener(this);
		findViewById(R.id.newFolder_cancel).setOnClickListener(this);

		ArrayList<ApplicationInfo> leaveApps = Launcher.getModel()
				.getLeaveApplicationInfos();
		if (sCurrentList != null) {
			// Entries of sCurrentList are inserted at index 0, so they head the list. Like every
			// other row, they start unchecked.
			leaveApps.addAll(0, sCurrentList);
		}
		ArrayList<CheckApplicationInfo> appInfos = new ArrayList<CheckApplicationInfo>();
		for (ApplicationInfo info : leaveApps) {
			CheckApplicationInfo appInfo = new CheckApplicationInfo();
			appInfo.itemInfo = info;
			appInfos.add(appInfo);
		}

		AppAdapter adapter = new AppAdapter(this, appInfos);
		mAppsLsv.setAdapter(adapter);
		mAppsLsv.setOnItemClickListener(this);

		mAppInfos = appInfos;
	}

	/**
	 * 清空静态变量
	 */
	@Override
	protected void onDestroy() {
		// A turned screen keeps the callback for the screen made again.
		if (isFinishing()) {
			sResult = null;
		}
		super.onDestroy();
	}

	/**
	 * Toggling the row's checkbox fires its listener, which stores the new flag on the row's
	 * entry.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		CheckBox checkBox = (CheckBox) v.findViewById(R.id.applist_check);
		checkBox.setChecked(!checkBox.isChecked());
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.newFolder_complete:
			String name = mNameEdt.getText().toString();
			// The name is not trimmed, so a single space passes. An empty name only shows a toast:
			// the screen stays open and sResult is not called.
			if (name.length() > 0) {
				finish();
				ArrayList<ApplicationInfo> adds = new ArrayList<ApplicationInfo>();
				for (CheckApplicationInfo appInfo : mAppInfos) {
					if (appInfo.checked) {
						// The cast holds because every entry was built from an ApplicationInfo in
						// onCreate.
						adds.add((ApplicationInfo) appInfo.itemInfo);
					}
				}
				// -1 marks completion. The list may be empty if nothing was checked.
				sResult.onResult(-1, name, adds);
			} else {
				Toast.makeText(this, "文件夹名不能为空！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.newFolder_cancel:
			finish();
			// Cancel needs no name, so it ends the screen even when the name field is empty.
			sResult.onResult(0, null, null);
			break;
		}
	}

	/**
	 * App适配器<br>
	 * 用于显示可以添加到文件夹里的App列表
	 */
	private class AppAdapter extends ArrayAdapter<CheckApplicationInfo> {

		private LayoutInflater mInflater;

		public AppAdapter(Context context, List<CheckApplicationInfo> objects) {
			super(context, 0, objects);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_applist, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.applist_icon);
				holder.title = (TextView) convertView
						.findViewById(R.id.applist_title);
				holder.check = (CheckBox) convertView
						.findViewById(R.id.applist_check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			CheckApplicationInfo appInfo = getItem(position);

			holder.icon.setImageDrawable(appInfo.itemInfo.getIcon());
			holder.title.setText(appInfo.itemInfo.getTitle());
			// A recycled row still holds the listener for its previous entry. Removing it before
			// setChecked keeps that entry's flag from being overwritten.
			holder.check.setOnCheckedChangeListener(null);
			// The tag lets the listener find the entry this row shows now, not the one it was
			// first built for.
			holder.check.setTag(appInfo);
			holder.check.setChecked(appInfo.checked);
			holder.check
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							CheckApplicationInfo appInfo = (CheckApplicationInfo) buttonView
									.getTag();
							appInfo.checked = isChecked;
						}
					});
			return convertView;
		}

		/**
		 * ViewHolder<br>
		 * 用于缓存View
		 */
		private class ViewHolder {
			ImageView icon;
			TextView title;
			CheckBox check;
		}
	}
}
