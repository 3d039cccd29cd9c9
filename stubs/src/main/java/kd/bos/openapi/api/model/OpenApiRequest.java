// Stand-in for the platform's kd.bos.openapi.api.model.OpenApiRequest: the request handed to services and plugins.
package kd.bos.openapi.api.model;

import java.util.Map;

public class OpenApiRequest<T> {

	private final String requestUrl;
	private final Map<String, String> queryString;
	private final ServiceApiData serviceApiData;
	private final T data;
	private final Map<String, String> headers;
	private final String httpMethod;

	public OpenApiRequest(String requestUrl, Map<String, String> queryString, ServiceApiData serviceApiData, T data,
			Map<String, String> headers, String httpMethod) {
		this.requestUrl = requestUrl;
		this.queryString = queryString;
		this.serviceApiData = serviceApiData;
		this.data = data;
		this.headers = headers;
		this.httpMethod = httpMethod;
	}

	public ServiceApiData getServiceApiData() {
		return serviceApiData;
	}

	public T getData() {
		return data;
	}
}
