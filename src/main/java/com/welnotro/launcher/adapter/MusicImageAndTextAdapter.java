/*
 * Lists music albums as image-and-caption rows behind an extra leading "all" row. Position 0 is
 * that header, showing a default image and the total set through setMusicTotal. Every later
 * position n shows list element n - 1; when no bmp is cached, its cover loads on a worker thread
 * from its song and album ids. onImageLoadFinished stores the bitmap on the item and, on the main
 * thread, redraws the row found through the LocalResourceView passed to setLoadView.
 */
package com.welnotro.launcher.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnotro.launcher.R;
import com.welnotro.launcher.bean.ResItemImageAndText;
import com.welnotro.launcher.bean.RsImageLoader;
import com.welnotro.launcher.view.LocalResourceView;

import java.util.ArrayList;

public class MusicImageAndTextAdapter extends BaseAdapter implements
        RsImageLoader.RsImageLoadListener {
    public static final int APP_PAGE_SIZE = 9;

    public static final int VIDEO_PAGE_SIZE = 12;

    public static final int GetBitmapMethod_image = 1;
    public static final int GetBitmapMethod_video = 2;

    public ArrayList<ResItemImageAndText> allResItemImageAndText;
    private Context mContext;
    private int imageView_id;
    private int layout_id;
    private int textView_id;
    private boolean hasText = true;
    private static final int PIC = 0, MUSIC = 1, VIDEO = 2;
    private int mType;
    /**
     * Count shown in the header row; it stays 0 until setMusicTotal is called.
     */
    private int mMusicTotal = 0;

    RsImageLoader newLoader;
    private Handler mUiHandler;

    private LocalResourceView mLocalResourceView;

    public MusicImageAndTextAdapter(Context context,
            ArrayList<ResItemImageAndText> allResItemImageAndText,
            int layout_id, int imageView_id,
            int textView_id, boolean flag) {
        super();

        mContext = context;

        this.allResItemImageAndText = allResItemImageAndText;
        this.layout_id = layout_id;
        this.imageView_id = imageView_id;
        this.textView_id = textView_id;

        mUiHandler = new Handler(Looper.getMainLooper());

        hasText = true;

    }

    public void setData(ArrayList<ResItemImageAndText> allRes) {
        allResItemImageAndText = null;
        allResItemImageAndText = allRes;
    }

    public void setDataList(ArrayList<ResItemImageAndText> list) {
        allResItemImageAndText = list;
    }

    public void setLoadView(LocalResourceView lrv) {
        mLocalResourceView = lrv;
    }

    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Does not refresh the list; the new total appears the next time row 0 is bound.
     */
    public void setMusicTotal(int total) {
        mMusicTotal = total;
    }

    // ///数据的数量
    @Override
    public int getCount() {
        // One more than the list size, for the header: three albums give a count of 4.
        return allResItemImageAndText.size() + 1;
    }

    // ///迭代数据
    @Override
    public Object getItem(int index) {
        // Shifts by one to skip the header, so position 1 returns element 0.
        return allResItemImageAndText.get(index - 1);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    // 最核心的部分
    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(layout_id, null);
        }

        ImageView imageView = (ImageView) convertView.findViewById(imageView_id);
        TextView file_name = (TextView) convertView.findViewById(textView_id);

        // The header sets a background resource rather than the image bitmap, and it is not tagged
        // with any item, so load callbacks never match it.
        if (index == 0) {
            imageView.setBackgroundResource(R.drawable.play_img_default);
            file_name.setText("所有(" + mMusicTotal + ")");
        } else {
            Bitmap bitmap = null;
            if (allResItemImageAndText.get(index - 1).bmp != null)
                bitmap = allResItemImageAndText.get(index - 1).bmp;

            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                // Clearing first keeps a recycled row from showing another album's cover while
                // this one loads; the loader is tagged under R.id.about until its callback clears
                // it.
                imageView.setImageDrawable(null);
                newLoader = new RsImageLoader(mContext,
                        allResItemImageAndText.get(index - 1).song_id,
                        allResItemImageAndText.get(index - 1).album_id,
                        allResItemImageAndText.get(index - 1), this);

                new Thread(newLoader).start();
                convertView.setTag(R.id.about, newLoader);
            }

            if (hasText) {

                // Long names keep two characters, so "Classics" with total 7 reads "Cl...(7)".
                // Names of up to three characters stay whole, as in "Pop(4)".
                if (allResItemImageAndText.get(index - 1).textName.length() > 3) {
                    file_name
                            .setText(allResItemImageAndText.get(index - 1).textName
                                    .substring(0, 2)
                                    + "..."
                                    + "("
                                    + allResItemImageAndText.get(index - 1).total
                                    + ")");
                } else {
                    file_name
                            .setText(allResItemImageAndText.get(index - 1).textName
                                    + "("
                                    + allResItemImageAndText.get(index - 1).total
                                    + ")");
                }

            }

            // Lets onImageLoadFinished find this row by the item it loaded.
            convertView.setTag(allResItemImageAndText.get(index - 1));
        }
        return convertView;
    }

    @Override
    public void onImageLoadStart(Object tag) {
    }

    @Override
    public void onImageLoadFinished(final Object tag, final Bitmap bitmap) {
        ResItemImageAndText info = (ResItemImageAndText) tag;
        info.bmp = bitmap;
        mUiHandler.post(new Runnable() {

            @Override
            public void run() {
                View view = mLocalResourceView.findViewWithTag2(tag);
                if (view != null) {
                    ImageView coverView = (ImageView) view
                            .findViewById(imageView_id);
                    if (bitmap != null)
                        coverView.setImageBitmap(bitmap);
                    view.setTag(R.id.about, null);
                }
            }
        });
    }

}
