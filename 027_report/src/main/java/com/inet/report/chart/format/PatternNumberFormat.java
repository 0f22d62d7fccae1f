package com.inet.report.chart.format;

import com.inet.report.ChartUtil;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Number format which follows the rules of the java {@link DecimalFormat}
 */
public class PatternNumberFormat extends NumberFormat implements ChartFormat {

	/**
	 * This pattern is used as default. This is similar to the default format except that only 2 decimal digits were used.
	 */
	public static final String DEFAULT_PATTERN = "###,##0.00";

	// configurations
	private String pattern = DEFAULT_PATTERN;
	/**
	 * Supplies the separators; the pattern itself always uses ',' and '.' as in DecimalFormat
	 * syntax.
	 */
	private Locale locale = Locale.getDefault();

	// cached values
	private DecimalFormat decimalFormat = null;

	public String getPattern() {
		return pattern;
	}

	/**
	 * Set the pattern for this format
	 * 
	 * @param pattern
	 *            A new DecimalFormat instance will be build from this pattern
	 */
	public void setPattern(String pattern) {
		if (pattern == null) {
			throw ChartUtil.nullParameterException("pattern");
		}
		this.pattern = pattern;

		// forces a reinitialisation if needed
		decimalFormat = null;
	}

	/**
	 * Set the locale for this format.
	 * 
	 * @param locale
	 *            A new DecimalFormat instance will be build from this locale
	 */
	public void setLocale(Locale locale) {
		if (locale == null) {
			throw ChartUtil.nullParameterException("locale");
		}
		this.locale = locale;

		// forces a reinitialisation if needed
		decimalFormat = null;
	}

	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
		return formatNumber(number, toAppendTo, pos);
	}

	public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
		// The long is widened to double, so values above 2^53 may lose precision.
		return formatNumber(number, toAppendTo, pos);
	}

	public Number parse(String source, ParsePosition parsePosition) {
		throw new RuntimeException("Method not implemented.");
	}

	private StringBuffer formatNumber(double number, StringBuffer toAppendTo, FieldPosition pos) {
		// The cached format is rebuilt only after setPattern or setLocale clears it; an invalid
		// pattern fails here, not in setPattern.
		if (decimalFormat == null) {
			decimalFormat = (DecimalFormat) NumberFormat.getInstance(locale);
			// The pattern replaces the locale's default pattern but the locale's symbols stay,
			// e.g. DEFAULT_PATTERN gives "1.234,50" in Germany.
			decimalFormat.applyPattern(pattern);
		}
		return decimalFormat.format(number, toAppendTo, pos);
	}
}
