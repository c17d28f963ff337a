/*
 * Builds one list of CheckApplicationInfo rows from the model's apps and the caller's
 * sCheckedList, shows it through AppAdapter, and keeps mCheckCount in step with the checkbox
 * listeners so the confirm button shows the running count. On confirm it walks the same list for
 * rows still checked. The statics must be set before each start, because onCreate reads
 * sCheckedList with no null check.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;
import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.model.ItemInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Picker screen that lists every app with a checkbox and hands the checked ones to
 * sResultConfirmListener on confirm. Callers set sCheckedList, sTitle and the listener before
 * starting it; they are cleared on confirm, cancel or a finishing destroy.
 */
public class AppListActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Items shown as already checked. onCreate casts each element to ItemInfo, so elements of any
	 * other type fail there.
	 */
	public static ArrayList<?> sCheckedList;
	public static OnResultConfirmListener sResultConfirmListener;

	public static String sTitle;

	/**
	 * The same list the adapter shows. The checkbox listeners write its flags, and onClick reads
	 * them back on confirm.
	 */
	private ArrayList<CheckApplicationInfo> mCheckApplicationInfos;

	/**
	 * Number of checked rows. It starts at sCheckedList's size and moves by one on each checkbox
	 * change.
	 */
	private int mCheckCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_applist);

		setTitle(sTitle);

		ArrayList<ApplicationInfo> allapps = Launcher.getModel().getAllApplicationInfos();
		ArrayList<CheckApplicationInfo> checkApplicationInfos = new ArrayList<CheckApplicationInfo>();
		for (ApplicationInfo info : allapps) {
			CheckApplicationInfo checkApplicationInfo = new CheckApplicationInfo();
			// contains compares with equals, so an app equal to one in sCheckedList is left out
			// here. That app is added once below, already checked, rather than twice.
			if(!sCheckedList.contains(info)){
				checkApplicationInfo.itemInfo = info;
				checkApplicationInfos.add(checkApplicationInfo);
			}
		}
		
		
		ArrayList<CheckApplicationInfo> checkCheckApplicationInfos = new ArrayList<CheckApplicationInfo>(sCheckedList.size());
		for (Object item : sCheckedList) {
			CheckApplicationInfo checkApplicationInfo = new CheckApplicationInfo();
			checkApplicationInfo.itemInfo = (ItemInfo) item;
			checkApplicationInfo.checked = true;
			checkCheckApplicationInfos.add(checkApplicationInfo);
		}
		
		// The checked entries go to the front. For example, if sCheckedList holds 2 of 10 apps,
		// the list has 10 rows, the first 2 are checked, and the button reads "(2)".
		checkApplicationInfos.addAll(0, checkCheckApplicationInfos);
		
		mCheckCount = sCheckedList.size();
		((Button)findViewById(R.id.applist_confirm)).setText(new StringBuilder().append('(').append(mCheckCount).append(") 确定"));
		
		ListView listView = (ListView) findViewById(R.id.applist_listview);
		listView.setOnItemClickListener(this);
		AppAdapter adapter = new AppAdapter(this, checkApplicationInfos);
		listView.setAdapter(adapter);
		
		mCheckApplicationInfos = checkApplicationInfos;

		findViewById(R.id.applist_confirm).setOnClickListener(this);
		findViewById(R.id.applist_cancel).setOnClickListener(this);
	}

	private class AppAdapter extends ArrayAdapter<CheckApplicationInfo> {

		private LayoutInflater mInflater;

		public AppAdapter(Context context, List<CheckApplicationInfo> objects) {
			super(context, 0, objects);
			mInflater = LayoutInflater.from(context);
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_applist, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.applist_icon);
				holder.title = (TextView) convertView.findViewById(R.id.applist_title);
				holder.check = (CheckBox) convertView.findViewById(R.id.applist_check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			CheckApplicationInfo checkApplicationInfo = getItem(position);

			holder.icon.setImageDrawable(checkApplicationInfo.itemInfo.getIcon());
			holder.title.setText(checkApplicationInfo.itemInfo.getTitle());
			// The row view may be recycled from another position. Dropping the old listener first
			// stops setChecked from firing it, which would flip the wrong entry's flag and shift
			// mCheckCount.
			holder.check.setOnCheckedChangeListener(null);
			// The tag ties the checkbox to the entry it shows now, so the listener updates the
			// right entry even after the view is reused.
			holder.check.setTag(checkApplicationInfo);
			holder.check.setChecked(checkApplicationInfo.checked);
			holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					CheckApplicationInfo checkApplicationInfo = (CheckApplicationInfo) buttonView.getTag();
					checkApplicationInfo.checked = isChecked;
					if (isChecked) {
						mCheckCount++;
					} else {
						mCheckCount--;
					}
					((Button) findViewById(R.id.applist_confirm)).setText(new StringBuilder().append('(').append(mCheckCount).append(") 确定"));
				}
			});
			return convertView;
		}

		private class ViewHolder {
			ImageView icon;
			TextView title;
			CheckBox check;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.applist_confirm:
			finish();
			// mCheckCount only sizes the list. The result comes from scanning every row in display
			// order, so pre-checked items that stay checked come first.
			ArrayList<ItemInfo> itemInfos = new ArrayList<ItemInfo>(mCheckCount);
			for (CheckApplicationInfo checkApplicationInfo : mCheckApplicationInfos) {
				if (checkApplicationInfo.checked) {
					itemInfos.add(checkApplicationInfo.itemInfo);
				}
			}
			if (sResultConfirmListener != null) {
				sResultConfirmListener.onResultConfirm(itemInfos);
			}
			// The statics are cleared after the callback so that a later start cannot pick up this
			// run's listener or items.
			sResultConfirmListener = null;
			sCheckedList = null;
			sTitle = null;
			break;
		case R.id.applist_cancel:
			finish();
			sResultConfirmListener = null;
			sCheckedList = null;
			sTitle = null;
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// sTitle is not cleared here, only on confirm or cancel. A turned screen keeps the statics
		// for the picker made again.
		if (isFinishing()) {
			sResultConfirmListener = null;
			sCheckedList = null;
		}
		mCheckApplicationInfos = null;
		mCheckCount = 0;
		super.onDestroy();
	}

	/**
	 * Toggling the row's checkbox fires its change listener, which records the flag and updates
	 * the count just as a direct tap on the box does.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.applist_check);
		checkBox.setChecked(!checkBox.isChecked());
	}
}
