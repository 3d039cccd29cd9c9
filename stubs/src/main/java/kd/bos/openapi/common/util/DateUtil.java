// Stand-in for the platform's kd.bos.openapi.common.util.DateUtil: date arithmetic via Calendar.
package kd.bos.openapi.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	private DateUtil() {
	}

	public static Date getDateAdd(Date date, int calendarField, int amount) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(calendarField, amount);
		return cal.getTime();
	}
}
