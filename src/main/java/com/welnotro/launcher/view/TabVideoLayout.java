/*
 * Shows the videos in the device's media store as a grid, loads them off the UI thread and opens a
 * tapped video in an external player. loadData starts a LoadBindData task only when external
 * storage is mounted. Its background init queries MediaStore and posts each row to the UI thread,
 * where it is added to the adapter's list. A broadcast receiver registered in onFinishInflate
 * reloads the grid when a media scan finishes and hides it when storage is unmounted. Item clicks
 * read the path and MIME type back from the same cursor, so grid positions must match cursor rows.
 */
package com.welnotro.launcher.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;
import com.welnotro.launcher.adapter.ImageAndTextAdapter;
import com.welnotro.launcher.bean.ResItemImageAndText;

import java.io.File;
import java.util.ArrayList;

public class TabVideoLayout extends RelativeLayout implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private GridView gridview_video;
    private TextView tab_video_txt;
    private ImageAndTextAdapter videoWithNoTextAdapter;
    private ArrayList<ResItemImageAndText> videoWithNoTextList = new ArrayList<ResItemImageAndText>();
    private Launcher mLauncher;
    private LocalResourceView mScrollLayout;
    private Cursor cursor;
    private int PageCount;
    private ImageView imgCur;
    private static int mypage = 0;
    private static final float VIDEO_PAGE_SIZE = 12;
    private Context m_context;
    /**
     * The current loader task. loadData starts a new one only when this is null or finished.
     */
    LoadBindData load;
    private ImageView video_nofound_img;
    /**
     * Message 3 drops the loader reference and reloads. Message 4 shows the not-found image.
     */
    Handler mesgHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 3:
                    if (load != null) {
                        load = null;
                    }
                    loadData();

                    break;
                case 4:
                    if (video_nofound_img != null) {
                        video_nofound_img.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }

        };
    };
    /**
     * Only the scanner-finished and unmounted actions are handled. The other actions in the filter
     * reach this receiver but change nothing.
     */
    protected BroadcastReceiver sdcardListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
                if (mScrollLayout != null) {
                    mScrollLayout.setVisibility(View.VISIBLE);
                }
                loadData();
            } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                if (mScrollLayout != null) {
                    mScrollLayout.setVisibility(View.GONE);
                }
                if (video_nofound_img != null) {
                    video_nofound_img.setVisibility(View.VISIBLE);
                }
            }

        }

    };

    public TabVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLauncher = (Launcher) context;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        registerSDCardListener();
        video_nofound_img = (ImageView) findViewById(R.id.video_nofound_img);
        mScrollLayout = (LocalResourceView) findViewById(R.id.video_ScrollLayout);
        mScrollLayout.setNumColumns(3);
        mScrollLayout.setNumRows(4);
        mScrollLayout.setOnItemClickListener(this);
        tab_video_txt = (TextView) findViewById(R.id.tab_video_txt);
        videoWithNoTextAdapter = new ImageAndTextAdapter(mLauncher,
                videoWithNoTextList, R.layout.videogrid_item, R.id.item_Video,
                2, true, true);
        videoWithNoTextAdapter.setLoadView(mScrollLayout);
        mScrollLayout.setAdapter(videoWithNoTextAdapter);

    }

    /**
     * Runs on the background thread from LoadBindData. Changes to the list and the adapter
     * notification are sent to the UI thread.
     */
    private void init() {
        mLauncher.runOnUiThread(new Runnable() {
            public void run() {
                videoWithNoTextList.clear();
                videoWithNoTextAdapter.notifyDataSetChanged();
            }
        });
        String mediaColumns[] = {MediaStore.Video.Media.DATA,
                MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.MIME_TYPE};
        try {
            // Rows are sorted by DATE_ADDED ascending. The cursor is kept in a field because
            // onItemClick reads it later by position.
            cursor = mLauncher
                    .managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            mediaColumns, null, null,
                            MediaStore.Video.Media.DATE_ADDED);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final ResItemImageAndText info = new ResItemImageAndText();
                    info.image_id = cursor.getInt(cursor
                            .getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                    info.strPath = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    // Each row is added on the UI thread, so the adapter's list is only changed on
                    // that thread.
                    mLauncher.runOnUiThread(new Runnable() {
                        public void run() {
                            videoWithNoTextList.add(info);
                            videoWithNoTextAdapter.notifyDataSetChanged();
                        }
                    });

                }

            } else {
                mLauncher.runOnUiThread(new Runnable() {
                    public void run() {
                        setViewGone();
                    }
                });

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Resets the shared change flag after the load, even when the query threw.
        TabHostLayout.mVideoChanged = false;
    }

    private void registerSDCardListener() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file: URI, so the filter needs this data scheme to match them.
        intentFilter.addDataScheme("file");
        mLauncher.registerReceiver(sdcardListener, intentFilter);
    }

    /**
     * Must pair with the registration in onFinishInflate. Unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    public void unRegister() {
        mLauncher.unregisterReceiver(sdcardListener);
    }

    public void setCurrentTab(int index) {

    }

    public void setCurPage(int page) {
        for (int i = 0; i < PageCount; i++) {
            imgCur = new ImageView(mLauncher);
            imgCur.setBackgroundResource(R.drawable.func_pagedot_normal);
            imgCur.setId(i);
            if (imgCur.getId() == page) {
                imgCur.setBackgroundResource(R.drawable.func_pagedot_selected);
            }
        }
    }

    /**
     * Despite its name, this shows the not-found image and hides only the grid.
     */
    public void setViewGone() {
        if (video_nofound_img != null) {
            video_nofound_img.setVisibility(View.VISIBLE);
        }
        if (mScrollLayout != null) {
            mScrollLayout.setVisibility(View.GONE);
        }
    }

    public void loadData() {
        // If storage is not mounted, nothing changes and the current grid stays as it is.
        if (Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            if (video_nofound_img != null) {
                video_nofound_img.setVisibility(View.GONE);
            }
            try {
                // An AsyncTask runs once: a finished loader is replaced by a new one, a running one
                // is left to finish.
                if (load == null || load.getStatus() == AsyncTask.Status.FINISHED) {
                    load = new LoadBindData(m_context, 1);
                    load.execute();
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The grid position is used as the cursor row. This works because init adds items in
        // cursor order. The file path and MIME type let the system pick a matching player.
        if (cursor.moveToPosition(position)) {
            String mediaUri = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
            String type = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
            Uri uri = Uri.fromFile(new File(mediaUri));

            Intent intent_video = new Intent(Intent.ACTION_VIEW);
            intent_video.setDataAndType(uri, type);

            mLauncher.startActivity(intent_video);
        }
    }

    /**
     * The loader runs init in the background when mGet is 1. loadData always passes 1.
     */
    public class LoadBindData extends AsyncTask<String, String, String> {
        Context mContext;
        int mGet;

        public LoadBindData(Context context, int get) {
            mContext = context;
            mGet = get;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the list is already empty when rows
            // start arriving.
            videoWithNoTextList.clear();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }

        @Override
        protected String doInBackground(String... params) {
            if (mGet == 1) {
                init();
            }
            return null;
        }
    }
}
