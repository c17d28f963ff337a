/*
 * Mutable category entry with an id, a display name and an item count. CacheHoder's category maps
 * hold these entries keyed by classId.
 */
package com.welnotro.store.model;

/**
 * 资源的分类
 */
public class ResourceSubclass {

	private String classId;
	private String className;
	private int total;

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
