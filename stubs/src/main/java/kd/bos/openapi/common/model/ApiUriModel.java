// Stand-in for the platform's kd.bos.openapi.common.model.ApiUriModel: matches URLs against a template with {name} segments.
package kd.bos.openapi.common.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.krpc.common.URL;

public class ApiUriModel {
	private final String[] segments;

	public ApiUriModel(String template) {
		this.segments = split(template);
	}

	public boolean isPathVariable() {
		for (String s : segments) {
			if (isVariable(s)) {
				return true;
			}
		}
		return false;
	}

	public boolean isMatch(String url) {
		return match(url) != null;
	}

	public Map<String, String> getMatchValues(String url) {
		Map<String, String> values = match(url);
		return values != null ? values : new LinkedHashMap<>();
	}

	private Map<String, String> match(String url) {
		String[] parts = split(url);
		if (parts.length != segments.length) {
			return null;
		}
		Map<String, String> values = new LinkedHashMap<>();
		for (int i = 0; i < parts.length; i++) {
			if (isVariable(segments[i])) {
				if (parts[i].isEmpty()) {
					return null;
				}
				values.put(segments[i].substring(1, segments[i].length() - 1), URL.decode(parts[i]));
			} else if (!segments[i].equals(parts[i])) {
				return null;
			}
		}
		return values;
	}

	private static boolean isVariable(String segment) {
		return segment.length() > 2 && segment.startsWith("{") && segment.endsWith("}");
	}

	// A leading slash is optional; every other '/' separates segments, empty ones included.
	private static String[] split(String path) {
		if (path == null) {
			return new String[0];
		}
		String p = path.startsWith("/") ? path.substring(1) : path;
		return p.split("/", -1);
	}
}
