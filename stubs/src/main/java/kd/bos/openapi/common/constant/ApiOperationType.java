// Stand-in for the platform's kd.bos.openapi.common.constant.ApiOperationType: operations of operation APIs.
package kd.bos.openapi.common.constant;

public enum ApiOperationType {
	QUERY("query"), SAVE("save");

	private final String op;

	ApiOperationType(String op) {
		this.op = op;
	}

	public String getOp() {
		return op;
	}
}
