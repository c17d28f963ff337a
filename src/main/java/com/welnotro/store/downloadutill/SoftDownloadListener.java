/*
 * Callbacks a SoftDownload drives while it runs: start, progress steps, and completion with a
 * ready view intent; it also stores the task through setSoftDownload.
 */
package com.welnotro.store.downloadutill;

import android.content.Intent;

import java.io.File;

/**
 * Demo描述: 获取下载的结果
 * 
 * 
 */
public interface SoftDownloadListener {

	/**
	 * 获取下载进度
	 * */
	public void onProgress(int currentNumber, File f);

	/**
	 * 设置下载的任务
	 * */
	public void setSoftDownload(SoftDownload softDownload);

	/**
	 * 获取下载的任务
	 * */
	public SoftDownload getSoftDownload();

	/**
	 * Interface fields are implicitly static and final, so this is a constant 0.
	 */
	public static int type = 0;

	public void onError(int errorNumber);

	public void onComplete(Intent intent);

	public void onDownStart();

	public void onCancel();
}
