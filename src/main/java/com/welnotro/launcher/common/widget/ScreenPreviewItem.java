package com.welnotro.launcher.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Row that shows pressed feedback itself while its children keep their own look.
 */
public class ScreenPreviewItem extends RelativeLayout {

    public ScreenPreviewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        // Don't pass the pressed state on to the children.
    }

}
