/*
 * Lets callers mark an adapter's dragged item and toggle its edit display.
 */
package com.welnotro.launcher.adapter;

public interface DragAdapter {

	/**
	 * 设置拖动的ItemInfo
	 */
	void setDragInfo(Object dragInfo);
	
	/**
	 * 设置处于编辑显示
	 */
	void setInEdit(boolean inEdit);
}
