/*
 * Hands out one shared instance per service interface, taking the first provider that
 * ServiceLoader finds and caching it for the life of the class.
 */
package kd.bos.openapi.kcf.spi;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * Finds the services the platform hands in, through java.util.ServiceLoader, once per type.
 */
public class OpenApiServiceManager {

	/**
	 * Keyed by interface class; a ConcurrentHashMap so concurrent first calls resolve without
	 * extra locking.
	 */
	private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

	public static OpenApiAuthService getOpenApiAuthService() {
		return getService(OpenApiAuthService.class);
	}

	public static ApiGateService getApiGateService() {
		return getService(ApiGateService.class);
	}

	public static TokenFacadeService getTokenFacadeService() {
		return getService(TokenFacadeService.class);
	}

	public static OperationAction getOperationAction() {
		return getService(OperationAction.class);
	}

	public static CustomAction getCustomAction() {
		return getService(CustomAction.class);
	}

	public static ScriptAction getScriptAction() {
		return getService(ScriptAction.class);
	}

	public static MicroserviceAction getMicroserviceAction() {
		return getService(MicroserviceAction.class);
	}

	public static WsdlAction getWsdlAction() {
		return getService(WsdlAction.class);
	}

	private static <T> T getService(Class<T> type) {
		// computeIfAbsent loads a type at most once; later calls get the cached instance.
		return type.cast(services.computeIfAbsent(type, key -> {
			Iterator<?> iterator = ServiceLoader.load(key).iterator();
			if (!iterator.hasNext()) {
				// The exception escapes computeIfAbsent, so nothing is cached and the next call
				// tries the load again.
				throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "No service found for " + key.getName());
			}
			// When several providers are registered, only the first in ServiceLoader order is
			// used.
			return iterator.next();
		}));
	}
}
