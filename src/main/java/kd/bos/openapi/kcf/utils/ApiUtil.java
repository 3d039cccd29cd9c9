/*
 * Request helpers for the OpenAPI layer: path extraction, reflective instantiation, media-type
 * checks and conversion of OpenApiData into ServiceApiData. The one-argument isAcceptType and
 * isContentType read headers through OpenApiContext and pass them to the two-argument versions.
 */
package kd.bos.openapi.kcf.utils;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.openapi.api.model.ServiceApiData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiContext;

public class ApiUtil {

	public static String getRequestPath(HttpServletRequest request) {
		String servletPath = request.getServletPath();
		String requestURI = request.getRequestURI();
		// String.split treats the servlet path as a regular expression. For example, URI
		// "/ierp/kapi/v2/app/x" with servlet path "/kapi" splits into "/ierp" and "/v2/app/x", and
		// the second piece is returned. The URI must contain the servlet path with text after it.
		String[] path = requestURI.split(servletPath);
		return path[1];
	}

	public static Object newInstance(Class<?> clazz) {
		try {
			// Class.newInstance needs an accessible no-argument constructor; an Exception from it
			// is wrapped with the class name.
			return clazz.newInstance();
		} catch (Exception ex) {
			throw new OpenApiException(ex, ApiErrorCode.HTTP_INTERNAL_ERROR,
					"An error occurred while creating new class:" + clazz.getCanonicalName() + ",Reason:" + ex.getMessage());
		}
	}

	public static Object newInstance(String className) {
		try {
			Class<?> clazz = Class.forName(className);
			return clazz.newInstance();
		} catch (Exception ex) {
			throw new OpenApiException(ex, ApiErrorCode.HTTP_INTERNAL_ERROR,
					"An error occurred while creating new class:" + className + ",Reason:" + ex.getMessage());
		}
	}

	public static boolean isAcceptType(String mediaType) {
		String accept = (OpenApiContext.getRequest() == null) ? "" : OpenApiContext.getRequestHeader("Accept");
		return isAcceptType(mediaType, accept);
	}

	public static boolean isAcceptType(String mediaType, String httpAccept) {
		// This is a plain substring test: Accept "application/json, text/plain" matches
		// "text/plain", and a missing header never matches.
		if (StringUtil.isEmpty(httpAccept)) {
			return false;
		}
		return httpAccept.contains(mediaType);
	}

	public static boolean isContentType(String mediaType) {
		String contentType = (OpenApiContext.getRequest() == null) ? "" : OpenApiContext.getRequestHeader("Content-Type");
		return isContentType(mediaType, contentType);
	}

	public static boolean isContentType(String mediaType, String httpContentType) {
		String defaultMediaType = "application/json";
		// With no Content-Type the request counts as "application/json", so isContentType("json",
		// null) is true; "application/json;charset=UTF-8" also matches "application/json".
		if (StringUtil.isEmpty(httpContentType)) {
			return defaultMediaType.contains(mediaType);
		}
		return httpContentType.contains(mediaType);
	}

	public static boolean isSoap(String contentType) {
		// Matches the SOAP 1.1 and 1.2 content types; an empty content type falls back to JSON and
		// is not SOAP.
		return isContentType("text/xml", contentType) || isContentType("application/soap+xml", contentType);
	}

	public static String getThirdAppId(){
		return RequestContext.get().getApi3rdAppId();
	}

	public static ServiceApiData getServiceApiData(OpenApiData openApiData) {
		if (openApiData == null) {
			return null;
		}
		ServiceApiData serviceApiData = new ServiceApiData();
		serviceApiData.setApiId(openApiData.getApiId());
		serviceApiData.setApiNumber(openApiData.getApiNumber());
		serviceApiData.setBizObject(openApiData.getBizObject());
		serviceApiData.setAppId(openApiData.getAppId());
		serviceApiData.setAppRealId(openApiData.getAppRealId());
		serviceApiData.setCloudId(openApiData.getCloudId());
		serviceApiData.setUrl(openApiData.getUrl());
		// The HTTP method and service type are stored as strings, so both must be non-null in the
		// source.
		serviceApiData.setHttpMethod(openApiData.getHttpMethod().getName());
		serviceApiData.setApiServiceType(openApiData.getApiServiceType().toString());
		serviceApiData.setClassName(openApiData.getClassName());
		serviceApiData.setMethodName(openApiData.getMethodName());
		serviceApiData.setDesensitize(openApiData.isDesensitize());
		serviceApiData.setApiOperationType(openApiData.getApiOperationType());
		serviceApiData.setMuliLang(openApiData.isMuliLang());
		return serviceApiData;
	}
}
