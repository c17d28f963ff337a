/*
 * Binds songs to list rows that show the song and artist names, with no images. getView inflates a
 * row once, keeps its two TextViews in a GridHolder stored as the row's tag, and reads them back
 * from that tag on reuse. Rows of this adapter therefore must carry no other tag.
 */
package com.welnotro.launcher.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnotro.launcher.bean.ResItemImageAndText;

import java.util.ArrayList;

public class MusicListAdapter extends BaseAdapter {

    public static final int GetBitmapMethod_image = 1;
    public static final int GetBitmapMethod_video = 2;

    private ArrayList<ResItemImageAndText> allResItemImageAndText;
    private Context mContext;
    /**
     * song_id and art_id hold the view ids of the two TextViews in the row layout, not song data.
     */
    private int song_id;
    private int art_id;
    private int layout_id;
    private int getBitmapMethod = GetBitmapMethod_image;

    public MusicListAdapter(Context context,
            ArrayList<ResItemImageAndText> allResItemImage, int layout_id,
            int song_id, int art_id) {
        super();

        mContext = context;

        this.allResItemImageAndText = allResItemImage;
        this.layout_id = layout_id;
        this.song_id = song_id;
        this.art_id = art_id;
    }

    /**
     * Swaps the list without notifying observers, so callers must refresh the list themselves.
     */
    public void setData(ArrayList<ResItemImageAndText> allRes) {
        allResItemImageAndText = null;
        allResItemImageAndText = allRes;

    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    // ///数据的数量
    @Override
    public int getCount() {
        return allResItemImageAndText.size();
    }

    // ///迭代数据
    @Override
    public Object getItem(int index) {

        return allResItemImageAndText.get(index);
    }

    @Override
    public long getItemId(int index) {

        return index;
    }

    // 最核心的部分
    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        GridHolder holder;
        // The findViewById lookups happen only on inflation; later binds take the views from the
        // holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(layout_id, null);
            holder = new GridHolder();

            holder.song_name = (TextView) convertView.findViewById(song_id);
            holder.art_name = (TextView) convertView.findViewById(art_id);

            convertView.setTag(holder);
        } else {
            holder = (GridHolder) convertView.getTag();
        }

        // Both names are set on every bind, so a recycled row never keeps another song's text.
        holder.song_name.setText(allResItemImageAndText.get(index).songName);
        holder.art_name.setText(allResItemImageAndText.get(index).artName);

        return convertView;
    }

    private class GridHolder {
        /* 歌曲 */
        private TextView song_name;
        /* 歌手 */
        private TextView art_name;
    }
}
