/*
 * Read-only holder for the server's ispay text, which is compared against "T".
 */
package com.welnotro.store.model;

/**
 * 是否已购买: "T"为已购买
 */
public class isPay {

	private String ispay;

	public String getIspay() {
		return ispay;
	}
}
