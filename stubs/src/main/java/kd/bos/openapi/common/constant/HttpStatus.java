// Stand-in for the platform's kd.bos.openapi.common.constant.HttpStatus: the HTTP statuses the module sets.
package kd.bos.openapi.common.constant;

public enum HttpStatus {
	OK(200), BAD_REQUEST(400), NOT_FOUND(404), NOT_ALLOWED(405), TOO_MANY_REQUESTS_429(429);

	private final int statusCode;

	HttpStatus(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
