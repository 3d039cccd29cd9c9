// Stand-in for the platform's kd.bos.dataentity.TypesContainer: loads classes by name and caches them.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {
	private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();

	private TypesContainer() {
	}

	public static Class<?> getOrRegister(String className) {
		Class<?> type = TYPES.get(className);
		if (type != null) {
			return type;
		}
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = TypesContainer.class.getClassLoader();
		}
		try {
			type = Class.forName(className, true, loader);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Class not found: " + className, e);
		}
		TYPES.put(className, type);
		return type;
	}
}
