/*
 * Holds the categories from a type reply. The list starts empty.
 */
package com.welnotro.store.model;

import java.util.ArrayList;
import java.util.List;

public class ResourceTypeList {

	public List<ResourceSubclass> list = new ArrayList<ResourceSubclass>();
}
