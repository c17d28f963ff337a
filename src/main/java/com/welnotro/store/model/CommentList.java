/*
 * One page of comments plus the total count. The list starts empty rather than null.
 */
package com.welnotro.store.model;

import java.util.ArrayList;
import java.util.List;

public class CommentList {

	private int total;
	public List<Comment> list = new ArrayList<Comment>();

	public int getTotal() {
		return total;
	}
}
