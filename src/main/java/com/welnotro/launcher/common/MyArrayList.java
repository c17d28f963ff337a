package com.welnotro.launcher.common;

import java.util.ArrayList;

/**
 * An ArrayList that compares with element.equals(argument), so an element may answer for a key of
 * another type (a theme equals its package name).
 */
public class MyArrayList<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;

	@Override
	public int indexOf(Object o) {
		for (int i = 0; i < size(); i++) {
			E e = get(i);
			if (o == null ? e == null : e != null && e.equals(o)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int lastIndexOf(Object o) {
		for (int i = size() - 1; i >= 0; i--) {
			E e = get(i);
			if (o == null ? e == null : e != null && e.equals(o)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean contains(Object o) {
		return indexOf(o) >= 0;
	}

	@Override
	public boolean remove(Object o) {
		int index = indexOf(o);
		if (index < 0) {
			return false;
		}
		remove(index);
		return true;
	}
}
