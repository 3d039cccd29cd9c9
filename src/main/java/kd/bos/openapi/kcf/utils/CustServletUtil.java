/*
 * Resolves plugin class names through TypesContainer and turns any Exception into a logged
 * PLUGIN_ERROR OpenApiException.
 */
package kd.bos.openapi.kcf.utils;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;

public class CustServletUtil {
    /**
     * Passed as the resource project to ResManager.loadKDString.
     */
    public static final String BOS_OPEN_KCF = "bos-open-kcf";
    private static final Log log = LogFactory.getLog(CustServletUtil.class);

    public static Class<?> getOrRegister(String className) {
        try {
            if (StringUtil.isEmpty(className)) {
                // This exception is thrown inside the try, so the catch below rewraps it through
                // the else branch, with "ClassName cannot be empty." as the cause text.
                throw new OpenApiException(ApiErrorCode.PLUGIN_ERROR, "ClassName cannot be empty.");
            }
            return TypesContainer.getOrRegister(className);
        } catch (Exception ex) {
            // A missing class gets a localized message that names this instance id, so the log
            // shows which node lacks the class.
            if (ex.getCause() instanceof ClassNotFoundException) {
                String message = String.format(ResManager.loadKDString("[OpenAPI] InstanceId : %1$s, 找不到Java类（请确认是否部署在Web节点）: %2$s", "CustServletUtil_0", BOS_OPEN_KCF), Instance.getInstanceId(), ex.getMessage());
                log.error(message, ex);
                throw new OpenApiException(ex, ApiErrorCode.PLUGIN_ERROR, message);
            } else {
                String message = "[OpenAPI] Cannot create instance for class:" + className + ", cause: " + ex.getMessage();
                log.error(message, ex);
                throw new OpenApiException(ex, ApiErrorCode.PLUGIN_ERROR, message);
            }
        }

    }
}
