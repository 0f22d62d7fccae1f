package com.inet.report.database.csvdata;

import java.sql.Time;

import javax.annotation.Nonnull;

/**
 * Convert a String to a time value. 
 */
public class TimeValueConverter implements ValueConverter<Time> {

	/**
	 * Holds the column's maximum separator count, not the analyser.
	 */
	private final int analyser;

	/**
	 * Create a new time value converter
	 * @param analyser the scanned data types of the column
	 */
	public TimeValueConverter(@Nonnull DataTypes analyser) {
		this.analyser = analyser.getMaxSeparatorCount();
	}

	@Override
	public Time convert(String value) throws Exception {
		if (value == null || value.isEmpty()) {
			return null;
		}
		// One separator means hours and minutes only; otherwise Time.valueOf requires hh:mm:ss and
		// throws on other forms.
		if (analyser == 1) {
			//time like 12:34
			int hourEnd = value.indexOf(':');
			int h = Integer.parseInt(value.substring(0, hourEnd));
			int m = Integer.parseInt(value.substring(hourEnd + 1));
			return new Time(h, m, 0);
		} else {
			return Time.valueOf(value);
		}
	}
}
