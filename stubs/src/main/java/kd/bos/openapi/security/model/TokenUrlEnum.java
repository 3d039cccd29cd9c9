// Stand-in for the platform's kd.bos.openapi.security.model.TokenUrlEnum: the token URLs and their types.
package kd.bos.openapi.security.model;

public enum TokenUrlEnum {
	GET_TOKEN("/oauth2/getToken", "getToken");

	private final String url;
	private final String type;

	TokenUrlEnum(String url, String type) {
		this.url = url;
		this.type = type;
	}

	public static TokenUrlEnum getToken(String url) {
		for (TokenUrlEnum item : values()) {
			if (item.url.equals(url)) {
				return item;
			}
		}
		return null;
	}

	public String getType() {
		return type;
	}
}
