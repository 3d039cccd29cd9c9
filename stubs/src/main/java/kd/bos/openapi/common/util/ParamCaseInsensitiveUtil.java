// Stand-in for the platform's kd.bos.openapi.common.util.ParamCaseInsensitiveUtil: auth parameter names matched ignoring case.
package kd.bos.openapi.common.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ParamCaseInsensitiveUtil {
	public static final Set<String> headerhashcode = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			"appid", "signature", "timestamp", "signaturenonce", "user", "usertype", "jwt", "access_token",
			"accesstoken", "openapisign", "client_id", "username", "authtype", "sense")));

	private ParamCaseInsensitiveUtil() {
	}

	public static boolean isCaseInsensitiveKey(String lowerCaseKey) {
		return headerhashcode.contains(lowerCaseKey);
	}
}
