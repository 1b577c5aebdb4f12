/*
 * Converts an instant in milliseconds to the epoch milliseconds of the Date that
 * StringUtils.getDatePart returns for it.
 */
package org.eltenix.filebox.dloader.utils;

import java.util.Date;

/**
 * Date helpers.
 */
public class DateUtils {
	/**
	 * Returns the local midnight that starts the day of the given time, in milliseconds.
	 */
	public static long getDateMillis(long dateTimeMillis) {
		return StringUtils.getDatePart(new Date(dateTimeMillis)).getTime();
	}
}
