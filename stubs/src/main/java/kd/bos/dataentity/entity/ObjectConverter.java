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
		String text = value.toString().trim();
		if (targetType == Integer.class || targetType == int.class) {
			return Integer.valueOf(text);
		}
		if (targetType == Long.class || targetType == long.class) {
			return Long.valueOf(text);
		}
		if (targetType == Boolean.class || targetType == boolean.class) {
			return Boolean.valueOf(text);
		}
		if (targetType == String.class) {
			return text;
		}
		throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + targetType.getName());
	}
}
