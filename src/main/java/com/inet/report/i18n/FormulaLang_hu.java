/*
 * Spells out a number in Hungarian words and, when decimal places are requested, adds the fraction
 * as " és <digits> / <power of ten>". toWords splits the value into a whole part and a rounded
 * fraction, then walks the whole part in three-digit groups from the highest. Every word comes
 * from the static ZIFF table, and the parts are joined with its bind entry rather than with
 * spaces. The extra keys "2y" and "2x" hold the short forms of two and twenty, which the group
 * logic picks before a hundred, a scale word or a following ones digit. Any exception returns
 * "Error".
 */
package com.inet.report.i18n;

import java.util.HashMap;

/**
 * Formula language for words from numbers. The result is always in hungarian
 */
public class FormulaLang_hu extends FormulaLang
{

    /**
     * The locale specific words.
     */
    private static final HashMap<String, String> ZIFF = new HashMap<String, String>();

    static
    {
        ZIFF.put( "minus", "minusz" );
        ZIFF.put( "and", "\u00E9s" );
        ZIFF.put( "gap", " " );
        ZIFF.put( "bind", "" );
        ZIFF.put( "0", "nulla" );
        ZIFF.put( "1", "egy" );
        ZIFF.put( "2", "kettő" );
        // "2y" is the short two that toWords picks for every hundreds digit 2, for a ones digit 2
        // before a scale word, and for twelve before a scale word.
        ZIFF.put( "2y", "két" );
        ZIFF.put( "3", "három" );
        ZIFF.put( "4", "négy" );
        ZIFF.put( "5", "öt" );
        ZIFF.put( "6", "hat" );
        ZIFF.put( "7", "hét" );
        ZIFF.put( "8", "nyolc" );
        ZIFF.put( "9", "kilenc" );
        ZIFF.put( "10", "tíz" );
        ZIFF.put( "11", "tizenegy" );
        ZIFF.put( "12", "tizenkettő" );
        ZIFF.put( "13", "tizenhárom" );
        ZIFF.put( "14", "tizennégy" );
        ZIFF.put( "15", "tizenöt" );
        ZIFF.put( "16", "tizenhat" );
        ZIFF.put( "17", "tizenhét" );
        ZIFF.put( "18", "tizennyolc" );
        ZIFF.put( "19", "tizenkilenc" );
        ZIFF.put( "20", "húsz" );
        // "2x" is the twenty used when a nonzero ones digit follows, so 25 is huszon followed by
        // öt.
        ZIFF.put( "2x", "huszon" );
        ZIFF.put( "30", "harminc" );
        ZIFF.put( "40", "negyven" );
        ZIFF.put( "50", "ötven" );
        ZIFF.put( "60", "hatvan" );
        ZIFF.put( "70", "hetven" );
        ZIFF.put( "80", "nyolcvan" );
        ZIFF.put( "90", "kilencven" );
        ZIFF.put( "100", "száz" );
        ZIFF.put( "1000", "ezer" );
        ZIFF.put( "1000000", "millió" );
        ZIFF.put( "1000000000", "milliárd" );
        ZIFF.put( "1000000000000", "billió" );
        ZIFF.put( "1000000000000000", "billiárd" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object toWords( Object num, Object pre )
    {
        try
        {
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
                    // Rounding can reach a whole unit, as 1.999 with 2 places does; this raises
                    // the whole part to 2 and leaves fract as "xx". 0.05 with 2 places gives fract
                    // "5".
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
                digit.append( ZIFF.get( "minus" ) + " " );
            }
            String gap = ZIFF.get( "gap" );
            String bind = ZIFF.get( "bind" );
            if( intN == 0 )
            {
                digit.append( ZIFF.get( "0" ) + gap );
            }
            else
            {
                int len = str.length();
                int factor = len / 3;
                // 12345 gives factor 1 and first 2, so p=1 takes "12" and p=0 takes "345"; a
                // length divisible by three starts with a full group one p lower.
                int first = len % 3;
                for( int p = factor; p >= 0; --p )
                {
                    String type = "";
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
                        // The scale word is joined with bind instead of gap and is appended after
                        // the group's digits.
                        type = ZIFF.get( key.toString() ) + bind;
                    }
                    String tri = str.substring( len - 3 * p - first, len - 3 * p );
                    // All-zero groups add neither digits nor a scale word.
                    if( new Integer( tri ).intValue() != 0 )
                    {
                        for( int level = first; level > 0; --level )
                        {
                            String numl = tri.substring( first - level, first - level + 1 );
                            if( level > 2 ) // hundreds
                            {
                                if( !numl.equals( "0" ) )
                                {
                                    // Hundreds always take "2y", and a hundreds digit of 1 still
                                    // writes egy, so 100 reads egy followed by száz.
                                    if( numl.equals( "2" ) )
                                    {
                                        numl += "y";
                                    }
                                    digit.append( ZIFF.get( numl ) + bind );
                                    String hunt = ZIFF.get( "100" );
                                    digit.append( hunt + bind );
                                }
                            }
                            else
                            // tens and ones
                            {
                                // A tens digit of 1 turns the last two digits into one key from 10
                                // to 19, and the break skips the ones digit.
                                if( level == 2 && numl.equals( "1" ) ) // tens
                                {
                                    numl = tri.substring( first - level );
                                    // Twelve changes only before a scale word: 12000 uses tizen
                                    // and két before ezer, while 12 alone reads tizenkettő.
                                    if( p > 0 && numl.equals( "12" ) )
                                    { // without an o -> „kett“
                                        digit.append( "tizen" );
                                        digit.append( ZIFF.get( "2y" ) );
                                        break;
                                    }
                                    digit.append( ZIFF.get( numl ) );
                                    break;
                                }
                                if( level == 2 && numl.charAt( 0 ) >= '2' )
                                {
                                    String bind2 = "0";
                                    // Only a tens digit 2 followed by a nonzero ones digit picks
                                    // the "x" key; 20 stays "20", and 30 to 90 keep "0".
                                    if( ( numl.charAt( 0 ) == '2' ) && !tri.substring( first - 1, first ).equals( "0" ) )
                                        bind2 = "x";
                                    numl += bind2;
                                }
                                if( p > 0 && level == 1 && numl.equals( "2" ) )
                                { // before a thousands group the short form "két" is used
                                    numl = "2y";
                                }
                                // Zero digits add nothing, so 305 gives három, száz, öt.
                                if( !numl.equals( "0" ) )
                                    digit.append( ZIFF.get( numl ) );
                                if( level == 2 && numl.charAt( 0 ) >= '2' && !tri.substring( first - 1 ).equals( "0" ) )
                                {
                                    digit.append( bind );
                                }
                            }
                        }
                        // No gap is added between groups, so 2500 gives két, ezer, öt and száz,
                        // all joined by bind; 1000 keeps egy before ezer.
                        digit.append( bind + type );
                        first = 3;
                    }
                } // for( int p = factor; p >= 0; --p )
            }
            if( afterComma != 0 )
            {
                // The fraction carries its own leading space because the groups end without a gap.
                digit.append( " " + ZIFF.get( "and" ) + " " + fract + " / " + divisor );
            }
            return digit.toString();
        }
        catch( Throwable err )
        {
            return "Error";
        }
    }

}
