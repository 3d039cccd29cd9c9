/*
 * Starts one embedded Jetty server per JVM with OpenApiServlet mapped under /ierp/kapi, and gives
 * tests static helpers to call it over HttpURLConnection. call sends a method, path, optional
 * content type, body and header pairs, then collects the status, first header values and the body
 * into a Reply. It reads the error stream for statuses of 400 and above. The token and withToken
 * helpers get a fresh access token through the token URL. base64 and hmacSha256 build the
 * credentials that the auth tests sign with.
 */
package kd.bos.openapi.kcf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.BeforeClass;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Starts the module in Jetty as the start joins it (OpenApiServlet at /ierp/kapi/*, port 0) and calls
 * it over HTTP, on the stand-in data file.
 */
public abstract class OpenApiServletTestBase {

	/**
	 * The account, app and secret the test data is expected to hold; AuthFilterTest builds every
	 * credential from these.
	 */
	protected static final String ACCOUNT = "100001";
	protected static final String APP = "demo_app";
	protected static final String SECRET = "demo_secret_123456";
	protected static final String JSON_TYPE = "application/json";

	/**
	 * Static and set once, so every test class that extends this shares one server.
	 */
	private static String baseUrl;

	@BeforeClass
	public static synchronized void startServer() throws Exception {
		// Both the null check and the synchronized method are needed, because @BeforeClass runs
		// for each subclass; the server is never stopped and lives until the JVM exits.
		if (baseUrl == null) {
			// Port 0 lets the OS pick a free port, which is read back from the connector after
			// start.
			Server server = new Server(0);
			ServletContextHandler context = new ServletContextHandler();
			context.setContextPath("/ierp");
			context.addServlet(OpenApiServlet.class, "/kapi/*");
			server.setHandler(context);
			server.start();
			baseUrl = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ierp/kapi";
		}
	}

	/** Headers in pairs: name, value, name, value... */
	protected static Reply call(String method, String path, String contentType, String body, String... headers)
			throws IOException {
		// A null body sends no body at all, unlike "", which sends an empty one.
		return call(method, path, contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8), headers);
	}

	protected static Reply call(String method, String path, String contentType, byte[] body, String... headers)
			throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
		connection.setRequestMethod(method);
		if (contentType != null) {
			connection.setRequestProperty("Content-Type", contentType);
		}
		// Headers come in name/value pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		// Output is enabled only when there is a body, so GET calls without one stay plain GETs.
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
		}
		Reply reply = new Reply();
		// getResponseCode sends the request if it has not been sent yet and waits for the reply.
		reply.status = connection.getResponseCode();
		for (Map.Entry<String, java.util.List<String>> header : connection.getHeaderFields().entrySet()) {
			// The status line appears under a null key and is skipped; only the first value of
			// each header is kept.
			if (header.getKey() != null) {
				reply.headers.put(header.getKey(), header.getValue().get(0));
			}
		}
		// HttpURLConnection throws from getInputStream on 4xx and 5xx, so the error stream is read
		// for those instead.
		InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The error stream can be null when there is no body, which leaves Reply.body as "".
		if (in != null) {
			byte[] buffer = new byte[4096];
			// Reads until read returns -1; a 0 also stops the loop.
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
		}
		reply.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		return reply;
	}

	protected static Reply postJson(String path, String body, String... headers) throws IOException {
		return call("POST", path, JSON_TYPE, body, headers);
	}

	/**
	 * Each call issues a new token through the token URL, so tests do not share tokens.
	 */
	protected static String token() throws IOException {
		Reply reply = postJson("/oauth2/getToken", "{\"client_id\":\"" + APP + "\",\"client_secret\":\"" + SECRET + "\"}",
				"accountId", ACCOUNT);
		return reply.json().getJSONObject("data").getString("access_token");
	}

	/** Headers of a call made with a fresh access token. */
	protected static String[] withToken(String... more) throws IOException {
		// The first four slots are the account and token pairs; the extra pairs are copied in
		// after them.
		String[] headers = new String[4 + more.length];
		headers[0] = "accountId";
		headers[1] = ACCOUNT;
		headers[2] = "access_token";
		headers[3] = token();
		System.arraycopy(more, 0, headers, 4, more.length);
		return headers;
	}

	protected static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	protected static byte[] hmacSha256(String secret, String content) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
	}

	protected static class Reply {
		public int status;
		public String body;
		public final Map<String, String> headers = new LinkedHashMap<>();

		public JSONObject json() {
			return JSON.parseObject(body);
		}

		@Override
		public String toString() {
			// Used as the assertion message, so a failing test shows both the status and the body.
			return status + " " + body;
		}
	}
}
