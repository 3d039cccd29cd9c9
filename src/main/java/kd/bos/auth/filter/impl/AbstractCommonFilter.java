/*
 * Shared helpers for auth filters that read request parameters from the current
 * OpenApiAuthContext, so they only work while that context is open. Header values take precedence,
 * and a null or empty header falls back to the context map or the query map. The remaining methods
 * hand parsing over to ParameterUtil.
 */
package kd.bos.auth.filter.impl;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiAuthContext;
import kd.bos.openapi.security.util.ParameterUtil;

public class AbstractCommonFilter {
	private static final Log log = LogFactory.getLog(AbstractCommonFilter.class);

	/**
	 * 获取请求的参数
	 */
	protected String getParamsFromHeaderAndMap(String paramName) {
		Map<String, Object> requestMap = OpenApiAuthContext.getContext().getContextMap();
		String paramValue = OpenApiAuthContext.getContext().getHeaders().get(paramName);
		if (StringUtil.isEmpty(paramValue)) {
			// The cast throws ClassCastException if the context map holds a non-String value under
			// this name.
			paramValue = (String) requestMap.get(paramName);
		}
		return paramValue;
	}

	/**
	 * 获取请求的参数
	 */
	protected String getParamsFromHeaderAndQuery(String paramName) {
		String paramValue = OpenApiAuthContext.getContext().getHeaders().get(paramName);
		if (StringUtil.isEmpty(paramValue)) {
			paramValue = OpenApiAuthContext.getContext().getQueryMap().get(paramName);
		}
		return paramValue;
	}

	/**
	 * 方法描述: 根据http请求的内容获取鉴权参数
	 */
	protected String getBasicAuthParamsByRequest(Map<String, String> queryMap, Map<String, String> header,
			String requestURI, String paramsName) {
		return ParameterUtil.getBasicAuthAccessKeyAuthParamsBy(queryMap, header, requestURI, paramsName);
	}

	/**
	 * 方法描述: 根据http请求的内容获取鉴权参数
	 */
	protected String getBasicAuthParamsByRequest(String requestURI, String paramsName) {
		// Convenience overload that passes the current context's query map and headers to the
		// four-argument version.
		return getBasicAuthParamsByRequest(OpenApiAuthContext.getContext().getQueryMap(),
				OpenApiAuthContext.getContext().getHeaders(), requestURI, paramsName);
	}

	protected Map<String, String> getPathVarMap(String pathVar) {
		return ParameterUtil.getPathVarMap(pathVar);
	}

	protected Map<String, String> getAccountIdAndSignCode(String accessKey) {
		return ParameterUtil.getAccountIdAndSignCode(accessKey);
	}

}
