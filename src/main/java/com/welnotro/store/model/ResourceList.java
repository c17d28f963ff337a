package com.welnotro.store.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply wrapper with a status, a name, err_sg, a total count, and either a page of resources or
 * one resourceDetail. The list starts empty.
 */
public class ResourceList {

	public int status;
	public String name;
	public String err_sg;
	public int total;
	public List<Resource> list = new ArrayList<Resource>();
	public Resource resourceDetail;
}
