// Stand-in for the platform's kd.bos.openapi.common.constant.ApiErrorCode: error codes with the HTTP status each one carries.
package kd.bos.openapi.common.constant;

public enum ApiErrorCode {
	HTTP_BAD_REQUEST("400", 400),
	HTTP_UNAUTHORIZED("401", 401),
	HTTP_NOT_FOUND("404", 404),
	HTTP_NOT_ALLOWED("405", 405),
	HTTP_NOT_ACCEPTABLE("406", 406),
	HTTP_BODY_TOO_LARGE("413", 413),
	HTTP_INTERNAL_ERROR("500", 500),
	// Business errors are reported in the body and keep HTTP 200.
	Data_Invalid("2001", 200),
	LOGIN_BIZ_ERROR("2002", 200),
	PLUGIN_ERROR("2003", 200),
	Data_Repeat_Execute("2004", 200);

	private final String statusCode;
	private final int httpStatus;

	ApiErrorCode(String statusCode, int httpStatus) {
		this.statusCode = statusCode;
		this.httpStatus = httpStatus;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public int getHttpStatus() {
		return httpStatus;
	}
}
