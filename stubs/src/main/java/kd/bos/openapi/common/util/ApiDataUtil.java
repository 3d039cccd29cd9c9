// Stand-in for the platform's kd.bos.openapi.common.util.ApiDataUtil: reads the API path and path variables of a request.
package kd.bos.openapi.common.util;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ApiDataUtil {
	private ApiDataUtil() {
	}

	public static String getApiUrl(HttpServletRequest req) {
		String uri = req.getRequestURI();
		if (uri == null) {
			return "";
		}
		uri = stripPrefix(uri, req.getContextPath());
		uri = stripPrefix(uri, req.getServletPath());
		int semi = uri.indexOf(';');
		return semi < 0 ? uri : uri.substring(0, semi);
	}

	public static boolean isPathVarUrl(HttpServletRequest req) {
		String uri = req.getRequestURI();
		return uri != null && uri.indexOf(';') >= 0;
	}

	public static String getPathVarString(HttpServletRequest req) {
		String uri = req.getRequestURI();
		int semi = uri == null ? -1 : uri.indexOf(';');
		return semi < 0 ? "" : uri.substring(semi + 1);
	}

	public static Map<String, String> getPathVarMap(String pathVar) {
		return HttpParameterUtil.parsePairs(pathVar == null ? "" : pathVar, ";");
	}

	public static String getThirdResLimitResId(String accountId, String thirdAppId) {
		return "OpenApi_3rdApp_" + accountId + "_" + thirdAppId;
	}

	private static String stripPrefix(String uri, String prefix) {
		if (prefix != null && !prefix.isEmpty() && uri.startsWith(prefix)) {
			return uri.substring(prefix.length());
		}
		return uri;
	}
}
