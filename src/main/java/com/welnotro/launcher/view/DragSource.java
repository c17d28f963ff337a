package com.welnotro.launcher.view;

import android.view.View;

/**
 * A view an item can be dragged out of. The drag layer tells it where the drag ended.
 */
public interface DragSource {

	/**
	 * target is the drop target the item was dropped on, or null when the drag ended nowhere;
	 * success tells whether that target took the item.
	 */
	void onDropCompleted(View target, boolean success);

}
