/*
 * Shows a full-screen popup grid of workspace screen previews where the user opens, adds, deletes,
 * reorders and picks the home screen. updatePreviews has to run before show: it rebuilds the
 * shared ScreenInfo list from the workspace's CellLayout children, appends an add tile while fewer
 * than MAX_SCREEN screens exist, and records the current default screen. Add, delete and reorder
 * first change the Workspace, then patch the list, renumbering screen fields and adjusting
 * mHomeScreen so that list position, screen index and home index stay aligned. Home changes go to
 * both the workspace and AlmostNexusSettingsHelper, and dismiss tells the workspace the editor has
 * closed.
 */
package com.welnotro.launcher.context;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.launcher.common.widget.EditableSlidingView;
import com.welnotro.launcher.common.widget.SlidingAdapter;
import com.welnotro.launcher.config.AlmostNexusSettingsHelper;
import com.welnotro.launcher.view.CellLayout;
import com.welnotro.launcher.view.Workspace;

import java.util.ArrayList;
import java.util.List;

public class ScreenEditer extends PopupWindow implements View.OnClickListener,
		AdapterView.OnItemClickListener, EditableSlidingView.OnItemChangedListener {
	/**
	 * Upper limit on screens; the list holds at most this many entries, e.g. 17 screens plus the
	 * add tile, or 18 screens and no tile.
	 */
	private static final int MAX_SCREEN = 18;

	private View mParent;
	private Launcher mLauncher;
	private Workspace mWorkspace;
	private EditableSlidingView mSlidingView;

	private ArrayList<ScreenInfo> mScreenInfos;
	private ScreenAdapter mAdapter;
	/**
	 * Position of the home screen in the grid; it is -1 only briefly inside deleteScreen, so that
	 * setHome skips repainting a removed cell.
	 */
	private int mHomeScreen;

	/**
	 * The context is cast to Launcher, so it must be the launcher activity; the workspace is read
	 * here because init sizes the cells from it.
	 */
	public ScreenEditer(Context context, View parent) {
		super(context);
		mLauncher = (Launcher) context;
		mParent = parent;
		mWorkspace = mLauncher.getWorkspace();
		
		init();
	}
	
	private void init() {
		FrameLayout.LayoutParams params;

		setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		setHeight(ViewGroup.LayoutParams.FILL_PARENT);
		setFocusable(true);
		setTouchable(true);

		// A 3 by 3 grid; item clicks open or add screens, and drag reorders arrive through
		// onChanged.
		mSlidingView = new EditableSlidingView(mLauncher);
		mSlidingView.setNumColumns(3);
		mSlidingView.setNumRows(3);
		mSlidingView.setOnItemClickListener(this);
		mSlidingView.setOnItemChangedListener(this);
		params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		mSlidingView.setLayoutParams(params);

		mScreenInfos = new ArrayList<ScreenInfo>();
		mAdapter = new ScreenAdapter(mLauncher, mScreenInfos);
		// Automatic notification is off; the edits below call notifyDataSetChanged themselves once
		// the list is consistent again.
		mAdapter.setNotifyOnChange(false);
		// Cells take the workspace's width-to-height ratio, e.g. 480 by 800 gives 0.6, so the
		// workspace should already be laid out.
		mSlidingView.setAspectRatio((float) mWorkspace.getWidth()
				/ mWorkspace.getHeight());
		setContentView(mSlidingView);

		WallpaperManager wpm = (WallpaperManager) mLauncher.getSystemService(Context.WALLPAPER_SERVICE);
		// The current wallpaper becomes the popup background.
		setBackgroundDrawable(wpm.getFastDrawable());
		
		setAnimationStyle(R.style.ScreenEditerAnimation);
	}

	/**
	 * Rebuilds the list from scratch: each workspace child becomes an entry with a 30% preview and
	 * screen equal to its index. For example, 5 screens give entries 0 to 4 plus an add tile at
	 * position 5 with screen -1; at 18 screens no tile is added. The adapter is not notified here;
	 * show attaches it.
	 */
	public void updatePreviews() {
		mAdapter.setNotifyOnChange(false);
		mScreenInfos.clear();
		
		Workspace workspace = mWorkspace;
		CellLayout cellLayout;

		int count = workspace.getChildCount();
		ScreenInfo info;
		
		for (int i = 0; i < count; i++) {
			cellLayout = (CellLayout) workspace.getChildAt(i);
			info = new ScreenInfo();
			info.preview = Utilities.getScaledViewBitmap(cellLayout, 0.3f);
			info.screen = i;
			info.isEmpty = cellLayout.getChildCount() == 0;
			mScreenInfos.add(info);
		}
		
		if (count < MAX_SCREEN) {
			info = new ScreenInfo();
			info.forAdd = true;
			info.screen = -1;
			mScreenInfos.add(info);
		}
		
		mHomeScreen = workspace.getDefaultScreen();
	}

	/**
	 * Setting the adapter here makes the grid pick up the list built by updatePreviews; the popup
	 * then covers the parent from its top-left corner.
	 */
	public void show() {
		mSlidingView.setAdapter(mAdapter);
		this.showAtLocation(mParent, Gravity.NO_GRAVITY, 0, 0);
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		
		mLauncher.getWorkspace().setSenseStatusClosed();
		mLauncher.getWorkspace().postClearChildrenCache();
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		if (tag == null || !(tag instanceof ScreenInfo)) return;
		final ScreenInfo info = (ScreenInfo) tag;
		
		switch (v.getId()) {
		case R.id.preview_delete:
			deleteScreenWithCheck(info);
			break;
		case R.id.preview_home:
			setHome(info);
			break;
		}
	}

	/**
	 * Renumbers every entry except the add tile, which keeps its invalid index.
	 */
	private void invalideScreenInfos() {
		// Worked case: removing position 1 from [0, 1, 2, add] leaves [0, 2, add], which becomes
		// [0, 1, add].
		ArrayList<ScreenInfo> infos = mScreenInfos;
		int count = infos.size();
		for (int i = 0; i < count; i++) {
			if (!infos.get(i).forAdd) infos.get(i).screen = i;
		}
	}
	
	/**
	 * Refuses when editing is locked, or when two entries remain, which means one screen plus the
	 * add tile. A screen that holds items needs confirmation in a dialog before deleteScreen runs;
	 * an empty one is removed at once.
	 */
	private void deleteScreenWithCheck(final ScreenInfo info) {
		if (checkEditLocked()) return;
		
		if (mScreenInfos.size() == 2) {
			Toast.makeText(mLauncher, "剩最后一个了，你想做什么？", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (!info.isEmpty) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(mLauncher);		
			dialog.setTitle("确定删除");
			dialog.setMessage("这是一个非空的屏幕，确定删除？");
			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteScreen(info);				
				}				
			});
			dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {}			
			});
			dialog.show();
		} else {
			deleteScreen(info);
		}
	}

	private void deleteScreen(ScreenInfo info) {
		// True when the list is full of screens with no add tile (18 screens). Removing one drops
		// the count below MAX_SCREEN, so a tile must be appended afterwards.
		boolean addAtEnd = mScreenInfos.size() == MAX_SCREEN && !mScreenInfos.get(MAX_SCREEN - 1).forAdd;
		
		// The workspace screen goes first and the same entry is then removed, keeping list
		// positions equal to workspace indices.
		mLauncher.getWorkspace().removeScreen(info.screen);
		mAdapter.remove(info);		
		
		invalideScreenInfos();
		
		// Fixes home after the removal. Deleting a screen before home shifts home down by one:
		// with home 3 and screen 1 removed, entry 2 becomes home. Deleting home itself first sets
		// mHomeScreen to -1, then picks the entry that moved into its place, or else entry count
		// minus one. For example, with screens 0 to 3 plus the tile and home 3 deleted, count is
		// 3, so entry 2 becomes home.
		if (info.screen < mHomeScreen) {
			setHome(mScreenInfos.get(mHomeScreen - 1));
		} else if (mHomeScreen == info.screen) {
			int count = mScreenInfos.size() - 1;
			mHomeScreen = -1;
			if (count > info.screen) {
				setHome(mScreenInfos.get(info.screen));
			} else {
				setHome(mScreenInfos.get(count - 1));
			}
		}
		
		if (addAtEnd) {
			ScreenInfo addInfo = new ScreenInfo();
			addInfo.forAdd = true;
			addInfo.screen = -1;
			mScreenInfos.add(addInfo);
		}
		
		// Cached cell views are dropped because renumbering changed what each position shows.
		mAdapter.clearViewCache();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns false when editing is locked or the entry is already home. Otherwise it stores the
	 * new default in the workspace and in settings, then moves the highlight by repainting only
	 * the old and new home buttons; the old one is skipped when mHomeScreen is -1.
	 */
	private boolean setHome(ScreenInfo info) {
		if (checkEditLocked()) return false;
		if (mHomeScreen == info.screen) return false;
		
		mLauncher.getWorkspace().setDefaultScreen(info.screen);
		AlmostNexusSettingsHelper.setDefaultScreen(mLauncher, info.screen);
		
		if (mHomeScreen != -1) {
			mSlidingView.getViewAtPosition(mHomeScreen).findViewById(R.id.preview_home)
				.setBackgroundResource(R.drawable.preview_home_btn);
		}
		mHomeScreen = info.screen;
		mSlidingView.getViewAtPosition(mHomeScreen).findViewById(R.id.preview_home)
				.setBackgroundResource(R.drawable.preview_home_btn_light);
		
		return true;
	}

	/**
	 * Adds a workspace screen at the add tile's position, after the last screen, and inserts its
	 * entry just before the tile. When that makes 18 screens the list has 19 entries, so the tile
	 * at position 18 is dropped. For example, with 17 screens, index 17 is added, the tile moves
	 * to 18 and is removed.
	 */
	private boolean addScreen() {
		if (checkEditLocked()) return false;
		
		int index = mAdapter.getCount() - 1;
		
		Workspace workspace = mWorkspace;
		workspace.addScreen(index);
		
		ScreenInfo info = new ScreenInfo();
		info.forAdd = false;
		info.screen = index;
		info.preview = Utilities.getViewBitmap(workspace.getChildAt(index));
		info.isEmpty = ((ViewGroup) workspace.getChildAt(index)).getChildCount() == 0;
		
		mScreenInfos.add(index, info);
		if (mScreenInfos.size() == MAX_SCREEN + 1) {
			mScreenInfos.remove(MAX_SCREEN);
		}
		
		mAdapter.notifyDataSetChanged();
		
		return false;
	}

	/**
	 * Closes the editor, then scrolls the workspace to the chosen screen.
	 */
	private void openScreen(int screen) {
		dismiss();
		mLauncher.getWorkspace().snapToScreen(screen);
	}

	/**
	 * Shows a toast and returns true when the launcher has editing locked; delete, home and add
	 * all return early on true.
	 */
	private boolean checkEditLocked() {
		if (mLauncher.isEditLocked()) {
			Toast.makeText(mLauncher, "编辑已被锁定！", Toast.LENGTH_SHORT).show();
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// The position doubles as the screen index because entries are kept in workspace order.
		final ScreenInfo info = (ScreenInfo) parent.getItemAtPosition(position);
		if (info.forAdd) {
			addScreen();
		} else {
			openScreen(position);
		}
	}

	@Override
	public void onChanged(View v, int oldIndex, int newIndex) {
		mLauncher.getWorkspace().moveScreen(oldIndex, newIndex);
		
		ScreenInfo entry = mAdapter.getItem(newIndex);
		entry.screen = newIndex;
		
		final int oldHome = mHomeScreen;
		// A dragged home screen follows the drag, e.g. home 2 dragged to 0 becomes 0; the range
		// checks below leave it alone because they exclude oldIndex.
		if (mHomeScreen == oldIndex) mHomeScreen = newIndex;
		
		final int start;
		final int end;
		
		if (oldIndex > newIndex) {
			start = newIndex + 1;
			end = oldIndex;
			for (int i = start; i <= end; i++) {
				entry = mAdapter.getItem(i);
				entry.screen = i;			
			}
			
			// When a screen moves left, the screens from the new position up to the old one move
			// right by one, so a home screen among them shifts up by one.
			if (oldHome >= newIndex && oldHome < oldIndex) mHomeScreen++;
		} else {
			start = oldIndex;
			end = newIndex;
			for (int i = start; i < end; i++) {
				entry = mAdapter.getItem(i);
				entry.screen = i;			
			}
			
			// When a screen moves right, the screens after the old position up to the new one move
			// left by one, so a home screen among them shifts down by one.
			if (oldHome > oldIndex && oldHome <= newIndex) mHomeScreen--;
		}
		
		// Home is written back to the workspace and to settings even when the move left it
		// unchanged.
		mLauncher.getWorkspace().setDefaultScreen(mHomeScreen);		
		AlmostNexusSettingsHelper.setDefaultScreen(mLauncher, mHomeScreen);
	}

	private class ScreenAdapter extends SlidingAdapter<ScreenInfo> {
		private LayoutInflater mInflater;

		public ScreenAdapter(Context context, List<ScreenInfo> objects) {
			super(context, 0, objects);
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * A screen cell gets visible delete and home buttons wired to this editor, and the home
		 * button is lit only when its screen equals mHomeScreen. The add tile hides both buttons
		 * and its preview and clears their tags and listeners.
		 */
		@Override
		public View innerGetView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_preview, null);
				holder = new ViewHolder();
				holder.preview = (ImageView) convertView.findViewById(R.id.preview_preview);
				holder.delete = convertView.findViewById(R.id.preview_delete);
				holder.home = convertView.findViewById(R.id.preview_home);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final ScreenInfo info = getItem(position);
			convertView.setTag(info);
			if (!info.forAdd) {
				holder.delete.setTag(info);
				holder.delete.setOnClickListener(ScreenEditer.this);
				holder.home.setTag(info);
				holder.home.setOnClickListener(ScreenEditer.this);
				holder.delete.setVisibility(View.VISIBLE);
				holder.home.setVisibility(View.VISIBLE);
				convertView.setBackgroundResource(R.drawable.preview_bg);
				
				holder.preview.setVisibility(View.VISIBLE);
				holder.preview.setImageBitmap(info.preview);
				holder.preview.setTag(info);
				
				if (info.screen != mHomeScreen) {
					holder.home.setBackgroundResource(R.drawable.preview_home_btn);
				} else {
					holder.home.setBackgroundResource(R.drawable.preview_home_btn_light);
				}
			} else {
				holder.delete.setTag(null);
				holder.delete.setVisibility(View.INVISIBLE);
				holder.delete.setOnClickListener(null);
				holder.home.setTag(null);
				holder.home.setVisibility(View.INVISIBLE);
				holder.home.setOnClickListener(null);
				convertView.setBackgroundResource(R.drawable.preview_add);
				
				holder.preview.setVisibility(View.INVISIBLE);
				holder.preview.setTag(info);				
			}
			return convertView;
		}
	}

	/**
	 * One grid entry, either a workspace screen or the add tile (forAdd, screen -1).
	 */
	private static class ScreenInfo {
		/** Indicate if this entry is for add new screen */
		boolean forAdd;
		/** Indicate if the screen is empty */
		boolean isEmpty;
		/** Preview bitmap, should be null if forAdd is true */
		Bitmap preview;
		/** Screen index of the preview, should be invalid if forAdd is true */
		int screen;
	}
	
	private class ViewHolder {
		View delete;
		View home;
		ImageView preview;
	}
}
