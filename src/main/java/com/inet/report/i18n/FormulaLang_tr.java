/*
 * Spells a number in Turkish words from the ziff table. toWords splits the value into a whole part
 * and, when a count of decimal places is given, a fraction scaled to that many places. It then
 * reads the whole part's decimal string from the left in groups of three digits, writing hundreds,
 * tens and units for each group followed by that group's scale word. The fraction is not spelled
 * out but added as digits over a power-of-ten denominator, so 12.34 with two places gives "oniki
 * ve 34 / 100". The table is filled once in the static block and only read after that.
 */
package com.inet.report.i18n;

import java.util.HashMap;

/**
 * Report Solution Conversion Object for Turkish amount in Words.
 */
public class FormulaLang_tr extends FormulaLang {

    /**
     * Word table keyed by digit strings and a few fixed keys; the scale keys are "1" followed by a
     * multiple of three zeros, the form the group loop builds.
     */
    private static final HashMap ziff;

    static {
        ziff = new HashMap();
        ziff.put( "komma", "virgül" ); // As Seperator
        ziff.put( "minus", "eksi" );
        ziff.put( "and", " ve" );
        ziff.put( "gap", "" );           // Spaces between terms
        ziff.put( "bind", "" );          // joins tens and units, e.g. "yirmi" + "bir" = "yirmibir"
        ziff.put( "0", "sıfır" );
        ziff.put( "1", "bir" );
        ziff.put( "2", "iki" );
        ziff.put( "3", "üç" );
        ziff.put( "4", "dört" );
        ziff.put( "5", "beş" );
        ziff.put( "6", "altı" );
        ziff.put( "7", "yedi" );
        ziff.put( "8", "sekiz" );
        ziff.put( "9", "dokuz" );
        ziff.put( "10", "on" );
        ziff.put( "11", "onbir" );
        ziff.put( "12", "oniki" );
        ziff.put( "13", "onüç" );
        ziff.put( "14", "ondört" );
        ziff.put( "15", "onbeş" );
        ziff.put( "16", "onaltı" );
        ziff.put( "17", "onyedi" );
        ziff.put( "18", "onsekiz" );
        ziff.put( "19", "ondokuz" );
        ziff.put( "20", "yirmi" );
        ziff.put( "30", "otuz" );
        ziff.put( "40", "kırk" );
        ziff.put( "50", "elli" );
        ziff.put( "60", "altmış" );
        ziff.put( "70", "yetmiş" );
        ziff.put( "80", "seksen" );
        ziff.put( "90", "doksan" );
        ziff.put( "100", "yüz" );
        ziff.put( "1000", "bin" );
        ziff.put( "1000000", "milyon" );
        ziff.put( "1000000000", "milyar" );
        ziff.put( "1000000000000", "trilyon" );
        ziff.put( "1000000000000000", "katrilyon" );
    }

    /**
     * Both arguments must be Numbers: dNumber is the value and iDecimalPoint the count of fraction
     * places, where zero means the value is rounded to a whole number and no fraction is written.
     */
    @Override
    public Object toWords( Object dNumber, Object iDecimalPoint )
    {
        try {
            // Decimal To Words
            //----------------------------------------------------------------------
            double number = ( (Number)dNumber ).doubleValue();
            int nv = ( (Number)iDecimalPoint ).intValue();

            long iVKNr;

            double sVN;
            // Stays a run of nv "x" marks unless a non-zero fraction survives rounding.
            String sCounter = "x"; // for 00..0x
            String sRVKNr = "10";  // for 100..00
            // 10^nv, denominator of the fraction
            double dSeperator = 10;

            // Math.round rounds halves upward, so 2.5 becomes 3 but -2.5 becomes -2 before the
            // sign is dropped.
            if( nv == 0 )
            {
                iVKNr = Math.abs( Math.round( number ) );
            }
            else
            {
                // 10^n
                for( int i = 1; i < nv; i++ )
                {
                    sRVKNr = sRVKNr + "0";
                    sCounter = sCounter + "x";
                    dSeperator = dSeperator * 10.0;
                }
                // vor der Dezimal;  " Vorkommateil "
                iVKNr = Math.abs( (long)number );
                // find nuber after dSeperator, that are not only zero
                sVN = Math.abs( number ) - iVKNr;
                // A whole value keeps the x marks, so 5.0 with two places ends as "beş ve xx /
                // 100".
                if( sVN > 0 )
                {
                    // Scales the fraction to a count of 1/10^nv units: 12.34 with nv 2 gives about
                    // 33.99999, rounded to 34.
                    sVN = Math.round( dSeperator * sVN );

                    // Rounding can reach the denominator itself: 2.999 with nv 2 gives 300/100, so
                    // one is carried into the whole part and the x marks stay.
                    if( ( sVN / dSeperator ) >= 1 )
                    {
                        iVKNr++;
                    }
                    else
                    {
                        // Leading zeros are lost here, so 0.05 with nv 2 is written as "5" over
                        // "100".
                        sCounter = ( new Integer( (int)sVN ).toString() );
                    }
                }
            }

            String like = ( iVKNr ) + "";
            StringBuilder ausgabe = new StringBuilder();
            // The sign is taken from the unrounded input, so -0.3 with no places reads "eksi
            // sıfır".
            if( number < 0.0 )
            {
                ausgabe.append( ziff.get( "minus" ) + " " );
            }

            String sGab = (String)ziff.get( "gap" );
            String binding = (String)ziff.get( "bind" );
            if( iVKNr == 0 )
            {
                ausgabe.append( ziff.get( "0" ) + sGab );
            }
            else
            {
                int anzahl = like.length();
                // ganzzahliges Ergebnis>0
                // number of complete 3-digit groups;  6789 -> 1; 1 -> 0
                int nz = anzahl / 3;
                // digits in the leading group
                int restz = anzahl % 3;
                // z is the number of groups to the right of the current one; z 0 is the units
                // group, which has no scale word.
                for( int z = nz; z >= 0; z-- )
                {
                    String sT = "";
                    // a remainder of 0 means the leading group has 3 digits
                    if( restz == 0 )
                    {
                        // When the digit count is a multiple of three, nz already counts the
                        // leading group as complete, so z drops by one: 123456 gives nz 2, then z
                        // 1 with the three-digit group "123" and the word "bin".
                        z = z - 1;
                        restz = 3;
                    }
                    // if one will have  a "thousands" for following entries
                    if( z > 0 )
                    {
                        // Builds the scale key "1" plus 3·z zeros: z 1 gives "1000" (bin), z 2
                        // gives "1000000" (milyon).
                        StringBuilder num = new StringBuilder().append( "1000" );
                        for( int i = 1; i < z; i++ )

                        {
                            num.append( "000" );
                        }
                        sT = ziff.get( num.toString() ) + sGab;
                    }
                    // The group ends 3·z digits before the end of the string and is restz digits
                    // long: for 1234 it is "1" at z 1 (its "bir" dropped, then "bin") and "234" at
                    // z 0, giving "binikiyüzotuzdört".
                    int begin = ( anzahl - 3 * z ) - restz;
                    int end = anzahl - 3 * z;
                    // takes from 1000 the number thousand part.
                    String sZwS = like.substring( begin, end );
                    // A group holding only zeros writes nothing, not even its scale word, so
                    // 1000000 gives just "birmilyon".
                    int iT = ( new Integer( sZwS ) ).intValue();
                    // if zwS was "010" iT would be 10
                    if( iT != 0 )
                    {

                        // count is the digit's place within the group: 3 for hundreds, 2 for tens,
                        // 1 for units.
                        for( int count = restz; count > 0; count-- )
                        {
                            // if restz=3 and number is 10 then zwS is equal "0"+"1"+"0"
                            String nx = sZwS.substring( ( restz - count ), ( restz - count ) + 1 );
                            switch( count )
                            {
                                case 3:
                                    // A zero hundreds digit writes nothing; a 1 is written only as
                                    // the hundred word, so 115 starts with "yüz" and 215 with
                                    // "ikiyüz".
                                    if( !nx.equals( "0" ) )
                                    {
                                        if( ( count == 3 ) && ( nx.equals( "1" ) ) )

                                        {
                                            // one hundred is just "yüz"
                                        }
                                        else
                                        {
                                            ausgabe.append( ziff.get( nx ) + sGab );
                                        }
                                        String hundred = (String)ziff.get( "100" );
                                        ausgabe.append( hundred + sGab );
                                    }
                                    break;
                                case 2:
                                case 1:
                                    // zwischen 10 und 20 Nur "10"
                                    if( ( count == 2 ) && ( nx.equals( "1" ) ) )

                                    {
                                        // A tens digit of 1 takes the last two digits as one teen
                                        // key, for example "215" yields "15", which is "onbeş";
                                        // count is set to 0 so the units digit is not written
                                        // again.
                                        String teen = sZwS.substring( ( restz - count ) );
                                        ausgabe.append( ziff.get( teen ) );
                                        count = 0;
                                    }
                                    else
                                    {
                                        // A tens digit of 2 or more gets a zero added to match its
                                        // key, "3" becoming "30" (otuz); a zero tens digit falls
                                        // through and writes nothing.
                                        if( ( count == 2 ) && ( nx.charAt( 0 ) >= '2' ) )
                                        {
                                            nx += "0";
                                        }
                                        // a single leading "1" before "bin" is omitted
                                        if( ( !nx.equals( "0" ) ) && ( !( ( z == 1 ) && ( iT == 1 ) && ( nx
                                            .equals( "1" ) ) ) ) )

                                        {
                                            // The "bir" is skipped only when z is 1 and the
                                            // thousands group has the value one. So 1234 starts
                                            // with "bin" and 1001000 has "milyonbin", while
                                            // 1000000 still starts with "bir".
                                            ausgabe.append( ziff.get( nx ) );
                                        }
                                        // The bind word goes only between a tens word and a
                                        // non-zero unit; it is empty in this table, so 34 reads
                                        // "otuzdört".
                                        if( ( count == 2 ) && ( nx.charAt( 0 ) >= '2' )
                                            && ( !( sZwS.substring( ( restz - 1 ) ).equals( "0" ) ) ) )

                                        {
                                            ausgabe.append( binding );
                                        }
                                    }
                                    break;
                            }
                        }
                        // The scale word follows the group's digits; for the units group sT is
                        // empty.
                        ausgabe.append( sGab + sT );
                        // nur first time.
                        if( z != 0 )
                        {
                            // The leading group always has a non-zero first digit, so this reset
                            // runs after it and every later group is read as three digits.
                            restz = 3;
                        }
                    }
                }
            }
            if( nv != 0 )
            {
                // Adds " ve", the fraction digits or x marks, " / " and the denominator, for
                // example "oniki ve 34 / 100".
                ausgabe.append( ziff.get( "and" ) + " " + sCounter + " / " + sRVKNr );
            }

            return ausgabe.toString();
        }
        catch( Throwable t )
        {
            // Any failure, such as an argument that is not a Number, gives the literal text
            // "Error" instead of an exception.
            return "Error";
        }
    }

}
