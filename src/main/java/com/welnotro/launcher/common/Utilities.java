package com.welnotro.launcher.common;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Toast;

import com.welnotro.launcher.view.MyLauncherSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Static helpers: density, view and drawable bitmaps, icons, starting activities, packages,
 * storage and network state.
 */
public final class Utilities {

	private Utilities() {
	}

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/** dp to px. */
	public static int getSizeWithDensity(Context context, int dp) {
		return (int) (dp * getDensity(context) + 0.5f);
	}

	/** Height of the status bar, or 25dp where the system doesn't say. */
	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (id > 0) {
			return context.getResources().getDimensionPixelSize(id);
		}
		return getSizeWithDensity(context, 25);
	}

	/** The view drawn at its size, or null while it has none. */
	public static Bitmap getViewBitmap(View v) {
		if (v.getWidth() <= 0 || v.getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.translate(-v.getScrollX(), -v.getScrollY());
		v.draw(canvas);
		return bitmap;
	}

	/** The view drawn at scale times its size (a new bitmap; the view is not changed). */
	public static Bitmap getScaledViewBitmap(View v, float scale) {
		int w = Math.max(1, (int) (v.getWidth() * scale));
		int h = Math.max(1, (int) (v.getHeight() * scale));
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.scale(scale, scale);
		canvas.translate(-v.getScrollX(), -v.getScrollY());
		v.draw(canvas);
		return bitmap;
	}

	/** The whole view, measured to its content if it has no size yet. */
	public static Bitmap getViewFullBitmap(View v) {
		if (v.getWidth() <= 0 || v.getHeight() <= 0) {
			v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		}
		int w = Math.max(1, v.getWidth());
		int h = Math.max(1, v.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static Bitmap drawable2Bitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h,
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		Rect old = new Rect(drawable.getBounds());
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		drawable.setBounds(old);
		return bitmap;
	}

	/** The drawable as a bitmap a third of the screen wide (a theme cover in the list). */
	public static Bitmap drawableScaleBitmap(Drawable drawable, Context context) {
		if (drawable == null) {
			return null;
		}
		Bitmap src = drawable2Bitmap(drawable);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int w = Math.max(1, dm.widthPixels / 3);
		if (src.getWidth() <= w) {
			return src;
		}
		float scale = (float) w / src.getWidth();
		Matrix m = new Matrix();
		m.postScale(scale, scale);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
	}

	/**
	 * An icon of size x size px: the base (may be null) under it, the icon scaled into the square
	 * less padding on each side, the shade (may be null) over it.
	 */
	public static Drawable createIconDrawable(Drawable icon, Drawable base, Drawable shade, int size,
			int padding) {
		if (size <= 0) {
			size = icon != null ? Math.max(1, icon.getIntrinsicWidth()) : 1;
		}
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (base != null) {
			base.setBounds(0, 0, size, size);
			base.draw(canvas);
		}
		if (icon != null) {
			Rect old = new Rect(icon.getBounds());
			int inner = Math.max(1, size - 2 * padding);
			int w = icon.getIntrinsicWidth();
			int h = icon.getIntrinsicHeight();
			int dw = inner;
			int dh = inner;
			if (w > 0 && h > 0) {
				// keeps the icon's aspect ratio inside the square
				if (w > h) {
					dh = inner * h / w;
				} else if (h > w) {
					dw = inner * w / h;
				}
			}
			int left = (size - dw) / 2;
			int top = (size - dh) / 2;
			icon.setBounds(left, top, left + dw, top + dh);
			icon.draw(canvas);
			icon.setBounds(old);
		}
		if (shade != null) {
			shade.setBounds(0, 0, size, size);
			shade.draw(canvas);
		}
		BitmapDrawable d = new BitmapDrawable(null, bitmap);
		d.setBounds(0, 0, size, size);
		return d;
	}

	public static void setWallpaper(Context context, Bitmap bitmap) {
		try {
			WallpaperManager.getInstance(context).setBitmap(bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Writes the bitmap as a JPEG to path, making its directory if needed. */
	public static void saveImageToStorage(Bitmap bitmap, String path) {
		File file = new File(path);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Lets the user pick an image from the gallery and crop it to the screen's proportions; the
	 * result comes with requestCode, the cropped bitmap as its "data" extra.
	 */
	public static void startImagePicker(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startScreenCrop(activity, intent, true, requestCode);
	}

	/** Asks for a crop to the screen's proportions and size, with or without the bitmap as "data". */
	private static void startScreenCrop(Activity activity, Intent intent, boolean returnData, int requestCode) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", dm.widthPixels);
		intent.putExtra("aspectY", dm.heightPixels);
		intent.putExtra("outputX", dm.widthPixels);
		intent.putExtra("outputY", dm.heightPixels);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", returnData);
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/** Crops srcPath to the screen's proportions into dstPath; the result comes with requestCode. */
	public static void startImageCrop(Activity activity, String srcPath, String dstPath, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(Uri.fromFile(new File(srcPath)), "image/*");
		intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(dstPath)));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startScreenCrop(activity, intent, false, requestCode);
	}

	public static void startActivity(Context context, Class<?> cls) {
		Intent intent = new Intent(context, cls);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static void startActivity(Context context, String pkg, String cls) {
		startActivity(context, new ComponentName(pkg, cls));
	}

	/** Starts the activity; false if it can't be started (e.g. an app without a screen). */
	public static boolean startActivity(Context context, ComponentName component) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(component);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		if (!checkActivityExist(context.getPackageManager(), component)) {
			// the running app's package may launch from another activity
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(component.getPackageName());
			if (launch == null) {
				return false;
			}
			intent = launch;
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		} catch (SecurityException e) {
			return false;
		}
	}

	public static boolean checkPackageExist(Context context, String packageName) {
		return MyLauncherSettings.checkApkExist(context, packageName);
	}

	public static boolean checkActivityExist(PackageManager pm, ComponentName component) {
		if (component == null) {
			return false;
		}
		try {
			return pm.getActivityInfo(component, 0) != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isSystemApp(PackageManager pm, String packageName) {
		try {
			android.content.pm.ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
			return (info.flags & (android.content.pm.ApplicationInfo.FLAG_SYSTEM
					| android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isSdcardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Asks the system to uninstall the package. */
	public static void uninstallPackage(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/** Detaches the view from its parent. */
	public static void removeView(View view) {
		ViewParent parent = view.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(view);
		}
	}

	/** A short message to the user. */
	public static void showNotification(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sets a (private) field of target or of a superclass by reflection; a number is converted to
	 * the field's type.
	 */
	public static void setClassField(Object target, String fieldName, Object value) {
		Class<?> cls = target.getClass();
		while (cls != null) {
			try {
				Field field = cls.getDeclaredField(fieldName);
				field.setAccessible(true);
				Class<?> type = field.getType();
				if (value instanceof Number) {
					Number n = (Number) value;
					if (type == float.class) {
						field.setFloat(target, n.floatValue());
					} else if (type == int.class) {
						field.setInt(target, n.intValue());
					} else if (type == long.class) {
						field.setLong(target, n.longValue());
					} else if (type == double.class) {
						field.setDouble(target, n.doubleValue());
					} else {
						field.set(target, value);
					}
				} else {
					field.set(target, value);
				}
				return;
			} catch (NoSuchFieldException e) {
				cls = cls.getSuperclass();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				return;
			}
		}
	}
}
