// Stand-in for the platform's kd.bos.openapi.common.result.OpenApiAsyncResult: the state of an asynchronous request.
package kd.bos.openapi.common.result;

public class OpenApiAsyncResult {

	private final long reqId;
	private final int status;
	private final String desc;

	public OpenApiAsyncResult(long reqId, int status, String desc) {
		this.reqId = reqId;
		this.status = status;
		this.desc = desc;
	}

	// Written as text so that clients reading JSON numbers as doubles keep every digit.
	public String getReqId() {
		return String.valueOf(reqId);
	}

	public int getStatus() {
		return status;
	}

	public String getDesc() {
		return desc;
	}
}
