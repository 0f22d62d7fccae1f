/*
 * Spells out a number in Polish words and, when decimal places are requested, adds the fraction as
 * "i <digits> / <power of ten>". toWords splits off a rounded fraction, then walks the whole part
 * in three-digit groups from the highest. Each nonzero group is spelled from the static ziff
 * table, which holds a word for each whole hundred instead of a single hundred word. Each scale
 * word is inflected by the group's value: tysiąc, tysiące or tysięcy for thousands, and an added
 * ending for the higher scales. A leading group of exactly one omits jeden, and any exception
 * returns "Error".
 */
package com.inet.report.i18n;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Formula language for words from numbers. The result is always in polish
 */
public class FormulaLang_pl extends FormulaLang implements Serializable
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
                // With no decimal places the value is rounded and no fraction text follows, so 2.5
                // reads as 3.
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
                    String tri = str.substring( len - 3 * p - first, len - 3 * p );
                    // triNum drives the zero test, the exact-one cases and the choice of scale
                    // ending.
                    int triNum = 0;
                    try
                    {
                        triNum = Integer.parseInt( tri );
                    }
                    catch( Exception e )
                    {
                    } // triNum will stay 0
                    // An all-zero group skips both its digits and its scale word, so 1000000
                    // spells only the million group.
                    if( triNum != 0 )
                    {
                        if( p > 0 )
                        {
                            StringBuilder key = new StringBuilder( "1000" );
                            for( int i = 1; i < p; ++i )
                                key.append( "000" );
                            String range = ziff.get( key.toString() );
                            String typeBeg = "";
                            // few is true for groups such as 22 and 104, and false for 12, 5 and
                            // 1.
                            boolean few = ( tri.endsWith( "2" ) || tri.endsWith( "3" ) || tri.endsWith( "4" ) )
                                && !( tri.endsWith( "12" ) || tri.endsWith( "13" ) || tri.endsWith( "14" ) );
                            // Thousands end in "e" after a group ending in 2, 3 or 4 ("tysiące")
                            // and read "tysięcy" otherwise.
                            if( p == 1 )
                            {
                                // 12 to 14 do not take the ending of 2 to 4.
                                if( few )
                                {
                                    typeBeg = "e";
                                }
                                else
                                {
                                    // A thousands group of 1 keeps tysiąc, while any other non-few
                                    // group, such as 5 or 12, uses tysięcy instead.
                                    range = triNum == 1 ? range : "tysięcy";
                                }
                            }
                            // Millions and above add "y" after few groups, so 2000000 gives dwa
                            // miliony, and add "ow" after any other group greater than one, as in
                            // 5000000.
                            if( p > 1 )
                            {
                                if( few )
                                {
                                    typeBeg = "y";
                                }
                                else
                                {
                                    typeBeg = "ow";
                                }
                            }
                            // A group of exactly 1 takes the bare scale word, overriding any
                            // ending chosen above.
                            if( triNum == 1 )
                            {
                                typeBeg = "";
                            }
                            range += typeBeg;
                            type = range + gap;
                        }
                        for( int level = first; level > 0; --level )
                        {
                            String numl = tri.substring( first - level, first - level + 1 );
                            // When the leading group is exactly 1 at a thousands or higher
                            // position, its digit is skipped, so 1000 reads tysiąc and 1000000
                            // reads milion. A later group of 001, as in 1001000, still reads
                            // jeden.
                            if( triNum == 1 )
                            {
                                if( p == factor && p > 0 )
                                {
                                    break;
                                }
                            }

                            if( level > 2 ) // hundreds
                            {
                                if( !numl.equals( "0" ) )
                                {
                                    // Hundreds come as one table word per digit, such as key "200"
                                    // for dwieście, with no separate hundred word.
                                    digit.append( ziff.get( numl + "00" ) + gap );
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
                                    digit.append( ziff.get( numl ) );
                                    break;
                                }
                                if( level == 2 && numl.charAt( 0 ) >= '2' )
                                    numl += "0";
                                if( !numl.equals( "0" ) )
                                    digit.append( ziff.get( numl ) );
                                // bind separates a tens word from a nonzero ones digit, so 21
                                // gives dwadzieścia, bind, jeden.
                                if( level == 2 && numl.charAt( 0 ) >= '2' && !tri.substring( first - 1 ).equals( "0" ) )
                                {
                                    digit.append( bind );
                                }
                            }
                        }
                        // Each group ends with gap and its scale word, so 1234 yields " tysiąc
                        // dwieście trzydzieści cztery " with a leading and a trailing space.
                        digit.append( gap + type );
                        first = 3;
                    }
                } // for( int p = factor; p >= 0; --p )
            }
            if( afterComma != 0 )
            {
                // The fraction follows the trailing gap, so 12.5 with 2 places gives "dwanaście i
                // 50 / 100".
                digit.append( ziff.get( "and" ) + " " + fract + " / " + divisor );
            }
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
     * Besides the digit, teen and tens words, the table holds one word per whole hundred and scale
     * words up to 10^12, keyed as "1000" plus "000" blocks.
     */
    static
    {
        ziff.put( "minus", "minus" );
        ziff.put( "and", "i" );
        ziff.put( "gap", " " );
        ziff.put( "bind", " " );
        ziff.put( "0", "zero" );
        ziff.put( "1", "jeden" );
        ziff.put( "2", "dwa" );
        ziff.put( "3", "trzy" );
        ziff.put( "4", "cztery" );
        ziff.put( "5", "pięć" );
        ziff.put( "6", "sześć" );
        ziff.put( "7", "siedem" );
        ziff.put( "8", "osiem" );
        ziff.put( "9", "dziewięć" );
        ziff.put( "10", "dziesięć" );
        ziff.put( "11", "jedenaście" );
        ziff.put( "12", "dwanaście" );
        ziff.put( "13", "trzynaście" );
        ziff.put( "14", "czternaście" );
        ziff.put( "15", "piętnaście" );
        ziff.put( "16", "szesnaście" );
        ziff.put( "17", "siedemnaście" );
        ziff.put( "18", "osiemnaście" );
        ziff.put( "19", "dziewiętnaście" );
        ziff.put( "20", "dwadzieścia" );
        ziff.put( "30", "trzydzieści" );
        ziff.put( "40", "czterdzieści" );
        ziff.put( "50", "pięćdziesiąt" );
        ziff.put( "60", "sześćdziesiąt" );
        ziff.put( "70", "siedemdziesiąt" );
        ziff.put( "80", "osiemdziesiąt" );
        ziff.put( "90", "dziewięćdziesiąt" );
        ziff.put( "100", "sto" );
        ziff.put( "200", "dwieście" );
        ziff.put( "300", "trzysta" );
        ziff.put( "400", "czterysta" );
        ziff.put( "500", "pięćset" );
        ziff.put( "600", "sześćset" );
        ziff.put( "700", "siedemset" );
        ziff.put( "800", "osiemset" );
        ziff.put( "900", "dziewięćset" );
        ziff.put( "1000", "tysiąc" );
        ziff.put( "1000000", "milion" );
        ziff.put( "1000000000", "miliard" );
        ziff.put( "1000000000000", "bilion" );
    }

}
