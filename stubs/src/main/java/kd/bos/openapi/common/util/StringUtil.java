// Stand-in for the platform's kd.bos.openapi.common.util.StringUtil: small string helpers.
package kd.bos.openapi.common.util;

public class StringUtil {
	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static String getStringValue(Object obj) {
		return obj == null ? "" : obj.toString();
	}
}
