/*
 * Plain data object for one store item. StoreDB saves and restores only resourceId, resourceName,
 * packageName and classOne, so the other fields stay unset on rows read back. The no-argument
 * constructor lets those rows be built field by field.
 */
package com.welnotro.store.model;

/**
 * 商店的一个资源(主题或插件), Gson按JSON的键填充
 */
public class Resource {

	public int resourceId;
	public String resourceName;
	public String packageName;
	// "0.00"为免费
	public String price;
	public String downloadUrl;
	// 50054主题, 50058插件
	public int classOne;
	public String iconUrl;
	public String pic;
	// 单位KB
	public String fileSize;
	public float star;
	public String updateAt;
	public String description;
	public String[] smallPic;
	public String[] multiplePic;

	public Resource() {
	}
}
