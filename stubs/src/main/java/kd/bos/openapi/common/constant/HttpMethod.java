// Stand-in for the platform's kd.bos.openapi.common.constant.HttpMethod: the HTTP method an API accepts.
package kd.bos.openapi.common.constant;

public enum HttpMethod {
	GET, POST, PUT, DELETE, ALL;

	public String getName() {
		return name();
	}
}
