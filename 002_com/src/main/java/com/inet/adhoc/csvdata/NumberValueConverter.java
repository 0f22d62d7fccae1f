/*
 * Parses numeric CSV text with an English or German NumberFormat, chosen from the separator
 * pattern that DataTypes found across the column.
 */
package com.inet.adhoc.csvdata;

import java.text.NumberFormat;
import java.util.Locale;

import javax.annotation.Nullable;

public class NumberValueConverter implements ValueConverter<Number>
{

    private final NumberFormat numberFormat;

    public NumberValueConverter( DataTypes detector )
    {
        // Types 2, 3 and 5 read the comma as the decimal mark, as in "1.234,5", so they map to
        // German. Type 0 (no separator) and the rest map to English.
        switch( detector.getCommonType() )
        {
            case 0:
            case 1:
            case 4:
            case 6:
                // English
                numberFormat = NumberFormat.getNumberInstance( Locale.ENGLISH );
                break;
            case 2:
            case 3:
            case 5:
                // German
                numberFormat = NumberFormat.getNumberInstance( Locale.GERMAN );
                break;
            default:
                throw new IllegalStateException( "Invalid Number Type:" + detector.getCommonType() );
        }
    }

    @Nullable
    @Override
    public Number convert( String value ) throws Exception
    {
        // A lone minus sign, which the scan accepts at the start of a number, yields null like an
        // empty cell.
        return value.isEmpty() || value.equals( "-" ) ? null : numberFormat.parse( value );
    }
}
