// Stand-in for the platform's kd.bos.openapi.security.model.ApiAuthResultDto: the token handed to the caller.
package kd.bos.openapi.security.model;

import com.alibaba.fastjson.annotation.JSONField;

public class ApiAuthResultDto {

	private final String accessToken;

	public ApiAuthResultDto(String accessToken) {
		this.accessToken = accessToken;
	}

	@JSONField(name = "access_token")
	public String getAccessToken() {
		return accessToken;
	}
}
