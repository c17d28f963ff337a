/*
 * Wraps the list of news items, which is null when the reply has none.
 */
package com.welnotro.store.model;

import java.util.List;

/**
 * 每日推荐读取的新闻
 */
public class Sina {

	private List<Data> data;

	public List<Data> getData() {
		return data;
	}
}
