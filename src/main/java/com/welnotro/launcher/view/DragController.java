/*
 * Declares the drag contract that DragLayer implements: sources start drags through it, and later
 * work reads or replaces the originating view.
 */
package com.welnotro.launcher.view;

import android.view.View;

/**
 * Starts and tracks the drag of one item from a DragSource to a DropTarget.
 */
public interface DragController {

	/**
	 * Told when a drag starts and when it ends, whatever it ended on.
	 */
	interface DragListener {
		/**
		 * DragLayer calls these on a copy of its listener list, so a listener may unregister while
		 * it is being called.
		 */
		void onDragStart(View v, DragSource source, Object info, int dragAction);

		void onDragEnd();
	}

	/**
	 * Starts dragging v, which holds dragInfo, out of source. dragAction is 0 from the drawer and
	 * folders and 1 from the dock and the desktop.
	 */
	void startDrag(View v, DragSource source, Object dragInfo, int dragAction);

	/**
	 * The view the last drag started from (its tag is the dragged item); it stays after the drop,
	 * for work a target posts from onDrop.
	 */
	View getDragView();

	/**
	 * Replaces the view the drag belongs to, for a source that has rebuilt it during the drag.
	 */
	void setDragView(View v);

}
