/*
 * Drop target that accepts every drag but never takes the drop. If a drag stays over it for
 * HOVER_TIME ms without a drop, run leaves edit mode, closes the all-apps layout, hides this zone
 * and opens a QuickAddWindow. setLauncher must be called before any drag reaches it.
 */
package com.welnotro.launcher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.model.ItemInfo;

public class MoveZone extends TextView implements DropTarget, Runnable {

	private Launcher mLauncher;
	
	private ItemInfo mDragInfo;
	/**
	 * Set by onDrop so that a hover check firing after the drop does nothing.
	 */
	private boolean mDragEnd;
	private QuickAddWindow mQuickAddWindow;
	
	private static final long HOVER_TIME = 100;
	
	public MoveZone(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public MoveZone(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MoveZone(Context context) {
		super(context);
	}
	
	public boolean acceptDrop(DragSource source, int x, int y, int offX,
			int offY, Object dragInfo) {
		return true;
	}

	public void onDragEnter(DragSource source, DropTarget lastTarget, int x,
			int y, int offX, int offY, Object dragInfo) {
		mDragInfo = (ItemInfo) dragInfo;
		// Entering arms the hover check and clears the drop flag.
		postDelayed(this, HOVER_TIME);
		mDragEnd = false;
	}

	public void onDragExit(DragSource source, int x, int y, int offX,
			int offY, Object dragInfo, DropTarget target) {
		removeCallbacks(this);
		mDragInfo = null;
		// The quick-add window is dismissed only once the drag layer reports that the drag is
		// over.
		if (mQuickAddWindow != null && !mLauncher.getDragLayer().isDraging()) {
			mQuickAddWindow.dismiss();
		}
	}

	public void onDragOver(DragSource source, int x, int y, int offX,
			int offY, Object dragInfo) {
		
	}

	public boolean onDrop(DragSource source, int x, int y, int offX,
			int offY, Object dragInfo) {
		mDragEnd = true;
		// Returning false reports that the drop was not taken.
		return false;
	}
	
	public void setLauncher(Launcher launcher) {
		mLauncher = launcher;
	}
	
	public void run() {
		if (!mDragEnd) {
			mLauncher.setInEdit(false);
			mLauncher.getAllAppsLayout().close(false, -1);
			mDragInfo = null;
			setVisibility(GONE);
			QuickAddWindow p = new QuickAddWindow(mLauncher);
			p.show(mLauncher);
			// The window is kept so onDragExit can dismiss it later.
			mQuickAddWindow = p;
		}
	}

}
