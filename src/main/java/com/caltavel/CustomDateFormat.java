/*
 * Formats dates relative to the current day, and keeps both a date and its formatted text for
 * display and sorting. format names a day within eight days back as Today, Yesterday or N Days
 * Ago, falls back to a weekday, day, month and year pattern, and shows a zero time as "--".
 * setDate stores the date and its text, toString returns that text, and compareTo orders by date.
 */
package com.caltavel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CustomDateFormat implements Comparable {
	private static CustomDateFormat instance = new CustomDateFormat();
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy");

	protected String cachedFormattedDate;
	protected Date date;

	public static CustomDateFormat getInstance() {
		return instance;
	}

	public CustomDateFormat() {
		super();

	}

	public CustomDateFormat(Date date) {
		super();
		setDate(date);
	}

	public void setDate(Date date) {
		this.date = date;
		cachedFormattedDate = format(date);
	}

	public String format(long time) {
		return format(new Date(time));
	}

	public String format(Date date) {
		if (date.getTime() == 0) {
			return "--";
		}

		String formattedDate = null;
		Calendar today = Calendar.getInstance();
		Calendar inDate = Calendar.getInstance();
		inDate.setTime(date);
		int _dayOfYear = inDate.get(Calendar.DAY_OF_YEAR);
		int _year = inDate.get(Calendar.YEAR);
		// Steps a copy of today back one day per pass and compares day of year and year. A date
		// three days back matches at i = 3 and gives "3 Days Ago", while a date nine days back, or
		// a future date, keeps the pattern.
		for (int i = 0; i < 9; i++) {
			int dayOfYear = today.get(Calendar.DAY_OF_YEAR);
			int year = today.get(Calendar.YEAR);
			if ((dayOfYear == _dayOfYear) && (year == _year)) {
				if (i == 0) {
					formattedDate = "Today";
				} else if (i == 1) {
					formattedDate = "Yesterday";
				} else {
					formattedDate = i + " Days Ago";
				}
			}
			today.add(Calendar.DAY_OF_YEAR, -1);
		}

		if (formattedDate == null) {
			formattedDate = (dateFormat.format(date));
		}
		return formattedDate;
	}

	public int compareTo(Object o) {
		return compareTo((CustomDateFormat) o);
	}

	public int compareTo(CustomDateFormat customDateFormat) {
		// A null date on this side compares as equal to anything.
		if (date != null) {
			return date.compareTo(customDateFormat.date);
		}
		return 0;
	}

	public String toString() {
		return cachedFormattedDate;
	}

}
