// Stand-in for the platform's kd.bos.openapi.servicehelper.DispatchApiServiceHelper: runs a plugin call in this
// process, by reflection, instead of dispatching it to the plugin's app.
package kd.bos.openapi.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.TypesContainer;

public class DispatchApiServiceHelper {

	/**
	 * For CustomApiService.invokePlugin: args are the plugin class, its method, the origin type and
	 * the method's parameters as one array.
	 */
	public static Object invokeApiService(String appId, String serviceName, String methodName, Object... args) {
		if (!"CustomApiService".equals(serviceName) || !"invokePlugin".equals(methodName)) {
			throw new UnsupportedOperationException(serviceName + "." + methodName);
		}
		String className = (String) args[0];
		String pluginMethod = (String) args[1];
		Object[] params = args.length > 3 ? (Object[]) args[3] : new Object[0];
		try {
			Class<?> clazz = TypesContainer.getOrRegister(className);
			for (Method method : clazz.getMethods()) {
				if (method.getName().equals(pluginMethod) && method.getParameterCount() == params.length) {
					return method.invoke(clazz.newInstance(), params);
				}
			}
			throw new NoSuchMethodException(className + "." + pluginMethod);
		} catch (InvocationTargetException e) {
			Throwable target = e.getTargetException();
			throw target instanceof RuntimeException ? (RuntimeException) target : new RuntimeException(target);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
