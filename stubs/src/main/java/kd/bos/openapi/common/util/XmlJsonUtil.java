// Stand-in for the platform's kd.bos.openapi.common.util.XmlJsonUtil: converts an XML document to a fastjson object.
package kd.bos.openapi.common.util;

import java.util.Map;
import java.util.Set;

import org.json.XML;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class XmlJsonUtil {
	private XmlJsonUtil() {
	}

	public static JSONObject documentToJSONObject(String xml) {
		return documentToJSONObject(xml, null, false);
	}

	public static JSONObject documentToJSONObject(String xml, Set<String> multiValueParams, boolean keepRoot) {
		org.json.JSONObject orgJson = XML.toJSONObject(xml, true);
		JSONObject json = JSON.parseObject(orgJson.toString());
		if (json == null) {
			json = new JSONObject();
		}
		if (!keepRoot && json.size() == 1) {
			Map.Entry<String, Object> root = json.entrySet().iterator().next();
			Object content = root.getValue();
			if (content instanceof JSONObject) {
				json = (JSONObject) content;
			} else if ("".equals(content)) {
				// an empty root element is an empty object, so an empty map survives objectToXml and back
				json = new JSONObject();
			} else {
				JSONObject wrapped = new JSONObject();
				wrapped.put(root.getKey(), content);
				json = wrapped;
			}
		}
		if (multiValueParams != null && !multiValueParams.isEmpty()) {
			wrapMultiValues(json, multiValueParams);
		}
		return json;
	}

	private static void wrapMultiValues(Object node, Set<String> names) {
		if (node instanceof JSONObject) {
			for (Map.Entry<String, Object> e : ((JSONObject) node).entrySet()) {
				if (names.contains(e.getKey()) && !(e.getValue() instanceof JSONArray)) {
					JSONArray array = new JSONArray();
					array.add(e.getValue());
					e.setValue(array);
				}
				wrapMultiValues(e.getValue(), names);
			}
		} else if (node instanceof JSONArray) {
			for (Object item : (JSONArray) node) {
				wrapMultiValues(item, names);
			}
		}
	}
}
