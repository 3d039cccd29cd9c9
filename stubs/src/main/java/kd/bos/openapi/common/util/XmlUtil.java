// Stand-in for the platform's kd.bos.openapi.common.util.XmlUtil: serializes an object as XML under <root>.
package kd.bos.openapi.common.util;

import org.json.XML;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class XmlUtil {
	private XmlUtil() {
	}

	public static String objectToXml(Object obj) {
		String json = JSON.toJSONString(obj, SerializerFeature.WriteMapNullValue);
		return XML.toString(new org.json.JSONObject(json), "root");
	}
}
