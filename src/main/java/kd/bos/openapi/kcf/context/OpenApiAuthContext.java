package kd.bos.openapi.kcf.context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.lang.Lang;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.common.util.HttpParameterUtil;
import kd.bos.openapi.common.util.IOUtil;
import kd.bos.openapi.common.util.OpenJsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.utils.OauthTokenUtil;

/**
 * The request as the auth filters and the token service see it, bound to the current thread from
 * getInstance until close.
 */
public class OpenApiAuthContext {

	/**
	 * One context per thread. Every getInstance needs a matching close, or a pooled thread keeps
	 * it.
	 */
	private static final ThreadLocal<OpenApiAuthContext> threadLocal = new ThreadLocal<OpenApiAuthContext>();

	private final HttpServletRequest request;
	private final Map<String, String> headers;
	private final Map<String, String> queryMap;
	private final String body;
	private final Map<String, Object> contextMap = new HashMap<String, Object>();
	private final Map<String, String> tokenInfo;
	private final Map<String, Object> paramExt = new HashMap<String, Object>();

	private OpenApiAuthContext(HttpServletRequest request) {
		this.request = request;
		this.headers = ParameterHelper.getHttpHeadersCaseInsensitive(request);
		Map<String, String> query = HttpParameterUtil.getQueryStringMap(request.getQueryString());
		// A missing query string becomes an empty map, so the getters never see null.
		this.queryMap = query != null ? query : new HashMap<String, String>(1);
		// Reads the input stream here, once; later readers of the same request get what is left of
		// it.
		this.body = readBody(request);
		// Query values go in first, so a non-empty body replaces any query parameter named
		// "Request.Arg0".
		this.contextMap.putAll(queryMap);
		if (StringUtil.isNotEmpty(body)) {
			contextMap.put("Request.Arg0", parseBody(body));
		}
		// getAuthType calls get on this map without a null check.
		this.tokenInfo = OauthTokenUtil.getTokenInfo(headers);
	}

	/**
	 * Creates the context of this request and binds it to the current thread.
	 */
	public static OpenApiAuthContext getInstance(HttpServletRequest request, HttpServletResponse response) {
		OpenApiAuthContext context = new OpenApiAuthContext(request);
		// Replaces any context already bound to this thread.
		threadLocal.set(context);
		return context;
	}

	public static OpenApiAuthContext getContext() {
		return threadLocal.get();
	}

	public static void close() {
		threadLocal.remove();
	}

	/**
	 * Form and multipart bodies are left to the servlet container, so they read as "".
	 */
	private static String readBody(HttpServletRequest request) {
		String contentType = request.getContentType();
		if (contentType != null && (contentType.startsWith("application/x-www-form-urlencoded")
				|| contentType.startsWith("multipart/"))) {
			return "";
		}
		try {
			// Decoded as UTF-8 whatever charset the request declares.
			return new String(IOUtil.getByteArray(request.getInputStream()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// A read failure counts as an empty body, so no "Request.Arg0" entry is added.
			return "";
		}
	}

	/**
	 * JSON text becomes its parsed value. Anything that fails to parse, or parses to null, stays
	 * the raw string.
	 */
	private static Object parseBody(String body) {
		try {
			Object json = OpenJsonUtil.fromJson(body);
			return json != null ? json : body;
		} catch (RuntimeException e) {
			return body;
		}
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public Map<String, String> getQueryMap() {
		return queryMap;
	}

	public String getBody() {
		return body;
	}

	public Map<String, Object> getContextMap() {
		return contextMap;
	}

	public Map<String, String> getTokenInfo() {
		return tokenInfo;
	}

	/**
	 * The type of the token header, else the "authtype" header, else the "authtype" query value.
	 */
	public String getAuthType() {
		String authType = tokenInfo.get("authType");
		if (StringUtil.isEmpty(authType)) {
			authType = headers.get("authtype");
		}
		if (StringUtil.isEmpty(authType)) {
			authType = queryMap.get("authtype");
		}
		return authType;
	}

	/**
	 * The account named by the "accountId" header, else the query, else the JSON body; null when none
	 * names a known account.
	 */
	public Account getCurrentCenter() {
		// headers is case-insensitive; queryMap is not, so the query key must be exactly
		// "accountId".
		String accountId = headers.get("accountId");
		if (StringUtil.isEmpty(accountId)) {
			accountId = queryMap.get("accountId");
		}
		Object bodyParam = contextMap.get("Request.Arg0");
		// Only a JSON object body is searched; arrays and plain text are skipped.
		if (StringUtil.isEmpty(accountId) && bodyParam instanceof Map) {
			accountId = StringUtil.getStringValue(((Map<?, ?>) bodyParam).get("accountId"));
		}
		return StringUtil.isEmpty(accountId) ? null : AccountUtils.getAccountById(accountId);
	}

	public String getIp() {
		return request.getRemoteAddr();
	}

	public Lang getLang() {
		String acceptLanguage = headers.get("Accept-Language");
		return StringUtil.isEmpty(acceptLanguage) ? null : Lang.from(acceptLanguage);
	}

	public void addParamExt(String key, Object value) {
		paramExt.put(key, value);
	}

	public Object getParamExt(String key) {
		return paramExt.get(key);
	}

	/**
	 * True once a result with an error code has been recorded, which is when the auth log is written.
	 */
	public boolean isParamErrorCode() {
		// containsKey, so a null error code still counts. writeAuthResult always adds this key.
		return paramExt.containsKey("errorCode");
	}

	/**
	 * The request handed to auth plugins: its body is the raw text.
	 */
	public OpenApiRequest<String> createCustomRequestDto() {
		// The raw body string is passed, not the parsed "Request.Arg0" value.
		return new OpenApiRequest<String>(request.getRequestURL().toString(), queryMap, null, body, headers,
				request.getMethod());
	}
}
