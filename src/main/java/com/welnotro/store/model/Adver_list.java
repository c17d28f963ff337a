/*
 * Read-only ad entry with a small picture address, a link and text, filled from outside since it
 * has no setters.
 */
package com.welnotro.store.model;

/**
 * 一条广告
 */
public class Adver_list {

	private String small_pic;
	private String link;
	private String info;

	public String getSmall_pic() {
		return small_pic;
	}

	public String getLink() {
		return link;
	}

	public String getInfo() {
		return info;
	}
}
