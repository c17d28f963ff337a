/*
 * Read-only comment entry with a user name, a time text and a message, as shown by CommentAdapter.
 */
package com.welnotro.store.model;

public class Comment {

	private String userName;
	private String createTime;
	private String message;

	public String getUserName() {
		return userName;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getMessage() {
		return message;
	}
}
