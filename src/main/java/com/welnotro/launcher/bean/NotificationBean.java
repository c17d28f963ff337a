package com.welnotro.launcher.bean;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.welnotro.launcher.R;

/**
 * The counts shown as badges on the dialer and messaging icons: missed calls not yet seen and
 * unread messages, read from the call log and the message store.
 */
public class NotificationBean {

	private static final Uri CALLS = Uri.parse("content://call_log/calls");
	private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");
	private static final Uri MMS_INBOX = Uri.parse("content://mms/inbox");
	/** CallLog.Calls.MISSED_TYPE */
	private static final int MISSED_TYPE = 3;

	private static NotificationBean sInstance;
	private Context mContext;

	public static synchronized NotificationBean getInstance() {
		if (sInstance == null) {
			sInstance = new NotificationBean();
		}
		return sInstance;
	}

	private NotificationBean() {
	}

	public void init(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * The badges show only once the launcher has started the counts and the build enables them.
	 */
	public boolean getNotificationsEnabled() {
		return mContext != null && mContext.getResources().getBoolean(R.bool.config_notif_receiver);
	}

	public int getMissedCallCount() {
		return count(CALLS, "type = ? AND new = ?", new String[] { String.valueOf(MISSED_TYPE), "1" });
	}

	public int getNewMmsCount() {
		return count(SMS_INBOX, "read = ?", new String[] { "0" })
				+ count(MMS_INBOX, "read = ?", new String[] { "0" });
	}

	private int count(Uri uri, String selection, String[] args) {
		if (mContext == null) {
			return 0;
		}
		Cursor c = null;
		try {
			c = mContext.getContentResolver().query(uri, new String[] { "_id" }, selection, args, null);
			return c != null ? c.getCount() : 0;
		} catch (RuntimeException e) {
			// no call log or message store here, or no permission to read it
			return 0;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
