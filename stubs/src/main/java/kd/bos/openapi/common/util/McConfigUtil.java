// Stand-in for the platform's kd.bos.openapi.common.util.McConfigUtil: reads settings from system properties.
package kd.bos.openapi.common.util;

public class McConfigUtil {
	private McConfigUtil() {
	}

	public static String getPropertyByCurrTenant(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}

	public static String getPropertyByTenantWithDefault(String tenantId, String key, String defaultValue) {
		String value = System.getProperty(key + "." + tenantId);
		return value != null ? value : System.getProperty(key, defaultValue);
	}

	public static boolean isSecurityLogOpen(String tenantId) {
		return "true".equals(getPropertyByTenantWithDefault(tenantId, "OpenApi.SecurityLog.Open", "false"));
	}
}
