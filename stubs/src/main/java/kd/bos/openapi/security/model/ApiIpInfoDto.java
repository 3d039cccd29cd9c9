// Stand-in for the platform's kd.bos.openapi.security.model.ApiIpInfoDto: a caller's address to check.
package kd.bos.openapi.security.model;

public class ApiIpInfoDto {

	private String ip;
	private Long thirdId;
	private String accountId;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setThirdId(Long thirdId) {
		this.thirdId = thirdId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
}
