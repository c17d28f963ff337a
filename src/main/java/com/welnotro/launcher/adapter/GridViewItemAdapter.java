/*
 * Feeds a grid of image items to an Android AdapterView and loads missing thumbnails off the main
 * thread. getView shows an item's cached bmp, or starts an RsImageLoader thread. It tags the row
 * with that loader under R.id.about and with the item itself under the default tag. When
 * onImageLoadFinished is called, the bitmap is stored on the item, and a main-thread Runnable
 * finds the row through the LocalResourceView set by setLoadView and fills its image. Clicking a
 * row broadcasts its position under a fixed action string.
 */
package com.welnotro.launcher.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.welnotro.launcher.R;
import com.welnotro.launcher.bean.ResItemImageAndText;
import com.welnotro.launcher.bean.RsImageLoader;
import com.welnotro.launcher.view.LocalResourceView;

import java.util.ArrayList;

public class GridViewItemAdapter extends BaseAdapter implements RsImageLoader.RsImageLoadListener {
    public static final int APP_PAGE_SIZE = 9;

    public static final int GetBitmapMethod_image = 1;
    public static final int GetBitmapMethod_video = 2;

    /**
     * Broadcast action sent on every row click; receivers read the row position from the
     * gridItemIndex extra.
     */
    private static final String IMAGE_GRIDVIEW_ITEMCLICK = "image_gridview_itemclick";

    private ArrayList<ResItemImageAndText> allResItemImageAndText;
    private Context mContext;
    private int imageView_id;
    private int layout_id;
    private int textView_id;
    private int size;
    private int start;
    private boolean fenye;
    private boolean hasText = true;
    private static final int PIC = 0;
    private boolean isMusic = false;
    private int getBitmapMethod = GetBitmapMethod_image;

    RsImageLoader newLoader;
    /**
     * Bound to the main looper, so load callbacks, which can arrive on the loader's worker thread,
     * change views only on the UI thread.
     */
    private Handler mUiHandler;

    private LocalResourceView mLocalResourceView;
    private View mGroupView;

    public GridViewItemAdapter(Context context,
            ArrayList<ResItemImageAndText> allResItemImageAndText, int layout_id, int imageView_id,
            int getBitmapMethod) {
        super();

        mContext = context;

        this.allResItemImageAndText = allResItemImageAndText;
        this.layout_id = layout_id;
        this.imageView_id = imageView_id;
        this.getBitmapMethod = getBitmapMethod;

        mUiHandler = new Handler(Looper.getMainLooper());
        fenye = true;
    }

    /**
     * Replaces the backing list without calling notifyDataSetChanged, so the caller must refresh
     * the grid itself.
     */
    public void setDataList(ArrayList<ResItemImageAndText> list) {
        allResItemImageAndText = list;
    }

    public void setGroupView(View view) {
        mGroupView = view;
    }

    /**
     * Must be set before any load completes, because the Runnable posted by onImageLoadFinished
     * calls findViewWithTag2 on it.
     */
    public void setLoadView(LocalResourceView lrv) {
        mLocalResourceView = lrv;
    }

    public boolean areAllItemsEnabled() {
        return false;
    }

    // 数据的数量
    public int getCount() {
        return allResItemImageAndText.size();
    }

    // ///迭代数据
    public Object getItem(int index) {

        return allResItemImageAndText.get(index);
    }

    public long getItemId(int index) {

        return index;
    }

    // 最核心的部分
    public View getView(final int index, View convertView, ViewGroup parent) {
        // Inflates only when there is no recycled view; a recycled row keeps its old image until
        // it is set below.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(layout_id, null);
        }
        ImageView imageView = (ImageView) convertView.findViewById(imageView_id);
        Bitmap b = allResItemImageAndText.get(index).bmp;
        Bitmap bitmap = null;
        if (allResItemImageAndText.get(index).bmp != null)
            bitmap = allResItemImageAndText.get(index).bmp;

        // The image is cleared first so a recycled row does not show the previous item's picture
        // while the new one loads. Every miss starts a fresh thread, and newLoader keeps only the
        // latest loader.
        if (bitmap != null) {
            imageView.setImageBitmap(b);
        } else {
            imageView.setImageDrawable(null);
            newLoader = new RsImageLoader(mContext,
                    allResItemImageAndText.get(index).image_id,
                    allResItemImageAndText.get(index), this, PIC);

            new Thread(newLoader).start();
            convertView.setTag(R.id.about, newLoader);
        }

        // index is captured for this bind, so a recycled row's listener is replaced with one for
        // its current position.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i("qyj3", "图片点击");
                Intent intent = new Intent();
                intent.putExtra("gridItemIndex", index);
                intent.setAction(IMAGE_GRIDVIEW_ITEMCLICK);
                mContext.sendBroadcast(intent);
            }
        });
        // Tagging the row with its item lets onImageLoadFinished find this same row again by that
        // object.
        convertView.setTag(allResItemImageAndText.get(index));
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
