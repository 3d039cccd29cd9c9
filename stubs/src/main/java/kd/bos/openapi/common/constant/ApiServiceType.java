// Stand-in for the platform's kd.bos.openapi.common.constant.ApiServiceType: the kinds of service behind an API.
package kd.bos.openapi.common.constant;

public enum ApiServiceType {
	OPERATION, CUSTOM, SCRIPT, CUSTSERVLET, AI
}
