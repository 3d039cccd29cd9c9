// Stand-in for the platform's kd.bos.openapi.common.util.DataUtil: number and date conversions.
package kd.bos.openapi.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DataUtil {
	private DataUtil() {
	}

	public static int i(Object value) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		String text = value == null ? "" : value.toString().trim();
		return text.isEmpty() ? 0 : Integer.parseInt(text);
	}

	public static long l(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		String text = value == null ? "" : value.toString().trim();
		return text.isEmpty() ? 0L : Long.parseLong(text);
	}

	public static String datetimeToString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
