/*
 * Null-tolerant string equality: two nulls are equal, a null never equals a non-null, and case is
 * ignored on request.
 */
package org.alvalix.velvalin.utils;

/**
 * The Class StringUtils.
 */
public class StringUtils {

	public static boolean equals(String str, String str2, boolean ignoreCase) {
		if (str != null && str2 != null) {
			return ignoreCase ? str.equalsIgnoreCase(str2) : str.equals(str2);
		}
		return str == null && str2 == null;
	}
}
