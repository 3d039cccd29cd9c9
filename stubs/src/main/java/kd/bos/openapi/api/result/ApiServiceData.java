// Stand-in for the platform's kd.bos.openapi.api.result.ApiServiceData: a service's result with status, code and message.
package kd.bos.openapi.api.result;

public class ApiServiceData<T> {

	private boolean status;
	private String errorCode;
	private String message;
	private T data;
	private long cost;

	public static <T> ApiServiceData<T> ofTrue(T data, long cost) {
		return of(true, "0", null, data, cost);
	}

	public static <T> ApiServiceData<T> ofFalse(String errorCode, String message, T data, long cost) {
		return of(false, errorCode, message, data, cost);
	}

	private static <T> ApiServiceData<T> of(boolean status, String errorCode, String message, T data, long cost) {
		ApiServiceData<T> result = new ApiServiceData<T>();
		result.status = status;
		result.errorCode = errorCode;
		result.message = message;
		result.data = data;
		result.cost = cost;
		return result;
	}

	public boolean isStatus() {
		return status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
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
}
