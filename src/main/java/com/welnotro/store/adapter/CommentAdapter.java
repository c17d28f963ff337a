/*
 * Feeds a list with one row per Comment from the list given at construction, filling the user
 * name, time and message views of R.layout.list_item. The adapter keeps the caller's list itself,
 * so changes to it appear only after the owner calls notifyDataSetChanged.
 */
package com.welnotro.store.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnotro.launcher.R;
import com.welnotro.store.model.Comment;

import java.util.ArrayList;

/**
 * 评论列表
 */
public class CommentAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Comment> comments;

	public CommentAdapter(Context context, ArrayList<Comment> comments) {
		this.context = context;
		this.comments = comments;
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so an id shifts when comments are inserted or removed ahead of
		// it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, and all three texts are overwritten below, so no
		// earlier comment shows through.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item, null);
		}
		Comment c = comments.get(position);
		((TextView) convertView.findViewById(R.id.user_name)).setText(c.getUserName());
		((TextView) convertView.findViewById(R.id.time)).setText(c.getCreateTime());
		((TextView) convertView.findViewById(R.id.content)).setText(c.getMessage());
		return convertView;
	}
}
