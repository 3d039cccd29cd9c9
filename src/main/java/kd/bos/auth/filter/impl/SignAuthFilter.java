/*
 * Authenticates open API requests of auth type "5" by checking a signature. It takes an access key
 * from the request's "openapisign" basic-auth parameter and splits it into an account id and a
 * sign code. The account must exist before the auth service checks the sign code against the
 * request body, sense and path. On success the request body is replaced with the data the service
 * returns, and the result carries the account id. Failures are logged and written to the response
 * as a failure result.
 */
package kd.bos.auth.filter.impl;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.auth.filter.AuthFilter;
import kd.bos.auth.filter.HandleResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.kcf.context.OpenApiAuthContext;
import kd.bos.openapi.kcf.result.ResultProcessUtil;
import kd.bos.openapi.kcf.spi.OpenApiServiceManager;
import kd.bos.openapi.kcf.utils.ApiAuthLogUtil;
import kd.bos.openapi.kcf.utils.OpenApiExceptionUtil;
import kd.bos.service.authorize.http.KDSignHttpServletRequestWrapper;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.service.authorize.model.SignInfo;

 public class SignAuthFilter extends AbstractCommonFilter implements AuthFilter {

    private static final Log log = LogFactory.getLog(SignAuthFilter.class);
    @Override
    public HandleResult<ApiCommonResult> doFilter(HttpServletRequest request, HttpServletResponse response) {
       // Start time for the cost figure computed in the finally block.
       long timeST = System.currentTimeMillis();
       String authUrl = ApiDataUtil.getApiUrl(request);
        try {
            String authType = OpenApiAuthContext.getContext().getAuthType();
            String requestURI = request.getRequestURI();
            // Other auth types get a result marked not handled, with no checks done.
            if(!"5".equalsIgnoreCase(authType)){
                HandleResult<ApiCommonResult> result =  HandleResult.getHandleResult(null);
                result.setHandled(false);
                return result;
            }
            String accessKey = getBasicAuthParamsByRequest(requestURI, "openapisign");
            // A key that is not Base64 is rejected before it is split.
            if(!EncryptUtil.isBase64(accessKey)){
                throw new OpenApiException(ApiErrorCode.LOGIN_BIZ_ERROR,String.format(ResManager.loadKDString("认证信息不正确，认证不通过。%1$s", "DigestFilter_2", ResSystemType.KCF.getType()),"accessKey is invalid"));
            }
            // The inherited helper yields a map with "accountId" and "signCode" entries.
            Map<String, String> mapinfo =getAccountIdAndSignCode(accessKey);
            String signCode = mapinfo.get("signCode");
            if(!EncryptUtil.isBase64(signCode)){
                throw new OpenApiException(ApiErrorCode.LOGIN_BIZ_ERROR,String.format(ResManager.loadKDString("认证信息不正确，认证不通过。%1$s", "DigestFilter_2", ResSystemType.KCF.getType()),"signCode is invalid"));
            }

            String accountId = mapinfo.get("accountId");
            Account currentCenter = AccountUtils.getAccountById(accountId);
            // An unknown account id ends with a 400 error rather than a 401.
            if(currentCenter == null){
                throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("获取数据中心错误。", "DigestFilter_1", ResSystemType.KCF.getType()));
            }
            AuthInfo authInfo = AuthInfo.of(authType, signCode, accountId);
            SignInfo signInfo=new SignInfo();
            // The signed content is the request body held in the auth context.
            signInfo.setContent(OpenApiAuthContext.getContext().getBody());
            authInfo.setSignInfo(signInfo);
            authInfo.setSense(getParamsFromHeaderAndQuery("sense"));
            authInfo.setAuthType("5");
            // The context path is stripped from the URI: "/ierp/kapi/x" with context path "/ierp"
            // gives "/kapi/x".
            authInfo.setUrl(requestURI.substring(request.getContextPath().length()));
            authInfo.setCommonAuth(true);
            AuthResult authResult = OpenApiServiceManager.getOpenApiAuthService().auth(authInfo);
            // A failed check becomes a 401 carrying the service's message.
            if(!authResult.isStatus()){
                throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED,String.format(ResManager.loadKDString("认证信息不正确，认证不通过。%1$s", "DigestFilter_2", ResSystemType.KCF.getType()),authResult.getMessage()));
            }
            // The body is replaced with the service's data as UTF-8. This needs the request to be
            // a KDSignHttpServletRequestWrapper, and a null data string throws into the catch
            // below.
            KDSignHttpServletRequestWrapper requestWrapper = (KDSignHttpServletRequestWrapper) request;
            requestWrapper.setBody(authResult.getData().getBytes("UTF-8"));
            // The success code is "0", and the account id is copied onto the returned AuthResult.
            ApiCommonResult<AuthResult> resultApiCommonResult = ApiCommonResult.getSuccessResult("0",
                    ResManager.loadKDString("签名认证通过。", "SignAuthFilter_0", ResSystemType.KCF.getType()));
            resultApiCommonResult.setData(authResult);
            resultApiCommonResult.getData().setAccountId(accountId);
            if(McConfigUtil.isSecurityLogOpen(RequestContext.get().getTenantId())){
                log.info("SignAuth pass.");
            }
            return HandleResult.getHandleResult(resultApiCommonResult);
        } catch (Throwable e) {
            // Unlike the type "6" filter, the exception is not passed to processAuthResult.
            String msg = "----SignAuth OpenApi Auth Failed. error:" + e.getMessage();
            log.error(msg, e);
            ApiCommonResult result = ApiCommonResult.getFailResult(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), msg);
            OpenApiExceptionUtil.handleAuthException(e, response, result);
            ResultProcessUtil.processAuthResult(request, response, result);
            return HandleResult.getHandleResult(result);
        }  finally {
            int timeCost = (int) (System.currentTimeMillis() - timeST);
            // The auth API log is written only when the context's param-error flag is set.
            if (OpenApiAuthContext.getContext().isParamErrorCode()) {
                ApiAuthLogUtil.writeAuthApiLog(authUrl, timeCost);
            }
        }
    }
}
