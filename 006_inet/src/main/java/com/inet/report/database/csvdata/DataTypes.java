package com.inet.report.database.csvdata;

import java.util.Locale;

/**
 * Analyse more about a value. Scan the minimal, maximal length and which data types are possible and not possible.
 */
public class DataTypes {
	private boolean booleanPossible = true;

	private boolean numberPossible = true;

	private boolean timePossible = true;

	private boolean datePossible = true;

	private boolean ipv4Possible = true;

	private int separatorCount;

	private int length;

	private int numberState;

	private int minLength;

	private int maxLength;

	private int maxSeparatorCount;

	private int numberType;

	private final Locale locale;

	private DateTimeScanner dateTimeScanner;

	/**
	 * Create a new TypeAnalyser for a new column. 
	 * @param locale current user locale for date and number formating.
	 */
	public DataTypes(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Scan a new value.
	 * @param value the string value for scanning.
	 */
	public void scanValue(String value) {
		// A null value leaves every flag and length statistic unchanged.
		if (value == null) {
			return;
		}
		// Only per-value counters are reset; the possible flags and min/max statistics accumulate
		// over the whole column.
		reset();
		length = value.length();
		for (int i = 0; i < length; i++) {
			scanChar(value.charAt(i), i);
		}
		finishValue();
		if (datePossible && length > 0) {
			if (dateTimeScanner == null) {
				// Created lazily and kept, so match results from earlier values stay in effect for
				// later ones.
				dateTimeScanner = new DateTimeScanner(Locale.ENGLISH, Locale.getDefault(), locale);
				dateTimeScanner.addPattern("yyyy-MM-dd", Locale.ENGLISH);
				dateTimeScanner.addPattern("yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH);
				dateTimeScanner.addPattern("dd/MMM/yyyy:HH:mm:ss Z", Locale.ENGLISH);
				dateTimeScanner.addPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
			}
			dateTimeScanner.scanValue(value);
			// if no datePattern matches, the value are no valid date/datetime
			datePossible = dateTimeScanner.getMatchCount() > 0;
		}
	}

	private void reset() {
		separatorCount = 0;
		numberState = 0;
	}

	private void scanChar(char next, int index) {
		switch (next) {
		case ' ':
		case '/':
			ipv4Possible = false;
			numberPossible = false;
			timePossible = false;
			booleanPossible = false;
			separatorCount++;
			break;
		case '-':
			ipv4Possible = false;
			booleanPossible = false;
			timePossible = false;
			separatorCount++;
			// A leading minus keeps a number possible; "-5" stays numeric but "5-3" does not.
			if (index > 0) {
				numberPossible = false;
			}
			break;
		case ':':
			ipv4Possible = false;
			numberPossible = false;
			booleanPossible = false;
			separatorCount++;
			break;
		case ',':
			if (numberPossible) {
				// numberState tracks the separator sequence: 1 one dot, 2 two dots, 3 one comma, 4
				// two commas, 5 dot then comma, 6 comma then dot; a third separator of the other
				// kind rules out a number.
				switch (numberState) {
				case 0:
					numberState = 3;
					break;
				case 1:
				case 2:
					numberState = 5;
					break;
				case 3:
					numberState = 4;
					break;
				case 5:
				case 6:
					numberPossible = false;
					break;
				}
			}
			ipv4Possible = false;
			booleanPossible = false;
			timePossible = false;
			separatorCount++;
			break;
		case '.':
			if (numberPossible) {
				switch (numberState) {
				case 0:
					numberState = 1;
					break;
				case 1:
					numberState = 2;
					break;
				case 3:
				case 4:
					numberState = 6;
					break;
				case 5:
				case 6:
					numberPossible = false;
					break;
				}
			}
			booleanPossible = false;
			timePossible = false;
			separatorCount++;
			break;
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			booleanPossible = false;
			break;
		default:
			ipv4Possible = false;
			numberPossible = false;
			timePossible = false;
			break;
		}

	}

	private void finishValue() {
		if (length > 0) {
			// at least one valid value must contain at least two values.
			if (separatorCount != maxSeparatorCount && maxLength > 0 || separatorCount == 0) {
				timePossible = false;
				datePossible = false;
			}
			// Empty values do not lower the minimum, and zero means no non-empty value was seen
			// yet.
			minLength = minLength > 0 ? Math.min(minLength, length) : length;
		}
		if (booleanPossible) {
			switch (length) {
			case 0:
			case 4:
			case 5:
				// boolean "false" or "true"
				break;
			default:
				// boolean has only the length 0, 4 or 5 (with null value)
				booleanPossible = false;
				break;
			}
		}
		if (ipv4Possible && length > 0) {
			if (separatorCount != 3) {
				// IPv4 or IPv4 with netmask contains 3 dots
				ipv4Possible = false;
			}
		}
		maxLength = Math.max(maxLength, length);
		maxSeparatorCount = Math.max(maxSeparatorCount, separatorCount);
		// Reconciles this value's separator layout with the type seen so far; conflicting layouts
		// end number detection for the column.
		if (numberPossible && numberType != numberState) {
			// check numbers
			switch (numberType) {
			case 0:
				numberType = numberState;
				break;
			case 1:
				// default number, first group has 1-3 digits
				switch (numberState) {
				case 2:
					// next group has exact 3 digits
					numberType = 2;
					break;
				case 5:
					numberType = 5;
					break;
				case 3:
				case 4:
				case 6:
					// dot instead of comma
					numberType = 6;
					break;
				}
				break;
			case 2:
				// default number, all groups has 3 digits
				switch (numberState) {
				case 3:
				case 5:
					// next group also 3 digits, use ,3
					numberType = 5;
					break;
				case 4:
				case 6:
					// group of 4 digits or can have 2 decimal separators
					numberPossible = false;
					break;
				}
				break;
			case 3:
				// ,3 number, all groups has 3 digits
				switch (numberState) {
				case 1:
				case 6:
					// default number, dot and comma can't used in the separators
					numberType = 6;
					break;
				case 2:
				case 5:
					// default number, all groups has 3 digits
					numberType = 5;
					break;
				case 4:
					// can be a ,3 number wit group size 4
					numberType = 4;
					break;
				}
				break;
			case 4:
				// , space 3 number, all groups has 3 digits, can be also 4 for very big numbers
				switch (numberState) {
				case 1:
				case 6:
					// default number, dot and comma can't used in the separators
					numberType = 6;
					break;
				case 2:
				case 5:
					// ,3 number, all groups has 3 digits and the separator is also a decimal separator.
					// for example 1,2,3,4 why combination with a group of 4
					numberPossible = false;
					break;
				}
				break;
			case 5:
				switch (numberState) {
				case 4:
				case 6:
					// mixed
					numberPossible = false;
					break;
				}
				break;
			case 6:
				switch (numberState) {
				case 2:
				case 5:
					// mixed
					numberPossible = false;
					break;
				}
				break;
			}
		}
	}

	boolean noTypePossible() {
		// Non-short-circuit OR is enough here since every operand is a plain field.
		return !(booleanPossible | numberPossible | timePossible | datePossible | ipv4Possible);
	}

	/**
	 * @return true, if the value may be only a IPv4 address or a IPv4 address with netmask.
	 */
	public boolean isIPv4Possible() {
		return ipv4Possible;
	}

	/**
	 * @return true, if the value may be a number in same possible format (Default, , space 3 or , or .).
	 */
	public boolean isNumberPossible() {
		return numberPossible;
	}

	/**
	 * @return true, if the value can be a boolean
	 */
	public boolean isBooleanPossible() {
		return booleanPossible;
	}

	/**
	 * @return true, if the dimension of the value can be time
	 */
	public boolean isTimePossible() {
		return timePossible;
	}

	/**
	 * @return true, if the dimension of the value can be a date or a date/time
	 */
	public boolean isDatePossible() {
		return datePossible;
	}

	/**
	 * @return the user locale
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * get the DateTimeScanner which has detected the correct pattern for the scanned values.
	 * @return the DateTimeScanner, or null if the values are not valid for datetime.
	 */
	public DateTimeScanner getDateTimeScanner() {
		return dateTimeScanner;
	}

	/**
	 * @return the formating for numbers.
	 */
	int getNumberType() {
		return numberType;
	}

	/**
	 * @return the minimal length of the values.
	 */
	int getMinLength() {
		return minLength;
	}

	/**
	 * @return the maximal length of the values.
	 */
	public int getMaxLength() {
		return maxLength;
	}

	/**
	 * @return the maximal count of separator in any date/time/netmask scheme.
	 */
	int getMaxSeparatorCount() {
		return maxSeparatorCount;
	}

}
