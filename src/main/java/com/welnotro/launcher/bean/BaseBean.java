/*
 * Base for launcher beans that react to codes from the static Messager bus. Each instance
 * registers its receiver at construction and filters codes 0, 1, 2, 3 and 10. The receiver routes
 * these codes to the onCreate, onDestroy, onPause, onResume and onThemeChanged hooks. Any other
 * code a subclass adds with addMessageFilter is passed to handleMessage. init stores the launcher,
 * its drag layer and its inflater for subclasses.
 */
package com.welnotro.launcher.bean;

import android.view.LayoutInflater;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;
import com.welnotro.launcher.common.message.Message;
import com.welnotro.launcher.common.message.MessageReceiver;
import com.welnotro.launcher.common.message.Messager;
import com.welnotro.launcher.view.DragController;

abstract public class BaseBean {
	
	protected Launcher mLauncher;
	protected DragController mDragController;
	protected LayoutInflater mInflater;
	
	protected BaseBean() {
		// Field initializers run before the constructor body, so mMessageReceiver is already built
		// when it is registered here.
		Messager.addMessageReceiver(mMessageReceiver);
		addMessageFilter(0);
		addMessageFilter(1);
		addMessageFilter(3);
		addMessageFilter(2);
		addMessageFilter(10);
	}
	
	
	public void init(Launcher launcher) {
		mLauncher = launcher;
		// Assumes the launcher's layout is already set and that its drag_layer view implements
		// DragController.
		mDragController = (DragController) launcher.findViewById(R.id.drag_layer);
		mInflater = launcher.getLayoutInflater();
	}
	
	
	protected boolean handleMessage(Message msg) {
		return false;
	}
	
	protected void addMessageFilter(int what) {
		mMessageReceiver.addMessageFilter(what);
	}

	protected void sendEmptyMessage(int what) {
		Messager.sendEmptyMessage(what);
	}
	
	protected void sendMessage(Message msg) {
		Messager.sendMessage(msg);
	}

	private MessageReceiver mMessageReceiver = new MessageReceiver() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				onCreate(msg);
				break;
			case 3:
				onResume(msg);
				break;
			case 2:
				onPause(msg);
				break;
			case 1:
				onDestroy(msg);
				break;
			case 10:
				onThemeChanged(msg);
				break;
			default:
				return BaseBean.this.handleMessage(msg);
			}
			// Lifecycle codes always report false after their hook runs.
			return false;
		}
		
	};
	
	public Launcher getLauncher () {
		return mLauncher;
	}
	
	protected void onCreate(Message msg) {
		
	}
	
	protected void onResume(Message msg) {
		
	}
	
	protected void onPause(Message msg) {
		
	}
	
	protected void onDestroy(Message msg) {
		
	}
	
	protected void onThemeChanged(Message msg) {
		
	}
}
