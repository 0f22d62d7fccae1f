package com.inet.report.chart.format;

import com.inet.report.ChartUtil;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * class to format numbers in chart with abbreviations like K, M, B
 */
public class AbbreviationNumberFormat extends NumberFormat implements ChartFormat {

	/**
	 * Example: 12345 with this abbreviation divides to 12.345 and prints as "12K".
	 */
	public static final Abbreviation ABBREVIATION_THOUSANDS = new Abbreviation(1E3, "K");

	public static final Abbreviation ABBREVIATION_MILLIONS = new Abbreviation(1E6, "M");

	public static final Abbreviation ABBREVIATION_BILLIONS = new Abbreviation(1E9, "B");

	public static final Abbreviation DEFAULT_ABBREVIATION = ABBREVIATION_THOUSANDS;

	// configurations
	private Abbreviation m_Abbreviation = DEFAULT_ABBREVIATION;
	/**
	 * Used only when the integer format is first built; changing it later goes through setLocale,
	 * which drops the cached format.
	 */
	private Locale m_Locale = Locale.getDefault();

	// cached values
	private DecimalFormat m_DecimalFormat = null;

    public Abbreviation getAbbreviation()
	{
		return m_Abbreviation;
	}

	/**
	 * Set the abbreviation which should be used. The default is {@link #DEFAULT_ABBREVIATION}.
	 *
	 * @param abbreviation The cached values will be dropped on a change - use this to initialize
	 */
	public void setAbbreviation(Abbreviation abbreviation) {
		if (abbreviation == null) {
			throw ChartUtil.nullParameterException("abbreviation");
		}
		m_Abbreviation = abbreviation;

		// forces a reinitialisation if needed
		m_DecimalFormat = null;
	}

	/**
	 * Set the locale to be used in this format. The default locale is the system default.
	 *
	 * @param locale
	 *            The cached values will be dropped on a change - use this to initialize
	 */
	public void setLocale(Locale locale) {
		if (locale == null) {
			throw ChartUtil.nullParameterException("locale");
		}
		m_Locale = locale;

		// forces a reinitialisation if needed
		m_DecimalFormat = null;
	}

	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
		return formatAbbreviated(number, toAppendTo, pos);
	}

	public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
		return formatAbbreviated(number, toAppendTo, pos);
	}

	public Number parse(String source, ParsePosition parsePosition) {
		// Parsing is not supported; the format is only used for output.
		throw new RuntimeException("Method not implemented.");
	}

	/**
	 * The long overload widens to double here, so longs above 2^53 lose precision before being
	 * divided.
	 */
	private StringBuffer formatAbbreviated(double number, StringBuffer toAppendTo, FieldPosition pos) {

		// lazy initialization of needed elements
		if (m_DecimalFormat == null) {
			// the abbreviated values are formatted without decimal part
			m_DecimalFormat = (DecimalFormat) NumberFormat.getIntegerInstance(m_Locale);
		}

		// format the number in abbreviated format
		double value = number / m_Abbreviation.getDivisor();

		// A symbol in front, e.g. a currency-like prefix, is appended before the digits so the
		// field position still points at the number.
		if (m_Abbreviation.isSymbolPositionBefore())
		{
			toAppendTo.append(m_Abbreviation.getSymbol());
			m_DecimalFormat.format(value, toAppendTo, pos);
		}
		else
		{
			m_DecimalFormat.format(value, toAppendTo, pos);
			toAppendTo.append(m_Abbreviation.getSymbol());
		}
		return toAppendTo;
	}
}
