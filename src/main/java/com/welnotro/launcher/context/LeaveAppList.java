/*
 * Lets the user pick items from the model's leave application list, with a check box per row. The
 * caller fills sTitle, sCheckedList and sResultConfirmListener before starting it. Rows for the
 * items already chosen come first and are checked, followed by every other leave app. Check box
 * changes update each row's flag and a running count shown on the confirm button. Confirm passes
 * the checked items to the listener, and confirm, cancel and onDestroy each clear the static
 * fields.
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

public class LeaveAppList extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener
{
	/**
	 * Static hand-off from the caller; onCreate reads sCheckedList, so it must be set before the
	 * activity starts.
	 */
	public static OnResultConfirmListener sResultConfirmListener;
	public static ArrayList<?> sCheckedList;
	public static String sTitle;
	private ArrayList<CheckApplicationInfo> mCheckApplicationInfos;
	/**
	 * Starts at the size of sCheckedList and moves by one with each real check box change.
	 */
	private int mCheckCount;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_applist);
		setTitle(sTitle);
		
		ArrayList<ApplicationInfo> leaveapps = Launcher.getModel().getLeaveApplicationInfos();
		ArrayList<CheckApplicationInfo> checkInfos = new ArrayList<CheckApplicationInfo>();
		for (ApplicationInfo info : leaveapps)
		{
			CheckApplicationInfo checkInfo = new CheckApplicationInfo();
			// Apps already in sCheckedList are skipped here because they are added as checked rows
			// at the top; contains compares with equals.
			if (!sCheckedList.contains(info))
			{
				checkInfo.itemInfo = info;
				checkInfos.add(checkInfo);
			}
			
		}
		ArrayList<?> checkedList = sCheckedList;
		ArrayList<CheckApplicationInfo> checkedInfos = new ArrayList<CheckApplicationInfo>(checkedList.size());
		for (Object item : checkedList)
		{
			CheckApplicationInfo checkInfo = new CheckApplicationInfo();
			// Items from sCheckedList are included even if they are not in the leave apps list,
			// and each must be an ItemInfo.
			checkInfo.itemInfo = (ItemInfo) item;
			checkInfo.checked = true;
			checkedInfos.add(checkInfo);
		}
		// Inserting at index 0 puts checked rows first: leave apps A, B, C with C already checked
		// give rows C (checked), A, B.
		checkInfos.addAll(0, checkedInfos);
		
		mCheckCount = sCheckedList.size();
		((Button)findViewById(R.id.applist_confirm)).setText(new StringBuilder().append('(').append(mCheckCount).append(") 确定"));
		ListView listView = (ListView) findViewById(R.id.applist_listview);
		listView.setOnItemClickListener(this);
		AppAdapter adapter = new AppAdapter(this, checkInfos);
		listView.setAdapter(adapter);
		mCheckApplicationInfos = checkInfos;
		
		findViewById(R.id.applist_confirm).setOnClickListener(this);
		findViewById(R.id.applist_cancel).setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.applist_confirm:
				// finish only schedules closing, so the rest of this case still runs in this call.
				finish();
				ArrayList<ItemInfo> itemInfos = new ArrayList<ItemInfo>(mCheckCount);
				for (CheckApplicationInfo checkInfo : mCheckApplicationInfos)
				{
					if (checkInfo.checked)
					{
						itemInfos.add(checkInfo.itemInfo);
					}
				}
				if (sResultConfirmListener != null)
				{
					sResultConfirmListener.onResultConfirm(itemInfos);
				}
				// The statics are cleared so a later launch cannot reuse this caller's listener or
				// list.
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
	protected void onDestroy()
	{
		// Also cleared here so leaving by the back key drops the references too.
		sResultConfirmListener = null;
		sCheckedList = null;
		mCheckApplicationInfos = null;
		mCheckCount = 0;
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		CheckBox  checkBox = (CheckBox) view.findViewById(R.id.applist_check);
		// Toggling the box fires its change listener set in getView, which updates the row flag
		// and the count.
		checkBox.setChecked(!checkBox.isChecked());
	}



	private class AppAdapter extends ArrayAdapter<CheckApplicationInfo>
	{
		private LayoutInflater mInflater;
		
		public AppAdapter(Context context, List<CheckApplicationInfo> objects)
		{
			super(context, 0, objects);
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.item_applist, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.applist_icon);
				holder.title = (TextView) convertView.findViewById(R.id.applist_title);
				holder.check = (CheckBox) convertView.findViewById(R.id.applist_check);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			CheckApplicationInfo checkInfo = getItem(position);
			holder.icon.setImageDrawable(checkInfo.itemInfo.getIcon());
			holder.title.setText(checkInfo.itemInfo.getTitle());
			// The old listener is detached before setChecked on a recycled row, so restoring this
			// row's state does not change the count.
			holder.check.setOnCheckedChangeListener(null);
			// The tag points the box at this row's data, so the listener updates the correct entry
			// even after the view is recycled.
			holder.check.setTag(checkInfo);
			holder.check.setChecked(checkInfo.checked);
			holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					CheckApplicationInfo info = (CheckApplicationInfo) buttonView.getTag();
					info.checked = isChecked;
					if (isChecked)
					{
						// Only real changes reach here, so the count stays equal to the number of
						// checked rows.
						mCheckCount++;
					}
					else
					{
						mCheckCount--;
					}
					((Button) findViewById(R.id.applist_confirm)).setText(new StringBuilder().append('(').append(mCheckCount).append(") 确定"));
				}
			});
			return convertView;
		}
		
		
		
		/**
		 * Caches the row's child views in the view tag so recycled rows skip findViewById.
		 */
		private class ViewHolder
		{
			ImageView icon;
			TextView title;
			CheckBox check;
		}
	}
}
