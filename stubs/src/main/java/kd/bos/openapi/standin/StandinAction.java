// Stand-in for the platform's API actions: answers with what it was asked (the action, service type, operation,
// business object and request data), or with the file the request carries.
package kd.bos.openapi.standin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.model.ServiceApiData;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.result.OpenApiFile;

public class StandinAction {

	public ApiServiceData<Object> execute(OpenApiRequest openApiRequest) {
		Object requestData = openApiRequest.getData();
		OpenApiFile file = findFile(requestData);
		if (file != null) {
			return ApiServiceData.ofTrue(file, 0L);
		}
		ServiceApiData api = openApiRequest.getServiceApiData();
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("action", getClass().getSimpleName());
		answer.put("serviceType", api.getApiServiceType());
		answer.put("operation", api.getApiOperationType());
		answer.put("bizObject", api.getBizObject());
		answer.put("request", requestData);
		return ApiServiceData.ofTrue(answer, 0L);
	}

	/** An uploaded file among the request's values or those of its "data" node. */
	private static OpenApiFile findFile(Object requestData) {
		if (!(requestData instanceof Map)) {
			return null;
		}
		for (Object value : ((Map<?, ?>) requestData).values()) {
			OpenApiFile file = value instanceof OpenApiFile ? (OpenApiFile) value : findFile(value);
			if (file != null) {
				return file;
			}
		}
		return null;
	}
}
