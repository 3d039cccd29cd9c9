// Stand-in for the platform's kd.bos.openapi.common.exception.AuthExtendException: an auth plugin failure with its own reply.
package kd.bos.openapi.common.exception;

import java.util.Map;

import kd.bos.openapi.common.constant.ApiErrorCode;

public class AuthExtendException extends OpenApiException {

	private static final long serialVersionUID = 1L;
	private final Map<String, Object> extParam;

	public AuthExtendException(Map<String, Object> extParam, ApiErrorCode errorCode, String message, Object... args) {
		super(errorCode, message, args);
		this.extParam = extParam;
	}

	public Map<String, Object> getExtParam() {
		return extParam;
	}
}
