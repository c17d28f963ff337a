package com.welnotro.launcher.common.widget;

import android.widget.AdapterView;

/*
 * ListView第二个所监听器
 */
public interface SecondOnItemLongClickListener extends AdapterView.OnItemLongClickListener {

}
