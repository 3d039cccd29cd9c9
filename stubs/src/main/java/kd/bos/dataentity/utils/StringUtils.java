// Stand-in for the platform's kd.bos.dataentity.utils.StringUtils: null/empty string checks.
package kd.bos.dataentity.utils;

public class StringUtils {
	private StringUtils() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}
}
