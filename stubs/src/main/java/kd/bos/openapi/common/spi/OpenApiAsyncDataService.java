// Stand-in for the platform's asynchronous request store: keeps each request's status and result in memory and runs
// the request on an executor.
package kd.bos.openapi.common.spi;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.model.OpenApiAsyncStatusEnum;
import kd.bos.openapi.kcf.core.OpenApiDeployment;

public class OpenApiAsyncDataService {

	private static final Log log = LogFactory.getLog(OpenApiAsyncDataService.class);

	private final Map<Long, Integer> statuses = Collections.synchronizedMap(new HashMap<>());
	private final Map<Long, ApiServiceData<Object>> results = Collections.synchronizedMap(new HashMap<>());
	private final ExecutorService executor = Executors.newFixedThreadPool(2, runnable -> {
		Thread thread = new Thread(runnable, "openapi-async");
		thread.setDaemon(true);
		return thread;
	});

	/** Stores the request as Accepted and runs it; it becomes Ready with the controller's result. */
	public void saveNewRequest(ApiServiceType apiServiceType, long reqId, long apiId, OpenApiRequest openApiRequest) {
		statuses.put(reqId, OpenApiAsyncStatusEnum.Accepted.getStatus());
		executor.execute(() -> {
			ApiServiceData<Object> result;
			try {
				result = OpenApiDeployment.getOpenApiController(apiServiceType).asyncExecute(openApiRequest);
			} catch (RuntimeException e) {
				log.error("async request " + reqId + " failed: " + e.getMessage(), e);
				result = ApiServiceData.ofFalse(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(), e.getMessage(), null, 0L);
			}
			results.put(reqId, result);
			statuses.put(reqId, OpenApiAsyncStatusEnum.Ready.getStatus());
		});
	}

	public int getResultStatus(long reqId) {
		Integer status = statuses.get(reqId);
		return status != null ? status : OpenApiAsyncStatusEnum.NotFound.getStatus();
	}

	public ApiServiceData<Object> queryResult(long reqId) {
		return results.get(reqId);
	}
}
