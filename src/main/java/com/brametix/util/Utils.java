package com.brametix.util;

import java.util.Collection;

/**
 * Null-safe emptiness checks: a null string or collection counts as empty, so isNotEmpty returns
 * false for null.
 */
public class Utils {

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static boolean isEmpty(Collection<?> list) {
		return list == null || list.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> list) {
		return !isEmpty(list);
	}
}
