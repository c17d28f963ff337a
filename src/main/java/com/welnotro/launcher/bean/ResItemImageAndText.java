package com.welnotro.launcher.bean;

import android.graphics.Bitmap;

/**
 * 功能表图片、音乐、视频标签里的一项：一个相册（专辑）或一个媒体文件，缩略图加载后存在 bmp 里。
 */
public class ResItemImageAndText {
	public Bitmap bmp;
	/** 图片或视频在媒体库里的 _ID */
	public int image_id;
	public int song_id;
	public int album_id;
	/** 相册或专辑名 */
	public String textName;
	/** 相册或专辑里的文件数 */
	public int total;
	public String strPath;
	public String songName;
	public String artName;
}
