/*
 * Holds four strings in two body/time pairs (gbody with gtime, rebody with retime), exposed both
 * as public fields and through getters and setters, with no checks, so any value including null is
 * kept.
 */
package com.welnotro.store.model;

public class SuggestBody {
	
	public String gbody;
	public String gtime;
	public String rebody;
	public String retime;
	
	public SuggestBody(){}
	public String getGbody() {
		return gbody;
	}
	public void setGbody(String gbody) {
		this.gbody = gbody;
	}
	public String getGtime() {
		return gtime;
	}
	public void setGtime(String gtime) {
		this.gtime = gtime;
	}
	public String getRebody() {
		return rebody;
	}
	public void setRebody(String rebody) {
		this.rebody = rebody;
	}
	public String getRetime() {
		return retime;
	}
	public void setRetime(String retime) {
		this.retime = retime;
	}
	
	
	
	

}
