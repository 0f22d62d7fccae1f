/*
 * Spells a number as German words. The words inside a three-digit group are joined into one
 * compound such as "dreihunderteinundzwanzig". When currency digits are requested, a fraction
 * follows as "und NN / 100". toWords works out the integer and the rounded fraction, then walks
 * the digit groups from the highest level down. For a units digit of 1 it asks welche_1 to choose
 * "eins", "ein" or "eine", and the static ziff table supplies every other word. Any Throwable
 * during the conversion returns a fixed error text.
 */
package com.inet.report.i18n;

import java.util.HashMap;

public class FormulaLang_de extends FormulaLang {

    @Override
    public Object toWords( Object value, Object currencyDigits ) {
        try {
            String fractionString = "x";
            String multiplicatorString = "10";
            int digits = ( (Number) currencyDigits ).intValue();
            double val = ( (Number) value ).doubleValue();
            double multiplikator = 10;
            long iValue;
            if( digits == 0 ) {
                // Whole-number mode rounds and then drops the sign, which is written separately
                // from val < 0.
                iValue = Math.abs( Math.round( val ) );
            } else {
                for( int i = 1; i < digits; i++ ) {
                    multiplicatorString += "0";
                    fractionString += "x";
                    multiplikator *= 10;
                }
                iValue = (long) Math.abs( val );
                double fraction = Math.abs( val ) - iValue;
                if( fraction > 0 ) {
                    double fraction2 = Math.round( multiplikator * fraction );
                    // If the rounded fraction reaches a whole unit, e.g. 2.999 with two digits
                    // gives 300 / 100, the integer is carried up. fractionString then keeps its
                    // "x" placeholders.
                    if( fraction2 / multiplikator >= 1 )
                    {
                        iValue++;
                    } else {
                        // No padding is applied, so 0.05 with two digits gives "5".
                        fractionString = new Integer( (int)fraction2 ).toString();
                    }
                }
            }
            String number = new Long( iValue ).toString();
            StringBuilder sNumber = new StringBuilder();

            if( val < 0 ) {
                sNumber.append( ziff.get( "minus" ) + " " );
            }
            String gap = (String)ziff.get( "gap" );
            String bind = (String)ziff.get( "bind" );

            // Zero is written as the table word "null".
            if( iValue == 0 ) {
                sNumber.append( ziff.get( "0" ) );
            } else {
                // E.g. 1000005 gives len 7, levels 2 and numlengthLast 1, so the groups are "1",
                // "000", "005". When the length is divisible by three, the loop skips the empty
                // top level and reads a full first group.
                int len = number.length();
                int levels = len / 3;
                int numlengthLast = len % 3;
                // walk the groups of three digits from the highest level down
                for( int level = levels; level >= 0; level-- ) {
                    String add = "";
                    if( numlengthLast == 0 ) {
                        level--;
                        numlengthLast = 3;
                    }
                    // Level 1 uses "tausend", which is glued to the group words. Higher levels are
                    // looked up with a leading space, e.g. " Million".
                    if( level > 0 ) {
                        StringBuilder build = new StringBuilder( "1000" );
                        for( int l = 1; l < level; l++ ) {
                            build.append( "000" );
                        }
                        add = (String)ziff.get( build.toString() );
                    }
                    String tmpNumber = number.substring( len - level * 3 - numlengthLast, len - level * 3 );
                    // A zero group writes nothing, including its level name, so 1000005 has no
                    // "tausend".
                    if( new Integer( tmpNumber ).intValue() != 0 ) {
                        int numlength = numlengthLast;
                        // The hundreds digit and "hundert" form one word, e.g. "3" gives
                        // "dreihundert" and "1" gives "einhundert", because the table word for 1
                        // is "ein".
                        if( numlength == 3 ) {
                            String numberpart = tmpNumber.substring( 0, 1 );
                            if( !numberpart.equals( "0" ) ) {
                                sNumber.append( ziff.get( numberpart ) );
                                sNumber.append( (String)ziff.get( "100" ) );
                            }
                            numlength--;
                        }
                        String str100 = "";
                        String str1 = "";
                        for( int i = numlength; i > 0; i-- ) {
                            String numberpart = tmpNumber.substring( numlengthLast - i, numlengthLast - i + 1 );
                            if( i == 2 ) {
                                // A tens digit of 1 reads the last two digits as one table word
                                // (10 to 19) and ends the group, so str1 and str100 stay empty.
                                if( numberpart.equals( "1" ) ) {
                                    String key = tmpNumber.substring( numlengthLast - i );
                                    sNumber.append( ziff.get( key ) );
                                    break;
                                } else if( numberpart.charAt( 0 ) >= '2' ) {
                                    // Tens from 20 up are held in str100 and written after the
                                    // units.
                                    String key = numberpart + "0";
                                    str100 = (String)ziff.get( key );
                                }
                            } else {
                                if( !numberpart.equals( "0" ) ) {
                                    if( numberpart.equals( "1" ) ) {
                                        // A units 1 depends on the level and the group value, so
                                        // welche_1 picks the form.
                                        str1 = welche_1( level, tmpNumber );
                                    } else {
                                        str1 = (String)ziff.get( numberpart );
                                    }
                                }
                            }
                        }
                        // German puts the units before the tens ("einundzwanzig")
                        if( str1.length() != 0 ) {
                            sNumber.append( str1 );
                        }
                        // bind "und" is written only when both parts exist: "21" gives
                        // "einundzwanzig", "20" gives "zwanzig".
                        if( str100.length() != 0 ) {
                            if( str1.length() != 0 ) {
                                sNumber.append( bind );
                            }
                            sNumber.append( str100 );
                        }
                        sNumber.append( add );
                        // Above the thousands, a group greater than one gets a plural ending: "
                        // Milliarde" becomes " Milliarden" and " Million" becomes " Millionen".
                        // Only these levels are followed by a gap, so 2300 reads as one word,
                        // "zweitausenddreihundert".
                        if( level > 1 ) {
                            if( new Integer( tmpNumber ).intValue() > 1 ) {
                                if( add.endsWith( "e" ) ) {
                                    sNumber.append( "n" );
                                } else {
                                    sNumber.append( "en" );
                                }
                            }
                            sNumber.append( gap );
                        }
                        numlengthLast = 3;
                    }
                }
            }
            // E.g. 12.5 with two digits ends in " und 50 / 100".
            if( digits != 0 ) {
                sNumber.append( " " + ziff.get( "and" ) + " " + fractionString + " / " + multiplicatorString );
            }
            return sNumber.toString();
        } catch( Throwable t ) {
            return "Error: ToWords";
        }

    }

    // picks the form of "one" that fits the level and the group value
    private String welche_1( int level, String num ) {
        // E.g. "1" or "101" at level 0 gives "eins". Exactly one at level 2 or higher gives
        // "eine", as in "eine Million". Any other case gives "ein", as in "eintausend" or
        // "einundzwanzig".
        int n = new Integer( num );
        if( level > 1 && n == 1 ) {
            return "eine";
        } else if( level == 0 && n % 100 == 1 ) {
            return "eins";
        } else {
            return "ein";
        }
    }

    /**
     * Maps digit strings, level keys and control words to German text. Level names above thousand
     * start with a space and are singular; their plural endings are added in toWords.
     */
    private static final HashMap ziff = new HashMap();

    static {
        ziff.put( "minus", "minus" );
        ziff.put( "and", "und" );
        ziff.put( "gap", " " );
        ziff.put( "bind", "und" );

        ziff.put( "0", "null" );
        ziff.put( "1", "ein" );
        ziff.put( "2", "zwei" );
        ziff.put( "3", "drei" );
        ziff.put( "4", "vier" );
        ziff.put( "5", "fünf" );
        ziff.put( "6", "sechs" );
        ziff.put( "7", "sieben" );
        ziff.put( "8", "acht" );
        ziff.put( "9", "neun" );

        ziff.put( "10", "zehn" );
        ziff.put( "11", "elf" );
        ziff.put( "12", "zwölf" );
        ziff.put( "13", "dreizehn" );
        ziff.put( "14", "vierzehn" );
        ziff.put( "15", "fünfzehn" );
        ziff.put( "16", "sechzehn" );
        ziff.put( "17", "siebzehn" );
        ziff.put( "18", "achtzehn" );
        ziff.put( "19", "neunzehn" );

        ziff.put( "20", "zwanzig" );
        ziff.put( "30", "dreißig" );
        ziff.put( "40", "vierzig" );
        ziff.put( "50", "fünfzig" );
        ziff.put( "60", "sechzig" );
        ziff.put( "70", "siebzig" );
        ziff.put( "80", "achtzig" );
        ziff.put( "90", "neunzig" );

        ziff.put( "100", "hundert" );
        ziff.put( "1000", "tausend" );
        ziff.put( "1000000", " Million" );
        ziff.put( "1000000000", " Milliarde" );
        ziff.put( "1000000000000", " Billion" );
        ziff.put( "1000000000000000", " Billiarde" );

    }

}
