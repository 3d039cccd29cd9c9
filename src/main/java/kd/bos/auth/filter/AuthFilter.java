/*
 * Contract for one authentication scheme: inspect the request and report whether this filter
 * claimed it.
 */
package kd.bos.auth.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.service.authorize.model.ApiCommonResult;

public interface AuthFilter {
	HandleResult<ApiCommonResult> doFilter(HttpServletRequest request, HttpServletResponse response);
}
