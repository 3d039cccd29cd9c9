/*
 * Sends POSTs to demo save APIs with idempotency headers and reads the errorCode of each reply: 0
 * for accepted and 2004 for a refused repeat. A key sent with a timeout leaves a row in
 * t_openapi_idempotency, which the tests count over JDBC through the stub DB. A key sent without a
 * timeout leaves no row. The tests also cover out-of-range keys and timeouts, the repeat-request
 * option of another API, and the clearing of expired rows.
 */
package kd.bos.openapi.kcf.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.UUID;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.openapi.kcf.OpenApiServletTestBase;

/**
 * Idempotency keys and the repeat-request option, around the dispatch of a POST API.
 */
public class IdempotencyUtilTest extends OpenApiServletTestBase {

	private static final String SAVE = "/v2/demo/customer/save";

	/**
	 * Extra header name/value pairs are passed to withToken() so that they travel beside the token
	 * headers.
	 */
	private static String errorCode(String path, String body, String... headers) throws Exception {
		return postJson(path, body, withToken(headers)).json().getString("errorCode");
	}

	/**
	 * Counts the rows stored under one key; the typed SqlParameter binds the key as VARCHAR.
	 */
	private static int rows(String idKey) {
		return DB.query(DBRoute.basedata, "select count(*) from t_openapi_idempotency where idkey = ?",
				new Object[] { new SqlParameter(":idkey", java.sql.Types.VARCHAR, idKey) }, rs -> rs.next() ? rs.getInt(1) : 0);
	}

	@Test
	public void keyWithTimeoutIsKeptInTheTableUntilItExpires() throws Exception {
		String key = UUID.randomUUID().toString();
		assertEquals("0", errorCode(SAVE, "{}", "Idempotency-Key", key, "Idempotency-Timeout", "60"));
		assertEquals("2004", errorCode(SAVE, "{}", "Idempotency-Key", key, "Idempotency-Timeout", "60"));
		// The row is stored under the key prefixed with 1_, not under the raw header value.
		assertEquals(1, rows("1_" + key));
		String shortKey = UUID.randomUUID().toString();
		// A one-second timeout, followed by a 1.1 s wait, shows that an expired key is accepted
		// again.
		assertEquals("0", errorCode(SAVE, "{}", "Idempotency-Key", shortKey, "Idempotency-Timeout", "1"));
		Thread.sleep(1100);
		assertEquals("0", errorCode(SAVE, "{}", "Idempotency-Key", shortKey, "Idempotency-Timeout", "1"));
	}

	@Test
	public void keyWithoutTimeoutIsCheckedByTheService() throws Exception {
		String key = UUID.randomUUID().toString();
		assertEquals("0", errorCode(SAVE, "{}", "Idempotency-Key", key));
		assertEquals("2004", errorCode(SAVE, "{}", "Idempotency-Key", key));
		// The duplicate is still refused with 2004, yet no row exists, so this check does not rely
		// on the table.
		assertEquals(0, rows("1_" + key));
	}

	@Test
	public void keysAndTimeoutsOutOfRangeAreRefused() throws Exception {
		// 49 characters is one past the upper bound of 48; the empty string falls below the lower
		// bound of 1.
		char[] tooLong = new char[49];
		java.util.Arrays.fill(tooLong, 'k');
		for (String key : new String[] { new String(tooLong), "" }) {
			String message = postJson(SAVE, "{}", withToken("Idempotency-Key", key)).json().getString("message");
			assertTrue(message, message.startsWith("幂等值 Idempotency-Key 的长度范围为 [1, 48]"));
		}
		// Timeouts "0" (below 1) and "abc" (not a number) are refused. So is 7776001, one past
		// 7776000 seconds, which is 90 days of 86400 seconds.
		for (String timeout : new String[] { "0", "abc", "7776001" }) {
			String message = postJson(SAVE, "{}", withToken("Idempotency-Key", "k", "Idempotency-Timeout", timeout)).json()
					.getString("message");
			assertTrue(message, message.startsWith("幂等超时时间 Idempotency-Timeout 的范围为 [1, 7776000] 秒"));
		}
	}

	@Test
	public void repeatRequestOptionRefusesTheSameBodyAndQuery() throws Exception {
		// A random batch value makes the query unique to this run, so records from earlier runs
		// cannot count as repeats. The same body and query is refused, while a changed body
		// passes.
		String path = "/v2/demo/customer/repeatSave?batch=" + UUID.randomUUID();
		assertEquals("0", errorCode(path, "{\"data\":{\"name\":\"Tom\"}}"));
		assertEquals("2004", errorCode(path, "{\"data\":{\"name\":\"Tom\"}}"));
		assertEquals("0", errorCode(path, "{\"data\":{\"name\":\"Ann\"}}"));
	}

	@Test
	public void clearingDeletesExpiredRowsOnly() {
		String expired = "expired_" + UUID.randomUUID();
		String alive = "alive_" + UUID.randomUUID();
		String sql = "insert into t_openapi_idempotency(idkey, timeoutdate) values (?, ?)";
		long now = System.currentTimeMillis();
		// Inserts the rows directly: one expired a minute ago and one that expires a minute from
		// now.
		DB.execute(DBRoute.basedata, sql, new Object[] { expired, new Date(now - 60000) });
		DB.execute(DBRoute.basedata, sql, new Object[] { alive, new Date(now + 60000) });
		IdempotencyUtil.clearExpireDbIdempotencyKey("");
		assertEquals(0, rows(expired));
		assertEquals(1, rows(alive));
	}
}
