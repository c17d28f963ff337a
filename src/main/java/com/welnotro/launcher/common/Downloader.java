/*
 * Downloads one URL into a local file on whatever thread runs it, and reports what happens to a
 * DownloadListener. A caller builds it with the URL, the target path, a listener, an optional
 * progress step and optional tags, then hands it to a thread or executor and may call stop() from
 * elsewhere. run checks the stop flag before connecting and again after opening the stream, but
 * not inside the copy loop. The body is copied through NIO channels in 40 KiB chunks. Progress
 * percentages go to onDownloadProgress with the tags, and success goes to onDownloadFinished with
 * the file path. A 404, a short body, an I/O error or a stop all go to onDownloadCanceled.
 */
package com.welnotro.launcher.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

public class Downloader implements Runnable {

    private final String mUrl;
    private final String mFile;
    /**
     * Tags passed along with every progress callback; this is null when the three-argument
     * constructor is used.
     */
    private final Object[] mTag;
    /**
     * The smallest percentage gain that triggers a new progress callback; the tags-only
     * constructor sets it to 1.
     */
    private final int mNotifyStep;
    private final DownloadListener mListener;
    /**
     * Set by stop() and read only at the two checkpoints in run, so a copy that is already in
     * progress keeps going.
     */
    private boolean mStopped;

    public Downloader(String url, String file, DownloadListener listener) {
        // A null here binds to the varargs parameter, so mTag ends up null rather than an empty
        // array.
        this(url, file, listener, null);
    }

    public Downloader(String url, String file, DownloadListener listener, Object... tags) {
        this(url, file, listener, 1, tags);
    }

    public Downloader(String url, String file, DownloadListener listener, int notifyProgressStep, Object... tags) {
        this.mUrl = url;
        this.mFile = file;
        this.mTag = tags;
        this.mListener = listener;
        this.mNotifyStep = notifyProgressStep;
    }

    public void stop() {
        this.mStopped = true;
    }


    @Override
    public void run() {
        try {

            if (this.mStopped) {
                invokeStop();
                return;
            }

            URL u = new URL(mUrl);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();

            int rc = c.getResponseCode();
            // Other error codes pass this check, but getInputStream below throws an IOException
            // for them, which lands in the catch blocks.
            if (rc == 404) {
                invokeError();
                return;
            }

            // This is -1 when the server sends no length, or when the length does not fit in an
            // int.
            int fileLength = c.getContentLength();
            ReadableByteChannel rbc = Channels.newChannel(c.getInputStream());

            if (this.mStopped) {
                invokeStop();
                return;
            }

            File fOut = new File(mFile);
            fOut.getParentFile().mkdirs();
            // Replaces any earlier file at the path so the copy starts from an empty file.
            if (fOut.exists()) {
                fOut.delete();
            }
            fOut.createNewFile();
            FileOutputStream fos = new FileOutputStream(fOut);

            FileChannel out = fos.getChannel();
            // downloading the file
            long downloaded = 0;
            long bufferSize = 1024 * 40;
            int progress = 0;
            // Loops until the reported length is reached or the channel ends; if the server sends
            // no length, getContentLength() gives -1 and the loop runs until the channel ends.
            while (fileLength < 0 || downloaded < fileLength) {
                // Writes up to 40 KiB at offset downloaded; a result of 0 or less ends the loop.
                long downloading = out.transferFrom(rbc, downloaded, bufferSize);
                if (downloading <= 0) break;
                downloaded += downloading;
                // For example, 409600 of 1000000 bytes gives 40. With an unknown length it stays
                // 0, so no progress is reported.
                int newProgress = fileLength > 0 ? (int) (downloaded * 100 / fileLength) : 0;
                // only notify once the progress has advanced by at least mNotifyStep
                if (newProgress - progress >= mNotifyStep) {
                    progress = newProgress;
                    invokeProgress(newProgress);
                }
            }

            out.close();
            c.disconnect();

            // With a length of 1000, exactly 1000 copied bytes finish the download and 800 bytes
            // end in onDownloadCanceled. With an unknown length, any nonzero amount counts as
            // finished.
            if (fileLength < 0 ? downloaded > 0 : downloaded == fileLength) {
                invokeFinished();
                return;
            }
            invokeError();
        } catch (MalformedURLException e) {
            invokeError();
            e.printStackTrace();
        } catch (IOException e) {
            invokeError();
            e.printStackTrace();
        }
    }

    private void invokeStop() {
        mListener.onDownloadCanceled();
    }

    private void invokeError() {
        // Failures reach the listener through the same callback as a stop, without tags.
        mListener.onDownloadCanceled();
    }

    private void invokeProgress(int progress) {
        mListener.onDownloadProgress(progress, mTag);
    }

    private void invokeFinished() {
        // The target path is passed as the only tag instead of mTag.
        mListener.onDownloadFinished(mFile);
    }


    /**
     * 下载监听器
     */
    public interface DownloadListener {

        /**
         * 下载开始
         */
        void onDownloadStart();

        /**
         * 下载进度
         *
         * @param progress 进度
         * @param tags     相关参数
         */
        void onDownloadProgress(int progress, Object... tags);

        /**
         * 下载完成
         *
         * @param tags 相关参数
         */
        void onDownloadFinished(Object... tags);

        /**
         * 下载取消
         *
         * @param tags 相关参数
         */
        void onDownloadCanceled(Object... tags);
    }

    /**
     * Every callback is empty, so a subclass overrides only the ones it needs.
     */
    public static class SimpleDownloadListener implements DownloadListener {

        @Override
        public void onDownloadStart() {

        }

        @Override
        public void onDownloadProgress(int progress, Object... tags) {

        }

        @Override
        public void onDownloadFinished(Object... tags) {

        }

        @Override
        public void onDownloadCanceled(Object... tags) {

        }
    }
}
