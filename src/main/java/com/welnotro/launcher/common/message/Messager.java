/*
 * Messager is a static publish-subscribe hub. Receivers register in one shared list, and each sent
 * message is posted to the handler chosen by init, then delivered on that handler's thread.
 * Delivery orders receivers by their priority for the message's what code, lowest first, and stops
 * at the first receiver whose handleMessage returns true. init must run before any send, because
 * sHandler is null until then.
 */
package com.welnotro.launcher.common.message;

import android.os.Handler;
import android.os.Looper;

import com.welnotro.launcher.common.AsyncHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Messager {


	private static final List<MessageReceiver> sReceiverList = new ArrayList<MessageReceiver>();
	private static Handler sHandler;
	/**
	 * Sorts in ascending per-code priority, so a receiver filtered at 0 runs before one filtered
	 * at 5.
	 */
	private static final class MyComparator implements Comparator<MessageReceiver> {
		private final int what;

		public MyComparator(int what) {
			this.what = what;
		}

		@Override
		public int compare(MessageReceiver l, MessageReceiver r) {
			
			return l.getMessagePriority(what) - r.getMessagePriority(what);
		}
	}
	
	private static class WorkRunnable implements Runnable{
		private Message msg;
		public WorkRunnable(Message msg) {
			this.msg = msg;
		}
		@Override
		public void run() {
			final int what = msg.what;
			List<MessageReceiver> receivers;
			synchronized (Messager.class) {
				Collections.sort(sReceiverList, new MyComparator(what));
				// Dispatch walks a copy, so handlers can add or remove receivers without changing
				// the list being iterated.
				receivers = new ArrayList<MessageReceiver>(sReceiverList);
			}
			List<MessageReceiver> removes = new ArrayList<MessageReceiver>();
			for(MessageReceiver receiver:receivers){
				        if(!receiver.acceptMessage(what)){
							continue;
						}
						
						// Run-once receivers are collected first and removed from the shared
						// list after the loop.
						if(receiver.isRunOnce()){
							// The receiver is marked before it handles the message, so a run-once
							// receiver is removed whatever handleMessage returns.
							removes.add(receiver);
						}
						boolean res = receiver.handleMessage(msg);
						// True means the message is consumed, and receivers later in the order
						// never see it.
						if(res){
							break;
						}
			}
			synchronized (Messager.class) {
				for(MessageReceiver receiver:removes){
					sReceiverList.remove(receiver);
				}
			}
		
		}
		
	}
	
	public static void init(boolean async){
		if(async){
			sHandler = new AsyncHandler();
		}else{
			sHandler = new Handler(Looper.getMainLooper());
		}
	}
	public static synchronized void addMessageReceiver(MessageReceiver receiver){
		if(!sReceiverList.contains(receiver)){
			sReceiverList.add(receiver);
		}
	}
	
	/**
	 * Like add, removal is synchronized with the lists used in dispatch.
	 */
	public static synchronized void removeMessageReceiver(MessageReceiver receiver){
		sReceiverList.remove(receiver);
	}
	
	public static synchronized void removeMessageReceiver(int id){
		List<MessageReceiver> list = sReceiverList;
		for(MessageReceiver r:list){
			if(r.getId() == id){
				list.remove(r);
				// Breaking after the first match removes only one receiver with this id and stops
				// the iterator before it runs over the changed list.
				break;
			}
		}
	}
	
	public static void sendEmptyMessage(int what){
		sHandler.post(new WorkRunnable(Message.obtainMessage(what)));

	}
	
	public static void sendMessage(Message msg){
		sHandler.post(new WorkRunnable(msg));
		
	}
	
	
	public static void removeMessage(Message msg){
		
	}
	
	public static void removeMessage(int what){
		
	}
	public static void resetMessageNo(){
		Message.resetNo();
	}
	
}
