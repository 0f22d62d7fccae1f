package com.inet.report.renderer.od.ods;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helper methods for formatting ODF specific data formats.
 */
class FormatUtil {

	/**
	 * Formats the date value in specified format.
	 *
	 * @param date
	 *            The date.
	 * @return The formatted string, like "2001-12-31".
	 */
	static String formatDate(Date date) {
		// A new SimpleDateFormat is created per call because instances are not thread-safe. Output
		// uses the JVM default time zone.
		return new SimpleDateFormat("yyyy-MM-dd") //$NON-NLS-1$
				.format(date);
	}

	/**
	 * Formats a time duration value.
	 *
	 * @param date
	 *            The date value.
	 * @return The formatted string, like "PT13H05M00S".
	 */
	static String formatDuration(Date date) {
		// Only the hour of day is used. A span of 24 hours or more wraps around, and days are
		// never emitted.
		return new SimpleDateFormat("'PT'HH'H'mm'M'ss'S'") //$NON-NLS-1$
				.format(date);
	}

	/**
	 * Formats the date-time value in specified format.
	 *
	 * @param date
	 *            The date.
	 * @return The formatted string.
	 */
	static String formatDateTime(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss") //$NON-NLS-1$
				.format(date);
	}

	/**
	 * Create an ODS column name from a number (0 = A, 1 = B and so on)
	 *
	 * @param column
	 *            0-based
	 * @return the name like "A", or null for a negative column
	 */
	static String columnName(int column) {
		StringBuilder b = new StringBuilder();
		if (column < 0) {
			return null;
		}
		do {
			// This is bijective base 26. For 27: 27 % 26 = 1 gives 'B', then 27 / 26 - 1 = 0 gives
			// 'A', and the reversed result is "AB". 25 gives "Z" and 26 gives "AA".
			b.append((char) ('A' + column % 26));
		} while ((column = column / 26 - 1) >= 0);
		return b.reverse().toString();
	}
}
