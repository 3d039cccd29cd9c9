// Stand-in for the platform's kd.bos.openapi.common.util.HttpParameterUtil: parses a query string.
package kd.bos.openapi.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.krpc.common.URL;

public class HttpParameterUtil {
	private HttpParameterUtil() {
	}

	public static Map<String, String> getQueryStringMap(String queryString) {
		if (queryString == null || queryString.isEmpty()) {
			return null;
		}
		return parsePairs(queryString, "&");
	}

	/** name=value parts split on the separator, URL-decoded; the first value of a repeated name is kept. */
	static Map<String, String> parsePairs(String text, String separator) {
		Map<String, String> map = new LinkedHashMap<>();
		for (String part : text.split(separator)) {
			if (part.isEmpty()) {
				continue;
			}
			int eq = part.indexOf('=');
			String name = URL.decode(eq < 0 ? part : part.substring(0, eq));
			String value = eq < 0 ? "" : URL.decode(part.substring(eq + 1));
			map.putIfAbsent(name, value);
		}
		return map;
	}
}
