/*
 * One topic with its id, name, icon address and subTotal count.
 */
package com.welnotro.store.model;

/**
 * 专题
 */
public class Zhuanti {

	public int resourceId;
	public String name;
	public String iconUrl;
	public int subTotal;
}
