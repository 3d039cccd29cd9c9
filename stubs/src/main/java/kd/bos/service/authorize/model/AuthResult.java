// Stand-in for the platform's kd.bos.service.authorize.model.AuthResult: the outcome of a credential check.
package kd.bos.service.authorize.model;

import java.util.Map;

public class AuthResult {

	private boolean status;
	private String message;
	private String data;
	private Map<String, Object> params;
	private String accountId;
	private Long thirdId;
	private Long agentUserId;
	private String thirdAppNumber;
	private String authType;

	public boolean isStatus() { return status; }
	public void setStatus(boolean status) { this.status = status; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
	public String getData() { return data; }
	public void setData(String data) { this.data = data; }
	public Map<String, Object> getParams() { return params; }
	public void setParams(Map<String, Object> params) { this.params = params; }
	public String getAccountId() { return accountId; }
	public void setAccountId(String accountId) { this.accountId = accountId; }
	public void setThirdId(Long thirdId) { this.thirdId = thirdId; }
	public void setAgentUserId(Long agentUserId) { this.agentUserId = agentUserId; }
	public String getThirdAppNumber() { return thirdAppNumber; }
	public void setThirdAppNumber(String thirdAppNumber) { this.thirdAppNumber = thirdAppNumber; }
	public void setAuthType(String authType) { this.authType = authType; }
}
