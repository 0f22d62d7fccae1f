package com.inet.report.chart.format;

import com.inet.report.ChartUtil;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * The default number format which combines three formats and some configuration values:<br>
 * - number (default) <br>
 * - percent format <br>
 * - currency format <br>
 * - number of decimal places - default 2<br>
 * <br>
 * - thousands separator (13.000,00 or 13,000.00) - default true
 */
public class FixedNumberFormat extends NumberFormat implements ChartFormat
{

	public static final int DEFAULT_NUMBER_OF_DECIMAL_PLACES = 2;
	public static final boolean DEFAULT_USE_THOUSANDS_SEPARATOR = true;

	/**
	 * The type values are contiguous from 0 so the constructor can check them as one range.
	 */
	public static final int FORMAT_NUMBER = 0;
	public static final int FORMAT_PERCENT = 1;
	public static final int FORMAT_CURRENCY = 2;

	// configurations
	private Locale locale = Locale.getDefault();
	private int type;
	private int numberOfDecimalPlaces = DEFAULT_NUMBER_OF_DECIMAL_PLACES;
	private boolean useThousandSeparator = DEFAULT_USE_THOUSANDS_SEPARATOR;

	// cached values
	private DecimalFormat decimalFormat;

  /**
   * Default constructor.
   */
  public FixedNumberFormat() {
    this(FORMAT_NUMBER);
  }


  /**
   * Creates a new instance of <code>FixedNumberFormat</code> with the specified
   * <code>type</code> which is one of the values {@link #FORMAT_NUMBER},
   * {@link #FORMAT_PERCENT} or {@link #FORMAT_CURRENCY}.
   * 
   * @param type
   *          indicator for this instance
   */
  public FixedNumberFormat( int type )
  {
    // Only 0 to FORMAT_CURRENCY are accepted; the type is fixed for the life of the instance.
    if (type < 0 || type > FORMAT_CURRENCY)
    {
      throw new IllegalArgumentException( "The parameter 'type' is illegal." );
    }
    this.type = type;
  }

	/**
	 * Returns the fixed number of decimal places used by this format.
	 */
	public int getNumberOfDecimalPlaces() {
		return numberOfDecimalPlaces;
	}

	/**
	 * Set the fixed number of decimal places to be used by this format. The default is 2 decimal places.
	 * 
	 * @param numberOfDecimalPlaces The cached values will be dropped on a change - use this to initialize
	 */
	public void setNumberOfDecimalPlaces(int numberOfDecimalPlaces) {
		// Zero is allowed and gives a pattern with no decimal point.
		if (numberOfDecimalPlaces < 0) {
			throw new IllegalArgumentException("The parameter 'numberOfDecimalPlaces' is less than zero.");
		}
		this.numberOfDecimalPlaces = numberOfDecimalPlaces;
		// Clearing the cache makes the next format call rebuild the pattern with the new digit
		// count.
		decimalFormat = null;
	}

	/**
	 * Results in 13.000,00 (US-format: 13,000.00). The default is {@link #DEFAULT_USE_THOUSANDS_SEPARATOR}
	 * 
	 * @return useThousandsSeparator
	 */
	public boolean isUseThousandSeparator() {
		return useThousandSeparator;
	}

	/**
	 * Define if the thousands separator "." (or "," for US) should be used<br>
	 * e.g. 13.000,00
	 * 
	 * @param useThousandSeparator
	 *            The cached values will be dropped on a change - use this to initialize
	 */
	public void setUseThousandSeparator(boolean useThousandSeparator) {
		this.useThousandSeparator = useThousandSeparator;
		// Clearing the cache makes the next format call rebuild the pattern with or without
		// grouping.
		decimalFormat = null;
	}

	/**
	 * Set the locale for this format.
	 * 
	 * @param locale The cached values will be dropped on a change - use this to initialize
	 */
	public void setLocale(Locale locale) {
		if (locale == null) {
			throw ChartUtil.nullParameterException("locale");
		}
		this.locale = locale;
		decimalFormat = null;
	}

	@Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
		return formatNumber(number, toAppendTo, pos);
	}

	@Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
		// The long is widened to double, so values above 2^53 may lose their low digits.
		return formatNumber(number, toAppendTo, pos);
	}

	@Override
    public Number parse(String source, ParsePosition parsePosition) {
		throw new RuntimeException("Method not implemented.");
	}

	private StringBuffer formatNumber(double number, StringBuffer toAppendTo, FieldPosition pos) {
		// lazy initialization of needed elements
    if( this.decimalFormat == null )
    {
      String pattern = buildPattern();
      // The cached format depends on type, locale, decimal places and grouping; every setter of
      // these clears it.
      switch( type )
      {
        case FORMAT_NUMBER:
          decimalFormat = (DecimalFormat)NumberFormat.getInstance( locale );
          decimalFormat.applyPattern( pattern );
          break;
        case FORMAT_PERCENT:
          decimalFormat = (DecimalFormat)NumberFormat.getInstance( locale );
          StringBuffer patternPercent = new StringBuffer();
          // DecimalFormat multiplies by 100 for a '%' suffix, so 0.125 with 2 places prints as
          // "12.50%" in the US locale.
          patternPercent.append( pattern ).append( '%' );
          decimalFormat.applyPattern( patternPercent.toString() );
          break;
        case FORMAT_CURRENCY:
          decimalFormat = (DecimalFormat)NumberFormat.getCurrencyInstance( locale );
          // using the pattern the number of digits are configurable
          decimalFormat.applyPattern( pattern );
          // restore the currency prefixes and suffixes replaced by the pattern
          DecimalFormat dfSymbols = (DecimalFormat)NumberFormat.getCurrencyInstance( locale );
          decimalFormat.setPositivePrefix( dfSymbols.getPositivePrefix() );
          decimalFormat.setPositiveSuffix( dfSymbols.getPositiveSuffix() );
          decimalFormat.setNegativePrefix( dfSymbols.getNegativePrefix() );
          decimalFormat.setNegativeSuffix( dfSymbols.getNegativeSuffix() );
          break;
      }
    }

		return decimalFormat.format(number, toAppendTo, pos);
	}

	private String buildPattern() {
		StringBuffer pattern = null;
		if (isUseThousandSeparator()) {
			// The grouping separator comes from the locale, e.g. "13,000.00" in the US and
			// "13.000,00" in Germany.
			pattern = new StringBuffer("#,##0");
		} else {
			// pattern without grouping separator
			pattern = new StringBuffer("###0");
		}

		// append configured decimal places
		int decimalPlaces = getNumberOfDecimalPlaces();
		// Example: 3 places and grouping build "#,##0.000"; zero places builds "#,##0".
		if (decimalPlaces > 0) {
			pattern.append('.');

			for (int i = 0; i < decimalPlaces; i++) {
				pattern.append('0');
			}
		}
		return pattern.toString();
	}
}
