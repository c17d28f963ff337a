/*
 * Writes a bitmap as a JPEG at quality 80 into ALBUM_PATH, creating the folder on first use. A
 * file with the same name is overwritten, and the stream is closed even when compress throws.
 */
package com.welnotro.appwidgets;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 把下载的广告图片保存到SD卡的launcher_adver目录
 */
public class SaveImg {
	public static String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/launcher_adver/";

	public void saveFile(Bitmap bm, String fileName) throws IOException {
		File dir = new File(ALBUM_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(dir, fileName)));
		try {
			bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.flush();
		} finally {
			bos.close();
		}
	}
}
