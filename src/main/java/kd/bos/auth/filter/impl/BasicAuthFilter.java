/*
 * Authenticates requests that carry a Base64 access key in the openapisign parameter; the key is
 * split into an account id and a sign code, which the OpenApi auth service checks as auth type 4.
 * It declines with handled false when the context names another auth type or no key is present,
 * which lets the next filter try. Any failure becomes a fail result that is written to the
 * response and returned as handled, so the chain stops there. Elapsed time is measured around the
 * whole run.
 */
package kd.bos.auth.filter.impl;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.auth.filter.AuthFilter;
import kd.bos.auth.filter.HandleResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.ApiDataUtil;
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

public class BasicAuthFilter extends AbstractCommonFilter implements AuthFilter {

	private static final Log log = LogFactory.getLog(BasicAuthFilter.class);

	@Override
	public HandleResult<ApiCommonResult> doFilter(HttpServletRequest request, HttpServletResponse response) {
		// 基础数据
		long timeST = System.currentTimeMillis();
		// Read before the try block so that the finally clause can pass it to the auth log.
		String authUrl = ApiDataUtil.getApiUrl(request);
		try {
			String authType = OpenApiAuthContext.getContext().getAuthType();
			String requestURI = request.getRequestURI();
			// 当前参数
			String accessKey = getBasicAuthParamsByRequest(requestURI, "openapisign");
			// 判断是否需要还是这个认证
			if (StringUtil.isNotEmpty(authType) && !"4".equalsIgnoreCase(authType)) {
				HandleResult<ApiCommonResult> result = HandleResult.getHandleResult(null);
				result.setHandled(false);
				return result;
			}
			if (StringUtil.isEmpty(accessKey)) {
				HandleResult<ApiCommonResult> result = HandleResult.getHandleResult(null);
				result.setHandled(false);
				return result;
			}
			if (!EncryptUtil.isBase64(accessKey)) {
				throw new OpenApiException(ApiErrorCode.LOGIN_BIZ_ERROR,
						String.format(
								ResManager.loadKDString("认证信息不正确，认证不通过。%1$s", "DigestFilter_2",
										ResSystemType.KCF.getType()),
								"accessKey is invalid"));
			}
			// The key must decode as Base64 before it is split, and the sign code inside it is
			// checked again below.
			Map<String, String> mapinfo = getAccountIdAndSignCode(accessKey);
			String signCode = mapinfo.get("signCode");

			if (!EncryptUtil.isBase64(signCode)) {
				throw new OpenApiException(ApiErrorCode.LOGIN_BIZ_ERROR,
						String.format(
								ResManager.loadKDString("认证信息不正确，认证不通过。%1$s", "DigestFilter_2",
										ResSystemType.KCF.getType()),
								"signCode is invalid"));
			}

			String accountId = mapinfo.get("accountId");
			// An accountId header, when present, overrides the account id taken from the key.
			if (OpenApiAuthContext.getContext().getHeaders().get("accountId") != null) {
				accountId = OpenApiAuthContext.getContext().getHeaders().get("accountId");
			}
			// 获取数据中心
			Account currentCenter = AccountUtils.getAccountById(accountId);
			if (currentCenter == null) {
				throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
						ResManager.loadKDString("获取数据中心错误。", "DigestFilter_1", ResSystemType.KCF.getType()));
			}
			AuthInfo authInfo = AuthInfo.of("4", signCode, accountId);
			// Strips the servlet context path, so a URI of /ierp/kapi/v2/x with context /ierp
			// gives /kapi/v2/x.
			authInfo.setUrl(requestURI.substring(request.getContextPath().length()));
			authInfo.setCommonAuth(true);
			AuthResult authResult = OpenApiServiceManager.getOpenApiAuthService().auth(authInfo);
			if (!authResult.isStatus()) {
				throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED,
						String.format(
								ResManager.loadKDString("认证信息不正确，认证不通过。%1$s", "DigestFilter_2",
										ResSystemType.KCF.getType()),
								authResult.getMessage()));
			}
			ApiCommonResult<AuthResult> resultApiCommonResult = ApiCommonResult.getSuccessResult("0",
					ResManager.loadKDString("基本认证通过。", "BasicAuthFilter_0", ResSystemType.KCF.getType()));
			resultApiCommonResult.setData(authResult);
			// 赋值数据中心的accountId
			resultApiCommonResult.getData().setAccountId(currentCenter.getAccountId());
			boolean log_info_switch = McConfigUtil.isSecurityLogOpen(RequestContext.get().getTenantId());
			// 返回认证结果
			if (log_info_switch) {
				log.info("BasicAuth pass.");
			}
			return HandleResult.getHandleResult(resultApiCommonResult);
		} catch (Throwable e) {
			String msg = "----BasicAuth OpenApi Auth Failed. error:" + e.getMessage();
			log.error(msg, e);
			ApiCommonResult result = ApiCommonResult.getFailResult(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), msg);
			OpenApiExceptionUtil.handleAuthException(e, response, result);
			ResultProcessUtil.processAuthResult(request, response, result, true);
			// getHandleResult marks this result handled, so AuthFilterManager stops and returns
			// the failure instead of trying later filters.
			return HandleResult.getHandleResult(result);
		} finally {
			int timeCost = (int) (System.currentTimeMillis() - timeST);
			// The auth log entry with the time cost is written only when the context has flagged a
			// parameter error.
			if (OpenApiAuthContext.getContext().isParamErrorCode()) {
				// 写入错误日志
				ApiAuthLogUtil.writeAuthApiLog(authUrl, timeCost);
			}
		}
	}
}
