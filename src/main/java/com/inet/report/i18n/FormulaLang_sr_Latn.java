/*
 * Writes a number out in Latin-script words from the static WORDS table, which is filled once at
 * class load. toWords separates the whole part from a fraction of dec places, then reads the whole
 * part in three-digit groups from the top. For each group it writes hundreds, tens and units words
 * and then a scale word, such as hiljada, hiljade or miliona, chosen by the group's final digits.
 * A fraction is appended as "i", digits, " / ", and a power of ten. The result is capitalized when
 * there is no minus, and a fixed error text replaces any exception.
 */
package com.inet.report.i18n;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * All language data sits in WORDS; toWords is the only method overridden from FormulaLang.
 */
public class FormulaLang_sr_Latn extends FormulaLang
{
    /**
     * Map all official words in this language.
     */
    private static final HashMap<String,String> WORDS = new HashMap<String,String>();

    /**
     * Scale keys are "1000" plus zero or more "000", with "_2" for endings 2 to 4 outside the
     * teens, "_2M" for other plural endings, and no suffix for endings in 1 other than 11. The
     * "_a" and "_e" keys give jedna and dve.
     */
    static
    {
        WORDS.put( "minus", "minus" );
        WORDS.put( "and", "i" ); // "and";
        WORDS.put( "gap", " " );
        // toWords reads this into b and places it between a round tens word and its units word, so
        // 25 reads "dvadeset i pet".
        WORDS.put( "bind", "i " ); // "and "
        WORDS.put( "0", "nula" ); // "zero",
        WORDS.put( "1", "jedan" ); // "one",
        WORDS.put( "1_a", "jedna" ); // one
        WORDS.put( "2", "dva" ); // "two",
        WORDS.put( "2_e", "dve" ); // two
        WORDS.put( "3", "tri" ); // "three",
        WORDS.put( "4", "\u010detiri" ); // "four",
        WORDS.put( "5", "pet" ); // "five",
        WORDS.put( "6", "\u0161est" ); // "six",
        WORDS.put( "7", "sedam" ); // "seven",
        WORDS.put( "8", "osam" ); // "eight",
        WORDS.put( "9", "devet" ); // "nine",
        WORDS.put( "10", "deset" ); // "ten",
        WORDS.put( "11", "jedanaest" ); // "eleven",
        WORDS.put( "12", "dvanaest" ); // "twelve",
        WORDS.put( "13", "trinaest" ); // "thirteen",
        WORDS.put( "14", "\u010detrnaest" ); // "fourteen",
        WORDS.put( "15", "petnaest" ); // "fifteen",
        WORDS.put( "16", "\u0161esnaest" ); // "sixteen",
        WORDS.put( "17", "sedamnaest" ); // "seventeen",
        WORDS.put( "18", "osamnaest" ); // "eighteen",
        WORDS.put( "19", "devetnaest" ); // "nineteen",
        WORDS.put( "20", "dvadeset" ); // "twenty",
        WORDS.put( "30", "trideset" ); // "thirty",
        WORDS.put( "40", "\u010detrdeset" ); // "forty",
        WORDS.put( "50", "pedeset" ); // "fifty",
        WORDS.put( "60", "\u0161ezdeset" ); // "sixty",
        WORDS.put( "70", "sedamdeset" ); // "seventy",
        WORDS.put( "80", "osamdeset" ); // "eighty",
        WORDS.put( "90", "devedeset" ); // "ninety",
        WORDS.put( "100", "sto" ); // hundred
        WORDS.put( "200", "dvesta" ); // two hundred
        WORDS.put( "300", "trista" ); // three hundred
        WORDS.put( "400", "\u010detiristo" ); // four hundred
        WORDS.put( "500", "petsto" ); // five hundred
        WORDS.put( "600", "\u0161eststo" ); // six hundred
        WORDS.put( "700", "sedamsto" ); // seven hundred
        WORDS.put( "800", "osamsto" ); // eight hundred
        WORDS.put( "900", "devetsto" ); // nine hundred
        // "1000", "1000_G" and "1000_2M" all read hiljada, which the final startsWith test in
        // toWords depends on.
        WORDS.put( "1000", "hiljada" ); // "thousand",
        WORDS.put( "1000_2", "hiljade" ); // thousand
        WORDS.put( "1000_2M", "hiljada" ); // thousands
        WORDS.put( "1000_G", "hiljada" ); // thousands
        WORDS.put( "2000", "dve hiljade" ); // two thousand
        WORDS.put( "5000", "pet hiljada" ); // five thousand
        WORDS.put( "1000000", "milion" ); // "million",
        WORDS.put( "1000000_2", "miliona" ); // million
        WORDS.put( "1000000_2M", "miliona" ); // millions
        WORDS.put( "1000000000", "milijarda" ); // "billion",
        WORDS.put( "1000000000_2", "milijarde" ); // billion
        WORDS.put( "1000000000_2M", "milijardi" ); // billions
        WORDS.put( "1000000000000", "bilion" ); // trillion
        WORDS.put( "1000000000000_2", "biliona" ); // trillion
        WORDS.put( "1000000000000_2M", "biliona" ); // trillions
        WORDS.put( "1000000000000000", "kvadrilion" ); // quadrillion
        WORDS.put( "1000000000000000_2", "kvadriliona" ); // quadrillion
        WORDS.put( "1000000000000000_2M", "kvadriliona" ); // quadrillions
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object toWords( Object value, Object dec )
    {
        try
        {
            // Throws for a null or non-Number dec, which the catch below turns into the error
            // text.
            int decimal = ( (Number)dec ).intValue();
            String fNumerator = "";
            String fDenominator = "";
            long number;
            double doubleValue = ( (Number)value ).doubleValue();
            // Starting values for one decimal place; each further place appends "x" to the
            // numerator, "0" to the denominator and multiplies fAddKor by 10.
            fNumerator = "x";
            fDenominator = "10";
            double fAddKor = 10;

            if( decimal == 0 )
            {
                // Without decimals the value is rounded and made positive; 4.5 becomes 5, and the
                // sign is still taken later from doubleValue.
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
                // Truncates toward zero, so 3.75 gives 3 and a remainder of 0.75.
                number = Math.abs( (long)doubleValue );

                double dDecNumber = Math.abs( doubleValue ) - number;
                if( value instanceof BigDecimal )
                {
                    // For a BigDecimal the remainder is recomputed exactly from the value minus
                    // its long part.
                    dDecNumber = Math.abs( ( ( (BigDecimal)value ).subtract( new BigDecimal( ( (BigDecimal)value ).longValue() ) ) ).doubleValue() );
                }
                if( dDecNumber > 0 )
                {
                    // Rounding can carry: 0.999 with dec 2 scales to 100, so number becomes 1 and
                    // the numerator becomes "00".
                    double fNum = Math.round( fAddKor * dDecNumber );
                    if( fNum / fAddKor >= 1 )
                    {
                        number++;
                        fNumerator = fDenominator.substring( 1 );
                    }
                    else
                    {
                        // The numerator keeps no leading zeros: 3.07 with dec 2 gives "7 / 100".
                        fNumerator = new Integer( (int)fNum ).toString();
                    }
                }
                else if( value instanceof Double && decimal > 0 )
                {
                    // A whole-valued Double shows zeros, as in "0 / 10" for dec 1. Whole values of
                    // other types keep the "x" placeholders.
                    fNumerator = "";
                    for( int i = 0; i < decimal; i++ )
                        fNumerator = fNumerator + "0";
                }
            }
            String strValue = new Long( number ).toString();
            // For a Long the digits are taken from its own absolute value instead of the rounded
            // double.
            if( value instanceof Long )
                strValue = new Long( Math.abs( ( (Long)value ).longValue() ) ).toString();

            StringBuilder strRet = new StringBuilder();

            // The minus word comes from the double's sign, not from number.
            if( doubleValue < 0 )
            {
                strRet.append( WORDS.get( "minus" ) + " " );
            }
            String g = WORDS.get( "gap" );
            String b = WORDS.get( "bind" );

            // Zero writes only "nula".
            if( number == 0 )
            {
                strRet.append( WORDS.get( "0" ) + g );
            }
            else
            {
                int strValLen = strValue.length();
                // Groups: 21000 has length 5, giving a two-digit leading group "21" at ix 1 and
                // then "000" at ix 0.
                int iNumMod3 = strValLen % 3;
                int iNum3 = strValLen / 3;
                for( int ix = iNum3; ix >= 0; ix-- )
                {
                    String sOzn = "";
                    // A length that is a multiple of three drops ix by one so the leading group
                    // holds three digits.
                    if( iNumMod3 == 0 )
                    {
                        ix--;
                        iNumMod3 = 3;
                    }
                    String sTroCifre = strValue.substring( ( strValLen - 3 * ix ) - iNumMod3, strValLen - 3 * ix );
                    if( ix > 0 )
                    {
                        StringBuilder sbKey = new StringBuilder( "1000" );
                        for( int iOp = 1; iOp < ix; iOp++ )
                            sbKey.append( "000" );
                        String key = sbKey.toString();
                        // Suffix choice from the group's last two digits: 21 gives bare "1000", 3
                        // gives "1000000_2" (miliona), and 12 or 15 gives "_2M".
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
                        // sOzn is only appended when the group is non-zero, so an all-zero group
                        // such as the "000" in 21000 writes nothing.
                        sOzn = WORDS.get( key ) + g;
                    }
                    int iTroCifre = new Integer( sTroCifre ).intValue();
                    if( iTroCifre != 0 )
                    {
                        for( int ksSt = iNumMod3; ksSt > 0; ksSt-- )
                        {
                            String key = sTroCifre.substring( iNumMod3 - ksSt, iNumMod3 - ksSt + 1 );
                            if( ksSt > 2 )
                            {
                                // Hundreds use digit + "00", such as "500" for petsto; a zero
                                // hundreds digit writes nothing.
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
                            // A teen takes both digits as one key, for example "12" for dvanaest,
                            // and skips the units digit.
                            if( ksSt == 2 && key.equals( "1" ) )
                            {
                                key = sTroCifre.substring( iNumMod3 - ksSt );
                                strRet.append( WORDS.get( key ) + g );
                                break;
                            }
                            if( ksSt == 2 && key.charAt( 0 ) >= '2' )
                            {
                                key = key + "0";
                            }
                            if( key.equals( "0" ) == false )
                            {
                                // Leading digit of a four-digit number: 1500 starts "hiljada
                                // petsto", 2000 gives "dve hiljade", 3000 gives "tri hiljade", and
                                // 5000 gives "pet hiljada".
                                if( strValLen == 4 && ix == 1 )
                                {
                                    if( strValue.startsWith( "1" ) )
                                    {
                                        // Once the minus word is in strRet, the "1000" entry is
                                        // used instead of "1000_G"; both read hiljada.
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
                                // In the thousands group a final 1 takes jedna: 21000 gives
                                // "dvadeset i jedna hiljada".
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
                                    // A final 2 in the thousands group gives dve with no trailing
                                    // gap, because the gap before the scale word follows.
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
                                if( ksSt == 2 && key.charAt( 0 ) >= '2' && sTroCifre.endsWith( "0" ) == false )
                                {
                                    strRet.append( b );
                                }
                            }
                        }
                        // Scale words that read hiljada are appended as they are. Any other scale
                        // word gets a gap in front, and so does the empty sOzn of the last group.
                        if( sOzn.startsWith( WORDS.get( "1000_G" ) ) )
                        {
                            strRet.append( sOzn );
                        }
                        else
                        {
                            strRet.append( g + sOzn );
                        }
                        // From here on every group is three digits.
                        iNumMod3 = 3;
                    }
                }
            }

            if( decimal != 0 )
            {
                // The fraction is appended as "i", the numerator, " / " and the denominator, for
                // example "i 34 / 100".
                strRet.append( WORDS.get( "and" ) + " " + fNumerator + " / " + fDenominator );
            }

            char[] bRet;
            int location = 0;
            // Any occurrence of "minus" makes location non-zero, so only non-negative results get
            // their first letter capitalized, such as "Dvadeset i pet".
            if( strRet.indexOf( WORDS.get( "minus" ) ) != -1 )
                location = WORDS.get( "minus" ).length() + 1;
            if( location == 0 ) // uppercase just on normal result without minus
            {
                bRet = new char[] { strRet.charAt( location ) };
                strRet.setCharAt( location, ( new String( bRet ).toUpperCase().toCharArray()[0] ) );
            }

            return strRet.toString();

        }
        catch( Throwable ex )
        {
            // Returned for any Throwable, including a cast failure on a non-Number value.
            return "Error ToWords_sr_Latn";
        }
    }
}
