/*
 * Abstract BaseAdapter whose subclasses must also implement notifyToRegenerate() and
 * dropCache(Context).
 */
package com.welnotro.launcher.common.widget;

import android.content.Context;
import android.widget.BaseAdapter;

public abstract class ScrollableBaseAdapter extends BaseAdapter {
    public abstract void notifyToRegenerate();
    
    public abstract void dropCache(Context ctx);
}
