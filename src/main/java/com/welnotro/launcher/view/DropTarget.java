/*
 * Declares the callbacks a view implements to take part in drag and drop: enter, an acceptance
 * check, moves over it, exit naming the next target, and the drop. Each callback receives the
 * source, the coordinates and offsets, and the dragged item, and DragObject bundles that drag
 * state in one mutable holder.
 */
package com.welnotro.launcher.view;

import android.graphics.Rect;

public interface DropTarget {

    static class DragObject {
        /**
         * Coordinates and offsets start at -1 and references at null until a drag fills them in.
         */
        public int x = -1;
        public int y = -1;
        public int xOffset = -1;
        public int yOffset = -1;
        public boolean dragComplete = false;
        public boolean cancelled = false;
        public DragView dragView = null;
        public Object dragItem = null;
        public DragSource dragSource = null;
        public DropTarget lastDorpTarget = null;
        public Rect targetRegion = null;
    }

    void onDragEnter(DragSource source, DropTarget dropTarget, int x, int y, int xOffset, int yOffset, Object dragItem);

    boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

    void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, Object dragItem);

    void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, Object dragItem, DropTarget nextTarget);

    boolean onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragItem);

}
