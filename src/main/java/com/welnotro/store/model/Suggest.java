/*
 * Holds a reply status plus earlier feedback entries, starting as an empty list.
 */
package com.welnotro.store.model;

import java.util.ArrayList;
import java.util.List;

public class Suggest {

	public int status;
	public List<SuggestBody> list = new ArrayList<SuggestBody>();
}
