/*
 * Turns a controller's ApiServiceData into an HTTP reply, and turns auth results into JSON
 * replies. processResult gets the response from the thread's OpenApiContext. It can unwrap an
 * OpenApiResponse into a status and headers before choosing between a file stream and a JSON or
 * XML envelope, and it stores the written text for the operation log. The three processAuthResult
 * overloads share writeAuthResult. That method optionally maps the error code to an HTTP status,
 * lets an AuthExtendException's extra parameters override headers, status and body, and records
 * the outcome in OpenApiAuthContext when one is bound.
 */
package kd.bos.openapi.kcf.result;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.AuthExtendException;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiFile;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.XmlUtil;
import kd.bos.openapi.kcf.context.OpenApiAuthContext;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.context.ParameterHelper;
import kd.bos.openapi.kcf.utils.ApiStreamUtil;
import kd.bos.openapi.kcf.utils.ApiUtil;
import kd.bos.service.authorize.model.ApiCommonResult;

/**
 * Writes API results and auth results to the response.
 */
public class ResultProcessUtil {

	private static final String APPLICATION_JSON = "application/json";
	private static final String APPLICATION_XML = "application/xml";

	/**
	 * Writes an API result to the response of the current OpenApiContext: an OpenApiResponse gives
	 * its HTTP status and headers, a file is sent as an attachment, anything else as
	 * {status, errorCode, message, data} in JSON, or in XML when the request was XML.
	 */
	public static void processResult(ApiServiceData<Object> apiServiceData) {
		// A null result writes nothing, leaving the response as it is.
		if (apiServiceData == null) {
			return;
		}
		// Callers must be inside dispatch, where the OpenApiContext is bound; the request is not
		// passed in.
		HttpServletResponse response = OpenApiContext.getResponse();
		Object data = apiServiceData.getData();
		if (data instanceof OpenApiResponse) {
			OpenApiResponse<?> openApiResponse = (OpenApiResponse<?>) data;
			// A status of 0 or less keeps the response's current status.
			if (openApiResponse.getHttpStatus() > 0) {
				response.setStatus(openApiResponse.getHttpStatus());
			}
			ParameterHelper.setResponseHeaders(response, openApiResponse.getResponseHeaders());
			// After unwrapping, the inner data goes through the same file or envelope handling as
			// unwrapped data.
			data = openApiResponse.getData();
		}
		try {
			if (data instanceof OpenApiFile) {
				OpenApiFile file = (OpenApiFile) data;
				if (file.isDownload()) {
					ApiStreamUtil.downloadAttachment(file, response);
				} else {
					ApiStreamUtil.openAttachment(file, response);
				}
				// A file reply skips the envelope and the length check, and no output text is
				// stored for the log.
				return;
			}
		} catch (IOException e) {
			// An I/O failure while streaming becomes an OpenApiException, which dispatch's catch
			// turns into an error reply if nothing is committed yet.
			throw new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR, e.getMessage());
		}
		// The LinkedHashMap keeps the key order status, errorCode, message, data in the written
		// text.
		Map<String, Object> result = new LinkedHashMap<String, Object>(4);
		result.put("status", apiServiceData.isStatus());
		result.put("errorCode", apiServiceData.getErrorCode());
		result.put("message", apiServiceData.getMessage());
		result.put("data", data);
		boolean isXml = ApiUtil.isAcceptType(APPLICATION_XML, response.getHeader("Accept"));
		// WriteMapNullValue keeps null fields, so a success still shows "errorCode":null rather
		// than dropping the key.
		String out = isXml ? XmlUtil.objectToXml(result) : JSON.toJSONString(result, SerializerFeature.WriteMapNullValue);
		// The size is measured in bytes of the accept charset, not in characters, before the text
		// is stored or written.
		ParameterHelper.validateParameterLength(out.getBytes(ApiStreamUtil.getAcceptCharset()).length, false);
		OpenApiContext.setOutputParameter(out);
		ApiStreamUtil.writeData(out, response, isXml ? APPLICATION_XML : APPLICATION_JSON);
	}

	public static void processAuthResult(HttpServletRequest request, HttpServletResponse response,
			ApiCommonResult result) {
		// The request argument is not used by any overload.
		writeAuthResult(response, result, false, null);
	}

	/**
	 * With httpStatusByCode the HTTP status follows a 4xx or 5xx error code.
	 */
	public static void processAuthResult(HttpServletRequest request, HttpServletResponse response,
			ApiCommonResult result, boolean httpStatusByCode) {
		writeAuthResult(response, result, httpStatusByCode, null);
	}

	/**
	 * An AuthExtendException shapes the reply with its responseHeader, httpStatus and responseData.
	 */
	public static void processAuthResult(HttpServletRequest request, HttpServletResponse response,
			ApiCommonResult result, Throwable e) {
		// Any other throwable, or null, gives no extra parameters and the plain result is written.
		Map<String, Object> extParam = e instanceof AuthExtendException ? ((AuthExtendException) e).getExtParam() : null;
		writeAuthResult(response, result, false, extParam);
	}

	@SuppressWarnings("unchecked")
	private static void writeAuthResult(HttpServletResponse response, ApiCommonResult<?> result,
			boolean httpStatusByCode, Map<String, Object> extParam) {
		// For example, error code "401" parses to 401 and sets the status, "2001" parses but is
		// outside 400–599 so it is ignored, and "905" is ignored the same way.
		if (httpStatusByCode) {
			int code = toHttpStatus(result.getErrorCode());
			if (code >= 400 && code < 600) {
				response.setStatus(code);
			}
		}
		// The result is serialized first so that responseData below can replace it completely.
		String out = JSON.toJSONString(result, SerializerFeature.WriteMapNullValue);
		if (extParam != null) {
			ParameterHelper.setResponseHeaders(response, (Map<String, String>) extParam.get("responseHeader"));
			int httpStatus = DataUtil.i(extParam.get("httpStatus"));
			// A positive httpStatus from the extension wins over the status set from the error
			// code above.
			if (httpStatus > 0) {
				response.setStatus(httpStatus);
			}
			Object responseData = extParam.get("responseData");
			if (responseData != null) {
				// A String is written as given; any other object is serialized without
				// WriteMapNullValue, so its null fields are dropped.
				out = responseData instanceof String ? (String) responseData : JSON.toJSONString(responseData);
			}
		}
		// No auth context is bound when this is called outside the auth flow; then nothing is
		// recorded.
		OpenApiAuthContext context = OpenApiAuthContext.getContext();
		if (context != null) {
			context.addParamExt("httpStatus", response.getStatus());
			context.addParamExt("status", result.getStatus());
			// Recording errorCode is what makes isParamErrorCode true, even when the code itself
			// is null.
			context.addParamExt("errorCode", result.getErrorCode());
			context.addParamExt("response", out);
		}
		// Auth replies are JSON regardless of what the caller accepts.
		ApiStreamUtil.writeData(out, response, APPLICATION_JSON);
	}

	/**
	 * Integer.parseInt throws NumberFormatException on null or non-numeric text, so both give 0,
	 * which the caller's 400–599 check ignores.
	 */
	private static int toHttpStatus(String errorCode) {
		try {
			return Integer.parseInt(errorCode);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
