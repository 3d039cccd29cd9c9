/*
 * Finds the global authentication interception plugin for an account. The account's common
 * configuration is checked first. When it yields nothing, the tenant's platform configuration
 * under OpenApi.AuthExt is used, and both paths give an empty map when no complete setting exists.
 */
package kd.bos.openapi.kcf.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.common.util.StringUtil;

public class OpenApiPluginUtil {
	/**
	 * 获取全局鉴权拦截插件
	 * 
	 * @param key 配置key
	 * @param accountId 数据中心ID
	 * @return 全局鉴权拦截插件
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> getAuthPluginClass(String key, String accountId) {
		// Looks up config type 7 by key and account. Its value is read as a JSON list of objects.
		String jsonString = OpenApiDataServiceFactory.getOpenApiDataService().findCommonConfigValueBy(7, key, accountId);
		Map<String, String> result = new HashMap<>(0);
		if (StringUtil.isNotEmpty(jsonString)) {
			List<Map<String, Object>> list = (List<Map<String, Object>>) SerializationUtils.fromJsonString(jsonString,
					List.class);
			if (CollectionUtil.isNotEmpty(list)) {
				// An entry is kept only when Enabled is present and true. A non-Boolean value
				// would fail the cast.
				List<Map<String, Object>> enableList = list.stream()
						.filter(item -> item.get("Enabled") != null
								&& (Boolean) item.get("Enabled"))
						.collect(Collectors.toList());

				// Only the first enabled entry is used. If it lacks ClassName or
				// api_global_pluginappid, later entries are not tried and the platform fallback
				// applies.
				if (CollectionUtil.isNotEmpty(enableList) && enableList.get(0) != null) {
					Map<String, Object> pluginMap = enableList.get(0);
					String plugin = (String) pluginMap.get("ClassName");
					String appId = (String) pluginMap.get("api_global_pluginappid");

					if (pluginMap.get("ClassName") != null
							&& StringUtil.isNotEmpty((String) pluginMap.get("ClassName"))
							&& pluginMap.get("api_global_pluginappid") != null
							&& StringUtil.isNotEmpty((String) pluginMap.get("api_global_pluginappid"))) {
						// The class name is stored under the caller's key, whereas the fallback
						// always uses "api_global_authplugin".
						result.put(key, plugin);
						result.put("api_global_pluginappid", appId);
					}
				}

			}
		}
		// 获取不到，从基础平台获取配置
		if (CollectionUtil.isEmpty(result)) {
			// The fallback is looked up by the tenant of the given account.
			result = 
				getAuthPluginClassFromMc(AccountUtils.getAccountById(accountId).getTenantId());
		}
		return result;
	}

	/**
	 * 从基础平台的配置中获取全局鉴权插件配置信息
	 */
	private static Map<String, String> getAuthPluginClassFromMc(String tenantId) {
		Map<String, String> result = new HashMap<>(2);
		// 系统插件AppID
		String appId = McConfigUtil.getPropertyByTenantWithDefault(tenantId, "OpenApi.AuthExt.AppId", "");
		// 系统全局鉴权插件
		String className = McConfigUtil.getPropertyByTenantWithDefault(tenantId, "OpenApi.AuthExt.ClassName",
				"");

		// 存在插件时候使用
		if (StringUtil.isNotEmpty(appId) && StringUtil.isNotEmpty(className)) {
			// Both values must be non-empty; if either is missing, the map stays empty.
			result.put("api_global_pluginappid", appId);
			result.put("api_global_authplugin", className);
		}

		return result;
	}
}
