/*
 * Each test talks to the servlet over HTTP through the base class helpers. The submit and every
 * follow-up share one path. A POST is accepted with 202 and a reqId. GETs carrying that id in
 * openApiReqId, with queryOpenApiType naming what is wanted, then report the job's state or hand
 * back its result. A job is expected to reach Ready and echo the posted data. An id that was never
 * issued, or an unknown query type, is expected to answer 404.
 */
package kd.bos.openapi.kcf.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.kcf.OpenApiServletTestBase;

/**
 * An async API: submit, poll the status, fetch the result.
 */
public class AsynchronousDispatcherTest extends OpenApiServletTestBase {

	private static final String ASYNC = "/v2/demo/customer/asyncSave";

	/**
	 * Status checks and result fetches are GETs on the submit path, told apart only by the two
	 * query parameters, and they have no body.
	 */
	private static Reply poll(String reqId, String type) throws Exception {
		return call("GET", ASYNC + "?openApiReqId=" + reqId + "&queryOpenApiType=" + type, null, (String) null, withToken());
	}

	@Test
	public void submitWaitForReadyAndFetchTheResult() throws Exception {
		Reply submitted = postJson(ASYNC, "{\"data\":{\"name\":\"Tom\"}}", withToken());
		assertEquals(submitted.toString(), 202, submitted.status);
		String reqId = submitted.json().getJSONObject("data").getString("reqId");
		Reply status = poll(reqId, "checkStatus");
		// Polls at most 50 more times, 100 ms apart, which gives the job about five seconds; the
		// loop stops at the first HTTP 200.
		for (int i = 0; i < 50 && status.status != 200; i++) {
			Thread.sleep(100);
			status = poll(reqId, "checkStatus");
		}
		assertEquals("Ready", status.json().getString("message"));
		// This status sits inside the body and belongs to the job, apart from the HTTP status
		// checked by the loop.
		assertEquals(200, status.json().getJSONObject("data").getIntValue("status"));
		JSONObject result = poll(reqId, "queryResult").json().getJSONObject("data");
		assertEquals("Tom", result.getJSONObject("request").getJSONObject("data").getString("name"));
	}

	@Test
	public void unknownIdAndUnknownTypeAnswerNotFound() throws Exception {
		for (String type : new String[] { "checkStatus", "queryResult" }) {
			Reply reply = poll("12345", type);
			assertEquals(404, reply.status);
			assertEquals("NotFound", reply.json().getString("message"));
		}
		// A type other than checkStatus or queryResult is also a 404, but its reply adds errorCode
		// 404 and a message that names the rejected type.
		Reply other = poll("12345", "other");
		assertEquals(404, other.status);
		assertEquals("404", other.json().getString("errorCode"));
		assertEquals("Bad Request - Unknown queryOpenApiType(other)", other.json().getString("message"));
	}
}
