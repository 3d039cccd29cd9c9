/*
 * Sends authenticated requests through the servlet and checks what the target action receives and
 * how the reply comes back. It covers JSON, query string, form, XML, SOAP, multipart and
 * plugin-parsed bodies. The demo actions echo their input under request, so most checks read that
 * echo back. Each service type is reached by its own path. The WSDL queries and the refusals are
 * checked with their HTTP statuses. The last test skips HTTP: it sets an OpenApiContext by hand
 * around a mock request and calls ParameterHelper directly.
 */
package kd.bos.openapi.kcf.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.kcf.OpenApiServletTestBase;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.context.ParameterHelper;
import kd.bos.openapi.kcf.mock.MockHttpServletRequest;

/**
 * Authenticated calls routed by OpenApiServlet to the controller of each service type.
 */
public class DispatchTest extends OpenApiServletTestBase {

	/**
	 * Fails with the whole reply as the message unless the status is 200, then returns the data
	 * object that the echoing actions fill.
	 */
	private static JSONObject answer(Reply reply) {
		assertEquals(reply.toString(), 200, reply.status);
		return reply.json().getJSONObject("data");
	}

	/**
	 * The message check uses contains, not equals, so a message with extra text, such as an
	 * appended stack, still matches.
	 */
	private static JSONObject error(Reply reply, int httpStatus, String message) {
		assertEquals(reply.toString(), httpStatus, reply.status);
		JSONObject json = reply.json();
		assertTrue(reply.toString(), json.getString("message").contains(message));
		return json;
	}

	@Test
	public void postedFieldsAndPathVariablesReachTheAction() throws Exception {
		JSONObject saved = answer(postJson("/v2/demo/customer/save", "{\"data\":{\"name\":\"Tom\"}}", withToken()));
		assertEquals("save", saved.getString("operation"));
		assertEquals("Tom", saved.getJSONObject("request").getJSONObject("data").getString("name"));
		// The path segment 42 comes through as an id field beside the posted note, with its value
		// turned into the string "42".
		JSONObject audited = answer(postJson("/v2/demo/customer/42/audit", "{\"note\":\"ok\"}", withToken()));
		assertEquals("{\"note\":\"ok\",\"id\":\"42\"}", audited.getJSONObject("request").toJSONString());
	}

	@Test
	public void queryAndFormValuesGoUnderDataWithPagingBeside() throws Exception {
		// Query parameters are split: pageNo and pageSize sit beside data as Integers, and every
		// other field goes into data as a string.
		JSONObject query = answer(call("GET", "/v2/demo/customer/query?name=Tom&pageNo=2&pageSize=10", null, (String) null,
				withToken())).getJSONObject("request");
		assertEquals(Integer.valueOf(2), query.get("pageNo"));
		assertEquals(Integer.valueOf(10), query.get("pageSize"));
		assertEquals("{\"name\":\"Tom\"}", query.getJSONObject("data").toJSONString());
		// A url-encoded form body is split the same way as the query string above, so pageSize 5
		// lands beside data and name lands inside it.
		JSONObject form = answer(call("POST", "/v2/demo/customer/save", "application/x-www-form-urlencoded",
				"name=Ann&pageSize=5", withToken())).getJSONObject("request");
		assertEquals("Ann", form.getJSONObject("data").getString("name"));
		assertEquals(Integer.valueOf(5), form.get("pageSize"));
	}

	@Test
	public void xmlBodyIsAnsweredInXml() throws Exception {
		// The reply follows the request format: an XML body gets an XML reply wrapped in <root>,
		// with the echoed data rendered as nested elements.
		Reply reply = call("POST", "/v2/demo/customer/save", "application/xml", "<req><data><name>Tom</name></data></req>",
				withToken());
		assertEquals(200, reply.status);
		assertTrue(reply.headers.get("Content-Type").startsWith("application/xml"));
		assertTrue(reply.body, reply.body.startsWith("<root>"));
		assertTrue(reply.body, reply.body.contains("<request><data><name>Tom</name></data></request>"));
	}

	@Test
	public void soapBodyElementBecomesTheRequestData() throws Exception {
		// Only the content of the operation element inside soapenv:Body reaches the action. The
		// envelope and the saveCustomer wrapper are dropped, leaving data.name as Tom.
		String soap = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<ns:saveCustomer xmlns:ns=\"http://demo.kapi/customer\"><data><name>Tom</name></data></ns:saveCustomer>"
				+ "</soapenv:Body></soapenv:Envelope>";
		JSONObject request = answer(call("POST", "/v2/demo/customer/save", "text/xml", soap, withToken())).getJSONObject("request");
		assertEquals("Tom", request.getJSONObject("data").getString("name"));
	}

	@Test
	public void uploadedFileIsSentBackAsAnAttachment() throws Exception {
		// The body holds one plain field and one file part; the closing boundary is the boundary
		// followed by two dashes.
		String boundary = "----kapi";
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nTom\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"note.txt\"\r\nContent-Type: text/plain\r\n\r\n"
				+ "hello file\r\n--" + boundary + "--\r\n";
		Reply reply = call("POST", "/v2/demo/customer/save", "multipart/form-data; boundary=" + boundary,
				body.getBytes(StandardCharsets.UTF_8), withToken());
		// The reply body is the raw file content, not JSON. The header is looked up as
		// Content-disposition with a lower-case d, and its value is expected to end with the
		// uploaded file name.
		assertEquals(200, reply.status);
		assertEquals("hello file", reply.body);
		assertTrue(reply.headers.get("Content-disposition").endsWith("note.txt"));
	}

	@Test
	public void deserializerPluginParsesTheBody() throws Exception {
		// The import path hands the text/plain body to a deserializer plugin, which turns
		// name=value lines into fields. So age comes through as the string "7", where a JSON body
		// would keep it a number.
		JSONObject request = answer(call("POST", "/v2/demo/customer/import", "text/plain", "name=Tom\nage=7", withToken()))
				.getJSONObject("request");
		assertEquals("{\"name\":\"Tom\",\"age\":\"7\"}", request.toJSONString());
	}

	@Test
	public void eachServiceTypeAnswersThroughItsOwnAction() throws Exception {
		assertEquals("StandinCustomAction", answer(postJson("/v2/demo/custom/echo", "{}", withToken())).getString("action"));
		assertEquals("StandinMicroserviceAction",
				answer(postJson("/v2/demo/mservice/echo", "{}", withToken())).getString("action"));
		assertEquals("StandinScriptAction", answer(postJson("/v2/demo/script/run", "{}", withToken())).getString("action"));
		Reply servlet = call("GET", "/v2/demo/servlet/hello?name=Ann", null, (String) null, withToken());
		assertEquals("Hello, Ann!", servlet.body);
		Reply ai = postJson("/v2/demo/ai/chat", "{}", withToken());
		assertEquals(200, ai.status);
		assertEquals("", ai.body);
	}

	@Test
	public void wsdlNamesTheSoapVersion() throws Exception {
		// ?wsdl is expected to name the SOAP 1.1 binding namespace and ?wsdl2 the SOAP 1.2 one;
		// both are GETs on the save path.
		Reply wsdl = call("GET", "/v2/demo/customer/save?wsdl", null, (String) null, withToken());
		assertEquals("text/xml", wsdl.headers.get("Content-Type"));
		assertTrue(wsdl.body, wsdl.body.contains("http://schemas.xmlsoap.org/wsdl/soap/") && wsdl.body.contains("saveCustomer"));
		Reply wsdl2 = call("GET", "/v2/demo/customer/save?wsdl2", null, (String) null, withToken());
		assertTrue(wsdl2.body, wsdl2.body.contains("http://schemas.xmlsoap.org/wsdl/soap12/"));
	}

	@Test
	public void dispatchErrors() throws Exception {
		// The expected outcomes are: an unknown API gives 404, a GET on a POST-only API gives 405,
		// and a truncated JSON body gives 400. A servlet API whose class is missing still answers
		// HTTP 200 but names the missing class in the message.
		error(postJson("/v2/demo/nothing", "{}", withToken()), 404, "Cannot found OpenAPI");
		error(call("GET", "/v2/demo/customer/save", null, (String) null, withToken()), 405, "not allowed");
		error(postJson("/v2/demo/customer/save", "{\"data\":", withToken()), 400, "JSON/XML data is invalid");
		error(call("GET", "/v2/demo/servlet/missing", null, (String) null, withToken()), 200, "MissingApiServlet");
		// Lowers the body limit to 64 so that a body of more than 100 characters is refused with
		// 413. The finally block clears the property, so later tests run with the default limit
		// even if the assertion fails.
		System.setProperty("OpenApi.MaxBodySize", "64");
		try {
			char[] big = new char[100];
			java.util.Arrays.fill(big, 'x');
			error(postJson("/v2/demo/customer/save", "{\"data\":{\"name\":\"" + new String(big) + "\"}}", withToken()), 413,
					"Request Entity Too Large");
		} finally {
			System.clearProperty("OpenApi.MaxBodySize");
		}
	}

	@Test
	public void mockRequestHandsInItsDataWithoutReadingABody() {
		// Every method of this proxy request returns null, so it has no body, header or parameter
		// that could feed the parameters.
		HttpServletRequest none = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> null);
		Map<String, Object> data = Collections.singletonMap("name", "Tom");
		// The context is closed in finally, so it does not outlast this test even when the
		// assertion fails.
		OpenApiContext.set(new OpenApiContext(new MockHttpServletRequest(none, data), null, "/v2/demo/customer/save"));
		try {
			ParameterHelper.processParameter();
			// assertSame proves the map given to MockHttpServletRequest is handed on as the same
			// instance, not parsed again or copied.
			assertSame(data, ParameterHelper.getRequestParameter());
		} finally {
			OpenApiContext.close();
		}
	}
}
