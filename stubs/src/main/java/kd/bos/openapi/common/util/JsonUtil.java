// Stand-in for the platform's kd.bos.openapi.common.util.JsonUtil: parses JSON text with fastjson.
package kd.bos.openapi.common.util;

import com.alibaba.fastjson.JSON;

public class JsonUtil {
	private JsonUtil() {
	}

	public static Object parseJson(String text) {
		return JSON.parse(text);
	}
}
