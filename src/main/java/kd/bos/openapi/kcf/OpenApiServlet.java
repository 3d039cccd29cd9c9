/*
 * Receives every call under the servlet's mapping and routes it one of two ways: token URLs go
 * straight to the token service, and all other calls must pass the auth service first. A call that
 * passes has its account and third-party app stored in RequestContext, then runs in dispatch.
 * dispatch binds an OpenApiContext, looks up the API's data and controller, and runs the
 * controller, async or not, inside the idempotency check. Any failure is turned into a JSON
 * result. An operation log is written for every dispatched call. Both contexts are thread-bound
 * and are released in finally blocks, so a pooled thread does not carry one request's state into
 * the next.
 */
package kd.bos.openapi.kcf;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.auth.ApiAuthorizeServiceImpl;
import kd.bos.context.RequestContext;
import kd.bos.kcf.message.HttpMethod;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.context.ParameterHelper;
import kd.bos.openapi.kcf.controller.OpenApiController;
import kd.bos.openapi.kcf.core.AsynchronousDispatcher;
import kd.bos.openapi.kcf.core.OpenApiDeployment;
import kd.bos.openapi.kcf.result.ResultProcessUtil;
import kd.bos.openapi.kcf.utils.ApiStreamUtil;
import kd.bos.openapi.kcf.utils.DesensitizeUtil;
import kd.bos.openapi.kcf.utils.IdempotencyUtil;
import kd.bos.openapi.kcf.utils.OauthTokenUtil;
import kd.bos.openapi.kcf.utils.OpenApiExceptionUtil;
import kd.bos.openapi.kcf.utils.WsdlUtil;
import kd.bos.openapi.security.model.TokenUrlEnum;
import kd.bos.service.authorize.http.KDSignHttpServletRequestWrapper;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.AuthResult;

/**
 * The start of the module, mapped to /kapi/*: token requests go to the token service, every other
 * call is authenticated and then dispatched to the controller of its API.
 */
public class OpenApiServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Log log = LogFactory.getLog(OpenApiServlet.class);

	/**
	 * Wraps the request before anything reads it, so the token service, auth and dispatch all see
	 * the same wrapper and any body it replaced.
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) {
		// Sign and plugin auth replace the body through this wrapper.
		KDSignHttpServletRequestWrapper request = new KDSignHttpServletRequestWrapper(req);
		String url = ApiDataUtil.getApiUrl(request);
		try {
			// Token URLs are matched first and return before auth runs, because a caller asking
			// for a token has no token yet.
			if (TokenUrlEnum.getToken(url) != null) {
				OauthTokenUtil.accessTokenService(request, resp, HttpMethod.from(request.getMethod()), url);
				return;
			}
			// A null or false status both count as failure below, since only Boolean.TRUE passes
			// the check.
			ApiCommonResult<AuthResult> authResult = new ApiAuthorizeServiceImpl().auth(request, resp, null);
			if (!Boolean.TRUE.equals(authResult.getStatus())) {
				// The filters write their own failures; what they leave unwritten (such as "905") is written here.
				if (!resp.isCommitted()) {
					// This only writes when nothing is committed, so a filter's own reply is never
					// overwritten or appended to.
					ResultProcessUtil.processAuthResult(request, resp, authResult);
				}
				return;
			}
			// The account and app are set before dispatch so that the controller and the services
			// it calls can read them from RequestContext.
			RequestContext.get().setAccountId(authResult.getData().getAccountId());
			RequestContext.get().setApi3rdAppId(authResult.getData().getThirdAppNumber());
			dispatch(request, resp, url);
		} finally {
			// This runs on every path, including the token and auth-failure returns.
			RequestContext.release();
		}
	}

	/**
	 * The start time is taken before the context is bound, so timeCost covers the lookup,
	 * parameter handling and execution.
	 */
	private void dispatch(HttpServletRequest request, HttpServletResponse resp, String url) {
		long timeST = System.currentTimeMillis();
		// The context must be bound first, because ResultProcessUtil and the log below read the
		// response and parameters from it.
		OpenApiContext.set(new OpenApiContext(request, resp, url));
		OpenApiData openApiData = null;
		try {
			// If this lookup throws, openApiData stays null; writeApiLog then records a null API
			// number.
			openApiData = OpenApiDataServiceFactory.getOpenApiDataService().getOpenApiData(url);
			OpenApiContext.setOpenApiData(openApiData);
			boolean isWsdl = WsdlUtil.isWsdl(request);
			OpenApiController controller = OpenApiDeployment.getOpenApiController(openApiData, request.getMethod(),
					url, isWsdl);
			// Parameters are processed only after a controller is found, so an unknown method or
			// URL fails before the body is parsed.
			ParameterHelper.processParameter();
			boolean isAsync = openApiData.isAsync();
			// Both the async and sync branches run inside the idempotency callback; the callback's
			// return value is null because results are written to the response, not returned.
			IdempotencyUtil.doIdempotency(request, openApiData, () -> {
				if (isAsync) {
					AsynchronousDispatcher dispatcher = new AsynchronousDispatcher();
					dispatcher.setController(controller);
					dispatcher.processResult(dispatcher.execute(request, resp));
				} else {
					ResultProcessUtil.processResult(controller.execute(request, resp));
				}
				return null;
			});
		} catch (Throwable e) {
			// Throwable is caught so that Errors from a controller still produce a JSON reply and
			// a log entry.
			OpenApiResult result = OpenApiExceptionUtil.handleException(e, resp);
			// If a partial or full reply was already sent, nothing more is written.
			if (!resp.isCommitted()) {
				ApiStreamUtil.writeData(JSON.toJSONString(result, SerializerFeature.WriteMapNullValue), resp,
						"application/json");
			}
		} finally {
			// The inner finally closes the context even when logging throws, and the log failure
			// is swallowed so it cannot replace the reply already sent.
			try {
				// The elapsed milliseconds are narrowed to int.
				writeApiLog(url, openApiData, resp, (int) (System.currentTimeMillis() - timeST));
			} catch (RuntimeException e) {
				log.error("writeApiLog error:" + e.getMessage(), e);
			} finally {
				OpenApiContext.close();
			}
		}
	}

	/**
	 * Runs after the reply is written, so the HTTP status it reads is the final one.
	 */
	private void writeApiLog(String url, OpenApiData openApiData, HttpServletResponse resp, int timeCost) {
		OpenApiLogModel logModel = new OpenApiLogModel();
		logModel.setUrl(url);
		logModel.setApiNumber(openApiData != null ? openApiData.getApiNumber() : null);
		logModel.setHttpStatus(resp.getStatus());
		logModel.setTimeCost(timeCost);
		// The request is logged only after desensitizing with this API's data; the response text
		// is whatever processResult stored, or null if it stored nothing.
		logModel.setRequest(DesensitizeUtil.handleRequestDesensitize(OpenApiContext.getInputParameter(), openApiData));
		logModel.setResponse(OpenApiContext.getOutputParameter());
		OpenApiDataServiceFactory.getOpenApiDataService().writeApiOperationLog(url, logModel);
	}
}
