/*
 * Downloads a file from a URL on a worker thread. The file goes to a fixed directory, or to an app
 * cache when external storage is not mounted. When the download is not the first attempt, it
 * resumes at startPosition by sending an HTTP Range header. run() reports start, progress, errors
 * and completion to the listener, which the constructor links back to this object. The stop flag,
 * set by isStop or by the NetChange receiver, ends the read loop while startPosition keeps the
 * byte offset for a later run. A finished download gets an ".apk" suffix, and InstallFile hands a
 * view intent to the listener.
 */
package com.welnotro.store.downloadutill;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.welnotro.utiles.CommTool;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

/**
 * Demo描述:开启新线程下载文件
 * 
 * 
 */
public class SoftDownload implements Runnable {

	// 下载路径
	public String url;

	public int curPosition;

	public int endPosition;
	// 文件大小
	public long totalFileSize;

	// 当前下载文件
	public String currentFilePath = "";
	public String currentTempFilePath = "";

	public String fileEx = "apk";
	public String fileNa = "baoruan";
	public String dirName = "";
	// 下载进度
	public int progress = 0;

	public int fressPro = 5;

	public String name;
	public int id;

	public int ResType;
	/**
	 * Byte offset where the next run starts reading and writing; it is updated after every read,
	 * so it also records how far a stopped download got.
	 */
	public long startPosition; // 上次下载到位置
	// 是否是第一次下载
	public boolean isFirst;

	// 是否停止下载
	public boolean stop = false;
	/**
	 * Running byte count, seeded from startPosition so progress covers bytes from earlier runs.
	 */
	public long download = 0;

	public SoftDownloadListener softDownloadListener;

	public SoftDownload(SoftDownloadListener softDownloadListener, String url,
			String name, int id, int restype, boolean isFirst) {
		this.softDownloadListener = softDownloadListener;
		// The listener gets a reference to this download before any other field is set.
		this.softDownloadListener.setSoftDownload(this);
		this.url = url;
		this.name = name;
		this.id = id;
		this.ResType = restype;
		this.isFirst = isFirst;
	}

	public void delFile(String strFileName) {
		File myFile = new File(strFileName);
		if (myFile.exists()) {
			myFile.delete();
		}
	}

	public void isStop() {
		stop = true;
	}

	public void goOn() {
		stop = false;
	}

	public void setIsfirst(boolean ii) {
		isFirst = ii;
		Log.d("NNN", "jj=" + isFirst);

	}

	public static long avasize;

	@Override
	public void run() {
		File f = null;
		// ResType 50054 selects Constant.PATH; any other value selects Constant.PATHPlug, both
		// here and for the file name below.
		if (ResType == 50054) {
			f = new File(Constant.PATH);
		} else {
			f = new File(Constant.PATHPlug);

		}
		if (!f.exists()) {
			f.mkdirs();
		}

		String newFilename = this.name;
		if (ResType == 50054) {
			newFilename = Constant.PATH + newFilename;
		} else {
			newFilename = Constant.PATHPlug + newFilename;

		}
		Log.d("NNN", url);
		File file = null;
		// Without mounted external storage the file is written under CacheHoder.appCache with the
		// bare name, and the directory made above goes unused.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			file = new File(CacheHoder.appCache + this.name);
		} else {
			file = new File(newFilename);

		}
		try {
			softDownloadListener.onDownStart();
			file.createNewFile();
			URL myURL1 = new URL(url);
			Log.d("NNN", "isFirst=" + isFirst);
			URLConnection conn = null;
			// A first run takes totalFileSize from the response; a resumed run reuses it, so
			// startPosition 4000 with size 10000 requests "bytes=4000-10000".
			if (isFirst) {
				conn = myURL1.openConnection();
				// getContentLength gives -1 when the size is unknown; progress then stays 0 until
				// end of stream sets it to 100.
				totalFileSize = conn.getContentLength();
				conn.connect();
			} else {
				conn = myURL1.openConnection();
				conn.setAllowUserInteraction(true);
				Log.d("cai", "startPosition0=" + startPosition);
				conn.setRequestProperty("Range", "bytes=" + startPosition
						+ "-" + totalFileSize);
				conn.connect();
			}
			InputStream is = conn.getInputStream();

			if (is == null) {
				throw new RuntimeException("stream is null");
			}
			RandomAccessFile fos = null;
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				fos = new RandomAccessFile(CacheHoder.appCache + this.name, "rw");
				// Seeking to startPosition makes resumed bytes land after the part already on
				// disk.
				fos.seek(startPosition);
			} else {
				fos = new RandomAccessFile(newFilename, "rw");
				fos.seek(startPosition);
			}

			byte buf[] = new byte[8192];
			download = startPosition;
			int numread;
			int pos = 0;

			do {
				numread = is.read(buf);
				download += numread;
				startPosition = download;
				Log.d("cai", "startPosition1=" + startPosition);
				if (numread <= 0) {
					// 下载完成
					if (totalFileSize <= 0) {
						progress = 100;
					}
					break;
				}
				// 写入文件
				fos.write(buf, 0, numread);
				if (totalFileSize > 0) {
					// For example, 5000 of 10000 bytes gives 50.
					progress = (int) (download * 100 / totalFileSize);
				}
				// 每增长5%通知一次进度
				if (progress - pos >= 5 || progress >= 100) {
					// pos holds the last reported value, so readings of 3, 6, 9 and 12 report only
					// at 6 and 12.
					pos = progress;
					softDownloadListener.onProgress(progress, file);
				}

			} while (!stop);
			// Only a finished download is renamed with ".apk" and passed on for install; a stopped
			// one keeps its bare name for resuming.
			if (progress >= 100) {

				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					File file2 = new File(CacheHoder.appCache + this.name
							+ ".apk");
					file.renameTo(file2);
					InstallFile(file2);
				} else {
					File file2 = new File(newFilename + ".apk");
					file.renameTo(file2);
					InstallFile(file2);
				}

			}
			is.close();
			Log.d("cao", "跳出循环");
		} catch (Exception e) {
			e.printStackTrace();
			// Connection, stream and file failures all reach the listener as -1.
			softDownloadListener.onError(-1);
		}
	}

	/**
	 * On a broadcast, restarts each queued download on a new thread if a network is active;
	 * otherwise it sets stop on each, ending their loops after the current read.
	 */
	class NetChange extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			Log.d("yi", "sgtegtwegt");
			if (!(CacheHoder.currentDownloads.isEmpty())) {
				if (Utils.getActiveNetwork(context) != null) {
					for (int i = 0; i < CacheHoder.currentDownloads.size(); i++) {
						CacheHoder.currentDownloads.get(i).stop = false;
						new Thread(CacheHoder.currentDownloads.get(i)).start();
					}
				} else {
					for (int i = 0; i < CacheHoder.currentDownloads.size(); i++) {
						Log.d("cai", "dgegtwg");
						CacheHoder.currentDownloads.get(i).stop = true;
					}
				}

			}
		}
	}

	/**
	 * 弹出框,询问你是否安装这个Apk
	 * 
	 */
	public void InstallFile(File f) {
		// Mode 705 lets other users read and execute the file before the installer opens it.
		String str[] = { "chmod", "705", f.getAbsolutePath() };
		CommTool.exec(str);

		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		// 获取文件file的MIME类型
		String type = getMIMEType(f);
		Log.d("ppp1", "type=" + type);
		// 设置intent的data和Type属性。
		intent.setDataAndType(Uri.fromFile(f), type);
		// 交给监听者处理
		softDownloadListener.onComplete(intent);
	}

	/**
	 * 根据文件后缀名获得对应的MIME类型。
	 * 
	 * @param file
	 */
	public String getMIMEType(File file) {

		String type = "";
		// The extension is the text after the last dot, so "baoruan.apk" gives "apk"; a name with
		// no dot yields the whole name.
		String fName = file.getName();
		/* 取得扩展名 */
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();

		/* 依扩展名的类型决定MimeType */
		if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		} else {
			type = "*";
		}
		if (!end.equals("apk")) {
			type += "/*";
		}

		return type;
	}

}
