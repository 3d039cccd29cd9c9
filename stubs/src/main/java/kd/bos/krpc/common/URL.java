// Stand-in for the platform's kd.bos.krpc.common.URL: UTF-8 URL decoding.
package kd.bos.krpc.common;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class URL {
	private URL() {
	}

	public static String decode(String value) {
		if (value == null || value.isEmpty()) {
			return value;
		}
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
