/*
 * Serves WSDL requests and is selected by OpenApiDeployment when the isWsdl flag is set; that path
 * also skips the ACL and HTTP method checks. WsdlUtil.makeWsdl receives the request, the response
 * and the current OpenApiData, and execute itself returns null. Asynchronous use is rejected with
 * PLUGIN_ERROR.
 */
package kd.bos.openapi.kcf.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.utils.WsdlUtil;

public class WsdlApiController implements OpenApiController {

    @Override
    public ApiServiceData<Object> execute(final HttpServletRequest req, final HttpServletResponse resp) {
        WsdlUtil.makeWsdl(req, resp, OpenApiContext.getOpenApiData());
        return null;
    }

    @Override
    public ApiServiceData<Object> asyncExecute(final OpenApiRequest openApiRequest) {
        throw new OpenApiException(ApiErrorCode.PLUGIN_ERROR, "WsdlApiController cannot support asynchronous requests");
    }

    @Override
    public boolean isDefaultProcessor() {
        return false;
    }
}
