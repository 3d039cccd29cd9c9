// Stand-in for the platform's kd.bos.openapi.common.constant.PluginTypeEnum: the plugin type of a custom API.
package kd.bos.openapi.common.constant;

public enum PluginTypeEnum {
	MSERVICE("mservice");

	private final String value;

	PluginTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
