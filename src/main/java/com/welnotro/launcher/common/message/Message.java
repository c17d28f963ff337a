/*
 * Messages carry a what code, two int arguments, a sender and a tag, and can only be built through
 * obtainMessage.
 */
package com.welnotro.launcher.common.message;

public class Message {
	private static int sNo = 0;
	/**
	 * Each message is numbered from sNo while sLock is held, because the private constructor runs
	 * only inside obtainMessage; resetNo starts the numbering again at 0.
	 */
	public int no = sNo++;
	public int what;
	public int arg0;
	public int arg1;
	public MessageReceiver sender;
	public Object tag;
	

	private static final Object sLock = new Object();
	
	public static Message obtainMessage(int what){
		synchronized (sLock) {
			Message msg = new Message(); 
			msg.what = what;
			return msg;
		}
	}
	
	public static synchronized void resetNo(){
		synchronized (sLock) {
			sNo = 0;
		}
	}
	
	private Message(){
	}
}
