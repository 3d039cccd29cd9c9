// Stand-in for the platform's kd.bos.openapi.common.result.OpenApiResult: the reply written for a failed API call.
package kd.bos.openapi.common.result;

public class OpenApiResult {

	private boolean status = true;
	private String errorCode;
	private String message;
	private Object data;

	public void fail(String message, String errorCode) {
		this.status = false;
		this.message = message;
		this.errorCode = errorCode;
	}

	public boolean isStatus() {
		return status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}

	public Object getData() {
		return data;
	}
}
