package com.inet.report.i18n;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Converter implementation for converting numbers to words.
 */
public class FormulaLang_zh_TW extends FormulaLang implements Serializable {

    /**
     * {@inheritDoc}
     */
    @Override
    public String toWords( Number number, Number decimalLength ) {
        // Writes the integer part in four-digit groups using the scale keys "10000", "100000000"
        // and "1000000000000", then writes any decimals digit by digit. Any failure returns the
        // fixed error text.
        try {
            double d = number.doubleValue();
            int decLen = decimalLength.intValue();
            long nPreDec;
            String dec_text = "x";
            String dec_den = "10";
            double dec_nom = 10;
            if( decLen == 0 ) {
                nPreDec = Math.abs( Math.round( d ) );
            } else {
                for( int i = 1; i < decLen; i++ ) {
                    dec_den = dec_den + "0";
                    dec_text = dec_text + "x";
                    dec_nom *= 10;

                }
                nPreDec = Math.abs( (long)d );
                double fraction = Math.abs( d ) - nPreDec;

                if( fraction > 0 ) {
                    double nomValue = Math.round( fraction * dec_nom );
                    if( (double)nomValue / dec_nom >= 1 ) {
                        nPreDec++;
                    } else {
                        dec_text = new Integer( (int)nomValue ).toString();
                    }
                }
            }

            String preText = new Long( nPreDec ).toString();

            int lenPre; //length of preText
            int groups; // number of groups containing four digits, since chinese has avlways four digits as one group
            int gpos; // position of last group

            StringBuilder buf = new StringBuilder();

            if( d < 0 ) {// negatives Vorzeichen
                buf.append( words.get( "minus" ) + " " );
            }

            String gap = (String)words.get( "gap" ); //divides the groups

            // Set after a zero digit or an all-zero group. The next non-zero digit is then
            // preceded by one "0" word, and the flag clears.
            boolean zeroFlag = false;

            if( nPreDec == 0 ) {
                buf.append( words.get( "0" ) + gap );
            } else if( nPreDec > 40 || !words.containsKey( preText ) ) {
                lenPre = preText.length();
                groups = lenPre / 4;
                // "150000" gives groups 1 and gpos 2, so the leading group is "15" with scale
                // "10000".
                gpos = lenPre % 4;

                for( int i = groups; i >= 0; i-- ) {

                    String toCall = ""; //the next function to add to the groups
                    // (e.g. "thousand", "million","billion"...)

                    if( gpos == 0 ) {
                        // A length divisible by four has no partial group, so the loop starts one
                        // group lower with a full one.
                        i--;
                        gpos = 4;
                    }
                    if( i > 0 ) {
                        StringBuilder large = new StringBuilder( "10000" );
                        for( int j = 1; j < i; j++ ) {
                            large.append( "0000" );
                        }
                        toCall = words.get( large.toString() ) + gap;

                    }
                    String tmpPre = preText.substring( lenPre - 4 * i - gpos, lenPre - 4 * i );

                    int currentNumb = new Integer( tmpPre ).intValue();
                    if( currentNumb != 0 ) {

                        boolean tenTwenty = false;

                        for( int j = gpos; j > 0; j-- ) {
                            String chunk = tmpPre.substring( gpos - j, gpos - j + 1 );
                            if( !chunk.equals( "0" ) ) { //not 00*-09* and not one digit before "thousand"
                                if( zeroFlag ) {
                                    buf.append( words.get( "0" ) );
                                }
                                // The tens digit is replaced by the "10" word alone only when the
                                // whole number is 11-19. In larger numbers a tens 1 is written, so
                                // 150000 gives "1", "10", "5", "10000".
                                if( j == 2 && chunk.charAt( 0 ) == '1' && nPreDec < 20 ) {
                                    chunk = chunk + "0"; //11-19 consist only of a single char
                                }
                                buf.append( words.get( chunk ) + gap );
                                String toCall1 = "";

                                switch( j ) {
                                    case 2: //tens
                                        if( tenTwenty ) {
                                            tenTwenty = false;
                                            if( currentNumb == 10 ) {
                                                j = 0; //chars 10 only two
                                            }
                                        } else if( nPreDec >= 20 ) { //not 11-19
                                            // Tens digits are written as the digit followed by
                                            // "10": 25 gives "2", "10", "5".
                                            toCall1 = (String)words.get( "10" ); //avoids weird rule
                                        }
                                        break;
                                    case 3: // hundret
                                        toCall1 = (String)words.get( "100" );
                                        break;
                                    case 4: // tasudants
                                        toCall1 = (String)words.get( "1000" );
                                        break;
                                    default: //units
                                        break;
                                }
                                buf.append( toCall1 + gap );

                                zeroFlag = false; //if zero is after this not it's necessary

                            } else if( j != 1 ) {

                                // A zero sets the flag, except a units zero, which clears it. 105
                                // gives "1", "100", "0", "5", while 100 and 120 leave no pending
                                // zero.
                                zeroFlag = true; //if group only 000, zero is necessary for each one digit group
                            } else {
                                zeroFlag = false;
                            }
                        }

                        buf.append( gap + toCall );
                        gpos = 4;
                    } else {
                        // An all-zero group is skipped along with its scale word but leaves a
                        // pending zero: 100000001 gives "1", "100000000", "0", "1".
                        zeroFlag = true; // a group of only zeros needs a zero before the next digit
                    }

                }
            } else {
                buf.append( words.get( preText ) + gap );
            }
            if( decLen != 0 ) {
                buf.append( words.get( "and" ) + " " );
                String mantisse;
                // Placeholder text means the fraction was zero or rounded up to a whole. Every
                // decimal place is then written as "0".
                if( dec_text.startsWith( "x" ) ) {
                    mantisse = "";
                } else {
                    // Dividing back restores the leading zeros the integer numerator lost:
                    // numerator 5 over 100 gives "0.05", whose digits after "0." are "05".
                    double floatV = new Double( dec_text ) / dec_nom;
                    dec_text = BigDecimal.valueOf( floatV ).toPlainString();
                    mantisse = dec_text.substring( 2, dec_text.length() );
                }
                int len = mantisse.length();
                // Trailing zeros dropped by Double.toString are padded back: 3.5 with two decimals
                // gives "5", padded to "50".
                if( decLen - len > 0 ) {
                    int dLen = decLen - len;
                    for( int i = 0; i < dLen; i++ ) {
                        mantisse = mantisse + "0";
                    }
                }

                // Each decimal digit is looked up on its own as a digit word, with no place words.
                for( int m = 0; m < decLen; m++ ) {
                    String tmp = mantisse.substring( m, m + 1 );
                    buf.append( words.get( tmp ) );
                }
            }
            return buf.toString();

        } catch( Throwable e ) {
            return "Error";
        }
    }

    // a HashMap contains all amounts and corresponding words
    private final static HashMap words = new HashMap();
    static {
        words.put( "minus", "負" ); //Trad. chinese

        words.put( "and", " 點" ); //$NON-NLS-1$ //$NON-NLS-2$

        words.put( "gap", "" ); //chinese

        words.put( "bind", "" ); //chinese

        words.put( "0", "零" ); //Trad. chinese

        words.put( "1", "壹" ); //Trad. chinese
        words.put( "2", "貳" ); //Trad. chinese
        words.put( "3", "參" ); //Trad. chinese
        words.put( "4", "肆" ); //Trad. chinese
        words.put( "5", "伍" ); //Trad. chinese
        words.put( "6", "陸" ); //Trad. chinese
        words.put( "7", "柒" ); //Trad. chinese
        words.put( "8", "捌" ); //Trad. chinese
        words.put( "9", "玖" ); //Trad. chinese

        words.put( "10", "拾" ); //Trad. chinese

        words.put( "100", "佰" ); //Trad. chinese
        words.put( "1000", "仟" ); //Trad. chinese
        words.put( "10000", "萬" ); //Trad. chinese
        words.put( "100000000", "億" ); //Trad. chinese
        words.put( "1000000000000", "兆" ); //Trad. chinese

    }
}
