/*
 * Spells a number in Chinese numerals. toWords reads the integer part in four-digit groups,
 * starting with the most significant, and looks every character up in the static numberWords map.
 * Within a group each nonzero digit gets its place word for thousand, hundred or ten, and each
 * nonzero group ends with its scale word. The notJustZeros flag carries across digits and groups,
 * so a skipped run of zeros writes one zero character. A nonzero decimals count spells the
 * fraction digit by digit after the point word, and any throwable yields "Error".
 */
package com.inet.report.i18n;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Provides Traditional Chinese localization for words.
 */
public class FormulaLang_zh_TW extends FormulaLang implements Serializable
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
            // with the numerator; decimals 2 gives "xx", "100" and 100.0.
            String decimalBase = "x";
            String decimalDivisor = "10";
            double lastFraction = 10d;

            long left;
            if( decimals == 0 )
            {
                // Rounded half up before the sign is dropped, so 2.5 gives 3.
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

                // With decimals the integer part is truncated and the rest is scaled: 12.25 with
                // decimals 2 gives round(100 * 0.25) = 25.
                left = Math.abs( (long)number );
                double fraction = Math.abs( number ) - left;
                if( fraction > 0 )
                {
                    fraction = Math.round( lastFraction * fraction );
                    // A count such as 100 for 7.999 with decimals 2 carries into left and leaves
                    // the placeholders, which are later spelled as zeros.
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
            // Set while zeros have been skipped since the last written digit, so the next nonzero
            // digit writes one zero character first.
            boolean notJustZeros = false;

            if( left == 0 ) // 0
            {
                result.append( numberWords.get( "0" ) + space );
            }
            else if( left <= 40 && numberWords.containsKey( full ) )
            {
                // Given the map's keys, only 1 to 10 take this single lookup; 11 to 40 go through
                // the group loop.
                result.append( numberWords.get( full ) + space );
            }
            else
            {
                int l = full.length();
                // Groups are four digits because the scales step by 10000: 10500 gives div 1 and
                // mod 1, so its groups are "1" and "0500".
                int div = l / 4;
                int mod = l % 4;
                for( int i = div; i >= 0; i-- )
                {
                    String numText = "";
                    // When there is no partial group, the first full group is taken: 12345678
                    // starts at i 1 with mod 4.
                    if( mod == 0 )
                    {
                        i--;
                        mod = 4;
                    }
                    if( i > 0 )
                    {
                        // The scale key is "10000" plus i - 1 more "0000": 萬 at i 1, 億 at i 2 and
                        // 兆 at i 3.
                        StringBuilder numType = new StringBuilder( "10000" );
                        for( int i2 = 1; i2 < i; i2++ )
                        {
                            numType.append( "0000" );
                        }
                        numText = numberWords.get( numType.toString() ) + space;
                    }
                    String subStr = full.substring( l - 4 * i - mod, l - 4 * i );
                    int blockValue = new Integer( subStr ).intValue();
                    // An all-zero group writes nothing, not even its scale word, but sets the
                    // flag, so 100000001 yields 壹億零壹.
                    if( blockValue == 0 )
                    {
                        notJustZeros = true;
                        continue;
                    }

                    boolean isTeen = false;
                    for( int i2 = mod; i2 > 0; i2-- )
                    {
                        //go through all four digits
                        String single = subStr.substring( mod - i2, mod - i2 + 1 );
                        if( !single.equals( "0" ) )
                        {
                            // This writes the single zero for a skipped run, so 10500 yields
                            // 壹萬零伍佰.
                            if( notJustZeros )
                            {
                                result.append( numberWords.get( "0" ) );
                            }
                            // A tens digit of 1 is written as ten alone only when the whole number
                            // is 11 to 19, giving 拾伍 for 15. Elsewhere the one is kept, so 1015
                            // gives 壹仟零壹拾伍.
                            if( i2 == 2 && single.charAt( 0 ) == '1' && left < 20 )
                            {
                                single += "0"; // a leading one in the tens place is written as ten alone
                            }
                            result.append( numberWords.get( single ) + space ); // normal digit
                            String postfix = "";
                            // The place word depends only on the position i2: 4 is thousand, 3 is
                            // hundred, 2 is ten, and units get none.
                            switch( i2 )
                            {
                                case 3 : //for first digit ( ...00)
                                    postfix = (String)numberWords.get( "100" );
                                    break;
                                case 4 : //for first digit (1000...)
                                    postfix = (String)numberWords.get( "1000" );
                                    break;
                                case 2 : // -> for second digit (... 10) in case the number is 20 or more
                                    if( isTeen )
                                    {
                                        isTeen = false;
                                        if( blockValue == 10 )
                                        {
                                            i2 = 0;
                                        }
                                        break;
                                    }
                                    // From 20 up, a tens digit is followed by the ten word, so 25
                                    // is 貳拾伍. Below 20 the ten was already written through key
                                    // "10".
                                    if( left >= 20 )
                                    { //20 or more
                                        postfix = (String)numberWords.get( "10" );
                                    }
                                    break;
                            }
                            result.append( postfix + space );
                            notJustZeros = false;
                        }
                        else if( i2 == 1 )
                        {//last is zero -> remove
                            // A zero units digit clears the flag, so 1200 ends after the hundred
                            // with no zero character.
                            notJustZeros = false;
                        }
                        else
                        {
                            notJustZeros = true;
                        }
                    }
                    // mod is reset because every group after the leading one has four digits.
                    result.append( space + numText );
                    mod = 4;
                }
            }

            // only when decimals exist.
            if( decimals != 0 )
            {
                result.append( numberWords.get( "and" ) + " " );
                String decimalResult;
                // Placeholders mean there was no fractional remainder or there was a carry, so the
                // padding below spells every decimal as zero; 3.0 with decimals 2 yields 參 點 零零.
                if( decimalBase.startsWith( "x" ) )
                {
                    decimalResult = "";
                }
                else
                {
                    // The numerator is turned back into a fraction and its digits after "0." are
                    // kept: numerator 5 with decimals 2 gives 0.05, then "05". toPlainString
                    // avoids exponent notation.
                    double divisor = new Double( decimalBase ) / lastFraction;
                    decimalResult = BigDecimal.valueOf( divisor ).toPlainString();
                    decimalResult = decimalResult.substring( 2, decimalResult.length() ); // this removes the 0. from the beginning
                }
                int l2 = decimalResult.length();
                // Zeros dropped at the end are restored: numerator 50 gives 0.5, then "5", then
                // "50".
                if( decimals - l2 > 0 )
                {
                    int decimalsLacking = decimals - l2;
                    for( int i = 0; i < decimalsLacking; i++ )
                    {
                        decimalResult += "0";
                    }
                }
                // Each decimal digit is looked up on its own, so 12.25 with decimals 2 yields 拾貳 點
                // 貳伍.
                for( int i = 0; i < decimals; i++ )
                {
                    String single = decimalResult.substring( i, i + 1 );
                    result.append( numberWords.get( single ) );
                }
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
     * Static lookup from digit strings, ten, hundred, thousand and the 10000-based scale keys to
     * characters, plus minus, and and gap. It is filled once in the static block below.
     */
    private final static HashMap numberWords;

    static
    {
        numberWords = new HashMap();
        numberWords.put( "minus", "負" );
        numberWords.put( "and", " 點" );
        numberWords.put( "gap", "" );
        numberWords.put( "bind", "" );

        numberWords.put( "0", "零" );
        numberWords.put( "1", "壹" );
        numberWords.put( "2", "貳" );
        numberWords.put( "3", "參" );
        numberWords.put( "4", "肆" );
        numberWords.put( "5", "伍" );
        numberWords.put( "6", "陸" );
        numberWords.put( "7", "柒" );
        numberWords.put( "8", "捌" );
        numberWords.put( "9", "玖" );
        numberWords.put( "10", "拾" );
        numberWords.put( "100", "佰" );
        numberWords.put( "1000", "仟" );
        numberWords.put( "10000", "萬" );
        numberWords.put( "100000000", "億" );
        numberWords.put( "1000000000000", "兆" );
    }
}
