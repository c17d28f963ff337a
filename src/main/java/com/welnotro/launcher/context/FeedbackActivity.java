/*
 * Shows a feedback form above a list of earlier feedback entries and their replies. At start it
 * checks the network, then a worker thread fetches the earlier entries through PhoneClient, parses
 * the JSON with Gson into Suggest and appends them to the shared list. Every worker reports to the
 * main thread through the handler's arg1 code, and code 2 redraws the list. Submitting sends the
 * text, contact info, app version, total memory and device fields on another thread, and the
 * server's parsed status becomes the next code. Worker threads add to the list while the handler
 * clears and reads it.
 */
package com.welnotro.launcher.context;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;
import com.welnotro.store.downloadutill.Constant;
import com.welnotro.store.model.Suggest;
import com.welnotro.store.model.SuggestBody;
import com.welnotro.store.parseJson.PhoneClient;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FeedbackActivity extends Activity {

	protected static final String URL = "";
	private Handler handler;
	private Button cancel;
	private EditText content;
	private EditText userinfo;
	private Button sure;
	String ct;
	String userinfo1;
	LinearLayout linearLayout;
	TextView textView;
	ProgressDialog dialog;
	/**
	 * Set by checkNet; a submit tap does nothing while this is false.
	 */
	private Boolean Netcon = true;
	/**
	 * Filled on worker threads and drawn by the handler; case 0 clears it before refetching so
	 * entries are not appended twice.
	 */
	public List<SuggestBody> list = new ArrayList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		linearLayout = (LinearLayout) findViewById(R.id.feedback_record);
		textView = (TextView) findViewById(R.id.tixing);
		/** 初始化用户界面 */
		initView();
		// The hint TextView has to be looked up first, because checkNet makes it visible when
		// offline.
		checkNet();
		// Created here but started only at the end of onCreate, after handler is assigned, because
		// run() posts through handler.
		Thread loader = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String result = PhoneClient.doGetsuggest(
							FeedbackActivity.this, Launcher.imei,
							FeedbackActivity.this.getResources().getString(R.string.channel_id));
					Log.d("naif", "result =" + result);
					Gson gson = new Gson();
					Suggest jb = gson.fromJson(result, Suggest.class);
					// A reply without a list leaves the list unchanged, and the redraw code 2 is
					// still posted.
					if (jb.list != null) {
						for (int i = 0; i < jb.list.size(); i++) {
							list.add(jb.list.get(i));
						}
					}
					Message msg = handler.obtainMessage();
					msg.arg1 = 2;
					handler.sendMessage(msg);
				} catch (Exception e) {
					// 服务器连接异常
					Message msg = handler.obtainMessage();
					// Any failure, including a null or unparsable reply, still posts 2, so
					// whatever the list already holds is drawn.
					msg.arg1 = 2;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		});
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Values seen here are 2 after a list fetch, the server status after a submit, or
				// 1 when the submit thread threw.
				int code = msg.arg1;
				switch (code) {
				case 0:
					if (dialog != null) {
						dialog.cancel();
					}
					content.setText("");
					userinfo.setText("");
					Toast.makeText(FeedbackActivity.this, "感谢您的宝贵意见",
							Toast.LENGTH_LONG).show();
					// Emptied before the refetch so the new reply replaces the old entries; until
					// code 2 arrives the old views stay on screen.
					list.clear();
					// 获取反馈
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								String result = PhoneClient.doGetsuggest(FeedbackActivity.this, Launcher.imei, getResources().getString(R.string.channel_id));
								Log.d("naif", "result ="
										+ result);
								Gson gson = new Gson();
								Suggest jb = gson.fromJson(result, Suggest.class);
								
								if(jb.list!=null){
									for (int i = 0; i < jb.list.size(); i++) {
										list.add(jb.list.get(i));
								} 
								}
								Message msg = handler.obtainMessage();
								msg.arg1 = 2;
								handler.sendMessage(msg);
							} catch (Exception e) {
								// 服务器连接异常
								Message msg = handler.obtainMessage();
								msg.arg1 = 2;
								handler.sendMessage(msg);
								e.printStackTrace();
							}
						}
					}).start();
					break;
				case 1:
					if (dialog != null) {
						dialog.cancel();
					}
					dialog.cancel();
					Toast.makeText(FeedbackActivity.this, "无法连接服务器，请检查你的网络", Toast.LENGTH_LONG)
							.show();

					break;
				case 2:
					// Each redraw rebuilds every row from the list, so repeated code 2 messages do
					// not stack rows.
					linearLayout.removeAllViews();
					for (int i = 0; i < list.size(); i++) {
						View view = LayoutInflater.from(FeedbackActivity.this).inflate(
								R.layout.my_record, null);
						LinearLayout reback_view = (LinearLayout) view
								.findViewById(R.id.reback_view);
						TextView record_time = (TextView) view
								.findViewById(R.id.record_time);
						TextView my_back = (TextView) view
								.findViewById(R.id.my_back);
						TextView record_back = (TextView) view
								.findViewById(R.id.record_back);
						record_time.setText(list.get(i).getGtime());
						my_back.setText(list.get(i).getGbody());
						record_back.setText(list.get(i).getRebody());
						// An entry with no reply body hides its reply area, so only the user's own
						// text and time show.
						if(list.get(i).getRebody()==null){
							reback_view.setVisibility(View.GONE);
						}
						linearLayout.addView(view);
					}
					break;
				// Any other server status, for example 3, is shown as a failed submission.
				default:
					dialog.cancel();
					Toast.makeText(FeedbackActivity.this, "反馈失败",
							Toast.LENGTH_LONG).show();
					break;
				}
			}
		};
		loader.start();
	}

	/** 初始化用户界面 */
	private void initView() {
		cancel = (Button) findViewById(R.id.feedback_button_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/** 取消反馈 */
				FeedbackActivity.this.finish();
			}
		});
		content = (EditText) findViewById(R.id.feedback_content);
		userinfo = (EditText) findViewById(R.id.feedback_userinfo);
		sure = (Button) findViewById(R.id.feedback_button_sure);
		sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Connectivity is checked again on each tap, so Netcon reflects the network at
				// that moment.
				checkNet();
				// Copied into final locals because the worker thread reads them.
				final String text = content.getText().toString();
				Log.d("kkkk","ct1 ="+text);
				final String userInfo = userinfo.getText().toString();
				if (Netcon) {

					// Trimming means content made only of spaces is rejected like empty content.
					if (content.getText().toString().trim()
							.equals(null)
							|| content.getText().toString().trim()
									.equals("")) {
						Toast.makeText(FeedbackActivity.this, "发送内容不能为空!",
								Toast.LENGTH_LONG).show();

					} else {
						// A fresh progress dialog is made for each submit; the handler's cases 0,
						// 1 and default dismiss it.
						dialog = new ProgressDialog(FeedbackActivity.this);
						dialog.setTitle("正在提交...");
						dialog.setMessage("请稍后...");
						dialog.show();
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									String result = PhoneClient.doPostFeedback(
											text,
											userInfo,
											getPackageManager().getPackageInfo(
													getApplication()
															.getPackageName(), 0).versionName,
											Constant.mSDk, getTotalMemory(), Launcher.imei, String.valueOf(Constant.mPhoneType)
													+ Constant.mType, "...",FeedbackActivity.this.getResources().getString(R.string.channel_id));
									Log.d("naif", "result =" + result);
									Gson gson = new Gson();
									Suggest jb = gson.fromJson(result,
											Suggest.class);
									Message msg = handler.obtainMessage();
									// The server's status is passed on unchanged as the message
									// code, so 0 leads to the clear-and-reload path.
									msg.arg1 = jb.status;
									handler.sendMessage(msg);
								} catch (Exception e) {
									// 服务器连接异常
									Message msg = handler.obtainMessage();
									// Any exception, from the version lookup, the request or the
									// parse, is reported as code 1.
									msg.arg1 = 1;
									handler.sendMessage(msg);
									e.printStackTrace();
								}
							}
						}).start();
					}

				}

			}
		});
	}

	/**
	 * Reads the first line of /proc/meminfo, for example "MemTotal: 2048000 kB", splits it on
	 * whitespace, and takes index 1 times 1024. That gives 2097152000 bytes, which Formatter turns
	 * into a readable size. On an IOException the size stays 0.
	 */
	private String getTotalMemory() {
		String str1 = "/proc/meminfo";// 系统内存信息文件
		String str2;
		String[] arrayOfString;
		long initial_memory = 0;
		try {
			FileReader localFileReader = new FileReader(str1);
			BufferedReader localBufferedReader = new BufferedReader(
					localFileReader, 8192);
			str2 = localBufferedReader.readLine();// 读取meminfo第一行，系统总内存大小

			arrayOfString = str2.split("\\s+");
			for (String num : arrayOfString) {
				Log.i(str2, num + "\t");
			}
			// The 1024L forces long arithmetic, so 4000000 kB becomes 4096000000 bytes without
			// wrapping past the int range.
			initial_memory = Integer.valueOf(arrayOfString[1]).intValue() * 1024L;// 获得系统总内存，单位是KB，乘以1024转换为Byte
			localBufferedReader.close();

		} catch (IOException e) {
		}
		return Formatter.formatFileSize(getBaseContext(), initial_memory);// Byte转换为KB或者MB，内存大小规格化
	}

	/**
	 * Shows a toast and the hint view when offline and sets Netcon to match; the hint is only made
	 * visible here and never hidden again.
	 */
	private void checkNet() {
		Boolean connect = ConnectionListener.detectConnection(this);
		if (!connect) {
			Toast.makeText(this, "请连接好网络", Toast.LENGTH_LONG).show();
			textView.setVisibility(View.VISIBLE);
			Netcon = false;
		} else {
			Netcon = true;
		}
	}

}
