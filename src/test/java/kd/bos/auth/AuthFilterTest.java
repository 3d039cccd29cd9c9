/*
 * Covers each auth form end to end over real HTTP: token issue, access token, JWT, digest
 * signature, access-key digest, basic, sign and plugin. Every case sends headers to the servlet
 * and checks the HTTP status and the JSON status, errorCode and message it gets back. Passing
 * cases hit a save or echo API. The echo cases also check the body the API actually received after
 * auth rewrote it. The last test calls ApiAuthorizeServiceImpl directly, without HTTP.
 */
package kd.bos.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.kcf.OpenApiServletTestBase;

/**
 * Each auth form and the token endpoint, over HTTP through OpenApiServlet.
 */
public class AuthFilterTest extends OpenApiServletTestBase {

	private static final String SAVE = "/v2/demo/customer/save";
	private static final String ECHO = "/v2/demo/custom/echo";
	private static final String BODY = "{\"data\":{\"name\":\"Tom\"}}";
	/**
	 * SIGN_CODE is the base64 of "app:secret", and ACCESS_KEY wraps it again as base64 of
	 * "account:signCode", so an access key carries both the account and the app credentials.
	 */
	private static final String SIGN_CODE = base64(APP + ":" + SECRET);
	private static final String ACCESS_KEY = base64(ACCOUNT + ":" + SIGN_CODE);

	private static void assertPassed(Reply reply) {
		assertEquals(reply.toString(), 200, reply.status);
		assertTrue(reply.toString(), reply.json().getBooleanValue("status"));
	}

	/**
	 * The message is matched by containment, so only a distinctive fragment needs to be given.
	 */
	private static void assertFailed(Reply reply, String errorCode, String message) {
		JSONObject json = reply.json();
		assertFalse(reply.toString(), json.getBooleanValue("status"));
		assertEquals(reply.toString(), errorCode, json.getString("errorCode"));
		assertTrue(reply.toString(), json.getString("message").contains(message));
	}

	/**
	 * Signatures are HMAC-SHA256 with the app secret over the given content, then standard base64.
	 */
	private static String signature(String content) throws Exception {
		return Base64.getEncoder().encodeToString(hmacSha256(SECRET, content));
	}

	private static Reply tokenCall(String body, String... headers) throws Exception {
		return postJson("/oauth2/getToken", body, headers);
	}

	@Test
	public void tokenFromBodyOrBasicHeader() throws Exception {
		// The first call puts the credentials in the JSON body; the second leaves the body empty
		// and sends them as HTTP Basic.
		Reply fromBody = tokenCall("{\"client_id\":\"demo_app\",\"client_secret\":\"" + SECRET + "\"}", "accountId", ACCOUNT);
		assertTrue(fromBody.toString(), fromBody.json().getJSONObject("data").getString("access_token").startsWith("OPENAPIAUTH_"));
		// The URL-safe base64 encoder is used for the Basic value here.
		String basic = Base64.getUrlEncoder().encodeToString((APP + ":" + SECRET).getBytes(StandardCharsets.UTF_8));
		Reply fromHeader = tokenCall("{}", "accountId", ACCOUNT, "Authorization", "Basic " + basic);
		assertTrue(fromHeader.toString(), fromHeader.json().getJSONObject("data").getString("access_token").startsWith("OPENAPIAUTH_"));
	}

	@Test
	public void tokenErrors() throws Exception {
		// The four failures are a wrong secret (401), GET instead of POST (405), an empty body
		// (2001) and an unknown client (2001).
		assertFailed(tokenCall("{\"client_id\":\"demo_app\",\"client_secret\":\"wrong\"}", "accountId", ACCOUNT), "401", "client_secret");
		assertFailed(call("GET", "/oauth2/getToken", null, (String) null, "accountId", ACCOUNT), "405", "请求方式仅支持POST。");
		assertFailed(tokenCall("", "accountId", ACCOUNT), "2001", "请求参数错误: body为空。");
		assertFailed(tokenCall("{\"client_id\":\"nobody\",\"client_secret\":\"x\"}", "accountId", ACCOUNT), "2001", "不存在或未启用");
	}

	@Test
	public void accessTokenPasses() throws Exception {
		assertPassed(postJson(SAVE, BODY, withToken()));
	}

	@Test
	public void accessTokenErrors() throws Exception {
		// A token with the right prefix but unknown gives 401, while a token without the prefix
		// and a call with no credentials both get 905.
		assertFailed(postJson(SAVE, BODY, "accountId", ACCOUNT, "access_token", "OPENAPIAUTH_unknown"), "401", "access_token");
		assertFailed(postJson(SAVE, BODY, "accountId", ACCOUNT, "access_token", "legacy-token"), "905", "旧认证。");
		assertFailed(postJson(SAVE, BODY, "accountId", ACCOUNT), "905", "旧认证。");
	}

	/**
	 * Builds a header.payload.signature JWT with HS256 over the two base64url parts, then
	 * base64url-encodes the whole token and prefixes it with OPENAPIAUTH_.
	 */
	private static String jwt(String secret) throws Exception {
		Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
		String content = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ encoder.encodeToString("{\"client_id\":\"demo_app\"}".getBytes(StandardCharsets.UTF_8));
		String token = content + "." + encoder.encodeToString(hmacSha256(secret, content));
		return "OPENAPIAUTH_" + Base64.getUrlEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void jwtPasses() throws Exception {
		assertPassed(postJson(SAVE, BODY, "accountId", ACCOUNT, "jwt", jwt(SECRET), "client_id", APP));
	}

	@Test
	public void jwtErrors() throws Exception {
		// Signing with another secret fails on the signature; "%%" cannot be decoded at all and
		// gives a different 401 message.
		assertFailed(postJson(SAVE, BODY, "accountId", ACCOUNT, "jwt", jwt("other"), "client_id", APP), "401", "jwt signature");
		assertFailed(postJson(SAVE, BODY, "accountId", ACCOUNT, "jwt", "OPENAPIAUTH_%%", "client_id", APP), "401",
				"AccessToken认证未通过。");
	}

	@Test
	public void digestPostPasses() throws Exception {
		// The first call sends timestamp and nonce; the second omits them and adds a charset to
		// the content type, and both pass.
		assertPassed(postJson(SAVE, BODY, "accountId", ACCOUNT, "appid", APP, "signature", signature(BODY),
				"timestamp", "2026-12-12 10:00:00", "signaturenonce", "n1", "user", "agent"));
		assertPassed(call("POST", SAVE, "application/json; charset=UTF-8", BODY, "accountId", ACCOUNT, "appid", APP,
				"signature", signature(BODY), "user", "agent"));
	}

	@Test
	public void digestGetPasses() throws Exception {
		// For GET the signature covers the query values named in "parameters", joined in that
		// order as "name=Tom&pageNo=1"; it is URL-encoded because base64 can contain '+', '/' and
		// '='.
		String query = "?name=Tom&pageNo=1&appid=demo_app&user=agent&parameters=name,pageNo&signature="
				+ URLEncoder.encode(signature("name=Tom&pageNo=1"), "UTF-8");
		assertPassed(call("GET", "/v2/demo/customer/query" + query, null, (String) null, "accountId", ACCOUNT));
	}

	@Test
	public void digestErrors() throws Exception {
		// Without the user header, digest auth fails with 2002 even though the signature is
		// correct.
		assertFailed(postJson(SAVE, BODY, "accountId", ACCOUNT, "appid", APP, "signature", signature(BODY)), "2002",
				"您的账号在系统中不存在。");
		assertFailed(postJson(SAVE, BODY, "accountId", ACCOUNT, "appid", APP, "signature", signature("other"), "user", "agent"),
				"400", "signature");
		// Digest POST requires a JSON content type; text/plain gives 401 with a message naming
		// application/json.
		assertFailed(call("POST", SAVE, "text/plain", BODY, "accountId", ACCOUNT, "appid", APP, "signature",
				signature(BODY), "user", "agent"), "401", "application/json");
		String query = "?name=Tom&appid=demo_app&user=agent&signature=" + URLEncoder.encode(signature("name=Tom"), "UTF-8");
		Reply noParameters = call("GET", "/v2/demo/customer/query" + query, null, (String) null, "accountId", ACCOUNT);
		// A GET signature without a "parameters" list fails with 400 as both the HTTP status and
		// the error code.
		assertEquals(400, noParameters.status);
		assertFailed(noParameters, "400", "parameters");
	}

	@Test
	public void accessKeyDigestPasses() throws Exception {
		// authtype 2 reads account and app from the access key and checks the body signature; as
		// with digest, a charset suffix is accepted.
		assertPassed(postJson(SAVE, BODY, "accountId", ACCOUNT, "authtype", "2", "openapisign", ACCESS_KEY, "signature",
				signature(BODY)));
		assertPassed(call("POST", SAVE, "application/json;charset=UTF-8", BODY, "accountId", ACCOUNT, "authtype", "2",
				"openapisign", ACCESS_KEY, "signature", signature(BODY)));
	}

	@Test
	public void basicPasses() throws Exception {
		// With authtype 4 no accountId header is needed, because the account comes from the access
		// key.
		assertPassed(postJson(SAVE, BODY, "authtype", "4", "openapisign", ACCESS_KEY));
		// The access key may also arrive as a query value, with no authtype given.
		assertPassed(postJson(SAVE + "?openapisign=" + URLEncoder.encode(ACCESS_KEY, "UTF-8"), BODY, "accountId", ACCOUNT));
	}

	@Test
	public void basicErrors() throws Exception {
		// The three failures are a key that is not base64 (2002), an account 999 that does not
		// exist (HTTP 400 and code 400), and a wrong secret inside the sign code (401).
		assertFailed(postJson(SAVE, BODY, "authtype", "4", "openapisign", "not-base64!"), "2002", "accessKey is invalid");
		Reply unknownAccount = postJson(SAVE, BODY, "authtype", "4", "openapisign", base64("999:" + SIGN_CODE));
		assertEquals(400, unknownAccount.status);
		assertFailed(unknownAccount, "400", "获取数据中心错误。");
		assertFailed(postJson(SAVE, BODY, "authtype", "4", "openapisign", base64(ACCOUNT + ":" + base64(APP + ":wrong"))),
				"401", "signCode");
	}

	@Test
	public void signPassesTheBodyTheAuthServiceReturned() throws Exception {
		// The echo API returns what it received, so data.request.data.name shows that authtype 5
		// passed on the body the auth service returned.
		Reply reply = postJson(ECHO, BODY, "authtype", "5", "openapisign", ACCESS_KEY);
		assertPassed(reply);
		assertEquals("Tom", reply.json().getJSONObject("data").getJSONObject("request").getJSONObject("data").getString("name"));
	}

	/**
	 * Plugin calls send text/plain with authtype 6, the app as client_id and the acting user as
	 * username.
	 */
	private static Reply pluginCall(String body, String userName) throws Exception {
		return call("POST", ECHO, "text/plain", body, "accountId", ACCOUNT, "authtype", "6", "client_id", APP, "username",
				userName);
	}

	@Test
	public void pluginPassesTheDecodedBody() throws Exception {
		Reply reply = pluginCall(base64("hello plugin"), "agent");
		assertPassed(reply);
		// The body arrives base64-decoded; trim allows for surrounding whitespace added in the
		// round trip.
		assertEquals("hello plugin", reply.json().getJSONObject("data").getJSONObject("request").getString("data").trim());
	}

	@Test
	public void pluginErrors() throws Exception {
		Reply notBase64 = pluginCall("not base64!", "agent");
		// This reply is not the standard envelope: it uses HTTP 403 and a "code" key, so those are
		// checked directly.
		assertEquals(403, notBase64.status);
		assertEquals("body_not_base64", notBase64.json().getString("code"));
		// A valid body fails with 2001 when the user is not allowed to act as an agent.
		assertFailed(pluginCall(base64("hi"), "clerk"), "2001", "代理用户");
	}

	@Test
	public void enhanceTokenFollowsTheApp() {
		ApiAuthorizeServiceImpl service = new ApiAuthorizeServiceImpl();
		// Only the configured app counts as enhanced; a plain app and an unknown app both give
		// false, and an empty number throws with an exact message.
		assertTrue(service.isEnhanceToken(APP, ACCOUNT));
		assertFalse(service.isEnhanceToken("plain_app", ACCOUNT));
		assertFalse(service.isEnhanceToken("nobody", ACCOUNT));
		try {
			service.isEnhanceToken("", ACCOUNT);
			throw new AssertionError("an empty app number must throw");
		} catch (OpenApiException e) {
			assertEquals("thirdAppNumber is null.", e.getMessage());
		}
	}
}
