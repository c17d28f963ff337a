/*
 * Shows recent entries as icon-and-label views, keeping one view per RecentInfo in a HashMap
 * instead of recycling convertView. getView builds a view the first time an entry is seen and
 * returns that same view afterwards. updateViewCache refreshes the icon and label of an existing
 * view, or builds one if none exists. Lookups depend on RecentInfo's equals and hashCode.
 */
package com.welnotro.launcher.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.welnotro.launcher.R;
import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.launcher.common.widget.IIconTextView;
import com.welnotro.launcher.model.RecentInfo;
import com.welnotro.launcher.view.Workspace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecentAdapter extends ArrayAdapter<RecentInfo> {

    private final LayoutInflater mInflater;

    /**
     * Grows with each distinct entry shown; this class never removes entries from it.
     */
    private HashMap<RecentInfo, View> mViewCache;

    private ArrayList<RecentInfo> mItemInfos;

    public RecentAdapter(Context context, List<RecentInfo> objects) {
        super(context, 0, objects);
        mInflater = LayoutInflater.from(context);
        mViewCache = new HashMap<RecentInfo, View>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RecentInfo info = getItem(position);
        if (!mViewCache.containsKey(info)) {
            addToViewCache(parent, info);
        }
        return mViewCache.get(info);
    }

    private void addToViewCache(ViewGroup parent, RecentInfo info) {
        // The root of item_drawer2 must be an IIconTextView, since it is cast directly.
        View convertView = mInflater.inflate(R.layout.item_drawer2, null,
                false);
        mViewCache.put(info, convertView);

        IIconTextView textView = (IIconTextView) convertView;
        textView.setIconDrawable(info.getIcon());
        // The label is hidden when Workspace.hideFucName is false and set to the title when it is
        // true. The theme delete icon, text color and text size are applied only here, at
        // creation.
        if (!Workspace.hideFucName) {
            textView.setTextVisiblely(false);
        } else {
            textView.setText(info.getTitle());
        }

        textView.setDeleteDrawable(ThemeResource.getIcDrawable("app_uninstall"));
        textView.setTextColor(Workspace.drawerTextColor);
        textView.setTextSize(Workspace.drawerTextSize);
    }

    /**
     * Refreshes only the icon and label; the delete icon, color and size set when the view was
     * built stay as they were.
     */
    public void updateViewCache(ViewGroup parent, RecentInfo info) {
        View convertView = mViewCache.get(info);
        if (null == convertView) {
            addToViewCache(parent, info);
        } else {
            IIconTextView textView = (IIconTextView) convertView;
            textView.setIconDrawable(info.getIcon());
            if (!Workspace.hideFucName) {
                textView.setTextVisiblely(false);
            } else {
                textView.setText(info.getTitle());
            }
        }
    }

    public void clearCacheViews() {
    }

}
