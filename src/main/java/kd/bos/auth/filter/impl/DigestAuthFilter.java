/*
 * Authenticates an open-API request by signature (digest) and runs only when the context auth type
 * is empty or "2"; any other type gets a result marked not handled. Type "2" resolves the account
 * from a value carried in the request URI. Otherwise the account comes from the context's current
 * center and a user must be supplied. In both cases the signature, timestamp and nonce come from
 * headers for a JSON POST, or from the query string for a GET that carries a "signature" query
 * parameter. The collected data is packed into an AuthInfo/SignInfo pair and passed to the
 * open-API auth service, whose verdict becomes a success result or a failure written to the
 * response.
 */
package kd.bos.auth.filter.impl;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.auth.filter.AuthFilter;
import kd.bos.auth.filter.HandleResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.krpc.common.URL;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.EncryptUtil;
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
import kd.bos.service.authorize.model.AuthTypeEnum;
import kd.bos.service.authorize.model.SignInfo;

/**
 * Stateless apart from the logger, so one instance can serve concurrent requests; all per-request
 * data is read from OpenApiAuthContext and the servlet request.
 */
public class DigestAuthFilter extends AbstractCommonFilter implements AuthFilter {

    private static final Log log = LogFactory.getLog(DigestAuthFilter.class);

    @Override
    public HandleResult<ApiCommonResult> doFilter(HttpServletRequest request, HttpServletResponse response) {
        // The start time is taken before the try so the finally block can measure the whole call,
        // including failed ones.
        long timeST = System.currentTimeMillis();
        String authUrl = ApiDataUtil.getApiUrl(request);
        try{
            String authType = OpenApiAuthContext.getContext().getAuthType();
            // A null or empty auth type is not rejected here: it falls through to the non-"2"
            // branch below, because only "2" selects the other branch.
            if (StringUtil.isNotEmpty(authType)
                    && !"2".equalsIgnoreCase(authType)) {
                HandleResult<ApiCommonResult> result = HandleResult.getHandleResult(null);
                result.setHandled(false);
                return result;
            }
            // Header values read here are defaults; the signed-GET branches replace signature,
            // timestamp, nonce and (outside type "2") appId with their query-string values.
            String requestMethod = request.getMethod();
            String requestURI = request.getRequestURI();
            String appId = OpenApiAuthContext.getContext().getHeaders().get("appid");
            String signature = OpenApiAuthContext.getContext().getHeaders().get("signature");
            String querySignature = OpenApiAuthContext.getContext().getQueryMap().get("signature");
            String datetimeString = OpenApiAuthContext.getContext().getHeaders().get("timestamp");
            String signatureNonce = OpenApiAuthContext.getContext().getHeaders().get("signaturenonce");

            boolean isDigestAuthValid = false;
            String content = "";
            // The tenant id is taken from the context center before the type "2" branch may swap
            // currentCenter for another account, so SignInfo pairs that tenant with the resolved
            // account id.
            String tenantId = OpenApiAuthContext.getContext().getCurrentCenter().getTenantId();
            AuthInfo authInfo = null;
            Account currentCenter = OpenApiAuthContext.getContext().getCurrentCenter();
            if ("2".equalsIgnoreCase(authType)){
                String accessKey = getBasicAuthParamsByRequest(requestURI, "openapisign");
                // The value is checked as Base64 and then split by getAccountIdAndSignCode into
                // the "accountId" and "signCode" entries read below.
                if (!EncryptUtil.isBase64(accessKey)) {
                    throw new OpenApiException(ApiErrorCode.LOGIN_BIZ_ERROR,
                            String.format(ResManager.loadKDString("认证信息不正确，认证不通过：%1$s", "DigestFilter_2", ResSystemType.KCF.getType()), "accessKey is invalid"));
                }
                Map<String, String> mapinfo = getAccountIdAndSignCode(accessKey);
                String signCode = mapinfo.get("signCode");
                String accountId = mapinfo.get("accountId");
                currentCenter = AccountUtils.getAccountById(accountId);
                if (currentCenter == null) {
                    throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("获取数据中心错误。", "DigestFilter_1", ResSystemType.KCF.getType()));
                }
                if (!EncryptUtil.isBase64(signCode)) {
                    throw new OpenApiException(ApiErrorCode.LOGIN_BIZ_ERROR,
                            String.format(ResManager.loadKDString("认证信息不正确，认证不通过。%1$s", "DigestFilter_2", ResSystemType.KCF.getType()), "signCode is invalid"));
                }
                // The auth type passed here is later overwritten with the digest id; the account
                // id comes from the account looked up by id, not the context center.
                authInfo = AuthInfo.of(authType, signCode, currentCenter.getAccountId());
                // The URL stored is relative to the servlet context: with context path "/ierp" and
                // URI "/ierp/kapi/x" it becomes "/kapi/x".
                authInfo.setUrl(requestURI.substring(request.getContextPath().length()));
                authInfo.setCommonAuth(true);
                if ("POST".equalsIgnoreCase(requestMethod)) {
                    // String.valueOf turns a missing Content-Type into "null", which fails the
                    // check, and split(";") drops parameters, so "application/json; charset=UTF-8"
                    // passes as "application/json".
                    if (!"application/json".equalsIgnoreCase(String.valueOf(request.getContentType()).split(";")[0].trim())) {
                        throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED, ResManager.loadKDString("请求header的ContentType需要设置为application/json。", "DigestFilter_0", ResSystemType.KCF.getType()));
                    }
                    // The body is trimmed in this branch only; the non-"2" POST branch signs the
                    // body as it is.
                    content = OpenApiAuthContext.getContext().getBody().trim();
                    isDigestAuthValid = true;
                } else if ("GET".equalsIgnoreCase(requestMethod) && StringUtils.isNotEmpty(querySignature)) {
                    // For a signed GET the timestamp is URL-decoded before being signed.
                    datetimeString = URL.decode(OpenApiAuthContext.getContext().getQueryMap().get("timestamp"));
                    signatureNonce = OpenApiAuthContext.getContext().getQueryMap().get("signaturenonce");
                    String parameters = OpenApiAuthContext.getContext().getQueryMap().get("parameters");
                    signature = querySignature;
                    if (StringUtils.isEmpty(parameters)) {
                        throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("参数错误:缺少parameters参数。", "DigestFilter_3", ResSystemType.KCF.getType()));
                    }
                    // The signed content is rebuilt from the query string in the order given by
                    // the "parameters" list.
                    content = getRequestGetParams(parameters, request);
                    isDigestAuthValid = true;
                }
            }else {
                // Outside type "2" the sign code is empty and commonAuth is false; the account is
                // the one already on the context.
                authInfo = AuthInfo.of(AuthTypeEnum.AUTH_DIGEST.getId(), "", currentCenter.getAccountId());
                authInfo.setCommonAuth(false);
                // A POST without both a signature header and an appid header leaves
                // isDigestAuthValid false and is returned as not handled.
                if ("POST".equalsIgnoreCase(requestMethod) && StringUtil.isNotEmpty(signature) && StringUtil.isNotEmpty(appId)) {
                    if (!"application/json".equalsIgnoreCase(String.valueOf(request.getContentType()).split(";")[0].trim())) {
                        throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED, ResManager.loadKDString("请求header的ContentType需要设置为application/json。", "DigestFilter_0", ResSystemType.KCF.getType()));
                    }
                    if(StringUtil.isEmpty(OpenApiAuthContext.getContext().getHeaders().get("user"))){
                        throw new OpenApiException(ApiErrorCode.LOGIN_BIZ_ERROR, ResManager.loadKDString("您的账号在系统中不存在。", "DigestFilter_8", ResSystemType.KCF.getType()));
                    }
                    String userType = OpenApiAuthContext.getContext().getHeaders().get("usertype");
                    authInfo.setUser(OpenApiAuthContext.getContext().getHeaders().get("user"));
                    authInfo.setUserType(userType);
                    content = OpenApiAuthContext.getContext().getBody();
                    // The language prefers the context locale and falls back to the context map
                    // entry; either way an empty string is used when both are absent.
                    String language = OpenApiAuthContext.getContext().getLang() != null ? OpenApiAuthContext.getContext().getLang().toString() : "";
                    if(StringUtil.isEmpty(language)){
                        language = OpenApiAuthContext.getContext().getContextMap().get("language") != null ? (String) OpenApiAuthContext.getContext().getContextMap().get("language") : "";
                    }
                    authInfo.setLanguage(language);
                    isDigestAuthValid = true;
                }else if ("GET".equalsIgnoreCase(requestMethod) && StringUtils.isNotEmpty(querySignature)) {
                    // For a signed GET the appid must be in the query string; a header value is
                    // not used.
                    appId = OpenApiAuthContext.getContext().getQueryMap().get("appid");
                    if (StringUtils.isEmpty(appId)) {
                        throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED, ResManager.loadKDString("未经授权的访问。", "DigestFilter_11", ResSystemType.KCF.getType()));
                    }
                    datetimeString = URL.decode(OpenApiAuthContext.getContext().getQueryMap().get("timestamp"));
                    signatureNonce = OpenApiAuthContext.getContext().getQueryMap().get("signaturenonce");
                    String parameters = OpenApiAuthContext.getContext().getQueryMap().get("parameters");
                    signature = querySignature;
                    if (StringUtils.isEmpty(parameters)) {
                        throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
                                ResManager.loadKDString("摘要认证缺少参数:%1$s。", "DigestFilter_4", ResSystemType.KCF.getType()), "parameters");
                    }

                    if(StringUtil.isEmpty(OpenApiAuthContext.getContext().getQueryMap().get("user"))){
                        throw new OpenApiException(ApiErrorCode.LOGIN_BIZ_ERROR, ResManager.loadKDString("您的账号在系统中不存在。", "DigestFilter_8", ResSystemType.KCF.getType()));
                    }
                    String userType = OpenApiAuthContext.getContext().getQueryMap().get("usertype");
                    authInfo.setUser(OpenApiAuthContext.getContext().getQueryMap().get("user"));
                    authInfo.setUserType(userType);
                    String language = OpenApiAuthContext.getContext().getLang() != null ? OpenApiAuthContext.getContext().getLang().toString() : "";
                    if(StringUtil.isEmpty(language)){
                        // Unlike the POST branch, this fallback may leave the language null when
                        // neither source has a value.
                        language = OpenApiAuthContext.getContext().getQueryMap().get("language");
                    }
                    authInfo.setLanguage(language);
                    isDigestAuthValid = true;
                    content = getRequestGetParams(parameters, request);
                }
            }
            // Reached for methods other than POST and GET, and for a GET without a query
            // signature; such requests are left to other handling rather than rejected.
            if (!isDigestAuthValid) {
                HandleResult<ApiCommonResult> result = HandleResult.getHandleResult(null);
                result.setHandled(false);
                return result;
            }
            authInfo.setThirdAppNumber(appId);
            SignInfo signInfo = SignInfo.of(appId, currentCenter.getAccountId(), tenantId);
            signInfo.setDateTime(datetimeString);
            signInfo.setContent(content);
            signInfo.setSignatureNonce(signatureNonce);
            signInfo.setSignature(signature);
            // Both objects are forced to the digest auth type, so the service sees the digest type
            // even when the branch taken was "2".
            signInfo.setAuthType(AuthTypeEnum.AUTH_DIGEST.getId());
            authInfo.setAuthType(AuthTypeEnum.AUTH_DIGEST.getId());
            authInfo.setSignInfo(signInfo);
            AuthResult authResult = OpenApiServiceManager.getOpenApiAuthService().auth(authInfo);
            boolean isPass = authResult.isStatus();
            if(!isPass) {
                // The service reports an unknown appId through this exact message, which is mapped
                // to its own error text; every other failure quotes the service message.
                if ("invalidAppId".equalsIgnoreCase(authResult.getMessage())) {
                    throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("不正确的第三方appId或后台key没有配置。", "DigestFilter_5", ResSystemType.KCF.getType()));
                }
                throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, String.format(ResManager.loadKDString("认证信息不正确，认证不通过:%1$s", "DigestFilter_2", ResSystemType.KCF.getType()), authResult.getMessage()));
            }
            ApiCommonResult<AuthResult> resultApiCommonResult = ApiCommonResult.getSuccessResult("0", ResManager.loadKDString("摘要认证通过。", "DigestFilter_7", ResSystemType.KCF.getType()));
            resultApiCommonResult.setData(authResult);
            // The account id written into the result is that of currentCenter, which for type "2"
            // is the account resolved from the URI value.
            resultApiCommonResult.getData().setAccountId(currentCenter.getAccountId());
            if (McConfigUtil.isSecurityLogOpen(RequestContext.get().getTenantId())){
                log.info("DigestAuth pass.");
            }
            return HandleResult.getHandleResult(resultApiCommonResult);
        } catch (Throwable e) {
            String msg = "----DigestAuth OpenApi Auth Failed. error:" + e.getMessage();
            log.error(msg, e);
            if (e instanceof OpenApiException) {
                OpenApiException openApiException = (OpenApiException) e;
                // A Data_Invalid code is rewrapped as a bad-request exception with the same
                // message and the original as cause before the response is built.
                if (ApiErrorCode.Data_Invalid.getStatusCode().equals(openApiException.getCode())) {
                    e = new OpenApiException(e, ApiErrorCode.HTTP_BAD_REQUEST, e.getMessage());
                }
            }
            ApiCommonResult result = ApiCommonResult.getFailResult(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), msg);
            OpenApiExceptionUtil.handleAuthException(e, response, result);
            ResultProcessUtil.processAuthResult(request, response, result, true);
            return HandleResult.getHandleResult(result);
        } finally {
            // Elapsed milliseconds are always computed, but the auth log is written only when the
            // context has flagged a parameter error.
            int timeCost = (int) (System.currentTimeMillis() - timeST);
            if(OpenApiAuthContext.getContext().isParamErrorCode()){
                ApiAuthLogUtil.writeAuthApiLog(authUrl, timeCost);
            }
        }
    }


    /**
     * Builds the string that was signed for a GET: the request's "parameters" value is split on
     * commas and each listed name contributes name=value pairs joined by "&". For example "a,b"
     * with a=1 and b given twice as 2 and 3 yields "a=1&b=2&b=3". Names with no values are
     * skipped, and the request parameter is read again here rather than using the argument.
     */
    private String getRequestGetParams(String parameterNames, HttpServletRequest request) {
        String parameters = request.getParameter("parameters");
        // A missing list becomes "", which splits to one empty name; that name normally has no
        // values, so the result is "".
        if (StringUtil.isEmpty(parameters)) {
            parameters = "";
        }
        String[] parameterArray = parameters.split(",");
        StringBuilder sb = new StringBuilder();
        int i = 0;
        int j = 0;
        while(i < parameterArray.length) {
            String key = parameterArray[i];
            String[] values = request.getParameterValues(key);
            if (CollectionUtil.isNotEmpty(values)) {
                for (String value : values) {
                    value = StringUtil.getStringValue(value);
                    // j counts the pairs written, so only the first of them has no leading "&".
                    if (j == 0) {
                        sb.append(parameterArray[i]).append("=").append(value);
                    } else {
                        sb.append("&").append(parameterArray[i]).append("=").append(value);
                    }

                    ++j;
                }
            }

            ++i;
        }

        return sb.toString();
    }
}
