/*
 * Takes over the process's default uncaught-exception handler, keeping the previous one to forward
 * each crash to. A crash bumps a stored crash count on a helper thread while the crashing thread
 * waits. When the settings helper reports too many crashes, the launcher's preference, theme and
 * database files are deleted. resetCrashCountAfter clears the count after a delay unless this
 * process has crashed. init must run first, since both paths use the context and handler it
 * stores.
 */
package com.welnotro.launcher;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import com.welnotro.launcher.config.AlmostNexusSettingsHelper;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String NAMESPACE = "com.welnotro.launcher";
	private static CrashHandler sInstance;
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;
	/**
	 * Set on a crash and never cleared; the delayed reset thread reads it.
	 */
	private boolean mHashCrashed;
	
	public static CrashHandler getInstance() {
		if(sInstance == null) {
			sInstance = new CrashHandler();
		}
		
		return sInstance;
	}
	
	private CrashHandler() { }
	
	public void init(Context context) {
		mContext = context;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		// Set first so that a resetCrashCountAfter thread waking later skips clearing the count.
		mHashCrashed = true;
		
		final CountDownLatch resetDone = new CountDownLatch(1);
		new Thread(new Runnable() {
			public void run() {
				// Toast needs a Looper on the thread that shows it.
				Looper.prepare();
				try {
					resetLauncherIfNeed();
				} finally {
					// Counted down in finally so that a throwing reset still releases the waiting
					// crashing thread.
					resetDone.countDown();
				}
				Looper.loop();
			}
		}).start();
		
		ex.printStackTrace();
		try {
			resetDone.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Passing the crash on usually ends the process. The crash is only passed on once the
		// reset thread has finished its bookkeeping.
		mDefaultHandler.uncaughtException(thread, ex);
	}
	
	private void resetLauncherIfNeed() {
		AlmostNexusSettingsHelper.addCrashCount(mContext);
		
		if(AlmostNexusSettingsHelper.needResetLauncher(mContext)) {
			Toast.makeText(mContext, "真抱歉，程序出现连续错误，正在恢复到初始状态。", Toast.LENGTH_SHORT).show();
			
			// These paths are under this package's data directory. They must match the
			// preference, theme and database file names used elsewhere.
			File preferencesFile = new File(mContext.getApplicationInfo().dataDir + "/shared_prefs/launcher.preferences.almostnexus.xml");
			File dbFile = mContext.getDatabasePath("launcher.db");
			File themeFile = new File(mContext.getApplicationInfo().dataDir + "/shared_prefs/theme_config.xml");
			if (preferencesFile.exists()) {
				preferencesFile.delete();
			}
			if (themeFile.exists()) {
				themeFile.delete();
			}
			if (dbFile.exists()) {
				dbFile.delete();
			}
		}
	}
	
	/**
	 * time is in milliseconds; for example, 10000 clears the count only if the process runs 10 s
	 * without crashing.
	 */
	public void resetCrashCountAfter(final long time) {
		new Thread(new Runnable() {
			public void run() {
				
				try{
					Thread.sleep(time);
				}catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if(!mHashCrashed) {
					AlmostNexusSettingsHelper.resetCrashCount(mContext);
				}
			}
		}).start();
	}
}
