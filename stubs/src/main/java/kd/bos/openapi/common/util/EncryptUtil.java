// Stand-in for the platform's kd.bos.openapi.common.util.EncryptUtil: tells whether text is Base64.
package kd.bos.openapi.common.util;

import java.util.Base64;
import java.util.regex.Pattern;

public class EncryptUtil {
	private static final Pattern BASE64 = Pattern.compile("[A-Za-z0-9+/]*={0,2}");

	private EncryptUtil() {
	}

	public static boolean isBase64(String text) {
		if (text == null || text.isEmpty() || text.length() % 4 != 0 || !BASE64.matcher(text).matches()) {
			return false;
		}
		try {
			Base64.getDecoder().decode(text);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
