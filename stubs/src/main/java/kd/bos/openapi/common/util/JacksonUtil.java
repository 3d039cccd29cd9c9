// Stand-in for the platform's kd.bos.openapi.common.util.JacksonUtil: Jackson read/write helpers.
package kd.bos.openapi.common.util;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonUtil {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JacksonUtil() {
	}

	public static String writeValueAsPrettyString(Object obj) {
		try {
			return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}

	public static <T> T readValue(String text, Class<T> type) {
		try {
			return MAPPER.readValue(text, type);
		} catch (IOException | IllegalArgumentException e) {
			return null;
		}
	}
}
