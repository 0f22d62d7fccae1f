package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.annotations.JsonData;

/**
 * Value object for a currency
 */
@JsonData
public class CurrencyFieldValue extends FieldValue
{

  private String currencysymbol;

  /**
   * @param value to display
   * @param currencySymbol to display
   */
  public CurrencyFieldValue( Double value, String currencySymbol )
  {
    // A null amount stays a null value instead of the text "null"; other amounts use
    // Double.toString, so 5 becomes "5.0".
    super( value == null ? null : value.toString() );
    this.currencysymbol = currencySymbol;
  }

  /**
   * Get the currency symbol
   *
   * @return the symbol
   */
  public String getCurrencysymbol()
  {
    return currencysymbol;
  }

}
