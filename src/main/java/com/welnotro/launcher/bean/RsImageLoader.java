package com.welnotro.launcher.bean;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;

/**
 * 在自己的线程里从媒体库取一项的缩略图：图片和视频取系统缩略图，音乐取专辑封面（没有时取歌曲的封面）。
 * 结果交给监听者，tag 就是传入的那一项。
 */
public class RsImageLoader implements Runnable {

	public interface RsImageLoadListener {
		void onImageLoadStart(Object tag);

		void onImageLoadFinished(Object tag, Bitmap bitmap);
	}

	public static final int PIC = 0;
	public static final int MUSIC = 1;
	public static final int VIDEO = 2;

	private static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");

	private final Context mContext;
	private final int mId;
	private final int mAlbumId;
	private final ResItemImageAndText mItem;
	private final RsImageLoadListener mListener;
	private final int mType;

	public RsImageLoader(Context context, int imageId, ResItemImageAndText item,
			RsImageLoadListener listener, int type) {
		this(context, imageId, -1, item, listener, type);
	}

	public RsImageLoader(Context context, int songId, int albumId, ResItemImageAndText item,
			RsImageLoadListener listener) {
		this(context, songId, albumId, item, listener, MUSIC);
	}

	private RsImageLoader(Context context, int id, int albumId, ResItemImageAndText item,
			RsImageLoadListener listener, int type) {
		mContext = context;
		mId = id;
		mAlbumId = albumId;
		mItem = item;
		mListener = listener;
		mType = type;
	}

	@Override
	public void run() {
		mListener.onImageLoadStart(mItem);
		Bitmap bitmap = null;
		ContentResolver cr = mContext.getContentResolver();
		try {
			if (mType == PIC) {
				bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, mId,
						MediaStore.Images.Thumbnails.MINI_KIND, null);
			} else if (mType == VIDEO) {
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, mId,
						MediaStore.Video.Thumbnails.MINI_KIND, null);
			} else {
				bitmap = decode(cr, ContentUris.withAppendedId(ALBUM_ART, mAlbumId));
				if (bitmap == null) {
					bitmap = decode(cr, Uri.parse("content://media/external/audio/media/" + mId
							+ "/albumart"));
				}
			}
		} catch (Exception e) {
			// no thumbnail: the item keeps the placeholder
		}
		mListener.onImageLoadFinished(mItem, bitmap);
	}

	private static Bitmap decode(ContentResolver cr, Uri uri) {
		try {
			InputStream in = cr.openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
