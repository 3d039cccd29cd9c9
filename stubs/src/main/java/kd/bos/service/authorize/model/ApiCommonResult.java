// Stand-in for the platform's kd.bos.service.authorize.model.ApiCommonResult: the result of an auth step.
package kd.bos.service.authorize.model;

public class ApiCommonResult<T> {

	private Boolean status;
	private String errorCode;
	private String message;
	private T data;

	public static <T> ApiCommonResult<T> getSuccessResult(String errorCode, String message) {
		return of(true, errorCode, message);
	}

	public static <T> ApiCommonResult<T> getFailResult(String errorCode, String message) {
		return of(false, errorCode, message);
	}

	private static <T> ApiCommonResult<T> of(boolean status, String errorCode, String message) {
		ApiCommonResult<T> result = new ApiCommonResult<T>();
		result.status = status;
		result.errorCode = errorCode;
		result.message = message;
		return result;
	}

	public void fail(String message, String errorCode) {
		this.status = false;
		this.message = message;
		this.errorCode = errorCode;
	}

	public Boolean getStatus() {
		return status;
	}

	public void setStatus(Boolean status) {
		this.status = status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
