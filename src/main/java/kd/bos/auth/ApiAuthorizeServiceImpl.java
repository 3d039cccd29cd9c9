/*
 * Entry point of API authentication: auth opens the per-request OpenApiAuthContext, runs the
 * registered filter chain through AuthFilterManager and returns the chosen filter's result, and it
 * closes the context in a finally block even when a filter throws. isEnhanceToken separately looks
 * up a third-party app by number and account and reports that app's enhanced-token flag.
 */
package kd.bos.auth;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.auth.filter.HandleResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiAuthContext;
import kd.bos.openapi.kcf.spi.OpenApiServiceManager;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.service.authorize.auth.ApiAuthorizeService;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.AuthResult;

public class ApiAuthorizeServiceImpl implements ApiAuthorizeService {

	private static final Log log = LogFactory.getLog(ApiAuthorizeServiceImpl.class);

	@Override
	public ApiCommonResult<AuthResult> auth(HttpServletRequest request, HttpServletResponse response,
			FilterChain filterChain) {
		log.info("ApiAuthorizeServiceImpl start.");
		try {
			// Must run before the filters, because they read headers and parameters through
			// OpenApiAuthContext.getContext().
			OpenApiAuthContext.getInstance(request, response);
			HandleResult<ApiCommonResult> resultApiCommonResult = AuthFilterManager.executeAuthFilter(request, response,
					filterChain);
			log.info("ApiAuthorizeServiceImpl end.");
			return resultApiCommonResult.getData();
		} finally {
			OpenApiAuthContext.close();
		}
	}

	@Override
	public boolean isEnhanceToken(String thirdAppNumber, String accountId) {
		// 当前参数
		if (StringUtil.isEmpty(thirdAppNumber)) {
			// A null or empty app number is a caller error and throws, while a failed lookup below
			// only yields false.
			throw new OpenApiException(ApiErrorCode.Data_Invalid, "thirdAppNumber is null.");
		}
		// 第三方接入应用
		Open3rdappsDto open3rdappsDto = null;
		try {
			open3rdappsDto = OpenApiServiceManager.getOpenApiAuthService().getThirdAppDtoByNum(thirdAppNumber,
					accountId);
		} catch (OpenApiException e) {
			log.error("isEnhanceToken error:" + e.getMessage(), e);
			// A failed lookup is logged and treated as not enhanced rather than propagated to the
			// caller.
			return false;
		}
		if (open3rdappsDto == null) {
			return false;
		}
		return open3rdappsDto.isEnhanceToken();
	}

}
