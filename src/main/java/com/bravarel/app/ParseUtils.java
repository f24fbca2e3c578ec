package com.bravarel.app;

import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ParseUtils {

	private static String[] mDateFormatStrings = { "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'''T'''HH:mm:ss'''Z'''" };

	/**
	 * Formats are tried in order and the first successful parse wins. Returns -1 when none match.
	 * Null zone means UTC and null locale means the default.
	 */
	public static long parseDate(String date, String[] formats, TimeZone timeZone, Locale locale) {
		if (locale == null)
			locale = Locale.getDefault();

		if (timeZone == null)
			timeZone = TimeZone.getTimeZone("UTC");

		long dateValue;

		SimpleDateFormat sdf;
		dateValue = -1;

		for (String format : formats) {
			sdf = new SimpleDateFormat(format, locale);
			sdf.setTimeZone(timeZone);
			try {
				dateValue = sdf.parse(date).getTime();
			} catch (ParseException e) {
				continue;
			}
			break;
		}

		return dateValue;
	}

	public static String getTimeAgoString(String originData) {

		String timeAgoString = null;
		try {

			long now = ParseUtils.getCurrentTime();
			long dateTime = now;

			if (!TextUtils.isEmpty(originData)) {
				Locale locale = Locale.getDefault();
				dateTime = ParseUtils.parseDate(originData, mDateFormatStrings, TimeZone.getTimeZone("GMT"), locale);
			}

			// Empty input gives dateTime == now. A -1 from parseDate is shown relative to the
			// epoch. Any exception returns null.
			timeAgoString = DateUtils.getRelativeTimeSpanString(dateTime, now + 1000, DateUtils.SECOND_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE).toString();
		} catch (Exception e) {

			e.printStackTrace();
		}

		return timeAgoString;
	}

	/**
	 * Epoch milliseconds do not depend on the calendar's zone. Returns 0 if anything throws.
	 */
	public static long getCurrentTime() {
		long now = 0;
		try {

			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			c.setTimeInMillis(System.currentTimeMillis());
			now = c.getTimeInMillis();
		} catch (Exception e) {

			e.printStackTrace();
		}

		return now;

	}
}
