// Stand-in for the platform's kd.bos.openapi.common.constant.ResSystemType: the resource systems of localized texts.
package kd.bos.openapi.common.constant;

public enum ResSystemType {
	KCF("bos-open-kcf"), BASE("bos-open-base");

	private final String type;

	ResSystemType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
