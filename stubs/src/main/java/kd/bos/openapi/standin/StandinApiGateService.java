// Stand-in for the platform's gate service: refuses the addresses listed under blockedIps in the data file.
package kd.bos.openapi.standin;

import com.alibaba.fastjson.JSONArray;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.kcf.spi.ApiGateService;
import kd.bos.openapi.security.model.ApiIpInfoDto;

public class StandinApiGateService implements ApiGateService {

	@Override
	public void checkIP(ApiIpInfoDto apiIpInfoDto) {
		JSONArray blocked = StandinData.get().getJSONArray("blockedIps");
		if (blocked != null && blocked.contains(apiIpInfoDto.getIp())) {
			throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED, "IP " + apiIpInfoDto.getIp() + " is not allowed.");
		}
	}
}
