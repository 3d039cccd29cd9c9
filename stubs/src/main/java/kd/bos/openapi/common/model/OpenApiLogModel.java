// Stand-in for the platform's kd.bos.openapi.common.model.OpenApiLogModel: one entry of the API operation log.
package kd.bos.openapi.common.model;

public class OpenApiLogModel {

	private int timeCost;
	private String url;
	private Integer httpStatus;
	private String errorCode;
	private Boolean status;
	private String errMsg;
	private String apiNumber;
	private String request;
	private String response;

	public int getTimeCost() { return timeCost; }
	public void setTimeCost(int timeCost) { this.timeCost = timeCost; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public Integer getHttpStatus() { return httpStatus; }
	public void setHttpStatus(Integer httpStatus) { this.httpStatus = httpStatus; }
	public String getErrorCode() { return errorCode; }
	public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
	public Boolean getStatus() { return status; }
	public void setStatus(Boolean status) { this.status = status; }
	public String getErrMsg() { return errMsg; }
	public void setErrMsg(String errMsg) { this.errMsg = errMsg; }
	public String getApiNumber() { return apiNumber; }
	public void setApiNumber(String apiNumber) { this.apiNumber = apiNumber; }
	public String getRequest() { return request; }
	public void setRequest(String request) { this.request = request; }
	public String getResponse() { return response; }
	public void setResponse(String response) { this.response = response; }
}
