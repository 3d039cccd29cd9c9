/*
 * Carries one filter's outcome: the payload, whether the filter claimed the request, and optional
 * user, account, auth type and wrapped-request fields that a filter may fill in. The class is
 * plain getters and setters, and only the static factory adds behavior.
 */
package kd.bos.auth.filter;

import java.io.Serializable;
import java.util.Map;

import javax.servlet.http.HttpServletRequestWrapper;

import kd.bos.service.authorize.model.ApiCommonResult;

public class HandleResult<T> implements Serializable {

	private T data;

	/**
	 * Returns a result already marked handled with the given payload, so a filter that wants to
	 * decline must call setHandled(false) afterwards, as BasicAuthFilter does.
	 */
	public static HandleResult<ApiCommonResult> getHandleResult(ApiCommonResult data) {
		HandleResult result = new HandleResult();
		result.setData(data);
		result.setHandled(true);
		return result;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	/**
	 * Defaults to false for plain construction, unlike results built by getHandleResult.
	 */
	private boolean isHandled = false;

	private String user;

	private String accountId;

	/**
	 * Defaults to true, whereas needDoFilter below defaults to false.
	 */
	private boolean needGetUserInfo = true;

	private Map<String, String> userInfo;

	private boolean needDoFilter = false;

	private String authType;

	private HttpServletRequestWrapper requestWrapper;

	public boolean isNeedDoFilter() {
		return needDoFilter;
	}

	public void setNeedDoFilter(boolean needDoFilter) {
		this.needDoFilter = needDoFilter;
	}

	public boolean isHandled() {
		return isHandled;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public void setHandled(boolean isHandled) {
		this.isHandled = isHandled;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public boolean isNeedGetUserInfo() {
		return needGetUserInfo;
	}

	public void setNeedGetUserInfo(boolean needGetUserInfo) {
		this.needGetUserInfo = needGetUserInfo;
	}

	public Map<String, String> getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(Map<String, String> userInfo) {
		this.userInfo = userInfo;
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public HttpServletRequestWrapper getRequestWrapper() {
		return requestWrapper;
	}

	public void setRequestWrapper(HttpServletRequestWrapper requestWrapper) {
		this.requestWrapper = requestWrapper;
	}

}
