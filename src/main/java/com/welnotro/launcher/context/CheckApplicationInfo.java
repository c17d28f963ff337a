/*
 * Pairs an item with its checked flag for the picker lists. equals and hashCode compare both
 * fields, so the same item checked and unchecked are unequal.
 */
package com.welnotro.launcher.context;

import com.welnotro.launcher.model.ItemInfo;

public class CheckApplicationInfo {
	
	ItemInfo itemInfo;
	
	boolean checked;
	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (checked ? 1231 : 1237);
		result = prime * result + ((itemInfo == null) ? 0 : itemInfo.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CheckApplicationInfo other = (CheckApplicationInfo) obj;
		if (checked != other.checked)
			return false;
		if (itemInfo == null) {
			if (other.itemInfo != null)
				return false;
		} else if (!itemInfo.equals(other.itemInfo))
			return false;
		return true;
	}
	
	
}
