/*
 * Spells out a number in French words and, when decimal places are requested, adds the fraction as
 * "et <digits> / <power of ten>". toWords first splits the value into a whole part and a rounded
 * fraction. It then walks the whole part's decimal digits in groups of three, from the highest
 * group down, and spells each nonzero group from the static ziff table followed by the scale word
 * for its position. The French forms for 70 to 99, "et un" and the bare cent and mille are built
 * inline while spelling. Any exception inside the method returns "Error" instead of propagating.
 */
package com.inet.report.i18n;

import java.util.HashMap;

/**
 * Formula language for words from numbers. The result is always in french
 */
public class FormulaLang_fr extends FormulaLang
{

    /**
     * The locale specific words.
     */
    private static final HashMap<String, String> ziff = new HashMap<String, String>();

    /**
     * Keys are digit strings, tens written as "20" to "90", and scales written as "1000" followed
     * by more "000" blocks. The minus, and, gap and bind entries are read by toWords while it
     * spells.
     */
    static
    {
        ziff.put( "minus", "n\u00E9gatif" );
        ziff.put( "and", "et" );
        ziff.put( "gap", " " );
        ziff.put( "bind", "-" );
        ziff.put( "0", "z\u00E9ro" );
        ziff.put( "1", "un" );
        ziff.put( "2", "deux" );
        ziff.put( "3", "trois" );
        ziff.put( "4", "quatre" );
        ziff.put( "5", "cinq" );
        ziff.put( "6", "six" );
        ziff.put( "7", "sept" );
        ziff.put( "8", "huit" );
        ziff.put( "9", "neuf" );
        ziff.put( "10", "dix" );
        ziff.put( "11", "onze" );
        ziff.put( "12", "douze" );
        ziff.put( "13", "treize" );
        ziff.put( "14", "quatorze" );
        ziff.put( "15", "quinze" );
        ziff.put( "16", "seize" );
        ziff.put( "17", "dix-sept" );
        ziff.put( "18", "dix-huit" );
        ziff.put( "19", "dix-neuf" );
        ziff.put( "20", "vingt" );
        ziff.put( "30", "trente" );
        ziff.put( "40", "quarante" );
        ziff.put( "50", "cinquante" );
        ziff.put( "60", "soixante" );
        // 70 and 90 reuse the words for 60 and 80 because toWords appends the teen itself after
        // bind, so 75 becomes soixante, bind, quinze.
        ziff.put( "70", "soixante" );
        ziff.put( "80", "quatre-vingt" );
        ziff.put( "90", "quatre-vingt" );
        ziff.put( "100", "cent" );
        ziff.put( "1000", "mille" );
        ziff.put( "1000000", "million" );
        ziff.put( "1000000000", "milliard" );
        ziff.put( "1000000000000", "billion" );
        ziff.put( "1000000000000000", "mille billion" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object toWords( Object num, Object pre )
    {
        try
        {
            // pre gives the number of decimal places; a null or non-Number argument throws inside
            // the try and yields "Error".
            double d = ( ( Number ) num ).doubleValue();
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
                // and dec becomes 10^n; for example, 2 places give "100", "xx" and 100.0.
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
                    // Rounding to the shown places can reach a whole unit: 1.999 with 2 places
                    // gives 100/100, so the whole part becomes 2 and fract keeps its placeholders,
                    // as it also does for a zero fraction.
                    rest = Math.round( dec * rest );
                    if( ( rest / dec ) >= 1 )
                    {
                        intN++;
                    }
                    else
                    {
                        // fract has no leading zeros: 12.5 with 2 places gives "50", and 0.05
                        // gives "5".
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
                // factor counts the full three-digit groups and first counts the digits of the
                // leading partial group; 1234 gives factor 1 and first 1, so p=1 takes "1" and p=0
                // takes "234".
                int factor = len / 3;
                int first = len % 3;
                for( int p = factor; p >= 0; --p )
                {
                    String type = "";
                    // A length that is a multiple of three makes the leading group full, so p
                    // starts one lower: 123456 runs p=1 with "123" and then p=0 with "456".
                    if( first == 0 )
                    {
                        first = 3;
                        --p;
                    }
                    if( p > 0 )
                    {
                        StringBuilder key = new StringBuilder( "1000" );
                        for( int i = 1; i < p; ++i )
                            key.append( "000" );
                        type = ziff.get( key.toString() ) + gap;
                    }
                    String tri = str.substring( len - 3 * p - first, len - 3 * p );
                    // An all-zero group adds neither digits nor its scale word, so 1000000 spells
                    // only the million group.
                    if( new Integer( tri ).intValue() != 0 )
                    {
                        for( int level = first; level > 0; --level )
                        {
                            String numl = tri.substring( first - level, first - level + 1 );
                            if( level > 2 ) // hundreds
                            {
                                if( !numl.equals( "0" ) )
                                {
                                    // A hundreds digit of 1 gets no number word: 100 reads cent,
                                    // while 200 reads deux cent.
                                    if( numl.equals( "1" ) )
                                        digit.append( gap );
                                    else
                                        digit.append( ziff.get( numl ) + gap );
                                    String hunt = ziff.get( "100" );
                                    digit.append( hunt + gap );
                                }
                            }
                            else
                            // tens and ones
                            {
                                if( level == 2 ) // tens
                                {
                                    if( numl.equals( "1" ) )
                                    {
                                        // A tens digit of 1 turns the last two digits into one key
                                        // from 10 to 19, and the break skips the ones digit.
                                        numl = tri.substring( first - level );
                                        digit.append( ziff.get( numl ) );
                                        break;
                                    }
                                    else if( numl.equals( "7" ) || numl.equals( "9" ) )
                                    {
                                        // 7x and 9x use the word for 60 or 80, then bind, then the
                                        // teen made of 1 plus the ones digit: 92 reads
                                        // quatre-vingt-douze and 70 reads soixante-dix.
                                        numl += "0";
                                        digit.append( ziff.get( numl ) );
                                        if( new Integer( tri.substring( first - 2 ) ).intValue() == 71 )
                                        {
                                            digit.append( gap + ziff.get( "and" ) + gap + ziff.get( "11" ) );
                                            break;
                                        }
                                        digit.append( bind );
                                        numl = "1" + tri.substring( first - 1 );
                                        digit.append( ziff.get( numl ) );
                                        break;
                                    }
                                }
                                if( level == 2 && numl.charAt( 0 ) >= '2' )
                                    numl += "0";
                                // A ones digit of 1 after a tens word swaps the trailing bind for
                                // " et ", so 21 reads vingt et un. A thousands group of exactly 1
                                // skips its word, so 1000 reads mille while 1000000 keeps un
                                // million.
                                if( level == 1 && numl.equals( "1" ) )
                                {
                                    if( new Integer( tri ).intValue() > 1 )
                                    { // Exakt 1 ohne Tens wird nicht geändert
                                        // In a three-digit group charAt(1) is the tens digit, so
                                        // 101 reads cent un without et.
                                        if( tri.charAt( 1 ) != '0' )
                                        {
                                            // replace the last Gap
                                            digit.setLength( digit.length() - 1 );
                                            digit.append( gap + ziff.get( "and" ) + gap );
                                        }
                                    }
                                    else if( p == 1 )
                                        continue;
                                }
                                if( !numl.equals( "0" ) )
                                    digit.append( ziff.get( numl ) );
                                // The bind follows a tens word only when a nonzero ones digit
                                // comes next, giving trente-quatre but plain trente.
                                if( level == 2 && numl.charAt( 0 ) >= '2' && !tri.substring( first - 1 ).equals( "0" ) )
                                {
                                    digit.append( bind );
                                }
                            }
                        }
                        // Each group ends with gap and its scale word, so 1234 yields " mille deux
                        // cent trente-quatre " with a leading and a trailing space.
                        digit.append( gap + type );
                        first = 3;
                    }
                } // for( int p = factor; p >= 0; --p )
            }
            if( afterComma != 0 )
            {
                // The fraction follows the trailing gap, so 12.5 with 2 places gives "douze et 50
                // / 100".
                digit.append( ziff.get( "and" ) + " " + fract + " / " + divisor );
            }
            return digit.toString();
        }
        catch( Throwable err )
        {
            return "Error";
        }
    }

}
