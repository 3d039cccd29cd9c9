/*
 * Dispatches ordinary business operation APIs to the operation action from OpenApiServiceManager.
 * The synchronous path ignores its servlet arguments and builds the OpenApiRequest from shared
 * context through ParameterHelper. The asynchronous path forwards the request it is given
 * unchanged, and both paths return whatever the action returns.
 */
package kd.bos.openapi.kcf.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.kcf.context.ParameterHelper;
import kd.bos.openapi.kcf.spi.OpenApiServiceManager;

/**
 * 进行正常基础业务操作处理
 */
public class OperationApiController implements OpenApiController {

    @Override
    public ApiServiceData<Object> execute(final HttpServletRequest req, final HttpServletResponse resp) {
        // 构建被调服务所需的OpenApiRequest
        final OpenApiRequest openApiRequest = ParameterHelper.getOpenApiRequest();
        // 执行被调服务
        return OpenApiServiceManager.getOperationAction().execute(openApiRequest);
    }

    @Override
    public ApiServiceData<Object> asyncExecute(final OpenApiRequest openApiRequest) {
        // 执行被调服务
        return OpenApiServiceManager.getOperationAction().execute(openApiRequest);
    }

    @Override
    public boolean isDefaultProcessor() {
        return true;
    }

}
