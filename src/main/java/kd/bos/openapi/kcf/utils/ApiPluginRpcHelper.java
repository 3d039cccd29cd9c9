/*
 * Forwards plugin calls to an app's CustomApiService through DispatchApiServiceHelper. Each public
 * method fixes a plugin method name ("serialize", "serializeByModel", "getVersion", "deserializer"
 * or "authExt") and funnels into invokePlugin. invokePlugin packs the class name, method name,
 * origin type and caller arguments into one array for the remote "invokePlugin" call. Overloads
 * without pluginOriginType send null in its place.
 */
package kd.bos.openapi.kcf.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.CustomApiService;
import kd.bos.openapi.api.model.ApiSerializerVersion;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;

public class ApiPluginRpcHelper {

	private static final Log LOG = LogFactory.getLog(ApiPluginRpcHelper.class);

	public static <T> T serialize(String appId, String className, Integer pluginOriginType, Object... params) {
			return  invokePlugin(appId, className, "serialize", pluginOriginType, params);
	}

	public static <T> T serialize(String appId, String className, Object... params) {
			return serialize(appId, className, null, params);
	}

	public static <T> T serializeByModel(String appId, String className, Object... params) {
		return serializeByModel(appId, className, null, params);
	}

	public static <T> T serializeByModel(String appId, String className, Integer pluginOriginType, Object... params) {
		return invokePlugin(appId, className, "serializeByModel", pluginOriginType,params);	}

	public static ApiSerializerVersion getSerializeVersion(String appId, String className, Object... params) {
			return getSerializeVersion(appId, className, null, params);
	}

	public static ApiSerializerVersion getSerializeVersion(String appId, String className, Integer pluginOriginType, Object... params) {
			return (ApiSerializerVersion) invokePlugin(appId, className, "getVersion",pluginOriginType, params);
	}


	public static <T> T deserializer(String appId, String className, Object... params) {
		return deserializer(appId, className, null, params);
	}

	public static <T> T deserializer(String appId, String className, Integer pluginOriginType, Object... params) {
		return  invokePlugin(appId, className, "deserializer", pluginOriginType,params);
	}

	public static <T> T authExt(String appId, String className, Object... params) {
			// This call resolves to the four-argument invokePlugin overload, so the origin type
			// sent is null.
			return invokePlugin(appId, className, "authExt", params);
	}

	/**
	 * The remote side receives className, methodName, pluginOriginType (possibly null) and, when
	 * params is non-null, the whole params array as a single fourth element. For example, params
	 * {a, b} gives [className, methodName, type, [a, b]], and null params gives three elements.
	 * The result is cast unchecked to the caller's type.
	 */
	public static <T> T invokePlugin(String appId, String className, String methodName, Integer pluginOriginType, Object... params) {
		List<Object> args = new ArrayList<Object>(16);
		args.add(className);
		args.add(methodName);
		args.add(pluginOriginType);
		if (params != null) {
			args.add(params);
		}
		return (T) DispatchApiServiceHelper.invokeApiService(appId, CustomApiService.class.getSimpleName(), "invokePlugin", args.toArray());
	}
	public static <T> T invokePlugin(String appId, String className, String methodName, Object... params) {
		return invokePlugin(appId, className, methodName,null,params);
	}



}
