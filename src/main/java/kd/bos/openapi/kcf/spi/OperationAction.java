package kd.bos.openapi.kcf.spi;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.result.ApiServiceData;

/**
 * Runs the service behind an API of this kind.
 */
public interface OperationAction {

	/**
	 * One shared instance from OpenApiServiceManager serves every request, across threads.
	 */
	ApiServiceData<Object> execute(OpenApiRequest openApiRequest);
}
