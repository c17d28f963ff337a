/*
 * Holds a reply status and its pushed items. The list starts empty, so callers can iterate without
 * a null check. Each Item exposes its id, type code, title and message through getters only.
 */
package com.welnotro.store.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务器的回复状态和推送消息(type "1"新主题, "3"新专题)
 */
public class MessageList {

	public int status;
	public List<Item> list = new ArrayList<Item>();

	public int getStatus() {
		return status;
	}

	public static class Item {
		private int id;
		private String type;
		private String title;
		private String message;

		public int getId() {
			return id;
		}

		public String getType() {
			return type;
		}

		public String getTitle() {
			return title;
		}

		public String getMessage() {
			return message;
		}
	}
}
