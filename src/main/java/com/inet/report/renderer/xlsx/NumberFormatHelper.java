package com.inet.report.renderer.xlsx;

import com.inet.report.renderer.doc.NumberValueFormat;

/**
 * Turns the number settings of a report field into a SpreadsheetML number format id. Plain formats use the built-in
 * ids 0 to 4; all others become custom formats of the style table, one id per distinct format code.
 */
class NumberFormatHelper
{
    /** Built-in format codes by id, see ECMA-376 part 1, 18.8.30. */
    private static final String[] BUILTIN = { "General", "0", "0.00", "#,##0", "#,##0.00" };

    /**
     * Returns the number format id for a number field.
     * @param format the number settings of the field, null for the general format
     * @param styleTable the style table that holds the custom formats
     * @param value the value; not needed for the format code, the sign is handled by the code's sections
     * @return the number format id
     */
    static int getNumberFormatId( NumberValueFormat format, StyleTable styleTable, Number value )
    {
        String code = getFormatCode( format );
        for( int i = 0; i < BUILTIN.length; i++ )
        {
            if( BUILTIN[i].equals( code ) )
            {
                return i;
            }
        }
        String key = "numFmt:" + code;
        int id = styleTable.findStyleKey( key );
        if( id == -1 )
        {
            id = styleTable.allocNumFmtId();
            styleTable.addNumberFormat( id, code );
            styleTable.putStyleKey( key, id );
        }
        return id;
    }

    /**
     * Builds the format code. Number format types: 2 custom settings, 3 no decimals, 4 with grouping, 5 percent, 6
     * currency; any other type is the general format.
     * @param format the number settings or null
     * @return the format code
     */
    static String getFormatCode( NumberValueFormat format )
    {
        if( format == null )
        {
            return BUILTIN[0];
        }
        int decimals = format.getnDecimalPlaces();
        boolean grouping = false;
        boolean leadingZero = true;
        int negativeType = 1;
        int currencyPosition = 3;
        String symbol = null;
        String separator = "";
        switch( format.getNumberFormatType() )
        {
            case 2:
                grouping = format.isUseThousandsSeparator();
                leadingZero = format.isUseLeadingZero();
                negativeType = format.getNegativeType();
                currencyPosition = format.getCurrencyPosition();
                if( format.getCurrencySymbolType() != 0 )
                {
                    symbol = format.getCurrencySymbol();
                    separator = format.getCurrencySeparator();
                }
                break;
            case 3:
                decimals = 0;
                break;
            case 4:
                grouping = true;
                break;
            case 5:
                // the value is shown with a percent sign but not multiplied, so the sign is quoted text
                grouping = true;
                symbol = "%";
                break;
            case 6:
                grouping = true;
                symbol = format.getCurrencySymbol();
                separator = format.getCurrencySeparator();
                break;
            default:
                return BUILTIN[0];
        }
        StringBuilder number = new StringBuilder( grouping ? "#,##" : "" ).append( leadingZero ? '0' : '#' );
        if( decimals > 0 )
        {
            number.append( '.' );
            for( int i = 0; i < decimals; i++ )
            {
                number.append( '0' );
            }
        }
        String positive = compose( number.toString(), symbol, separator, currencyPosition, 0 );
        if( negativeType == 1 && symbol == null )
        {
            // Excel writes the leading minus of a one-section format itself
            return positive;
        }
        return positive + ';' + compose( number.toString(), symbol, separator, currencyPosition, negativeType );
    }

    /**
     * Puts number, sign and currency symbol in the order of the currency position: 0 symbol before the sign, 1
     * sign before the symbol, 2 number, sign and symbol, 3 sign, number and symbol.
     */
    private static String compose( String number, String symbol, String separator, int currencyPosition, int negativeType )
    {
        String open = negativeType == 1 ? "-" : negativeType == 3 ? "(" : "";
        String close = negativeType == 2 ? "-" : negativeType == 3 ? ")" : "";
        if( symbol == null || symbol.isEmpty() )
        {
            return open + number + close;
        }
        String sep = separator == null ? "" : separator;
        String before = quote( symbol + sep );
        String after = quote( sep + symbol );
        switch( currencyPosition )
        {
            case 0:
                return before + open + number + close;
            case 1:
                return open + before + number + close;
            case 2:
                return number + open + after + close;
            default:
                return open + number + after + close;
        }
    }

    private static String quote( String text )
    {
        return '"' + text.replace( "\"", "\"\"" ) + '"';
    }
}
