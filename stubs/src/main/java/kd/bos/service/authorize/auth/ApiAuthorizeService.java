// Stand-in for the platform's kd.bos.service.authorize.auth.ApiAuthorizeService: the contract of the API authorizer.
package kd.bos.service.authorize.auth;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.AuthResult;

public interface ApiAuthorizeService {

	ApiCommonResult<AuthResult> auth(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain);

	boolean isEnhanceToken(String thirdAppNumber, String accountId);
}
