/*
 * Lists all applications, each with a check box, and records which packages are locked in the
 * shared TaskBean. Tapping a row toggles its box, and the box's change listener then locks or
 * unlocks the package of the tagged ApplicationInfo's component. The opener may set sRunningLayout
 * beforehand so that its task list is refreshed when this activity is destroyed; the field is
 * cleared afterwards.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;
import com.welnotro.launcher.bean.TaskBean;
import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.view.TabRunningLayout;

import java.util.List;

public class TaskLockListActivity extends Activity implements CompoundButton.OnCheckedChangeListener,
			AdapterView.OnItemClickListener {

	/**
	 * Set by whoever starts this activity; cleared in onDestroy, so no reference to it is held
	 * afterwards.
	 */
	public static TabRunningLayout sRunningLayout;
	
	private TaskBean mTaskBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = new ListView(this);
		listView.setSelector(android.R.drawable.list_selector_background);
		listView.setOnItemClickListener(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		listView.setLayoutParams(params);
		
		mTaskBean = TaskBean.get();
		
		setContentView(listView);
		
		// Rows come from the launcher model's full application list.
		listView.setAdapter(new LockListAdapter(this, Launcher.getModel().getAllApplicationInfos()));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (sRunningLayout != null) {
			sRunningLayout.updateTaskList();
		}
		sRunningLayout = null;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Toggling the box fires onCheckedChanged, which stores the change.
		CheckBox check = (CheckBox) view.findViewById(R.id.tasklock_check);
		check.setChecked(!check.isChecked());
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		ApplicationInfo info = (ApplicationInfo) buttonView.getTag();
		
		if (isChecked) {
			// Locks are keyed by the package of the app's launch component, so apps that share a
			// package share one lock state.
			TaskBean.get().lockApp(info.intent.getComponent().getPackageName());
		} else {
			TaskBean.get().unlockApp(info.intent.getComponent().getPackageName());
		}
	}

	private class LockListAdapter extends ArrayAdapter<ApplicationInfo> {
		private LayoutInflater mInflater;

		public LockListAdapter(Context context, List<ApplicationInfo> list) {
			super(context, 0, list);
			mInflater = TaskLockListActivity.this.getLayoutInflater();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_tasklock, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.tasklock_icon);
				holder.title = (TextView) convertView.findViewById(R.id.tasklock_title);
				holder.check = (CheckBox) convertView.findViewById(R.id.tasklock_check);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			ApplicationInfo info = getItem(position);
			
			holder.icon.setImageDrawable(info.getIcon());
			holder.title.setText(info.getTitle());
			holder.check.setTag(info);
			// The listener is detached while the stored state is applied, so a recycled row does
			// not lock or unlock an app just by being rebound; it is attached again afterwards.
			holder.check.setOnCheckedChangeListener(null);
			holder.check.setChecked(mTaskBean.isAppLock(info.intent.getComponent().getPackageName()));
			holder.check.setOnCheckedChangeListener(TaskLockListActivity.this);
			
			return convertView;
		}
	}
	
	private class ViewHolder {
		ImageView icon;
		TextView title;
		CheckBox check;
	}
}
