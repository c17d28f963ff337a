/*
 * Holds the list of ads from a parsed reply. The field has no default, so it is null when the
 * reply has none.
 */
package com.welnotro.store.model;

import java.util.List;

public class AdverList {

	private List<Adver_list> adver_list;

	public List<Adver_list> getAdver_list() {
		return adver_list;
	}
}
