/*
 * Implements the polling protocol for asynchronous APIs. A request without a usable openApiReqId
 * query parameter is saved through the async data service under a new id and answered with
 * Accepted. A request that carries the id is a poll. It is answered with just the stored status
 * for checkStatus, or, for queryResult, with the stored result once the status is Ready. Every
 * path records the id in OpenApiContext before answering.
 */
package kd.bos.openapi.kcf.core;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.model.OpenApiAsyncStatusEnum;
import kd.bos.openapi.common.result.OpenApiAsyncResult;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.HttpParameterUtil;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.context.ParameterHelper;
import kd.bos.openapi.kcf.controller.OpenApiController;
import kd.bos.openapi.kcf.result.ResultProcessUtil;

/**
 * 异步请求的分发
 */
public class AsynchronousDispatcher implements OpenApiDispatcher {
    private static Log logger = LogFactory.getLog(AsynchronousDispatcher.class);
    private OpenApiController controller = null;

    // 异步需要增加的参数
    private static final String QUERY_OPENAPI_TYPE = "queryOpenApiType";
    private static final String OPENAPI_REQID = "openApiReqId";
    // 查询结果状态，不需要返回 API 结果，只需返回状态
    private static final String TYPE_CHECK_STATUS = "checkStatus";
    // 查询结果获取，需要返回 API 结果和状态
    private static final String TYPE_QUERY_RESULT = "queryResult";

    @Override
    public void processResult(final ApiServiceData<Object> apiServiceData) {
        ResultProcessUtil.processResult(apiServiceData);
    }

    @Override
    public void setController(final OpenApiController controller) {
        this.controller = controller;
    }

    @Override
    public ApiServiceData<Object> execute(final HttpServletRequest req, final HttpServletResponse resp) {
        // http://host:port/api/1/1/1234?openApiReqId=321&queryOpenApiType=checkStatus
        // http://host:port/api/1/1/1234?openApiReqId=321&queryOpenApiType=queryResult
        long reqId = 0;
        // If the query map exists but lacks queryOpenApiType, this becomes null; with a nonzero
        // reqId, null matches neither type and ends in the NotFound reply.
        String queryOpenApiType = TYPE_CHECK_STATUS;
        // 从查询串中读取异步参数
        final Map<String, String> queryStringMap =
                HttpParameterUtil.getQueryStringMap(OpenApiContext.getRequest().getQueryString());
        if (queryStringMap != null) {
            queryOpenApiType = queryStringMap.get(QUERY_OPENAPI_TYPE);
            final String reqIdStr = queryStringMap.get(OPENAPI_REQID);
            // If this call throws, reqId becomes 0, so an openApiReqId that fails here is treated
            // below as a new submission instead of a poll.
            try {
                reqId = DataUtil.l(reqIdStr);
            }
            catch (final Exception ignore) {
                reqId = 0L;
            }
        }

        // Zero is the no-id marker, so an explicit openApiReqId=0 also submits a new request.
        if (reqId == 0L) {// 不存在openApiReqId，认为是新请求，需放入openApiReqId等待调度执行
            return putNewRequestToQueue(req, resp);
        }

        // 带有openApiReqId，认为是查询结果，需查询数据库，查询到结果后并返回
        OpenApiContext.setAsyncReqId(reqId);
        if (TYPE_CHECK_STATUS.equalsIgnoreCase(queryOpenApiType)) {
            return getResultStatusFromQueue(req, resp, reqId, queryOpenApiType);
        }

        if (TYPE_QUERY_RESULT.equalsIgnoreCase(queryOpenApiType)) {
            return getResultFromDB(req, resp, reqId, queryOpenApiType);
        }

        // 请求URL有问题
        final String errMsg = "Bad Request - Unknown queryOpenApiType(" + queryOpenApiType + ")";
        // For an unknown type the reply is built with ofFalse, with NotFound as both HTTP status
        // and error code, unlike the other replies, which use ofTrue.
        final OpenApiAsyncResult asyncResult =
                new OpenApiAsyncResult(reqId, OpenApiAsyncStatusEnum.NotFound.getStatus(), errMsg);
        final OpenApiResponse response = new OpenApiResponse(asyncResult, null);
        response.setHttpStatus(OpenApiAsyncStatusEnum.NotFound.getStatus());
        return ApiServiceData.ofFalse(OpenApiAsyncStatusEnum.NotFound.getStatusStr(), errMsg, response,
                0L);

    }

    private ApiServiceData<Object> putNewRequestToQueue(final HttpServletRequest req,
            final HttpServletResponse resp) {
        // 保存新请求，等待调度执行
        final long reqId = ID.genLongId();
        // The same id is put in context, saved with the request and returned in the Accepted
        // reply, so the client can poll with it later.
        OpenApiContext.setAsyncReqId(reqId);
        final long apiId = OpenApiContext.getOpenApiData().getApiId();
        final OpenApiRequest openApiRequest = ParameterHelper.getOpenApiRequest();
        final ApiServiceType apiServiceType = OpenApiContext.getOpenApiData().getApiServiceType();
        // The request is saved with its service type and API id; nothing is executed here, so the
        // reply only acknowledges acceptance.
        OpenApiDataServiceFactory.getOpenApiAsyncDataService().saveNewRequest(apiServiceType, reqId, apiId,
                openApiRequest);
        return buildOpenApiAsyncStatus(reqId, OpenApiAsyncStatusEnum.Accepted);
    }

    // 查询结果状态
    private ApiServiceData<Object> getResultStatusFromQueue(final HttpServletRequest req,
            final HttpServletResponse resp, final long reqId, final String queryOpenApiType) {
        ApiServiceData<Object> result = null;

        // 查数据库状态
        final int asyncStatus = getResultStatusFromDB(reqId);
        // The raw stored status is used directly as both the HTTP status and the error code;
        // getOpenApiAsync maps it back to the enum only for its description.
        final String statusDesc = OpenApiAsyncStatusEnum.getOpenApiAsync(asyncStatus).getDesc();
        final OpenApiAsyncResult asyncResult = new OpenApiAsyncResult(reqId, asyncStatus, statusDesc);
        final OpenApiResponse response = new OpenApiResponse(asyncResult, null);
        response.setHttpStatus(asyncStatus);
        // Built with ofTrue even when the status is NotFound, so callers tell states apart by the
        // error code or the HTTP status.
        result = ApiServiceData.ofTrue(response, 0L);
        result.setErrorCode(String.valueOf(asyncStatus));
        result.setMessage(statusDesc);

        return result;
    }

    // 查询结果
    private ApiServiceData<Object> getResultFromDB(final HttpServletRequest req, final HttpServletResponse resp,
            final long reqId, final String queryOpenApiType) {
        ApiServiceData<Object> result = null;
        // 查数据库状态
        final int asyncStatus = getResultStatusFromDB(reqId);
        // Accepted 已提交，等待处理
        // Ready 已经处理完毕,可以获取结果
        if (asyncStatus == OpenApiAsyncStatusEnum.Accepted.getStatus()) {
            // Still pending: answer with the same Accepted status reply as at submission, not with
            // a result.
            result = buildOpenApiAsyncStatus(reqId, OpenApiAsyncStatusEnum.Accepted);
        }
        else if (asyncStatus == OpenApiAsyncStatusEnum.Ready.getStatus()) {
            // 查询数据库
            result = OpenApiDataServiceFactory.getOpenApiAsyncDataService().queryResult(reqId);
        }
        else {
            // Any other stored status is reported as NotFound rather than passed through as it is
            // in the checkStatus path.
            result = buildOpenApiAsyncStatus(reqId, OpenApiAsyncStatusEnum.NotFound);
        }
        return result;
    }

    // 查数据库状态
    private int getResultStatusFromDB(final long reqId) {
        return OpenApiDataServiceFactory.getOpenApiAsyncDataService().getResultStatus(reqId);
    }

    /**
     * Builds a successful envelope whose HTTP status, error code and message all come from the
     * given enum value; the OpenApiResponse holds the OpenApiAsyncResult and null as its second
     * part.
     */
    private ApiServiceData<Object> buildOpenApiAsyncStatus(final long reqId,
            final OpenApiAsyncStatusEnum asyncStatus) {
        final OpenApiAsyncResult asyncResult = new OpenApiAsyncResult(reqId, asyncStatus.getStatus(),
                asyncStatus.getDesc());
        final OpenApiResponse response = new OpenApiResponse(asyncResult, null);
        response.setHttpStatus(asyncStatus.getStatus());
        final ApiServiceData<Object> result = ApiServiceData.ofTrue(response, 0L);
        result.setErrorCode(asyncStatus.getStatusStr());
        result.setMessage(asyncStatus.getDesc());
        return result;
    }

}
