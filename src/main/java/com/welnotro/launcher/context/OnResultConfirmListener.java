package com.welnotro.launcher.context;

import com.welnotro.launcher.model.ItemInfo;

import java.util.ArrayList;

/**
 * Monitor of the <b><i>onResultConfirm</i></b> If the result items callback
 * should implement the onResultConfirm to the operation on the result data.
 * 
 * @see LeaveAppList
 * 
 */
public interface OnResultConfirmListener
{
	/**
	 * Called only on confirm, with the checked items in list order. The list may be empty.
	 */
	public void onResultConfirm(ArrayList<ItemInfo> itemInfos);
}
