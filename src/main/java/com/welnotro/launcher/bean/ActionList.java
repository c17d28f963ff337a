/*
 * Maps numeric action ids to launcher operations. As a message-bus singleton it runs the action in
 * arg0 whenever message 20 arrives. The list of selectable actions is built from two parallel
 * resource arrays and exposed through a minimal list adapter. init must run before
 * getActionIconName, getActionList or the adapter, because they depend on mIdIconMap and
 * mLauncher, which are set there.
 */
package com.welnotro.launcher.bean;

import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.launcher.context.ThemeListActivity;
import com.welnotro.launcher.model.ActionInfo;
import com.welnotro.launcher.view.MyLauncherSettings;
import com.welnotro.utiles.CommTool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionList extends BaseBean {

	private static ActionList sInstance;

	private ArrayList<ActionInfo> mActionList;
	private HashMap<Integer, String> mIdIconMap;

	/**
	 * The lazy singleton's constructor adds filter 20 on top of the lifecycle filters that
	 * BaseBean registers with the Messager.
	 */
	public static synchronized ActionList get() {
		if (sInstance == null) {
			sInstance = new ActionList();
		}
		return sInstance;
	}

	private ActionList() {
		// Without this filter, BaseBean's receiver would never pass message 20 on to handleMessage
		// below.
		addMessageFilter(20);
	}

	@Override
	public void init(Launcher launcher) {
		super.init(launcher);
		// Keys are the same ids that runAction switches on. getActionIconName returns null for any
		// id not put here.
		mIdIconMap = new HashMap<Integer, String>();
		mIdIconMap.put(0, "ic_allapps");
		mIdIconMap.put(5, "action_appstore");
		mIdIconMap
				.put(3, "action_desktop_settings");
		mIdIconMap.put(1, "action_edit");
		mIdIconMap.put(2,
				"action_system_settings");
		mIdIconMap.put(4, "action_theme_settings");
	}

	@Override
	protected boolean handleMessage(com.welnotro.launcher.common.message.Message msg) {
		switch (msg.what) {
		case 20:
			runAction(msg.arg0);
			break;

		default:
			break;
		}
		// Returns false whether or not an action ran.
		return false;
	}

	public String getActionIconName(int actionId) {
		return mIdIconMap.get(actionId);
	}

	public ArrayList<ActionInfo> getActionList() {
		// Built once and cached, so later calls return the same list object.
		if (mActionList == null) {
			ArrayList<ActionInfo> actionList = new ArrayList<ActionInfo>();
			String[] actionNames = mLauncher.getResources().getStringArray(
					R.array.action_binding_entries);
			int[] actionValues = mLauncher.getResources().getIntArray(
					R.array.action_binding_values);
			// Iterates by the length of the values array, so the names array must be at least as
			// long or indexing throws.
			for (int i = 0; i < actionValues.length; i++) {
				ActionInfo info = new ActionInfo();
				info.title = actionNames[i];
				info.actionId = actionValues[i];
				actionList.add(info);
			}
			mActionList = actionList;
		}
		return mActionList;
	}

	public ListAdapter getSelectActionAdapter() {
		final List<ActionInfo> mActions = getActionList();
		// The register and unregister methods do nothing, so this adapter never signals changes;
		// it relies on the cached action list staying as built.
		return new ListAdapter() {

			public int getViewTypeCount() {
				return 1;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = mLauncher.getLayoutInflater().inflate(
							R.layout.add_list_item, parent, false);
				}
				ActionInfo act = mActions.get(position);
				TextView textView = (TextView) convertView;
				textView.setText(act.title);
				// Places the action's icon on the left of the title.
				textView.setCompoundDrawablesWithIntrinsicBounds(act.getIcon(),
						null, null, null);
				return convertView;
			}

			public int getItemViewType(int position) {
				return 0;
			}

			public long getItemId(int position) {
				return position;
			}

			public Object getItem(int position) {
				return mActions.get(position);
			}

			public int getCount() {
				return mActions.size();
			}

			public boolean isEmpty() {
				return mActions.isEmpty();
			}

			public boolean hasStableIds() {
				return false;
			}

			public boolean isEnabled(int position) {
				return true;
			}

			public boolean areAllItemsEnabled() {
				return true;
			}

			public void unregisterDataSetObserver(DataSetObserver observer) {
			}

			public void registerDataSetObserver(DataSetObserver observer) {
			}
		};
	}

	public ActionInfo getActionInfo(int action) {

		return null;
	}

	// Installs the file passed in msg.obj when arg1 is 4
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.arg1) {

			case 4:
				CommTool.InstallFile((File) msg.obj, mLauncher);
				break;
			}
		}
	};

	private void runAction(int action) {
		// An id not listed here does nothing.
		switch (action) {
		case 0:
			// Opening or closing the drawer changes views, so it is posted to the UI thread.
			mLauncher.runOnUiThread(new Runnable() {

				public void run() {
					if (mLauncher.isAllAppsOpened()) {
						mLauncher.closeAllApps(true);
					} else {
						mLauncher.openAllApps(true);
					}
				}
			});
			break;
		case 5:
			startAppStore();
			break;
		case 2:
			Intent settingIntent = new Intent("android.settings.SETTINGS");
			mLauncher.startActivity(settingIntent);
			break;
		case 3:
			Intent intent = new Intent();
			intent.setClass(mLauncher, MyLauncherSettings.class);
			// Request code 15 tags the result that the settings screen returns to the Launcher.
			mLauncher.startActivityForResult(intent,
					15);
			break;
		case 4:
			Utilities.startActivity(mLauncher, ThemeListActivity.class);
			break;
		case 1:
			MenuBean.getInstance().editScreens();
			break;
		}
	}

	private void startAppStore() {
		// If no installed activity handles ACTION_VIEW for this URI, startActivity throws
		// ActivityNotFoundException.
		Uri uri = Uri.parse("http://www.appstore.example/");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		mLauncher.startActivity(intent);
	}

}
