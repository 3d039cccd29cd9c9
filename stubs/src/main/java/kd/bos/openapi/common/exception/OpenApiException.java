// Stand-in for the platform's kd.bos.openapi.common.exception.OpenApiException: an error with its code and HTTP status.
package kd.bos.openapi.common.exception;

import java.util.IllegalFormatException;

import kd.bos.openapi.common.constant.ApiErrorCode;

public class OpenApiException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	private final ApiErrorCode errorCode;

	public OpenApiException(ApiErrorCode errorCode, String message, Object... args) {
		this(null, errorCode, message, args);
	}

	public OpenApiException(Throwable cause, ApiErrorCode errorCode, String message, Object... args) {
		super(format(message, args), cause);
		this.errorCode = errorCode;
	}

	private static String format(String message, Object... args) {
		if (message == null || args == null || args.length == 0) {
			return message;
		}
		try {
			return String.format(message, args);
		} catch (IllegalFormatException e) {
			return message;
		}
	}

	public String getCode() {
		return errorCode.getStatusCode();
	}

	public int getHttpStatus() {
		return errorCode.getHttpStatus();
	}
}
