/*
 * Turns exceptions from OpenAPI calls into error text and failed results. getExceptionMessage
 * strips reflection wrappers, joins the messages of the cause chain through getCascadeMessage and
 * appends trace and stack detail. The stack detail appears only when the system parameter
 * api_openlog_showstack is exactly "true". handleException fills the OpenApiContext result for API
 * calls, and handleAuthException fills a caller-supplied ApiCommonResult for auth calls. Both map
 * the exception type to an error code and HTTP status, and they change the status only while it is
 * below 400.
 */
package kd.bos.openapi.kcf.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.HttpStatus;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiAuthContext;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.service.authorize.model.ApiCommonResult;

/**
 * 异常信息处理工具类
 *
 */
public class OpenApiExceptionUtil {

	private static Log log = LogFactory.getLog(OpenApiExceptionUtil.class);
	/**
	 * A temporary separator used while building text; it is later replaced by three spaces and a
	 * newline.
	 */
	private static final String CRLF = "\r\n\t";
	/**
	 * The upper bound on steps for each loop over wrapper and cause chains.
	 */
	private static final int CauseDepth = 50;
	/**
	 * A fixed message sent for ArmorException flow-limit failures in place of the exception's own
	 * text.
	 */
	public static final String LIMIT_FLOW_MESSAGE = "Too many request, Flow Limit is exceed.";

	/**
	 * First strips up to 50 InvocationTargetException layers. It then walks down the causes until
	 * it reaches an OpenApiException with a message, or the last cause. For example,
	 * RuntimeException → OpenApiException("bad id") → IOException stops at the OpenApiException,
	 * so the text covers it and its causes.
	 */
	public static String getExceptionMessage(Throwable ex, String pluginInstanceId) {
		if (ex == null) {
			return "";
		}
		int count = 0;
		while ((ex instanceof InvocationTargetException) && (count++ < CauseDepth)) {
			ex = ((InvocationTargetException) ex).getTargetException();
		}

		count = 0;
		while ((ex.getCause() != null) && (count++ < CauseDepth)) {
			if ((ex instanceof OpenApiException) && StringUtil.isNotEmpty(ex.getMessage())) {
				break;
			}
			ex = ex.getCause();
		}

		String errMsg = getCascadeMessage(ex);
		return errMsg + getExceptionStackInfo(ex, pluginInstanceId);
	}

	public static String getExceptionMessage(Throwable ex) {
		return getExceptionMessage(ex, "");
	}

	/**
	 * The result is ",TraceId：<id>" when a RequestContext exists, plus the instance, time and
	 * root-cause stack when stack display is enabled.
	 */
	public static String getExceptionStackInfo(Throwable ex, String pluginInstanceId) {
		if (ex == null)
			return "";
		int count = 0;
		while ((ex.getCause() != null) && (count++ < CauseDepth)) {
			ex = ex.getCause();
		}

		StringBuilder sb = new StringBuilder();
		if (RequestContext.get() != null) {
			sb.append(",TraceId：").append(RequestContext.get().getTraceId());

		}

		String result;
		if (isShowStackTrace()) {
			sb.append(CRLF).append("WebInstance：").append(Instance.getInstanceId()).append(CRLF);
			if (StringUtil.isNotEmpty(pluginInstanceId)) {
				sb.append("PluginInstance:").append(pluginInstanceId).append(CRLF);
			}

			sb.append("Time:").append(DataUtil.datetimeToString(new Date())).append(CRLF);
			sb.append("====Stack====").append(CRLF);
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			sb.append(sw.getBuffer().toString());

			// Converts each temporary separator into three spaces and a real newline.
			String msg = sb.toString().replace(CRLF, "   \n");

			// Text from the first "(OpenApiServlet.java" frame onwards is dropped. A match at
			// position 0 would leave the text whole.
			int pos = msg.indexOf("(OpenApiServlet.java");
			if (pos > 0)
				result = msg.substring(0, pos);
			else {
				result = msg;
			}
		} else {
			result = sb.toString();
		}
		return result;
	}

	/**
	 * Joins the distinct messages along the cause chain with ",Reason:"; the visited set stops
	 * cyclic chains.
	 */
	public static String getCascadeMessage(Throwable err) {
		StringBuilder s = new StringBuilder();
		Set<Throwable> visited = new HashSet<Throwable>();
		int count = 0;
		Throwable e = err;
		while ((e != null) && (visited.add(e)) && (count++ < CauseDepth)) {
			// Wrapper exceptions that have no message contribute nothing, but their causes are
			// still visited.
			if ((e.getMessage() != null)
					|| (!(e instanceof UndeclaredThrowableException) && !(e instanceof InvocationTargetException))) {
				String message = e.getMessage();
				// A message already contained in the text is skipped: "a" caused by "b" caused by
				// "a" gives "a,Reason:b". A null or empty message appends toString() instead.
				if ((message == null)
						|| s.indexOf(message) >= 0) {
					if (StringUtil.isEmpty(message)) {
						s.append(e.toString());
					}
				} else {
					if (s.length() > 0) {
						s.append(",Reason:");
					}
					s.append(message);
				}
			}
			e = e.getCause();
		}

		return s.toString();
	}

	/**
	 * Uses the response held by OpenApiContext.
	 */
	public static OpenApiResult handleException(Throwable exception) {
		return handleException(exception, OpenApiContext.getResponse());
	}

	public static OpenApiResult handleException(Throwable exception, HttpServletResponse resp) {
		String errMsg = getExceptionMessage(exception);

		int httpCode = HttpStatus.OK.getStatusCode();
		// Flow-limit exceptions are recognised by class name, so no compile-time dependency on
		// their type is needed.
		boolean isArmorEx = isException(exception, "ArmorException");

		// The shared context result is filled in place and returned.
		OpenApiResult result = OpenApiContext.getResult();

		// Uses the exception's code, or HTTP_BAD_REQUEST when it is empty. The exception's HTTP
		// status is used when it is not 200.
		if (exception instanceof OpenApiException) {

			String errorCode = ((OpenApiException) exception).getCode();
			if (StringUtil.isEmpty(errorCode)) {
				errorCode = ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode();
			}
			int errHttpStatus = ((OpenApiException) exception).getHttpStatus();
			if (errHttpStatus != HttpStatus.OK.getStatusCode()) {
				httpCode = errHttpStatus;
			}
			result.fail(errMsg, errorCode);
		} else if (exception instanceof KDException) {

			// A KDException keeps its own error code and leaves httpCode at 200.
			String errorCode = ((KDException) exception).getErrorCode().getCode();
			result.fail(errMsg, errorCode);
		} else if (isArmorEx) {

			httpCode = HttpStatus.TOO_MANY_REQUESTS_429.getStatusCode();
			String errorCode = String.valueOf(HttpStatus.TOO_MANY_REQUESTS_429.getStatusCode());
			result.fail(LIMIT_FLOW_MESSAGE, errorCode);
		} else {

			// Only unrecognised exceptions are logged here; they map to HTTP 400 with the
			// internal-error code.
			log.error("OpenAPI-" + errMsg, exception);
			httpCode = HttpStatus.BAD_REQUEST.getStatusCode();
			String errorCode = ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode();

			result.fail(errMsg, errorCode);
		}

		// An error status of 400 or above that ApiStreamUtil already recorded is never
		// overwritten.
		if (ApiStreamUtil.getStatus() < HttpStatus.BAD_REQUEST.getStatusCode()) {
			ApiStreamUtil.sendStatus(httpCode, resp);
		}
		return result;
	}

	/**
	 * Matches by substring of the canonical class name, so any class whose name contains
	 * "ArmorException" matches, whatever its package.
	 */
	public static boolean isException(Throwable e, String exceptionName) {
		// 用于获得Class类的字符串表示形式。
		return e.getClass().getCanonicalName().contains(exceptionName);
	}

	private static boolean isShowStackTrace() {

		// Defaults to "false"; only the exact string "true" enables stack output.
		String showStackTrace = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("api_openlog_showstack",
				"false");

		return "true".equals(showStackTrace);
	}

	/**
	 * The caller sees only the cascade message plus the trace id. The full text, including the
	 * stack detail, is stored in the auth context as errMsgLog, so the auth context must be open.
	 */
	public static ApiCommonResult handleAuthException(Throwable exception, HttpServletResponse response,
			ApiCommonResult result) {

		String errMsgLog = getExceptionMessage(exception);
		String errMsg = getCascadeMessage(exception);
		String traceId = "";
		if (RequestContext.get() != null) {
			traceId = RequestContext.get().getTraceId();
			errMsg = errMsg + ",TraceId：" + traceId;
		}
		errMsgLog = errMsgLog + getExceptionStackInfoNoContext(exception, "", traceId);

		OpenApiAuthContext.getContext().addParamExt("errMsgLog", errMsgLog);

		int httpCode = HttpStatus.OK.getStatusCode();
		boolean isArmorEx = isException(exception, "ArmorException");

		// Unlike handleException, this does not consult the exception's own HTTP status. Both
		// OpenApiException and KDException therefore leave httpCode at 200.
		if (exception instanceof OpenApiException) {

			String errorCode = ((OpenApiException) exception).getCode();
			if (StringUtil.isEmpty(errorCode)) {
				errorCode = ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode();
			}

			result.fail(errMsg, errorCode);
		} else if (exception instanceof KDException) {

			String errorCode = ((KDException) exception).getErrorCode().getCode();
			result.fail(errMsg, errorCode);
		} else if (isArmorEx) {

			httpCode = HttpStatus.TOO_MANY_REQUESTS_429.getStatusCode();
			String errorCode = String.valueOf(HttpStatus.TOO_MANY_REQUESTS_429.getStatusCode());
			result.fail(LIMIT_FLOW_MESSAGE, errorCode);
		} else {

			log.error("OpenAPI-" + errMsg, exception);
			httpCode = HttpStatus.BAD_REQUEST.getStatusCode();
			String errorCode = ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode();

			result.fail(errMsg, errorCode);
		}

		// Reads the status from the servlet response itself, and keeps any status of 400 or above.
		if (response.getStatus() < HttpStatus.BAD_REQUEST.getStatusCode()) {
			response.setStatus(httpCode);
		}
		return result;
	}

	/**
	 * Same as getExceptionStackInfo, except that the caller supplies the trace id. The trace id is
	 * added only together with the stack detail, so when stack display is off the result is "".
	 */
	public static String getExceptionStackInfoNoContext(Throwable ex, String pluginInstanceId, String traceId) {
		if (ex == null)
			return "";
		int count = 0;
		while ((ex.getCause() != null) && (count++ < CauseDepth)) {
			ex = ex.getCause();
		}

		StringBuilder sb = new StringBuilder();

		String result;
		if (isShowStackTrace()) {

			sb.append(",TraceId：").append(traceId);
			sb.append(CRLF).append("WebInstance：").append(Instance.getInstanceId()).append(CRLF);
			if (StringUtil.isNotEmpty(pluginInstanceId)) {
				sb.append("PluginInstance:").append(pluginInstanceId).append(CRLF);
			}

			sb.append("Time:").append(DataUtil.datetimeToString(new Date())).append(CRLF);
			sb.append("====Stack====").append(CRLF);
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			sb.append(sw.getBuffer().toString());

			String msg = sb.toString().replace(CRLF, "   \n");

			int pos = msg.indexOf("(OpenApiServlet.java");
			if (pos > 0)
				result = msg.substring(0, pos);
			else {
				result = msg;
			}
		} else {
			result = sb.toString();
		}
		return result;
	}
}
