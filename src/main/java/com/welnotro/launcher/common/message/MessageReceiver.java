/*
 * Receivers declare which what codes they accept, each with its own priority, and subclasses
 * handle delivered messages in handleMessage. The run-once flag tells the dispatcher to drop the
 * receiver after one delivery.
 */
package com.welnotro.launcher.common.message;

import android.os.SystemClock;

import java.util.HashMap;

public abstract class MessageReceiver {
	private HashMap<Integer, Integer> mAcceptMap = new HashMap<Integer, Integer>();
	private int mId;
	private int mPriority;
	private boolean mRunOnce;
	private static volatile int sCount = 0;
	public MessageReceiver() {
		// The default id is the calling thread's CPU time in milliseconds, cast to int.
		this((int)SystemClock.currentThreadTimeMillis());
	}
	public MessageReceiver(int id) {
		// The default priority is 10 plus the count of receivers not yet finalized, since finalize
		// decrements the count.
		mPriority = sCount+10;
		sCount++;
		this.mId = id;
	}
	@Override
	protected void finalize() throws Throwable {
		sCount--;
		super.finalize();
	}
	public MessageReceiver setRunOnce(boolean runOnce) {
		mRunOnce = runOnce;
		return this;
	}
	
	public boolean isRunOnce(){
		return mRunOnce;
	}
	public MessageReceiver addMessageFilter(int what){
		if(mAcceptMap.containsKey(what)){
			mAcceptMap.remove(what);
		}
		mAcceptMap.put(what, 0);
		return this;
	}
	
	/**
	 * Adding a code again replaces its old priority; the one-argument form stores 0.
	 */
	public MessageReceiver addMessageFilter(int what,int priority){
		if(mAcceptMap.containsKey(what)){
			mAcceptMap.remove(what);
		}
		mAcceptMap.put(what, priority);
		return this;
	}
	
	public void removeWhatFilter(int what){
		mAcceptMap.remove(what);
	}
	
	
	public boolean acceptMessage(int what){
		return mAcceptMap.containsKey(what);
	}
	/**
	 * Codes that are not filtered give -1, which sorts such receivers first in the dispatcher's
	 * ascending order, where they are then skipped.
	 */
	public int getMessagePriority(int what){
		Integer priorityInt = mAcceptMap.get(what);
		return priorityInt!=null?priorityInt:-1;
	}
	

	public void setPriority(int priority){
		this.mPriority = priority;
	}
	
	public int getPriority(){
		return mPriority;
	}
	
	public int getId(){
		return mId;
	}
	public abstract boolean handleMessage(Message msg);
}
