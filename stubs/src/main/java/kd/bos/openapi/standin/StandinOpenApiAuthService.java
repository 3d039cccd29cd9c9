// Stand-in for the platform's auth service: checks tokens, JWTs, sign codes and signatures against the data file's
// apps and users.
package kd.bos.openapi.standin;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.spi.OpenApiAuthService;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.service.authorize.model.AuthTypeEnum;
import kd.bos.service.authorize.model.JwtInfo;
import kd.bos.service.authorize.model.SignInfo;

public class StandinOpenApiAuthService implements OpenApiAuthService {

	@Override
	public Open3rdappsDto getThirdAppDtoByNum(String thirdAppNumber, String accountId) {
		JSONObject app = StandinData.find("apps", "number", thirdAppNumber);
		return app == null ? null : JSON.parseObject(app.toJSONString(), Open3rdappsDto.class, Feature.SupportNonPublicField);
	}

	@Override
	public Long getThirdIdByNum(String thirdAppNumber, String accountId) {
		JSONObject app = StandinData.find("apps", "number", thirdAppNumber);
		return app == null ? null : app.getLong("fid");
	}

	@Override
	public Map<String, String> getUserInfoByUserName(String userName) {
		JSONObject user = StandinData.find("users", "username", userName);
		if (user == null) {
			return null;
		}
		Map<String, String> userInfo = new HashMap<>(2);
		userInfo.put("fid", user.getString("fid"));
		userInfo.put("username", user.getString("username"));
		return userInfo;
	}

	@Override
	public AuthResult auth(AuthInfo authInfo) {
		AuthResult result = new AuthResult();
		result.setAuthType(authInfo.getAuthType());
		result.setAccountId(authInfo.getAccountId());
		result.setThirdAppNumber(authInfo.getThirdAppNumber());
		String failure = check(authInfo, result);
		result.setStatus(failure == null);
		result.setMessage(failure == null ? "pass" : failure);
		return result;
	}

	/** Null when the credentials pass, else why they do not. */
	private String check(AuthInfo authInfo, AuthResult result) {
		String authType = authInfo.getAuthType();
		if ("1".equals(authType)) {
			String[] issued = StandinTokenFacadeService.getIssued(authInfo.getAccessToken());
			if (issued == null || !issued[1].equals(authInfo.getAccountId())) {
				return "access_token is not valid for this account.";
			}
			result.setThirdAppNumber(issued[0]);
			return null;
		}
		if ("3".equals(authType)) {
			return checkJwt(authInfo.getJwtInfo());
		}
		JSONObject app = null;
		if (StringUtil.isNotEmpty(authInfo.getSignCode())) {
			app = findAppBySignCode(authInfo.getSignCode());
			if (app == null) {
				return "signCode is not correct.";
			}
			result.setThirdAppNumber(app.getString("number"));
		}
		SignInfo signInfo = authInfo.getSignInfo();
		if ("4".equals(authType) && app != null) {
			return null;
		}
		if ("5".equals(authType) && app != null) {
			result.setData(signInfo.getContent());
			return null;
		}
		if (AuthTypeEnum.AUTH_DIGEST.getId().equals(authType) && signInfo != null) {
			if (app == null) {
				app = StandinData.find("apps", "number", signInfo.getAppId());
				if (app == null) {
					return "invalidAppId";
				}
				if (StandinData.find("users", "username", authInfo.getUser()) == null) {
					return "user " + authInfo.getUser() + " is unknown.";
				}
			}
			String expected = Base64.getEncoder().encodeToString(hmacSha256(app.getString("secret"), signInfo.getContent()));
			return expected.equals(signInfo.getSignature()) ? null : "signature is not correct.";
		}
		return "credentials of auth type " + authType + " are missing.";
	}

	/** A sign code is Base64 of "appNumber:secret". */
	private JSONObject findAppBySignCode(String signCode) {
		if (!EncryptUtil.isBase64(signCode)) {
			return null;
		}
		String[] pair = new String(Base64.getDecoder().decode(signCode), StandardCharsets.UTF_8).split(":", 2);
		JSONObject app = StandinData.find("apps", "number", pair[0]);
		return app != null && pair.length == 2 && pair[1].equals(app.getString("secret")) ? app : null;
	}

	/** An HS256 JWT signed with the secret of the app it is presented for. */
	private String checkJwt(JwtInfo jwtInfo) {
		JSONObject app = StandinData.find("apps", "number", jwtInfo.getThirdAppNumber());
		if (app == null) {
			return "invalidAppId";
		}
		String[] parts = jwtInfo.getJwt().split("\\.");
		if (parts.length != 3) {
			return "jwt is not well formed.";
		}
		byte[] signature = hmacSha256(app.getString("secret"), parts[0] + "." + parts[1]);
		String expected = Base64.getUrlEncoder().withoutPadding().encodeToString(signature);
		return expected.equals(parts[2]) ? null : "jwt signature is not correct.";
	}

	private static byte[] hmacSha256(String secret, String content) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return mac.doFinal(String.valueOf(content).getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
