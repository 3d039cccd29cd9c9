// Stand-in for the platform's kd.bos.service.authorize.model.JwtInfo: a JWT to verify.
package kd.bos.service.authorize.model;

public class JwtInfo {

	private String jwt;
	private String accountId;
	private String thirdAppNumber;

	public String getJwt() {
		return jwt;
	}

	public void setJwt(String jwt) {
		this.jwt = jwt;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getThirdAppNumber() {
		return thirdAppNumber;
	}

	public void setThirdAppNumber(String thirdAppNumber) {
		this.thirdAppNumber = thirdAppNumber;
	}
}
