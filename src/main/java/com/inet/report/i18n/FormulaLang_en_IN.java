/*
 * Spells a number as Indian-English words grouped by lakh and crore, e.g. 12345678 gives "One
 * Crore Twenty-Three Lakh Forty-Five Thousand Six Hundred Seventy-Eight". toWords loads the digits
 * into the field numberstring and starts build3 as the output. Each parseNumString call takes the
 * lowest seven remaining digits and inserts their words at a fixed position, so text grows
 * leftward from lower to higher order. Negative amounts are enclosed in parentheses, and a
 * two-digit fraction is spelled after " and ".
 */
package com.inet.report.i18n;

import java.util.HashMap;

public class FormulaLang_en_IN extends FormulaLang {

    /**
     * numberstring and build3 carry the state of one conversion between toWords and
     * parseNumString. Every toWords call resets them.
     */
    private String numberstring = "";
    private StringBuilder build3;
    /**
     * Both are overwritten from ziff on every toWords call.
     */
    String gap = " ";
    String bind = "-";

    @Override
    public Object toWords( Object value, Object currencyDigits ) {
        try {
            double val = ( (Number) value ).doubleValue();
            int digits = ( (Number) currencyDigits ).intValue();
            // Any nonzero digit count is treated as 2, so the fraction is always in hundredths.
            if( digits != 0 ) {
                digits = 2;
            }
            String fractionString = "xx";
            double multiplikator = 10;
            long iValue;
            if( digits == 0 ) {
                iValue = Math.abs( Math.round( val ) );
            } else {
                for( int i = 1; i < digits; i++ ) {
                    multiplikator *= 10;
                }
                iValue = (long) Math.abs( val );
                double fraction = Math.abs( val ) - iValue;
                if( fraction > 0 ) {
                    double fraction2 = Math.round( multiplikator * fraction );
                    // E.g. 4.999 gives 99.9, which rounds to 100 and carries the integer to 5,
                    // leaving the "xx" placeholder. A fraction that rounds to 0, e.g. 4.001, also
                    // keeps it.
                    if( fraction2 / multiplikator >= 1 )
                    {
                        iValue++;
                    } else if( fraction2 > 0 ) {
                        // No padding is applied, so 4.05 gives a fraction read as "Five".
                        fractionString = new Integer( (int)fraction2 ).toString();
                    }
                }
            }
            numberstring = new Long( iValue ).toString();
            build3 = new StringBuilder();
            int start = 0;
            // The minus word is "()", and start = 1 places all words between the parentheses, e.g.
            // -12 gives "(Twelve)".
            if( val < 0 ) {
                build3.append( ziff.get( "minus" ) );
                start = 1;
            }
            gap = (String)ziff.get( "gap" );
            bind = (String)ziff.get( "bind" );

            if( iValue == 0 ) {
                build3.insert( start, ziff.get( "0" ) );
            } else {
                // The first call handles the lowest seven digits. Each further round inserts "
                // Crore " and reads the next seven, so 10000000 gives "One Crore ".
                parseNumString( start );
                while( numberstring.length() > 0 ) {
                    build3.insert( start, gap + ziff.get( "crore" ) + gap );
                    parseNumString( start );
                }
            }
            if( digits != 0 ) {
                if( val < 0 ) {
                    // For a negative amount, " and " and the fraction go before the closing
                    // parenthesis, e.g. -4.5 gives "(Four and Fifty)".
                    build3.insert( build3.length() - 1, ziff.get( "and" ) );
                    start = build3.length() - 1;
                } else {
                    build3.append( ziff.get( "and" ) );
                    start = build3.length();
                }
                numberstring = fractionString;
                // The "xx" placeholder survives when there is no fraction or when it rounded to zero
                // or into the integer, and is then read as Zero.
                if( numberstring.indexOf( "xx" ) != -1 ) {
                    build3.insert( start, (String)ziff.get( "0" ) );
                } else {
                    // The fraction has at most two digits, so one call consumes it and the loop
                    // body does not run.
                    parseNumString( start );
                    while( numberstring.length() > 0 ) {
                        build3.insert( start, gap + ziff.get( "crore" ) + gap );
                        parseNumString( start );
                    }
                }
            }
            return build3.toString();
        } catch( Throwable t ) {
            return "Error ToWords";
        }
    }

    // consumes hundreds, thousands and lakhs from the end of numberstring and inserts their words at start
    private void parseNumString( int start ) {
        // Position 0 is the three-digit hundreds group, which gets no level name; positions 1 and
        // 2 are the two-digit thousand and lakh groups.
        int[] lengths = { 3, 2, 2 };
        String[] names = { "h", "1000", "100000" };
        int lengthLast = 3;
        String str1 = "";
        int length = numberstring.length();
        for( int i = 0; i < 3; i++ ) {
            if( length == 0 ) {
                break;
            }
            int a = 0;
            // A shorter remainder takes all of its digits, e.g. "1" at the thousand position.
            if( length < lengths[i] ) {
                a = length;
            } else {
                a = lengths[i];
            }

            String chunk = numberstring.substring( length - a, length );
            // Each chunk is cut off numberstring, so the caller's loop sees only the digits left.
            // An empty string ends it.
            numberstring = numberstring.substring( 0, length - a );
            length = numberstring.length();
            // A zero chunk writes nothing, including its name, so 100000 gives only "One Lakh".
            if( new Integer( chunk ).intValue() != 0 ) {
                if( i > 0 ) {
                    // The name goes in first and the chunk's words are inserted before it, since
                    // both go to start.
                    build3.insert( start, gap + ziff.get( names[i] ) + gap );
                }
                StringBuilder build = new StringBuilder();
                for( int k = a; k > 0; k-- ) {
                    String number1 = chunk.substring( a - k, a - k + 1 );
                    // Three positions left means the hundreds digit, which gives e.g. "Six Hundred
                    // ".
                    if( k > 2 ) {
                        if( !number1.equals( "0" ) ) {
                            build.append( ziff.get( number1 ) + gap );
                            build.append( ziff.get( "100" ) + gap );
                        }
                    } else {
                        if( k == 2 ) {
                            // A tens digit of 1 looks up the two-digit key 10 to 19, e.g.
                            // "Twelve", and ends the chunk.
                            if( number1.equals( "1" ) ) {
                                String key = chunk.substring( a - k );
                                build.append( ziff.get( key ) );
                                break;
                            } else if( number1.charAt( 0 ) >= '2' ) {
                                number1 = number1 + "0";
                            }
                        }
                        if( !number1.equals( "0" ) ) {
                            build.append( ziff.get( number1 ) );
                        }
                        // A hyphen joins tens of 20 or more to a nonzero units digit: "78" gives
                        // "Seventy-Eight", "70" gives "Seventy".
                        if( k == 2 && number1.charAt( 0 ) >= '2' ) {
                            if( !chunk.substring( a - 1 ).equals( "0" ) ) {
                                build.append( bind );
                            }
                        }
                    }
                }
                build3.insert( start, build.toString() );
            }
        }
    }

    /**
     * Maps digits, tens, level names and the control words minus, and, gap and bind to English
     * text. It is filled once in the static block and only read afterwards.
     */
    private static final HashMap ziff = new HashMap();
    static {
        ziff.put( "minus", "()" );
        ziff.put( "and", " and " );
        ziff.put( "gap", " " );
        ziff.put( "bind", "-" );

        ziff.put( "h", "" );
        ziff.put( "0", "Zero" );
        ziff.put( "1", "One" );
        ziff.put( "2", "Two" );
        ziff.put( "3", "Three" );
        ziff.put( "4", "Four" );
        ziff.put( "5", "Five" );
        ziff.put( "6", "Six" );
        ziff.put( "7", "Seven" );
        ziff.put( "8", "Eight" );
        ziff.put( "9", "Nine" );

        ziff.put( "10", "Ten" );
        ziff.put( "11", "Eleven" );
        ziff.put( "12", "Twelve" );
        ziff.put( "13", "Thirteen" );
        ziff.put( "14", "Fourteen" );
        ziff.put( "15", "Fifteen" );
        ziff.put( "16", "Sixteen" );
        ziff.put( "17", "Seventeen" );
        ziff.put( "18", "Eighteen" );
        ziff.put( "19", "Nineteen" );

        ziff.put( "20", "Twenty" );
        ziff.put( "30", "Thirty" );
        ziff.put( "40", "Forty" );
        ziff.put( "50", "Fifty" );
        ziff.put( "60", "Sixty" );
        ziff.put( "70", "Seventy" );
        ziff.put( "80", "Eighty" );
        ziff.put( "90", "Ninety" );

        ziff.put( "100", "Hundred" );
        ziff.put( "1000", "Thousand" );
        ziff.put( "100000", "Lakh" );
        ziff.put( "crore", "Crore" );
    }
}
