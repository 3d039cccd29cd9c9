/*
 * Handles OAuth access-token requests. accessTokenService accepts only POST to a known token URL
 * with a non-empty JSON-object body, resolves the client_id to an enabled third-party app and
 * checks the caller IP. It then passes the token URL and the OpenApiVer header to the token facade
 * and writes the facade's result to the response. Client credentials come from the body, or from a
 * Basic Authorization header that updateClientIdAndSecretByBasic copies into the same request map.
 * Request state lives in the request-scoped OpenApiAuthContext, which is opened first and closed
 * in finally after the optional auth log is written. getTokenInfo separately classifies the token
 * headers of an ordinary API call.
 */
package kd.bos.openapi.kcf.utils;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.kcf.message.HttpMethod;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.circuitbreaker.CircuitbreakerFactory;
import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.common.util.IOUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiAuthContext;
import kd.bos.openapi.kcf.result.ResultProcessUtil;
import kd.bos.openapi.kcf.spi.OpenApiServiceManager;
import kd.bos.openapi.security.model.ApiAuthResultDto;
import kd.bos.openapi.security.model.ApiIpInfoDto;
import kd.bos.openapi.security.model.TokenUrlEnum;
import kd.bos.openapi.security.oauth.token.AccessTokenRequestDto;
import kd.bos.service.authorize.model.ApiCommonResult;

public class OauthTokenUtil {

	private static final Log log = LogFactory.getLog(OauthTokenUtil.class);

	public static void accessTokenService(HttpServletRequest request, HttpServletResponse response, HttpMethod method,
			String url) {

		// The start time is taken before any check, so the logged cost covers failed calls too.
		long timeST = System.currentTimeMillis();
		String authUrl = ApiDataUtil.getApiUrl(request);
		// This stays null until the per-app breaker is started, so finally closes it only when
		// begin() was reached.
		Circuitbreaker breakerThird = null;
		try {
			// Opens the auth context for this request; every later getContext() call relies on it,
			// so it must run first.
			OpenApiAuthContext.getInstance(request, response);

			// HTTP方法
			if (HttpMethod.Post != method) {
				throw new OpenApiException(ApiErrorCode.HTTP_NOT_ALLOWED, ResManager
						.loadKDString("请求方式仅支持POST。", "OauthTokenUtil_0", ResSystemType.KCF.getType()));
			}
			//校验URL
			if(TokenUrlEnum.getToken(url)==null) {
				throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager
						.loadKDString("请求参数错误: 不合法的URL。", "OauthTokenUtil_4", ResSystemType.KCF.getType()));
			}
			

			// 获取数据中心帐号
			String accountId = OpenApiAuthContext.getContext().getCurrentCenter().getAccountId();

			// 获取Body
			String postDataString = OpenApiAuthContext.getContext().getBody();
			// A missing or empty raw body is rejected before the parsed argument is inspected.
			if (StringUtil.isEmpty(postDataString)) {
				throw new OpenApiException(ApiErrorCode.Data_Invalid, String
						.format(ResManager.loadKDString("请求参数错误: %1$s为空。", "OauthTokenUtil_1",
								ResSystemType.KCF.getType()), "body"));
			}
			Object bodyParam = OpenApiAuthContext.getContext().getContextMap().get("Request.Arg0");
			// The parsed first argument must be a Map; any other value, including null, fails with
			// the JSON-format error.
			if (!(bodyParam instanceof Map)) {
				throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager
						.loadKDString("请求参数错误:参数需要以JSON格式传入。", "OauthTokenUtil_2", ResSystemType.KCF.getType()));
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> requestMap = (Map<String, Object>) bodyParam;

                        //Header中的Basic
			Map<String, String> headers = OpenApiAuthContext.getContext().getHeaders();
			// When the Basic header decodes cleanly, its credentials overwrite any client_id and
			// client_secret sent in the body.
			updateClientIdAndSecretByBasic(headers, requestMap);

			// 获取client_id
			String clientId = (String) requestMap.get("client_id");


			//client_id流控
			OpenApiServiceManager.getTokenFacadeService().limit(url, clientId, accountId);

			String clientSecret = (String) requestMap.get("client_secret");
			if (StringUtil.isEmpty(clientId)) {
				throw new OpenApiException(ApiErrorCode.Data_Invalid, String
						.format(ResManager.loadKDString("请求参数错误: %1$s为空。", "OauthTokenUtil_1",
								ResSystemType.KCF.getType()), "client_id"));

			}
			// The client_id is resolved within the current account; a null or 0 id means no
			// enabled app, and the error message names the rejected client_id.
			Long thirdAppId = OpenApiServiceManager.getOpenApiAuthService().getThirdIdByNum(clientId, accountId);
			if (thirdAppId == null || thirdAppId.longValue() == 0) {
				throw new OpenApiException(ApiErrorCode.Data_Invalid, String
						.format(ResManager.loadKDString("请求参数错误: 第三方应用client_id： %1$s在系统中不存在或未启用。", "OauthTokenUtil_3",
										ResSystemType.KCF.getType()), clientId));
			}

			// When the header is absent, version is null and null is passed to the facade.
			String version = headers.get("OpenApiVer");

			OpenApiAuthContext.getContext().addParamExt("client_id", clientId);
			OpenApiAuthContext.getContext().addParamExt("thirdAppId", thirdAppId);

			// The breaker name is derived from the account and the app, so each app in each
			// account gets its own breaker; it is released in finally.
			String flowLimitResId = ApiDataUtil.getThirdResLimitResId(accountId, thirdAppId.toString());
			breakerThird = CircuitbreakerFactory.get("WebRequest", "OpenApi").withName(flowLimitResId).begin();

			ApiIpInfoDto apiIpInfoDto = new ApiIpInfoDto();
			// Bundles the caller IP, the app id and the account for the gateway IP check.
			apiIpInfoDto.setIp(OpenApiAuthContext.getContext().getIp());
			apiIpInfoDto.setThirdId(thirdAppId);
			apiIpInfoDto.setAccountId(OpenApiAuthContext.getContext().getCurrentCenter().getAccountId());

			// 校验ip
			OpenApiServiceManager.getApiGateService().checkIP(apiIpInfoDto);

			AccessTokenRequestDto accessTokenRequestInfo = new AccessTokenRequestDto(clientSecret);
			accessTokenRequestInfo.setThirdAppNumber(clientId);

			ApiCommonResult<ApiAuthResultDto> authResult = OpenApiServiceManager.getTokenFacadeService().invoke(url, version);
			// On success the facade result is written first, and only then is errorCode "0"
			// recorded in the context.
			ResultProcessUtil.processAuthResult(request, response, authResult);

			OpenApiAuthContext.getContext().addParamExt("errorCode", "0");
		} catch (Throwable e) {
			// Every failure lands here, including Errors and a malformed Basic value. A failed
			// result is built and logged, handleAuthException gives it an error code and HTTP
			// status, and it is written like a normal result.
			ApiCommonResult result = new ApiCommonResult();
			result.setMessage(e.getMessage());
			result.setStatus(false);

			String msg = "----OauthTokenUtil OpenApi Auth Failed. error:" + e.getMessage();
			log.error(msg, e);

			OpenApiExceptionUtil.handleAuthException(e, response, result);
			ResultProcessUtil.processAuthResult(request, response, result);
			return;
		} finally {
			if (breakerThird != null) {
				IOUtil.closeQuietly(breakerThird);
			}
			int timeCost = (int) (System.currentTimeMillis() - timeST);
			// The context can be null if getInstance failed. The auth log receives elapsed
			// milliseconds: for example, start 1000 and end 1250 gives 250.
			if (OpenApiAuthContext.getContext() != null && OpenApiAuthContext.getContext().isParamErrorCode()) {
				ApiAuthLogUtil.writeAuthApiLog(authUrl, timeCost);
			}
			// The context is closed last, after the auth log has read from it.
			OpenApiAuthContext.close();
		}

	}

	/**
	 * Copies credentials from a header of the form "Basic <Base64 of id:secret>" into requestMap,
	 * and leaves the map unchanged for any other form.
	 */
	private static void updateClientIdAndSecretByBasic(Map<String, String> headers, Map<String, Object> requestMap) {
		String authorization = headers.get("Authorization");
		if (StringUtil.isNotEmpty(authorization)) {
			authorization = authorization.trim();
			// The check is on the trimmed value, so a Bearer header or any other scheme returns
			// here.
			if (!authorization.startsWith("Basic")) {
				return;
			}
			String[] authorizationStrings = authorization.split("\\s+");
			// Exactly two whitespace-separated parts are required: the scheme word and a non-empty
			// encoded value.
			if (authorizationStrings.length != 2 || !(authorizationStrings[0].equalsIgnoreCase("Basic"))
					|| StringUtil.isEmpty(authorizationStrings[1])) {
				return;
			}
			String basicString = authorizationStrings[1];
			// This uses the URL-safe Base64 alphabet and the platform default charset. Invalid
			// Base64 throws IllegalArgumentException, which reaches the catch in
			// accessTokenService.
			String clientIdAndKey = new String(Base64.getUrlDecoder().decode(basicString));
			String[] clientIdAndKeys = StringUtil.isNotEmpty(clientIdAndKey) ? clientIdAndKey.split(":")
					: new String[0];
			// "abc:def" sets abc and def. "abc" and "a:b:c" change nothing. "abc:" also changes
			// nothing, because split drops the trailing empty part and leaves one element.
			if (clientIdAndKeys.length == 2) {
				requestMap.put("client_id", clientIdAndKeys[0]);
				requestMap.put("client_secret", clientIdAndKeys[1]);
			}
		}
	}

	/**
	 * The jwt header takes precedence and gives authType "3", with access_token left as "".
	 * Otherwise access_token, or failing that accesstoken, gives "1", and no token gives "".
	 * isNewTokenAuth is "1" only when the chosen value starts with "OPENAPIAUTH_".
	 */
	public static Map<String, String> getTokenInfo(Map<String, String> headers) {
		Map<String, String> result = new HashMap<String, String>();
		String authType = "";
		String isNewTokenAuth = "0";

		String jwt = headers.get("jwt");
		String token = "";
		if (StringUtil.isNotEmpty(jwt)) {
			authType = "3";
			if (jwt.startsWith("OPENAPIAUTH_")) {
				isNewTokenAuth = "1";
			}
		} else {
			token = headers.get("access_token");
			if (StringUtil.isEmpty(token)) {
				token = headers.get("accesstoken");
			}
			if (StringUtil.isNotEmpty(token)) {
				authType = "1";
				if (token.startsWith("OPENAPIAUTH_")) {
					isNewTokenAuth = "1";
				}
			}
		}

		result.put("authType", authType);
		result.put("access_token", token);
		// When the jwt header is absent, this entry holds null.
		result.put("jwt", jwt);
		result.put("isNewTokenAuth", isNewTokenAuth);

		return result;
	}
}
