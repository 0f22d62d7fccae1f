/*
 * Holds a fixed set of number-format settings and offers formatAndParse, which formats a value
 * with an English formatter and parses the text back into a Double. The formatter is built once
 * from the decimal places, rounding scale and grouping size. The other settings are only stored,
 * read through getters where one exists, and compared. equals and hashCode cover every setting but
 * neither the formatter nor the parser, both of which derive from settings. All fields are final,
 * so an instance never changes after construction.
 */
package com.inet.report.renderer.doc;

import com.inet.report.BaseUtils;
import com.inet.report.util.FormatFactory;

import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class NumberFormatter2 {
  
  private final int numberFormatType;
  
  private final boolean useThousandsSeparator;
  
  private final int negativeType;
  
  private final boolean useLeadingZero;
  
  private final String thousandsSeparatorSymbol;
  
  private final boolean showTrailingZeros;
  
  /**
   * Holds the value after the type 5 adjustment, so it can differ from the constructor argument.
   */
  private final int decimalPlaces;
  
  /**
   * Passed to the formatter; for type 5 it is replaced by the negated decimal places.
   */
  private final int roundingScale;
  
  private final int groupingSize;
  
  private final int currencySymbolType;
  
  private final boolean showZeroValue;
  
  private final int currencyPosition;
  
  private final String decimalSeparatorSymbol;
  
  private final String currencySymbol;
  
  private final boolean alwaysShowDecimal;
  
  private final boolean reverseSignForDisplay;
  
  private final String zeroValueString;
  
  private final int numeralLanguage;
  
  private final String currencySeparator;
  
  /**
   * Built once from decimalPlaces, roundingScale and groupingSize only; none of the separator,
   * currency or sign settings reach it.
   */
  private final Format formatter;
  
  /**
   * English parser, so it reads the "." decimal separator that the formatter is given.
   */
  private final NumberFormat numberParser;
  
  public NumberFormatter2(int numberFormatType, boolean useThousandsSeparator, int negativeType, boolean useLeadingZero, boolean showTrailingZeros, int decimalPlaces, int roundingScale, int groupingSize, int currencySymbolType, boolean showZeroValue, int currencyPosition, String thousandsSeparatorSymbol, String decimalSeparatorSymbol, String currencySymbol, boolean alwaysShowDecimal, boolean reverseSignForDisplay, String zeroValueString, int numeralLanguage, String currencySeparator) {
    // Format type 5 gets two extra decimal places and a rounding scale equal to the negated total,
    // overriding the roundingScale argument. Example: decimalPlaces 2 becomes 4 and roundingScale
    // becomes -4, and both the fields and the formatter use these adjusted values.
    switch (numberFormatType) {
      case 5:
        decimalPlaces += 2;
        roundingScale = -decimalPlaces;
        break;
    }
    this.numberFormatType = numberFormatType;
    this.useThousandsSeparator = useThousandsSeparator;
    this.negativeType = negativeType;
    this.useLeadingZero = useLeadingZero;
    this.showTrailingZeros = showTrailingZeros;
    this.decimalPlaces = decimalPlaces;
    this.roundingScale = roundingScale;
    this.groupingSize = groupingSize;
    this.currencySymbolType = currencySymbolType;
    this.showZeroValue = showZeroValue;
    this.currencyPosition = currencyPosition;
    this.thousandsSeparatorSymbol = thousandsSeparatorSymbol;
    this.decimalSeparatorSymbol = decimalSeparatorSymbol;
    this.currencySymbol = currencySymbol;
    this.alwaysShowDecimal = alwaysShowDecimal;
    this.reverseSignForDisplay = reverseSignForDisplay;
    this.zeroValueString = zeroValueString;
    this.numeralLanguage = numeralLanguage;
    this.currencySeparator = currencySeparator;
    this.formatter = createFormat(decimalPlaces, roundingScale, groupingSize);
    this.numberParser = NumberFormat.getInstance(Locale.ENGLISH);
  }
  
  /**
   * Formats into a fresh buffer, then parses the text with the English parser; the result is
   * always a Double, whatever Number subclass came in.
   */
  public Number formatAndParse(Number value) {
    StringBuffer sb = new StringBuffer();
    StringBuffer newSB = formatter.format(value, sb, null);
    Number n = null;
    try {
      n = numberParser.parse(newSB.toString());
    } catch (ParseException pe) {
      BaseUtils.printStackTrace(pe);
    }
    return new Double(n.doubleValue());
  }
  
  /**
   * Locale is fixed to English and the decimal separator to "."; only the three arguments vary
   * between instances, and every other argument is a constant.
   */
  private Format createFormat(int decimalPlaces, int roundingScale, int grouping) {
    return FormatFactory.createNumberFormat(Locale.ENGLISH, null, 2, false, 1, false, false, decimalPlaces, roundingScale, grouping, 0, false, 0, null, ".", null, null, 0, null, false, 0);
  }
  
  public int getNumberFormatType() {
    return numberFormatType;
  }
  
  public boolean isUseThousandsSeparator() {
    return useThousandsSeparator;
  }
  
  public int getNegativeType() {
    return negativeType;
  }
  
  public boolean isUseLeadingZero() {
    return useLeadingZero;
  }
  
  public String getThousandsSeparatorSymbol() {
    return thousandsSeparatorSymbol;
  }
  
  public boolean isShowTrailingZeros() {
    return showTrailingZeros;
  }
  
  /**
   * Returns the adjusted count, which is two higher than given for format type 5.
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
  
  public String getCurrencySymbol() {
    return currencySymbol;
  }
  
  public boolean isReverseSignForDisplay() {
    return reverseSignForDisplay;
  }
  
  public String getZeroValueString() {
    return zeroValueString;
  }
  
  public int getNumeralLanguage() {
    return numeralLanguage;
  }
  
  public String getCurrencySeparator() {
    return currencySeparator;
  }
  
  /**
   * Combines the same nineteen settings that equals compares, in a fixed order with multiplier 31;
   * booleans hash as 1231 or 1237, as Boolean.hashCode does, so equal instances hash equally.
   */
  @Override
  public int hashCode() {
    int prime = 31;
    int result = 1;
    result = 31 * result + (this.alwaysShowDecimal ? 1231 : 1237);
    result = 31 * result + this.currencyPosition;
    result = 31 * result + ((this.currencySeparator == null) ? 0 : this.currencySeparator.hashCode());
    result = 31 * result + ((this.currencySymbol == null) ? 0 : this.currencySymbol.hashCode());
    result = 31 * result + this.currencySymbolType;
    result = 31 * result + ((this.decimalSeparatorSymbol == null) ? 0 : this.decimalSeparatorSymbol.hashCode());
    result = 31 * result + this.decimalPlaces;
    result = 31 * result + this.negativeType;
    result = 31 * result + this.numberFormatType;
    result = 31 * result + this.numeralLanguage;
    result = 31 * result + (this.reverseSignForDisplay ? 1231 : 1237);
    result = 31 * result + this.roundingScale;
    result = 31 * result + this.groupingSize;
    result = 31 * result + (this.useThousandsSeparator ? 1231 : 1237);
    result = 31 * result + ((this.thousandsSeparatorSymbol == null) ? 0 : this.thousandsSeparatorSymbol.hashCode());
    result = 31 * result + (this.showTrailingZeros ? 1231 : 1237);
    result = 31 * result + (this.showZeroValue ? 1231 : 1237);
    result = 31 * result + (this.useLeadingZero ? 1231 : 1237);
    result = 31 * result + ((this.zeroValueString == null) ? 0 : this.zeroValueString.hashCode());
    return result;
  }
  
  /**
   * Requires the exact same class, so a subclass instance never equals a NumberFormatter2; string
   * settings compare null-safely, with two nulls counting as equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true; 
    if (obj == null)
      return false; 
    if (getClass() != obj.getClass())
      return false; 
    NumberFormatter2 other = (NumberFormatter2)obj;
    if (this.alwaysShowDecimal != other.alwaysShowDecimal)
      return false; 
    if (this.currencyPosition != other.currencyPosition)
      return false; 
    if (this.currencySeparator == null) {
      if (other.currencySeparator != null)
        return false; 
    } else if (!this.currencySeparator.equals(other.currencySeparator)) {
      return false;
    } 
    if (this.currencySymbol == null) {
      if (other.currencySymbol != null)
        return false; 
    } else if (!this.currencySymbol.equals(other.currencySymbol)) {
      return false;
    } 
    if (this.currencySymbolType != other.currencySymbolType)
      return false; 
    if (this.decimalSeparatorSymbol == null) {
      if (other.decimalSeparatorSymbol != null)
        return false; 
    } else if (!this.decimalSeparatorSymbol.equals(other.decimalSeparatorSymbol)) {
      return false;
    } 
    if (this.decimalPlaces != other.decimalPlaces)
      return false; 
    if (this.negativeType != other.negativeType)
      return false; 
    if (this.numberFormatType != other.numberFormatType)
      return false; 
    if (this.numeralLanguage != other.numeralLanguage)
      return false; 
    if (this.reverseSignForDisplay != other.reverseSignForDisplay)
      return false; 
    if (this.roundingScale != other.roundingScale)
      return false; 
    if (this.groupingSize != other.groupingSize)
      return false; 
    if (this.useThousandsSeparator != other.useThousandsSeparator)
      return false; 
    if (this.thousandsSeparatorSymbol == null) {
      if (other.thousandsSeparatorSymbol != null)
        return false; 
    } else if (!this.thousandsSeparatorSymbol.equals(other.thousandsSeparatorSymbol)) {
      return false;
    } 
    if (this.showTrailingZeros != other.showTrailingZeros)
      return false; 
    if (this.showZeroValue != other.showZeroValue)
      return false; 
    if (this.useLeadingZero != other.useLeadingZero)
      return false; 
    if (this.zeroValueString == null) {
      if (other.zeroValueString != null)
        return false; 
    } else if (!this.zeroValueString.equals(other.zeroValueString)) {
      return false;
    } 
    return true;
  }
}
