/*
 * Shows the comment list for the resource whose id is in CacheHoder.cacheResourceId, fetching 20
 * comments per page. Each load runs PhoneClient.doGetcomment on its own thread, parses the JSON
 * with Gson and posts a message to handler, which appends the page to CommentsCache and refreshes
 * the list on the UI thread. Loads start in onCreate for page 1, in the scroll listener for later
 * pages, and in commentSuccess, which restarts from page 1 after a comment is posted through
 * CommentPopwindow. A generation number stamped on every message lets the handler ignore replies
 * to loads started before the last restart.
 */
package com.welnotro.store.context;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welnotro.launcher.R;
import com.welnotro.store.adapter.CommentAdapter;
import com.welnotro.store.downloadutill.CacheHoder;
import com.welnotro.store.model.Comment;
import com.welnotro.store.model.CommentList;
import com.welnotro.store.parseJson.PhoneClient;

import java.util.ArrayList;
import java.util.List;

public class AllCommentsActivity extends Activity implements CommentPopwindow.CommentListenr{
	private Button btn_reply;
	private TextView txt_num;
	private LinearLayout linearLayout;
	private ListView listView;
	/**
	 * Next page number to request; each load takes the current value and advances it.
	 */
	private int currentPage=1;
	private CommentAdapter commentAdapter;
	/**
	 * Total comment count from the server, written by the load thread just before it posts its
	 * page and shown by the handler.
	 */
	private int num;
	CommentPopwindow commentPopwindow;
	/**
	 * Set before a scroll load starts and cleared by the handler, so scrolling starts only one
	 * load at a time.
	 */
	private boolean isLoadding=false;
	/**
	 * Raised by commentSuccess; each load captures it and sends it back in arg2.
	 */
	private int loadGeneration=0;
	/**
	 * Pages in arrival order; the adapter is built over this list, and it is changed only on the
	 * UI thread.
	 */
	public ArrayList<Comment> CommentsCache=new ArrayList<Comment>();
	/**
	 * Only arg1 4 changes the screen; messages with arg1 3 from a null server result only let
	 * scrolling ask again. Messages whose arg2 is not the current load generation are dropped.
	 */
	Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			if (msg.arg2!=loadGeneration) {
				return;
			}
			switch(msg.arg1){
			case 3:
				isLoadding=false;
				break;
			case 4:
				if (msg.obj!=null) {
					CommentsCache.addAll((List<Comment>) msg.obj);
				}
				isLoadding=false; // a page has come: scrolling may ask for the next
				txt_num.setText("用户评论数("+num+")");
				// The adapter is created with the first page that arrives; later pages only notify
				// it of the change to CommentsCache.
				if (listView.getAdapter()==null) {
					Log.d("hhh", "bibi");
					commentAdapter=new CommentAdapter(AllCommentsActivity.this, CommentsCache);
					listView.setAdapter(commentAdapter);
				}else{
					commentAdapter.notifyDataSetChanged();
				}
				break;
			
			};
		};
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.allcomments_layout);
		txt_num=(TextView) findViewById(R.id.txt_num);
		btn_reply=(Button) findViewById(R.id.btn_reply);
		listView=(ListView) findViewById(R.id.commentslist);
		linearLayout=(LinearLayout) findViewById(R.id.linearLayout1);
		
		btn_reply.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The activity is both context and listener, so a posted comment calls
				// commentSuccess here; the popup posts to the same resource id the list is loaded
				// from.
				commentPopwindow=new CommentPopwindow(AllCommentsActivity.this,AllCommentsActivity.this,CacheHoder.cacheResourceId,R.style.MyDialog);
				commentPopwindow.show();
				
			}
		});
		// Loads the first page off the main thread; the result reaches the UI only through the
		// handler.
		// The page counter advances even when the request returns null, so the next load
		// asks for the following page.
		final int firstPage=currentPage++;
		// Generation is 0 here; the reply is dropped if commentSuccess has run before it arrives.
		final int firstGeneration=loadGeneration;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg=handler.obtainMessage();
				msg.arg2=firstGeneration;
				Log.d("koko", "CacheHoder.cacheResourceId="+CacheHoder.cacheResourceId);
				String result=PhoneClient.doGetcomment(CacheHoder.cacheResourceId, firstPage, 20);
						Log.d("yiju", "result="+result);
						if (result==null) {
							msg.arg1=3;
							handler.sendMessage(msg);
						}else{
							Gson gson = new Gson();
							try {
								// If parsing throws or yields null, no message is sent at all.
								CommentList commentList=gson.fromJson(result, CommentList.class);
								if (commentList!=null) {
									// The total is stored before sending so the handler shows it
									// together with this page.
									num=commentList.getTotal();
									msg.obj=commentList.list;
									msg.arg1=4;
									handler.sendMessage(msg);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
					}
			}
		}).start();
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// load the next page once the list is scrolled near its end
				if (!isLoadding&& view.getLastVisiblePosition()==CommentsCache.size()-4) {
					isLoadding=true;
					final int page=currentPage++;
					final int generation=loadGeneration;
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							Message msg=handler.obtainMessage();
							msg.arg2=generation;
							Log.d("koko", "CacheHoder.cacheResourceId="+CacheHoder.cacheResourceId);
							String result=PhoneClient.doGetcomment(CacheHoder.cacheResourceId, page, 20);
									Log.d("yiju", "result="+result);
									if (result==null) {
										msg.arg1=3;
										handler.sendMessage(msg);
									}else{
										Gson gson = new Gson();
										try {
											CommentList commentList=gson.fromJson(result, CommentList.class);
											if (commentList!=null) {
												num=commentList.getTotal();
												msg.obj=commentList.list;
												msg.arg1=4;
												handler.sendMessage(msg);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
								}
						}
					}).start();
				}
				
			}
		});
	}
	@Override
	protected void onDestroy() {
		// Empties the list shared with the adapter before the activity is torn down.
		CommentsCache.clear();
		super.onDestroy();
	}
	@Override
	public void commentSuccess() {
		// Emptying the list and notifying the adapter blanks the screen until page 1 arrives
		// again.
		CommentsCache.clear();
		if (commentAdapter!=null) {
			commentAdapter.notifyDataSetChanged();
		}
		// Raising the generation makes the handler drop replies to loads started before this
		// point.
		loadGeneration++;
		currentPage=1;
		// Page 1 is taken and currentPage is left at 2, so the next scroll load asks for page 2.
		final int page=currentPage++;
		final int generation=loadGeneration;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg=handler.obtainMessage();
				msg.arg2=generation;
				Log.d("koko", "CacheHoder.cacheResourceId="+CacheHoder.cacheResourceId);
				String result=PhoneClient.doGetcomment(CacheHoder.cacheResourceId, page, 20);
						Log.d("yiju", "result="+result);
						if (result==null) {
							msg.arg1=3;
							handler.sendMessage(msg);
						}else{
							Gson gson = new Gson();
							try {
								CommentList commentList=gson.fromJson(result, CommentList.class);
								if (commentList!=null) {
									num=commentList.getTotal();
									msg.obj=commentList.list;
									msg.arg1=4;
									handler.sendMessage(msg);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
					}
			}
		}).start();
	
	}
	

}
