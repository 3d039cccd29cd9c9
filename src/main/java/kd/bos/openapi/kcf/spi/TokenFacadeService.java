package kd.bos.openapi.kcf.spi;

import kd.bos.openapi.security.model.ApiAuthResultDto;
import kd.bos.service.authorize.model.ApiCommonResult;

/**
 * Issues access tokens for the token URL, reading the request from the current OpenApiAuthContext.
 */
public interface TokenFacadeService {

	/**
	 * Reads the thread's OpenApiAuthContext, so getInstance must have run on this thread.
	 */
	void limit(String url, String clientId, String accountId);

	ApiCommonResult<ApiAuthResultDto> invoke(String url, String version);
}
