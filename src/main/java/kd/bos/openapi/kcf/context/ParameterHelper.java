/*
 * Reads the HTTP request bound to OpenApiContext, stores its parameters in that context, and later
 * rebuilds them into the map passed to the API. processParameter runs first. It sets the charset
 * and language and reads path variables. It then handles one of three request kinds: multipart
 * parts, GET or url-encoded form fields, or a raw body. A raw body is deserialized by a plugin or
 * by content type into JSON, XML or SOAP structures stored under "Request.Arg0".
 * getRequestParameter and getOpenApiRequest read the context back, merge URL path variables, and
 * wrap the result with the URL, method, query string, headers and service data. Body sizes are
 * checked against a per-tenant limit.
 */
package kd.bos.openapi.kcf.context;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.model.ServiceApiData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.ApiUriModel;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.result.OpenApiFile;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.HttpParameterUtil;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.common.util.OpenJsonUtil;
import kd.bos.openapi.common.util.ParamCaseInsensitiveUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.common.util.XmlJsonUtil;
import kd.bos.openapi.common.wsdl.SoapUtil;
import kd.bos.openapi.kcf.mock.MockHttpServletRequest;
import kd.bos.openapi.kcf.utils.ApiPluginRpcHelper;
import kd.bos.openapi.kcf.utils.ApiStreamUtil;
import kd.bos.openapi.kcf.utils.ApiUtil;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class ParameterHelper {

	/**
	 * Tenant configuration keys for the request and response body limits; both fall back to
	 * MAX_BODY_SIZE.
	 */
	private static final String MAX_BODY_SIZE_KEY = "OpenApi.MaxBodySize";
	private static final String MAX_OUTBODY_SIZE_KEY = "OpenApi.MaxOutBodySize";
	/**
	 * Default value, 30MB =30*1024*1024
	 */
	private static final int MAX_BODY_SIZE = 30 * 1024 * 1024;

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getRequestParameter() {
		try {
			// A mock request carries its own ready-made data, so the context is not consulted.
			if (OpenApiContext.getRequest() instanceof MockHttpServletRequest)
				return ((MockHttpServletRequest) OpenApiContext.getRequest()).getData();
			Map<String, Object> requestData = null;
			Object requestParaData = OpenApiContext.contextMap().get("Request.Arg0");
			// A body that was not parsed into a structure, such as an unrecognised content type
			// left as text, is wrapped as {"data": text}.
			if (requestParaData instanceof String) {
				requestData = new HashMap<String, Object>(1);
				requestData.put("data", requestParaData);
			} else {
				requestData = (Map<String, Object>) requestParaData;
			}
			// Operation-type APIs get query fields nested under a "data" node, and path variables
			// are not merged into their body.
			boolean includeDataNode = OpenApiContext.getOpenApiData().getApiServiceType() == ApiServiceType.OPERATION;
			if (requestData != null && !includeDataNode)
				requestData.putAll(getPathVariableValues());
			if (requestData == null) {
				// no request body: build the parameters from path variables and the context data
				Map<String, String> pathVariableValues = getPathVariableValues();
			// With no body, path variable values go into the context so they join the query and
			// form fields when the map is built.
			for(Map.Entry<String, String> entry:pathVariableValues.entrySet())
				OpenApiContext.setData(entry.getKey(),entry.getValue());
			if (includeDataNode)
				requestData = getQueryParameter(OpenApiContext.contextMap());
			else
				requestData = getQueryParaWithoutDataNode(OpenApiContext.contextMap());
			}
			return requestData;
		} catch (Exception ex) {
			throw new OpenApiException(ex, ApiErrorCode.HTTP_BAD_REQUEST,
					"An error occurred while getting the request parameters: " + ex.getMessage());
		}
		 
	}

	/**
	 * process request parameter
	 */
	public static void processParameter() {
		try {
			HttpServletRequest request = OpenApiContext.getRequest();
			// Mock requests already hold parsed data, so nothing is read from them.
			if (OpenApiContext.getRequest() instanceof MockHttpServletRequest)
				return;
			// Set before any parameter is read, since a servlet container applies the request
			// encoding only to parameters read afterwards.
			request.setCharacterEncoding(ApiStreamUtil.getAcceptCharset().displayName());
			
			final String headerLang = (request == null ? "" : OpenApiContext.getRequestHeader("Accept-Language"));
			if (StringUtil.isNotEmpty(headerLang)) {
				// The header comes from the context's header map, so setOpenApiData must have run;
				// otherwise the map is empty and the language is left unchanged.
				RequestContext.get().setLang(Lang.from(headerLang));
			}
			if (ApiDataUtil.isPathVarUrl(request)) {
				getPathVarContent(request);// Get path information
			}
			// Multipart is checked first, then GET or url-encoded forms; every other request is
			// read as a raw body.
			if (ServletFileUpload.isMultipartContent(request)) {
				getMultipartContent(request);// Get MultipartContent information
			} else if (isCommmonParameter(request)) {
				getFormContent(request);
			} else
				getInputStreamContent(request);
		} catch (OpenApiException ex) {
			// OpenApiException passes through unchanged so size errors keep their own code; any
			// other failure becomes a bad request.
			throw ex;
		} catch (Exception ex) {
			throw new OpenApiException(ex, ApiErrorCode.HTTP_BAD_REQUEST,
					"An error occurred while getting the request parameters: " + ex.getMessage());
		}

	}


	private static Map<String, String> getPathVariableValues() {
		ApiUriModel apiUriModel = OpenApiContext.getOpenApiData().getApiUriModel();
		// Only a URI model with path variables yields values, matched against the URL held in the
		// context.
		if (apiUriModel != null && apiUriModel.isPathVariable())
			return apiUriModel.getMatchValues(OpenApiContext.getContext().getUrl());
		return Collections.emptyMap();
	}

	/**
	 * Parsing path information
	 * 
	 * @param request
	 */
	public static void getPathVarContent(HttpServletRequest request) {
		String pathStr = ApiDataUtil.getPathVarString(request);
		if (!StringUtil.isEmpty(pathStr)) {
			Map<String, String> map = ApiDataUtil.getPathVarMap(pathStr);
			if (map != null) {
				for (Map.Entry<String, String> entry : map.entrySet()) {
					OpenApiContext.addParameter(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * Get request form parameters
	 * 
	 * @param request
	 * @throws Exception
	 */
	public static void getFormContent(HttpServletRequest request) throws Exception {
		Enumeration<?> paramNames = request.getParameterNames();
		// For GET the raw query string is kept as the input text; form posts leave it unset.
		if ("GET".equalsIgnoreCase(request.getMethod()))
			OpenApiContext.setInputParameter(request.getQueryString());
		while (paramNames.hasMoreElements()) {
			String fieldName = (String) paramNames.nextElement();
			String[] fieldValues = request.getParameterValues(fieldName);
			if (!CollectionUtil.isEmpty(fieldValues)) {
				// One value is stored as a String and several as a String[], so consumers must
				// accept both types.
				if (fieldValues.length == 1) {
					String fieldValue = fieldValues[0];
					OpenApiContext.addParameter(fieldName, fieldValue);
				} else {
					OpenApiContext.addParameter(fieldName, fieldValues);
				}
			}
		}
	}

	/**
	 * Get request data stream
	 * 
	 * @param request
	 * @throws Exception
	 */
	public static void getInputStreamContent(HttpServletRequest request) throws Exception {
		// The declared Content-Length is checked first; an unknown length of -1 passes, and
		// readBody then enforces the limit while reading.
		validateParameterLength(request.getContentLength(), true);
		byte[] body = readBody(request.getInputStream(), getMaxBodySize(true));
		StringBuilder sb = new StringBuilder();
		InputStream is = new ByteArrayInputStream(body);
		InputStreamReader isr = new InputStreamReader(is, ApiStreamUtil.getAcceptCharset());
		BufferedReader br = new BufferedReader(isr);
		String str;
		// readLine strips line ends and each line is rejoined with CRLF, so "a\nb" becomes
		// "a\r\nb\r\n".
		while ((str = br.readLine()) != null) {
			sb.append(str);
			sb.append("\r\n");
		}
		String data = sb.toString();
		// Rechecked after re-encoding with the platform default charset, since the CRLF rejoin and
		// charset change can alter the size.
		validateParameterLength(data.getBytes().length, true);
		OpenApiContext.setInputParameter(data);
		Object paraValue = getXMLJsonData(data);
		// Only a non-null result is stored; without it getRequestParameter falls back to the path
		// and query data.
		if (paraValue != null)
			OpenApiContext.addParameter("Request.Arg0", paraValue);
	}

	private static byte[] readBody(InputStream is, long maxSize) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		long total = 0;
		int n;
		while ((n = is.read(buffer)) != -1) {
			total += n;
			// validateParameterLength uses the same limit with >=, so this throws as soon as the
			// running total reaches the limit; e.g. a chunk taking the total to 31457280 bytes
			// under the default stops the read.
			if (total >= maxSize) {
				validateParameterLength(total, true);
			}
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * get MultipartContent data
	 * 
	 * @param request
	 * @throws Exception
	 */
	public static void getMultipartContent(HttpServletRequest request) throws Exception {
		DiskFileItemFactory diskFileFactory = new DiskFileItemFactory();
		ServletFileUpload sfu = new ServletFileUpload(diskFileFactory);
		// The declared length is checked before parsing, and sizeMax caps what the upload library
		// itself will accept.
		validateParameterLength(request.getContentLength(), true);
		sfu.setSizeMax(getMaxBodySize(true));
		List<FileItem> list;
		try {
			list = sfu.parseRequest(request);
		} catch (FileUploadBase.SizeLimitExceededException e) {
			// A library size error at or over the limit is turned into a body-too-large
			// OpenApiException; otherwise the original exception is rethrown.
			validateParameterLength(e.getActualSize(), true);
			throw e;
		}
		Iterator<FileItem> iterator = list.iterator();
		while (iterator.hasNext()) {
			FileItem fileItem = iterator.next();
			String fieldName = fileItem.getFieldName();
			if (fileItem.isFormField()) {
				// body-formdata
				String charset = request.getCharacterEncoding();
				// Decoded with the request charset set earlier by processParameter, or the library
				// default when none is set.
				String value = charset != null ? fileItem.getString(charset) : fileItem.getString();
				OpenApiContext.addParameter(fileItem.getFieldName(), value);
				// A large form field is kept in a temporary file; its value is read, so that file goes.
				fileItem.delete();
			} else {
				// body-binary
				if (StringUtil.isNotEmpty(fileItem.getName())) {
					byte[] fileData = ApiStreamUtil.getBytesByFileItem(fileItem);
					OpenApiFile fileInfo = new OpenApiFile(fileItem.getName(),
							fileItem.getContentType(), false, fileData);
					OpenApiContext.setData(fileItem.getFieldName(), fileInfo);
				}
			}
		}
	}

	/**
	 * Verify if it is a GET request or a url-encoded form
	 * 
	 * @param request
	 * @return
	 */
	public static boolean isCommmonParameter(HttpServletRequest request) {
		if ("GET".equalsIgnoreCase(request.getMethod()))
			return true;
		// A missing Content-Type yields "", which fails this test and sends the request down the
		// raw-body path.
		return getHeader(request, "Content-Type").startsWith("application/x-www-form-urlencoded");
	}

	/**
	 * get reqeust header
	 * 
	 * @param request
	 * @param key
	 * @return
	 */
	private static String getHeader(HttpServletRequest request, String key) {
		if (request == null)
			return "";
		String value = OpenApiContext.getRequestHeader(key);
		return value == null ? "" : value;
	}

	public static Map<String, Object> getQueryParaWithoutDataNode(Map<String, Object> requestData) {
		// A shallow copy, so the caller can add to it without touching the context map.
		Map<String, Object> para = new HashMap<String, Object>(requestData.size());
		for (Map.Entry<String, Object> entry : requestData.entrySet()) {
			para.put(entry.getKey(), entry.getValue());
		}
		return para;
	}

	public static Map<String, Object> getQueryParameter(Map<String, Object> requestData) {
		Map<String, Object> para = new HashMap<String, Object>();
		Map<String, Object> data = new HashMap<String, Object>();
		para.put("data", data);
		for (Map.Entry<String, Object> entry : requestData.entrySet()) {
			// pageNo and pageSize go to the top level as converted by DataUtil.i, and all other
			// keys go under "data"; e.g. {"pageNo":"2","name":"x"} puts pageNo at the top and name
			// inside data.
			if (entry.getKey().equals("pageNo")) {
				para.put("pageNo", DataUtil.i(entry.getValue()));
			} else if (entry.getKey().equals("pageSize")) {
				para.put("pageSize", DataUtil.i(entry.getValue()));
			} else
				data.put(entry.getKey(), entry.getValue());
		}
		return para;
	}

	/**
	 * Get HttpHeaders
	 * 
	 * @param request
	 * @return
	 */
	public static Map<String, String> getHttpHeaders(HttpServletRequest request) {
		if (request == null) {
			return new HashMap<String, String>(1);
		}
		Map<String, String> headers = new HashMap<String, String>(8);
		Enumeration<String> headerNames = request.getHeaderNames();
		if (headerNames != null) {
			while (headerNames.hasMoreElements()) {
				String headerName = headerNames.nextElement();
				// getHeader returns only the first value of a repeated header, so later values are
				// lost.
				headers.put(headerName, request.getHeader(headerName));
			}
		}
		return headers;
	}

	/**
	 * Parameter case-insensitive: get headers from HttpServletRequest.
	 *
	 * @param request http servlet request
	 * @return headers map
	 */
	public static Map<String, String> getHttpHeadersCaseInsensitive(HttpServletRequest request) {
		Map<String, String> headers = new HashMap<>(16);
		Enumeration<String> headerNames = request.getHeaderNames();
		if (headerNames != null) {
			while (headerNames.hasMoreElements()) {
				String headerName = headerNames.nextElement();
				String value = request.getHeader(headerName);
				// Only names recognised by ParamCaseInsensitiveUtil are lowercased; if two sent
				// names lowercase to the same key, the later one wins.
				if (ParamCaseInsensitiveUtil.isCaseInsensitiveKey(headerName.toLowerCase(Locale.getDefault()))) {
					headerName = headerName.toLowerCase(Locale.getDefault());
				}
				headers.put(headerName, value);

			}
		}
		return headers;
	}

	public static void setResponseHeaders(HttpServletResponse response, Map<String, String> headers) {
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				// setHeader replaces any header of the same name already set on the response.
				response.setHeader(header.getKey(), header.getValue());
			}
		}
	}

	public static OpenApiRequest<Map<String, Object>> getOpenApiRequest() {
		Map<String, Object> reqData = getRequestParameter();
		// A bound request is required here; the parameters come from getRequestParameter above.
		String requestUrl = OpenApiContext.getRequest().getRequestURL().toString();
		String httpMethod = OpenApiContext.getRequest().getMethod();
		Map<String, String> queryStringMap = HttpParameterUtil.getQueryStringMap(OpenApiContext.getRequest().getQueryString());
		Map<String, String> reqHeaders = OpenApiContext.getRequestHeaders();
		OpenApiData openApiData = OpenApiContext.getOpenApiData();
		ServiceApiData serviceApiData = ApiUtil.getServiceApiData(openApiData);
		return new OpenApiRequest<Map<String, Object>>(requestUrl,
				queryStringMap, serviceApiData, reqData, reqHeaders, httpMethod);
	}

	/**
	 * convert data(json/xml) to java type, otherwise, keep origin value
	 * 
	 * @param objValue
	 * @return
	 */
	private static Object getXMLJsonData(String objValue) {

		Object result = null;
		try {
			String contentType =
					OpenApiContext.getRequest() == null ? "" : OpenApiContext.getRequestHeader("Content-Type");
			String deserializerPlugin = null;
			Integer pluginOriginType = null;
			OpenApiData openApiData = OpenApiContext.getOpenApiData();
			if (openApiData != null) {
				deserializerPlugin = openApiData.getDeserializerPlugin();
				pluginOriginType = openApiData.getPluginOriginTypeMap().get(deserializerPlugin);
			}
			// A configured deserializer plugin takes precedence over the content type and receives
			// both the raw text and the content type.
			if (deserializerPlugin != null) {
				result = ApiPluginRpcHelper.deserializer(openApiData.getAppId(), deserializerPlugin, pluginOriginType,
						new Object[] {objValue, contentType});
			} else {
				// A request without a Content-Type is read as JSON.
				if (StringUtil.isEmpty(contentType)) {
					result = OpenJsonUtil.fromJson(objValue);
				} else if (ApiUtil.isContentType("application/json", contentType)) {
					result = OpenJsonUtil.fromJson(objValue);
				} else if (ApiUtil.isContentType("application/xml", contentType)
						|| (ApiUtil.isContentType("text/xml", contentType) && !SoapUtil.isSoapBody(objValue))) {
					result = XmlJsonUtil.documentToJSONObject(objValue, getReqMultiValueParams(), false);
					// Only the plain XML branch marks the response this way; JSON and SOAP bodies
					// leave it unset.
					setResponseAcceptType("application/xml");
				} else if (ApiUtil.isContentType("text/xml", contentType)
						|| ApiUtil.isContentType("application/soap+xml", contentType)) {
					result = SoapUtil.readSoapToJson(objValue, getReqMultiValueParams());
				} else
					result = objValue;
			}

		} catch (Exception ex) {
			// Any parse failure, including one raised by a plugin, is reported as a bad request.
			throw new OpenApiException(ex, ApiErrorCode.HTTP_BAD_REQUEST,
					"JSON/XML data is invalid - " + ex.getMessage());
		}
		return result;
	}



	private static void setResponseAcceptType(String acceptType) {
		HttpServletResponse response = OpenApiContext.getResponse();
		if (response != null)
			response.setHeader("Accept", acceptType);
	}



	private static Set<String> getReqMultiValueParams() {
		if (OpenApiContext.getOpenApiData() != null) {
			String url = OpenApiContext.getOpenApiData().getUrl();
			// Names of request parameters that may repeat for this API URL, passed to the XML
			// converters; null when there is no API data.
			return OpenApiDataServiceFactory.getOpenApiDataService().getReqMulValParams(url);
		}
		return null;
	}

	/**
	 * validate parameter length size
	 * 
	 * @param length
	 */
	public static void validateParameterLength(long length, boolean isInputParameter) {
		// default 30MB
		long maxSize = getMaxBodySize(isInputParameter);
		// The >= comparison rejects a body exactly at the limit; with the default of 31457280
		// bytes, a length of 31457280 fails.
		if (length >= maxSize) {
			String paraTypeTips = isInputParameter ? "Request Entity Too Large."
					: "Response Entity Too Large.";
			String msg =
					String.format(paraTypeTips + " The maximum allowed body length is %s bytes, but the current body size is %s bytes.",
							maxSize, length);
			throw new OpenApiException(ApiErrorCode.HTTP_BODY_TOO_LARGE, msg);
		}
	}

	private static long getMaxBodySize(boolean isInputParameter) {
		String bodyKey = isInputParameter ? MAX_BODY_SIZE_KEY : MAX_OUTBODY_SIZE_KEY;
		// Read for the current tenant; both keys default to the same 30 MB value.
		String maxSizeStr =
				McConfigUtil.getPropertyByCurrTenant(bodyKey, String.valueOf(MAX_BODY_SIZE));
		return DataUtil.l(maxSizeStr);
	}
}
