/*
 * Declares the container methods a transition effect relies on: child access, scroll position,
 * sizes and per-child drawing.
 */
package com.welnotro.launcher.view;

import android.graphics.Canvas;
import android.view.View;

public interface EffectsLayout {

    void addView(View child);

    View getChildAt(int index);

    int getScrollX();

    int getWidth();

    int getHeight();

    int getMeasuredWidth();

    boolean drawChild(Canvas canvas, View child, long drawingTime);

}
