// Stand-in for the platform's kd.bos.service.authorize.model.AuthInfo: the credentials handed to the auth service.
package kd.bos.service.authorize.model;

public class AuthInfo {

	private String authType;
	private String signCode;
	private String accountId;
	private String url;
	private boolean commonAuth;
	private SignInfo signInfo;
	private String sense;
	private String accessToken;
	private String thirdAppNumber;
	private JwtInfo jwtInfo;
	private String user;
	private String userType;
	private String language;

	public static AuthInfo of(String authType, String signCode, String accountId) {
		AuthInfo authInfo = new AuthInfo();
		authInfo.authType = authType;
		authInfo.signCode = signCode;
		authInfo.accountId = accountId;
		return authInfo;
	}

	public String getAuthType() { return authType; }
	public void setAuthType(String authType) { this.authType = authType; }
	public String getSignCode() { return signCode; }
	public String getAccountId() { return accountId; }
	public void setAccountId(String accountId) { this.accountId = accountId; }
	public void setUrl(String url) { this.url = url; }
	public void setCommonAuth(boolean commonAuth) { this.commonAuth = commonAuth; }
	public SignInfo getSignInfo() { return signInfo; }
	public void setSignInfo(SignInfo signInfo) { this.signInfo = signInfo; }
	public void setSense(String sense) { this.sense = sense; }
	public String getAccessToken() { return accessToken; }
	public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
	public String getThirdAppNumber() { return thirdAppNumber; }
	public void setThirdAppNumber(String thirdAppNumber) { this.thirdAppNumber = thirdAppNumber; }
	public JwtInfo getJwtInfo() { return jwtInfo; }
	public void setJwtInfo(JwtInfo jwtInfo) { this.jwtInfo = jwtInfo; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public void setUserType(String userType) { this.userType = userType; }
	public void setLanguage(String language) { this.language = language; }
}
