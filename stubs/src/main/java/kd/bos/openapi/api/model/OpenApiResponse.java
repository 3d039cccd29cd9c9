// Stand-in for the platform's kd.bos.openapi.api.model.OpenApiResponse: data with the HTTP status and headers to answer with.
package kd.bos.openapi.api.model;

import java.util.Map;

public class OpenApiResponse<T> {

	private final T data;
	private final Map<String, String> responseHeaders;
	private int httpStatus;

	public OpenApiResponse(T data, Map<String, String> responseHeaders) {
		this.data = data;
		this.responseHeaders = responseHeaders;
	}

	public T getData() {
		return data;
	}

	public Map<String, String> getResponseHeaders() {
		return responseHeaders;
	}

	public int getHttpStatus() {
		return httpStatus;
	}

	public void setHttpStatus(int httpStatus) {
		this.httpStatus = httpStatus;
	}
}
