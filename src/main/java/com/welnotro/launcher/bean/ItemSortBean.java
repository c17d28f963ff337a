package com.welnotro.launcher.bean;

import android.content.Context;

import com.welnotro.launcher.config.AlmostNexusSettingsHelper;
import com.welnotro.launcher.model.ItemInfo;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * The app drawer's sort order, kept in the launcher preferences: 0 by name, 1 by install time
 * (oldest first), 2 by install time (newest first), 3 by usage (most used first).
 */
public class ItemSortBean {

	public static final int SORT_BY_NAME = 0;
	public static final int SORT_BY_TIME_ASC = 1;
	public static final int SORT_BY_TIME_DESC = 2;
	public static final int SORT_BY_USAGE = 3;

	private static final String KEY_SORT_TYPE = "drawer_sort_type";

	private static int sSortType = SORT_BY_NAME;

	/** Reads the stored order; the model calls it when it is made. */
	public static void init(Context context) {
		sSortType = context.getSharedPreferences(AlmostNexusSettingsHelper.PREFERENCES, Context.MODE_PRIVATE)
				.getInt(KEY_SORT_TYPE, SORT_BY_NAME);
	}

	public static int getCurrentSortType() {
		return sSortType;
	}

	public static void setSortType(Context context, int sortType) {
		sSortType = sortType;
		context.getSharedPreferences(AlmostNexusSettingsHelper.PREFERENCES, Context.MODE_PRIVATE).edit()
				.putInt(KEY_SORT_TYPE, sortType).commit();
	}

	/** Sorts the items in the current order; the sort is stable, so equal items keep their order. */
	public static void sort(ArrayList<? extends ItemInfo> items) {
		Collections.sort(items, getComparator(sSortType));
	}

	public static Comparator<ItemInfo> getComparator(int sortType) {
		switch (sortType) {
		case SORT_BY_TIME_ASC:
			return new Comparator<ItemInfo>() {
				public int compare(ItemInfo a, ItemInfo b) {
					return a.createTime < b.createTime ? -1 : (a.createTime == b.createTime ? 0 : 1);
				}
			};
		case SORT_BY_TIME_DESC:
			return new Comparator<ItemInfo>() {
				public int compare(ItemInfo a, ItemInfo b) {
					return a.createTime > b.createTime ? -1 : (a.createTime == b.createTime ? 0 : 1);
				}
			};
		case SORT_BY_USAGE:
			return new Comparator<ItemInfo>() {
				public int compare(ItemInfo a, ItemInfo b) {
					return b.usage - a.usage;
				}
			};
		case SORT_BY_NAME:
		default:
			final Collator collator = Collator.getInstance(Locale.CHINA);
			return new Comparator<ItemInfo>() {
				public int compare(ItemInfo a, ItemInfo b) {
					CharSequence ta = a.getTitle();
					CharSequence tb = b.getTitle();
					return collator.compare(ta != null ? ta.toString() : "", tb != null ? tb.toString() : "");
				}
			};
		}
	}
}
