/*
 * Abstract base for the tab pages: each one reports becoming visible or hidden, opens and closes
 * its own menu, and hands out its Drawer.
 */
package com.welnotro.launcher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.welnotro.launcher.Launcher;

/**
 * 功能表里"所有程序"、"最近打开"、"正在运行"三个标签页的共同基类：每页持有一个抽屉，
 * 切换可见时得到通知，并可以有自己的菜单。
 */
public abstract class TabLayout extends LinearLayout {

	/**
	 * Null until setLauncher is called, so subclasses cannot use it in their constructors.
	 */
	protected Launcher mLauncher;

	public TabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLauncher(Launcher launcher) {
		mLauncher = launcher;
	}

	/**
	 * 本页成为或不再是当前标签页
	 */
	public abstract void onVisibilityChanged(boolean visible);

	/**
	 * 打开或关闭本页菜单
	 */
	public abstract void onShowOrHideMenu();

	public abstract void closeMenu();

	public abstract Drawer getDrawer();
}
