/*
 * Contract every API controller implements: synchronous execution against the servlet request and
 * response, asynchronous execution on a prepared OpenApiRequest, and a default-processor flag. The
 * deprecated no-argument form passes null for both.
 */
package kd.bos.openapi.kcf.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.result.ApiServiceData;

public interface OpenApiController {

    @Deprecated
    default ApiServiceData<Object> execute() {
        return execute(null, null);
    }

    boolean isDefaultProcessor();

    public ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp);

    public ApiServiceData<Object> asyncExecute(OpenApiRequest request);

}
