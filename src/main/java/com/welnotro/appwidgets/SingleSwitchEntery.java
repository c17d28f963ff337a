/*
 * Holds a drawable resource id and a text label as a simple pair with getters and setters.
 */
package com.welnotro.appwidgets;

public class SingleSwitchEntery {
	private int ic_img;
	private String ic_tv;
	public int getIc_img() {
		return ic_img;
	}
	public void setIc_img(int ic_img) {
		this.ic_img = ic_img;
	}
	public String getIc_tv() {
		return ic_tv;
	}
	public void setIc_tv(String ic_tv) {
		this.ic_tv = ic_tv;
	}


}
