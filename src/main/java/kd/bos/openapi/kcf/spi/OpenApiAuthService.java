/*
 * Service contract, found through OpenApiServiceManager, for checking credentials and looking up
 * third-party apps and users.
 */
package kd.bos.openapi.kcf.spi;

import java.util.Map;

import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;

/**
 * Checks credentials and looks up third-party apps and users.
 */
public interface OpenApiAuthService {

	AuthResult auth(AuthInfo authInfo);

	Open3rdappsDto getThirdAppDtoByNum(String thirdAppNumber, String accountId);

	Long getThirdIdByNum(String thirdAppNumber, String accountId);

	Map<String, String> getUserInfoByUserName(String userName);
}
