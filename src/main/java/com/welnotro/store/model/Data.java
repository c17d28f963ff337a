/*
 * Read-only news item with a link, publish time text, title and body, listed by Sina.
 */
package com.welnotro.store.model;

public class Data {

	private String url;
	private String pubtime;
	private String title;
	private String content;

	public String getUrl() {
		return url;
	}

	public String getPubtime() {
		return pubtime;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}
}
