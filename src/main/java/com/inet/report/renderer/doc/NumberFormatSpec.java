/*
 * Stores a fixed set of number display settings: decimals, digit counts, sign, currency and
 * separator options, a zero-value text and an alignment code, passed to
 * ValueFormatter.formatNumber. The constructor also builds an English-locale Format from just
 * three of these settings, plus an English NumberFormat parser. parseNumber runs a value through
 * both and returns the number as it reads after formatting. equals and hashCode cover the nineteen
 * settings but leave out the formatter, which follows from compared fields, and the parser, which
 * is always built the same way.
 */
package com.inet.report.renderer.doc;

import com.inet.report.BaseUtils;
import com.inet.report.util.FormatFactory;

import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * This is the Class that describes a given format for a number.
 */
public class NumberFormatSpec {

  /**
   * The int codes are kept as given; nothing here validates them.
   */
  private final int numberFormatType;

  private final boolean useThousandsSeparator;

  private final int negativeType;

  private final boolean useParentheses;

  /**
   * Separator, currency and zero-value strings may be null. hashCode counts a null as 0, and
   * equals lets a null match only another null.
   */
  private final String thousandsSeparatorSymbol;

  private final boolean leadingZero;

  private final int decimalPlaces;

  private final int displayDigits;

  private final int minimumIntegerDigits;

  private final int currencySymbolType;

  private final boolean groupDigits;

  private final int currencyPosition;

  private final String decimalSeparatorSymbol;

  private final String currencySymbol;

  /**
   * useLocale, alignment, displayDigits, minimumIntegerDigits, groupDigits and
   * thousandsSeparatorSymbol have no getter. equals and hashCode read them all, and displayDigits
   * and minimumIntegerDigits also shape the internal formatter.
   */
  private final boolean useLocale;

  private final boolean reverseSignForDisplay;

  private final String zeroValueString;

  private final int alignment;

  private final String currencySeparator;

  /**
   * Built once per instance, and shared by every parseNumber call on that instance.
   */
  private final Format formatter;

  /**
   * Uses the English locale, so it reads a period as the decimal point and a comma as grouping,
   * whatever locale the report uses.
   */
  private final NumberFormat parser;

  public NumberFormatSpec(int numberFormatType,
                          boolean useThousandsSeparator,
                          int negativeType,
                          boolean useParentheses,
                          boolean leadingZero,
                          int decimalPlaces,
                          int displayDigits,
                          int minimumIntegerDigits,
                          int currencySymbolType,
                          boolean groupDigits,
                          int currencyPosition,
                          String thousandsSeparatorSymbol,
                          String decimalSeparatorSymbol,
                          String currencySymbol,
                          boolean useLocale,
                          boolean reverseSignForDisplay,
                          String zeroValueString,
                          int alignment,
                          String currencySeparator) {
    this.numberFormatType = numberFormatType;
    this.useThousandsSeparator = useThousandsSeparator;
    this.negativeType = negativeType;
    this.useParentheses = useParentheses;
    this.leadingZero = leadingZero;
    this.decimalPlaces = decimalPlaces;
    this.displayDigits = displayDigits;
    this.minimumIntegerDigits = minimumIntegerDigits;
    this.currencySymbolType = currencySymbolType;
    this.groupDigits = groupDigits;
    this.currencyPosition = currencyPosition;
    this.thousandsSeparatorSymbol = thousandsSeparatorSymbol;
    this.decimalSeparatorSymbol = decimalSeparatorSymbol;
    this.currencySymbol = currencySymbol;
    this.useLocale = useLocale;
    this.reverseSignForDisplay = reverseSignForDisplay;
    this.zeroValueString = zeroValueString;
    this.alignment = alignment;
    this.currencySeparator = currencySeparator;
    // Passes the constructor arguments directly, so the formatter reflects the same three values
    // stored in the fields above.
    this.formatter = createFormatter(decimalPlaces, displayDigits, minimumIntegerDigits);
    this.parser = NumberFormat.getInstance(Locale.ENGLISH);
  }

  /**
   * Formats the number with the internal formatter and parses the result again.
   *
   * @param number the number to convert
   * @return the number
   */
  public Number parseNumber(Number number) {
    StringBuffer formatedNumber = new StringBuffer();
    // The formatted text is read from the buffer that format returns.
    StringBuffer buffer = formatter.format(number, formatedNumber, null);
    Number result = null;
    try {
      // The English parser turns the formatted text back into a Number. For example, the text
      // 1,234.57 and the text 1234.57 both parse to 1234.57.
      result = parser.parse(buffer.toString());
    } catch (ParseException e) {
      BaseUtils.printStackTrace(e);
    }
    // The parser may return a Long or a Double. Wrapping doubleValue means a successful call
    // always hands back a Double.
    return new Double(result.doubleValue());
  }

  private Format createFormatter(int decimalPlaces, int displayDigits, int minimumIntegerDigits) {
    // Only the three digit-count parameters come from the spec; the locale, the separator and
    // every other argument are fixed. As a result, the spec's own separator, currency, sign and
    // grouping settings do not affect parseNumber.
    return FormatFactory.createNumberFormat(Locale.ENGLISH, 2, false, 1, false, false, decimalPlaces, displayDigits,
                                            minimumIntegerDigits, 0, false, 0, null, ".", null, null, 0, null, false,
                                            0);
  }

  /**
   * @return the numberFormatType
   */
  public int getNumberFormatType() {
    return numberFormatType;
  }

  public boolean isUseThousandsSeparator() {
    return useThousandsSeparator;
  }

  /**
   * @return the negativeType
   */
  public int getNegativeType() {
    return negativeType;
  }

  /**
   * @return the useParentheses
   */
  public boolean isUseParentheses() {
    return useParentheses;
  }

  public boolean isLeadingZero() {
    return leadingZero;
  }

  /**
   * @return the decimalPlaces
   */
  public int getDecimalPlaces() {
    return decimalPlaces;
  }

  public int getCurrencySymbolType() {
    return currencySymbolType;
  }

  public int getCurrencyPosition() {
    return currencyPosition;
  }

  public String getDecimalSeparatorSymbol() {
    return decimalSeparatorSymbol;
  }

  /**
   * @return the currencySymbol
   */
  public String getCurrencySymbol() {
    return currencySymbol;
  }

  public boolean isReverseSignForDisplay() {
    return reverseSignForDisplay;
  }

  public String getZeroValueString() {
    return zeroValueString;
  }

  public String getCurrencySeparator() {
    return currencySeparator;
  }

  @Override
  public int hashCode() {
    // Mixes all nineteen settings with the multiply-by-31 scheme. Booleans add 1231 for true and
    // 1237 for false, the same values Boolean.hashCode uses. Flipping one flag shifts its term by
    // 6 times an odd power of 31, so the hash always changes.
    final int prime = 31;
    int result = 1;
    result = prime * result + (useLocale ? 1231 : 1237);
    result = prime * result + currencyPosition;
    result = prime * result + (currencySeparator == null ? 0 : currencySeparator.hashCode());
    result = prime * result + (currencySymbol == null ? 0 : currencySymbol.hashCode());
    result = prime * result + currencySymbolType;
    result = prime * result + (decimalSeparatorSymbol == null ? 0 : decimalSeparatorSymbol.hashCode());
    result = prime * result + decimalPlaces;
    result = prime * result + negativeType;
    result = prime * result + numberFormatType;
    result = prime * result + alignment;
    result = prime * result + (reverseSignForDisplay ? 1231 : 1237);
    result = prime * result + displayDigits;
    result = prime * result + minimumIntegerDigits;
    result = prime * result + (useThousandsSeparator ? 1231 : 1237);
    result = prime * result + (thousandsSeparatorSymbol == null ? 0 : thousandsSeparatorSymbol.hashCode());
    result = prime * result + (leadingZero ? 1231 : 1237);
    result = prime * result + (groupDigits ? 1231 : 1237);
    result = prime * result + (useParentheses ? 1231 : 1237);
    result = prime * result + (zeroValueString == null ? 0 : zeroValueString.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // getClass rather than instanceof keeps an instance of a subclass from equalling a
    // NumberFormatSpec.
    if (getClass() != obj.getClass()) {
      return false;
    }
    NumberFormatSpec other = (NumberFormatSpec)obj;
    // Checks the same nineteen fields as hashCode and skips formatter and parser, so equal specs
    // always get equal hashes.
    if (useLocale != other.useLocale) {
      return false;
    }
    if (currencyPosition != other.currencyPosition) {
      return false;
    }
    if (currencySeparator == null) {
      if (other.currencySeparator != null) {
        return false;
      }
    } else if (!currencySeparator.equals(other.currencySeparator)) {
      return false;
    }
    if (currencySymbol == null) {
      if (other.currencySymbol != null) {
        return false;
      }
    } else if (!currencySymbol.equals(other.currencySymbol)) {
      return false;
    }
    if (currencySymbolType != other.currencySymbolType) {
      return false;
    }
    if (decimalSeparatorSymbol == null) {
      if (other.decimalSeparatorSymbol != null) {
        return false;
      }
    } else if (!decimalSeparatorSymbol.equals(other.decimalSeparatorSymbol)) {
      return false;
    }
    if (decimalPlaces != other.decimalPlaces) {
      return false;
    }
    if (negativeType != other.negativeType) {
      return false;
    }
    if (numberFormatType != other.numberFormatType) {
      return false;
    }
    if (alignment != other.alignment) {
      return false;
    }
    if (reverseSignForDisplay != other.reverseSignForDisplay) {
      return false;
    }
    if (displayDigits != other.displayDigits) {
      return false;
    }
    if (minimumIntegerDigits != other.minimumIntegerDigits) {
      return false;
    }
    if (useThousandsSeparator != other.useThousandsSeparator) {
      return false;
    }
    if (thousandsSeparatorSymbol == null) {
      if (other.thousandsSeparatorSymbol != null) {
        return false;
      }
    } else if (!thousandsSeparatorSymbol.equals(other.thousandsSeparatorSymbol)) {
      return false;
    }
    if (leadingZero != other.leadingZero) {
      return false;
    }
    if (groupDigits != other.groupDigits) {
      return false;
    }
    if (useParentheses != other.useParentheses) {
      return false;
    }
    if (zeroValueString == null) {
      if (other.zeroValueString != null) {
        return false;
      }
    } else if (!zeroValueString.equals(other.zeroValueString)) {
      return false;
    }
    // Reached only when all nineteen settings match.
    return true;
  }

}
