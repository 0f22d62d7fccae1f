/*
 * Spells a number in Thai words: toWords splits off an optional fraction and passes the whole part
 * to appendLargeNumber. appendLargeNumber writes millions recursively and hands each remainder
 * below a million to appendNumber, which writes it place by place through appendDigit. A flag,
 * min, stays true until some place has been written, so that a trailing units one can use the
 * "1_last" word instead of the plain one.
 */
package com.inet.report.i18n;

import java.util.HashMap;

/**
 * Converter implementation for converting numbers to words.
 *
 */
public class FormulaLang_th extends FormulaLang {

    /**
     * {@inheritDoc}
     */
    @Override
    public String toWords( Number number, Number decimalLength ) {
        try {
            double d = number.doubleValue();
            int decLen = decimalLength.intValue();
            long nPreDec;
            String dec_text = "x";
            String dec_den = "10";
            double dec_nom = 10;
            // Without decimals the value is rounded and its sign dropped, so 2.5 gives 3.
            if( decLen == 0 ) {
                nPreDec = Math.abs( Math.round( d ) );
            } else {
                // With decLen 2 this gives dec_den "100", dec_text "xx" and dec_nom 100.
                for( int i = 1; i < decLen; i++ ) {
                    dec_den = dec_den + "0";
                    dec_text = dec_text + "x";
                    dec_nom *= 10;

                }
                nPreDec = Math.abs( (long)d );
                double fraction = Math.abs( d ) - nPreDec;

                // If the scaled fraction rounds to a whole unit, as 2.999 with two decimals does
                // (99.9 rounds to 100), the whole part becomes 3 and the placeholder stays.
                // Otherwise the unpadded numerator replaces it, so 2.05 yields "5" over "100".
                if( fraction > 0 ) {
                    double nomValue = Math.round( fraction * dec_nom );
                    if( (double)nomValue / dec_nom >= 1 ) {
                        nPreDec++;
                    } else {
                        dec_text = new Integer( (int)nomValue ).toString();
                    }
                }
            }

            StringBuilder buf = new StringBuilder();

            if( d < 0 ) {// negatives Vorzeichen
                buf.append( words.get( "minus" ) );
            }

            // Zero needs its own word because appendDigit writes nothing for zero digits.
            if( nPreDec == 0 ) {
                buf.append( words.get( "0" ) );
            } else {
                appendLargeNumber( buf, nPreDec, true );
            }
            if( decLen != 0 ) {
                buf.append( " " + words.get( "and" ) + " " + dec_text + " / " + dec_den );
            }
            return buf.toString();

        } catch( Throwable e ) {
            // Any failure, such as a null argument, gives this fixed text instead of an exception.
            return "Error: ToWords";
        }
    }

    /**
     * For 2,500,000 this writes 2, the "1000000" word, then 5 and the "100000" word. The remainder
     * after the modulo is below a million, so the int cast holds.
     */
    private static void appendLargeNumber( StringBuilder sb, long v, boolean min )
    {
        if( v >= 1000000 )
        {
            long div;
            div = v / 1000000;
            appendLargeNumber( sb, div, min );
            sb.append( words.get( "1000000" ) );
            min = false;
            v = v % 1000000;
        }
        appendNumber( sb, (int)v, min );
    }

    private static void appendNumber( StringBuilder sb, int v, boolean min )
    {
        int div;
        if( v >= 100000 )
        {
            div = v / 100000;
            appendDigit( sb, div, min, 5 );
            sb.append( words.get( "100000" ) );
            min = false;
            v = v % 100000;
        }
        if( v >= 10000 )
        {
            div = v / 10000;
            appendDigit( sb, div, min, 4 );
            sb.append( words.get( "10000" ) );
            min = false;
            v = v % 10000;
        }
        if( v >= 1000 )
        {
            div = v / 1000;
            appendDigit( sb, div, min, 3 );
            sb.append( words.get( "1000" ) );
            min = false;
            v = v % 1000;
        }
        if( v >= 100 )
        {
            div = v / 100;
            appendDigit( sb, div, min, 2 );
            sb.append( words.get( "100" ) );
            min = false;
            v = v % 100;
        }
        // Twenty has its own "20" word. A tens digit of one writes no digit word, so 10 to 19
        // begin with the bare "10" word.
        if( v >= 10 )
        {
            div = v / 10;
            if( div != 2 )
            {
                appendDigit( sb, div, min, 1 );
                sb.append( words.get( "10" ) );
            }
            else
            {
                sb.append( words.get( "20" ) );
            }
            min = false;
            v = v % 10;
        }
        appendDigit( sb, v, min, 0 );
    }

    /**
     * pos runs from 0 for units to 5 for hundred-thousands. A units one after a higher place
     * writes "1_last", so 21 gives "20" then "1_last", while a lone 1 gives the "1" word.
     */
    private static void appendDigit( StringBuilder sb, int v, boolean min, int pos )
    {
        if( v == 0 )
        {
            return;
        }
        if( v == 1 )
        {
            if( pos == 1 )
            {
                return;
            }
            if( !min && pos == 0 )
            {
                sb.append( words.get( "1_last" ) );
                return;
            }
        }
        sb.append( words.get( String.valueOf( v ) ) );
    }

    /**
     * Maps digit and place-value keys, plus "minus", "and" and "1_last", to Thai words, and is
     * filled once by the static block.
     */
    private final static HashMap<String, String> words = new HashMap<String, String>();
    static {
        words.put( "minus", "ลบ" ); //$NON-NLS-1$ //$NON-NLS-2$

        words.put( "and",  "" + "และ" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        words.put( "1_last", "เอ็ด" ); //$NON-NLS-1$ //$NON-NLS-2$

        words.put( "0", "ศูนย์" ); //$NON-NLS-1$ //$NON-NLS-2$
        words.put( "1", "หนึ่ง" ); //$NON-NLS-1$ //$NON-NLS-2$
        words.put( "2", "สอง" ); //$NON-NLS-1$ //$NON-NLS-2$
        words.put( "3", "สาม" ); //$NON-NLS-1$ //$NON-NLS-2$
        words.put( "4", "สี่" ); //$NON-NLS-1$ //$NON-NLS-2$
        words.put( "5", "ห้า" ); //$NON-NLS-1$ //$NON-NLS-2$
        words.put( "6", "หก" ); //$NON-NLS-1$ //$NON-NLS-2$
        words.put( "7", "เจ็ด" ); //$NON-NLS-1$ //$NON-NLS-2$
        words.put( "8", "แปด" ); //$NON-NLS-1$ //$NON-NLS-2$
        words.put( "9", "เก้า" ); //$NON-NLS-1$ //$NON-NLS-2$
        words.put( "10", "สิบ" ); //$NON-NLS-1$ //$NON-NLS-2$
        words.put( "20", "ยี่สิบ" ); //$NON-NLS-1$ //$NON-NLS-2$
        words.put( "100", "ร้อย" ); //$NON-NLS-1$ //$NON-NLS-2$
        words.put( "1000", "พัน" ); //$NON-NLS-1$ //$NON-NLS-2$
        words.put( "10000", "หมื่น" ); //$NON-NLS-1$ //$NON-NLS-2$
        words.put( "100000", "แสน" ); //$NON-NLS-1$ //$NON-NLS-2$
        words.put( "1000000", "ล้าน" ); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
