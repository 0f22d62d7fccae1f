/*
 * Spells out a number in Brazilian Portuguese words and, when decimal places are requested, adds
 * the fraction as "e <digits> / <power of ten>". toWords splits off a rounded fraction, walks the
 * whole part in three-digit groups from the highest, and spells each nonzero group from the static
 * ziff table, joining hundreds, tens and ones with e. Scale words end in the bind comma and use a
 * plural "X" key above the thousands when the group exceeds one. After the walk, a trailing comma
 * is removed and the first letter after an optional minus word is upper-cased. Any exception
 * returns "Error".
 */
package com.inet.report.i18n;

import java.util.HashMap;

/**
 * Formula language for words from numbers. The result is always in brazilian portuguese
 */
public class FormulaLang_pt_BR extends FormulaLang
{

    /**
     * {@inheritDoc}
     */
    @Override
    public Object toWords( Object num, Object pre )
    {
        try
        {
            double d = ( ( Number ) num ).doubleValue();
            // pre gives the number of decimal places; a null or non-Number argument ends in
            // "Error".
            int afterComma = ( ( Number ) pre ).intValue();
            String fract = "x";
            double dec = 10;
            String divisor = "10";
            long intN;
            if( afterComma == 0 )
            {
                // With no decimal places the value is rounded and no fraction text is added, so
                // 2.5 reads as 3.
                intN = Math.abs( Math.round( d ) );
            }
            else
            {
                // For n places, divisor becomes "1" and n zeros, fract becomes n "x" placeholders
                // and dec becomes 10^n.
                for( int p = 1; p < afterComma; ++p )
                {
                    divisor += "0";
                    fract += "x";
                    dec *= 10;
                }
                intN = Math.abs( ( long ) d );
                double rest = Math.abs( d ) - intN;
                if( rest > 0 )
                {
                    // A rounded fraction that reaches a whole unit, as 1.999 with 2 places does,
                    // raises the whole part and keeps the placeholders; 0.05 gives fract "5".
                    rest = Math.round( dec * rest );
                    if( ( rest / dec ) >= 1 )
                    {
                        intN++;
                    }
                    else
                    {
                        fract = new Integer( ( int ) rest ).toString();
                    }
                }
            }
            String str = new Long( intN ).toString();
            StringBuilder digit = new StringBuilder();

            if( d < 0 )
            {
                digit.append( ziff.get( "minus" ) + " " );
            }
            String gap = ziff.get( "gap" );
            String bind = ziff.get( "bind" );
            if( intN == 0 )
            {
                digit.append( ziff.get( "0" ) + gap );
            }
            else
            {
                int len = str.length();
                int factor = len / 3;
                // 1234 gives factor 1 and first 1, so p=1 takes "1" and p=0 takes "234"; a length
                // divisible by three starts with a full group one p lower.
                int first = len % 3;
                for( int p = factor; p >= 0; --p )
                {
                    String type = "";
                    if( first == 0 )
                    {
                        first = 3;
                        --p;
                    }
                    // The scale word is built for every group above p=0 but is appended only when
                    // the group is nonzero.
                    String tri = str.substring( len - 3 * p - first, len - 3 * p );
                    if( p > 0 )
                    {
                        StringBuilder key = new StringBuilder( "1000" );
                        for( int i = 1; i < p; ++i )
                            key.append( "000" );
                        String range = key.toString();
                        // Millions and above take the plural "X" key when the group exceeds 1, so
                        // 2000000 gives milhões and 1000000 gives milhão; thousands always use
                        // mil.
                        if( ( p > 1 ) && ( new Integer( tri ).intValue() > 1 ) )
                        {
                            range += "X";
                        }
                        // Each scale word ends in the bind comma followed by a gap, as in "mil, ".
                        range = ziff.get( range ) + bind;
                        type = range + gap;
                    }
                    if( new Integer( tri ).intValue() != 0 )
                    {
                        for( int level = first; level > 0; --level )
                        {
                            String numl = tri.substring( first - level, first - level + 1 );
                            if( level > 2 ) // hundreds
                            {
                                if( !numl.equals( "0" ) )
                                {
                                    String ham = ziff.get( "100" );
                                    // An exact 100 reads cem, and 2, 3 and 5 have their own words
                                    // such as trezentos. The digits 4 and 6 to 9 put the digit
                                    // word before centos, so 450 starts with quatrocentos, while a
                                    // 1 followed by more digits keeps cento.
                                    if( tri.equals( "100" ) )
                                    {
                                        ham = "cem";
                                    }
                                    else if( numl.equals( "2" ) || numl.equals( "3" ) || numl.equals( "5" ) )
                                    {
                                        ham = ziff.get( numl + "00" );
                                    }
                                    else if( !numl.equals( "1" ) )
                                    {
                                        ham += "s";
                                        digit.append( ziff.get( numl ) );
                                    }
                                    digit.append( ham );
                                }
                            }
                            else
                            // tens and ones
                            {
                                // " e " precedes each nonzero tens or ones digit unless nothing
                                // has been written yet, only the minus word stands, or the text
                                // ends with a scale word's comma. So 120 reads cento e vinte, and
                                // 1021 reads um mil, vinte e um.
                                if( ( !numl.equals( "0" ) ) && ( digit.length() > 0 )
                                        && !digit.toString().trim().equals( ziff.get( "minus" ) )
                                        && !digit.toString().trim().endsWith( bind ) )
                                {
                                    digit.append( gap + ziff.get( "and" ) + gap );
                                }
                                // A tens digit of 1 turns the last two digits into one key from 10
                                // to 19, placed after the " e " above, and the break skips the
                                // ones digit.
                                if( level == 2 && numl.equals( "1" ) ) // tens
                                {
                                    numl = tri.substring( first - level );
                                    digit.append( ziff.get( numl ) );
                                    break;
                                }
                                if( level == 2 && numl.charAt( 0 ) >= '2' )
                                    numl += "0";
                                if( !numl.equals( "0" ) )
                                    digit.append( ziff.get( numl ) );
                            }
                        }
                        digit.append( gap + type );
                        first = 3;
                    }
                } // for( int p = factor; p >= 0; --p )
            }
            // If the last nonzero group had a scale word, the text ends in a comma and a space;
            // deleting the second-to-last character drops that comma, so 1000 becomes "um mil ".
            if( digit.toString().trim().endsWith( bind ) )
            {
                digit.delete( digit.length() - 2, digit.length() - 1 );
            }
            if( afterComma != 0 )
            {
                digit.append( ziff.get( "and" ) + " " + fract + " / " + divisor );
            }
            // capitalize the first word after an optional minus
            int begin = digit.indexOf( ziff.get( "minus" ) ) == -1 ? 0 : ziff.get( "minus" ).length() + 1;
            // begin points past "menos " when the minus word occurs, and the character there is
            // upper-cased, so 450 gives "Quatrocentos e cinqüenta ".
            char[] first = { digit.charAt( begin ) };
            digit.setCharAt( begin, ( new String( first ) ).toUpperCase().toCharArray()[0] );
            return digit.toString();
        }
        catch( Throwable err )
        {
            return "Error";
        }
    }

    /**
     * The locale specific words.
     */
    private static final HashMap<String, String> ziff = new HashMap<String, String>();

    /**
     * Plural scale keys end in "X", and only 200, 300 and 500 have whole-hundred entries; the
     * other hundreds are built from cento.
     */
    static
    {
        ziff.put( "minus", "menos" );
        ziff.put( "and", "e" );
        ziff.put( "gap", " " );
        ziff.put( "bind", "," );
        ziff.put( "0", "zero" );
        ziff.put( "1", "um" );
        ziff.put( "2", "dois" );
        ziff.put( "3", "três" );
        ziff.put( "4", "quatro" );
        ziff.put( "5", "cinco" );
        ziff.put( "6", "seis" );
        ziff.put( "7", "sete" );
        ziff.put( "8", "oito" );
        ziff.put( "9", "nove" );
        ziff.put( "10", "dez" );
        ziff.put( "11", "onze" );
        ziff.put( "12", "doze" );
        ziff.put( "13", "treze" );
        ziff.put( "14", "catorze" );
        ziff.put( "15", "quinze" );
        ziff.put( "16", "dezesseis" );
        ziff.put( "17", "dezessete" );
        ziff.put( "18", "dezoito" );
        ziff.put( "19", "dezenove" );
        ziff.put( "20", "vinte" );
        ziff.put( "30", "trinta" );
        ziff.put( "40", "quarenta" );
        ziff.put( "50", "cinqüenta" );
        ziff.put( "60", "sessenta" );
        ziff.put( "70", "setenta" );
        ziff.put( "80", "oitenta" );
        ziff.put( "90", "noventa" );
        ziff.put( "100", "cento" );
        ziff.put( "200", "duzentos" );
        ziff.put( "300", "trezentos" );
        ziff.put( "500", "quinhentos" );
        ziff.put( "1000", "mil" );
        ziff.put( "1000000", "milhão" );
        ziff.put( "1000000X", "milhões" );
        ziff.put( "1000000000", "bilhão" );
        ziff.put( "1000000000X", "bilhões" );
        ziff.put( "1000000000000", "trilhão" );
        ziff.put( "1000000000000X", "trilhões" );
        ziff.put( "1000000000000000", "quadrilhão" );
        ziff.put( "1000000000000000X", "quadrilhões" );
    }

}
