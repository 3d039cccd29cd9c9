/*
 * Selects the controller that will serve an incoming API call. The four-argument lookup first runs
 * the client IP check and, unless the request is for WSDL, the ACL check through the
 * OpenApiDataService. It then rejects a missing API with NOT_FOUND and a mismatched HTTP method
 * with NOT_ALLOWED, sending the status through ApiStreamUtil before throwing. Custom APIs with the
 * MSERVICE plug-in type get a MicroserviceController; other APIs are mapped by service type, and
 * unmapped types raise HTTP_BAD_REQUEST.
 */
package kd.bos.openapi.kcf.core;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.HttpMethod;
import kd.bos.openapi.common.constant.HttpStatus;
import kd.bos.openapi.common.constant.PluginTypeEnum;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.controller.AIApiController;
import kd.bos.openapi.kcf.controller.CustomApiController;
import kd.bos.openapi.kcf.controller.CustomServletApiController;
import kd.bos.openapi.kcf.controller.MicroserviceController;
import kd.bos.openapi.kcf.controller.OpenApiController;
import kd.bos.openapi.kcf.controller.OperationApiController;
import kd.bos.openapi.kcf.controller.ScriptApiController;
import kd.bos.openapi.kcf.controller.WsdlApiController;
import kd.bos.openapi.kcf.mock.MockHttpServletRequest;
import kd.bos.openapi.kcf.utils.ApiStreamUtil;

public class OpenApiDeployment {

	private static Log logger=LogFactory.getLog(OpenApiDeployment.class);
	private static final String Key_API_PUBLISHTAG = "OpenApi.PublishTag";

	public static void initApiData() {
	}

	/**
	 * Only OPERATION, AI, CUSTOM, SCRIPT and CUSTSERVLET are mapped, each to a new instance; a
	 * CUSTOM API reaching here always gets CustomApiController, because the MSERVICE split happens
	 * in the overload below.
	 */
	public static OpenApiController getOpenApiController(final ApiServiceType apiType) {
		if (apiType == ApiServiceType.OPERATION) {
			return new OperationApiController();
		}else if (apiType == ApiServiceType.AI) {
			return new AIApiController();
		} else if (apiType == ApiServiceType.CUSTOM) {
			return new CustomApiController();
		} else if (apiType == ApiServiceType.SCRIPT) {
			return new ScriptApiController();
		} else if (apiType == ApiServiceType.CUSTSERVLET) {
			return new CustomServletApiController();
		}
		throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, "Unsupported Api Type");
	}

	public static OpenApiController getOpenApiController(final OpenApiData openApiData, final String method, final String url) {
		return getOpenApiController(openApiData, method, url, false);
	}

	public static OpenApiController getOpenApiController(final OpenApiData openApiData, final String method,
			final String url, final boolean isWsdl) {

		// The IP and ACL checks run before the null test, so a request for an unknown API is still
		// screened first.
		checkIP();
		if(!isWsdl){
			checkACL(url);
		}


		if (openApiData == null) {
			final String msg = String.format("Cannot found OpenAPI(or disabled), url:%s", url);
			// The HTTP status is sent before the exception, so the response carries NOT_FOUND as
			// well as the error code.
			ApiStreamUtil.sendStatus(HttpStatus.NOT_FOUND.getStatusCode());
			throw new OpenApiException(ApiErrorCode.HTTP_NOT_FOUND, msg);
		}
		//非wsdl请求校验http请求方式 ，wsdl请求直接免检
		if (!isWsdl && openApiData.getHttpMethod() != HttpMethod.ALL
				&& method.compareToIgnoreCase(openApiData.getHttpMethod().getName()) != 0) {
			// The comparison ignores case and HttpMethod.ALL accepts any verb; for example, a GET
			// against an API declared POST ends here with NOT_ALLOWED.
			ApiStreamUtil.sendStatus(HttpStatus.NOT_ALLOWED.getStatusCode());
			throw new OpenApiException(ApiErrorCode.HTTP_NOT_ALLOWED, "HttpMethod " + method + " is not allowed.");
		}

		if (isWsdl) {
			return new WsdlApiController();
		}else{

			// This must be tested before the type mapping, which would otherwise return
			// CustomApiController for every CUSTOM API.
			if(openApiData.getApiServiceType() == ApiServiceType.CUSTOM
					&& PluginTypeEnum.MSERVICE.getValue().equals(openApiData.getPlugintype())){
				return new MicroserviceController();
			}

			return getOpenApiController(openApiData.getApiServiceType());
		}
	}


	public static void checkACL(final String url){
		final Map<String, Object> options = new HashMap<>(1);

		// 模拟请求检验签名专用: 模拟请求的模式下不进行签名校验
		if(OpenApiContext.getRequest() instanceof MockHttpServletRequest){
			// The marker travels in options; real requests pass an empty map.
			options.put("httpRequest", "MockHttpServletRequest");
		}


		OpenApiDataServiceFactory.getOpenApiDataService().checkThirdACL(url, options);
	}


	public static void checkIP(){
		OpenApiDataServiceFactory.getOpenApiDataService().checkClientIP();
	}
}
