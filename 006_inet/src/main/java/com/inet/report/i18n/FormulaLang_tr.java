/*
 * Spells a number in Turkish words by scanning the decimal digits of its whole part from the left
 * in groups of three. Each non-zero group is written as hundreds, tens and units, followed by a
 * scale word looked up in the static words map under "1000" plus three zeros for each further
 * group. All-zero groups write nothing, not even their scale word. The fraction is appended as
 * digits over a power of ten.
 */
package com.inet.report.i18n;

import java.util.HashMap;

/**
 * Converter implementation for converting numbers to words.
 *
 */
public class FormulaLang_tr extends FormulaLang {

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
            // With no decimals the value is rounded and its sign dropped. Otherwise the fraction
            // is scaled to decLen digits, and a fraction that rounds to a whole unit (2.999 with
            // two decimals) raises the whole part to 3 and leaves the "xx" placeholder.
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
            int groups; // number of groups containing three digits
            int gpos; // position of last group

            StringBuilder buf = new StringBuilder();

            if( d < 0 ) {// negatives Vorzeichen
                buf.append( words.get( "minus" ) + " " );
            }

            String gap = (String)words.get( "gap" ); //divides the groups
            String bind = (String)words.get( "bind" ); //necessary between special numbers without a word of their own

            if( nPreDec == 0 ) {
                buf.append( words.get( "0" ) + gap );
            } else {
                lenPre = preText.length();
                // The leading group holds gpos digits. For 1234 the length is 4, so groups is 1
                // and gpos is 1, and the loop starts with "1" at i 1.
                groups = lenPre / 3;
                gpos = lenPre % 3;

                for( int i = groups; i >= 0; i-- ) {

                    String toCall = ""; //the next function to add to the groups
                    // (e.g. "thousand", "million","billion"...)

                    if( gpos == 0 ) {
                        // When the length is a multiple of three there is no partial leading
                        // group, so the top index drops by one and the group is full: 123456
                        // starts at i 1 with gpos 3.
                        i--;
                        gpos = 3;
                    }
                    if( i > 0 ) {
                        // The scale key for group i is "1000" followed by i-1 copies of "000", so
                        // i 2 looks up "1000000".
                        StringBuilder large = new StringBuilder( "1000" );
                        for( int j = 1; j < i; j++ ) {
                            large.append( "000" );
                        }
                        toCall = words.get( large.toString() ) + gap;

                    }
                    // Takes the group's digits, ending 3*i characters before the end of the text;
                    // for 1234 at i 0 this is "234".
                    String tmpPre = preText.substring( lenPre - 3 * i - gpos, lenPre - 3 * i );

                    // A zero group writes neither digits nor a scale word, so 1000000 gives only
                    // the "1" and "1000000" words.
                    if( new Integer( tmpPre ).intValue() != 0 ) {

                        for( int j = gpos; j > 0; j-- ) {
                            String chunk = tmpPre.substring( gpos - j, gpos - j + 1 );
                            if( j > 2 ) { //between 100 and 999
                                if( !chunk.equals( "0" ) ) { //not 000-099
                                    // A hundreds digit of 1 writes only the "100" word, so 100 to
                                    // 199 carry no leading one.
                                    if( j != 3 ) { //not 100-199
                                        buf.append( words.get( chunk ) + gap );
                                    } else if( !chunk.equals( "1" ) ) {
                                        buf.append( words.get( chunk ) + gap );
                                    }
                                    String hundred = (String)words.get( "100" );
                                    buf.append( hundred + gap );
                                }

                            } else if( j == 2 && chunk.equals( "1" ) ) {
                                //number between 10 and 19
                                chunk = tmpPre.substring( gpos - j ); //avoid complex rules
                                // A teen is looked up as a whole, such as "15", and the break
                                // skips its units digit.
                                buf.append( words.get( chunk ) );
                                break;
                            } else {
                                // A tens digit of 2 or more is turned into its round key, so the
                                // "3" in 234 becomes "30".
                                if( j == 2 && chunk.charAt( 0 ) >= '2' ) {
                                    //necessary to correct the position of the zero in the
                                    //tenth place
                                    chunk = chunk + "0";
                                }
                                if( !chunk.equals( "0" ) ) { //not 00-09
                                    // A group that is exactly 1 in the thousands position writes
                                    // only the "1000" word; in any other group the one is spelled
                                    // out.
                                    if( !(i == 1 && new Integer( tmpPre ).intValue() == 1 && chunk.equals( "1" )) ) {
                                        //not the digit "one" before "thousand"
                                        buf.append( words.get( chunk ) );
                                    }
                                }
                                // bind follows a tens word only when the units digit is not zero.
                                // Both gap and bind map to empty text here.
                                if( j == 2 && chunk.charAt( 0 ) >= '2'
                                    && !tmpPre.substring( gpos - 1 ).equals( "0" ) ) { //not if the zero follows
                                    buf.append( bind );
                                }

                            }
                        }
                        buf.append( gap + toCall );
                        gpos = 3;
                    }

                }
            }
            if( decLen != 0 ) {
                // The "and" entry starts with a space, so no separator is added before it. The
                // numerator follows, or x placeholders when there was no fraction, then the
                // denominator.
                buf.append( words.get( "and" ) + " " + dec_text + " / " + dec_den );
            }
            return buf.toString();

        } catch( Throwable e ) {
            // Any failure, such as a null argument, returns this text.
            return "Error";
        }
    }

    // a HashMap contains all amounts and corresponding words
    private final static HashMap words = new HashMap();
    static {

        // larger numbers are built from the words of smaller numbers and
        // the group words (e.g. "three" + "hundred")
        words.put( "komma", "virgül" );

        words.put( "minus", "eksi" );

        words.put( "and", " ve" );

        words.put( "gap", "" );

        words.put( "bind", "" );

        words.put( "0", "sıfır" );

        words.put( "1", "bir" );
        words.put( "2", "iki" );

        words.put( "3", "üç" );
        words.put( "4", "dört" );
        words.put( "5", "beş" );
        words.put( "6", "altı" );
        words.put( "7", "yedi" );
        words.put( "8", "sekiz" );

        words.put( "9", "dokuz" );
        words.put( "10", "on" );
        words.put( "11", "onbir" );
        words.put( "12", "oniki" );

        words.put( "13", "onüç" );
        words.put( "14", "ondört" );
        words.put( "15", "onbeş" );
        words.put( "16", "onaltı" );

        words.put( "17", "onyedi" );
        words.put( "18", "onsekiz" );
        words.put( "19", "ondokuz" );
        words.put( "20", "yirmi" );
        words.put( "30", "otuz" );
        words.put( "40", "kırk" );

        words.put( "50", "elli" );
        words.put( "60", "altmış" );
        words.put( "70", "yetmiş" );
        words.put( "80", "seksen" );

        words.put( "90", "doksan" );
        words.put( "100", "yüz" );

        words.put( "1000", "bin" );
        words.put( "1000000", "milyon" );

        words.put( "1000000000", "milyar" );
        words.put( "1000000000000", "trilyon" );

        words.put( "1000000000000000", "katrilyon" );

    }

}
