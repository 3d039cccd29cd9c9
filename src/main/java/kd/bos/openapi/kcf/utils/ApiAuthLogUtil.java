/*
 * Writes one operation-log entry for each authentication request, with the amount of detail set by
 * the api_log_level system parameter. writeAuthApiLog reads the outcome from the thread's
 * OpenApiAuthContext: HTTP status, error code, status flag and error message. At "detail" or
 * "full" level it also reads the request and response text there, so the auth flow must store
 * these ext parameters before calling it. That text goes through desensitizeHandle, which parses
 * it as JSON and walks it with updateDesensitizeValue. replaceSensitizeField then masks each
 * string value whose key is in sensitizeFieldSet.
 */
package kd.bos.openapi.kcf.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiAuthContext;
import kd.bos.openapi.security.model.TokenUrlEnum;

public class ApiAuthLogUtil {

    private static final Log log = LogFactory.getLog(ApiAuthLogUtil.class);

    private static final String DISP = "******";

    /**
     * write api log
     *
     * @param reqUrl   url
     * @param timeCost spend time
     */
    public static void writeAuthApiLog(String reqUrl, int timeCost) {
        try {
            // "summary" is used when the parameter is unset. "none" skips logging, "detail" and
            // "full" add request and response text, and any other value logs only the summary
            // fields.
            String apiLogLevel = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("api_log_level", "summary");

            if ("none".equals(apiLogLevel)) {
                return;
            }

            OpenApiLogModel logModel = new OpenApiLogModel();
            logModel.setTimeCost(timeCost);
            logModel.setUrl(reqUrl);
            logModel.setHttpStatus((Integer) OpenApiAuthContext.getContext().getParamExt("httpStatus"));
            logModel.setErrorCode((String) OpenApiAuthContext.getContext().getParamExt("errorCode"));
            logModel.setStatus((Boolean) OpenApiAuthContext.getContext().getParamExt("status"));
            logModel.setErrMsg((String) OpenApiAuthContext.getContext().getParamExt("errMsgLog"));
            // A known token endpoint is logged by its token type. Another URL longer than 120
            // characters is cut to its first 120; for example, a 200-character URL keeps
            // characters 0 to 119. A shorter URL that is not a token endpoint keeps the literal
            // "401".
            String appNumber = "401";
            if (TokenUrlEnum.getToken(reqUrl) != null) {
                appNumber = TokenUrlEnum.getToken(reqUrl).getType();
            } else if (reqUrl != null && reqUrl.length() > 120) {
                appNumber = reqUrl.substring(0, 120);
            }
            logModel.setApiNumber(appNumber);
            if ("detail".equals(apiLogLevel) || "full".equals(apiLogLevel)) {
                String response = (String) OpenApiAuthContext.getContext().getParamExt("response");
                // The body is logged when present; otherwise the query parameters are written as
                // pretty JSON, so a GET request still shows its arguments.
                String request = OpenApiAuthContext.getContext().getBody();
                if (StringUtil.isEmpty(request)) {
                    request = JacksonUtil.writeValueAsPrettyString(OpenApiAuthContext.getContext().getQueryMap());
                }

                request = desensitizeHandle(request);
                response = desensitizeHandle(response);

                // Each text gets a header line in front, e.g. "[ContentType:application/json] "
                // and a newline; with no headers in the context, nothing appears between the colon
                // and "]".
                String contentType = "[ContentType:" + (OpenApiAuthContext.getContext().getHeaders() == null ? "" : OpenApiAuthContext.getContext().getHeaders().get("Content-Type")) + "] " + "\n";
                String accept = "[Accept:" + (OpenApiAuthContext.getContext().getHeaders() == null ? "" : OpenApiAuthContext.getContext().getHeaders().get("Accept")) + "] " + "\n";
                logModel.setRequest(contentType + request);
                logModel.setResponse(accept + response);
            }
            OpenApiDataServiceFactory.getOpenApiDataService().writeApiOperationLog(reqUrl, logModel);
        } catch (Exception e) {
            log.info("error:"+e.getMessage(),e);
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "writeApiLog error：" + e.getMessage(), e);
        }
    }

    /**
     * Keys are lowercased with the English locale before lookup, so "Access_Token" and "PASSWORD"
     * match these lowercase entries. The set is public and mutable, and adding to it widens
     * masking for the log writer and both replaceSensitizeField overloads.
     */
    public static Set<String> sensitizeFieldSet = new HashSet<String>();
    /** 安全敏感配置项（主要是认证相关参数） */
    static {
        sensitizeFieldSet.add("client_secret");
        sensitizeFieldSet.add("access_token");
        sensitizeFieldSet.add("accesstoken");
        sensitizeFieldSet.add("id_token");
        sensitizeFieldSet.add("refresh_token");
        sensitizeFieldSet.add("token");
        sensitizeFieldSet.add("password");
    }

    /**
     * Empty input, and input that parses to JSON null, come back unchanged. Otherwise the parsed
     * tree is masked in place and re-serialized as pretty JSON, so text with no sensitive key also
     * comes back reformatted.
     */
    private static String desensitizeHandle(String jsonString) {
        if (StringUtil.isEmpty(jsonString)) {
            return jsonString;
        }
        Object jsonObject = JacksonUtil.readValue(jsonString, Object.class);
        if(jsonObject==null){
            return jsonString;
        }
        updateDesensitizeValue(jsonObject, 0);
        return JacksonUtil.writeValueAsPrettyString(jsonObject);
    }

    /**
     * The root is level 0 and each nested container adds one; a container reached at level 7 is
     * left untouched. Maps inside a list are scanned at the list's own level. List items that are
     * strings, numbers or lists are not visited, and only String values are masked, so
     * {"token":12345} keeps its number.
     */
    private static void updateDesensitizeValue(Object jsonObject, int level) {
        if (level > 6) {// 嵌套层数超过6层则不处理
            return;
        }

        if (jsonObject instanceof List) {
            List list = (List) jsonObject;
            if (CollectionUtil.isNotEmpty(list)) {
                for (int i = 0; i < list.size(); i++) {
                    Object item = list.get(i);
                    if (item instanceof Map) {
                        Map<String, Object> itemMap = (Map) item;
                        if (itemMap != null && itemMap.size() > 0) {
                            for (Map.Entry<String, Object> entry : itemMap.entrySet()) {
                                Object obj = entry.getValue();
                                if (obj == null) {
                                    continue;
                                }
                                if (obj instanceof List || obj instanceof Map) {
                                    updateDesensitizeValue(obj, level + 1);
                                } else if (obj instanceof String) {
                                    replaceSensitizeField(entry);
                                }
                            }
                        }
                    }
                }
            }
        } else if (Map.class.isAssignableFrom(jsonObject.getClass())) {
            Map<String, Object> map = (Map<String, Object>) jsonObject;
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                Object obj = entry.getValue();
                if (obj == null) {
                    continue;
                }
                if (obj instanceof List || obj instanceof Map) {
                    updateDesensitizeValue(obj, level + 1);
                } else if (obj instanceof String) {
                    replaceSensitizeField(entry);
                }
            }
        }
    }

    /**
     * Changes the value in place through Map.Entry.setValue, so the parsed map that
     * desensitizeHandle re-serializes carries the mask.
     */
    private static void replaceSensitizeField(Map.Entry<String, Object> entry) {
        String key = entry.getKey();
        if (!sensitizeFieldSet.contains(key.toLowerCase(Locale.ENGLISH))) {
            return;
        }
        String value = (String) entry.getValue();
        // Keeps the first and last three characters, e.g. "abcdefgh" becomes "abc******fgh";
        // values of six characters or fewer become "******" alone.
        if (value.length() > 6) {
            entry.setValue(value.substring(0, 3) + DISP + value.substring(value.length() - 3));
        } else {
            entry.setValue(DISP);
        }
    }

    /**
     * Applies the same mask to a single pair and returns the value unchanged for an unlisted key;
     * for example, key "Password" with "abc12" gives "******", which hides the length of short
     * values.
     */
    public static String replaceSensitizeField(String key, String value) {
        if (!sensitizeFieldSet.contains(key.toLowerCase(Locale.ENGLISH))) {
            return value;
        }
        String newValue;
        if (value.length() > 6) {
            newValue = value.substring(0, 3) + DISP + value.substring(value.length() - 3);
        } else {
            newValue = DISP;
        }
        return newValue;
    }
}
