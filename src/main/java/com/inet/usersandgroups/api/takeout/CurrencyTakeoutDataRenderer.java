/*
 * Formats a currency field value as a number with exactly two decimals followed by the field's
 * currency symbol. Empty or non-numeric values yield null.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.ui.fields.values.CurrencyFieldValue;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.text.DecimalFormat;

/**
 * {@link TakeoutDataRenderer} for fieldtype_currency
 *
 */
@InternalApi
public class CurrencyTakeoutDataRenderer implements TakeoutDataRenderer
{

    @Override
    public String getExtensionName()
    {
        return "fieldtype_currency";
    }

    @Override
    public String render( FieldValue fieldValue )
    {
        // The cast requires that only currency field values reach this renderer; any other
        // FieldValue type throws ClassCastException.
        CurrencyFieldValue value = (CurrencyFieldValue)fieldValue;
        try
        {
            if( StringFunctions.isEmpty( value.getValue() ) )
            {
                return null;
            }

            double currency = Double.parseDouble( value.getValue() );

            // Example: a stored "3.456" with symbol "EUR" renders as "3.46 EUR". The decimal
            // separator follows the default locale.
            DecimalFormat df2 = new DecimalFormat( "0.00" );
            return df2.format( currency ) + " " + value.getCurrencysymbol();
        }
        catch( NumberFormatException e )
        {
            return null;
        }
    }

}
