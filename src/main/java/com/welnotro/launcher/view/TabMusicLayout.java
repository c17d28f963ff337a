/*
 * Shows the device's audio in two stages: a grid of albums read from MediaStore, then a list of
 * the tracks of one album or of every album, where a tapped track opens in an outside player.
 * Loading runs in LoadBindData tasks. Mode 1 calls getFileName to fill the album grid. Mode 2
 * calls init to fill the track rows and then posts message 6 so mesgHandler binds the ListView.
 * Background code changes the adapter lists only through runOnUiThread. A receiver registered at
 * inflation reloads after a media scan and shows the not-found image on unmount; unRegister must
 * release it.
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
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;
import com.welnotro.launcher.adapter.MusicImageAndTextAdapter;
import com.welnotro.launcher.adapter.MusicListAdapter;
import com.welnotro.launcher.bean.ResItemImageAndText;

import java.io.File;
import java.util.ArrayList;

public class TabMusicLayout extends RelativeLayout implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Adapter for the track ListView, backed by audioWithNoTextList; it is attached to the list
     * only when message 6 is handled.
     */
    private MusicListAdapter audioListAdapter;
    /**
     * Track rows shown in the ListView, filled by init in cursor order and cleared whenever a grid
     * item is clicked.
     */
    private ArrayList<ResItemImageAndText> audioWithNoTextList = new ArrayList<ResItemImageAndText>();
    /**
     * One entry per album for the grid, filled by getFileName; grid position p (p ≥ 1) maps to
     * index p - 1 here because position 0 is handled as the all-tracks entry.
     */
    private ArrayList<ResItemImageAndText> audioWithTextList = new ArrayList<ResItemImageAndText>();
    private LocalResourceView mScrollLayout;
    private ListView mListView;

    private ImageView music_nofound_img;
    /**
     * Cursor from the latest init query; the list click handler reads path and MIME type from it
     * by row position, relying on it holding the same rows in the same order as
     * audioWithNoTextList.
     */
    private Cursor cursor;

    /**
     * Album picked in the grid; init reads it as the bound selection argument when not loading
     * every track.
     */
    private String fileName;
    private Launcher mLauncher;
    /**
     * Album name of the row getFileName is currently processing.
     */
    String groupfilename;

    private TextView tab_audio_txt;

    /**
     * Running sum of track counts over all albums during getFileName; e.g. albums of 3 and 5
     * tracks give 3 after the first row and 8 after the second.
     */
    private int mMusicTotal = 0;
    /**
     * Album-grid loader (mode 1); loadData checks its status so a second scan is not started while
     * one is running.
     */
    LoadBindData load;

    /**
     * Loader for the all-tracks list, started when grid position 0 is clicked.
     */
    LoadBindData load2;

    /**
     * Loader for one album's tracks, started for any other grid position.
     */
    LoadBindData load3;

    public TabMusicLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The hosting context must be a Launcher, otherwise this cast throws ClassCastException
        // during inflation.
        this.mLauncher = (Launcher) context;
    }


    @Override
    public void onClick(View v) {


    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Registering here ties the receiver to each inflation of this view, so every inflation
        // needs a matching unRegister call.
        registerSDCardListener();
        music_nofound_img = (ImageView) findViewById(R.id.music_nofound_img);
        mScrollLayout = (LocalResourceView) findViewById(R.id.ScrollLayoutTest);

        audioListAdapter = new MusicListAdapter(mLauncher, audioWithNoTextList,
                R.layout.musiclist, R.id.song, R.id.art);
        // Grid clicks arrive in this class's onItemClick, which tells them apart by comparing the
        // AdapterView to mScrollLayout.
        mScrollLayout.setOnItemClickListener(this);

        tab_audio_txt = (TextView) findViewById(R.id.tab_video_txt);
        tab_audio_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Tapping the header text leaves the track list and shows the album grid again.
                returnToFirstLay();
            }
        });
        audioWithTextAdapter = new MusicImageAndTextAdapter(mLauncher,
                audioWithTextList, R.layout.filenamegridviewitem,
                R.id.file_image, R.id.file_name, true);
        audioWithTextAdapter.setLoadView(mScrollLayout);
        mScrollLayout.setAdapter(audioWithTextAdapter);

    }

    private MusicImageAndTextAdapter audioWithTextAdapter;

    /**
     * Runs on the AsyncTask worker thread. It first empties the grid on the main thread, then
     * reads one row per album. For each album it queries that album's tracks to get the count and
     * the first track's ids, path, title and artist. If the album query returns null, message 4
     * shows the not-found image instead.
     */
    private void getFileName() {
        mMusicTotal = 0;
        mLauncher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                audioWithTextList.clear();
                audioWithTextAdapter.notifyDataSetChanged();
            }
        });
        // Only ALBUM is projected, so column 0 of each grouped row is the album name used below.
        String[] projection = new String[]{MediaStore.Audio.Media.ALBUM};
        // the selection closes the WHERE clause early to group the rows by album
        Cursor c = mLauncher.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                "1=1) group by album -- (", null, null);
        if (c != null) {
            while (c.moveToNext()) {
                final ResItemImageAndText info = new ResItemImageAndText();
                groupfilename = c.getString(0);
                info.textName = groupfilename;
                String[] mediaColumns = {MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.MIME_TYPE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DISPLAY_NAME};
                // Tracks are matched by exact album name through a bound argument, so names with
                // quotes need no escaping.
                Cursor audiocursor = mLauncher.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        mediaColumns, MediaStore.Audio.Media.ALBUM + " = ?",
                        new String[]{String.valueOf(groupfilename)}, null);

                // An album with 4 tracks gets total 4, and the adapter's grand total grows by 4
                // after this album.
                info.total = audiocursor.getCount();
                mMusicTotal += (audiocursor.getCount());
                audioWithTextAdapter.setMusicTotal(mMusicTotal);
                // Only the first track fills the album entry, and an album whose track query is
                // empty adds no grid entry.
                if (audiocursor.moveToNext()) {
                    // A column lookup that throws stops filling the remaining fields, but the
                    // entry is still added with whatever was set.
                    try {
                        info.song_id = audiocursor.getInt(audiocursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                        info.album_id = audiocursor
                                .getInt(audiocursor
                                        .getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                        info.strPath = audiocursor.getString(audiocursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                        info.songName = audiocursor.getString(audiocursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                        info.artName = audiocursor.getString(audiocursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                    } catch (Exception e) {
                    }
                    // The add and refresh run on the main thread because the adapter's list is
                    // read there.
                    mLauncher.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            audioWithTextList.add(info);
                            audioWithTextAdapter.notifyDataSetChanged();
                        }
                    });
                }
                audiocursor.close();
            }
            c.close();
        } else {
            mesgHandler.sendEmptyMessage(4);
        }
        // The change flag is cleared after the scan, including when the album query returned null.
        TabHostLayout.mMusicChanged = false;
    }

    /**
     * Runs on the worker thread. With isHasAll true the query has no selection and returns every
     * track; otherwise it keeps only tracks whose album equals fileName. Each row becomes a track
     * entry, and message 6 follows once the cursor is exhausted.
     */
    private void init(boolean isHasAll) {
        mLauncher.runOnUiThread(new Runnable() {
            public void run() {
                audioWithNoTextList.clear();
            }
        });

        String[] mediaColumns = {MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DISPLAY_NAME};
        String select = null;
        String[] selectArgs = null;
        if (isHasAll) {
            select = null;
        } else {
            select = MediaStore.Audio.Media.ALBUM + " = ?";
            selectArgs = new String[]{String.valueOf(fileName)};
        }
        // managedQuery hands the cursor to the activity to manage, so it is not closed here; the
        // field keeps it open for the list click handler.
        cursor = mLauncher
                .managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        mediaColumns, select, selectArgs, null);

        while (cursor.moveToNext()) {
            final ResItemImageAndText info = new ResItemImageAndText();
            // image_id receives the track's _ID.
            info.image_id = cursor.getInt(cursor
                    .getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
            info.strPath = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            info.songName = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
            info.artName = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
            mLauncher.runOnUiThread(new Runnable() {
                public void run() {
                    audioWithNoTextList.add(info);
                }
            });
        }
        // Sent only after every row has been passed to runOnUiThread, so case 6 binds the list
        // after the whole query has been read.
        Message msg = new Message();
        msg.what = 6;
        mesgHandler.sendMessage(msg);
    }

    /**
     * mGet chooses the work: 1 loads the album grid, 2 loads the track list using the all flag,
     * and any other value does nothing and returns null.
     */
    public class LoadBindData extends AsyncTask<String, String, String> {

        Context mContext;
        int mGet;
        boolean all = false;


        public LoadBindData(Context context, int get) {
            this.mContext = context;
            this.mGet = get;
        }

        public LoadBindData(Context context, int get, boolean all) {
            this.mContext = context;
            this.mGet = get;
            this.all = all;
        }

        // 最开始执行的方法
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing here runs on the main thread before doInBackground starts.
            if (mGet == 1) {
                audioWithTextList.clear();
            }

        }

        // 方法执行完的返回结果
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        // 在onPreExecute()完成后立即执行，用于执行较为耗时的操作，其参数对应AsyncTask的第一个参数。
        @Override
        protected String doInBackground(String... pathUrl) {
            if (mGet == 1) {
                getFileName();
            } else if (mGet == 2) {
                init(all);
            }
            return null;
        }
    }

    /**
     * Handles the main-thread side of loading. Case 3 shows the grid and starts an album load,
     * case 4 swaps the grid for the not-found image, and case 6 binds the track list.
     */
    Handler mesgHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3:
                    if (mListView != null) {
                        mListView.setVisibility(View.GONE);
                    }
                    if (mScrollLayout != null) {
                        mScrollLayout.setVisibility(View.VISIBLE);
                    }

                    load = new LoadBindData(mLauncher, 1);

                    load.execute();
                    break;
                case 4:
                    if (mScrollLayout != null) {
                        mScrollLayout.setVisibility(View.GONE);
                    }
                    if (music_nofound_img != null) {
                        music_nofound_img.setVisibility(View.VISIBLE);
                    }
                    break;
                case 6:

                    mListView = null;
                    // The list is looked up again on each message 6, and its click listener is
                    // replaced so it reads the current cursor.
                    mListView = (ListView) findViewById(R.id.listview);
                    mListView.setDivider(null);
                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1,
                                                int arg2, long arg3) {
                            // A position with no matching cursor row makes moveToPosition return
                            // false, and the click is ignored.
                            if (cursor.moveToPosition(arg2)) {
                                String mediaUri = cursor.getString(cursor
                                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                                String type = cursor
                                        .getString(cursor
                                                .getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));

                                // The track file and its stored MIME type go into an ACTION_VIEW
                                // intent, so the system picks an app that can play it.
                                Uri data = Uri.fromFile(new File(mediaUri));
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(data, type);
                                mLauncher.startActivity(intent);
                            }
                        }
                    });
                    mListView.setAdapter(audioListAdapter);
                    audioListAdapter.notifyDataSetChanged();
                    mListView.setVisibility(View.VISIBLE);

                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Only two of the registered actions change anything. A finished media scan resets the views
     * and reloads the grid, and an unmount shows the not-found image. Mounted, scanner-started,
     * removed and bad-removal broadcasts reach this method but are ignored.
     */
    protected BroadcastReceiver sdcardListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
                if (mListView != null) {
                    mListView.setVisibility(View.GONE);
                }
                if (music_nofound_img != null) {
                    music_nofound_img.setVisibility(View.GONE);
                }
                if (mScrollLayout != null) {
                    mScrollLayout.setVisibility(View.VISIBLE);
                }
                loadData();
            } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                if (mScrollLayout != null) {
                    mScrollLayout.setVisibility(View.GONE);
                }
                if (music_nofound_img != null) {
                    music_nofound_img.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    private void registerSDCardListener() {
        IntentFilter intentFilter = new IntentFilter(
                Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file: URI, and a filter without this scheme would not match
        // them.
        intentFilter.addDataScheme("file");
        mLauncher.registerReceiver(sdcardListener, intentFilter);
    }

    public void unRegister() {
        mLauncher.unregisterReceiver(sdcardListener);
    }

    public boolean secondLay() {
        // True while the grid is visible or invisible, false only when it is GONE.
        return mScrollLayout.getVisibility() != View.GONE ? true : false;

    }

    /**
     * The grid and list swap only when both views exist; the header text is reset in either case.
     */
    public void returnToFirstLay() {
        if (mScrollLayout != null && mListView != null) {
            mScrollLayout.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }
        tab_audio_txt.setText("音乐");

    }

    public void setCurrentTab(int index) {
    }

    /**
     * Gives the same view state as the unmounted branch of the receiver.
     */
    public void setViewGone() {
        if (music_nofound_img != null) {
            music_nofound_img.setVisibility(View.VISIBLE);
        }
        if (mScrollLayout != null) {
            mScrollLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Does nothing unless external storage reports MEDIA_MOUNTED; then it hides the not-found
     * image and starts an album load if none is running.
     */
    public void loadData() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            if (music_nofound_img != null) {
                music_nofound_img.setVisibility(View.GONE);
            }
            try {
                // An AsyncTask runs once: a finished loader is replaced by a new one, a running one
                // is left to finish.
                if (load == null || load.getStatus() == AsyncTask.Status.FINISHED) {
                    load = new LoadBindData(mLauncher, 1);
                    load.execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // Only grid clicks are handled; other AdapterViews using this listener are ignored.
        if (arg0 == mScrollLayout) {
            Log.i("qyj13", "arg2==" + arg2);
            audioWithNoTextList.clear();
            // Position 0 loads every track, and position p picks album p - 1; e.g. tapping
            // position 2 loads the tracks of audioWithTextList.get(1).
            if (arg2 == 0) {//点击了全部音乐
                tab_audio_txt.setText(" < " + "全部");
                try {
                    load2 = new LoadBindData(mLauncher, 2, true);

                    load2.execute();
                } catch (Exception e) {
                }
            } else {
                // fileName is set before the task starts because init reads it on the worker
                // thread.
                fileName = audioWithTextList.get(arg2 - 1).textName;
                tab_audio_txt.setText(" < " + audioWithTextList.get(arg2 - 1).textName);
                try {
                    load3 = new LoadBindData(mLauncher, 2, false);

                    load3.execute();
                } catch (Exception e) {
                }
            }
            // The grid hides at once, and the track list becomes visible only when message 6 is
            // handled.
            mScrollLayout.setVisibility(View.GONE);
        }
    }

}
