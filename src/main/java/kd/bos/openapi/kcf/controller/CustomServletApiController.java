/*
 * Runs a user-supplied servlet plug-in whose class name comes from the current OpenApiData in
 * OpenApiContext. The class is resolved through CustServletUtil, and a fresh instance is created
 * on every call and handed the raw request and response. Its input and output parameter strings
 * are then copied into OpenApiContext. Because the plug-in is given the response itself, execute
 * returns null, and asynchronous calls are refused with PLUGIN_ERROR.
 */
package kd.bos.openapi.kcf.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.spi.ICustomApiServlet;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.utils.CustServletUtil;

/**
 * 进行自定义servlet接口处理
 */
public class CustomServletApiController implements OpenApiController {
    private static final Log log = LogFactory.getLog(CustomServletApiController.class);

    @Override
    public ApiServiceData<Object> execute(final HttpServletRequest req, final HttpServletResponse resp) {

        final String className = OpenApiContext.getOpenApiData().getClassName();
        // A null class is thrown inside the try, so the catch below logs it and rewraps it like
        // any other failure.
        final Class<?> cacheClazz = CustServletUtil.getOrRegister(className);
        try {
            if (cacheClazz == null) {
                throw new OpenApiException(ApiErrorCode.HTTP_NOT_ACCEPTABLE,
                        "Cannot create clazz for " + className);
            }
            // 执行被调服务
            // 实例化
            final ICustomApiServlet customApiServlet = (ICustomApiServlet)cacheClazz.newInstance();
            // The plug-in's parameters are read only after doAction returns, so they reflect what
            // it recorded during the call.
            customApiServlet.doAction(req, resp);

            // 获取输入和输出参数，放入上下文
            final String inputPara = customApiServlet.getInputParameter();
            OpenApiContext.setInputParameter(inputPara);

            final String outputPara = customApiServlet.getOutputParameter();
            OpenApiContext.setOutputParameter(outputPara);
            return null;
        }
        catch (final Exception e) {
            final String message =
                    "[OpenAPI] An error occurred while executing the custom servlet, the plug-in className is "
                            + className + ", cause: " + e.getMessage();
            log.error(message, e);
            // Any failure leaves as an OpenApiException with HTTP_NOT_ACCEPTABLE that names the
            // plug-in class and the cause.
            throw new OpenApiException(e, ApiErrorCode.HTTP_NOT_ACCEPTABLE, message);
        }

    }

    @Override
    public ApiServiceData<Object> asyncExecute(final OpenApiRequest openApiRequest) {
        throw new OpenApiException(ApiErrorCode.PLUGIN_ERROR, "CustomApiServletApi cannot support asynchronous requests");
    }

    @Override
    public boolean isDefaultProcessor() {
        return false;
    }

}
