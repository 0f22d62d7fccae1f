/*
 * Spells a number out in French words for report formulas. toWords takes the value and a count of
 * decimal places, rounds or truncates the value to a whole part, then walks that part's digits in
 * groups of three from the most significant. Each group is spelled as hundreds, tens and units and
 * followed by its scale word, with every word looked up in the static frenchWords table under a
 * numeral string or a control key. Requested decimals are appended as a numerator over a power of
 * ten in figures, and any exception yields the string Error.
 */
package com.inet.report.i18n;

import java.util.HashMap;

/**
 * French translator Dictionnaire français.
 */
public class FormulaLang_fr extends FormulaLang
{
    @Override
    public Object toWords( Object num, Object dec )
    {
        try
        {
            // Both arguments must be Numbers; anything else throws here and the catch at the
            // bottom turns it into Error.
            double z = ( (Number)num ).doubleValue( );
            int d = ( (Number)dec ).intValue( );

            String numerator = "x";
            double x = 10;
            String b = "10";

            long r;
            String f;

            if( d == 0 )
            {
                // Without decimals the value is rounded half up before the sign is dropped, so
                // -2.5 gives r = 2 while 2.5 gives 3.
                r = Math.abs( Math.round( z ) );
            }
            else
            {
                // b and x become 1 followed by d zeros, as text and as a factor, and numerator
                // becomes one x per place; the x form survives only when there is no fraction or
                // it rounds up to a whole unit.
                for( int i = 1; i < d; i++ )
                {
                    b = b + "0";
                    numerator = numerator + "x";
                    x = x * 10;
                }
                // With decimals the whole part is truncated and the fraction scaled to d digits.
                // For example, 3.456 with d = 2 gives y = 46 and the tail et 46 / 100, while 3.999
                // gives y = 100, which carries into r = 4 and leaves numerator as xx.
                r = Math.abs( (long)z );
                double fraction = Math.abs( z ) - (double)r;
                if( fraction > 0 )
                {
                    double y = Math.round( x * fraction );
                    if( y / x >= 1 )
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
                // The sign is taken from z, not r, so -0.2 with d = 0 still reads négatif zéro.
                l.append( frenchWords.get( "minus" ) + " " );
            }

            // Abschnitte
            String t = (String)frenchWords.get( "gap" );
            String p = (String)frenchWords.get( "bind" );

            // Nur 0 is special
            if( r == 0 )
            {
                l.append( frenchWords.get( 0 + "" ) + t );
            }
            else
            {
                // The m digits split into k = m / 3 full groups plus a leading group of o = m % 3
                // digits; 1234567 gives k = 2, o = 1 and the groups 1, 234 and 567 at joker2 = 2,
                // 1 and 0.
                m = f.length( );
                k = m / 3;
                o = m % 3;
                for( int joker2 = k; joker2 >= 0; joker2-- )
                {
                    String s = "";
                    if( o == 0 )
                    {
                        // When the length is a multiple of three there is no short leading group,
                        // so the first pass drops one level and reads a full three-digit group
                        // instead.
                        --joker2;
                        o = 3;
                    }
                    // jetzt die wertigen zahlen
                    if( joker2 > 0 )
                    {
                        // The scale key is 1000 with three more zeros per level above one: joker2
                        // = 1 looks up mille, and 2 looks up million.
                        StringBuffer q = new StringBuffer( "1000" );
                        for( int z0 = 1; z0 < joker2; z0++ )
                        {
                            q.append( "000" );
                        }
                        s = (String)frenchWords.get( q.toString( ) ) + t;
                    }
                    String x_str = f.substring( m - 3 * joker2 - o, m - 3 * joker2 );
                    // An all-zero group is skipped together with its scale word, so 2000005 reads
                    // deux million followed directly by cinq.
                    if( new Integer( x_str ).intValue( ) != 0 )
                    {
                        for( int hop = o; hop > 0; hop-- )
                        {
                            String h = x_str.substring( o - hop, o - hop + 1 );
                            if( hop > 2 ) // is 3 digits
                            {
                                if( !h.equals( "0" ) )
                                { // hab keine 0
                                    // A hundreds digit of 1 adds only a gap, so 100 reads cent
                                    // rather than un cent, while 3 gives trois cent.
                                    if( h.equals( "1" ) )
                                        l.append( t ); // 1
                                    else
                                        l.append( frenchWords.get( h ) + t ); // hab 2-9
                                    String cent_str = (String)frenchWords.get( 100 + "" );
                                    l.append( cent_str + t );
                                }
                            } // has 3 hops
                            else
                            { // has 2 digits
                                if( hop == 2 )
                                {
                                    if( h.equals( "1" ) )
                                    { // 10-19
                                        // A tens digit of 1 consumes both remaining digits through
                                        // the 10..19 entries and ends the group.
                                        x_str = x_str.substring( o - hop );
                                        l.append( frenchWords.get( x_str ) );
                                        break;
                                    }
                                    else if( h.equals( "7" ) || h.equals( "9" ) )
                                    {
                                        // 70..79 and 90..99 combine soixante or quatre-vingt with
                                        // a 10..19 word: 75 gives soixante-quinze and 90 gives
                                        // quatre-vingt-dix, while 71 alone becomes soixante et
                                        // onze.
                                        String u = h + "0";
                                        l.append( frenchWords.get( u ) );
                                        if( new Integer( x_str.substring( o - 2 ) ).intValue( ) == 71 )
                                        {
                                            l.append( t + frenchWords.get( "and" ) + t + frenchWords.get( "" + 11 ) );
                                            break;
                                        }
                                        l.append( p );
                                        u = "1" + x_str.substring( o - 1 );
                                        l.append( frenchWords.get( u ) );
                                        break;
                                    }
                                }
                                // here hop 2-9
                                if( hop == 2 && h.charAt( 0 ) >= '2' )
                                    h = h + "0";
                                if( hop == 1 )
                                {
                                    if( h.equals( "1" ) )
                                    { // here: number 1
                                        // A units 1 after a nonzero tens digit replaces the bind
                                        // just appended with et, so 21 becomes vingt et un. In a
                                        // three-digit group the second character is the tens
                                        // digit, so 101 stays cent un.
                                        if( new Integer( x_str ).intValue( ) > 1 )
                                        {
                                            if( x_str.charAt( 1 ) != '0' )
                                            {
                                                l.setLength( l.length( ) - 1 );
                                                l.append( t + frenchWords.get( "and" ) + t );
                                            }
                                        }
                                        else if( joker2 == 1 )
                                        {
                                            // A group of exactly 1 in the thousands position
                                            // writes no un, so 1000 reads mille.
                                            continue;
                                        }
                                    }
                                }
                                // if h 1
                                if( !h.equals( "0" ) )
                                {
                                    l.append( frenchWords.get( h ) );
                                }
                                // The hyphen after a tens word is added only when a units digit
                                // follows, giving trente-deux but plain trente.
                                if( hop == 2 && h.charAt( 0 ) >= '2' )
                                {
                                    if( !x_str.substring( o - 1 ).equals( "0" ) )
                                    {
                                        l.append( p );
                                    }
                                }
                            } // has 2 digits
                        } // hop JOKER Over digits
                        // The scale word follows the group's digits, and o is reset because every
                        // group after the leading one has three digits.
                        l.append( t + s ); // if x_str not 0
                        o = 3;
                    } // if num joker2 not 0
                } // joker2
            } // hab einige Stellen, nicht 0
            if( d != 0 )
            {
                // The fraction stays in figures, for example et 46 / 100.
                l.append( frenchWords.get( "and" ) + " " + numerator + " / " + b );
            }
            return l.toString( );
        }
        catch( Throwable t )
        {
            // Any failure, such as a non-Number argument, is reported as this fixed text instead
            // of propagating.
            return "Error";
        }
    }

    /**
     * Keys are the decimal strings of 0..20, the tens, 100 and powers of 1000, plus minus, and,
     * gap (a space) and bind (a hyphen). The 70 and 90 entries hold only the base word, which
     * toWords extends with a 10..19 entry.
     */
    private static final HashMap frenchWords = new HashMap();

    static
    {
        frenchWords.put( "minus", "négatif" );
        frenchWords.put( "and", "et" );
        frenchWords.put( "gap", " " );
        frenchWords.put( "bind", "-" );
        frenchWords.put( 0 + "", "zéro" );
        frenchWords.put( 1 + "", "un" );
        frenchWords.put( 2 + "", "deux" );
        frenchWords.put( 3 + "", "trois" );
        frenchWords.put( 4 + "", "quatre" );
        frenchWords.put( 5 + "", "cinq" );
        frenchWords.put( 6 + "", "six" );
        frenchWords.put( 7 + "", "sept" );
        frenchWords.put( 8 + "", "huit" );
        frenchWords.put( 9 + "", "neuf" );
        frenchWords.put( 10 + "", "dix" );
        frenchWords.put( 11 + "", "onze" );
        frenchWords.put( 12 + "", "douze" );
        frenchWords.put( 13 + "", "treize" );
        frenchWords.put( 14 + "", "quatorze" );
        frenchWords.put( 15 + "", "quinze" );
        frenchWords.put( 16 + "", "seize" );
        frenchWords.put( 17 + "", "dix-sept" );
        frenchWords.put( 18 + "", "dix-huit" );
        frenchWords.put( 19 + "", "dix-neuf" );
        frenchWords.put( 20 + "", "vingt" );
        frenchWords.put( 30 + "", "trente" );
        frenchWords.put( 40 + "", "quarante" );
        frenchWords.put( 50 + "", "cinquante" );
        frenchWords.put( 60 + "", "soixante" );
        frenchWords.put( 70 + "", "soixante" );
        frenchWords.put( 80 + "", "quatre-vingt" );
        frenchWords.put( 90 + "", "quatre-vingt" );
        frenchWords.put( 100 + "", "cent" );
        frenchWords.put( 1000 + "", "mille" );
        frenchWords.put( 1000000 + "", "million" );
        frenchWords.put( 1000000000 + "", "milliard" );
        frenchWords.put( 1000000000000L + "", "billion" );
        frenchWords.put( 1000000000000000L + "", "mille billion" );
    }
}
