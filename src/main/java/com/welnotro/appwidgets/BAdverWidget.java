/*
 * A launcher widget that shows three promotional images (top, mid, bottom). It fetches their
 * descriptions from a server on a background thread and downloads each one's small picture. A
 * main-thread Handler then scales each picture into one of three ImageViews. The shared flag field
 * gates refreshes: a fetch thread clears it, and it is set again when all three answers parse,
 * when the third image arrives, or on failure (message 4). A refresh can start from the refresh
 * button, from the confirm button of the expiry dialog, or from the update broadcast; tapping an
 * image opens its link once answers exist.
 */
package com.welnotro.appwidgets;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.welnotro.launcher.R;
import com.welnotro.launcher.net.ImgageDownService;
import com.welnotro.launcher.net.NetWorldStateReceice;
import com.welnotro.launcher.net.RequestHttp;
import com.welnotro.store.downloadutill.Constant;
import com.welnotro.store.model.AdverList;
import com.welnotro.store.model.Adver_list;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BAdverWidget extends LinearLayout implements View.OnClickListener{
	
	Drawable drawable;
	private int image_high;
	private int image_width;
	/**
	 * True means no fetch is running; it is read on the UI thread by click, dialog and broadcast
	 * paths and written from worker threads and the handler.
	 */
	boolean flag=true;
	public dayBroadcast day_broadcast;
	public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";//网络改变的action
	NetWorldStateReceice nStateReceice;	
	int requestNetNum=-1;
	int failtNumImg=-1;
	/**
	 * onFinishInflate registers both receivers and sets this, so the first onAttachedToWindow
	 * skips registering again; after a detach clears it, the next attach registers once more.
	 */
	private boolean receiversRegistered = false;
	/**
	 * Parsed server answers at indexes 0, 1 and 2. The list is empty until the first fetch fills
	 * it, and while empty a tap on any image shows the expiry dialog instead of a link.
	 */
	ArrayList<AdverList> adEntityCount;
	/**
	 * Request bodies in top, mid, bottom order; fetch threads read indexes 0 to 2, so initEntity
	 * must have filled all three before any refresh runs.
	 */
	ArrayList<JSONObject> adJsonCount;
	ImgageDownService mImgageDownService;
	Drawable adDrawable;
	Bitmap bitmap_theme;
	BitmapDrawable bmd;
	
	Context context;
	public Context context_badver;
	public BAdverWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		this.context_badver=context;

		
	}

	
	ImageButton btitle_refresh_IB;
	ImageView bdetails_img1_IV;
	ImageView bdetails_img2_IV;
	ImageView bdetails_img3_IV;
	
	
	Drawable pic_img1;
	Drawable pic_img2;
	Drawable pic_img3;
	
	
	String result_img1;
	String result_img2;
	String result_img3;
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		drawable= context.getApplicationContext().getResources().getDrawable(R.drawable.bdetails_img1);
		drawable=context.getApplicationContext().getResources().getDrawable(R.drawable.bdetails_img3);
		// The no-argument Handler binds to the looper of the thread running onFinishInflate, so
		// messages sent from download callbacks are handled on that thread, where views may be
		// touched.
		handler=new Handler_img();
		
		btitle_refresh_IB=(ImageButton)findViewById(R.id.btitle_refresh);
		bdetails_img1_IV=(ImageView)findViewById(R.id.bdetails_img1);
		
		bdetails_img2_IV=(ImageView)findViewById(R.id.bdetails_img2);
		bdetails_img3_IV=(ImageView)findViewById(R.id.bdetails_img3);
		
		btitle_refresh_IB.setOnClickListener(this);
		bdetails_img1_IV.setOnClickListener(this);
		bdetails_img2_IV.setOnClickListener(this);
		bdetails_img3_IV.setOnClickListener(this);
		
		this.adEntityCount=new ArrayList<AdverList>();
		this.adJsonCount=new ArrayList<JSONObject>();
		this.mImgageDownService=new ImgageDownService();
		// Runs before the receivers are registered, so a fetch started by the update broadcast
		// always finds the three request bodies.
		initEntity();
		
		day_broadcast = new dayBroadcast();
		IntentFilter dayFilter = new IntentFilter();
		dayFilter.addAction("com.welnotro.launcher.action.UpdateVesion");
		context.registerReceiver(day_broadcast, dayFilter);
		
		nStateReceice=new NetWorldStateReceice();
		IntentFilter iFilter=new IntentFilter();
		iFilter.addAction(CONNECTIVITY_CHANGE_ACTION);
		context.registerReceiver(nStateReceice, iFilter);
		receiversRegistered = true;
		
	}
	
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!receiversRegistered) {
			context.registerReceiver(day_broadcast, new IntentFilter("com.welnotro.launcher.action.UpdateVesion"));
			context.registerReceiver(nStateReceice, new IntentFilter(CONNECTIVITY_CHANGE_ACTION));
			receiversRegistered = true;
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Unregistering a receiver that is not registered throws IllegalArgumentException, so the
		// flag keeps the calls paired with the registrations.
		if (receiversRegistered) {
			context.unregisterReceiver(day_broadcast);
			context.unregisterReceiver(nStateReceice);
			receiversRegistered = false;
		}
		super.onDetachedFromWindow();
	}
	
	/**
	 * The three bodies differ only in pos and size: top and mid ask for 400x210, bottom for
	 * 400x100, each with count 1 and an empty sessionid. If a put throws, the list ends up with
	 * fewer than three entries.
	 */
	public void initEntity(){		
		try {
			JSONObject jObject1=new JSONObject();
			jObject1.put("sessionid", "");
			jObject1.put("name", "adver");
			jObject1.put("size", "400x210");
			jObject1.put("pos", "top");
			jObject1.put("count", "1");
			this.adJsonCount.add(jObject1);
			
			JSONObject jObject2=new JSONObject();
			jObject2.put("sessionid", "");
			jObject2.put("name", "adver");
			jObject2.put("size", "400x210");
			jObject2.put("pos", "mid");
			jObject2.put("count", "1");
			this.adJsonCount.add(jObject2);
			
			JSONObject jObject3=new JSONObject();
			jObject3.put("sessionid", "");
			jObject3.put("name", "adver");
			jObject3.put("size", "400x100");
			jObject3.put("pos", "bottom");
			jObject3.put("count", "1");
			this.adJsonCount.add(jObject3);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Makes three blocking requests in sequence to the same endpoint, one per body, and parses
	 * each into an AdverList before any picture download starts.
	 */
	public void update_Badver(){
		//开启线程请求数据
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Cleared first so that taps arriving during the requests show the busy toast
				// instead of starting a second fetch.
				flag = false;
				RequestHttp rHttp = new RequestHttp(context);
				
			
				String result_img1=rHttp.getResposeStr(Constant.URL + "/themes/default/index", adJsonCount.get(0));
				String result_img2=rHttp.getResposeStr(Constant.URL + "/themes/default/index", adJsonCount.get(1));
				String result_img3=rHttp.getResposeStr(Constant.URL + "/themes/default/index", adJsonCount.get(2));
				Log.d("mxt", "result_img1:"+result_img1);
				Log.d("mxt", "result_img2:"+result_img2);
				Log.d("mxt", "result_img3:"+result_img3);
				Gson gson=new Gson();
				try {
					// Cleared before adding, so answer 0 always sits at index 0 and matches the
					// first image view.
					BAdverWidget.this.adEntityCount.clear();
					BAdverWidget.this.adEntityCount.add(gson.fromJson(result_img1, AdverList.class));
					BAdverWidget.this.adEntityCount.add(gson.fromJson(result_img2, AdverList.class));
					BAdverWidget.this.adEntityCount.add(gson.fromJson(result_img3, AdverList.class));
					// The list holds this refresh's three answers in top, mid, bottom order: index
					// 0, 1 and 2 match image views 1, 2 and 3.
					if (adEntityCount.get(0)!=null&&adEntityCount.get(1)!=null&&adEntityCount.get(2)!=null) {
						// The flag is restored once all three answers parse, before the pictures
						// finish downloading. Gson turns a null or empty response string into
						// null, so any such answer takes the else branch and sends message 4.
						flag = true;
						// Only the first ad of each answer is used; an empty adver_list throws
						// IndexOutOfBoundsException, which the catch below turns into message 4.
						mImgageDownService.loaDrawable(adEntityCount.get(0).getAdver_list().get(0).getSmall_pic(), new ImgageDownService.ImgeCallBack() {
							
							@Override
							public void imageLoad(Drawable imgDrawable) {
								
								// A null picture sends nothing, so that view keeps whatever image
								// it showed before.
								if(imgDrawable!=null){
									Message msg = new Message();
									msg.obj = imgDrawable;
									// The what value picks the target view in Handler_img: 1, 2
									// and 3 map to the top, mid and bottom image views.
									msg.what=1;
									handler.sendMessage(msg);
								}
								
							}
						});
						mImgageDownService.loaDrawable(adEntityCount.get(1).getAdver_list().get(0).getSmall_pic(), new ImgageDownService.ImgeCallBack() {
							
							@Override
							public void imageLoad(Drawable imgDrawable) {
								if(imgDrawable!=null){
									Message msg = new Message();
									msg.what=2;
									msg.obj = imgDrawable;
									handler.sendMessage(msg);
								}
								
							}
						});
						mImgageDownService.loaDrawable(adEntityCount.get(2).getAdver_list().get(0).getSmall_pic(), new ImgageDownService.ImgeCallBack() {
							
							@Override
							public void imageLoad(Drawable imgDrawable) {
								if(imgDrawable!=null){
									Message msg = new Message();
									msg.what=3;
									msg.obj = imgDrawable;
									handler.sendMessage(msg);
								}
								
							}
						});
					}else{
						handler.sendEmptyMessage(4);
					}
					
				} catch (Exception e) {
					// Any failure while parsing or starting downloads falls back to message 4,
					// which restores the bundled images and the flag.
					e.printStackTrace();
					handler.sendEmptyMessage(4);
				}
				
			}
		}).start();
		
	}
	/**
	 * Confirm runs the same guarded refresh as the refresh button; cancel only dismisses.
	 */
	public void showDialog(){
		 AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog.setMessage("每日推荐已过期，是否更新？");
			alertDialog.setTitle("提示");
			alertDialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					if (flag) {
						if (NetWorldStateReceice.getNetworkState()) {
							update_Badver();
						}else{
							flag = true;
							Toast.makeText(context, "未开启网络或当前网络不稳定，请检查后重试！", Toast.LENGTH_SHORT).show();
						}
					}else{
						
						Toast.makeText(context, "正在刷新数据，请稍后！", Toast.LENGTH_SHORT).show();
					}
				}
			});
			alertDialog.setNegativeButton("取消",new DialogInterface.OnClickListener() {                                        
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();                                        
                }
                
            });
			alertDialog.create().show();
	}
	Handler_img handler;
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.btitle_refresh:
			// A refresh starts only when no fetch is running and NetWorldStateReceice reports a
			// network; otherwise a toast explains why nothing happens.
			if (flag) {
				if (NetWorldStateReceice.getNetworkState()) {
					update_Badver();
				}else{
					flag = true;
					Toast.makeText(context, "未开启网络或当前网络不稳定，请检查后重试！", Toast.LENGTH_SHORT).show();
				}
			}else{
				
				Toast.makeText(context, "正在刷新数据，请稍后！", Toast.LENGTH_SHORT).show();
			}
			
			break;
		case R.id.bdetails_img1:
			
			
			// An empty list means no answers have been stored yet, or a fetch has just cleared
			// them, so the user is asked whether to refresh instead of being sent to a link.
			if (adEntityCount.size()>0) {
				if (adEntityCount!=null) {
					if (adEntityCount.size()>0) {
						// The link comes from the first ad of the top answer and opens with
						// ACTION_VIEW, letting the system pick a handler for the URI.
						if (adEntityCount.get(0)!=null&&adEntityCount.get(0).getAdver_list().get(0).getLink()!=null) {
							Uri uri = Uri.parse(adEntityCount.get(0).getAdver_list().get(0).getLink());
							  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							  context.startActivity(intent);
						}
						
					}
				}else{
					Uri uri = Uri.parse("http://www.adserver.example/");
					  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					  context.startActivity(intent);
				}
				
				
			}else{
				showDialog();
			}
			
			break;
		case R.id.bdetails_img2:
			if (adEntityCount.size()>0) {
				if (adEntityCount!=null) {
					
					// Checking for a second element matters because a fetch thread may be
					// refilling the list one answer at a time.
					if (adEntityCount.size()>1) {
						if (adEntityCount.get(1)!=null&&adEntityCount.get(1).getAdver_list().get(0).getLink()!=null) {
							Uri uri = Uri.parse(adEntityCount.get(1).getAdver_list().get(0).getLink());
							  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							  context.startActivity(intent);
						}
						
					}
				}else{
					Uri uri = Uri.parse("http://www.adserver.example/");
					  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					  context.startActivity(intent);
				}
				
			}else{
				showDialog();
			}
			
			break;
		case R.id.bdetails_img3:
			if (adEntityCount.size()>0) {
				if (adEntityCount!=null) {
					// Requires all three answers before reading index 2, for the same reason.
					if (adEntityCount.size()>2) {
						if (adEntityCount.get(2)!=null&&adEntityCount.get(2).getAdver_list().get(0).getLink()!=null) {
							Uri uri = Uri.parse(adEntityCount.get(2).getAdver_list().get(0).getLink());
							  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							  context.startActivity(intent);
						}
						
						
					}
				}else{
					Uri uri = Uri.parse("http://www.adserver.example/");
					  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					  context.startActivity(intent);
				}
				
			}else{
				showDialog();
			}
			
			break;

		default:
			break;
		}
	}
	/**
	 * Runs on the looper bound in onFinishInflate: messages 1 to 3 carry a Drawable for one view
	 * each, and message 4 signals that the fetch failed.
	 */
	class Handler_img extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// For message 4 obj is null, so drawable becomes null and the previous image sizes are
			// kept.
			drawable=(Drawable) msg.obj;
			
			//得到下载过来的图片的宽和高
			if (drawable!=null) {
				// These sizes become the source rectangle width and height passed to the scaling
				// helpers.
				image_high=drawable.getMinimumHeight();
				image_width=drawable.getMinimumWidth();	
			} 
			switch (msg.what) {
			case 1:
				Log.d("mxt", "有进来每日推荐第一张改图片");
				// Only 320x480 screens shrink to fixed targets, 250x122 for the top and mid images
				// and 250x57 for the bottom one; every other screen enlarges the image through
				// bitmapGrawable.
				if (Constant.screen_height==480&&Constant.screen_width==320) {
					bitmap_theme=drawableToBitmap((Drawable) msg.obj);
					// For a 400x210 picture, the scale factors are 250/400 = 0.625 and 122/210 ≈
					// 0.581, giving a bitmap of about 250x122.
					bmd=reduceBitmapGrawable(bitmap_theme, image_width, image_high, 250, 122);
					bdetails_img1_IV.setImageDrawable(bmd);
				}else{
				    bitmap_theme=drawableToBitmap((Drawable) msg.obj);
					bmd=bitmapGrawable(bitmap_theme, image_width, image_high);
					bdetails_img1_IV.setImageDrawable(bmd);
				}		
				break;
			case 2:
				Log.d("mxt", "有进来每日推荐第二张改图片");
				if (Constant.screen_height==480&&Constant.screen_width==320) {
					bitmap_theme=drawableToBitmap((Drawable) msg.obj);
					bmd=reduceBitmapGrawable(bitmap_theme, image_width, image_high, 250, 122);
					bdetails_img2_IV.setImageDrawable(bmd);
				}else{
				    bitmap_theme=drawableToBitmap((Drawable) msg.obj);
					bmd=bitmapGrawable(bitmap_theme, image_width, image_high);
					bdetails_img2_IV.setImageDrawable(bmd);
				}	
				break;
			case 3:
				Log.d("mxt", "有进来每日推荐第三张改图片");
				if (Constant.screen_height==480&&Constant.screen_width==320) {
					bitmap_theme=drawableToBitmap((Drawable) msg.obj);
					bmd=reduceBitmapGrawable(bitmap_theme, image_width, image_high, 250, 57);
					bdetails_img3_IV.setImageDrawable(bmd);
				}else{
					  bitmap_theme=drawableToBitmap((Drawable) msg.obj);
					    bmd=bitmapGrawable(bitmap_theme, image_width, image_high);
						bdetails_img3_IV.setImageDrawable(bmd);
				}	
				// Only the third image's message restores the flag here; messages 1 and 2 leave it
				// as it is.
				flag = true;
				break;
			case 4:
				//网络异常，图片默认图
				bdetails_img1_IV.setImageResource(R.drawable.bdetails_img1);
				bdetails_img2_IV.setImageResource(R.drawable.bdetails_img2);
				bdetails_img3_IV.setImageResource(R.drawable.bdetails_img3);
				
				flag = true;
				Toast.makeText(context, "未开启网络或当前网络不稳定，请检查后重试！", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			
		
		}

	}
	
	
	//drawable 转成 bitmap
	public static Bitmap drawableToBitmap(Drawable drawable)
	 {
	  // The bitmap takes the drawable's intrinsic size. A drawable with no intrinsic size reports
	  // -1, and Bitmap.createBitmap then throws IllegalArgumentException.
	  int w = drawable.getIntrinsicWidth();
	  int h = drawable.getIntrinsicHeight();

	  // Non-opaque drawables get ARGB_8888 to keep alpha; opaque ones use RGB_565, which needs
	  // half the bytes per pixel.
	  Bitmap bitmap = Bitmap.createBitmap(
	    w,
	    h,
	    drawable.getOpacity() != PixelFormat.OPAQUE
	     ? Bitmap.Config.ARGB_8888
	     : Bitmap.Config.RGB_565);

	  Canvas canvas = new Canvas(bitmap);
	  // setBounds is needed before draw, or the drawable paints into whatever bounds it last had
	  // instead of the full bitmap.
	  drawable.setBounds(0, 0, w, h);
	  drawable.draw(canvas);
	  return bitmap;
	 }	
	/**
	 * Scales both axes by 1.5. For example, 400x210 becomes 600x315. If the new BitmapDrawable
	 * still reports the original size, the factor is raised to 2.25, giving roughly 900 by 472.
	 */
	public BitmapDrawable bitmapGrawable(Bitmap bitmap,int width,int high){
		Bitmap resizedBitmap;
		Matrix matrix = new Matrix();
		float w=1.5f;
		float h=1.5f;
		matrix.setScale(w, h);
		resizedBitmap = Bitmap.createBitmap(bitmap, 0,
		0, width, high, matrix, true);
		
		BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);
		if (bmd.getIntrinsicHeight()==high&&bmd.getIntrinsicWidth()==width) {
			
			w*=1.5;
			h*=1.5;
			matrix.setScale(w, h);
			resizedBitmap = Bitmap.createBitmap(bitmap, 0,
			0, width, high, matrix, true);
			bmd = new BitmapDrawable(resizedBitmap);
		}
		return bmd;
	}
	/**
	 * Each axis is scaled separately to reach newwidth by newhight exactly, so the aspect ratio is
	 * not kept. A width or high of 0 gives an infinite factor.
	 */
	public BitmapDrawable reduceBitmapGrawable(Bitmap bitmap,int width,int high,int newwidth,int newhight){
		Bitmap resizedBitmap;
		Matrix matrix = new Matrix();
		float w=newwidth;
		float h=newhight;
		float new_w=w/width;
		float new_h=h/high;
		matrix.setScale(new_w, new_h);
		resizedBitmap = Bitmap.createBitmap(bitmap, 0,
		0, width, high, matrix, true);
		BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);
		return bmd;
	}
	/**
	 * Runs the same three-request fetch as update_Badver when the update action arrives, but only
	 * if no fetch is running and the network is up.
	 */
	class dayBroadcast extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals("com.welnotro.launcher.action.UpdateVesion")) {
			
				Log.d("mxt", "接到每日推荐更新的广播1111111111111111111111111111111111111111");
			//开启每日推荐更新
				if (flag) {
					if (NetWorldStateReceice.getNetworkState()) {
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								flag = false;
								// context_badver names the widget's context, because the onReceive
								// parameter called context shadows the widget field inside this
								// receiver.
								RequestHttp rHttp = new RequestHttp(context_badver);
								
							
								String result_img1=rHttp.getResposeStr(Constant.URL + "/themes/default/index", adJsonCount.get(0));
								String result_img2=rHttp.getResposeStr(Constant.URL + "/themes/default/index", adJsonCount.get(1));
								String result_img3=rHttp.getResposeStr(Constant.URL + "/themes/default/index", adJsonCount.get(2));
								Log.d("mxt", "result_img1:"+result_img1);
								Log.d("mxt", "result_img2:"+result_img2);
								Log.d("mxt", "result_img3:"+result_img3);
								Gson gson=new Gson();
								try {
									BAdverWidget.this.adEntityCount.clear();
									BAdverWidget.this.adEntityCount.add(gson.fromJson(result_img1, AdverList.class));
									BAdverWidget.this.adEntityCount.add(gson.fromJson(result_img2, AdverList.class));
									BAdverWidget.this.adEntityCount.add(gson.fromJson(result_img3, AdverList.class));
									// As in update_Badver, the flag comes back once all three
									// answers parse, and any null answer sends message 4.
									if (adEntityCount.get(0)!=null&&adEntityCount.get(1)!=null&&adEntityCount.get(2)!=null) {
										flag = true;
										mImgageDownService.loaDrawable(adEntityCount.get(0).getAdver_list().get(0).getSmall_pic(), new ImgageDownService.ImgeCallBack() {
											
											@Override
											public void imageLoad(Drawable imgDrawable) {
												
												if(imgDrawable!=null){
													Message msg = new Message();
													msg.obj = imgDrawable;
													msg.what=1;
													handler.sendMessage(msg);
												}
												
											}
										});
										mImgageDownService.loaDrawable(adEntityCount.get(1).getAdver_list().get(0).getSmall_pic(), new ImgageDownService.ImgeCallBack() {
											
											@Override
											public void imageLoad(Drawable imgDrawable) {
												if(imgDrawable!=null){
													Message msg = new Message();
													msg.what=2;
													msg.obj = imgDrawable;
													handler.sendMessage(msg);
												}
												
											}
										});
										mImgageDownService.loaDrawable(adEntityCount.get(2).getAdver_list().get(0).getSmall_pic(), new ImgageDownService.ImgeCallBack() {
											
											@Override
											public void imageLoad(Drawable imgDrawable) {
												if(imgDrawable!=null){
													Message msg = new Message();
													msg.what=3;
													msg.obj = imgDrawable;
													handler.sendMessage(msg);
												}
												
											}
										});
									}else{
										handler.sendEmptyMessage(4);
										
									}
									
								} catch (Exception e) {
									e.printStackTrace();
									handler.sendEmptyMessage(4);
								}
								
							}
						}).start();
					}else{
						// With no network the broadcast starts no fetch and shows no toast, unlike
						// the button paths.
						flag = true;
					}
					
				
				}
			}
			
		
		}
		
	}
	

	

}
