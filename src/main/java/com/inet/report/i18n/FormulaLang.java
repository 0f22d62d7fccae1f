package com.inet.report.i18n;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * This is the default Localization dataset.
 */
public class FormulaLang extends ResourceBundle {

    /**
     * Converts a number to its English words.
     *
     * @param number number
     * @param length count of decimal places
     * @return the number in words
     */
    public Object toWords( Object number, Object length ) {
        // Any Throwable, such as a ClassCastException when either argument is not a Number, is
        // turned into the literal result "Error" instead of being propagated.
        try {
            double value = ( (Number)number ).doubleValue();
            int stellen = ( (Number)length ).intValue();

            // For stellen = 2 the loop below makes nenner "100", zaehler "xx" and factor 100. The
            // placeholder zaehler remains only if no fractional part is written later. With
            // stellen = 0 the value is rounded to a whole number instead, and the fraction suffix
            // is skipped at the end.
            String nenner = "10";
            String zaehler = "x";
            double factor = 10;
            if( stellen == 0 ) {
                value = Math.round( value );
            } else {
                for( int i = 1; i < stellen; i++ ) {
                    nenner = nenner + "0";
                    zaehler = zaehler + "x";
                    factor *= 10;
                }
            }

            // ermittelt den Vorkommaanteil
            long vorkomma = (long)value;
            // The cast above truncates toward zero, so vorkomma has the same magnitude before and
            // after abs. The sign is printed later from the original argument, not from these
            // values.
            value = Math.abs( value );
            vorkomma = Math.abs( vorkomma );

            // ermittelt abgerundet den Nachkommaanteil
            value = value - vorkomma; // den Vorkommaanteil abziehen
            if( value > 0 ) {
                // The fraction is rounded to the requested number of places. For 1234.5 with
                // stellen 2 this gives 0.5 * 100 = 50, so zaehler becomes "50".
                value = Math.round( factor * value );

                // Wenn der Nachkommaanteil >=1 ist, wird der Vorkommaanteil um 1 erhöht und der gesamte
                // Nachkommaanteil auf 0 (Null) gesetzt.
                if( value / factor >= 1 ) {
                    // The fraction can round up to a whole unit, for example 0.996 with stellen 2
                    // gives 100. In that case it carries into the integer part and zaehler keeps
                    // its "x" placeholder.
                    vorkomma = vorkomma + 1;
                } else {
                    // Dann jetzt der Nachkommaanteil als Zahl
                    Integer z = new Integer( (int)value );
                    zaehler = z.toString();
                }
            }

            // Vorkomma als Zahl
            Long vorkommaLong = new Long( vorkomma );
            String nachkomma = vorkommaLong.toString();

            StringBuilder words = new StringBuilder();
            // The sign is tested on the original argument because value and vorkomma were already
            // made non-negative above.
            if( ( (Number)number ).doubleValue() < 0 ) {
                words.append( ziff.get( "minus" ) + " " );
            }

            String gap = (String)ziff.get( "gap" );
            String bind = (String)ziff.get( "bind" );

            String exponent = "";
            String kette1 = "";
            String kette2 = "";
            int z = 0;

            if( vorkomma == 0 ) { // Dezimalzahlen
                exponent = "";
                words.append( ziff.get( "0" ) + gap );
            } else { // Dezimalzahlen und grösser
                // nachkomma holds the digits of the integer part despite its name. It is split
                // into groups of three from the left. For "1234", z = 1 and r = 1, so the leading
                // group has one digit and one full group follows.
                z = nachkomma.length();
                z = z / 3;
                int r = nachkomma.length();
                r = r % 3;

                // After the first pass r is reset to 3, so only the leading group can be shorter
                // than three digits. i counts how many full groups still follow the current one,
                // and that count picks the scale word.
                for( int i = z; i >= 0; i--, r = 3 ) { // Für jede Dreiergruppe top bottom

                    // When the digit count is a multiple of three, for example "123456" where z =
                    // 2 and r = 0, there is no short leading group. The first group is then
                    // treated as a full one and i is lowered to 1 to match.
                    if( r == 0 ) { // wenn keine Zahlen übrig
                        // vor der Angabe einer neuen Gruppe
                        r = 3; // alle drei Zahlen als Vorgabe für die inneren % (Modulo) Berechnungen
                        i--; // verminder die temporäre Feldpositionsvariabel, die die Anzahl der Gruppen angibt
                    }
                    if( i > 0 ) { // Folgt dem niederstehende Block ? und lese Exponenten anhängen
                        // Builds the lookup key "1" followed by 3*i zeros. i = 1 gives "thousand",
                        // and i = 5 gives "quadrillion", the largest key in ziff.
                        kette1 = "1" + "000"; // String der ertzeugt mehrere Tausend anhängt
                        for( int j = 1; j < i; j++ ) {
                            kette1 = kette1 + "000";
                        }
                        kette1 = ziff.get( kette1 ) + gap;
                    } else {
                        kette1 = exponent;
                    }

                    // Takes the current group's digits. For "1234" with i = 1 and r = 1 this is
                    // substring(0, 1) = "1", and with i = 0 and r = 3 it is substring(1, 4) =
                    // "234".
                    kette2 = nachkomma.substring( nachkomma.length() - i * 3 - r, nachkomma.length() - i * 3 );
                    // Restwert
                    // ermittelt vom vorhergehenden if Block
                    if( Integer.valueOf( kette2 ) != 0 ) { // Das nachfolgende Besucht alle Möglichkeiten die
                        // zwischen 100 und 999 landen

                        for( int j = r; j > 0; j-- ) {
                            String kette3 = "";
                            String kette4 = "";
                            kette3 = kette2.substring( r - j, r - j + 1 );
                            kette4 = (String)ziff.get( kette3 );

                            // j counts the digits left in the group. j = 3 is the hundreds digit,
                            // so "2" becomes "two hundred ", and a zero hundreds digit is skipped.
                            if( j > 2 ) {
                                if( kette3.equals( "0" ) == false ) { // Erzeuge den Hundert String und hänge ihn an
                                    kette3 = kette4 + gap;
                                    words.append( kette3 );
                                    kette3 = (String)ziff.get( "100" ) + gap;
                                    words.append( kette3 );
                                }
                            } else {
                                // Ermittelt den Restwert wie z.B. 10,16,17,18,19
                                if( j == 2 && kette3.equals( "1" ) == true ) {
                                    kette3 = kette2.substring( r - j );
                                    kette4 = (String)ziff.get( kette3 );
                                    words.append( kette4 );
                                    j = 1; // zum herausspringen benutzt
                                    // lässt den inneren for - Bezirk mit i-1 Wiederholung abschliesen
                                } else {
                                    // The value 50 is the char '2', so tens digits 2 to 9 are
                                    // turned into keys such as "30". For "234" the tens digit '3'
                                    // becomes "thirty".
                                    if( j == 2 && kette3.charAt( 0 ) >= 50 ) {
                                        kette3 = kette3 + "0"; // Dann Ergebnis dieser unteren 20,30,40,50
                                    }
                                    // anhängen
                                    if( kette3.equals( "0" ) == false ) {
                                        words.append( ziff.get( kette3 ) );
                                    }

                                    // kette3 still starts with the tens digit at this point. The
                                    // hyphen is added only when the ones digit is not '0', which
                                    // gives "thirty-four" but plain "thirty".
                                    if( j == 2 && kette3.charAt( 0 ) >= 50 ) { // und nur wenn die Einer nicht 0 sind,
                                        // wird der Bindestrich angehängt
                                        if( kette2.substring( r - 1 ).equals( "0" ) == false ) {
                                            words.append( bind );
                                        }
                                    }
                                }
                            }
                        }

                        // The scale word of the group and its separator follow. For 1234 the full
                        // integer part reads "one thousand two hundred thirty-four ".
                        kette2 = gap + kette1;
                        words.append( kette2 );
                        kette1 = "";
                    }
                }
            } // vorkommazahl and greater

            if( stellen != 0 ) {
                // The fraction is always written as a numeric fraction over a power of ten, for
                // example "and 50 / 100", and never in words.
                words.append( ziff.get( "and" ) ).append( " " ).append( zaehler ).append( " / " ).append( nenner );
            }

            return words.toString();
        } catch( Throwable t ) {
            return "Error";
        }
    }

    /**
     * This is a static, shared map of English words keyed by digit strings. It is filled once in
     * the static block and only read afterwards.
     */
    private final static HashMap ziff = new HashMap();

    static {
        ziff.put( "minus", "negative" );
        ziff.put( "and", "and" );
        ziff.put( "gap", " " );
        ziff.put( "bind", "-" );
        ziff.put( "0", "zero" );
        ziff.put( "1", "one" );
        ziff.put( "2", "two" );
        ziff.put( "3", "three" );
        ziff.put( "4", "four" );
        ziff.put( "5", "five" );
        ziff.put( "6", "six" );
        ziff.put( "7", "seven" );
        ziff.put( "8", "eight" );
        ziff.put( "9", "nine" );
        ziff.put( "10", "ten" );
        ziff.put( "11", "eleven" );
        ziff.put( "12", "twelve" );
        ziff.put( "13", "thirteen" );
        ziff.put( "14", "fourteen" );
        ziff.put( "15", "fifteen" );
        ziff.put( "16", "sixteen" );
        ziff.put( "17", "seventeen" );
        ziff.put( "18", "eighteen" );
        ziff.put( "19", "nineteen" );
        ziff.put( "20", "twenty" );
        ziff.put( "30", "thirty" );
        ziff.put( "40", "forty" );
        ziff.put( "50", "fifty" );
        ziff.put( "60", "sixty" );
        ziff.put( "70", "seventy" );
        ziff.put( "80", "eighty" );
        ziff.put( "90", "ninety" );
        ziff.put( "100", "hundred" );
        ziff.put( "1000", "thousand" );
        ziff.put( "1000000", "million" );
        ziff.put( "1000000000", "billion" );
        ziff.put( "1000000000000", "trillion" );
        ziff.put( "1000000000000000", "quadrillion" );
    }

    /**
     * Standard ResourceBundle key lookup is not supported by this class. Any getString or
     * getObject call on it ends in an IllegalStateException, so only methods such as toWords are
     * meant to be called on it.
     */
    @Override
    protected Object handleGetObject( @SuppressWarnings( "javadoc" ) String key ) {
        throw new IllegalStateException();
    }

    @Override
    public Enumeration<String> getKeys() {
        // Enumerating keys also throws an IllegalStateException, for the same reason as
        // handleGetObject.
        throw new IllegalStateException();
    }

}
