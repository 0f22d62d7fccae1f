/*
 * Spells a number as Spanish words for report formulas. When currency digits are requested, a
 * fraction follows, written like "y 50 / 100". toWords splits the absolute value into an integer
 * part and a rounded fraction, then cuts the integer's digit string into groups of three from the
 * highest level down. Each nonzero group is written with its level name from the static ZIFF
 * table. Last, the first word after an optional "menos" is capitalized. Any Throwable thrown
 * during the conversion, such as one caused by a non-Number argument, is turned into an error
 * text.
 */
package com.inet.report.i18n;

import java.math.BigDecimal;
import java.util.HashMap;

public class FormulaLang_es extends FormulaLang {

    @Override
    public Object toWords( Object value, Object currencyDigits ) {
        try {
            // currencyDigits sets how many fraction digits are written. Zero means the value is
            // rounded to a whole number and no fraction text is appended.
            int digits = ( (Number) currencyDigits ).intValue();
            String str4 = "";
            double val = ( (Number) value ).doubleValue();
            // These start as the one-digit forms "x" and "10". The loop below widens them, so with
            // digits = 2 they become "xx" and "100" and multiplikator becomes 100. The "x"
            // placeholders reach the output when no fraction is computed for a non-Double value,
            // e.g. an Integer with digits > 0.
            String fractionString = "x";
            String multiplicatorString = "10";
            double multiplikator = 10;
            long iValue;
            if( digits == 0 ) {
                // Rounding happens before the sign is dropped, so 2.5 gives 3 and -2.5 gives 2.
                // The sign itself is written separately from val < 0.
                iValue = (long) Math.abs( Math.round( val ) );
            } else {
                for( int i = 1; i < digits; i++ ) {
                    multiplicatorString += "0";
                    fractionString += "x";
                    multiplikator *= 10;
                }
                // Truncation keeps the integer part and fraction holds the rest, e.g. 12.345 gives
                // 12 and about 0.345.
                iValue = (long) Math.abs( val );
                double fraction = Math.abs( val ) - iValue;

                // For BigDecimal input, the fraction is recomputed from the decimal minus its long
                // part rather than from the double subtraction above.
                if( value instanceof BigDecimal ) {
                    BigDecimal valHigh = (BigDecimal)value;
                    BigDecimal r = valHigh.subtract( new BigDecimal( valHigh.longValue() ) );
                    fraction = Math.abs( r.doubleValue() );
                }

                if( fraction > 0 ) {
                    // The fraction is scaled and rounded to whole units of the last digit. If it
                    // reaches the full multiplier, e.g. 2.999 with two digits gives 299.9 and then
                    // 300, the integer carries up to 3. The fraction then becomes "00", taken from
                    // multiplicatorString without its leading 1.
                    double fraction2 = Math.round( multiplikator * fraction );
                    if( fraction2 / multiplikator >= 1 )
                    {
                        iValue++;
                        fractionString = multiplicatorString.substring( 1 );
                    } else {
                        // No zero padding is applied, so 12.05 with two digits gives "5", not
                        // "05".
                        fractionString = new Integer( (int)fraction2 ).toString();
                    }
                } else if( value instanceof Double && digits > 0 ) {
                    fractionString = "";
                    for( int k = 0; k < digits; k++ ) {
                        fractionString += "0";
                    }
                }
            }
            // For Long input, the digit string is rebuilt from the long itself, so its digits do
            // not come from the double. iValue, still taken from the double, is then used only for
            // the zero test below.
            String numberstring = new Long( iValue ).toString();
            if( value instanceof Long ) {
                numberstring = new Long( Math.abs( ( (Long)value ).longValue() ) ).toString();
            }
            StringBuilder toStr = new StringBuilder();
            if( val < 0 ) {
                toStr.append( ZIFF.get( "minus" ) + " " );
            }
            // gap separates words. bind is placed between a level name and its trailing gap, and
            // is empty in this table.
            String gap = (String)ZIFF.get( "gap" );
            String bind = (String)ZIFF.get( "bind" );
            if( iValue == 0 ) {
                // Zero still gets a trailing gap, so a fraction follows as "cero y ...".
                toStr.append( ZIFF.get( "0" ) + gap );
            } else {
                // levels counts full three-digit groups and numlengthLast is the width of the
                // leading partial group. E.g. 1234567 gives len 7, levels 2 and numlengthLast 1,
                // so the groups "1", "234", "567" are read at levels 2, 1 and 0.
                int len = numberstring.length();
                int levels = len / 3;
                int numlengthLast = len % 3;

                for( int level = levels; level >= 0; level-- ) {
                    String levelName = "";
                    // With a length divisible by three there is no partial group, so the empty top
                    // level is skipped and the first group is three digits wide; 123456 starts at
                    // level 1 with "123". The first group holds the leading nonzero digit, so
                    // numlengthLast is reset to 3 for all later groups.
                    if( numlengthLast == 0 ) {
                        level--;
                        numlengthLast = 3;
                    }
                    String tmpNumber = numberstring.substring( len - level * 3 - numlengthLast, len - level * 3 );
                    if( level > 0 ) {
                        // The key is "1000" plus three more zeros per level above one: level 1
                        // gives "1000", level 2 "1000000", level 3 "1000000000".
                        StringBuilder build = new StringBuilder( "1000" );
                        for( int l = 1; l < level; l++ ) {
                            build.append( "000" );
                        }
                        String key = build.toString();
                        // suffix X selects the plural, Y the combined "mil ..." form of the level name
                        if( level > 1 ) {
                            // Level 3 is reached only with at least 10 digits and level 5 with at
                            // least 16, so this branch takes the "mil"-named levels. The else
                            // branch takes levels 2, 4 and 6.
                            if( ( len >= 10 && level == 3 ) || ( len >= 16 && level == 5 ) || ( len >= 22 && level == 7 ) ) {
                                if( new Integer( tmpNumber ).intValue() > 1 ) {
                                    // number1 is the next lower group. If it is "000" or "001",
                                    // the merged name such as "mil millones" is used. Otherwise
                                    // the bare "mil" is used, and the lower group prints its own
                                    // name.
                                    String number1 = numberstring.substring( len - level * 3 - numlengthLast + tmpNumber.length(),
                                                                             len - level * 3 + 3 );
                                    if( number1.equals( "000" ) || number1.equals( "001" ) ) {
                                        key += "Y";
                                        if( tmpNumber.equals( "001" ) ) {
                                            numlengthLast = 0;
                                        }
                                    } else {
                                        key += "X";
                                    }
                                }
                                // For a group equal to 1, the second to fourth digits of the whole
                                // number decide. "000" takes the merged "Y" name. Otherwise
                                // numbers of 13 or more digits take "Y" and shorter ones take "X".
                                if( new Integer( tmpNumber ).intValue() == 1 ) {
                                    String number1 = numberstring.substring( 1, 4 );
                                    if( number1.equals( "000" ) ) {
                                        key += "Y";
                                    } else {
                                        if( len >= 13 ) {
                                            key = key + "Y";
                                        } else {
                                            key = key + "X";
                                        }
                                    }
                                }
                            } else {
                                // At levels 2, 4 and 6, a group above one takes the plural, e.g.
                                // "millones"; a group of one keeps "millón".
                                if( new Integer( tmpNumber ).intValue() > 1 ) {
                                    key += "X";
                                } else if( ( len == 10 && level == 3 ) || ( len == 16 && level == 5 ) || ( len == 22 && level == 7 ) ) {
                                    if( numberstring.startsWith( "1" ) ) {
                                        String number1 = numberstring.substring( 1, 4 );
                                        if( number1.equals( "000" ) ) {
                                            String added = key + "Y";
                                            key = added;
                                        }
                                    }
                                }
                            }

                        }
                        // E.g. key "1000000X" gives levelName "millones " with the empty bind.
                        levelName = (String)ZIFF.get( key ) + bind + gap;
                    }
                    // An all-zero group writes nothing, not even its level name, so the zeros of
                    // 1000000 add no "mil".
                    if( new Integer( tmpNumber ).intValue() != 0 ) {
                        // i counts the digit positions left in the group: 3 for hundreds, 2 for
                        // tens, 1 for units.
                        for( int i = numlengthLast; i > 0; i-- ) {
                            String number1 = tmpNumber.substring( numlengthLast - i, numlengthLast - i + 1 );
                            if( i > 2 ) {
                                if( !number1.equals( "0" ) ) {
                                    String r = (String)ZIFF.get( "100" );
                                    // Only an exact hundred reads "cien". Other groups use the
                                    // table, e.g. "150" starts with "ciento".
                                    if( tmpNumber.equals( "100" ) ) {
                                        r = "cien";
                                    } else {
                                        r = (String)ZIFF.get( number1 + "00" );
                                    }
                                    toStr.append( r );
                                    toStr.append( gap );
                                }
                            } else {
                                if( !number1.equals( "0" ) ) {
                                    if( toStr.length() > 0 && !toStr.toString().equals( ZIFF.get( "minus" ) ) ) {
                                    }
                                }
                                // Tens digits 1 and 2 read the last two digits as one table word
                                // (10 to 29, e.g. "23" gives "veintitrés"). They end the group
                                // because no separate units word follows.
                                if( i == 2 && ( number1.equals( "1" ) || number1.equals( "2" ) ) ) {
                                    String r = tmpNumber.substring( numlengthLast - i );
                                    toStr.append( ZIFF.get( r ) );
                                    break;
                                }
                                // From 30 up, the tens digit becomes a key like "40", and the
                                // units follow after "y".
                                if( i == 2 && number1.charAt( 0 ) >= '3' ) {
                                    number1 += "0";
                                }
                                if( !number1.equals( "0" ) ) {
                                    // When the whole number is a lone leading 1 at the million,
                                    // billón or trillón level, "Un" is put before the level name
                                    // instead of writing "uno", giving "Un millón".
                                    if( ( ( len == 7 && level == 2 ) || ( len == 13 && level == 4 ) ||
                                          ( len == 19 && level == 6 ) )
                                        && numberstring.startsWith( "1" ) ) {
                                        levelName = "Un" + gap + levelName;
                                    } else if( ( ( len == 10 && level == 3 ) || ( len == 16 && level == 5 ) ||
                                                 ( len == 22 && level == 7 ) )
                                               && numberstring.startsWith( "1" ) ) {
                                        // With a leading 1 at levels 3, 5 or 7, the digit is not
                                        // written and the level name is capitalized, e.g.
                                        // 1000000000 gives "Mil millones".
                                        levelName = levelName.replaceFirst( "m", "M" );
                                    } else if( ( ( len == 4 && level == 1 ) )
                                               && numberstring.startsWith( "1" ) ) {
                                        // A four-digit number starting with 1 writes only "Mil"
                                        // for its first group, not "uno mil".
                                        levelName = "Mil" + bind + gap;
                                    } else if( levelName.startsWith( "mil" ) && tmpNumber.equals( "001" ) ) {
                                        // A group "001" under a name starting with "mil" writes
                                        // "un" instead of "uno".
                                        toStr.append( "un" );
                                    } else {
                                        toStr.append( ZIFF.get( number1 ) );
                                    }
                                    // After a tens word, a group ending in 0 gets only a gap.
                                    // Otherwise " y " joins the units, e.g. "45" gives "cuarenta y
                                    // cinco".
                                    if( i == 2 && number1.charAt( 0 ) >= '3' ) {
                                        if( tmpNumber.endsWith( "0" ) ) {
                                            toStr.append( gap );
                                        } else {
                                            toStr.append( gap + (String)ZIFF.get( "and" ) + gap );
                                        }
                                    }
                                }
                            }
                        }
                        // Every group below the first is a full three digits wide, so
                        // numlengthLast stays 3 from here on.
                        toStr.append( gap + levelName );
                        numlengthLast = 3;
                    }
                }
            }

            // E.g. 12.5 with two digits ends in "y 50 / 100".
            if( digits != 0 ) {
                toStr.append( ZIFF.get( "and" ) + " " + fractionString + " / " + multiplicatorString );
            }
            // capitalize the first word after an optional minus
            int index = 0;
            // If the minus word occurs, index skips it and its following space, so the first
            // number word is the one capitalized.
            if( toStr.indexOf( (String)ZIFF.get( "minus" ) ) == -1 ) {
                index = 0;
            } else {
                index = ( (String)ZIFF.get( "minus" ) ).length() + 1;
            }
            char[] prefix = { toStr.charAt( index ) };
            toStr.setCharAt( index, new String( prefix ).toUpperCase().toCharArray()[0] );
            return toStr.toString();
        } catch( Throwable t ) {
            // Any Throwable, e.g. a ClassCastException from a non-Number argument or an exception
            // from a null argument, gives this fixed text.
            return "Error ToWords_es";
        }

    }

    /**
     * Maps digit strings, level keys and the control words minus, and, gap and bind to Spanish
     * text. It is filled once in the static block and only read by toWords.
     */
    private static final HashMap ZIFF = new HashMap();
    static {

        ZIFF.put( "minus", "menos" );
        ZIFF.put( "and", "y" );
        ZIFF.put( "gap", " " );
        ZIFF.put( "bind", "" );

        ZIFF.put( "0", "cero" );
        ZIFF.put( "1", "uno" );
        ZIFF.put( "2", "dos" );
        ZIFF.put( "3", "tres" );
        ZIFF.put( "4", "cuatro" );
        ZIFF.put( "5", "cinco" );
        ZIFF.put( "6", "seis" );
        ZIFF.put( "7", "siete" );
        ZIFF.put( "8", "ocho" );
        ZIFF.put( "9", "nueve" );
        ZIFF.put( "10", "diez" );
        ZIFF.put( "11", "once" );
        ZIFF.put( "12", "doce" );
        ZIFF.put( "13", "trece" );
        ZIFF.put( "14", "catorce" );
        ZIFF.put( "15", "quince" );
        ZIFF.put( "16", "dieciséis" );
        ZIFF.put( "17", "diecisiete" );
        ZIFF.put( "18", "dieciocho" );
        ZIFF.put( "19", "diecinueve" );

        ZIFF.put( "20", "veinte" );
        ZIFF.put( "21", "veintiuno" );
        ZIFF.put( "22", "veintidós" );
        ZIFF.put( "23", "veintitrés" );
        ZIFF.put( "24", "veinticuatro" );
        ZIFF.put( "25", "veinticinco" );
        ZIFF.put( "26", "veintiséis" );
        ZIFF.put( "27", "veintisiete" );
        ZIFF.put( "28", "veintiocho" );
        ZIFF.put( "29", "veintinueve" );
        ZIFF.put( "30", "treinta" );
        ZIFF.put( "40", "cuarenta" );
        ZIFF.put( "50", "cincuenta" );
        ZIFF.put( "60", "sesenta" );
        ZIFF.put( "70", "setenta" );
        ZIFF.put( "80", "ochenta" );
        ZIFF.put( "90", "noventa" );

        ZIFF.put( "100X", "cien" );
        ZIFF.put( "100", "ciento" );
        ZIFF.put( "200", "doscientos" );
        ZIFF.put( "300", "trescientos" );
        ZIFF.put( "400", "cuatrocientos" );
        ZIFF.put( "500", "quinientos" );
        ZIFF.put( "600", "seiscientos" );
        ZIFF.put( "700", "setecientos" );
        ZIFF.put( "800", "ochocientos" );
        ZIFF.put( "900", "novecientos" );

        ZIFF.put( "1000", "mil" );
        ZIFF.put( "1000000", "millón" );
        ZIFF.put( "1000000X", "millones" );
        ZIFF.put( "1000000000", "mil" );
        ZIFF.put( "1000000000X", "mil" );
        ZIFF.put( "1000000000Y", "mil millones" );
        ZIFF.put( "1000000000000", "billón" );
        ZIFF.put( "1000000000000X", "billones" );
        ZIFF.put( "1000000000000000", "mil" );
        ZIFF.put( "1000000000000000X", "mil" );
        ZIFF.put( "1000000000000000Y", "mil billones" );
        ZIFF.put( "1000000000000000000", "trillón" );
        ZIFF.put( "1000000000000000000X", "trillones" );
        ZIFF.put( "1000000000000000000000", "mil" );
        ZIFF.put( "1000000000000000000000Y", "mil trillones" );
    }

}
