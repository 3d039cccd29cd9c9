/*
 * Authenticates an open-API request by access token for context auth types "1" and "3"; any other
 * type gets a result marked not handled. Only tokens flagged as new-style are checked; others get
 * a failure result at once. For type "3" the stored JWT is decoded and attached as a JwtInfo. The
 * AuthInfo is passed to the open-API auth service, and its verdict becomes a success result or a
 * failure written to the response.
 */
package kd.bos.auth.filter.impl;

import java.util.Base64;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.auth.filter.AuthFilter;
import kd.bos.auth.filter.HandleResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiAuthContext;
import kd.bos.openapi.kcf.result.ResultProcessUtil;
import kd.bos.openapi.kcf.spi.OpenApiServiceManager;
import kd.bos.openapi.kcf.utils.ApiAuthLogUtil;
import kd.bos.openapi.kcf.utils.OpenApiExceptionUtil;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.service.authorize.model.JwtInfo;

public class OAuth2Filter extends AbstractCommonFilter implements AuthFilter {

    private static final Log log = LogFactory.getLog(OAuth2Filter.class);

    @Override
    public HandleResult<ApiCommonResult> doFilter(HttpServletRequest request, HttpServletResponse response) {
        long timeST = System.currentTimeMillis();
        String authUrl = ApiDataUtil.getApiUrl(request);
        try {
            // The token map is read before the type check and is expected to hold "jwt",
            // "access_token" and "isNewTokenAuth" for the types handled here.
            Map<String, String> tokenInfo = OpenApiAuthContext.getContext().getTokenInfo();
            String authType = OpenApiAuthContext.getContext().getAuthType();
            // A null auth type fails both comparisons, so it is returned as not handled.
            if (!"1".equals(authType) && !"3".equals(authType)) {
                HandleResult<ApiCommonResult> result = HandleResult.getHandleResult(null);
                result.setHandled(false);
                return result;
            }
            AuthInfo authInfo = new AuthInfo();
            String jwt = tokenInfo.get("jwt");
            String token = tokenInfo.get("access_token");
            authInfo.setAccessToken(token);
            String accountId = OpenApiAuthContext.getContext().getCurrentCenter().getAccountId();
            authInfo.setAccountId(accountId);
            authInfo.setAuthType(authType);

            boolean isNewAuth = "1".equals(tokenInfo.get("isNewTokenAuth"));
            log.info("OAuth2Filter isNewAuth:" + isNewAuth);
            // A failure with code "905" is returned directly rather than thrown, so it bypasses
            // the catch block and nothing is written to the response here.
            if (!isNewAuth) {
                return HandleResult.getHandleResult(ApiCommonResult.getFailResult("905", ResManager.loadKDString("旧认证。", "OAuth2Filter_1", ResSystemType.KCF.getType())));
            } else {
                String clientId = OpenApiAuthContext.getContext().getHeaders().get("client_id");
                authInfo.setThirdAppNumber(clientId);
                if ("3".equals(authType)) {
                    JwtInfo jwtInfo = new JwtInfo();
                    String realJwtToken = "";
                    try {
                        // The first twelve characters (the length of "OPENAPIAUTH_") are dropped
                        // without checking that they match, and the rest is URL-safe
                        // Base64-decoded with the platform charset; a null jwt, a shorter string
                        // or bad Base64 all end as the same unauthorized error.
                        String oldTokenBase = jwt.substring("OPENAPIAUTH_".length());
                        realJwtToken = new String(Base64.getUrlDecoder().decode(oldTokenBase));
                    } catch (Exception e) {
                        throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED, ResManager.loadKDString("AccessToken认证未通过。", "OAuth2Filter_2", ResSystemType.KCF.getType()));
                    }

                    jwtInfo.setJwt(realJwtToken);
                    jwtInfo.setAccountId(accountId);
                    jwtInfo.setThirdAppNumber(clientId);
                    authInfo.setJwtInfo(jwtInfo);
                }

                AuthResult authResult = OpenApiServiceManager.getOpenApiAuthService().auth(authInfo);
                if (!authResult.isStatus()) {
                    // An empty service message is replaced by the generic token-rejected text so
                    // the client always gets a reason.
                    String message = StringUtil.isEmpty(authResult.getMessage()) ? ResManager.loadKDString("AccessToken认证未通过。", "OAuth2Filter_2", ResSystemType.KCF.getType()) : authResult.getMessage();
                    throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED, message);
                } else {
                    ApiCommonResult<AuthResult> resultApiCommonResult = ApiCommonResult.getSuccessResult("0", ResManager.loadKDString("AccessToken认证通过。", "OAuth2Filter_3", ResSystemType.KCF.getType()));
                    resultApiCommonResult.setData(authResult);
                    resultApiCommonResult.getData().setAccountId(OpenApiAuthContext.getContext().getCurrentCenter().getAccountId());
                    if (McConfigUtil.isSecurityLogOpen(RequestContext.get().getTenantId())){
                        log.info("OAuth2 pass.");
                    }
                    return HandleResult.getHandleResult(resultApiCommonResult);
                }
            }
        } catch (Throwable e) {
            String msg = "----OAuth2 OpenApi Auth Failed. error:" + e.getMessage();
            log.error(msg, e);
            ApiCommonResult result = ApiCommonResult.getFailResult(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), msg);
            OpenApiExceptionUtil.handleAuthException(e, response, result);
            ResultProcessUtil.processAuthResult(request, response, result);
            return HandleResult.getHandleResult(result);
        } finally {
            // The time is always measured but logged only when the context has flagged a parameter
            // error.
            int timeCost = (int) (System.currentTimeMillis() - timeST);
            if (OpenApiAuthContext.getContext().isParamErrorCode()) {
                ApiAuthLogUtil.writeAuthApiLog(authUrl, timeCost);
            }
        }
    }
}
