// Stand-in for the platform's kd.bos.openapi.common.spi.OpenApiDataService: API data, settings, idempotency and logs,
// read from the stand-in data file and kept in memory.
package kd.bos.openapi.common.spi;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.util.IOUtil;
import kd.bos.openapi.standin.StandinData;

public class OpenApiDataService {

	private static final Log log = LogFactory.getLog(OpenApiDataService.class);

	private final List<OpenApiLogModel> apiLogs = new CopyOnWriteArrayList<>();
	private final Set<String> executedKeys = ConcurrentHashMap.newKeySet();

	/**
	 * The API of this exact url, else the first whose {name} template matches it; null when none.
	 */
	public OpenApiData getOpenApiData(String url) {
		List<OpenApiData> apis = new ArrayList<>();
		JSONArray items = StandinData.get().getJSONArray("apis");
		for (int i = 0; i < items.size(); i++) {
			OpenApiData api = JSON.parseObject(items.getString(i), OpenApiData.class, Feature.SupportNonPublicField);
			if (api.getUrl().equals(url)) {
				return api;
			}
			apis.add(api);
		}
		for (OpenApiData api : apis) {
			if (api.getApiUriModel().isPathVariable() && api.getApiUriModel().isMatch(url)) {
				return api;
			}
		}
		return null;
	}

	/** No ACL is configured for the stand-in's apps. */
	public void checkThirdACL(String url, Map<String, Object> options) {
	}

	/** Client addresses are checked by the gate service's blocked list. */
	public void checkClientIP() {
	}

	public Set<String> getReqMulValParams(String url) {
		JSONObject api = StandinData.find("apis", "url", url);
		JSONArray names = api == null ? null : api.getJSONArray("multiValueParams");
		return names == null ? new HashSet<>() : new HashSet<>(names.toJavaList(String.class));
	}

	public String getSysParameter(String key, String defaultValue) {
		String value = StandinData.get().getJSONObject("sysParameters").getString(key);
		return value != null ? value : defaultValue;
	}

	public String findCommonConfigValueBy(int type, String key, String accountId) {
		Object value = StandinData.get().getJSONObject("commonConfigs").get(key);
		return value == null ? null : JSON.toJSONString(value);
	}

	public String findObjectFieldName(Long apiId, String fieldName) {
		JSONObject api = StandinData.find("apis", "apiId", apiId);
		JSONObject fieldNames = api == null ? null : api.getJSONObject("fieldNames");
		return fieldNames != null && fieldNames.containsKey(fieldName) ? fieldNames.getString(fieldName) : fieldName;
	}

	/** True when this key was already used on this API. */
	public boolean checkIdempotency(String apiUrl, String idempotencyKey) {
		return !executedKeys.add(apiUrl + "#key#" + idempotencyKey);
	}

	/** True when the same body and query were already sent to this API. */
	public boolean checkIdempotency(String apiUrl, InputStream body, String queryString) throws IOException {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(IOUtil.getByteArray(body));
			digest.update(String.valueOf(queryString).getBytes(StandardCharsets.UTF_8));
			return !executedKeys.add(apiUrl + "#req#" + Base64.getEncoder().encodeToString(digest.digest()));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void writeApiOperationLog(String url, OpenApiLogModel logModel) {
		apiLogs.add(logModel);
		log.info("OpenAPI log " + url + ": " + JSON.toJSONString(logModel));
	}

	public List<OpenApiLogModel> getApiLogs() {
		return apiLogs;
	}
}
