/*
 * Renders a double field by parsing the stored text and reformatting it with the JVM's default
 * formatting locale. Empty or non-numeric values yield null.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * {@link TakeoutDataRenderer} for fieldtype_double
 *
 */
@InternalApi
public class DoubleTakeoutDataRenderer implements TakeoutDataRenderer
{

    @Override
    public String getExtensionName()
    {
        return "fieldtype_double";
    }

    @Override
    public String render( FieldValue fieldValue )
    {
        try
        {
            if( StringFunctions.isEmpty( fieldValue.getValue() ) )
            {
                return null;
            }
            double doubleValue = Double.parseDouble( fieldValue.getValue() );

            NumberFormat numberFormat = NumberFormat.getInstance( Locale.getDefault( Locale.Category.FORMAT ) );
            // Raising the fraction limit above the default of three keeps digits that would
            // otherwise be rounded away. In an English locale "1.23456" stays "1.23456" instead of
            // "1.235", and grouping applies, so "1234.5" becomes "1,234.5".
            numberFormat.setMaximumFractionDigits( 20 );
            return numberFormat.format( doubleValue );
        }
        catch( NumberFormatException e )
        {
            return null;
        }
    }

}
