/*
 * Holds a status plus the latest version's number, download address and description.
 */
package com.welnotro.store.model;

/**
 * 桌面的更新检查结果
 */
public class UpdataList {

	public int status;
	public Latest latest;

	public static class Latest {
		public String version;
		public String downloadUrl;
		public String description;
	}
}
