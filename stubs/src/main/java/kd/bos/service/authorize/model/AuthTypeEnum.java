// Stand-in for the platform's kd.bos.service.authorize.model.AuthTypeEnum: the auth types the module names.
package kd.bos.service.authorize.model;

public enum AuthTypeEnum {
	AUTH_DIGEST("2");

	private final String id;

	AuthTypeEnum(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
