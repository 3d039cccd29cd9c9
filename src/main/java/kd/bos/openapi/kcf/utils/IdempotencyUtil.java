/*
 * Guards OpenAPI calls against repeated execution. An Idempotency-Key header alone triggers a
 * service-side check by API URL and key. Adding an Idempotency-Timeout makes doIdempotency take a
 * distributed lock, check a stored key in t_openapi_idempotency, run the request, then store the
 * key with an expiry. Expired rows are deleted on lookup or through clearExpireDbIdempotencyKey.
 */
package kd.bos.openapi.kcf.utils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.Pair;
import kd.bos.openapi.common.util.StringUtil;

/**
 * <p>OpenApi 幂等处理</p>
 *
 */
public class IdempotencyUtil {
	private static final Log LOG = LogFactory.getLog(IdempotencyUtil.class);

	/**
	 * 幂等最大超时时间为3个月【1 * 60 * 60 * 24 * 30 * 3 秒】
	 */
	private static final int MAX_TIMEOUT = 1 * 60 * 60 * 24 * 30 * 3;

	/**
	 * The required order is: parse the headers, check the key, check the API's repeat-request
	 * option, run the supplier, then store the key. Any rejection throws Data_Repeat_Execute.
	 */
	public static void doIdempotency(HttpServletRequest req, OpenApiData openApiData, Supplier<Void> supplier) {
		// 获取请求头中是否包含幂等参数
		Pair<String,Integer> idKeyHeader = getIdempotencyHeader(req);
		String idKeyFromHeader = "";
		int timeout = 0;
		if (idKeyHeader != null) {
			idKeyFromHeader = idKeyHeader.getKey();
			timeout = idKeyHeader.getValue();
		}

		// 幂等key不为空且幂等超时时间为0【即不存数据库】，则走服务端幂等校验
		if ((StringUtil.isNotEmpty(idKeyFromHeader) && timeout == 0) ) {
			OpenApiDataService openApiDataService = OpenApiDataServiceFactory.getOpenApiDataService();
			String apiUrl = ApiDataUtil.getApiUrl(req);
			boolean isRepeatExecute = openApiDataService.checkIdempotency(apiUrl, idKeyFromHeader);
			if (isRepeatExecute) {
				throw new OpenApiException(ApiErrorCode.Data_Repeat_Execute, ApiErrorCode.Data_Repeat_Execute.toString());
			}
		}

		//幂等key不为空且timeout大于0，则走数据库校验
		DLock lock = null;
		try {
			String idKeyStr = "";
			boolean existDBIdKey = false;
			if (StringUtil.isNotEmpty(idKeyFromHeader) && timeout > 0) {
				// The stored key is apiId + "_" + header key; for example, apiId 100 with key
				// "abc" gives "100_abc". The lock name also adds the account id.
				idKeyStr = openApiData.getApiId() + "_" + idKeyFromHeader;
				String lockKey = RequestContext.get().getAccountId() + "_checkDbIdempotency_" + idKeyStr;
				lock = DLock.create(lockKey, "IdempotencyUtil.checkDbIdempotency-" + idKeyStr);
				// Waits up to 5000 ms. A request that cannot get the lock is rejected as a repeat.
				if(!lock.tryLock(5000)) {
					throw new OpenApiException(ApiErrorCode.Data_Repeat_Execute, ApiErrorCode.Data_Repeat_Execute.toString());
				}
				existDBIdKey = checkDbIdempotencyExists(idKeyStr, timeout);//【3】锁之后再次检查幂等，如果已经存在抛异常
				if (existDBIdKey) {
					throw new OpenApiException(ApiErrorCode.Data_Repeat_Execute, ApiErrorCode.Data_Repeat_Execute.toString());
				}
			}

			try {
				//【4】校验非乱序接口的重复请求配置
				checkApiOptionRepeatRequest(req, openApiData);
			} catch (Throwable e) {
				//【5】如果走db校验且重复请求配置判定为重复请求，则存入数据库中
				if(e instanceof OpenApiException && ApiErrorCode.Data_Repeat_Execute.getStatusCode().equals(((OpenApiException) e).getCode())) {
					saveIdempotencyKeyToDb(idKeyStr, timeout, existDBIdKey);
				}
				if (e instanceof RuntimeException) {
					throw e;
				} else {
					throw new RuntimeException(e);
				}
			}

			// 执行请求
			supplier.get();

			// 上面执行请求成功，如果走数据库校验，则存入数据库中
			saveIdempotencyKeyToDb(idKeyStr, timeout, existDBIdKey);

		} finally {
			// The lock is released on every path, including exceptions thrown before the supplier
			// runs.
			if (lock != null) {
				lock.unlock();
			}
		}
	}

	/**
	 * Returns null without an Idempotency-Key header. The key must be 1 to 48 characters, and the
	 * timeout, when present, 1 to MAX_TIMEOUT seconds (7,776,000, about 90 days).
	 */
	private static Pair<String,Integer> getIdempotencyHeader(HttpServletRequest req) {
		if (isHeaderHasElement(req.getHeaderNames(), "Idempotency-Key")) {
			String idempotencyKey = req.getHeader("Idempotency-Key");
			if (StringUtil.isEmpty(idempotencyKey) || idempotencyKey.length() > 48) {
				throw new OpenApiException(ApiErrorCode.Data_Invalid,
						String.format(ResManager.loadKDString("幂等值 %1$s 的长度范围为 [1, %2$d]", "KCFServlet_0", "bos-open-kcf"), "Idempotency-Key", 48));
			}

			// getHeaderNames is called again because the previous scan consumed its enumeration.
			if (isHeaderHasElement(req.getHeaderNames(), "Idempotency-Timeout")) {
				String idempotencyTimeOut = req.getHeader("Idempotency-Timeout");
				Integer timeout = null;
				try {
					// A value that cannot be converted and a null or out-of-range value both
					// produce the same range error.
					timeout = (Integer) ObjectConverter.convert(idempotencyTimeOut, Integer.class, true);
				} catch (Exception e) {
					throw new OpenApiException(ApiErrorCode.Data_Invalid,
							String.format(ResManager.loadKDString("幂等超时时间 %1$s 的范围为 [1, %2$d] 秒", "KCFServlet_1", "bos-open-kcf"), 
									"Idempotency-Timeout", MAX_TIMEOUT));
				}
				if (timeout == null || timeout <= 0 || timeout > MAX_TIMEOUT) {
					throw new OpenApiException(ApiErrorCode.Data_Invalid,
							String.format(ResManager.loadKDString("幂等超时时间 %1$s 的范围为 [1, %2$d] 秒", "KCFServlet_1", "bos-open-kcf"), 
									"Idempotency-Timeout", MAX_TIMEOUT));
				}

				return new Pair<>(idempotencyKey,timeout);
			}
			//如果请求头不包含超时参数，则超时时间为0，不走数据库校验
			return new Pair<>(idempotencyKey,0);
		}
		return null;
	}

	private static void checkApiOptionRepeatRequest(HttpServletRequest req, OpenApiData openApiData) {
		if (openApiData != null && openApiData.isCheckRepeatReq()) {
			boolean isRepeatExecute = false;
			try {
				String apiUrl = ApiDataUtil.getApiUrl(req);
				OpenApiDataService openApiDataService = OpenApiDataServiceFactory.getOpenApiDataService();
				// The data service sees the URL, the body stream and the query string. Any failure
				// in the check is logged and rethrown as a RuntimeException.
				isRepeatExecute = openApiDataService.checkIdempotency(apiUrl, req.getInputStream(), req.getQueryString());
			} catch (Throwable e) {
				LOG.error("checkIdempotency.checkRepeatReq", e);
				throw new RuntimeException(e);
			}
			if (isRepeatExecute) {
				throw new OpenApiException(ApiErrorCode.Data_Repeat_Execute, ApiErrorCode.Data_Repeat_Execute.toString());
			}
		}
	}

	private static void saveIdempotencyKeyToDb(String idKey, Integer timeout, boolean existDBIdKey) {
		// 如果走数据库校验，则存入数据库中【1、存在幂等key；2、幂等超时时间>0；3、幂等key不存在】
		if (!existDBIdKey && StringUtil.isNotEmpty(idKey) && timeout > 0) {
			saveIdempotencyKeyToDb(idKey, timeout);
		}
	}

	/**
	 * 判断幂等key是否存入数据库中，不存在返回false，存在则需要看幂等key是否已经超时
	 */
	private static boolean checkDbIdempotencyExists(String idKey, Integer timeout) {
		String sql = "select timeoutdate from t_openapi_idempotency where idkey = ?";
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":idkey", java.sql.Types.VARCHAR, idKey);
		// Only the first row's timeoutdate is read. No row means the key is new.
		Timestamp timeoutDate = DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getTimestamp("timeoutdate") : null);
		if (timeoutDate == null) {
			return false;
		} else if (timeoutDate.getTime() > System.currentTimeMillis()) {
			return true;
		} else { // 如果已经超时，则删除此记录，后面认为是第一次请求
			// An expired row is deleted, so this request is treated as the first one with that
			// key.
			clearExpireDbIdempotencyKey(idKey);
			return false;
		}
	}

	/**
	 * 保存幂等key到数据库中
	 */
	private static void saveIdempotencyKeyToDb(String idempotencyKey, Integer timeout) {
		String sql = "insert into t_openapi_idempotency(idkey, timeoutdate) values (?, ?)";
		SqlParameter[] params = new SqlParameter[2];
		params[0] = new SqlParameter(":idkey", java.sql.Types.VARCHAR, idempotencyKey);
		// Expiry is now plus timeout seconds; for example, timeout 3600 gives one hour from the
		// insert.
		params[1] = new SqlParameter(":timeoutdate", java.sql.Types.DATE, DateUtil.getDateAdd(new Date(), Calendar.SECOND, timeout));
		if(!DB.execute(DBRoute.basedata, sql, params)) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid, 
					ResManager.loadKDString("幂等信息保存失败，请查看日志信息", "KCFServlet_2", "bos-open-kcf"));
		}
	}

	/**
	 * 清空过期（或指定）幂等key
	 */
	public static void clearExpireDbIdempotencyKey(String idKey) {
		// An empty idKey deletes every expired row. Otherwise the SQL becomes "delete ... where
		// idkey = ? and  timeoutdate < ?", which removes only that key's expired row.
		String idKeyWhere = StringUtil.isEmpty(idKey) ? "" : " idkey = ? and ";
		String sql = "delete from t_openapi_idempotency where " + idKeyWhere + " timeoutdate < ?";
		List<SqlParameter> params = new ArrayList<>(2);
		if (StringUtil.isNotEmpty(idKey)) {
			params.add(new SqlParameter(":idkey", java.sql.Types.VARCHAR, idKey));
		}
		params.add(new SqlParameter(":timeoutdate", java.sql.Types.DATE, new Date()));
		DB.execute(DBRoute.basedata, sql, params.toArray());
	}

	/**
	 * Matches the header name exactly and case-sensitively, and consumes the enumeration it is
	 * given.
	 */
	private static boolean isHeaderHasElement(Enumeration<String> headerNames, String headerName) {
		if (headerNames == null || StringUtil.isEmpty(headerName)) {
			return false;
		}
		while (headerNames.hasMoreElements()) {
			if (headerName.equals(headerNames.nextElement())) {
				return true;
			}
		}
		return false;
	}

}
