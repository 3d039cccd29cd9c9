/*
 * Masks sensitive values in inbound OpenAPI request text before it is used elsewhere, and rewrites
 * GET query keys to the entity field names. The public entry points first decide whether an API
 * qualifies. A GET query string is then rebuilt pair by pair. A JSON, XML or SOAP body is instead
 * parsed to fastjson objects, has its "data" entries masked in place by updateJsonObjectValue, and
 * is serialized back. Field lookups go through findObjectFieldName. Masked values come from
 * PrivacyCenterServiceHelper, with the current language and the "api" scene.
 */
package kd.bos.openapi.kcf.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Locale;
import java.util.Map.Entry;

import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.RestSoapType;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.ParamCaseInsensitiveUtil;
import kd.bos.openapi.common.util.XmlJsonUtil;
import kd.bos.openapi.common.util.XmlUtil;
import kd.bos.openapi.common.wsdl.SoapUtil;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * <p>处理脱敏字段以及脱敏导致的参数顺序【key:value】改变</p>
 */
public class DesensitizeUtil {
	private static final Log log = LogFactory.getLog(DesensitizeUtil.class);

	/**
	 * 将脱敏字段的key转换成乱序接口实体字段名，如果无脱敏字段则不处理【乱序接口和不是乱序接口的都可以用】
	 */
	public static String handleRequestDesensitize(String request, OpenApiData openApiData) {
		// Takes the content type from the request held by OpenApiContext, so this overload needs a
		// live API request context.
		String contentType = OpenApiContext.getRequest().getContentType();
		return handleRequestDesensitize(request,openApiData, contentType);
	}

	/**
	 * Returns the input unchanged in these cases: the request is empty, openApiData is null, the
	 * API does not qualify for masking, or the content type matches none of the four handled
	 * types.
	 */
	public static String handleRequestDesensitize(String request, OpenApiData openApiData, String contentType) {
		if (!StringUtils.isEmpty(request) && openApiData != null ) {
			// 只有乱序接口的get请求的请求参数才需要处理
			boolean isGet = "GET".equalsIgnoreCase(openApiData.getHttpMethod().getName());
			// An API qualifies only when its desensitize flag is on, its service type is
			// OPERATION, and its operation is query or save, compared case-insensitively.
			boolean isDesensitize = openApiData.isDesensitize() && ApiServiceType.OPERATION == openApiData.getApiServiceType()  &&
					(ApiOperationType.QUERY.getOp().equalsIgnoreCase(openApiData.getApiOperationType())
							|| ApiOperationType.SAVE.getOp().equalsIgnoreCase(openApiData.getApiOperationType()));
			if (isGet && isDesensitize) {
				// Query string example: "a=1&b=2" gives two pairs. A pair is split at its first "=", so
				// "a=" and "a=b=c" are kept; a pair without "=", such as "a", is dropped.
				String[] params = request.split("&");
				if (params != null && params.length > 0) {
					StringBuilder paramsBuilder = new StringBuilder();
					// The counter advances for every pair, dropped ones included, so the "&" check
					// below compares against the full pair count.
					int i = 0;
					for (String param : params) {
						i++;
						String [] nameValue = param.split("=", 2);
						if(nameValue != null && nameValue.length == 2) {
							// The rebuilt string uses the field name mapped by the data service
							// for this API in place of the caller's key.
							String fieldName = findObjectFieldName(openApiData.getApiId(), nameValue[0]);
							String value = nameValue[1];
							Object desensitizeValue ="***";
							// A field name that, lowercased, is in
							// ParamCaseInsensitiveUtil.headerhashcode gets "***" without a
							// privacy-center call. Other values are masked by the business object,
							// field, language and "api" scene.
							if(ParamCaseInsensitiveUtil.headerhashcode.contains(fieldName.toLowerCase(Locale.ENGLISH))){
								desensitizeValue = "***";
							}else if(isDesensitize){
								desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(openApiData.getBizObject(),fieldName , Lang.get().toString(), "api", null, value);
							}else{
								desensitizeValue=value;
							}

							// Example: "a=1&b=2", where a maps to x and b maps to y, becomes
							// "x=<masked 1>&y=<masked 2>".
							paramsBuilder.append(fieldName).append("=").append(desensitizeValue);
							if (i < params.length) {
								paramsBuilder.append("&");
							}
						}
					}
					request = paramsBuilder.toString();
				}
				return request;
			}else if (!isDesensitize){//非乱序接口非处理
				return request;
			}

			if(ApiUtil.isContentType("application/json",contentType)){
				request = jsonRequestDesensitive(request, openApiData);
			}else if(ApiUtil.isContentType("application/xml",contentType)){
				// The XML is turned into JSON, only the "data" entries are masked, and the whole
				// object is written back to XML, so content outside "data" is regenerated rather
				// than copied.
				JSONObject jsonObject = XmlJsonUtil.documentToJSONObject(request);
				Object dataObj = jsonObject.get("data");
				if (dataObj instanceof JSONObject) {
					updateJsonObjectValue((JSONObject) dataObj, openApiData);
				} else if (dataObj instanceof JSONArray) {
					for (int i = 0; i < ((JSONArray) dataObj).size(); i++) {
						JSONObject oneData = ((JSONArray) dataObj).getJSONObject(i);
						updateJsonObjectValue(oneData, openApiData);
					}
				}
				request = XmlUtil.objectToXml(jsonObject);

			}else if(ApiUtil.isContentType("text/xml",contentType) || ApiUtil.isContentType("application/soap+xml",contentType)){
				JSONObject jsonObject  = SoapUtil.readSoapToJson(request);
				Object dataObj = jsonObject.get("data");
				// text/xml is rebuilt as a SOAP 1.1 envelope and application/soap+xml as SOAP 1.2,
				// using the API's namespace and input parameter.
				RestSoapType soapType = ApiUtil.isContentType("text/xml",contentType)?RestSoapType.SOAP1_1:RestSoapType.SOAP1_2;
				if (dataObj instanceof JSONObject) {
					updateJsonObjectValue((JSONObject) dataObj, openApiData);
				} else if (dataObj instanceof JSONArray) {
					for (int i = 0; i < ((JSONArray) dataObj).size(); i++) {
						JSONObject oneData = ((JSONArray) dataObj).getJSONObject(i);
						updateJsonObjectValue(oneData, openApiData);
					}
				}
				request = SoapUtil.getSoapXml(jsonObject,soapType,openApiData.getNamespace(),openApiData.getWsInputParam());
			}

		}
		return request;
	}

	/**
	 * Handles two shapes: an object whose "data" is an object or an array of objects, or a
	 * top-level array of objects. Any other shape is only re-serialized.
	 */
	private static String jsonRequestDesensitive(String request, OpenApiData openApiData) {
		Object requestObj = JsonUtil.parseJson(request);
		if (requestObj instanceof JSONObject) {
			// 处理所有字段
			JSONObject reqJson = (JSONObject) requestObj;
			Object data = reqJson.get("data");
			if (data instanceof JSONArray) { // 批量
				for (int i = 0; i < ((JSONArray) data).size(); i++) {
					JSONObject oneData = ((JSONArray) data).getJSONObject(i);
					updateJsonObjectValue(oneData, openApiData);
				}
			} else if (data instanceof JSONObject) {
				updateJsonObjectValue((JSONObject) data, openApiData);
			}
		} else if (requestObj instanceof JSONArray) { // 批量
			JSONArray reqJsonArray = (JSONArray) requestObj;
			for (int i = 0; i < reqJsonArray.size(); i++) {
				JSONObject oneData = reqJsonArray.getJSONObject(i);
				updateJsonObjectValue(oneData, openApiData);
			}
		}
		// Output is pretty-printed, so its whitespace differs from the input even when no value
		// was masked.
		return JSON.toJSONString(requestObj, true);
	}


	/**
	 * Masks values in place down to three levels: plain fields; the fields of an object or
	 * object-array value; and the fields of an object or object-array nested in those. At the
	 * third level every value, whatever its type, is passed whole to getDesensitizeValue. JSON
	 * keys stay as sent, and the mapped name is used only for the lookup.
	 */
	private static void updateJsonObjectValue(JSONObject oneData, OpenApiData openApiData) {

		if (oneData == null || openApiData == null) {
			return;
		}
		// Entry.setValue writes through to oneData, so the caller's object is changed without
		// building a new map.
		for (Entry<String, Object> entry : oneData.entrySet()) {
			String fieldName = findObjectFieldName(openApiData.getApiId(), entry.getKey());
			Object entryValue = entry.getValue();
			if (entryValue instanceof JSONArray) {
				JSONArray entryValueArray = (JSONArray) entryValue;
				for (int i = 0; i < entryValueArray.size(); i++) {
					// Each array element is read as a JSONObject, so the masking expects arrays of
					// objects here.
					JSONObject entryValueArrayData = entryValueArray.getJSONObject(i);
					for (Entry<String, Object> entryValueArrayDataEntry : entryValueArrayData.entrySet()) {
						String entryValueArrayDataEntryFieldName = findObjectFieldName(openApiData.getApiId(), entryValueArrayDataEntry.getKey());
						Object entryValueArrayDataEntryValue = entryValueArrayDataEntry.getValue();
						// A child array has its elements masked; the array itself is kept.
						if (entryValueArrayDataEntryValue instanceof JSONArray) {
							JSONArray entryValueArrayDataEntryValueArray = (JSONArray) entryValueArrayDataEntryValue;
							for (int j = 0; j < entryValueArrayDataEntryValueArray.size(); j++) {
								JSONObject entryValueArrayDataEntryValueArrayData = entryValueArrayDataEntryValueArray.getJSONObject(j);
								for (Entry<String, Object> entryValueArrayDataEntryValueArrayDataEntry : entryValueArrayDataEntryValueArrayData.entrySet()) {
									String entryValueArrayDataEntryValueArrayDataEntryFieldName = findObjectFieldName(openApiData.getApiId(), entryValueArrayDataEntryValueArrayDataEntry.getKey());
									Object desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(openApiData.getBizObject(), entryValueArrayDataEntryValueArrayDataEntryFieldName, Lang.get().toString(), "api", null, entryValueArrayDataEntryValueArrayDataEntry.getValue());
									entryValueArrayDataEntryValueArrayDataEntry.setValue(desensitizeValue);
								}
							}
						} else if (entryValueArrayDataEntryValue instanceof JSONObject) {
							for (Entry<String, Object> entryValueArrayDataEntryValueArrayDataEntry : ((JSONObject) entryValueArrayDataEntryValue).entrySet()) {
								String entryValueArrayDataEntryValueArrayDataEntryFieldName = findObjectFieldName(openApiData.getApiId(), entryValueArrayDataEntryValueArrayDataEntry.getKey());
								Object desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(openApiData.getBizObject(), entryValueArrayDataEntryValueArrayDataEntryFieldName, Lang.get().toString(), "api", null, entryValueArrayDataEntryValueArrayDataEntry.getValue());
								entryValueArrayDataEntryValueArrayDataEntry.setValue(desensitizeValue);
							}

						} else {
							Object desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(openApiData.getBizObject(), entryValueArrayDataEntryFieldName, Lang.get().toString(), "api", null, entryValueArrayDataEntry.getValue());
							entryValueArrayDataEntry.setValue(desensitizeValue);
						}

					}
				}

			// Same case as above: a top-level array keeps its masked elements.
			} else if (entryValue instanceof JSONObject) {
				for (Entry<String, Object> entryValueArrayDataEntry : ((JSONObject) entryValue).entrySet()) {
					String entryValueArrayDataEntryFieldName = findObjectFieldName(openApiData.getApiId(), entryValueArrayDataEntry.getKey());
					Object entryValueArrayDataEntryValue = entryValueArrayDataEntry.getValue();
					if (entryValueArrayDataEntryValue instanceof JSONArray) {
						JSONArray entryValueArrayDataEntryValueArray = (JSONArray) entryValueArrayDataEntryValue;
						for (int i = 0; i < entryValueArrayDataEntryValueArray.size(); i++) {
							JSONObject entryValueArrayDataEntryValueArrayData = entryValueArrayDataEntryValueArray.getJSONObject(i);
							for (Entry<String, Object> entryValueArrayDataEntryValueArrayDataEntry : entryValueArrayDataEntryValueArrayData.entrySet()) {
								String entryValueArrayDataEntryValueArrayDataEntryFieldName = findObjectFieldName(openApiData.getApiId(), entryValueArrayDataEntryValueArrayDataEntry.getKey());
								Object desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(openApiData.getBizObject(), entryValueArrayDataEntryValueArrayDataEntryFieldName, Lang.get().toString(), "api", null, entryValueArrayDataEntryValueArrayDataEntry.getValue());
								entryValueArrayDataEntryValueArrayDataEntry.setValue(desensitizeValue);
							}
						}
					} else if (entryValueArrayDataEntryValue instanceof JSONObject) {
						for (Entry<String, Object> entryValueArrayDataEntryValueArrayDataEntry : ((JSONObject) entryValueArrayDataEntryValue).entrySet()) {
							String entryValueArrayDataEntryValueArrayDataEntryFieldName = findObjectFieldName(openApiData.getApiId(), entryValueArrayDataEntryValueArrayDataEntry.getKey());
							Object desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(openApiData.getBizObject(), entryValueArrayDataEntryValueArrayDataEntryFieldName, Lang.get().toString(), "api", null, entryValueArrayDataEntryValueArrayDataEntry.getValue());
							entryValueArrayDataEntryValueArrayDataEntry.setValue(desensitizeValue);
						}

					} else {
						Object desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(openApiData.getBizObject(), entryValueArrayDataEntryFieldName, Lang.get().toString(), "api", null, entryValueArrayDataEntry.getValue());
						entryValueArrayDataEntry.setValue(desensitizeValue);
					}

				}
			} else {
				// Scalar or null values at the top level are masked directly under their mapped
				// field name.
				Object desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(openApiData.getBizObject(), fieldName, Lang.get().toString(), "api", null, entry.getValue());
				entry.setValue(desensitizeValue);
			}
		}
	}

	/**
	 * Fetches the data service on every call and caches nothing here, so each key masked costs one
	 * lookup.
	 */
	private static String findObjectFieldName(Long apiId, String fieldName) {
		OpenApiDataService openApiDataService = OpenApiDataServiceFactory.getOpenApiDataService();
		return openApiDataService.findObjectFieldName(apiId, fieldName);
	}
}
