package kd.bos.openapi.kcf.spi;

import kd.bos.openapi.security.model.ApiIpInfoDto;

/**
 * Gate checks; checkIP throws when the address is refused.
 */
public interface ApiGateService {

	/**
	 * Returning normally means the address is allowed.
	 */
	void checkIP(ApiIpInfoDto apiIpInfoDto);
}
