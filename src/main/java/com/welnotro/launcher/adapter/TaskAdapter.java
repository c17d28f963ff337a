/*
 * Binds TaskInfo entries to list item views: each row is a check-icon-text item whose check state
 * shows whether TaskBean reports the entry's package as locked. In edit mode the delete control
 * appears only on unlocked rows. setInEdit changes the flag read by getView, and setDragInfo
 * ignores its argument.
 */
package com.welnotro.launcher.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.welnotro.launcher.R;
import com.welnotro.launcher.bean.TaskBean;
import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.launcher.common.widget.CheckIconTextLayout;
import com.welnotro.launcher.common.widget.IDeleteView;
import com.welnotro.launcher.model.TaskInfo;
import com.welnotro.launcher.view.Workspace;

import java.util.ArrayList;

public class TaskAdapter extends ArrayAdapter<TaskInfo> implements DragAdapter {

	private final LayoutInflater mInflater;
	private boolean mInEdit;

	public TaskAdapter(Context context, ArrayList<TaskInfo> tasks) {
		super(context, 0, tasks);
		// With automatic notification off, changing the list through the adapter does not refresh
		// the view, so callers must call notifyDataSetChanged themselves.
		setNotifyOnChange(false);
		mInflater = LayoutInflater.from(context);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The delete drawable is set only on a fresh inflate, because a recycled view already
			// carries it.
			convertView = mInflater.inflate(R.layout.item_running2, null);
			((IDeleteView) convertView).setDeleteDrawable(ThemeResource
					.getIcDrawable("app_delete"));
		}
		TaskInfo info = getItem(position);
		CheckIconTextLayout textView = (CheckIconTextLayout) convertView;
		textView.setIconDrawable(info.iconDrawable);
		boolean isLock = TaskBean.get().isAppLock(
				info.componentName.getPackageName());
		textView.setChecked(isLock);
		// Writes the lock status back into the model, so the TaskInfo matches what the row shows
		// each time the row is bound.
		info.locked = isLock;
		((IDeleteView)convertView).setInEdit(mInEdit && !isLock);
		textView.setText(info.title);
		
		textView.setTextSize(Workspace.drawerTextSize);	
		textView.setTextColor(Workspace.drawerTextColor);
		// Text is hidden when Workspace.hideFucName is false and shown when it is true.
		if (!Workspace.hideFucName) {
			textView.setTextVisiblely(false);
		} else {
			textView.setText(info.title);
		}

		// The tag lets code holding only the view recover the TaskInfo bound to it.
		convertView.setTag(info);
		return convertView;
	}

	@Override
	public void setInEdit(boolean inEdit) {
		// Takes effect the next time rows are bound, since nothing here requests a redraw.
		mInEdit = inEdit;
	}

	@Override
	public void setDragInfo(Object dragInfo) {
		// do nothing
	}
}
