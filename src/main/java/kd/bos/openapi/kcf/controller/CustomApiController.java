/*
 * Routes custom-type API calls to the custom action from OpenApiServiceManager. The synchronous
 * path ignores the servlet request and response and builds its OpenApiRequest from shared context
 * through ParameterHelper. The asynchronous path receives a prepared OpenApiRequest and passes it
 * straight through.
 */
package kd.bos.openapi.kcf.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.kcf.context.ParameterHelper;
import kd.bos.openapi.kcf.spi.OpenApiServiceManager;

/**
 * 进行自定义接口处理
 */
public class CustomApiController implements OpenApiController {

    @Override
    public ApiServiceData<Object> execute(final HttpServletRequest req, final HttpServletResponse resp) {

        final OpenApiRequest openApiRequest = ParameterHelper.getOpenApiRequest();
        // 执行被调服务
        return OpenApiServiceManager.getCustomAction().execute(openApiRequest);
    }

    @Override
    public ApiServiceData<Object> asyncExecute(final OpenApiRequest openApiRequest) {
        // 执行被调服务
        return OpenApiServiceManager.getCustomAction().execute(openApiRequest);
    }

    @Override
    public boolean isDefaultProcessor() {
        return true;
    }

}
