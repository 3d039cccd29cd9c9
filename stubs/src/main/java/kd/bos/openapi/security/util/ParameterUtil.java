// Stand-in for the platform's kd.bos.openapi.security.util.ParameterUtil: finds auth parameters and decodes access keys.
package kd.bos.openapi.security.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.openapi.common.util.ApiDataUtil;

public class ParameterUtil {
	private ParameterUtil() {
	}

	public static String getBasicAuthAccessKeyAuthParamsBy(Map<String, String> queryMap, Map<String, String> headers,
			String requestURI, String paramName) {
		String value = queryMap == null ? null : queryMap.get(paramName);
		if (isEmpty(value)) {
			value = headers == null ? null : headers.get(paramName);
		}
		if (isEmpty(value) && requestURI != null) {
			int semi = requestURI.indexOf(';');
			if (semi >= 0) {
				value = getPathVarMap(requestURI.substring(semi + 1)).get(paramName);
			}
		}
		return isEmpty(value) ? null : value;
	}

	public static Map<String, String> getPathVarMap(String pathVar) {
		return ApiDataUtil.getPathVarMap(pathVar);
	}

	public static Map<String, String> getAccountIdAndSignCode(String accessKey) {
		String text = new String(Base64.getDecoder().decode(accessKey), StandardCharsets.UTF_8);
		Map<String, String> map = new HashMap<>();
		int colon = text.indexOf(':');
		if (colon < 0) {
			map.put("accountId", text);
		} else {
			map.put("accountId", text.substring(0, colon));
			map.put("signCode", text.substring(colon + 1));
		}
		return map;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
