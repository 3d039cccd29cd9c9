// Stand-in for the platform's kd.bos.db.DBRoute: names the database a statement goes to.
package kd.bos.db;

public class DBRoute {
	public static final DBRoute basedata = new DBRoute("basedata");

	private final String routeKey;

	private DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public String getRouteKey() {
		return routeKey;
	}
}
