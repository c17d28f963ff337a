/*
 * Read-only reply holding a status and the statId string.
 */
package com.welnotro.store.model;

public class StartID {

	private int status;
	private String statId;

	public int getStatus() {
		return status;
	}

	public String getStatId() {
		return statId;
	}
}
