// Stand-in for the platform's kd.bos.openapi.api.model.ServiceApiData: the API description handed to services.
package kd.bos.openapi.api.model;

public class ServiceApiData {

	private long apiId;
	private String apiNumber;
	private String bizObject;
	private String appId;
	private String appRealId;
	private String cloudId;
	private String url;
	private String httpMethod;
	private String apiServiceType;
	private String className;
	private String methodName;
	private boolean desensitize;
	private String apiOperationType;
	private boolean muliLang;
	private String namespace;
	private String apiDefType;
	private String wsMethodName;
	private boolean outParaWithoutStatus;

	public void setApiId(long apiId) { this.apiId = apiId; }
	public void setApiNumber(String apiNumber) { this.apiNumber = apiNumber; }
	public String getBizObject() { return bizObject; }
	public void setBizObject(String bizObject) { this.bizObject = bizObject; }
	public void setAppId(String appId) { this.appId = appId; }
	public void setAppRealId(String appRealId) { this.appRealId = appRealId; }
	public void setCloudId(String cloudId) { this.cloudId = cloudId; }
	public void setUrl(String url) { this.url = url; }
	public void setHttpMethod(String httpMethod) { this.httpMethod = httpMethod; }
	public String getApiServiceType() { return apiServiceType; }
	public void setApiServiceType(String apiServiceType) { this.apiServiceType = apiServiceType; }
	public void setClassName(String className) { this.className = className; }
	public String getMethodName() { return methodName; }
	public void setMethodName(String methodName) { this.methodName = methodName; }
	public void setDesensitize(boolean desensitize) { this.desensitize = desensitize; }
	public String getApiOperationType() { return apiOperationType; }
	public void setApiOperationType(String apiOperationType) { this.apiOperationType = apiOperationType; }
	public void setMuliLang(boolean muliLang) { this.muliLang = muliLang; }
	public String getNamespace() { return namespace; }
	public void setNamespace(String namespace) { this.namespace = namespace; }
	public void setApiDefType(String apiDefType) { this.apiDefType = apiDefType; }
	public String getWsMethodName() { return wsMethodName; }
	public void setWsMethodName(String wsMethodName) { this.wsMethodName = wsMethodName; }
	public void setOutParaWithoutStatus(boolean outParaWithoutStatus) { this.outParaWithoutStatus = outParaWithoutStatus; }
}
