/*
 * Holds one downloadURL read from a reply.
 */
package com.welnotro.store.model;

public class UrlBack {

	public String downloadURL;
}
