// Stand-in for the platform's kd.bos.db.DB: runs SQL over JDBC against an H2 database.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DB {
	private static final Log log = LogFactory.getLog(DB.class);
	private static final String DEFAULT_URL =
			"jdbc:h2:mem:openapi;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:t_openapi_idempotency.sql'";

	private DB() {
	}

	/**
	 * The route argument is ignored in this stub: every statement goes to the one H2 database
	 * named by kd.db.url or the in-memory default. The platform DB picks the database by route.
	 */
	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
			bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				return handler.handle(rs);
			}
		} catch (SQLException e) {
			throw new RuntimeException("Query failed: " + sql, e);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean execute(DBRoute route, String sql, Object[] params) {
		try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
			bind(ps, params);
			ps.execute();
			return true;
		} catch (SQLException e) {
			log.error("Execute failed: " + sql, e);
			return false;
		}
	}

	private static Connection connect() throws SQLException {
		try {
			Class.forName("org.h2.Driver");
		} catch (ClassNotFoundException e) {
			throw new SQLException("H2 driver not found", e);
		}
		return DriverManager.getConnection(System.getProperty("kd.db.url", DEFAULT_URL));
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			Object value = params[i];
			int dbType = Types.OTHER;
			if (value instanceof SqlParameter) {
				dbType = ((SqlParameter) value).getDbType();
				value = ((SqlParameter) value).getValue();
			}
			if (value instanceof java.util.Date && !(value instanceof Timestamp)) {
				// Types.DATE included: keep the time of day, not just the date part.
				value = new Timestamp(((java.util.Date) value).getTime());
			}
			if (value == null) {
				ps.setNull(i + 1, dbType == Types.OTHER ? Types.NULL : dbType);
			} else {
				ps.setObject(i + 1, value);
			}
		}
	}
}
