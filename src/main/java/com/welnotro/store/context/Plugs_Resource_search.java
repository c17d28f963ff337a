/*
 * Search screen that reuses Theme_Resource_search but sets classOne to 50058, the plugin category
 * according to Resource.
 */
package com.welnotro.store.context;

/**
 * 插件搜索
 */
public class Plugs_Resource_search extends Theme_Resource_search {

	{
		classOne = 50058;
	}
}
