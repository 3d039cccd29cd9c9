/*
 * Checks two early steps of an OpenAPI call. The first is how OauthTokenUtil sorts the token
 * headers into an auth type. The second is a token-authenticated JSON save sent through the
 * servlet, whose reply echoes the posted data.
 */
package kd.bos.openapi.kcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.kcf.utils.OauthTokenUtil;

public class ServletStartTest extends OpenApiServletTestBase {

	@Test
	public void tokenInfoTellsJwtFromAccessToken() {
		Map<String, String> headers = new HashMap<>();
		headers.put("jwt", "OPENAPIAUTH_abc");
		headers.put("access_token", "OPENAPIAUTH_def");
		// With both headers set, authType 3 is expected, so the jwt header decides over
		// access_token; once jwt is removed, the same map gives authType 1.
		Map<String, String> info = OauthTokenUtil.getTokenInfo(headers);
		assertEquals("3", info.get("authType"));
		assertEquals("1", info.get("isNewTokenAuth"));
		headers.remove("jwt");
		assertEquals("1", OauthTokenUtil.getTokenInfo(headers).get("authType"));
	}

	@Test
	public void tokenThenSaveThroughTheServlet() throws Exception {
		// withToken() supplies the auth headers. The reply's data names the action that ran and
		// carries, under request, the body the action received.
		Reply reply = postJson("/v2/demo/customer/save", "{\"data\":{\"name\":\"Tom\",\"age\":7}}", withToken());
		assertEquals(reply.toString(), 200, reply.status);
		JSONObject data = reply.json().getJSONObject("data");
		assertEquals("StandinOperationAction", data.getString("action"));
		JSONObject posted = data.getJSONObject("request").getJSONObject("data");
		assertEquals("Tom", posted.getString("name"));
		assertTrue(reply.json().getBooleanValue("status"));
	}
}
