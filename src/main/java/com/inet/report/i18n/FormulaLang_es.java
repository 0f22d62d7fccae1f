/*
 * Spells a number out in Spanish words. toWords takes the value and a decimal-place count, derives
 * a whole part plus a fraction written in figures, and walks the whole part in groups of three
 * digits from the most significant. Each nonzero group is spelled from the static spanishWords
 * table and followed by a scale phrase. The scale key gets suffix X for a plural or short form, or
 * Y for a combined phrase such as mil millones, and position and length checks choose Un, Mil or a
 * capital M for groups equal to 1. The first letter after any menos prefix is then upper-cased,
 * and any exception yields Error ToWords_es.
 */
package com.inet.report.i18n;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Spanish Translator. Spanish dictionary.
 */
public class FormulaLang_es extends FormulaLang
{
    /**
     * Keys are the decimal strings of 0..29, the tens, the hundreds and powers of 1000, some with
     * an X or Y suffix, plus the control keys minus, and, gap and bind; bind is empty.
     */
    private static final HashMap spanishWords = new HashMap();

    @Override
    public Object toWords( Object value_obj, Object decPlaces_obj )
    {
        try
        {
            // Both arguments must be Numbers; otherwise the cast throws and the catch returns the
            // error text.
            int decimalPlaces = ( (Number)decPlaces_obj ).intValue( );

            // decimalCount stays empty without decimals and otherwise becomes 1 followed by one
            // zero per place. decimalCount_real starts as one x per place and is replaced once the
            // fraction is known.
            String decimalCount = "";
            String decimalCount_real = "x";
            double x_decimalCountPower = 10;
            double value = ( (Number)value_obj ).doubleValue( );
            long whole;

            if( decimalPlaces == 0 )
            {
                // Without decimals the value is rounded half up and made positive, so 2.5 gives 3.
                whole = Math.abs( Math.round( value ) );
            }
            else
            {
                decimalCount = "10";
                for( int iCount = 1; iCount < decimalPlaces; ++iCount )
                {
                    decimalCount = decimalCount + "0";
                    decimalCount_real = decimalCount_real + "x";
                    x_decimalCountPower = x_decimalCountPower * 10;
                }

                whole = Math.abs( (long)value );
                double z = Math.abs( value ) - (double)whole;
                // For a BigDecimal the fraction is taken by exact subtraction of its long part,
                // not from the double.
                if( value_obj instanceof BigDecimal )
                    z = Math.abs( ( (BigDecimal)value_obj ).subtract( new BigDecimal( ( (BigDecimal)value_obj ).longValue( ) ) ).doubleValue( ) );
                if( z > 0 )
                {
                    double y = Math.round( z * x_decimalCountPower );
                    // A fraction that rounds up to a whole unit carries into whole: 1.996 with 2
                    // places gives y = 100, whole = 2, and 00 as the numerator, since 00 is
                    // decimalCount without its leading 1.
                    if( y / x_decimalCountPower >= 1 )
                    {
                        whole = whole + 1;
                        decimalCount_real = decimalCount.substring( 1 );
                    }
                    else
                    {
                        // Otherwise the rounded digits become the numerator, for example 3.25
                        // gives 25 over 100.
                        decimalCount_real = new Integer( (int)y ).toString( );
                    }
                }
                else if( value_obj instanceof Double && decimalPlaces > 0 )
                {
                    // A Double with no fraction shows one zero per place, so 7.0 with 2 places
                    // gives 00 / 100. Other types with no fraction keep the x placeholder.
                    decimalCount_real = "";
                    for( int iCount = 0; iCount < decimalPlaces; ++iCount )
                    {
                        decimalCount_real = decimalCount_real + "0";
                    }
                }
            }
            String wholeString = new Long( whole ).toString( );
            // A Long is spelled from its own digits, because converting to double drops digits
            // beyond 2^53.
            if( value_obj instanceof Long )
                wholeString = new Long( Math.abs( ( (Long)value_obj ).longValue( ) ) ).toString( );
            int wholeLength = wholeString.length( );
            // The digits split into numGroup full groups plus a leading group of groupOffset
            // digits; 2500000000 gives numGroup = 3 and the groups 2, 500, 000 and 000.
            int numGroup = wholeLength / 3;
            int groupOffset = wholeLength % 3;
            StringBuffer valueInWords = new StringBuffer( );
            if( value < 0 )
                valueInWords.append( spanishWords.get( "minus" ) + " " );
            String gap = (String)spanishWords.get( "gap" );
            String bind = (String)spanishWords.get( "bind" );
            if( whole == 0 )
            {
                valueInWords.append( spanishWords.get( "" + 0 ) + gap );
            }
            else
            {
                for( int iGroup = numGroup; iGroup >= 0; iGroup-- )
                {
                    String groupAdd = "";
                    String i_groupAdd = "";
                    if( groupOffset == 0 )
                    {
                        // With a length that is a multiple of three, the first pass moves down one
                        // level and reads a full three-digit group.
                        --iGroup;
                        groupOffset = 3;
                    }
                    String x_str = wholeString.substring( wholeLength - 3 * iGroup - groupOffset, wholeLength - 3 * iGroup );
                    if( iGroup > 0 )
                    {
                        // The scale key is 1000 plus 000 per level above one, for example 1000000
                        // at level 2.
                        StringBuffer iGroupString = new StringBuffer( "1000" );
                        for( int jCount = 1; jCount < iGroup; ++jCount )
                        {
                            iGroupString.append( "000" );
                        }
                        i_groupAdd = iGroupString.toString( );
                        if( iGroup > 1 )
                        {
                            // Levels 3, 5 and 7 are the thousands of millions, billions and
                            // trillions. y_str is the next group down: when it is 000 or 001 the
                            // key gets Y and a combined phrase. Thus 2000000000 reads dos mil
                            // millones, while 2500000000 gets X, reads dos mil, and its next group
                            // adds quinientos millones.
                            if( ( wholeLength >= 10 && iGroup == 3 ) || ( wholeLength >= 16 && iGroup == 5 ) || ( wholeLength >= 22 && iGroup == 7 ) )
                            {
                                if( new Integer( x_str ).intValue( ) > 1 )
                                {
                                    String y_str = wholeString.substring( wholeLength - 3 * iGroup - groupOffset + x_str.length( ), wholeLength - 3 * iGroup + 3 );
                                    if( y_str.equals( "000" ) || y_str.equals( "001" ) )
                                    {
                                        i_groupAdd = i_groupAdd + "Y";
                                        if( x_str.equals( "001" ) )
                                            groupOffset = 0;
                                    }
                                    else
                                    {
                                        i_groupAdd = i_groupAdd + "X";
                                    }
                                }
                                // A group equal to 1 at those levels gets Y when the three digits
                                // after the leading one are 000, as in 1000000000, or when the
                                // number has at least 13 digits; otherwise it gets X.
                                if( new Integer( x_str ).intValue( ) == 1 ) // number 1
                                {
                                    if( wholeString.substring( 1, 4 ).equals( "000" ) )
                                    {
                                        i_groupAdd = i_groupAdd + "Y";
                                    }
                                    else if( wholeLength >= 13 )
                                    {
                                        i_groupAdd = i_groupAdd + "Y";
                                    }
                                    else
                                    {
                                        i_groupAdd = i_groupAdd + "X";
                                    }
                                }
                            }
                            else
                            {
                                // At the other upper levels a group above 1 takes the plural key,
                                // so 3000000 reads tres millones, while a group of 1 keeps millón.
                                if( new Integer( x_str ).intValue( ) > 1 )
                                    i_groupAdd = i_groupAdd + "X";
                                else if( ( ( wholeLength == 10 && iGroup == 3 ) || ( wholeLength == 16 && iGroup == 5 ) || ( wholeLength == 22 && iGroup == 7 ) ) && wholeString.startsWith( "1" ) && wholeString.substring( 1, 4 ).equals( "000" ) )
                                {
                                    i_groupAdd = i_groupAdd + "Y";
                                }
                            }
                        }
                        // The scale word is followed by the empty bind and a space.
                        groupAdd = (String)spanishWords.get( i_groupAdd ) + bind + gap;
                    }
                    if( new Integer( x_str ).intValue( ) != 0 )
                    {
                        for( int jCount = groupOffset; jCount > 0; --jCount )
                        {
                            String digit_str = x_str.substring( groupOffset - jCount, groupOffset - jCount + 1 );
                            if( jCount > 2 ) // is 3 digits
                            {
                                if( !digit_str.equals( "0" ) )
                                {
                                    // A group of exactly 100 reads cien. Otherwise the hundreds
                                    // digit plus 00 is looked up, so 105 reads ciento cinco and
                                    // 300 reads trescientos.
                                    String oneHundred_str = (String)spanishWords.get( "100" );
                                    if( x_str.equals( "100" ) )
                                        oneHundred_str = "cien";
                                    else
                                        oneHundred_str = (String)spanishWords.get( digit_str + "00" );
                                    valueInWords.append( oneHundred_str );
                                    valueInWords.append( gap );
                                }
                            } // has 3 digits
                            else
                            { // has 2 digits
                                if( !digit_str.equals( "0" ) )
                                {
                                    if( valueInWords.length( ) > 0 && !valueInWords.toString( ).equals( spanishWords.get( "minus" ) ) )
                                    {
                                    }
                                }
                                // A tens digit of 1 or 2 consumes both remaining digits through
                                // the 10..29 entries, for example veintiuno, and ends the group.
                                if( jCount == 2 && ( digit_str.equals( "1" ) || digit_str.equals( "2" ) ) )
                                { // 10-19/y20-29
                                    x_str = x_str.substring( groupOffset - jCount );
                                    valueInWords.append( spanishWords.get( x_str ) );
                                    break;
                                }
                                else if( jCount == 2 && digit_str.charAt( 0 ) >= '3' )
                                    digit_str = digit_str + "0";
                                if( !digit_str.equals( "0" ) )
                                { // if not be "0"
                                    // A leading 1 at the millón, billón or trillón level writes no
                                    // digit word; Un is put before the scale word instead, so
                                    // 1000000 reads Un millón.
                                    if( ( ( wholeLength == 7 && iGroup == 2 ) || ( wholeLength == 13 && iGroup == 4 ) || ( wholeLength == 19 && iGroup == 6 ) ) // millions
                                        && wholeString.startsWith( "1" ) ) // starts with number 1
                                    {
                                        groupAdd = "Un" + gap + groupAdd;
                                    } // if millions
                                    else if( ( ( wholeLength == 10 && iGroup == 3 ) || ( wholeLength == 16 && iGroup == 5 ) || ( wholeLength == 22 && iGroup == 7 ) )
                                             && wholeString.startsWith( "1" ) ) // starts with number 1
                                    {
                                        // A leading 1 at the mil millones levels writes no digit
                                        // and capitalizes the first m of the scale phrase, so
                                        // 1000000000 reads Mil millones.
                                        groupAdd = groupAdd.replaceFirst( "m", "M" );
                                    }
                                    else if( wholeLength == 4 && iGroup == 1 && wholeString.startsWith( "1" ) ) // number is 1000-1999 - mil
                                    {
                                        // For 1000..1999 the leading 1 is dropped and the scale
                                        // word becomes Mil.
                                        groupAdd = "Mil" + bind + gap;
                                    }
                                    else
                                    {
                                        if( groupAdd.startsWith( "mil" ) && x_str.equals( "001" ) ) // group "001" before "mil"
                                        {
                                            // A units 1 in a group 001 before a scale word
                                            // starting with mil reads un instead of uno.
                                            valueInWords.append( "un" );
                                        }
                                        else
                                        {
                                            valueInWords.append( spanishWords.get( digit_str ) );
                                        }
                                        if( jCount == 2 && digit_str.charAt( 0 ) >= '3' )
                                        { // tens digit 3-9
                                            // After tens 3..9, a zero units digit adds only a
                                            // space; otherwise y joins the units, giving cuarenta
                                            // y cinco.
                                            if( x_str.endsWith( "0" ) )
                                            {
                                                valueInWords.append( gap );
                                            }
                                            else
                                            { // add 'y'
                                                valueInWords.append( gap + spanishWords.get( "and" ) + gap );
                                            } // number not has ending 0
                                        }
                                    }
                                } // if digit is not 0
                            } // has 2 digits
                        } // j JCount over digits
                        // The scale phrase follows the group's digits, and groupOffset is reset
                        // because every later group has three digits.
                        valueInWords.append( gap + groupAdd );
                        groupOffset = 3;
                    }
                } // numGroups
            }
            if( decimalPlaces != 0 )
            {
                // The fraction is appended in figures after y, for example y 25 / 100.
                valueInWords.append( spanishWords.get( "and" ) + " " + decimalCount_real + " / " + decimalCount );
            }
            // Upper-casing starts after menos and its space when menos is present, so -5 reads
            // menos Cinco and 0 reads Cero.
            int start = ( valueInWords.indexOf( (String)spanishWords.get( "minus" ) ) == -1 ? 0 : ( ( (String)spanishWords.get( "minus" ) ).length( ) + 1 ) );
            char x[] = new char[] { valueInWords.charAt( start ) };
            valueInWords.setCharAt( start, ( new String( x ) ).toUpperCase( ).toCharArray( )[0] );
            return valueInWords.toString( );
        }
        catch( Throwable t )
        {
            // Any failure, such as a non-Number argument, is returned as this fixed text.
            return "Error ToWords_es";
        }
    }

    static
    {
        spanishWords.put( "minus", "menos" );
        spanishWords.put( "and", "y" );
        spanishWords.put( "gap", " " );
        spanishWords.put( "bind", "" );
        spanishWords.put( 0 + "", "cero" );
        spanishWords.put( 1 + "", "uno" ); // un, una
        spanishWords.put( 2 + "", "dos" );
        spanishWords.put( 3 + "", "tres" );
        spanishWords.put( 4 + "", "cuatro" );
        spanishWords.put( 5 + "", "cinco" );
        spanishWords.put( 6 + "", "seis" );
        spanishWords.put( 7 + "", "siete" );
        spanishWords.put( 8 + "", "ocho" );
        spanishWords.put( 9 + "", "nueve" );
        spanishWords.put( 10 + "", "diez" );
        spanishWords.put( 11 + "", "once" );
        spanishWords.put( 12 + "", "doce" );
        spanishWords.put( 13 + "", "trece" );
        spanishWords.put( 14 + "", "catorce" );
        spanishWords.put( 15 + "", "quince" );
        spanishWords.put( 16 + "", "dieciséis" );
        spanishWords.put( 17 + "", "diecisiete" );
        spanishWords.put( 18 + "", "dieciocho" );
        spanishWords.put( 19 + "", "diecinueve" );
        spanishWords.put( 20 + "", "veinte" );
        spanishWords.put( 21 + "", "veintiuno" );
        spanishWords.put( 22 + "", "veintidós" );
        spanishWords.put( 23 + "", "veintitrés" );
        spanishWords.put( 24 + "", "veinticuatro" );
        spanishWords.put( 25 + "", "veinticinco" );
        spanishWords.put( 26 + "", "veintiséis" );
        spanishWords.put( 27 + "", "veintisiete" );
        spanishWords.put( 28 + "", "veintiocho" );
        spanishWords.put( 29 + "", "veintinueve" );
        spanishWords.put( 30 + "", "treinta" );
        spanishWords.put( 40 + "", "cuarenta" );
        spanishWords.put( 50 + "", "cincuenta" );
        spanishWords.put( 60 + "", "sesenta" );
        spanishWords.put( 70 + "", "setenta" );
        spanishWords.put( 80 + "", "ochenta" );
        spanishWords.put( 90 + "", "noventa" );
        spanishWords.put( 100 + "X", "cien" );
        spanishWords.put( 100 + "", "ciento" );
        spanishWords.put( 200 + "", "doscientos" ); // doscientas
        spanishWords.put( 300 + "", "trescientos" ); // trecientas
        spanishWords.put( 400 + "", "cuatrocientos" ); // cuatrocientas
        spanishWords.put( 500 + "", "quinientos" ); // quinientas
        spanishWords.put( 600 + "", "seiscientos" ); // seiscientas
        spanishWords.put( 700 + "", "setecientos" ); // setecientas
        spanishWords.put( 800 + "", "ochocientos" ); // ochocientas
        spanishWords.put( 900 + "", "novecientos" ); // novecientas
        spanishWords.put( 1000 + "", "mil" );
        spanishWords.put( 1000000 + "", "millón" );
        spanishWords.put( 1000000 + "X", "millones" );
        // Scale keys at 10^9, 10^15 and 10^21 map to mil for the plain and X forms. Their Y forms
        // carry the full combined phrase, which toWords selects when the next group adds no scale
        // word.
        spanishWords.put( 1000000000 + "", "mil" );
        spanishWords.put( 1000000000 + "X", "mil" );
        spanishWords.put( 1000000000 + "Y", "mil millones" );
        spanishWords.put( 1000000000000L + "", "billón" );
        spanishWords.put( 1000000000000L + "X", "billones" );
        spanishWords.put( 1000000000000000L + "", "mil" );
        spanishWords.put( 1000000000000000L + "X", "mil" );
        spanishWords.put( 1000000000000000L + "Y", "mil billones" );
        spanishWords.put( 1000000000000000000L + "", "trillón" );
        spanishWords.put( 1000000000000000000L + "X", "trillones" );
        spanishWords.put( "1000000000000000000000", "mil" );
        spanishWords.put( "1000000000000000000000Y", "mil trillones" );
    } // static
}
