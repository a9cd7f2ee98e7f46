package eu.lanvolin.android.tinnitusnotchfilterlite;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dates as "yyyy-MM-dd", so that they sort as text.
 */
public class DateGenerator {

	public String getToday() {
		return getTodayPlusN(0);
	}

	/**
	 * The date n days after today (before it for a negative n).
	 */
	public String getTodayPlusN(int n) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, n);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
	}

}
