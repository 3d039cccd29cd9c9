/*
 * Detects WSDL requests from the query string and writes the generated WSDL document back to the
 * client. getAllKeys parses the query keys, which isWsdl (GET only) and isWsdlRequest (any method)
 * scan for "wsdl" or "wsdl2" regardless of case. makeWsdl copies the API metadata into a
 * ServiceApiData and picks a SOAP version from the same keys. It then asks the WSDL action from
 * OpenApiServiceManager for the text and writes it as text/xml.
 */
package kd.bos.openapi.kcf.utils;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.model.ServiceApiData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.HttpMethod;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.util.IOUtil;
import kd.bos.openapi.kcf.spi.OpenApiServiceManager;

public class WsdlUtil {
	
	 private static Log log = LogFactory.getLog(WsdlUtil.class);
	private static final String CONTENT_TYPE = "text/xml";
	private static final String WSDL2 = "wsdl2";
	private static final String WSDL1 = "wsdl";

	private static final String SOAP_11 = "soap11";
	private static final String SOAP_12 = "soap12";

	private static final String SPLIT_AND = "&";
	private static final String SPLIT_EQ = "=";
	public static boolean isWsdl(HttpServletRequest req) {
		if (req == null)
			return false;
		// Only GET qualifies, so a POST with ?wsdl returns false here, unlike isWsdlRequest.
		if (!HttpMethod.GET.getName().equals(req.getMethod()))
			return false;
		String query = req.getQueryString();
		List<String> queryKeys = getAllKeys(query);
		for (String key : queryKeys) {
			if (WSDL2.equalsIgnoreCase(key) || WSDL1.equalsIgnoreCase(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Like isWsdl, but accepts any HTTP method.
	 */
	public static boolean isWsdlRequest(HttpServletRequest req) {
		//获取请求query
		if (req == null)
			return false;
		String query = req.getQueryString();
		List<String> queryKeys = getAllKeys(query);
		for (String key : queryKeys) {
			if (WSDL2.equalsIgnoreCase(key) || WSDL1.equalsIgnoreCase(key)) {
				return true;
			}
		}
		return false;
	}

	public static void makeWsdl(HttpServletRequest req,HttpServletResponse res,OpenApiData openApiData) {
		ServiceApiData serviceApiData = new ServiceApiData();
		serviceApiData.setClassName(openApiData.getClassName());
		serviceApiData.setMethodName(openApiData.getMethodName());
		serviceApiData.setNamespace(openApiData.getNamespace());
		serviceApiData.setApiId(openApiData.getApiId());
		serviceApiData.setAppId(openApiData.getAppId());
		serviceApiData.setApiServiceType(openApiData.getApiServiceType().name());
		serviceApiData.setHttpMethod(openApiData.getHttpMethod().getName());
		  // The API definition type may be null, in which case a null code is passed rather than
		  // dereferencing it.
		  serviceApiData.setApiDefType( openApiData.getApiDefType()!=null?openApiData.getApiDefType().getCode():null);
		  serviceApiData.setApiOperationType(openApiData.getApiOperationType());
		  serviceApiData.setWsMethodName(openApiData.getWsMethodName());
		  serviceApiData.setOutParaWithoutStatus(openApiData.isOutParaWithoutStatus());

		String query = req.getQueryString();
		// Defaults to soap11 when neither key appears, for example for the query "a=1&b=2".
		String soap = SOAP_11;
		List<String> queryKeys = getAllKeys(query);
		// The first matching key wins: "wsdl2&wsdl" gives soap12, while "wsdl&wsdl2" gives soap11.
		for (String key : queryKeys) {
			if (WSDL2.equalsIgnoreCase(key)) {
				soap = SOAP_12;
				break;
			}else if (WSDL1.equalsIgnoreCase(key)) {
				soap = SOAP_11;
				break;
			}
		}

		String out = OpenApiServiceManager.getWsdlAction().execute(serviceApiData,soap);
		OutputStream outputStream = null;
		try {
			outputStream = res.getOutputStream();
			res.setContentType(CONTENT_TYPE);
			// Written as UTF-8 whatever the server's default charset, the encoding XML reads when none is named.
			outputStream.write(out.getBytes(StandardCharsets.UTF_8));
			outputStream.flush();
		} catch (Exception e) {
			// Any failure while writing is wrapped as an internal-error OpenApiException, and the
			// finally block still closes the stream.
			throw new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR,
					"makeWsdl exception:" + e.getMessage());
		} finally {
			IOUtil.closeQuietly(outputStream);
		}
	}

	
	
	private static List<String> getAllKeys(String query) {
		List<String> keylist = new ArrayList<String>();
		// A request without a query string gives an empty list, so both checks return false.
		if ( query == null ){
			return keylist;
		}
		// Keys are taken as written, not URL-decoded: "wsdl=1&x" yields ["wsdl", "x"], and a bare
		// "wsdl" with no "=" still counts as a key.
		String[] params = query.split(SPLIT_AND);
		if (params.length > 0) {
			for (String param : params) {
				String[] key = param.split(SPLIT_EQ);
				if (key.length > 0) {
					keylist.add(key[0]);
				}
			}
		}
		return keylist;
	}
}
