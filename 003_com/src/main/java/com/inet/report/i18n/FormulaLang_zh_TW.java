/*
 * Spells a number as text from the static numerals table. toWords rounds the value to the
 * requested count of decimal places and writes the integer part in four-digit groups, each
 * non-zero group followed by its group word. It inserts the zero word where zeros are skipped,
 * then writes every decimal digit on its own after the "and" word. Any failure, such as a
 * non-Number argument, returns "Error".
 */
package com.inet.report.i18n;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;

public class FormulaLang_zh_TW extends FormulaLang implements Serializable
{

    /**
     * {@inheritDoc}
     */
    @Override
    public Object toWords( Object first, Object second )
    {
        try
        {
            String intPart;
            String part = "x";
            String div = "10";
            double number = ( ( Number ) first ).doubleValue();
            int letters = ( ( Number ) second ).intValue();
            double expo = 10;
            long op;
            // With no decimal places Math.round runs before the sign is dropped, so 2.5 gives 3
            // but -2.5 gives 2; otherwise the integer part is truncated and the fraction is
            // rounded on its own.
            if( letters == 0 )
            {
                op = Math.abs( Math.round( number ) );
            }
            else
            {
                for( int i = 1; i < letters; i++ )
                {
                    div += "0";
                    part += "x";
                    expo *= 10;
                }
                op = Math.abs( ( long ) number );
                double intPartD = Math.abs( number ) - (long)op;
                if( intPartD > 0 )
                {
                    // expo is 10 to the power of letters. With two places, 3.05 gives 5
                    // hundredths. 2.999 gives 100 hundredths, so cP reaches 1.0, the integer part
                    // carries to 3 and part stays "xx", which means an all-zero fraction.
                    intPartD = Math.round( expo * intPartD );
                    double cP = intPartD / expo;
                    if( cP >= 1.0 )
                    {
                        op++;
                    }
                    else
                    {
                        part = new Integer( ( int ) intPartD ).toString();
                    }
                }
            }
            intPart = new Long( op ).toString();
            StringBuffer ret = new StringBuffer();
            if( number < 0.0 )
            {
                ret.append( numerals.get( "minus" ) + " " );
            }
            String gap = ( String ) numerals.get( "gap" );
            boolean isFirstZero = false;
            if( op == 0 )
            {
                ret.append( numerals.get( "0" ) + gap );
            }
            else
            {
                boolean ok;
                // Values up to 40 that are keys of numerals (the digits and 10) take a single
                // lookup; everything else is built by the grouping below.
                if( op > 40 )
                {
                    ok = true;
                }
                else
                {
                    ok = !numerals.containsKey( intPart );
                }
                if( ok )
                {
                    // pCount is the number of full four-digit groups and begin is the size of the
                    // leading group, so 123456 reads "12" then "3456". When the length is a
                    // multiple of four, the first pass skips the empty group and reads four
                    // digits.
                    int iLength = intPart.length();
                    int pCount = iLength / 4;
                    int begin = iLength % 4;
                    for( int i = pCount; i >= 0; i-- )
                    {
                        String position = "";
                        if( begin == 0 )
                        {
                            i--;
                            begin = 4;
                        }
                        // Group i above the lowest takes the key 1 followed by 4*i zeros, e.g.
                        // "10000" for i 1 or "100000000" for i 2.
                        if( i > 0 )
                        {
                            StringBuffer sb = new StringBuffer( "10000" );
                            for( int ii = 1; ii < i; ii++ )
                            {
                                sb.append( "0000" );
                            }
                            position = numerals.get( sb.toString() ) + gap;
                        }
                        String singel = intPart.substring( iLength - 4 * i - begin, iLength - 4 * i );
                        int value = new Integer( singel );
                        // An all-zero group writes nothing, not even its group word, but leaves
                        // isFirstZero set so the next non-zero digit is preceded by the zero word.
                        if( value == 0 )
                        {
                            isFirstZero = true;
                        }
                        else
                        {
                            boolean hasSpecial = false;
                            // ii is the place within the group: 4 thousands, 3 hundreds, 2 tens, 1
                            // units.
                            for( int ii = begin; ii > 0; ii-- )
                            {
                                String stellenNumer = singel.substring( begin - ii, begin - ii + 1 );
                                // A zero in the units place clears the pending zero word and a
                                // zero in a higher place requests one, so 1020 reads 1, thousand,
                                // zero, 2, ten, while 1200 gets no zero word.
                                if( stellenNumer.equals( "0" ) )
                                {
                                    if( ii == 1 )
                                    {
                                        isFirstZero = false;
                                    }
                                    else
                                    {
                                        isFirstZero = true;
                                    }
                                }
                                else
                                {
                                    if( isFirstZero )
                                    {
                                        ret.append( numerals.get( "0" ) );
                                    }
                                    // special 13 ->10013 10006500013
                                    if( ii == 2 && stellenNumer.charAt( 0 ) == '1' && op < 20 )
                                    {
                                        stellenNumer += "0";
                                    }
                                    ret.append( numerals.get( stellenNumer ) + gap );
                                    String finalPosition = "";
                                    switch( ii )
                                    {
                                        case 2:
                                            if( hasSpecial )
                                            {
                                                hasSpecial = false;
                                                if( value == 10 )
                                                {
                                                    ii = 0;
                                                }
                                            }
                                            else
                                            {
                                                // Below 20 the ten word was already written through
                                                // the "10" key, so no place word follows here.
                                                if( op >= 20 )
                                                {
                                                    finalPosition = ( String ) numerals.get( "10" );
                                                }
                                            }
                                            break;
                                        case 3:
                                            finalPosition = ( String ) numerals.get( "100" );
                                            break;
                                        case 4:
                                            finalPosition = ( String ) numerals.get( "1000" );
                                            break;
                                    }
                                    // append the position
                                    ret.append( finalPosition + gap );

                                    isFirstZero = false;
                                }
                            }
                            ret.append( gap + position );
                            begin = 4;
                        }
                    }
                }
                else
                {
                    ret.append( numerals.get( intPart ) + gap );
                }
            }

            if( letters != 0 )
            {
                ret.append( numerals.get( "and" ) + " " );
                String comma;
                if( part.startsWith( "x" ) )
                {
                    comma = "";
                }
                else
                {
                    // Dividing by expo and dropping the leading "0." restores leading zeros: part
                    // "5" with expo 100 gives 0.05, then "05".
                    double decimal = new Double( part ) / expo;
                    String sDecimal = BigDecimal.valueOf( decimal ).toPlainString();
                    comma = sDecimal.substring( 2, sDecimal.length() );
                }
                int len = comma.length();
                // Trailing zeros are padded up to letters, e.g. 3.5 with two places gives "5" then
                // "50"; the loop below reads only the first letters characters.
                if( letters - len > 0 )
                {
                    int diff = letters - len;
                    for( int i = 0; i < diff; i++ )
                    {
                        comma += "0";
                    }
                }
                for( int i = 0; i < letters; i++ )
                {
                    String iValue = comma.substring( i, i + 1 );
                    ret.append( numerals.get( iValue ) );
                }
            }
            return ret.toString();
        }
        catch( Throwable e )
        { // Not a number representation
            // Every exception or error above, including a null argument, ends here instead of
            // reaching the caller.
            return "Error";
        }
    }

    /**
     * Maps digit strings, the place values 10 to 10^12 and the keys "minus", "and" and "gap" to
     * the text toWords writes; "gap" is empty, so pieces are joined directly.
     */
    private final static HashMap numerals = new HashMap();
    static
    {
        numerals.put( "minus", "\u8CA0" );
        numerals.put( "and", " \u9ede" );
        numerals.put( "gap", "" );
        numerals.put( "bind", "" );

        numerals.put( "0", "\u96f6" );
        numerals.put( "1", "\u58f9" );
        numerals.put( "2", "\u8cb3" );
        numerals.put( "3", "\u53c3" );
        numerals.put( "4", "\u8086" );
        numerals.put( "5", "\u4f0d" );
        numerals.put( "6", "\u9678" );
        numerals.put( "7", "\u67d2" );
        numerals.put( "8", "\u634c" );
        numerals.put( "9", "\u7396" );

        numerals.put( "10", "\u62fe" );
        numerals.put( "100", "\u4F70" );
        numerals.put( "1000", "\u4edf" );
        numerals.put( "10000", "\u842c" );
        numerals.put( "100000000", "\u5104" );
        numerals.put( "1000000000000", "\u5146" );
    }

}
