// Stand-in for the platform's API definition type: how an API was defined.
package kd.bos.openapi.common.constant;

public enum ApiDefType {
	REST("rest"), SOAP("soap");

	private final String code;

	ApiDefType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
