/*
 * Holds the ordered list of authentication filters and runs them for each request until one claims
 * it. The list is filled once in a static block and shared by all requests. Each filter is asked
 * in turn, and the first one whose HandleResult is marked handled supplies the result. If no
 * filter claims the request, the caller gets a fail result with code 905.
 */
package kd.bos.auth;

import java.util.ArrayList;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.auth.filter.AuthFilter;
import kd.bos.auth.filter.HandleResult;
import kd.bos.auth.filter.impl.BasicAuthFilter;
import kd.bos.auth.filter.impl.DigestAuthFilter;
import kd.bos.auth.filter.impl.OAuth2Filter;
import kd.bos.auth.filter.impl.OpenAuthExtendFilter;
import kd.bos.auth.filter.impl.SignAuthFilter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.service.authorize.model.ApiCommonResult;

public class AuthFilterManager {

	private static final Log log = LogFactory.getLog(AuthFilterManager.class);

	/**
	 * Order matters: filters run in insertion order, so OAuth2 is tried first and anything added
	 * through register runs after the five built-ins.
	 */
	private static ArrayList<AuthFilter> filterList = new ArrayList<AuthFilter>();

	static {
		register(new OAuth2Filter());
		register(new DigestAuthFilter());
		register(new SignAuthFilter());
		register(new BasicAuthFilter());
		register(new OpenAuthExtendFilter());
	}

	public static void register(AuthFilter handleFilter) {
		if (handleFilter != null) {
			filterList.add(handleFilter);
		}
	}

	public static HandleResult<ApiCommonResult> executeAuthFilter(HttpServletRequest request,
			HttpServletResponse response, FilterChain filterChain) {
		return executeSystemAuthFilter(request, response, filterChain);
	}

	private static HandleResult<ApiCommonResult> executeSystemAuthFilter(HttpServletRequest request,
			HttpServletResponse response, FilterChain filterChain) {
		// getHandleResult marks the result handled, so the empty-list branch must reset it to
		// false.
		HandleResult<ApiCommonResult> result = HandleResult.getHandleResult(null);
		if (CollectionUtil.isEmpty(filterList)) {
			result.setHandled(false);
			return result;
		}
		boolean isHandled = false;
		ApiCommonResult handleApiCommonResult = null;
		for (AuthFilter authFilter : filterList) {
			HandleResult<ApiCommonResult> filterResult = authFilter.doFilter(request, response);
			// Data is taken from every filter that runs, but it is replaced by the 905 failure
			// below unless some filter claimed the request.
			handleApiCommonResult = filterResult.getData();
			if (filterResult.isHandled()) {
				isHandled = true;
				break;
			}
		}
		if (!isHandled) {
			handleApiCommonResult = ApiCommonResult.getFailResult("905",
					ResManager.loadKDString("旧认证。", "OAuth2Filter_1", ResSystemType.KCF.getType()));
		}
		result.setHandled(isHandled);
		result.setData(handleApiCommonResult);
		return result;
	}
}
