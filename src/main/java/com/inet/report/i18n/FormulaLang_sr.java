/*
 * Spells a number out in words by looking up every piece in the static WORDS table, which the
 * static block fills once at class load and toWords only reads. toWords first splits the value
 * into a whole part and a fraction, then walks the whole part's decimal digits in groups of three
 * from the highest group down. For each group it writes hundreds, tens and units words and picks a
 * scale word whose key suffix depends on the group's last two digits. When dec is not zero, the
 * fraction is appended as digits over a power of ten. The first letter is upper-cased unless the
 * text holds the minus word, and any exception returns a fixed error text instead.
 */
package com.inet.report.i18n;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Overrides only toWords from FormulaLang, and keeps all the words it needs in WORDS.
 */
public class FormulaLang_sr extends FormulaLang
{
    /**
     * Map all official words in this language.
     */
    private static final HashMap<String,String> WORDS = new HashMap<String,String>();

    /**
     * Keys are plain digit strings for numbers, digit plus "00" for hundreds, and "1000" followed
     * by zero or more "000" for scale words. Suffix "_a" or "_e" marks the variant of 1 or 2 used
     * before some scale words. Scale suffix "_2" is for groups ending in 2 to 4 outside the teens,
     * "_2M" for most other endings, and no suffix for endings in 1 other than 11.
     */
    static
    {
        WORDS.put( "minus", "\u043c\u0438\u043d\u0443\u0441" ); // "minus"
        WORDS.put( "and", "\u0438" ); // "and";
        // The "gap" entry is read into g and separates words; the "bind" entry is read into b and
        // goes between a tens word and a non-zero units word.
        WORDS.put( "gap", " " );
        WORDS.put( "bind", "\u0438 " ); // "and "
        WORDS.put( "0", "\u043d\u0443\u043b\u0430" ); // "zero",
        WORDS.put( "1", "\u0458\u0435\u0434\u0430\u043d" ); // "one",
        WORDS.put( "1_a", "\u0458\u0435\u0434\u043d\u0430" ); // one
        WORDS.put( "2", "\u0434\u0432\u0430" ); // "two",
        WORDS.put( "2_e", "\u0434\u0432\u0435" ); // two
        WORDS.put( "3", "\u0442\u0440\u0438" ); // "three",
        WORDS.put( "4", "\u0447\u0435\u0442\u0438\u0440\u0438" ); // "four",
        WORDS.put( "5", "\u043f\u0435\u0442" ); // "five",
        WORDS.put( "6", "\u0448\u0435\u0441\u0442" ); // "six",
        WORDS.put( "7", "\u0441\u0435\u0434\u0430\u043c" ); // "seven",
        WORDS.put( "8", "\u043e\u0441\u0430\u043c" ); // "eight",
        WORDS.put( "9", "\u0434\u0435\u0432\u0435\u0442" ); // "nine",
        WORDS.put( "10", "\u0434\u0435\u0441\u0435\u0442" ); // "ten",
        WORDS.put( "11", "\u0458\u0435\u0434\u0430\u043d\u0430\u0435\u0441\u0442" ); // "eleven",
        WORDS.put( "12", "\u0434\u0432\u0430\u043d\u0430\u0435\u0441\u0442" ); // "twelve",
        WORDS.put( "13", "\u0442\u0440\u0438\u043d\u0430\u0435\u0441\u0442" ); // "thirteen",
        WORDS.put( "14", "\u0447\u0435\u0442\u0440\u043d\u0430\u0435\u0441\u0442" ); // "fourteen",
        WORDS.put( "15", "\u043f\u0435\u0442\u043d\u0430\u0435\u0441\u0442" ); // "fifteen",
        WORDS.put( "16", "\u0448\u0435\u0441\u043d\u0430\u0435\u0441\u0442" ); // "sixteen",
        WORDS.put( "17", "\u0441\u0435\u0434\u0430\u043c\u043d\u0430\u0435\u0441\u0442" ); // "seventeen",
        WORDS.put( "18", "\u043e\u0441\u0430\u043c\u043d\u0430\u0435\u0441\u0442" ); // "eighteen",
        WORDS.put( "19", "\u0434\u0435\u0432\u0435\u0442\u043d\u0430\u0435\u0441\u0442" ); // "nineteen",
        WORDS.put( "20", "\u0434\u0432\u0430\u0434\u0435\u0441\u0435\u0442" ); // "twenty",
        WORDS.put( "30", "\u0442\u0440\u0438\u0434\u0435\u0441\u0435\u0442" ); // "thirty",
        WORDS.put( "40", "\u0447\u0435\u0442\u0440\u0434\u0435\u0441\u0435\u0442" ); // "forty",
        WORDS.put( "50", "\u043f\u0435\u0434\u0435\u0441\u0435\u0442" ); // "fifty",
        WORDS.put( "60", "\u0448\u0435\u0437\u0434\u0435\u0441\u0435\u0442" ); // "sixty",
        WORDS.put( "70", "\u0441\u0435\u0434\u0430\u043c\u0434\u0435\u0441\u0435\u0442" ); // "seventy",
        WORDS.put( "80", "\u043e\u0441\u0430\u043c\u0434\u0435\u0441\u0435\u0442" ); // "eighty",
        WORDS.put( "90", "\u0434\u0435\u0432\u0435\u0434\u0435\u0441\u0435\u0442" ); // "ninety",
        WORDS.put( "100", "\u0441\u0442\u043e" ); // hundred
        WORDS.put( "200", "\u0434\u0432\u0435\u0441\u0442\u0430" ); // two hundred
        WORDS.put( "300", "\u0442\u0440\u0438\u0441\u0442\u0430" ); // three hundred
        WORDS.put( "400", "\u0447\u0435\u0442\u0438\u0440\u0438\u0441\u0442\u043e" ); // four hundred
        WORDS.put( "500", "\u043f\u0435\u0442\u0441\u0442\u043e" ); // five hundred
        WORDS.put( "600", "\u0448\u0435\u0441\u0442\u0441\u0442\u043e" ); // six hundred
        WORDS.put( "700", "\u0441\u0435\u0434\u0430\u043c\u0441\u0442\u043e" ); // seven hundred
        WORDS.put( "800", "\u043e\u0441\u0430\u043c\u0441\u0442\u043e" ); // eight hundred
        WORDS.put( "900", "\u0434\u0435\u0432\u0435\u0442\u0441\u0442\u043e" ); // nine hundred
        // The entries under 1000, 1000_G and 1000_2M hold the same escape sequence, which matters
        // for the startsWith test near the end of toWords.
        WORDS.put( "1000", "\u0445\u0438\u0459\u0430\u0434\u0430" ); // "thousand",
        WORDS.put( "1000_2", "\u0445\u0438\u0459\u0430\u0434\u0435" ); // thousand
        WORDS.put( "1000_2M", "\u0445\u0438\u0459\u0430\u0434\u0430" ); // thousands
        WORDS.put( "1000_G", "\u0445\u0438\u0459\u0430\u0434\u0430" ); // thousands
        WORDS.put( "2000", "\u0434\u0432\u0435 \u0445\u0438\u0459\u0430\u0434\u0435" ); // two thousand
        WORDS.put( "5000", "\u043f\u0435\u0442 \u0445\u0438\u0459\u0430\u0434\u0430" ); // five thousand
        WORDS.put( "1000000", "\u043c\u0438\u043b\u0438\u043e\u043d" ); // "million",
        WORDS.put( "1000000_2", "\u043c\u0438\u043b\u0438\u043e\u043d\u0430" ); // million
        WORDS.put( "1000000_2M", "\u043c\u0438\u043b\u0438\u043e\u043d\u0430" ); // millions
        WORDS.put( "1000000000", "\u043c\u0438\u043b\u0438\u0458\u0430\u0440\u0434\u0430" ); // "billion",
        WORDS.put( "1000000000_2", "\u043c\u0438\u043b\u0438\u0458\u0430\u0440\u0434\u0435" ); // billion
        WORDS.put( "1000000000_2M", "\u043c\u0438\u043b\u0438\u0458\u0430\u0440\u0434\u0438" ); // billions
        WORDS.put( "1000000000000", "\u0431\u0438\u043b\u0438\u043e\u043d" ); // trillion
        WORDS.put( "1000000000000_2", "\u0431\u0438\u043b\u0438\u043e\u043d\u0430" ); // trillion
        WORDS.put( "1000000000000_2M", "\u0431\u0438\u043b\u0438\u043e\u043d\u0430" ); // trillions
        WORDS.put( "1000000000000000", "\u043a\u0432\u0430\u0434\u0440\u0438\u043b\u0438\u043e\u043d" ); // quadrillion
        WORDS.put( "1000000000000000_2", "\u043a\u0432\u0430\u0434\u0440\u0438\u043b\u0438\u043e\u043d\u0430" ); // quadrillion
        WORDS.put( "1000000000000000_2M", "\u043a\u0432\u0430\u0434\u0440\u0438\u043b\u0438\u043e\u043d\u0430" ); // quadrillions
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object toWords( Object value, Object dec )
    {
        try
        {
            // A dec or value that is not a Number, or is null, throws here and ends in the catch
            // block.
            int decimal = ( (Number)dec ).intValue();
            String fNumerator = "";
            String fDenominator = "";
            long number;
            double doubleValue = ( (Number)value ).doubleValue();
            // The defaults give one decimal place: numerator placeholder "x", denominator "10" and
            // scale factor 10. The loop below adds one place per extra decimal, so decimal 3 gives
            // "xxx", "1000" and 1000.
            fNumerator = "x";
            fDenominator = "10";
            double fAddKor = 10;

            if( decimal == 0 )
            {
                // With no decimals the value is rounded to the nearest whole number and the sign
                // is dropped, since the minus word is added later from doubleValue; 7.6 becomes 8.
                number = Math.abs( Math.round( doubleValue ) );
            }
            else
            {
                for( int i = 1; i < decimal; i++ )
                {
                    fDenominator = fDenominator + "0";
                    fNumerator = fNumerator + "x";
                    fAddKor *= 10;
                }
                // The cast truncates toward zero, so the remainder below is the fractional part:
                // 12.34 gives number 12 and about 0.34.
                number = Math.abs( (long)doubleValue );

                double dDecNumber = Math.abs( doubleValue ) - number;
                if( value instanceof BigDecimal )
                {
                    // For a BigDecimal the remainder is taken by exact subtraction of its long
                    // part rather than from the double.
                    dDecNumber = Math.abs( ( ( (BigDecimal)value ).subtract( new BigDecimal( ( (BigDecimal)value ).longValue() ) ) ).doubleValue() );
                }
                if( dDecNumber > 0 )
                {
                    // The remainder is scaled and rounded to the requested places. If it rounds up
                    // to a whole one, as 2.996 with dec 2 gives 300 and 300 / 100 = 1, the carry
                    // goes into number and the numerator becomes the denominator without its
                    // leading 1, here "00".
                    double fNum = Math.round( fAddKor * dDecNumber );
                    if( fNum / fAddKor >= 1 )
                    {
                        number++;
                        fNumerator = fDenominator.substring( 1 );
                    }
                    else
                    {
                        // The numerator is the plain integer, so 12.05 with dec 2 yields "5" over
                        // "100".
                        fNumerator = new Integer( (int)fNum ).toString();
                    }
                }
                else if( value instanceof Double && decimal > 0 )
                {
                    // A Double with no fraction gets one "0" per place, such as "00". Other types
                    // with no fraction, such as an Integer, keep the "x" placeholders.
                    fNumerator = "";
                    for( int i = 0; i < decimal; i++ )
                        fNumerator = fNumerator + "0";
                }
            }
            // For a Long the digits come from its own absolute value instead of the double-derived
            // number; number is still used for the zero test.
            String strValue = new Long( number ).toString();
            if( value instanceof Long )
                strValue = new Long( Math.abs( ( (Long)value ).longValue() ) ).toString();

            StringBuilder strRet = new StringBuilder();

            // The sign comes from the double, so -0.4 with dec 0 rounds to zero yet still starts
            // with the minus word.
            if( doubleValue < 0 )
            {
                strRet.append( WORDS.get( "minus" ) + " " );
            }
            String g = WORDS.get( "gap" );
            String b = WORDS.get( "bind" );

            if( number == 0 )
            {
                strRet.append( WORDS.get( "0" ) + g );
            }
            else
            {
                // Splitting example: 1234567 has length 7, so iNumMod3 is 1 and iNum3 is 2. The
                // groups are "1" at ix 2, "234" at ix 1 and "567" at ix 0.
                int strValLen = strValue.length();
                int iNumMod3 = strValLen % 3;
                int iNum3 = strValLen / 3;
                for( int ix = iNum3; ix >= 0; ix-- )
                {
                    String sOzn = "";
                    // When the length is a multiple of three the leading group is a full three
                    // digits: 123456 starts at ix 2, drops to 1 here, and reads "123".
                    if( iNumMod3 == 0 )
                    {
                        ix--;
                        iNumMod3 = 3;
                    }
                    // The group ends 3*ix digits from the right and is iNumMod3 digits long.
                    String sTroCifre = strValue.substring( ( strValLen - 3 * ix ) - iNumMod3, strValLen - 3 * ix );
                    // The scale key grows by "000" per level: ix 1 gives "1000" and ix 2 gives
                    // "1000000".
                    if( ix > 0 )
                    {
                        StringBuilder sbKey = new StringBuilder( "1000" );
                        for( int iOp = 1; iOp < ix; iOp++ )
                            sbKey.append( "000" );
                        String key = sbKey.toString();
                        // Suffix examples from the group's last two digits: 21 keeps the bare key,
                        // 11 gets _2M, and 22, 3 or 104 get _2. Endings 12 to 14 get _2M, and 5,
                        // 10 or 100 also get _2M.
                        if( sTroCifre.endsWith( "1" ) )
                        {
                            if( sTroCifre.length() >= 2 && sTroCifre.charAt( sTroCifre.length() - 2 ) == '1' )
                            {
                                key = key + "_2M";
                            }
                        }
                        else
                        {
                            if( sTroCifre.endsWith( "2" ) || sTroCifre.endsWith( "3" ) || sTroCifre.endsWith( "4" ) )
                            {
                                if( sTroCifre.length() >= 2 && sTroCifre.charAt( sTroCifre.length() - 2 ) == '1' )
                                {
                                    key = key + "_2M";
                                }
                                else
                                {
                                    key = key + "_2";
                                }
                            }
                            else
                            {
                                key = key + "_2M";
                            }
                        }
                        // The scale word is built even for an all-zero group, but it is only
                        // appended when the group is non-zero, so 1000000 writes no thousands
                        // word.
                        sOzn = WORDS.get( key ) + g;
                    }
                    int iTroCifre = new Integer( sTroCifre ).intValue();
                    if( iTroCifre != 0 )
                    {
                        // ksSt counts the digits still to read: 3 is hundreds, 2 is tens and 1 is
                        // units. The leading group may start at 2 or 1.
                        for( int ksSt = iNumMod3; ksSt > 0; ksSt-- )
                        {
                            String key = sTroCifre.substring( iNumMod3 - ksSt, iNumMod3 - ksSt + 1 );
                            // A non-zero hundreds digit d is looked up under d + "00"; a zero is
                            // skipped.
                            if( ksSt > 2 )
                            {
                                if( !key.equals( "0" ) )
                                {
                                    String key100 = WORDS.get( "100" );
                                    strRet.append( WORDS.get( key + "00" ) );
                                    strRet.append( g );
                                }
                                continue;
                            }
                            if( key.equals( "0" ) == false )
                            {
                                if( strRet.length() > 0 && strRet.toString().equals( WORDS.get( "minus" ) ) == false && strRet.toString().trim().endsWith( b ) == false );
                            }
                            // A tens digit of 1 takes both remaining digits as one key, "10" to
                            // "19", so the units step is skipped by the break.
                            if( ksSt == 2 && key.equals( "1" ) )
                            {
                                key = sTroCifre.substring( iNumMod3 - ksSt );
                                strRet.append( WORDS.get( key ) + g );
                                break;
                            }
                            // A tens digit of 2 to 9 becomes a round-tens key such as "40".
                            if( ksSt == 2 && key.charAt( 0 ) >= '2' )
                            {
                                key = key + "0";
                            }
                            if( key.equals( "0" ) == false )
                            {
                                // Handles only the leading digit of a four-digit number. A 1
                                // writes no digit word and uses 1000_G, or 1000 once the minus
                                // word is present. A 2 writes the "2_e" form with 1000_2, a 3 or 4
                                // writes the plain digit with 1000_2, and 5 to 9 write the digit
                                // with 1000_2M. The continue ends this one-digit group.
                                if( strValLen == 4 && ix == 1 )
                                {
                                    if( strValue.startsWith( "1" ) )
                                    {
                                        if( strRet.indexOf( WORDS.get( "minus" ) ) == -1 )
                                        {
                                            sOzn = WORDS.get( "1000_G" ) + g;
                                        }
                                        else
                                        {
                                            sOzn = WORDS.get( "1000" ) + g;
                                        }

                                    }
                                    else if( strValue.startsWith( "2" ) )
                                    {
                                        strRet.append( WORDS.get( "2_e" ) );
                                        sOzn = WORDS.get( "1000_2" ) + g;
                                    }
                                    else if( strValue.startsWith( "3" ) || strValue.startsWith( "4" ) )
                                    {
                                        strRet.append( WORDS.get( key ) );
                                        sOzn = WORDS.get( "1000_2" ) + g;
                                    }
                                    else
                                    {
                                        strRet.append( WORDS.get( key ) + g );
                                        sOzn = WORDS.get( "1000_2M" ) + g;
                                    }
                                    continue;
                                }
                                // In the thousands group a units 1 uses the "1_a" form: 21000
                                // gives the "20" word, the bind, then "1_a", then the thousand
                                // word.
                                if( ix == 1 && sTroCifre.endsWith( "1" ) )
                                {
                                    if( ksSt == 1 && sTroCifre.length() >= 2 && sTroCifre.charAt( sTroCifre.length() - 2 ) != '1' )
                                    {
                                        strRet.append( WORDS.get( key + "_a" ) + g );
                                    }
                                    else
                                    {
                                        strRet.append( WORDS.get( key ) + g );
                                    }
                                }
                                else if( ix == 1 && sTroCifre.endsWith( "2" ) )
                                {
                                    // A units 2 in the thousands group uses "2_e" without a
                                    // trailing gap, because the gap prefixed to the scale word
                                    // follows.
                                    if( ksSt == 1 )
                                    {
                                        strRet.append( WORDS.get( key + "_e" ) );
                                    }
                                    else
                                    {
                                        strRet.append( WORDS.get( key ) + g );
                                    }
                                }
                                else if( ix == 3 && ksSt == 1 )
                                {
                                    if( sTroCifre.endsWith( "1" ) )
                                    {
                                        strRet.append( WORDS.get( key + "_a" ) );
                                    }
                                    else if( sTroCifre.endsWith( "2" ) )
                                    {
                                        strRet.append( WORDS.get( key + "_e" ) );
                                    }
                                    else
                                    {
                                        strRet.append( WORDS.get( key ) );
                                    }
                                }
                                else
                                {
                                    strRet.append( WORDS.get( key ) + g );
                                }
                                // The bind goes between a round tens word and a non-zero units
                                // digit: 45 writes the "40" word, the bind, then "5".
                                if( ksSt == 2 && key.charAt( 0 ) >= '2' && sTroCifre.endsWith( "0" ) == false )
                                {
                                    strRet.append( b );
                                }
                            }
                        }
                        // Because 1000, 1000_G and 1000_2M share one text, any of them is appended
                        // as is. Other scale words, and the empty sOzn of the last group, get a
                        // gap in front.
                        if( sOzn.startsWith( WORDS.get( "1000_G" ) ) )
                        {
                            strRet.append( sOzn );
                        }
                        else
                        {
                            strRet.append( g + sOzn );
                        }
                        // Every group after the leading one is three digits long. The leading
                        // group always has a non-zero first digit, so this reset always runs on
                        // it.
                        iNumMod3 = 3;
                    }
                }
            }

            // The fraction is appended as the "and" word followed by numerator " / " denominator,
            // for example 12.34 with dec 2 ends in "34 / 100".
            if( decimal != 0 )
            {
                strRet.append( WORDS.get( "and" ) + " " + fNumerator + " / " + fDenominator );
            }

            char[] bRet;
            int location = 0;
            // If the minus word occurs anywhere, location becomes non-zero and no letter is
            // upper-cased, so negative results stay all lower case.
            if( strRet.indexOf( WORDS.get( "minus" ) ) != -1 )
                location = WORDS.get( "minus" ).length() + 1;
            if( location == 0 ) // uppercase just on normal result without minus
            {
                // strRet is never empty here, because at least the zero word or a digit word was
                // written, so charAt(0) has a character to change.
                bRet = new char[] { strRet.charAt( location ) };
                strRet.setCharAt( location, ( new String( bRet ).toUpperCase().toCharArray()[0] ) );
            }

            return strRet.toString();

        }
        catch( Throwable ex )
        {
            // Any Throwable, including a ClassCastException for a non-Number argument or a
            // NullPointerException for null, returns this fixed text.
            return "Error ToWords_sr";
        }
    }
}
