// Stand-in for the platform's kd.bos.openapi.common.model.OpenApiAsyncStatusEnum: states of an asynchronous request, as HTTP statuses.
package kd.bos.openapi.common.model;

public enum OpenApiAsyncStatusEnum {
	Ready(200, "Ready"), Accepted(202, "Accepted"), NotFound(404, "NotFound");

	private final int status;
	private final String desc;

	OpenApiAsyncStatusEnum(int status, String desc) {
		this.status = status;
		this.desc = desc;
	}

	public static OpenApiAsyncStatusEnum getOpenApiAsync(int status) {
		for (OpenApiAsyncStatusEnum item : values()) {
			if (item.status == status) {
				return item;
			}
		}
		return null;
	}

	public int getStatus() {
		return status;
	}

	public String getStatusStr() {
		return String.valueOf(status);
	}

	public String getDesc() {
		return desc;
	}
}
