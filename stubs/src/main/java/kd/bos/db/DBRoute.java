// Stand-in for the platform's kd.bos.db.DBRoute: names the database a statement goes to.
package kd.bos.db;

// The module has one database here; the route names it.
public class DBRoute {
	public static final DBRoute basedata = new DBRoute();

	private DBRoute() {
	}
}
