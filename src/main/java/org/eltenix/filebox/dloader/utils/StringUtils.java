/*
 * Turns raw values into display text: dates become a "today" or "yesterday" label or a long-form
 * date, times use the short locale format, and durations are rounded to their largest whole unit.
 * Byte counts, progress and rates are scaled to bytes, kilobytes or megabytes through string
 * resources. Every formatter returns an empty string for negative input. It also pulls the first
 * web address out of free text and renders a throwable's stack trace as a string.
 */
package org.eltenix.filebox.dloader.utils;

import android.content.res.Resources;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eltenix.filebox.dloader.R;

public class StringUtils {
	public static boolean isNullOrWhitespace(String text) {
		// trim strips leading and trailing characters at or below space, so a string of only tabs
		// and spaces counts as blank.
		return text == null || text.trim().length() == 0;
	}

	public static String formatDate(Resources res, long dateTimeMillis) {
		String result;
		if (dateTimeMillis < 0) {
			result = "";
		} else {
			// today is set to local midnight at the start of the current day. tomorrow and
			// yesterday are cloned from it, so all three share the same zone and day boundary and
			// form half-open ranges [start, next start).
			Calendar today = Calendar.getInstance();
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			today.set(Calendar.MILLISECOND, 0);

			Calendar tomorrow = (Calendar) today.clone();
			tomorrow.add(Calendar.DAY_OF_MONTH, 1);

			Calendar yesterday = (Calendar) today.clone();
			yesterday.add(Calendar.DAY_OF_MONTH, -1);

			// For example, if today starts at T, then T+23h gives the "today" label, T-1ms gives
			// "yesterday" and T+24h falls through to the long date.
			if (today.getTimeInMillis() <= dateTimeMillis
					&& dateTimeMillis < tomorrow.getTimeInMillis()) {
				result = res.getString(R.string.date_today);
			} else if (yesterday.getTimeInMillis() <= dateTimeMillis
					&& dateTimeMillis < today.getTimeInMillis()) {
				result = res.getString(R.string.date_yesterday);
			} else {
				// Anything outside the two-day window, including any time from tomorrow onward,
				// uses the locale's long date format.
				DateFormat dateTimeFormat = DateFormat.getDateInstance(DateFormat.LONG);
				result = dateTimeFormat.format(new Date(dateTimeMillis));
			}
		}

		return result;
	}

	public static String formatTime(Resources res, long dateTimeMillis) {
		String result;
		if (dateTimeMillis < 0) {
			result = "";
		} else {
			DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
			result = timeFormat.format(new Date(dateTimeMillis));
		}

		return result;
	}

	public static String formatTimePeriod(Resources res, long timeInMillis) {
		String result;
		if (timeInMillis < 0) {
			result = "";
		} else if (timeInMillis >= (60.0f * 60.0f * 1000.0f)) {
			int hours = Math.round(timeInMillis / (60.0f * 60.0f * 1000.0f));
			result = res.getQuantityString(R.plurals.unit_hour, hours, hours);
		} else if (timeInMillis >= (60.0f * 1000.0f)) {
			int minutes = Math.round(timeInMillis / (60.0f * 1000.0f));
			result = res.getQuantityString(R.plurals.unit_minute, minutes, minutes);
		} else {
			int seconds = Math.round(timeInMillis / 1000.0f);
			result = res.getQuantityString(R.plurals.unit_second, seconds, seconds);
		}

		return result;
	}

	public static String formatSize(Resources res, long bytes) {
		// The code moves to a larger unit once the value exceeds 0.75 of it. So 800 bytes shows as
		// about 0.78 kilobytes, and megabytes start above 786,432 bytes. The float quotient is the
		// resource's format argument.
		return bytes < 0 ? ""
				: bytes > (1024.0f * 1024.0f * 0.75f) ? res.getString(
						R.string.unit_megabyte, bytes / (1024.0f * 1024.0f))
						: bytes > (1024.0f * 0.75f) ? res.getString(
								R.string.unit_kilobyte, bytes / (1024.0f))
								: res.getString(R.string.unit_byte, bytes);
	}

	public static String formatSizeProgress(Resources res, long bytes,
			long maxBytes) {
		// The unit is chosen from maxBytes alone, so both numbers share one unit. For example,
		// 500,000 of 2,000,000 bytes shows as about 0.48 of 1.91 megabytes. A negative value on
		// either side gives "".
		return (bytes >= 0) && maxBytes >= 0 ? maxBytes > (1024.0f * 1024.0f * 0.75f) ? res
				.getString(R.string.unit_megabyte_progress, bytes
						/ (1024.0f * 1024.0f), maxBytes / (1024.0f * 1024.0f))
				: maxBytes > (1024.0f * 0.75f) ? res.getString(
						R.string.unit_kilobyte_progress, bytes / (1024.0f),
						maxBytes / (1024.0f)) : res.getString(
						R.string.unit_byte_progress, bytes, maxBytes) : "";
	}

	public static String formatSpeed(Resources res, long bytesPerSecond) {
		// Uses the same 0.75-of-unit thresholds as formatSize, applied to a per-second rate.
		return bytesPerSecond < 0 ? ""
				: bytesPerSecond > (1024.0f * 1024.0f * 0.75f) ? res
						.getString(R.string.unit_megabytes_per_second,
								bytesPerSecond / (1024.0f * 1024.0f))
						: bytesPerSecond > (1024.0f * 0.75f) ? res.getString(
								R.string.unit_kilobytes_per_second,
								bytesPerSecond / (1024.0f)) : res.getString(
								R.string.unit_bytes_per_second, bytesPerSecond);
	}

	public static Date getDatePart(Date d) {
		// Builds a Date at local midnight of d's calendar day from its year, month and
		// day-of-month accessors, dropping the time of day.
		return new Date(d.getYear(), d.getMonth(), d.getDate());
	}

	public static String parseUrl(String content) {
		String result = null;
		if (content != null) {
			int httpIndex = content.indexOf("http://");
			int httpsIndex = content.indexOf("https://");
			if (httpIndex != -1 || httpsIndex != -1) {
				int startIndex;
				if (httpIndex != -1 && httpsIndex != -1) {
					startIndex = Math.min(httpIndex, httpsIndex);
				} else if (httpIndex != -1) {
					startIndex = httpIndex;
				} else {
					startIndex = httpsIndex;
				}
				// The address runs until the first whitespace or the end of the text, so trailing
				// punctuation is kept. The method returns null when content is null or contains
				// neither prefix.
				int endIndex = startIndex;
				while (endIndex < content.length()
						&& !Character.isWhitespace(content.charAt(endIndex))) {
					endIndex++;
				}
				result = content.substring(startIndex, endIndex);
			}
		}
		return result;
	}
	
	public static String getStackTrace(Throwable t) {
		// printStackTrace writes through the PrintWriter into the StringWriter, whose buffer is
		// then read back as the result.
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		t.printStackTrace(printWriter);
		return result.toString();
	}
}
