/*
 * Spells a number as Turkish words. toWords reads the integer part in three-digit groups, starting
 * with the most significant, and looks every word up in the static numberWords map. Each nonzero
 * group writes its hundreds, tens and units, then its scale word. A nonzero decimals count appends
 * the fraction as a numerator over a power of ten instead of in words. Any throwable yields
 * "Error".
 */
package com.inet.report.i18n;

import java.util.HashMap;

/**
 * Provides Turkish localization for words.
 */
public class FormulaLang_tr extends FormulaLang
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String toWords( Number floatParam, Number decimalsParam )
    {
        try
        {
            double number = floatParam.doubleValue();

            int decimals = decimalsParam.intValue();

            // decimalBase keeps one x placeholder per decimal until a nonzero fraction replaces it
            // with the numerator; decimals 3 ends with "xxx", "1000" and 1000.0.
            String decimalBase = "x";
            String decimalDivisor = "10";
            double lastFraction = 10d;

            long left;
            if( decimals == 0 )
            {
                // The value is rounded half up before the sign is dropped, so 2.5 gives 3. Because
                // Math.round breaks ties upward, -2.5 gives 2.
                left = Math.abs( Math.round( number ) );
            }
            else
            {
                for( int i = 1; i < decimals; i++ )
                {
                    decimalDivisor += "0";
                    decimalBase += "x";
                    lastFraction *= 10;
                }

                left = Math.abs( (long)number );
                double fraction = Math.abs( number ) - left;
                if( fraction > 0 )
                {
                    // With decimals the integer part is truncated and the rest is scaled to a
                    // whole count: 12.25 with decimals 2 gives round(100 * 0.25) = 25.
                    fraction = Math.round( lastFraction * fraction );
                    // A count that rounds to the full power carries into the integer part and
                    // leaves the placeholders; 7.999 with decimals 2 gives 100, so left becomes 8.
                    if( fraction / lastFraction >= 1 )
                    {
                        left++; // round it up (e.g. 8999999999.999999)
                    }
                    else
                    {
                        // numerator of the fraction
                        decimalBase = new Integer( (int)fraction ).toString();
                    }
                }
            }

            String full = new Long( left ).toString();
            StringBuilder result = new StringBuilder();
            // The minus word depends on the original number, not on left.
            if( number < 0 )
            {
                result.append( numberWords.get( "minus" ) + " " );
            }
            String space = (String)numberWords.get( "gap" );
            String zero = (String)numberWords.get( "bind" );

            if( left == 0 ) // 0
            {
                result.append( numberWords.get( "0" ) + space );
            }
            else
            {
                // div counts the full three-digit groups and mod is the length of the leading
                // partial group, so 1500 gives div 1 and mod 1.
                int l = full.length();
                int div = l / 3;
                int mod = l % 3;
                for( int i = div; i >= 0; i-- )
                {
                    String numText = "";
                    // When there is no partial group, the first full group is taken instead:
                    // 123456 starts at i 1 with mod 3.
                    if( mod == 0 )
                    {
                        i--;
                        mod = 3;
                    }
                    // The scale key is "1000" plus i - 1 more "000", so i 2 looks up "1000000".
                    if( i > 0 )
                    {
                        StringBuilder numType = new StringBuilder( "1000" );
                        for( int i2 = 1; i2 < i; i2++ )
                        {
                            numType.append( "000" );
                        }
                        numText = numberWords.get( numType.toString() ) + space;
                    }
                    // For 1500 this slices "1" at i 1 and "500" at i 0.
                    String subStr = full.substring( l - 3 * i - mod, l - 3 * i );
                    // An all-zero group is skipped together with its scale word, so 1000000 writes
                    // only one and million.
                    if( new Integer( subStr ).intValue() == 0 )
                    {
                        continue;
                    }

                    for( int i2 = mod; i2 > 0; i2-- )
                    {
                        //go through all three digits
                        String single = subStr.substring( mod - i2, mod - i2 + 1 );
                        if( i2 > 2 )
                        {
                            // hundreds digit
                            if( !single.equals( "0" ) )
                            {
                                // no "bir" in front of "yüz"
                                if( i2 != 3 || !single.equals( "1" ) )
                                {
                                    // A hundreds digit of 1 writes yüz alone; 500 writes beş, then
                                    // yüz.
                                    result.append( numberWords.get( single ) + space );
                                }
                                String hundert = (String)numberWords.get( "100" );
                                result.append( hundert + space );

                            }
                        }
                        else
                        {
                            // A tens digit of 1 looks up the last two digits as one word, "15"
                            // giving onbeş. The break then skips the units digit, which that word
                            // already covers.
                            if( i2 == 2 && single.equals( "1" ) )
                            {
                                // 10 to 19 have their own words
                                String subStr2 = subStr.substring( mod - i2 );
                                result.append( numberWords.get( subStr2 ) );
                                break; // finished with this complete three-digit block
                            }
                            else // tens digit of 20 and above
                            if( i2 == 2 && single.charAt( 0 ) >= '2' )
                            {
                                single += "0"; // append zero for multiplication of ten (e.g. 30 = three + "0")
                            }
                            // A units 1 is dropped only when the thousands block is one, so 1500
                            // starts with the thousand word alone.
                            if( !single.equals( "0" ) && !(i == 1 && new Integer( subStr ).intValue() == 1 && single.equals( "1" )) )
                            {
                                // Zero digits write nothing, so 205 yields only two, hundred and
                                // five.
                                result.append( numberWords.get( single ) );
                                // not zero and not one for first digit for 1000.
                            }
                            if( i2 == 2 && single.charAt( 0 ) >= '2' )
                            {
                                // bind tens and units when the units digit is not zero
                                boolean isUnit = subStr.substring( mod - 1 ).equals( "0" );
                                // isUnit is true for a zero units digit, so bind goes only between
                                // a round ten and a nonzero unit, as in 35.
                                if( !isUnit )
                                {
                                    result.append( zero );
                                }
                            }
                        }
                    }
                    // mod is reset because every group after the leading one has three digits.
                    result.append( space + numText );
                    mod = 3;
                }
            }

            // only when decimals exist.
            if( decimals != 0 )
            {
                // 12.25 with decimals 2 yields "oniki ve 25 / 100", while 3.0 with decimals 2
                // yields "üç ve xx / 100".
                result.append( numberWords.get( "and" ) + " " + decimalBase + " / " + decimalDivisor );
            }
            return result.toString();
        }
        catch( Throwable thr )
        {
            // A NullPointerException from a null argument, for example, ends up here.
            return "Error";
        }
    }

    /**
     * Static lookup from digit strings, teens, round tens, hundred and powers of 1000 to words,
     * plus the keys minus, and, gap and bind for sign, fraction and joining. Because gap and bind
     * are empty, words run together.
     */
    private final static HashMap numberWords;

    static
    {
        numberWords = new HashMap();
        numberWords.put( "komma", "virgül" );
        numberWords.put( "minus", "eksi" );
        numberWords.put( "and", " ve" );
        numberWords.put( "gap", "" );
        numberWords.put( "bind", "" );

        numberWords.put( "0", "sıfır" );
        numberWords.put( "1", "bir" );
        numberWords.put( "2", "iki" );
        numberWords.put( "3", "üç" );
        numberWords.put( "4", "dört" );
        numberWords.put( "5", "beş" );
        numberWords.put( "6", "altı" );
        numberWords.put( "7", "yedi" );
        numberWords.put( "8", "sekiz" );
        numberWords.put( "9", "dokuz" );
        numberWords.put( "10", "on" );
        numberWords.put( "11", "onbir" );
        numberWords.put( "12", "oniki" );
        numberWords.put( "13", "onüç" );
        numberWords.put( "14", "ondört" );
        numberWords.put( "15", "onbeş" );
        numberWords.put( "16", "onaltı" );
        numberWords.put( "17", "onyedi" );
        numberWords.put( "18", "onsekiz" );
        numberWords.put( "19", "ondokuz" );
        numberWords.put( "20", "yirmi" );
        numberWords.put( "30", "otuz" );
        numberWords.put( "40", "kırk" );
        numberWords.put( "50", "elli" );
        numberWords.put( "60", "altmış" );
        numberWords.put( "70", "yetmiş" );
        numberWords.put( "80", "seksen" );
        numberWords.put( "90", "doksan" );
        numberWords.put( "100", "yüz" );
        numberWords.put( "1000", "bin" );
        numberWords.put( "1000000", "milyon" );
        numberWords.put( "1000000000", "milyar" );//1 milyar = 1 billion = 1000 million
        numberWords.put( "1000000000000", "trilyon" );
        numberWords.put( "1000000000000000", "katrilyon" );
    }

}
