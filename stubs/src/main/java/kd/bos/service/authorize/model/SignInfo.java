// Stand-in for the platform's kd.bos.service.authorize.model.SignInfo: signed content to verify.
package kd.bos.service.authorize.model;

public class SignInfo {

	private String appId;
	private String accountId;
	private String tenantId;
	private String content;
	private String dateTime;
	private String signatureNonce;
	private String signature;
	private String authType;

	public static SignInfo of(String appId, String accountId, String tenantId) {
		SignInfo signInfo = new SignInfo();
		signInfo.appId = appId;
		signInfo.accountId = accountId;
		signInfo.tenantId = tenantId;
		return signInfo;
	}

	public String getAppId() {
		return appId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public void setSignatureNonce(String signatureNonce) {
		this.signatureNonce = signatureNonce;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}
}
