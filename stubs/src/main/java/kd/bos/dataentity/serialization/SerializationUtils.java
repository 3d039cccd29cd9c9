// Stand-in for the platform's kd.bos.dataentity.serialization.SerializationUtils: JSON to object via fastjson.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
	private SerializationUtils() {
	}

	public static <T> T fromJsonString(String json, Class<T> type) {
		return JSON.parseObject(json, type);
	}
}
