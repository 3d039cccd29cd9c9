/*
 * Authenticates open API requests of auth type "6" by checking a third-party app's client id and
 * user, then letting a configured global auth plugin decide the outcome. Checks run in a fixed
 * order: the client_id and username parameters, the user lookup, the app lookup for the current
 * account, the app's agent-user list and the caller's IP, and finally the plugin call over RPC.
 * All of these read shared per-request state from OpenApiAuthContext. On success the request body
 * may be replaced with data the plugin returns, and the result carries a new AuthResult. Any
 * failure is logged and written to the response as a failure result.
 */
package kd.bos.auth.filter.impl;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.auth.filter.AuthFilter;
import kd.bos.auth.filter.HandleResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.AuthExtendException;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiAuthContext;
import kd.bos.openapi.kcf.result.ResultProcessUtil;
import kd.bos.openapi.kcf.spi.OpenApiServiceManager;
import kd.bos.openapi.kcf.utils.ApiAuthLogUtil;
import kd.bos.openapi.kcf.utils.ApiPluginRpcHelper;
import kd.bos.openapi.kcf.utils.OpenApiExceptionUtil;
import kd.bos.openapi.kcf.utils.OpenApiPluginUtil;
import kd.bos.openapi.security.model.ApiIpInfoDto;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.service.authorize.http.KDSignHttpServletRequestWrapper;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;

public class OpenAuthExtendFilter extends AbstractCommonFilter implements AuthFilter {

	private static final Log log = LogFactory.getLog(OpenAuthExtendFilter.class);

	@SuppressWarnings({ "unchecked" })
	@Override
	public HandleResult<ApiCommonResult> doFilter(HttpServletRequest request, HttpServletResponse response) {

		// Start time for the cost figure computed in the finally block, which also runs on the
		// early returns.
		long timeST = System.currentTimeMillis();
		String authUrl = ApiDataUtil.getApiUrl(request);
		try {
			String authType = OpenApiAuthContext.getContext().getAuthType();
			// Any auth type other than "6" gets a result marked not handled, with no checks done.
			if (!"6".equals(authType)) {
				HandleResult<ApiCommonResult> result = HandleResult.getHandleResult(null);
				result.setHandled(false);
				return result;
			}
			String accountId = OpenApiAuthContext.getContext().getCurrentCenter().getAccountId();
			// Read from the request header or the query string by the inherited helper.
			String clientId = getParamsFromHeaderAndQuery("client_id");
			if (StringUtil.isEmpty(clientId)) {
				throw new OpenApiException(ApiErrorCode.Data_Invalid,
						String.format(
								ResManager.loadKDString("请求参数错误: %1$s为空。", "OauthTokenUtil_1",
										ResSystemType.KCF.getType()),
								"clientId"));
			}
			String userName = getParamsFromHeaderAndQuery("username");
			if (StringUtil.isEmpty(userName))
				throw new OpenApiException(ApiErrorCode.Data_Invalid,
						ResManager.loadKDString("请求参数错误：username为空。", "ApiTokenServiceImpl_15",
								ResSystemType.BASE.getType()));
			Map<String, String> userInfo = OpenApiServiceManager.getOpenApiAuthService()
					.getUserInfoByUserName(userName);
			// A null map or a missing "fid" entry both count as an unknown or disabled user.
			if (userInfo == null || userInfo.get("fid") == null) {
				throw new OpenApiException(ApiErrorCode.Data_Invalid,
						String.format(
								ResManager.loadKDString("请求参数错误：username：用户无效或不可用，请修改后再试。",
										"ApiTokenServiceImpl_16", ResSystemType.BASE.getType()),
								userName));
			}

			// A non-numeric fid throws NumberFormatException here, which the outer Throwable catch
			// turns into a failure result.
			Long agentUserId = Long.parseLong(userInfo.get("fid"));

			Open3rdappsDto open3rdappsDto = OpenApiServiceManager.getOpenApiAuthService()
					.getThirdAppDtoByNum(clientId, accountId);
			// A fid of 0 is treated the same as a missing app.
			if (open3rdappsDto == null || open3rdappsDto.getFid() == null || open3rdappsDto.getFid() == 0L) {
				throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(
						ResManager.loadKDString("请求参数错误: 第三方应用clientId： %1$s在系统中不存在或未启用。",
								"OauthTokenUtil_3", ResSystemType.KCF.getType()),
						clientId));
			}
			// 校验agentuserid和username是否在第三方应用代理用户中存在
			if (open3rdappsDto.isEnableAgency() && (CollectionUtil.isEmpty(open3rdappsDto.getAgentUserIdList())
					|| !open3rdappsDto.getAgentUserIdList().contains(agentUserId))) {
				// When agency is disabled, any valid user passes; when it is enabled, an agent
				// list of [101, 102] rejects user 103.
				throw new OpenApiException(ApiErrorCode.Data_Invalid,
						ResManager.loadKDString("第三方应用（client_id）的代理用户为空或userName不在代理用户中。", "ApiTokenServiceImpl_17",
								ResSystemType.BASE.getType()));
			}

			// 校验IP
			ApiIpInfoDto apiIpInfoDto = new ApiIpInfoDto();
			apiIpInfoDto.setIp(OpenApiAuthContext.getContext().getIp());
			apiIpInfoDto.setThirdId(open3rdappsDto.getFid());
			apiIpInfoDto.setAccountId(OpenApiAuthContext.getContext().getCurrentCenter().getAccountId());
			// Any exception thrown by checkIP reaches the outer catch and ends the request as a
			// failure.
			OpenApiServiceManager.getApiGateService().checkIP(apiIpInfoDto);

			// 调用认证插件
			AuthInfo authInfo = new AuthInfo();
			authInfo.setAuthType("6");
			authInfo.setThirdAppNumber(clientId);

			// Starts with null data; it is returned as-is if no plugin is configured.
			HandleResult<ApiCommonResult> authHandleResult = HandleResult.getHandleResult(null);

			Map<String, String> pluginMap = OpenApiPluginUtil.getAuthPluginClass(
					"api_global_authplugin", OpenApiAuthContext.getContext().getCurrentCenter().getAccountId());
			String plugin = pluginMap.get("api_global_authplugin");
			String appId = pluginMap.get("api_global_pluginappid");

			// The plugin class and its app id must both be configured. Otherwise the request is
			// left unhandled even though every check above passed.
			if ((StringUtil.isEmpty(plugin)) || (StringUtil.isEmpty(appId))) {
				authHandleResult.setHandled(false);
				return authHandleResult;
			}
			ApiCommonResult apiCommonResult = null;
			OpenApiResponse<ApiCommonResult> openApiResponse = null;
			try {
				// Runs the plugin's "unSignAndDecrypt" method with a request DTO built from the
				// auth context; the response's data is expected to be an ApiCommonResult.
				openApiResponse = (OpenApiResponse) ApiPluginRpcHelper.invokePlugin(appId, plugin, "unSignAndDecrypt",
						OpenApiAuthContext.getContext().createCustomRequestDto());
				apiCommonResult = (ApiCommonResult) openApiResponse.getData();
				// On rejection, plugin output counts as custom when it has response headers, an
				// HTTP status above 0 or params.responseData. Custom output is thrown as
				// AuthExtendException carrying those three values. Otherwise a plain 401 is
				// thrown: for example, no headers, status 0 and null responseData.
				if (!apiCommonResult.getStatus()) {
					if ((apiCommonResult.getData() != null)
							&& (((AuthResult) apiCommonResult.getData()).getParams() != null)) {
						AuthResult authResult = (AuthResult) apiCommonResult.getData();
						Object responseData = authResult.getParams().get("responseData");
						boolean isCustomOut = false;
						if ((openApiResponse.getResponseHeaders() != null)
								&& (openApiResponse.getResponseHeaders().size() > 0))
							isCustomOut = true;
						if (openApiResponse.getHttpStatus() > 0)
							isCustomOut = true;
						if (responseData != null) {
							isCustomOut = true;
						}
						if (isCustomOut) {
							Map<String, Object> extParam = new HashMap<>();
							extParam.put("responseHeader", openApiResponse.getResponseHeaders());
							extParam.put("httpStatus", openApiResponse.getHttpStatus());
							extParam.put("responseData", authResult.getParams().get("responseData"));
							throw new AuthExtendException(extParam, ApiErrorCode.HTTP_UNAUTHORIZED,
									ResManager.loadKDString("API认证插件认证未通过。", "OpenAuthExtendFilter_3",
											ResSystemType.KCF.getType()));
						}
					}

					throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED, String
							.format(ResManager.loadKDString("API认证插件认证未通过。message: %1$s", "OpenAuthExtendFilter_0",
									ResSystemType.KCF.getType()),
									apiCommonResult == null ? "" : apiCommonResult.getMessage()));
				}
				// A non-empty data string from the plugin replaces the request body as UTF-8
				// bytes. This needs the request to be a KDSignHttpServletRequestWrapper; any other
				// type fails the cast and is reported as a plugin error.
				if ((apiCommonResult.getData() != null) && (StringUtil.isNotEmpty(((AuthResult) apiCommonResult.getData()).getData()))) {
					KDSignHttpServletRequestWrapper requestWrapper = (KDSignHttpServletRequestWrapper) request;
					requestWrapper.setBody(((AuthResult) apiCommonResult.getData()).getData().getBytes("UTF-8"));
				}

				// The plugin's data is overwritten with a fresh AuthResult that holds the resolved
				// app, agent user, client, account and type "6".
				AuthResult authResult = new AuthResult();
				authResult.setThirdId(open3rdappsDto.getFid());
				authResult.setAgentUserId(agentUserId);
				authResult.setThirdAppNumber(clientId);
				authResult.setAccountId(accountId);
				authResult.setAuthType("6");
				apiCommonResult.setData(authResult);

				authHandleResult.setData(apiCommonResult);
				// The pass message is logged only when security logging is on for the tenant.
				if (McConfigUtil.isSecurityLogOpen(RequestContext.get().getTenantId())) {
					log.info("OpenAuthExtend pass.");
				}
				return authHandleResult;

			} catch (Exception e) {
				// An OpenApiException with code "401" passes through unchanged; every other
				// exception caught here is wrapped as PLUGIN_ERROR with its message.
				if (e instanceof OpenApiException) {
					OpenApiException apiException = (OpenApiException) e;
					if ("401".equals(apiException.getCode()))
						throw apiException;
				}
				String msg = String.format(
						ResManager.loadKDString("认证插件执行异常， error:%1$s。", "OpenAuthExtendFilter_1",
								ResSystemType.KCF.getType()),
						e.getMessage());
				throw new OpenApiException(ApiErrorCode.PLUGIN_ERROR, msg, e);
			}
		} catch (Throwable e) {
			// Catches everything, including Errors, from all the checks above. It builds a 400
			// failure result, lets handleAuthException adapt the result and response to the
			// exception, and writes it out through processAuthResult.
			String msg = "----OpenAuthExtend OpenApi Auth Failed. error:" + e.getMessage();
			log.error(msg, e);
			ApiCommonResult result = ApiCommonResult.getFailResult(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), msg);
			OpenApiExceptionUtil.handleAuthException(e, response, result);
			ResultProcessUtil.processAuthResult(request, response, result, e);
			return HandleResult.getHandleResult(result);
		} finally {
			int timeCost = (int) (System.currentTimeMillis() - timeST);
			// The auth API log is written only when the context's param-error flag is set.
			if (OpenApiAuthContext.getContext().isParamErrorCode())
				ApiAuthLogUtil.writeAuthApiLog(authUrl, timeCost);
		}
	}
}
