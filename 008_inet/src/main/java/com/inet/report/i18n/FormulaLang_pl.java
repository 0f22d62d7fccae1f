/*
 * Spells a number out in Polish words. toWords rounds or truncates the value to a whole part,
 * reads its digits in groups of three from the most significant, and spells each nonzero group as
 * hundreds, tens and units. Each group is followed by a scale word whose ending follows Polish
 * plural rules based on the group's last digits. Words come from the static polishWords table
 * keyed by numeral strings and a few control keys. Requested decimals are appended in figures as a
 * numerator over a power of ten, and any exception yields Error.
 */
package com.inet.report.i18n;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Polish translator. Dictionnaire polonais.
 */
public class FormulaLang_pl extends FormulaLang implements Serializable
{
    @Override
    public Object toWords( Object x, Object i )
    {
        try
        {
            // Both arguments must be Numbers; otherwise the cast throws and the catch returns
            // Error.
            double z = ( (Number)x ).doubleValue( );
            int d = ( (Number)i ).intValue( );

            String numerator = "x";
            double x_v = 10;
            String b = "10";

            long r;
            String f;

            if( d == 0 )
            {
                // Without decimals the value is rounded half up and then made positive, so 2.5
                // gives 3.
                r = Math.abs( Math.round( z ) );
            }
            else
            {
                // b becomes 1 followed by d zeros, x_v the same power of ten, and numerator one x
                // per decimal place.
                for( int i_v = 1; i_v < d; i_v++ )
                {
                    b = b + "0";
                    numerator = numerator + "x";
                    x_v = x_v * 10;
                }
                r = Math.abs( (long)z );
                double fraction = Math.abs( z ) - (double)r;
                if( fraction > 0 )
                {
                    // The fraction is scaled to d digits and rounded: 0.125 with d = 2 gives y =
                    // 13 and the tail i 13 / 100, while 1.996 rounds to 100, carries into r = 2
                    // and keeps numerator as xx.
                    double y = Math.round( x_v * fraction );
                    double dy = y / x_v;
                    if( dy >= 1 )
                    {
                        r = r + 1;
                    }
                    else
                    {
                        numerator = new Integer( (int)y ).toString( );
                    }
                }
            }
            f = new Long( r ).toString( );

            // Texto:
            StringBuffer l = new StringBuffer( );
            int m, k, o;

            // Negativ:
            if( z < 0 )
            {
                // The sign comes from z, so a negative value that rounds to zero reads minus zero.
                l.append( polishWords.get( "minus" ) + " " );
            }
            // Abschnitte
            String t = (String)polishWords.get( "gap" );
            String p = (String)polishWords.get( "bind" );

            // Nur 0 is special
            if( r == 0 )
            {
                l.append( polishWords.get( 0 + "" ) + t );
            }
            else
            {
                // The digits split into k = m / 3 full groups and a leading group of o = m % 3
                // digits; 25000 gives k = 1, o = 2 and the groups 25 and 000.
                m = f.length( );
                k = m / 3;
                o = m % 3;

                for( int joker2 = k; joker2 >= 0; joker2-- )
                {
                    String s = "";
                    if( o == 0 )
                    {
                        // With a length that is a multiple of three, the first pass moves down one
                        // level and reads a full three-digit group.
                        --joker2;
                        o = 3;
                    }

                    // jetzt die wertigen zahlen
                    int NUM_v = 0;
                    String NUM = f.substring( m - 3 * joker2 - o, m - 3 * joker2 );
                    try
                    {
                        // If parsing fails, NUM_v stays 0 and the group is handled like an
                        // all-zero group.
                        NUM_v = Integer.parseInt( NUM );
                    }
                    catch( Exception e )
                    {
                    }
                    // All-zero groups write nothing, not even a scale word, so 1000500 reads
                    // milion pięćset with no tysiąc.
                    if( NUM_v != 0 )
                    {
                        if( joker2 > 0 )
                        {
                            // The scale key is 1000 plus 000 for each level above one: level 1 is
                            // tysiąc, and level 2 is milion.
                            StringBuffer q = new StringBuffer( "1000" );
                            for( int z0 = 1; z0 < joker2; z0++ )
                            {
                                q.append( "000" );
                            }
                            s = (String)polishWords.get( q.toString( ) );
                            String i_v_str = "";
                            // few holds when the group ends in 2, 3 or 4 but not in 12, 13 or 14.
                            // For example, 22 and 103 qualify, while 13 and 25 do not.
                            boolean few = ( NUM.endsWith( "2" ) || NUM.endsWith( "3" ) || NUM.endsWith( "4" ) )
                                && !( NUM.endsWith( "12" ) || NUM.endsWith( "13" ) || NUM.endsWith( "14" ) );
                            // Thousands take "tysiące" after a group ending in 2, 3 or 4,
                            // otherwise "tysięcy".
                            if( joker2 == 1 )
                            {
                                // For thousands, few appends e to give tysiące (2000 reads dwa
                                // tysiące). Other counts switch to tysięcy (5000 or 12000), and a
                                // group of exactly 1 keeps tysiąc.
                                if( few )
                                {
                                    i_v_str = "e";
                                }
                                else
                                {
                                    s = NUM_v == 1 ? s : "tysięcy";
                                }
                            }
                            // Millions and above take y when few, as in dwa miliony, and ow
                            // otherwise, as in pięć milionow.
                            if( joker2 > 1 )
                            {
                                if( few )
                                {
                                    i_v_str = "y";
                                }
                                else
                                {
                                    i_v_str = "ow";
                                }
                            }
                            // A group of exactly 1 always keeps the bare singular scale word,
                            // overriding the endings chosen above.
                            if( NUM_v == 1 )
                            {
                                i_v_str = "";
                            }
                            s = s + i_v_str;
                            s = s + t;
                        }
                        for( int hop = o; hop > 0; hop-- )
                        {
                            String h = NUM.substring( o - hop, o - hop + 1 );
                            // A leading group equal to 1 writes no digit word, so 1000 reads
                            // tysiąc and 1000000 reads milion. A later group 001, as in 1001000,
                            // still writes jeden before tysiąc.
                            if( NUM_v == 1 && joker2 == k && joker2 > 0 )
                            { // if number is 1000, 1000..., 1
                                break;
                            }
                            if( hop > 2 ) // is 3 digits
                            { // 100 - 900
                                if( !h.equals( "0" ) )
                                { // hab keine 0
                                    // Hundreds have their own words keyed by digit plus 00, for
                                    // example 300 gives trzysta.
                                    String cent_str = (String)polishWords.get( h + "00" );
                                    l.append( cent_str + t );
                                }
                            } // has 3 hops
                            else
                            { // has 2 digits
                                // A tens digit of 1 consumes both remaining digits through the
                                // 10..19 entries and ends the group.
                                if( hop == 2 && h.equals( "1" ) )
                                { // here done 10-19
                                    NUM = NUM.substring( o - hop );
                                    l.append( polishWords.get( NUM ) );
                                    break;
                                }
                                // here hop 2-9
                                if( hop == 2 && h.charAt( 0 ) >= '2' )
                                    h = h + "0";
                                // A tens digit of 2..9 is looked up as a round ten, for example 40
                                // gives czterdzieści, and a zero digit writes nothing.
                                if( !h.equals( "0" ) )
                                {
                                    String a_hop = (String)polishWords.get( h );
                                    l.append( a_hop );
                                }
                                if( hop == 2 && h.charAt( 0 ) >= '2' )
                                {
                                    // Here bind is a space, inserted only when a units digit
                                    // follows, giving dwadzieścia pięć.
                                    if( !NUM.substring( o - 1 ).equals( "0" ) )
                                    {
                                        l.append( p );
                                    }
                                }
                            } // has 2 digits
                        } // hop Over digits

                        // The scale word follows the digits, and o is reset because every later
                        // group has three digits.
                        l.append( t + s ); // if NUM not 0
                        o = 3;
                    } // if num joker2 not 0
                } // joker2
            } // hab einige Stellen, nicht 0
            if( d != 0 )
            {
                // The fraction is appended in figures after i, for example i 13 / 100.
                l.append( polishWords.get( "and" ) + " " + numerator + " / " + b );
            }
            return l.toString( );
        }
        catch( Throwable t )
        {
            // Any failure, such as a non-Number argument, is returned as this fixed text.
            return "Error";
        }
    }

    /**
     * Keys are the decimal strings of 0..20, the tens, the hundreds and powers of 1000, plus
     * minus, and, gap and bind (both a space).
     */
    private static final HashMap polishWords = new HashMap();

    static
    {
        polishWords.put( "minus", "minus" );
        polishWords.put( "and", "i" );
        polishWords.put( "gap", " " );
        polishWords.put( "bind", " " );
        polishWords.put( 0 + "", "zero" );
        polishWords.put( 1 + "", "jeden" );
        polishWords.put( 2 + "", "dwa" );
        polishWords.put( 3 + "", "trzy" );
        polishWords.put( 4 + "", "cztery" );
        polishWords.put( 5 + "", "pięć" );
        polishWords.put( 6 + "", "sześć" );
        polishWords.put( 7 + "", "siedem" );
        polishWords.put( 8 + "", "osiem" );
        polishWords.put( 9 + "", "dziewięć" );
        polishWords.put( 10 + "", "dziesięć" );
        polishWords.put( 11 + "", "jedenaście" );
        polishWords.put( 12 + "", "dwanaście" );
        polishWords.put( 13 + "", "trzynaście" );
        polishWords.put( 14 + "", "czternaście" );
        polishWords.put( 15 + "", "piętnaście" );
        polishWords.put( 16 + "", "szesnaście" );
        polishWords.put( 17 + "", "siedemnaście" );
        polishWords.put( 18 + "", "osiemnaście" );
        polishWords.put( 19 + "", "dziewiętnaście" );
        polishWords.put( 20 + "", "dwadzieścia" );
        polishWords.put( 30 + "", "trzydzieści" );
        polishWords.put( 40 + "", "czterdzieści" );
        polishWords.put( 50 + "", "pięćdziesiąt" );
        polishWords.put( 60 + "", "sześćdziesiąt" );
        polishWords.put( 70 + "", "siedemdziesiąt" );
        polishWords.put( 80 + "", "osiemdziesiąt" );
        polishWords.put( 90 + "", "dziewięćdziesiąt" );
        polishWords.put( 100 + "", "sto" );
        polishWords.put( 200 + "", "dwieście" );
        polishWords.put( 300 + "", "trzysta" );
        polishWords.put( 400 + "", "czterysta" );
        polishWords.put( 500 + "", "pięćset" );
        polishWords.put( 600 + "", "sześćset" );
        polishWords.put( 700 + "", "siedemset" );
        polishWords.put( 800 + "", "osiemset" );
        polishWords.put( 900 + "", "dziewięćset" );
        polishWords.put( 1000 + "", "tysiąc" );
        polishWords.put( 1000000 + "", "milion" );
        polishWords.put( 1000000000 + "", "miliard" );
        polishWords.put( 1000000000000L + "", "bilion" );
    }
}
