/*
 * Holds a status, a name, err_sg text, a total count, one Resource and a list of Zhuanti items,
 * each reachable as a public field or through its getter and setter.
 */
package com.welnotro.store.model;

import java.util.ArrayList;
import java.util.List;

public class ZhuantiList {

	
	public int status;
	public String name;
	public String err_sg;
	public int total;
	public Resource resourceDetail;
	public List<Zhuanti> list = new ArrayList<Zhuanti>();
	
	
	public ZhuantiList(){
		
	}


	/**
	 * getList and getRes both read the same list field, and setList and setRes both replace it, so
	 * a null passed to either leaves list null.
	 */
	public List<Zhuanti> getList() {
		return list;
	}


	public void setList(List<Zhuanti> list) {
		this.list = list;
	}


	public Resource getResourceDetail() {
		return resourceDetail;
	}


	public void setResourceDetail(Resource resourceDetail) {
		this.resourceDetail = resourceDetail;
	}


	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getErr_sg() {
		return err_sg;
	}
	public void setErr_sg(String err_sg) {
		this.err_sg = err_sg;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List<Zhuanti> getRes() {
		return list;
	}

	public void setRes(List<Zhuanti> res) {
		this.list = res;
	}

	/**
	 * Labels itself ResourceList and prints the list through the list's own toString.
	 */
	@Override
	public String toString() {
		return "ResourceList [status=" + status + ", name=" + name
				+ ", err_sg=" + err_sg + ", total=" + total + ", list=" + list
				+ ", resourceDetail=" + resourceDetail + "]";
	}
	

	

	



	}
