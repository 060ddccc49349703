/*
 * Builds hash codes step by step: each helper multiplies the running hash by 37 and adds the
 * value's share, so hashInt(17, 5) gives 634.
 */
package com.zenbetix.android.util;

import java.lang.reflect.Array;

public final class HashUtil {

	public static int hashBoolean(int hash, boolean value) {
		return scale(hash) + (value ? 1 : 0);
	}

	public static int hashInt(int hash, int value) {
		return scale(hash) + value;
	}

	public static int hashLong(int hash, long value) {
		return scale(hash) + (int) (value ^ (value >>> 32));
	}

	/**
	 * Null counts as 0, and arrays are folded element by element, recursing into nested arrays, so
	 * an empty array leaves the hash unchanged.
	 */
	public static int hashObject(int hash, Object o) {
		if (o == null) {
			return hashInt(hash, 0);
		}
		if (!isArray(o)) {
			return hashInt(hash, o.hashCode());
		}
		int length = Array.getLength(o);
		for (int i = 0; i < length; i++) {
			Object item = Array.get(o, i);
			if (item != o) { // skip self-references to avoid infinite recursion
				hash = hashObject(hash, item);
			}
		}
		return hash;
	}

	private static int scale(int hash) {
		return hash * 37;
	}

	private static boolean isArray(Object o) {
		return o.getClass().isArray();
	}
}
