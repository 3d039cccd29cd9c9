/*
 * Controller for custom APIs whose plug-in type is MSERVICE; OpenApiDeployment chooses it before
 * the general custom case. Synchronous calls build an OpenApiRequest from shared context through
 * ParameterHelper, and asynchronous calls pass on the given request. Both go to the microservice
 * action from OpenApiServiceManager.
 */
package kd.bos.openapi.kcf.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.kcf.context.ParameterHelper;
import kd.bos.openapi.kcf.spi.OpenApiServiceManager;

/**
 * 微服务处理Controller
 */
public class MicroserviceController implements OpenApiController {

    @Override
    public boolean isDefaultProcessor() {
        return true;
    }

    @Override
    public ApiServiceData<Object> execute(final HttpServletRequest req, final HttpServletResponse resp) {
        final OpenApiRequest openApiRequest = ParameterHelper.getOpenApiRequest();
        return OpenApiServiceManager.getMicroserviceAction().execute(openApiRequest);
    }

    @Override
    public ApiServiceData<Object> asyncExecute(final OpenApiRequest openApiRequest) {
        return OpenApiServiceManager.getMicroserviceAction().execute(openApiRequest);
    }
}
