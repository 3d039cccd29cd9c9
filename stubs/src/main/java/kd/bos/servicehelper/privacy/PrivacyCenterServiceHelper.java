// Stand-in for the platform's kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper: masks the fields that the
// stand-in data file lists as sensitive for an entity.
package kd.bos.servicehelper.privacy;

import com.alibaba.fastjson.JSONArray;

import kd.bos.openapi.standin.StandinData;

public class PrivacyCenterServiceHelper {

	/** A sensitive value keeps its first and last characters, the rest become '*'. */
	public static Object getDesensitizeValue(String entityNumber, String fieldName, String lang, String scene,
			Object rule, Object value) {
		JSONArray fields = StandinData.get().getJSONObject("sensitiveFields").getJSONArray(entityNumber);
		if (value == null || fields == null || !fields.contains(fieldName)) {
			return value;
		}
		String text = String.valueOf(value);
		if (text.length() <= 2) {
			return "**";
		}
		StringBuilder masked = new StringBuilder().append(text.charAt(0));
		for (int i = 2; i < text.length(); i++) {
			masked.append('*');
		}
		return masked.append(text.charAt(text.length() - 1)).toString();
	}
}
