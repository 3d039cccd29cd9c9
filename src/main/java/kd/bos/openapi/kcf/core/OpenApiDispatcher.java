/*
 * Contract for dispatchers: a controller is injected with setController, execute handles one
 * request and returns its ApiServiceData, and processResult post-processes that data. The
 * deprecated no-argument execute passes a null request and response to the two-argument form.
 */
package kd.bos.openapi.kcf.core;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.kcf.controller.OpenApiController;

public interface OpenApiDispatcher {

    /**
     * 执行分发处理，不传入请求与响应
     *
     * @return 处理结果
     */
    @Deprecated
    default ApiServiceData<Object> execute() {
        return execute(null, null);
    };

    /**
     * 执行分发处理，需传入请求及响应
     *
     * @param req
     * @param resp
     * @return 处理结果
     */
    public ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp);

    /**
     * 处理返回的响应结果
     *
     * @param apiServiceData
     */
    public void processResult(ApiServiceData<Object> apiServiceData);

    /**
     * 设置处理的Controller
     *
     * @param controller
     */
    public void setController(OpenApiController controller);

}
