/*
 * Shows the running-tasks tab: a drawer grid of running apps, a RAM usage bar and buttons for edit
 * mode and for killing all tasks. The drawer style chosen in settings decides which layout is
 * inflated in onFinishInflate, which also sets up the adapter over the shared mRunningTasks list
 * and initialises TaskBean. Each time the tab becomes visible, refreshTaskList reloads that list
 * and the memory figures from TaskBean. Kills, locks and edit mode all go through TaskBean and the
 * Launcher, and any kill that succeeds is followed by a refresh so the grid and RAM bar match the
 * system.
 */
package com.welnotro.launcher.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;
import com.welnotro.launcher.adapter.TaskAdapter;
import com.welnotro.launcher.bean.TaskBean;
import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.launcher.common.widget.CheckIconTextLayout;
import com.welnotro.launcher.common.widget.IDeleteView;
import com.welnotro.launcher.common.widget.MenuWindow;
import com.welnotro.launcher.common.widget.OnDeleteClickListener;
import com.welnotro.launcher.config.AlmostNexusSettingsHelper;
import com.welnotro.launcher.context.TaskLockListActivity;
import com.welnotro.launcher.model.TaskInfo;

import java.util.ArrayList;

public class TabRunningLayout extends TabLayout implements View.OnClickListener,
		AdapterView.OnItemClickListener, OnDeleteClickListener, AdapterView.OnItemLongClickListener,
		TaskBean.OnTaskLoad {
	/**
	 * Layouts for the two drawer styles, indexed by the style setting: 0 picks old_drawer and 1
	 * picks new_drawer.
	 */
	private static final int[] mDrawerStyles = { R.layout.old_drawer,
			R.layout.new_drawer };
	private TextView mRamTotalTextView;
	private TextView mRamRemainTextView;

	private MenuWindow mPopupMenu;
	private Drawer mRunningDrawer;
	private ProgressBar mRamProgressBar;
	/**
	 * Total RAM in megabytes, read once. A value of 0 means it has not been read yet.
	 */
	private int mTotalMemory;
	private ArrayList<TaskInfo> mRunningTasks = new ArrayList<TaskInfo>();
	private TaskAdapter mAdapter;
	/**
	 * Bytes per megabyte (1024 * 1024), used to turn MemoryInfo byte counts into MB.
	 */
	private static final long MB = 1048576;

	public TabRunningLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		findViewById(R.id.tab_running_kill).setOnClickListener(this);
		findViewById(R.id.tab_running_killall).setOnClickListener(this);
		mRamProgressBar = (ProgressBar) findViewById(R.id.task_panel_ramProgress);
		mRamTotalTextView = (TextView) findViewById(R.id.task_panel_ramTotal);
		mRamRemainTextView = (TextView) findViewById(R.id.task_panel_ramRemain);

		ViewStub stub = (ViewStub) findViewById(R.id.tab_running_stub);
		int drawerStyle = AlmostNexusSettingsHelper.getDrawerStyle(getContext());
		// Math.min clamps every style above 1 to the last layout, so a style value of 2 still
		// inflates new_drawer.
		stub.setLayoutResource(mDrawerStyles[Math.min(drawerStyle, 1)]);
		View view = stub.inflate();
		// The new drawer is nested inside the inflated view and pairs with a page indicator. The
		// old layout is itself the drawer.
		if (drawerStyle > 0) {
			mRunningDrawer = (Drawer) view.findViewById(R.id.drawer_slidingView);
			PreviewPager pager = (PreviewPager) view
					.findViewById(R.id.newDrawer_indicator);
			mRunningDrawer.setPreviewPager(pager);
		} else
			mRunningDrawer = (Drawer) view;
		mRunningDrawer.setTextFilterEnabled(false);
		mRunningDrawer.setNumRows(3);
		mRunningDrawer.setOnItemClickListener(this);
		mRunningDrawer.setOnItemLongClickListener(this);
		mRunningDrawer.setOnDeleteClickListener(this);

		// The adapter wraps mRunningTasks itself, so refreshTaskList refills that same list in
		// place rather than replacing it.
		mAdapter = new TaskAdapter(getContext(), mRunningTasks);
		mRunningDrawer.setLauncher((Launcher) getContext());
		mRunningDrawer.setAdapter(mAdapter);

		TaskBean.get().init(getContext());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_running_kill:
			// Toggles the launcher's edit mode, in which items can be deleted (killed).
			if (mLauncher.isInEdit())
				mLauncher.setInEdit(false);
			else
				mLauncher.setInEdit(true);
			break;
		case R.id.tab_running_killall:
			killAllCheck();
			break;
		case R.id.menu_tasklock:
			Intent intent = new Intent(getContext(), TaskLockListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The activity reaches back to this layout through a static field, set before it
			// starts. The popup is then dismissed and cleared so the next menu press builds a new
			// one.
			TaskLockListActivity.sRunningLayout = this;
			((Activity) getContext()).startActivityForResult(intent, 10);
			mPopupMenu.dismiss();
			mPopupMenu = null;
			break;
		default:
			break;
		}
	}

	/**
	 * Asks for confirmation before killing every running task. Only the positive button calls
	 * killAllTasks; the negative button just closes the dialog.
	 */
	private void killAllCheck() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("提示");
		builder.setMessage("关闭所有正在运行的程序？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				killAllTasks();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	private void killAllTasks() {
		boolean needRefresh = false;
		for (TaskInfo task : mRunningTasks) {
			// The non-short-circuit |= makes every task attempt the kill. needRefresh becomes true
			// if at least one unlocked task was killed.
			needRefresh |= TaskBean.get().killTaskIfUnlock(task);
		}

		if (needRefresh)
			refreshTaskList();
	}

	private void refreshTaskList() {
		mRunningTasks.clear();
		// Passes this as the OnTaskLoad callback. The list is cleared and refilled in place so the
		// adapter keeps the same backing list.
		mRunningTasks.addAll(TaskBean.get().getRunningTasks(getContext(), this));
		mAdapter.notifyDataSetChanged();

		ActivityManager.MemoryInfo mi = TaskBean.get().getMemoryInfo(getContext());
		// availMem is in bytes. For example, 524288000 / 1048576 gives 500 MB, and integer
		// division drops any remainder.
		int availMemory = (int) (mi.availMem / MB);
		if (mTotalMemory == 0) {
			mTotalMemory = TaskBean.getTotalMemory();
			mRamTotalTextView.setText(getResources().getString(
					R.string.ram_total, mTotalMemory));
		}

		// Percentage of RAM in use. With 1000 MB total and 250 MB free, 250 * 100 / 1000 = 25, so
		// the bar shows 75.
		int progress = 100 - availMemory * 100 / mTotalMemory;
		mRamProgressBar.setProgress(progress);
		mRamRemainTextView.setText(getResources().getString(R.string.ram_remain,
				availMemory));
	}

	public void updateTaskList() {
		// Only redraws from the current list. post runs the notification on the view's UI thread,
		// so this can be called from another thread.
		post(new Runnable() {
			@Override
			public void run() {
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onVisibilityChanged(boolean isVisible) {
		if (isVisible) {
			refreshTaskList();
		} else {
			// Leaving the tab also ends edit mode, so it is not still active when the tab is shown
			// again.
			if (mLauncher.isInEdit())
				mLauncher.setInEdit(false);
		}
	}

	/**
	 * Acts as a toggle: it builds and shows the themed menu if none is open, and dismisses it
	 * otherwise.
	 */
	@Override
	public void onShowOrHideMenu() {
		if (mPopupMenu == null) {
			mPopupMenu = new MenuWindow((Activity) getContext(),
					R.layout.menu_running);
			View contentView = mPopupMenu.getContentView();
			contentView.findViewById(R.id.menu_tasklock).setOnClickListener(
					this);

			ImageView taskLockView = (ImageView) contentView
					.findViewById(R.id.menu_tasklock_icon);
			taskLockView.setImageDrawable(ThemeResource
					.getIcDrawable("menu_tasklock"));
			((TextView) contentView.findViewById(R.id.menu_tasklock_text))
					.setTextColor(ThemeResource.getColor("menu_text_color"));
			contentView.setBackgroundDrawable(ThemeResource
					.getBgDrawable("bg_menu_drawer"));
			contentView.findViewById(R.id.menu_tasklock).setBackgroundDrawable(
					ThemeResource.getBgDrawable("menu_item_background"));

			// Dismissal from outside this class also clears the reference, so the next call builds
			// the menu again instead of reusing a dismissed window.
			mPopupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					mPopupMenu = null;
				}
			});
			mPopupMenu.runningAppShow();
		} else {
			mPopupMenu.dismiss();
			mPopupMenu = null;
		}
	}

	/**
	 * Keeps the drawer and the adapter in the same edit state.
	 */
	public void setInEdit(boolean inEdit) {
		mRunningDrawer.setInEdit(inEdit);
		mAdapter.setInEdit(inEdit);
	}

	@Override
	public void onDeleteClick(View view) {
		// The clicked delete view's tag is expected to hold its TaskInfo. The kill uses that
		// item's package name and pids.
		TaskInfo info = (TaskInfo) view.getTag();
		TaskBean.get().killTask(info.componentName.getPackageName(), info.pids);
		refreshTaskList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps are ignored in edit mode. When no activity can be started for the component, a
		// short toast is shown instead.
		if (!mLauncher.isInEdit()) {
			TaskInfo info = (TaskInfo) parent.getItemAtPosition(position);
			boolean bOk = Utilities.startActivity(getContext(),
					info.componentName);
			if (bOk == false) {
				Toast.makeText(mLauncher, "该程序没有界面", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Toggles the app's lock, updating the TaskInfo, the item view and TaskBean's stored state
		// together. A locked item leaves edit mode so it shows no delete control; an unlocked one
		// follows the launcher's edit mode.
		TaskInfo info = (TaskInfo) parent.getItemAtPosition(position);
		String pkg = info.componentName.getPackageName();
		if (TaskBean.get().isAppLock(pkg)) {
			info.locked = false;
			((IDeleteView) view).setInEdit(mLauncher.isInEdit());
			((CheckIconTextLayout) view).setChecked(false);
			TaskBean.get().unlockApp(pkg);
		} else {
			info.locked = true;
			((IDeleteView) view).setInEdit(false);
			((CheckIconTextLayout) view).setChecked(true);
			TaskBean.get().lockApp(pkg);
		}
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	@Override
	public void onAdd(Object task) {
		// do nothing
	}

	public void setDragController(DragLayer controller) {
		mRunningDrawer.setDragger(controller);
	}

	@Override
	public Drawer getDrawer() {
		return mRunningDrawer;
	}

	/**
	 * Applies theme resources to the RAM bar and labels. The new progress drawable takes the old
	 * one's bounds so it is drawn at the same size before the next layout pass.
	 */
	public void updateUiWithTheme() {
		Drawable oldDrawable = mRamProgressBar.getProgressDrawable();
		Drawable d = ThemeResource.getIcDrawable("task_progress_layer");
		if (oldDrawable != null) {
			d.setBounds(oldDrawable.getBounds());
		}
		mRamProgressBar.setProgressDrawable(d);
		mRamProgressBar.setBackgroundDrawable(ThemeResource
				.getBgDrawable("task_progress_bg"));
		findViewById(R.id.tabs_lay).setBackgroundDrawable(
				ThemeResource.getBgDrawable("task_ram_bg"));
		int textColor = ThemeResource.getColor("task_text_color");
		mRamRemainTextView.setTextColor(textColor);
		mRamTotalTextView.setTextColor(textColor);
	}

	@Override
	public void closeMenu() {
		if (mPopupMenu != null && mPopupMenu.isShowing()) {
			mPopupMenu.dismiss();
			mPopupMenu = null;
		}
	}

	public void setNumColumns(int numColumns) {
		mRunningDrawer.setNumColumns(numColumns);
	}

	public void setNumRows(int numRows) {
	}

	/**
	 * Asks the drawer's adapter, if one is set, to rebind its item views.
	 */
	public void clearCacheView() {
		if (mRunningDrawer.getAdapter() != null)
			mRunningDrawer.getAdapter().notifyDataSetChanged();
	}
}
