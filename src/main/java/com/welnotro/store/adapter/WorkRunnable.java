/*
 * Runnable task that can also be asked to stop through cancel.
 */
package com.welnotro.store.adapter;

public interface WorkRunnable extends Runnable {
	
	void cancel();
}
