/*
 * Shows the device's images in two grids: a folder grid with one item per MediaStore image bucket,
 * giving its image count and a cover image, and an image grid for the chosen bucket. Loading runs
 * through LoadBindData on a worker thread. Mode 1 calls getFileName to fill the folder list, and
 * mode 2 calls init to fill the image list for fileName. Each list change and adapter notify is
 * posted back with runOnUiThread. Clicking a folder swaps the grids and starts mode 2, and
 * clicking an image opens it with an ACTION_VIEW intent. A media broadcast receiver and a Handler
 * trigger reloads or show the not-found image.
 */
package com.welnotro.launcher.view;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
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
import com.welnotro.launcher.adapter.GridViewItemAdapter;
import com.welnotro.launcher.adapter.ImageAndTextAdapter;
import com.welnotro.launcher.bean.ResItemImageAndText;

import java.io.File;
import java.util.ArrayList;

public class TabPicLayout extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener{
	private static final String IMAGE_TAG = "image_tag";	
	private static final String IMAGE_GRIDVIEW_CLICK = "image_gridview_click";
	private static final String IMAGE_GRIDVIEW_ITEMCLICK = "image_gridview_itemclick";
	
	private ImageView imgCur;
	private GridView gridview_image;
	
	private int PageCount;
	private int  itemPageCount;
	private String fileName;
	private Launcher mLauncher;
	/**
	 * Holds the cursor from init's managedQuery over the chosen bucket's images.
	 */
	private Cursor cursor;
	/**
	 * Images of the bucket named by fileName; backs mItemScrollLayout through
	 * imageWithNoTextAdapter.
	 */
	private java.util.ArrayList<ResItemImageAndText> imageWithNoTextList = new java.util.ArrayList<ResItemImageAndText>();
	/**
	 * One item per bucket; backs mScrollLayout, so a click position in the folder grid indexes
	 * this list directly.
	 */
	private java.util.ArrayList<ResItemImageAndText> imageWithTextList = new java.util.ArrayList<ResItemImageAndText>();
    private LocalResourceView mScrollLayout;
    private LocalResourceView mItemScrollLayout;
	private ImageView pic_nofound_img;
	private GridView gridview1;
	private ImageAndTextAdapter imageWithTextAdapter;
	private GridViewItemAdapter imageWithNoTextAdapter;
	private String groupfilename;
	private TextView tab_pic_txt;
	public TabPicLayout(Context context) {
		super(context);
	}

	public TabPicLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be the Launcher activity; the cast throws ClassCastException otherwise.
		mLauncher=(Launcher) context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// The receiver is registered on every inflation and stays registered until unRegister is
		// called.
		registerSDCardListener();
		pic_nofound_img=(ImageView)findViewById(R.id.pic_nofound_img);
		mScrollLayout = (LocalResourceView) findViewById(R.id.pic_ScrollLayout);  
		mItemScrollLayout = (LocalResourceView) findViewById(R.id.pic_item_ScrollLayout);  
		mScrollLayout.setOnItemClickListener(TabPicLayout.this);
		mItemScrollLayout.setOnItemClickListener(TabPicLayout.this);
		tab_pic_txt=(TextView) findViewById(R.id.tab_pic_txt);
		tab_pic_txt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only acts while the image grid is showing; on the folder grid a title click does
				// nothing.
				if (mScrollLayout.getVisibility()==View.GONE) {
					mScrollLayout.setVisibility(View.VISIBLE);
					mItemScrollLayout.setVisibility(View.GONE);
					tab_pic_txt.setText("图片");
				}
				
			}
		});
		imageWithTextAdapter = new ImageAndTextAdapter(mLauncher, imageWithTextList,
				R.layout.filenamegridviewitem, R.id.file_image, R.id.file_name, 1,true);
		// Each adapter is handed the grid it feeds before the grid receives it as its adapter.
		imageWithTextAdapter.setLoadView(mScrollLayout);
		mScrollLayout.setAdapter(imageWithTextAdapter);
		imageWithNoTextAdapter = new GridViewItemAdapter(mLauncher, imageWithNoTextList,
				R.layout.imagegrid_item, R.id.item_Image, 1);
		imageWithNoTextAdapter.setLoadView(mItemScrollLayout);
		mItemScrollLayout.setAdapter(imageWithNoTextAdapter);
	}

	public void onClick(View v) {
    	

	}
	
	  
    private void getFileName()
    {
    	// Runs on the LoadBindData worker thread. It clears the folder list, queries one row per
    	// bucket name, then queries each bucket's images to get a count and a cover. For example,
    	// a bucket with 12 images yields one item with total 12, and its image_id and strPath come
    	// from the first of those rows.
    	mLauncher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				imageWithTextList.clear();
				imageWithTextAdapter.notifyDataSetChanged();
			}
		});
        String[] projection2 = new String[] { MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
        // the selection closes the WHERE clause early to group the images by folder
        Cursor c = mLauncher.getContentResolver().query(
        		MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection2, "1=1) group by " +
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " -- (", null, null);
        if (c != null) {
            while (c.moveToNext())
            {
                final ResItemImageAndText info= new ResItemImageAndText();
                // groupfilename is a shared field overwritten on every row; each info keeps its
                // own name in textName, so the posted runnables are not affected.
                groupfilename = c.getString(0);
                info.textName = groupfilename;

                String[] projection = new String[] { MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.MIME_TYPE };

                Cursor childCursor = mLauncher.getContentResolver().query(
                		MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?",
                        new String[] { String.valueOf(groupfilename) }, null);
                int count = childCursor.getCount(); 
                info.total = count;
                
                // Only the first child row is read for the cover; a bucket whose cursor lacks an
                // _ID column is never added to the list.
                if(childCursor.moveToNext())
                {
                    int indexid = childCursor.getColumnIndex(MediaStore.Images.Media._ID);
                    if(indexid!=-1){
                    	info.image_id =  childCursor.getInt(indexid);
                    	info.strPath = childCursor.getString(childCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    	// The list is changed and the adapter notified on the UI thread.
                    	mLauncher.runOnUiThread(new Runnable() {						
                			@Override
                			public void run() {
                				imageWithTextList.add(info);
                				imageWithTextAdapter.notifyDataSetChanged();
                			}
                		});
                    }
                }
                // Closing each child cursor inside the loop keeps at most one per-bucket cursor
                // open at a time.
                childCursor.close();
            }

            c.close();
        } else {
            // No cursor at all means the provider could not be queried, so the not-found image
            // replaces the folder grid.
            mLauncher.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setViewGone();
                }
            });
        }
        // This static flag is cleared after every scan, whether or not the query returned rows.
        TabHostLayout.mPicChanged = false;
        return;
    }
      
    /**
	 * 加载图片，更新adapt，信息清理
	 */
	private void init() {
		// Runs on the worker thread in mode 2 and reads fileName, which onItemClick sets before
		// starting the task. The clear is posted first, so on the UI thread it runs before the
		// adds posted below.
		mLauncher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				imageWithNoTextList.clear();
				imageWithNoTextAdapter.notifyDataSetChanged();
			}
		});
		String[] projection = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.MIME_TYPE };
		String select =  MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
		try{  
		// With managedQuery, the Launcher activity takes over this cursor's lifecycle, so it is
		// not closed here.
		cursor =  mLauncher.managedQuery(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,projection, select,
				new String[] { String.valueOf(fileName) }, null);
             
		// Each row is posted as its own add. A SQLiteException ends the loop silently and keeps
		// the rows already posted.
		while (cursor.moveToNext()) {
    		final ResItemImageAndText info= new ResItemImageAndText();
    	    int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
    	    info.image_id = id;
    	    info.strPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
    	    mLauncher.runOnUiThread(new Runnable() {						
    			@Override
    			public void run() {
    				imageWithNoTextList.add(info);
    				imageWithNoTextAdapter.notifyDataSetChanged();
    			}
    		});
		}
    	}catch(SQLiteException se){
    }
}
    
    
    private void registerSDCardListener() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file: URI, so without this scheme the filter would match none
        // of them.
        intentFilter.addDataScheme("file");
        mLauncher.registerReceiver(sdcardListener, intentFilter);
    }
    
    public void unRegister(){
    	mLauncher.unregisterReceiver(sdcardListener);
    }
    
    /**
     * Returns true while the folder grid is visible, and false once a bucket's images are showing.
     */
    public boolean secondLay(){
    	if(mScrollLayout.getVisibility()==View.GONE){
    		return false;
    	}else {
    		return true;
		}
    }
    
    public void returnToFirstLay(){
    	mScrollLayout.setVisibility(View.VISIBLE);
		mItemScrollLayout.setVisibility(View.GONE);
		tab_pic_txt.setText("图片");
    }

	public void setCurrentTab(int id) {	}
	
	/**
	 * The null checks allow a call before onFinishInflate has found the views.
	 */
	public void setViewGone() {
        if (pic_nofound_img != null) {
        	pic_nofound_img.setVisibility(View.VISIBLE);
        }
        if(mScrollLayout!=null)
        	mScrollLayout.setVisibility(View.GONE);
    }
	
	public void loadData(){
        // Nothing loads unless external storage is mounted; the not-found image is then left as it
        // was.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
        	if (pic_nofound_img != null) {
        		pic_nofound_img.setVisibility(View.GONE);
        	}
        	try{
                if(load==null){
                    // Mode 1 scans buckets; the task sets load back to null when done, so the next
                    // call builds a new task.
                    load=new LoadBindData(mLauncher, 1);
                    load.execute();
                }else{
                	load.execute();
                }
            }catch(Exception e){
            		e.printStackTrace();
		    }
        }
    }
	
	  public class LoadBindData extends AsyncTask<String, String, String>{
			ProgressDialog mProgressDialog = null;
			boolean stop=false;		
			Context mContext;
			int mGet;
			public LoadBindData(Context context,int get) {
				mContext=context;
				mGet = get;
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
			}
			@Override
			protected String doInBackground(String... params) {
				if(!stop){
					// Mode 1 fills the folder list and mode 2 the image list; any other value
					// loads nothing.
					if(mGet ==1){
						getFileName();
					}else if(mGet==2){
						init();
					}
					// Clearing the field lets loadData see that no task is pending and create a
					// fresh one.
					load=null;
				}
				return null;
			}
		}
	  LoadBindData load,load2;
    public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
    	// A click on the folder grid opens that bucket; a click on the image grid launches a
    	// viewer for that image.
    	if(parent==mScrollLayout){
			// The list is cleared at once on the click thread, and only the notify is posted.
			imageWithNoTextList.clear();
			if(imageWithNoTextAdapter!=null){
    			mLauncher.runOnUiThread(new Runnable() {						
					@Override
					public void run() {
						imageWithNoTextAdapter.notifyDataSetChanged();
					}
				});
    		}
			mScrollLayout.setVisibility(View.GONE);
			mItemScrollLayout.setVisibility(View.VISIBLE);
			// fileName must be set before load2 starts, because init reads it from the worker
			// thread.
			fileName = imageWithTextList.get(position).textName;
			tab_pic_txt.setText(" < "+imageWithTextList.get(position).textName);
            try{
                load2=new LoadBindData(mLauncher, 2);
                load2.execute();
            }catch(Exception e){
		    }
		}else if(parent == mItemScrollLayout){
			String select =  MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
			// Passing a null projection returns every column. The click position is mapped to a
			// row here because this query uses the same selection and default order as init's
			// query, so grid order and cursor order line up.
			Cursor cursor1 = mLauncher.managedQuery( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, select,
					new String[] { String.valueOf(fileName) }, null);
			if(cursor1.moveToPosition(position)){
				String mediaUri = cursor1.getString(cursor1.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				String type = cursor1.getString(cursor1.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));
				// The file URI is built from the DATA path, and its MIME_TYPE lets the system
				// choose a matching viewer.
				Uri data = Uri.fromFile(new File(mediaUri));
				Intent intent_image = new Intent();
		        intent_image.setAction(Intent.ACTION_VIEW);
		        intent_image.setDataAndType(data, type);
		        mLauncher.startActivity(intent_image);
			}
		}
	}
  
    protected BroadcastReceiver sdcardListener=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            // Of the registered actions, only scanner-finished and unmounted are handled; the
            // others arrive and are ignored.
            if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
            	if(mItemScrollLayout!=null)
                	mItemScrollLayout.setVisibility(View.GONE);
            	if(mScrollLayout!=null)
	                mScrollLayout.setVisibility(View.VISIBLE);
                    // After a scan finishes, the view returns to the folder grid and all buckets
                    // are reloaded.
                    loadData();
            } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
            	if(mScrollLayout!=null)
                mScrollLayout.setVisibility(View.GONE);
		        if (pic_nofound_img != null) {
		        	pic_nofound_img.setVisibility(View.VISIBLE);
		        } 
            }
		}
	};
    
	  /**
	   * Message 3 reloads the buckets. Message 4 empties the folder list, hides the image grid and
	   * shows the not-found image. Other message codes do nothing.
	   */
	  Handler mesgHandler= new Handler(){
	        @Override
	        public void handleMessage(Message msg) {
	            super.handleMessage(msg);
	            switch (msg.what) {
	                case 3:
	                	loadData();
	                	break;
	                case 4:
	                	imageWithTextList.clear();
						if(imageWithTextAdapter!=null){
		        			mLauncher.runOnUiThread(new Runnable() {						
								@Override
								public void run() {
									imageWithTextAdapter.notifyDataSetChanged();
								}
							});
		        		}
	                	mItemScrollLayout.setVisibility(View.GONE);
	                	if(pic_nofound_img!=null)
	                	 pic_nofound_img.setVisibility(View.VISIBLE);
	    				break;
	            }
	        }
	    };

}
