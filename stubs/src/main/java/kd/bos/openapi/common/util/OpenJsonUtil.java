// Stand-in for the platform's kd.bos.openapi.common.util.OpenJsonUtil: parses JSON text with fastjson.
package kd.bos.openapi.common.util;

import com.alibaba.fastjson.JSON;

public class OpenJsonUtil {
	private OpenJsonUtil() {
	}

	public static Object fromJson(String text) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		return JSON.parse(text);
	}
}
