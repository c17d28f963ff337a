/*
 * Adapts a list of ResItemImageAndText to rows with an image and, optionally, a caption, for
 * pictures, music or video. The constructor chosen fixes the layout, the view ids, whether a
 * caption is shown and the media type. getView then shows the item's cached bmp or starts an
 * RsImageLoader thread picked by that type. onImageLoadFinished caches the result on the item and,
 * on the main thread, sets the image on the row found through the LocalResourceView given to
 * setLoadView. Rows are tagged with their item so that lookup can match them.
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

public class ImageAndTextAdapter extends BaseAdapter implements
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
    /**
     * mType picks the loader in getView: MUSIC loads by song and album id, while PIC and VIDEO
     * load by image id with mType passed through.
     */
    private static final int PIC = 0, MUSIC = 1, VIDEO = 2;
    private int mType;

    RsImageLoader newLoader;
    private Handler mUiHandler;

    private LocalResourceView mLocalResourceView;

    /**
     * Picture grid with no caption; textView_id stays 0 and the caption view is never written.
     */
    public ImageAndTextAdapter(Context context,
            ArrayList<ResItemImageAndText> allResItemImage, int layout_id,
            int imageView_id, int getBitmapMethod) {
        super();

        mContext = context;

        allResItemImageAndText = allResItemImage;
        this.layout_id = layout_id;
        this.imageView_id = imageView_id;
        hasText = false;
        mType = PIC;

        mUiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Picture rows with a caption built from textName and total.
     */
    public ImageAndTextAdapter(Context context,
            ArrayList<ResItemImageAndText> allResItemImageAndText,
            int layout_id, int imageView_id, int textView_id,
            int getBitmapMethod, boolean flag) {
        super();

        mContext = context;

        this.allResItemImageAndText = allResItemImageAndText;
        this.layout_id = layout_id;
        this.imageView_id = imageView_id;
        this.textView_id = textView_id;

        mUiHandler = new Handler(Looper.getMainLooper());

        hasText = true;
        mType = PIC;
    }

    /**
     * Music rows with a caption; their images load by song_id and album_id.
     */
    public ImageAndTextAdapter(Context context,
            ArrayList<ResItemImageAndText> allResItemImageAndText,
            int layout_id, int imageView_id, int textView_id, boolean flag) {
        super();

        mContext = context;

        this.allResItemImageAndText = allResItemImageAndText;
        this.layout_id = layout_id;
        this.imageView_id = imageView_id;
        this.textView_id = textView_id;

        mUiHandler = new Handler(Looper.getMainLooper());

        hasText = true;
        mType = MUSIC;
    }

    /**
     * Video grid without a caption; the loader is given VIDEO as its type.
     */
    public ImageAndTextAdapter(Context context,
            ArrayList<ResItemImageAndText> allResItemImage, int layout_id,
            int imageView_id, int getBitmapMethod, boolean flag, boolean flag1) {
        super();

        mContext = context;

        allResItemImageAndText = allResItemImage;
        this.layout_id = layout_id;
        this.imageView_id = imageView_id;

        hasText = false;
        mType = VIDEO;

        mUiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Both setters swap the list reference without notifying observers, so callers refresh the
     * view themselves.
     */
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

    // ///数据的数量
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
    public View getView(int index, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(layout_id, null);
        }

        ImageView imageView = (ImageView) convertView.findViewById(imageView_id);
        // This view is read only inside the hasText branch, so layouts without a caption need not
        // contain it.
        TextView file_name = (TextView) convertView.findViewById(textView_id);

        Bitmap bitmap = null;

        if (allResItemImageAndText.get(index).bmp != null)
            bitmap = allResItemImageAndText.get(index).bmp;

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // Clearing first keeps a recycled row from showing the previous item's picture. Every
            // miss starts its own thread, newLoader keeps only the latest loader, and the
            // R.id.about tag ties that loader to this row.
            imageView.setImageDrawable(null);
            if (mType == MUSIC) {
                newLoader = new RsImageLoader(mContext,
                        allResItemImageAndText.get(index).song_id,
                        allResItemImageAndText.get(index).album_id,
                        allResItemImageAndText.get(index), this);
            } else {

                newLoader = new RsImageLoader(mContext,
                        allResItemImageAndText.get(index).image_id,
                        allResItemImageAndText.get(index), this, mType);
            }

            new Thread(newLoader).start();
            convertView.setTag(R.id.about, newLoader);
        }

        if (hasText) {

            // Names longer than three characters are cut to their first two characters plus an
            // ellipsis, then the count is appended. For example, textName "Holiday" with total 12
            // gives "Ho...(12)", while "Pop" with total 4 gives "Pop(4)".
            if (allResItemImageAndText.get(index).textName.length() > 3) {
                file_name
                        .setText(allResItemImageAndText.get(index).textName
                                .substring(0, 2)
                                + "..."
                                + "("
                                + allResItemImageAndText.get(index).total
                                + ")");
            } else {
                file_name
                        .setText(allResItemImageAndText.get(index).textName
                                + "("
                                + allResItemImageAndText.get(index).total + ")");
            }

        }

        // This default tag is what onImageLoadFinished matches; it is separate from the R.id.about
        // tag that holds the loader.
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
