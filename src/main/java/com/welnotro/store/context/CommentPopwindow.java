/*
 * Dialog for writing a rated comment on one resource. Pressing OK with non-blank text shows a
 * progress dialog and posts the rating, text and Constant.uid through PhoneClient.doPostcomment on
 * a background thread. The outcome reaches handler as an arg1 code, which closes both dialogs and,
 * only on success, calls the listener's commentSuccess.
 */
package com.welnotro.store.context;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.welnotro.launcher.R;
import com.welnotro.store.downloadutill.Constant;
import com.welnotro.store.model.MessageList;
import com.welnotro.store.parseJson.PhoneClient;

public class CommentPopwindow extends Dialog {

	private RatingBar mRatingBar;
	private Button btn_ok;
	private View contentView;
	private Button btn_cancle;
	private EditText mEditText;
	public Context context;
	private int resourceId;
	ProgressDialog progressDialog;
	CommentListenr commentListenr;
	/**
	 * theme is passed to Dialog; resourceId is the target of the post and commentListenr receives
	 * the success call.
	 */
	public CommentPopwindow(Context context,CommentListenr commentListenr,int resourceId,int theme) {
		super(context,theme);
		this.resourceId=resourceId;
		this.context=context;
		this.commentListenr=commentListenr;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reply_layout);
		progressDialog=new ProgressDialog(context);
		progressDialog.setTitle("正在提交");
		progressDialog.setMessage("请稍后");
		mRatingBar=(RatingBar) findViewById(R.id.rating_bar);
		btn_ok=(Button) findViewById(R.id.btn_okreply);
		btn_cancle=(Button) findViewById(R.id.btn_canclereply);
		mEditText=(EditText) findViewById(R.id.reply_txt);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Text that is empty after trimming does nothing: no progress dialog and no
				// request; the text itself is sent untrimmed.
				if (!mEditText.getText().toString().trim().equals("")) {
					progressDialog.show();
					new Thread(new Runnable() {
						
						@Override
						public void run() {
									
									try {
										// The rating is cast to int, so 3.5 stars is posted as 3.
										String result=PhoneClient.doPostcomment(resourceId, Constant .uid, (int) mRatingBar.getRating(), mEditText.getText().toString());
										Log.d("olol", result);
										Gson gson=new Gson();
										MessageList mg=gson.fromJson(result, MessageList.class);
										
										// Status 0 maps to arg1 1, any other status to 2; any
										// exception thrown while posting, logging or parsing maps
										// to 3.
										if (mg.getStatus()==0) {
											Message msg=new Message();
											msg.arg1=1;
											handler.sendMessage(msg);
										}else{
											Message msg=new Message();
											msg.arg1=2;
											handler.sendMessage(msg);
										}
									} catch (Exception e) {
										 Message msg=new Message();
										msg.arg1=3;
										handler.sendMessage(msg);
									}
								
						}
					}).start();
				}
				
			}
		});
		
		
		btn_cancle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				dismiss();
			}
		});
	}
	
	
	
	
	
	
	/**
	 * Bound to the thread that built the dialog, so the dialogs and toasts are touched there, not
	 * on the posting thread.
	 */
	Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.arg1){
			case 1:
				if (progressDialog!=null) {
					progressDialog.dismiss();
				}
				Toast.makeText(context, "评论成功", Toast.LENGTH_LONG).show();
				// The dialog is dismissed before commentSuccess, which in AllCommentsActivity
				// reloads the list from page 1.
				dismiss();
				commentListenr.commentSuccess();
				break;
			case 2:
				if (progressDialog!=null) {
					progressDialog.dismiss();
				}
				Toast.makeText(context, "评论失败", Toast.LENGTH_LONG).show();
				dismiss();
				break;
			// An exception closes both dialogs with no toast.
			case 3:
				if (progressDialog!=null) {
					progressDialog.dismiss();
				}
				dismiss();
				break;
			};
		};
		
	};
		
	/**
	 * Called on the handler's thread after a post whose status is 0.
	 */
	public interface CommentListenr{
		public void commentSuccess();
	}




}
