// Stand-in for the platform's kd.bos.dataentity.entity.ObjectConverter: converts simple values between types.
package kd.bos.dataentity.entity;

public class ObjectConverter {
	private ObjectConverter() {
	}

	public static Object convert(Object value, Class<?> targetType, boolean nullable) {
		if (value == null) {
			return null;
		}
		if (targetType.isInstance(value)) {
			return value;
		}
		// Only Integer targets are converted in this stub, and nullable is ignored; other types
		// throw, unlike the platform converter, which handles more types.
		if (targetType == Integer.class) {
			return Integer.valueOf(value.toString().trim());
		}
		throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + targetType.getName());
	}
}
