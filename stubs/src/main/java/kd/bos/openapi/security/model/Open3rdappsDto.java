// Stand-in for the platform's kd.bos.openapi.security.model.Open3rdappsDto: a third-party app, read from the stand-in data file.
package kd.bos.openapi.security.model;

import java.util.List;

public class Open3rdappsDto {

	private Long fid;
	private boolean enhanceToken;
	private boolean enableAgency;
	private List<Long> agentUserIds;

	public Long getFid() {
		return fid;
	}

	public boolean isEnhanceToken() {
		return enhanceToken;
	}

	public boolean isEnableAgency() {
		return enableAgency;
	}

	public List<Long> getAgentUserIdList() {
		return agentUserIds;
	}
}
