// Stand-in for the platform's data: reads openapi-standin.json (accounts, apps, users, APIs, settings) for the other
// stand-ins.
package kd.bos.openapi.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.common.util.IOUtil;

public class StandinData {

	private static final JSONObject data = load();

	private static JSONObject load() {
		try (InputStream in = StandinData.class.getClassLoader().getResourceAsStream("openapi-standin.json")) {
			return JSON.parseObject(new String(IOUtil.getByteArray(in), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static JSONObject get() {
		return data;
	}

	/** The first item of the named list whose field equals the value as text; null when none. */
	public static JSONObject find(String listName, String field, Object value) {
		JSONArray list = data.getJSONArray(listName);
		for (int i = 0; value != null && i < list.size(); i++) {
			JSONObject item = list.getJSONObject(i);
			if (String.valueOf(value).equals(item.getString(field))) {
				return item;
			}
		}
		return null;
	}
}
