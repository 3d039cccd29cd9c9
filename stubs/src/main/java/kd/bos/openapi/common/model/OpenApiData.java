// Stand-in for the platform's kd.bos.openapi.common.model.OpenApiData: an API's definition, read from the stand-in data file.
package kd.bos.openapi.common.model;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import kd.bos.openapi.common.constant.ApiDefType;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.HttpMethod;

public class OpenApiData {

	private long apiId;
	private String apiNumber;
	private String url;
	private ApiServiceType apiServiceType;
	private HttpMethod httpMethod;
	private String className;
	private String methodName;
	private String bizObject;
	private String apiOperationType;
	private String appId;
	private String appRealId;
	private String cloudId;
	private boolean desensitize;
	private boolean async;
	private boolean checkRepeatReq;
	private boolean muliLang;
	private boolean outParaWithoutStatus;
	private String deserializerPlugin;
	private Map<String, Integer> pluginOriginTypeMap = new HashMap<>();
	private String plugintype;
	private String namespace;
	private String wsMethodName;
	private String wsInputParam;
	private ApiDefType apiDefType;
	private Map<String, String> defaultHeaders;
	private String acceptCharset = "UTF-8";
	private transient ApiUriModel apiUriModel;

	public long getApiId() { return apiId; }
	public String getApiNumber() { return apiNumber; }
	public String getUrl() { return url; }
	public ApiServiceType getApiServiceType() { return apiServiceType; }
	public HttpMethod getHttpMethod() { return httpMethod; }
	public String getClassName() { return className; }
	public String getMethodName() { return methodName; }
	public String getBizObject() { return bizObject; }
	public String getApiOperationType() { return apiOperationType; }
	public String getAppId() { return appId; }
	public String getAppRealId() { return appRealId; }
	public String getCloudId() { return cloudId; }
	public boolean isDesensitize() { return desensitize; }
	public boolean isAsync() { return async; }
	public boolean isCheckRepeatReq() { return checkRepeatReq; }
	public boolean isMuliLang() { return muliLang; }
	public boolean isOutParaWithoutStatus() { return outParaWithoutStatus; }
	public String getDeserializerPlugin() { return deserializerPlugin; }
	public Map<String, Integer> getPluginOriginTypeMap() { return pluginOriginTypeMap; }
	public String getPlugintype() { return plugintype; }
	public String getNamespace() { return namespace; }
	public String getWsMethodName() { return wsMethodName; }
	public String getWsInputParam() { return wsInputParam; }
	public ApiDefType getApiDefType() { return apiDefType; }
	public Map<String, String> getDefaultHeaders() { return defaultHeaders; }

	public Charset getAcceptCharset() {
		return Charset.forName(acceptCharset);
	}

	public ApiUriModel getApiUriModel() {
		if (apiUriModel == null) {
			apiUriModel = new ApiUriModel(url);
		}
		return apiUriModel;
	}
}
