/*
 * Controller for AI-type APIs, which OpenApiDeployment hands out for ApiServiceType.AI. Both the
 * synchronous and the asynchronous path return null, and it reports itself as a default processor.
 */
package kd.bos.openapi.kcf.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.result.ApiServiceData;

public class AIApiController implements OpenApiController {

    @Override
    public boolean isDefaultProcessor() {
        return true;
    }

    @Override
    public ApiServiceData<Object> execute(final HttpServletRequest req, final HttpServletResponse resp) {

        return null;
    }

    @Override
    public ApiServiceData<Object> asyncExecute(final OpenApiRequest request) {
        return null;
    }
}
