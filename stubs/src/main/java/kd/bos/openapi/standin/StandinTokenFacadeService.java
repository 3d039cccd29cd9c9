// Stand-in for the platform's token service: checks client_id and client_secret against the data file's apps and
// issues tokens kept in memory.
package kd.bos.openapi.standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.kcf.context.OpenApiAuthContext;
import kd.bos.openapi.kcf.spi.TokenFacadeService;
import kd.bos.openapi.security.model.ApiAuthResultDto;
import kd.bos.service.authorize.model.ApiCommonResult;

public class StandinTokenFacadeService implements TokenFacadeService {

	/** Issued token to {app number, account id}. */
	private static final Map<String, String[]> tokens = new ConcurrentHashMap<>();

	static String[] getIssued(String token) {
		return token == null ? null : tokens.get(token);
	}

	/** No flow limit is configured for the stand-in's apps. */
	@Override
	public void limit(String url, String clientId, String accountId) {
	}

	@Override
	public ApiCommonResult<ApiAuthResultDto> invoke(String url, String version) {
		OpenApiAuthContext context = OpenApiAuthContext.getContext();
		Map<?, ?> body = (Map<?, ?>) context.getContextMap().get("Request.Arg0");
		Object clientId = body.get("client_id");
		JSONObject app = StandinData.find("apps", "number", clientId);
		if (app == null || !app.getString("secret").equals(body.get("client_secret"))) {
			return ApiCommonResult.getFailResult("401", "client_id or client_secret is not correct.");
		}
		String token = "OPENAPIAUTH_" + UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, new String[] { String.valueOf(clientId), context.getCurrentCenter().getAccountId() });
		ApiCommonResult<ApiAuthResultDto> result = ApiCommonResult.getSuccessResult("0", "ok");
		result.setData(new ApiAuthResultDto(token));
		return result;
	}
}
