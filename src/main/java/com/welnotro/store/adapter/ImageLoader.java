/*
 * Runnable that loads one image for a list row, first from a local cache file and otherwise over
 * HTTP. The type picks the cache directory (1 icons, 2 pictures, anything else the third cache),
 * and the file is named from the id. The bitmap is always posted to the handler as a message
 * carrying pos, even when it is null, and a freshly downloaded bitmap is then written to the cache
 * so later runs read it from disk.
 */
package com.welnotro.store.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.welnotro.store.downloadutill.Constant;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片加载类
 * 用于异步加载图片
 */
public class ImageLoader implements WorkRunnable{
	
	private int pos;//position的
	private int id;//图片命名用的id值
	private int type;//1为icon指定目录,2为图片指定目录 
	private String url;
	private Handler handler;
	private boolean stop;
	public ImageLoader(int pos,int id,int type, String url, Handler handler) {
		this.id = id;
		this.pos = pos;
		this.url = url;
		this.type = type;
		this.handler = handler;
	}
	
	public void run() {
		if (stop) {
			return;
		}
		String prePath ;
		if(type==2){
			prePath = Constant.picCache;
		}
		else if(type==1){
			prePath = Constant.iconCache;
		}else{
			prePath = Constant.zhuantiPicCache;
		}
		// Example: type 1 with id 42 reads and writes Constant.iconCache + "42.jpg".
		String filePath = prePath + this.id +".jpg";
		File file = new File(filePath);
		// Tracks whether the bitmap came from the network, so an image that was already cached is
		// never rewritten.
		boolean network = false;
		Bitmap bitmap;
		if (file.exists()) {
			bitmap = BitmapFactory.decodeFile(filePath);
		} else {
			InputStream is = getImageStream(url);
			bitmap = BitmapFactory.decodeStream(is);
			network = true;
		}
		if (stop) {
			return;
		}
		// The result is delivered before the disk write, so the row updates without waiting for
		// the JPEG to be saved.
		invokeCompleted(bitmap);
		if (stop || !network || bitmap == null) {
			return;
		}
		try {
			save2File(bitmap, filePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Message format the receiver matches on: what 10086, arg1 the pos passed to the constructor,
	 * obj the bitmap (possibly null).
	 */
	private void invokeCompleted(Bitmap bitmap) {
		Message msg = new Message();
		msg.what = 10086;
		msg.arg1 = this.pos;
		msg.obj = bitmap;
		handler.sendMessage(msg);
	}

	public void cancel() {}
	
	/**
	 * Connect timeout is 5 seconds; any non-200 response or exception returns null, and that null
	 * reaches decodeStream.
	 */
	public InputStream getImageStream(String path) {
		try {
			URL url = new URL(path);
			HttpURLConnection conn =(HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() == 200) {
				return conn.getInputStream();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
    /**
     * Picks the same directory for each type as run does and creates it if missing, then writes
     * the bitmap as a JPEG at quality 100 to path.
     */
    public void save2File(Bitmap bm, String path) throws IOException {
    	File filepath  ;
    	if(type ==1){
    		filepath = new File(Constant.iconCache);
    		
    	}else if(type ==2){
    		filepath = new File(Constant.picCache);
    		
    	}else{
    		filepath = new File(Constant.zhuantiPicCache);
    		
    	}
    	
        if (!filepath.exists())
            filepath.mkdirs();

        File myCaptureFile = new File(path);
        // 创建输出流
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
        // 压缩（格式，质量，流）
        bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        // 刷写缓冲区
        bos.flush();
        // 关闭流
        bos.close();

    }

	

}
