/*
 * Checks what the servlet writes to the API log and how OpenApiExceptionUtil turns exceptions into
 * error replies. The log entries are read from the data service's list. Each test notes the list
 * size before a call and then waits for the next entry of its URL, because the entry appears only
 * after the reply. Some tests switch system parameters in the shared StandinData and restore them
 * in finally. Other tests see those changes while they are set. The exception tests use a proxy
 * response whose status lives in the static status array.
 */
package kd.bos.openapi.kcf.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.kcf.OpenApiServletTestBase;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.standin.StandinData;

/**
 * The auth log, the API log with desensitized requests, and the error replies.
 */
public class OpenApiLogTest extends OpenApiServletTestBase {

	private static List<OpenApiLogModel> logs() {
		return OpenApiDataServiceFactory.getOpenApiDataService().getApiLogs();
	}

	/** The first log of url written from index on; the servlet writes it after the reply is sent. */
	private static OpenApiLogModel awaitLog(String url, int from) throws InterruptedException {
		// Waits up to 100 rounds of 20 ms, about two seconds. Each round re-reads logs() and scans
		// only from index from on, so entries left by earlier calls to the same URL are skipped.
		for (int wait = 0; wait < 100; wait++) {
			for (int i = from; i < logs().size(); i++) {
				if (url.equals(logs().get(i).getUrl())) {
					return logs().get(i);
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no log of " + url);
	}

	private static void setSysParameter(String key, String value) {
		StandinData.get().getJSONObject("sysParameters").put(key, value);
	}

	@Test
	public void tokenCallIsLoggedWithSecretsMaskedUnlessTheLevelIsNone() throws Exception {
		int from = logs().size();
		String token = token();
		OpenApiLogModel log = awaitLog("/oauth2/getToken", from);
		// A secret keeps its first and last three characters around six asterisks. The token in
		// the response is masked the same way, and the full token must not appear anywhere.
		assertTrue(log.getRequest(), log.getRequest().contains("\"client_secret\" : \"dem******456\""));
		String masked = token.substring(0, 3) + "******" + token.substring(token.length() - 3);
		assertTrue(log.getResponse(), log.getResponse().contains("\"access_token\" : \"" + masked + "\""));
		assertFalse(log.getResponse().contains(token));
		from = logs().size();
		postJson("/oauth2/getToken", "{\"client_id\":\"" + APP + "\",\"client_secret\":\"abcde\"}", "accountId", ACCOUNT);
		String shortSecret = awaitLog("/oauth2/getToken", from).getRequest();
		// The five-character secret abcde is expected as six asterisks with no characters kept.
		assertTrue(shortSecret, shortSecret.contains("\"client_secret\" : \"******\""));
		// With the level set to none, no new entry may appear within 300 ms; the finally block
		// puts detail back.
		setSysParameter("api_log_level", "none");
		try {
			int count = logs().size();
			token();
			Thread.sleep(300);
			assertEquals(count, logs().size());
		} finally {
			setSysParameter("api_log_level", "detail");
		}
	}

	@Test
	public void apiLogMasksSensitiveFieldsOfDesensitizeApis() throws Exception {
		String[] headers = withToken();
		int from = logs().size();
		postJson("/v2/demo/customer/save", "{\"data\":{\"name\":\"Tom\",\"tel\":\"13800001111\"}}", headers);
		String saved = awaitLog("/v2/demo/customer/save", from).getRequest();
		// The 11-digit number keeps its first and last digits around nine asterisks, while the
		// unlisted name stays readable.
		assertTrue(saved, saved.contains("1*********1") && saved.contains("Tom") && !saved.contains("13800001111"));
		headers = withToken();
		from = logs().size();
		// A GET is logged as its raw query string, with only the sensitive values masked. phone
		// keeps its outer digits, and appid becomes *** in full.
		call("GET", "/v2/demo/customer/query?phone=13800001111&name=Tom&appid=x", null, (String) null, headers);
		assertEquals("phone=1*********1&name=Tom&appid=***", awaitLog("/v2/demo/customer/query", from).getRequest());
		headers = withToken();
		from = logs().size();
		// An empty value and a value that itself contains = keep their exact form in the logged
		// query.
		call("GET", "/v2/demo/customer/query?phone=13800001111&name=&note=a=b", null, (String) null, headers);
		assertEquals("phone=1*********1&name=&note=a=b", awaitLog("/v2/demo/customer/query", from).getRequest());
	}

	@Test
	public void apiLogMasksEntriesOfDesensitizeApis() throws Exception {
		String[] headers = withToken();
		int from = logs().size();
		// The tel field is masked wherever it sits: in an array directly under data, in an array
		// inside an array element, and in an array inside a nested object.
		postJson("/v2/demo/customer/save", "{\"data\":{\"tel\":[{\"tel\":\"13800001111\"}],"
				+ "\"contacts\":[{\"tel\":[{\"tel\":\"13900002222\"}]}],\"main\":{\"tel\":[{\"tel\":\"13700003333\"}]}}}", headers);
		JSONObject data = JSON.parseObject(awaitLog("/v2/demo/customer/save", from).getRequest()).getJSONObject("data");
		assertEquals("1*********1", data.getJSONArray("tel").getJSONObject(0).getString("tel"));
		assertEquals("1*********2", data.getJSONArray("contacts").getJSONObject(0).getJSONArray("tel").getJSONObject(0).getString("tel"));
		assertEquals("1*********3", data.getJSONObject("main").getJSONArray("tel").getJSONObject(0).getString("tel"));
		headers = withToken();
		from = logs().size();
		// In an XML body with two data elements, each tel is masked on its own.
		call("POST", "/v2/demo/customer/save", "application/xml",
				"<req><data><tel>13800001111</tel></data><data><tel>13900002222</tel></data></req>", headers);
		String batch = awaitLog("/v2/demo/customer/save", from).getRequest();
		assertTrue(batch, batch.contains("<tel>1*********1</tel>") && batch.contains("<tel>1*********2</tel>"));
	}

	/**
	 * Holds the response status between proxy calls, so handle and the assertions see the same
	 * value.
	 */
	private static int[] status = new int[1];

	/**
	 * The proxy response records setStatus in status[0] and returns it from getStatus; any other
	 * method returns null. statusBefore stands for a status already set before the handler runs.
	 */
	private static OpenApiResult handle(Throwable e, int statusBefore) {
		status[0] = statusBefore;
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(OpenApiLogTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
					if (method.getName().equals("setStatus")) {
						status[0] = (Integer) args[0];
					}
					return method.getName().equals("getStatus") ? status[0] : null;
				});
		OpenApiContext.set(new OpenApiContext(null, response, "/v2/demo/customer/save"));
		try {
			return OpenApiExceptionUtil.handleException(e, response);
		} finally {
			OpenApiContext.close();
		}
	}

	@Test
	public void exceptionsMapToCodeAndHttpStatus() {
		// A KDException keeps its platform error code, and the status is left at 200.
		OpenApiResult kd = handle(new KDException(null, BosErrorCode.apiIO, "disk"), 200);
		assertEquals("bos.apiIO", kd.getErrorCode());
		assertEquals(200, status[0]);
		// The message is taken from the first OpenApiException with a message on the way to the root cause.
		Throwable cause = new OpenApiException(new IllegalStateException("B"), ApiErrorCode.PLUGIN_ERROR, "A");
		// A plain wrapper gives errorCode 500 and moves the HTTP status from 200 to 400.
		OpenApiResult other = handle(new RuntimeException("wrapper", cause), 200);
		assertEquals("500", other.getErrorCode());
		assertTrue(other.getMessage(), other.getMessage().startsWith("A,Reason:B"));
		assertEquals(400, status[0]);
		// A status of 404 already set before the handler runs is left as it is.
		handle(new RuntimeException("late"), 404);
		assertEquals(404, status[0]);
	}

	@Test
	public void stackIsShownWhenAskedAndCutBeforeTheServlet() throws Exception {
		// With showstack on, the message carries the stack after a ====Stack==== marker. It
		// includes the OpenApiDeployment frames but stops before any frame of OpenApiServlet.java.
		setSysParameter("api_openlog_showstack", "true");
		try {
			JSONObject reply = postJson("/v2/demo/nothing", "{}", withToken()).json();
			String message = reply.getString("message");
			assertEquals("404", reply.getString("errorCode"));
			assertTrue(message, message.contains("====Stack====") && message.contains("OpenApiDeployment"));
			assertFalse(message, message.contains("(OpenApiServlet.java"));
		} finally {
			setSysParameter("api_openlog_showstack", "false");
		}
	}
}
