/*
 * Holds a lookup from app component names to icon resource names. It is used to recognise dialer
 * and messaging intents and to find an installed component for a given icon name. init must run
 * first. When the preferences file has entries, init loads the map from there. Otherwise it parses
 * the bundled appfilter XML and saves the result on a background thread, so later starts read the
 * cached copy. parseAppMap is a separate static reader that returns a new map for an XML asset and
 * does not touch the singleton.
 */
package com.welnotro.launcher.bean;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import com.welnotro.launcher.R;
import com.welnotro.launcher.common.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppsMap {
    /**
     * These URI strings are compared with intent.toUri(0) for intents that carry no component.
     */
    public static final String INTENT_DIALER = "#Intent;action=android.intent.action.DIAL;launchFlags=0x10100000;end";
    public static final String INTENT_SMS = "#Intent;action=android.intent.action.MAIN;type=vnd.android-dir/mms-sms;launchFlags=0x10100000;end";
    public static final String INTENT_CONTACTS = "content://com.android.contacts/contacts#Intent;action=android.intent.action.VIEW;launchFlags=0x10100000;end";
    public static final String INTENT_BROWSER = "#Intent;component=com.welnotro.launcher/mivania.baoruan.dh.dhActivity;launchFlags=0x10100000;end";
    private static final String SHARE_PER = "appsmap2";
    private final static String TAG_APPMAP = "app_map";
    private final static String TAG_APP = "app";
    private final static String TAG_COMPONENT = "component";
    private final static String TAG_DRAWABLE = "drawable";
    private final static String TAG_CLASSNAME = "className";
    private final static String TAG_NAME = "name";
    private final static String TAG_PACKAGENAME = "packageName";
    private final static String TAG_ITEM = "item";
	private static AppsMap sInstance;
	private PackageManager mPackageManager;

	/**
	 * Created on first call; later calls return the same instance.
	 */
	public static AppsMap getInstance() {
		if (sInstance == null) {
			sInstance = new AppsMap();
		}
		return sInstance;
	}

	private AppsMap() {
	}



    /**
     * Stays null until init runs. Until then getAppIcon and getAppComponentName throw, and
     * isDialApp and isMmsApp fall back to false through their catch.
     */
    private HashMap<ComponentName, String> mAppIconMap;

	public final void init(Context context) {
		mPackageManager = context.getPackageManager();
		// An empty preferences file, as on first run, triggers parsing the XML and writing the
		// cache.
		if (!checkSpExist(context)) {
			loadAppsMapFromFile(context);
		} else {
			loadAppsMapFromSp(context);
		}
	}

	private boolean checkSpExist(Context context) {
		SharedPreferences sp = context.getSharedPreferences(SHARE_PER, 0);
		return !sp.getAll().isEmpty();
	}

    public static HashMap<ComponentName, String> parseAppMap(Context context, String file) {
		try {
			// On an IO or parse error the stack trace is printed and null is returned, so callers
			// must handle null.
			XmlResourceParser xpp = context.getAssets().openXmlResourceParser(file);
			HashMap<ComponentName, String> map = new HashMap<ComponentName, String>();
			for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String name = xpp.getName();
				if (name.equals(TAG_ITEM)) {
					// unflattenFromString returns null for a string without a slash, and HashMap
					// accepts that null key. A component listed twice keeps the drawable of its
					// last item.
					ComponentName cn = ComponentName.unflattenFromString(xpp.getAttributeValue(null, TAG_COMPONENT));
					String drawable = xpp.getAttributeValue(null, TAG_DRAWABLE);
					map.put(cn, drawable);
				}
			}
			return map;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void loadAppsMapFromFile(Context context) {
		HashMap<String, ArrayList<ComponentName>> tempHashMap = new HashMap<String, ArrayList<ComponentName>>();
		// get the prepopulated list of components for each resource type from
		// appfilter.xml
		HashMap<ComponentName, String> appMap = new HashMap<ComponentName, String>();

		try {
			XmlResourceParser parser = context.getResources().getXml(R.xml.appfilter);
			int eventType = parser.getEventType();
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlResourceParser.START_TAG:
					String tag = parser.getName();
					if (TAG_ITEM.equals(tag)) {
						String componentName = parser.getAttributeValue(null, TAG_COMPONENT);
						String iconName = parser.getAttributeValue(null, TAG_DRAWABLE);
						ArrayList<ComponentName> itemList = tempHashMap.get(iconName);
						if (itemList == null) {
							itemList = new ArrayList<ComponentName>();
							tempHashMap.put(iconName, itemList);
						}
						ComponentName cn = ComponentName.unflattenFromString(componentName);
						itemList.add(cn);
						appMap.put(cn, iconName);
					}
					break;
				}
				eventType = parser.next();
			}

		} catch (Exception xppe) {
			// Any exception ends parsing but keeps the entries read so far, and that partial map
			// is still installed and saved.
			xppe.printStackTrace();
		}

		// The field is set before saving starts, so lookups work at once while the background
		// write is still running.
		mAppIconMap = appMap;
		saveAppsMap(context, appMap);
	}

    private void loadAppsMapFromSp (Context context) {
		HashMap<ComponentName, String> appMap = new HashMap<ComponentName, String>();
		SharedPreferences sp = context.getSharedPreferences(SHARE_PER, 0);
		Map<String, ?> maps = sp.getAll();
		Set<String> key = maps.keySet();
		Iterator<String> iterator = key.iterator();
		while(iterator.hasNext()){
			String comp = iterator.next();
			ComponentName cName = ComponentName.unflattenFromString(comp);
			// The cast holds because saveAppsMap writes only string values to this file.
			appMap.put(cName, (String)maps.get(comp));
		}
		mAppIconMap = appMap;
	}

	private void saveAppsMap(final Context context, final HashMap<ComponentName, String> map) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Context ct = context;
				 // 取得Editor对象

				SharedPreferences sp = ct.getSharedPreferences(SHARE_PER, 0);
				SharedPreferences.Editor editor = sp.edit();
				// Clearing first makes the stored keys mirror the map exactly, with no entries
				// left over from an earlier save.
				editor.clear();
				Set<ComponentName> key = map.keySet();
				Iterator<ComponentName> iterator = key.iterator();
				while (iterator.hasNext()) {
					ComponentName cName = iterator.next();
					editor.putString(cName.flattenToString(), map.get(cName));
				}
				// commit writes synchronously, which is acceptable here because this runs off the
				// caller's thread.
				editor.commit();
			}

		});
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/**
	 * With a component, returns true only when the map's icon name is app_dialer. Without one, the
	 * intent's URI form must equal INTENT_DIALER exactly. Any exception, such as from a null
	 * intent, gives false.
	 */
	public boolean isDialApp(Intent intent) {
		try {
			ComponentName cName = intent.getComponent();
			if (cName != null)
			{
				String iconName = getAppIcon(cName);
				if (iconName != null && "app_dialer".equals(iconName)) {
					return true;
				}
			}
			else return INTENT_DIALER.equals(intent.toUri(0));
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Same test as isDialApp, but against the icon name app_mms and INTENT_SMS.
	 */
	public boolean isMmsApp(Intent intent) {
		try {
			ComponentName cName = intent.getComponent();
			if(cName != null)
			{
				String iconName = getAppIcon(cName);
				if (iconName != null && "app_mms".equals(iconName)) {
					return true;
				}
			}
			else return INTENT_SMS.equals(intent.toUri(0));
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Returns the first entry whose icon name matches and whose activity
	 * Utilities.checkActivityExist confirms, or null if none does. HashMap iteration order is
	 * unspecified, so when several installed components share a name, which one is returned is not
	 * fixed. A null appName throws.
	 */
	public ComponentName getAppComponentName(String appName) {
		ComponentName result = null;
		Set<Entry<ComponentName, String>> entrys = mAppIconMap.entrySet();
		PackageManager pm = mPackageManager;
		for (Entry<ComponentName, String> entry : entrys) {
			if (appName.equals(entry.getValue())) {
				if (Utilities.checkActivityExist(pm, entry.getKey())) {
					result = entry.getKey();
					break;
				}
			}
		}
		return result;
	}

	public String getAppIcon(ComponentName componentName) {
		// Returns null for components absent from the map.
		return mAppIconMap.get(componentName);
	}

}
