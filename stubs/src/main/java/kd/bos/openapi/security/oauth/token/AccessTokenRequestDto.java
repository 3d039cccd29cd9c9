// Stand-in for the platform's kd.bos.openapi.security.oauth.token.AccessTokenRequestDto: a token request's credentials.
package kd.bos.openapi.security.oauth.token;

public class AccessTokenRequestDto {

	private final String clientSecret;
	private String thirdAppNumber;

	public AccessTokenRequestDto(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public void setThirdAppNumber(String thirdAppNumber) {
		this.thirdAppNumber = thirdAppNumber;
	}
}
