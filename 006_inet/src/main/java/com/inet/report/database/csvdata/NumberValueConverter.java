package com.inet.report.database.csvdata;

import java.text.NumberFormat;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Convert a String to a number with the given type. 
 */
public class NumberValueConverter implements ValueConverter<Number> {

	private final NumberFormat formatter;

	/**
	 * Create a new Number value converter
	 * @param analyser the scanned data types of the column
	 */
	public NumberValueConverter(DataTypes analyser) {
		// Types 2, 3 and 5 are read with German grouping, dot as group separator and comma as
		// decimal; the rest use English.
		switch (analyser.getNumberType()) {
		case 0:
		case 1:
		case 4:
		case 6:
			formatter = NumberFormat.getNumberInstance(Locale.ENGLISH);
			break;
		case 2:
		case 3:
		case 5:
			formatter = NumberFormat.getNumberInstance(Locale.GERMAN);
			break;
		default:
			throw new IllegalStateException("Invalid Number Type:" + analyser.getNumberType());
		}
	}

	@Override
	@Nullable
	public Number convert(String value) throws Exception {
		// A lone "-" passes the scanner as a number, so it is treated as an empty cell.
		if (value == null || value.isEmpty() || value.equals("-")) {
			return null;
		}
		return formatter.parse(value);
	}
}
