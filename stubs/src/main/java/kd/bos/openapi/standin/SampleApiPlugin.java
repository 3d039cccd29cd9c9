// Stand-in for a platform app's API plugin, called through DispatchApiServiceHelper: an auth plugin that decodes a
// Base64 body, and a deserializer of name=value lines.
package kd.bos.openapi.standin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.AuthResult;

public class SampleApiPlugin {

	/** A Base64 body passes and is answered decoded; any other body is refused with a reply of the plugin's own. */
	public OpenApiResponse<ApiCommonResult<AuthResult>> unSignAndDecrypt(OpenApiRequest<String> request) {
		String body = request.getData() == null ? "" : request.getData().trim();
		AuthResult authResult = new AuthResult();
		ApiCommonResult<AuthResult> result;
		int httpStatus = 0;
		if (EncryptUtil.isBase64(body)) {
			authResult.setStatus(true);
			authResult.setData(new String(Base64.getDecoder().decode(body), StandardCharsets.UTF_8));
			result = ApiCommonResult.getSuccessResult("0", "decrypted");
		} else {
			Map<String, Object> params = new HashMap<>(1);
			params.put("responseData", "{\"code\":\"body_not_base64\",\"length\":" + body.length() + "}");
			authResult.setParams(params);
			result = ApiCommonResult.getFailResult("401", "body is not Base64.");
			httpStatus = 403;
		}
		result.setData(authResult);
		OpenApiResponse<ApiCommonResult<AuthResult>> response = new OpenApiResponse<>(result, null);
		response.setHttpStatus(httpStatus);
		return response;
	}

	/** "name=value" lines to a map. */
	public Map<String, Object> deserializer(String body, String contentType) {
		Map<String, Object> data = new LinkedHashMap<>();
		for (String line : body.split("\\r?\\n")) {
			int pos = line.indexOf('=');
			if (pos > 0) {
				data.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
			}
		}
		return data;
	}
}
