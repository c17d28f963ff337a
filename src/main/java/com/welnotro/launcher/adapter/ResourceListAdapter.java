/*
 * Backs a grid or list from two parallel arrays, drawable ids and labels, both given at
 * construction. The count comes from the image array, so the text array must be at least as long.
 * getView keeps a GridHolder as the row tag, so a recycled row reuses the views it already looked
 * up.
 */
package com.welnotro.launcher.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ResourceListAdapter extends BaseAdapter {

    private int[] mImageList;
    private String[] mTextList;
    private Context mContext;
    private int image_id;
    private int text_id;
    private int layout_id;

    public ResourceListAdapter(Context context, int layout_id, int image_id,
            int text_id, int[] imgList, String[] txtList) {
        super();

        mContext = context;

        this.layout_id = layout_id;
        this.image_id = image_id;
        this.text_id = text_id;

        mImageList = imgList;
        mTextList = txtList;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    // ///数据的数量
    @Override
    public int getCount() {
        return mImageList.length;
    }

    // ///迭代数据
    @Override
    public Object getItem(int index) {

        // Returns the position itself, boxed, since the items are not separate objects.
        return index;
    }

    @Override
    public long getItemId(int index) {

        return index;
    }

    // 最核心的部分
    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        GridHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(layout_id, null);
            holder = new GridHolder();

            holder.res_image = (ImageView) convertView.findViewById(image_id);
            holder.res_txt = (TextView) convertView.findViewById(text_id);

            convertView.setTag(holder);
        } else {
            holder = (GridHolder) convertView.getTag();
        }
        // The drawable is set as the background, not as image content; position 2, for example,
        // uses mImageList[2] and mTextList[2].
        holder.res_image.setBackgroundResource(mImageList[index]);
        holder.res_txt.setText(mTextList[index]);

        return convertView;
    }

    private class GridHolder {
        private ImageView res_image;
        private TextView res_txt;
    }
}
