package com.inet.report.database.csvdata;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Convert a String to a date or a date/time with the detected pattern. 
 */
public class DateValueConverter implements ValueConverter<Date> {

	private final boolean dateTime;

	private final SimpleDateFormat formatter;

	/**
	 * Create a new datetime value converter
	 * @param analyser the scanned data types of the column
	 */
	public DateValueConverter(@Nonnull DataTypes analyser) {
		// Uses the first pattern the scanner still holds, which requires that at least one value
		// matched a date pattern.
		DateTimeScanner.DateTimePattern pattern = (DateTimeScanner.DateTimePattern) analyser.getDateTimeScanner().getPatterns().get(0);
		String datePattern = pattern.getPattern();
		Locale patternLocale = pattern.getLocale();
		// A ':' after the first character marks a time part, so the result is a Timestamp instead
		// of a java.sql.Date.
		dateTime = datePattern.indexOf(':') > 0;
		formatter = new SimpleDateFormat(datePattern, patternLocale);
	}

	/**
	 * @return true, if the convert returns a Timestamp object.
	 */
	public boolean isDateTime() {
		return dateTime;
	}

	@Override
	@Nullable
	public Date convert(String value) throws Exception {
		// Empty cells convert to null so they do not fail the column type.
		if (value == null || value.isEmpty()) {
			return null;
		}
		Date date = formatter.parse(value);
		if (dateTime) {
			return new Timestamp(date.getTime());
		} else {
			return new java.sql.Date(date.getTime());
		}
	}
}
