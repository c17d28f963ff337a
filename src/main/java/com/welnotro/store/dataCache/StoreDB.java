/*
 * Keeps a local SQLite record of store downloads (id, file name, package name, category) so a
 * resource can be found again by package or file name. Each call opens its own helper on the
 * application context and closes it before returning, so no connection is held between calls.
 * addResource writes a row. Both lookups go through query, which maps the matching rows back into
 * Resource objects.
 */
package com.welnotro.store.dataCache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welnotro.store.model.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * 从商店下载过的资源, 用于按包名或文件名找回资源
 */
public class StoreDB {

	private static final String TABLE = "resources";

	static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, "store.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// resourceId is the primary key, so each resource has at most one row.
			db.execSQL("CREATE TABLE " + TABLE + " (resourceId INTEGER PRIMARY KEY, resourceName TEXT, packageName TEXT, classOne INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/** 记下一个下载完的资源 */
	public void addResource(Context context, Resource resource) {
		ContentValues values = new ContentValues();
		values.put("resourceId", resource.resourceId);
		values.put("resourceName", resource.resourceName);
		values.put("packageName", resource.packageName);
		values.put("classOne", resource.classOne);
		Helper helper = new Helper(context.getApplicationContext());
		try {
			// CONFLICT_REPLACE overwrites an existing row with the same resourceId. For example,
			// downloading resource 7 twice leaves a single row holding the newest names.
			helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} finally {
			helper.close();
		}
	}

	/** 包名为packageName的资源 */
	public List<Resource> getInstallResources(Context context, String packageName) {
		return query(context, "packageName", packageName);
	}

	/** 文件名为resourceName的资源 */
	public List<Resource> getDownloadResources(Context context, String resourceName) {
		return query(context, "resourceName", resourceName);
	}

	private List<Resource> query(Context context, String column, String value) {
		List<Resource> list = new ArrayList<Resource>();
		Helper helper = new Helper(context.getApplicationContext());
		try {
			// The column name is concatenated into the SQL and only ever comes from the two fixed
			// names above, while the value is bound as an argument. String.valueOf turns a null
			// value into the text "null", which then matches only that literal text.
			Cursor c = helper.getReadableDatabase().query(TABLE, null, column + "=?",
					new String[] { String.valueOf(value) }, null, null, null);
			while (c.moveToNext()) {
				Resource r = new Resource();
				r.resourceId = c.getInt(c.getColumnIndexOrThrow("resourceId"));
				r.resourceName = c.getString(c.getColumnIndexOrThrow("resourceName"));
				r.packageName = c.getString(c.getColumnIndexOrThrow("packageName"));
				r.classOne = c.getInt(c.getColumnIndexOrThrow("classOne"));
				list.add(r);
			}
			c.close();
		} finally {
			helper.close();
		}
		// The result is an empty list, never null, when nothing matches.
		return list;
	}
}
