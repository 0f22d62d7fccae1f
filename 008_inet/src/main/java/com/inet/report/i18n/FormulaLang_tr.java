/*
 * Spells a number out in Turkish words, with an optional fraction written as digits over a power
 * of ten. toWords rounds the value to the requested decimal places, then walks the integer digits
 * in groups of three from the most significant group down, appending hundreds, tens, units and
 * scale words from the static words table. Because gap and bind map to empty strings the words run
 * together, e.g. 2345 gives "ikibinüçyüzkırkbeş".
 */
package com.inet.report.i18n;

import java.util.HashMap;

public class FormulaLang_tr extends FormulaLang {

    /**
     * Keys are digit strings or connector names; scale words have no plural forms, and "and"
     * carries a leading space so it attaches directly after the last number word.
     */
    private static final HashMap words = new HashMap();
    static {
        words.put("komma", "virgül");
        words.put("minus", "eksi");
        words.put("and", " ve");
        words.put("gap","");
        words.put("bind","");
        words.put("0","sıfır");
        words.put("1","bir");
        words.put("2","iki");
        words.put("3","üç");
        words.put("4","dört");
        words.put("5","beş");
        words.put("6","altı");
        words.put("7","yedi");
        words.put("8","sekiz");
        words.put("9","dokuz");
        words.put("10","on");
        words.put("11","onbir");
        words.put("12","oniki");
        words.put("13","onüç");
        words.put("14","ondört");
        words.put("15","onbeş");
        words.put("16","onaltı");
        words.put("17","onyedi");
        words.put("18","onsekiz");
        words.put("19","ondokuz");
        words.put("20","yirmi");
        words.put("30","otuz");
        words.put("40","kırk");
        words.put("50","elli");
        words.put("60","altmış");
        words.put("70","yetmiş");
        words.put("80","seksen");
        words.put("90","doksan");
        words.put("100","yüz");
        words.put("1000","bin");
        words.put("1000000","milyon");
        words.put("1000000000","milyar");
        words.put("1000000000000","trilyon");
        words.put("1000000000000000","katrilyon");
    };

    /*
     * (non-Javadoc)
     * @see com.inet.report.i18n.FormulaLang#toWords
     */
    @Override
    public Object toWords(Object value, Object exp) {
        // Any failure, such as a value or exp that is not a Number, is caught at the end and
        // turned into the string "Error".
        try {
            double amount, decimalsFactor;
            long val;
            StringBuffer result;
            String thousand, gap, bind, head;
            int decimals, length, thousands, rest;
            String sd = "x";
            String sn = "10";

            amount = ((Number)value).doubleValue();
            decimals = ((Number)exp).intValue();
            decimalsFactor = 10;
            if ( decimals == 0 ) {
                // no decimal place
                val = Math.abs( Math.round( amount ) );
            } else {
                // For exp decimals, sn becomes "1" followed by that many zeros, sd that many "x"
                // characters and decimalsFactor 10^decimals; e.g. exp 2 gives sn "100", factor
                // 100.
                for ( int i = 1; i < decimals; i++ ) {
                    sn += "0";
                    sd += "x";
                    decimalsFactor *= 10;
                }
                // round to decimal places
                val = Math.abs((long)amount);
                // e.g. 3.456 with 2 decimals gives val 3 and frac round(45.6) = 46, so sd "46";
                // the numerator is not zero-padded, so 0.05 gives "5 / 100".
                double frac = Math.abs(amount) - val;
                if ( frac > 0 ) {
                    frac = Math.round( (double)decimalsFactor * frac );
                    // A fraction that rounds to a whole unit, e.g. 2.999 with 2 decimals,
                    // increments the integer part and leaves sd as its x characters, as does a
                    // fraction of exactly zero.
                    if ( (double)frac / (double)decimalsFactor >= 1 ) {
                        val = val + 1;
                    } else {
                        sd = new Integer((int)frac).toString();
                    }
                }
            }
            String strAmount = new Long((long)val).toString();

            // make the string in front of the decimal point
            result = new StringBuffer();
            if ( amount < 0 ) {
                result.append(words.get("minus")+" ");
            }

            gap = (String)words.get("gap");
            bind = (String)words.get("bind");
            if ( val == 0 ) {
                result.append(words.get("0") + gap);
            } else {
                length = strAmount.length();
                // rest is the size of the leftmost, possibly short, group and thousands the count
                // of full groups, e.g. 2345 gives thousands 1, rest 1.
                thousands = length / 3;
                rest = length % 3;


                for ( int th = thousands; th >= 0; th-- ) {
                     thousand = "";
                     // A length divisible by three makes the first group a full one with one fewer
                     // scale level; only the first pass can see rest 0.
                     if( rest == 0 ) {
                         th--;
                         rest = 3;
                     }
                     if( th > 0 ) {
                        // The scale key is "1000" plus th-1 further "000": th 1 gives bin, th 2
                        // milyon. It is built for every group but only appended when the group is
                        // nonzero.
                        StringBuffer T = new StringBuffer( "1000" );
                        for ( int i = 1; i<th; i++ ) {
                            T.append( "000" );
                        }
                        thousand = (String)words.get(T.toString()) + gap;
                     }
                     String cipher = strAmount.substring( length - 3*th - rest, length - 3*th );
                     if( (new Integer(cipher)).intValue() != 0 ) {
                         for (int i = rest; i > 0; i--) {
                             String e = cipher.substring((rest-i), (rest-i)+1);
                             if ( i > 2 ) {
                                 if( !e.equals("0") ) {
                                     // i is always 3 here, so the digit word is left out only for
                                     // a hundreds digit of 1: 100 reads "yüz", 300 "üçyüz".
                                     if( i != 3 || !e.equals("1") ) {
                                        result.append((String)words.get(e) + gap);
                                     }

                                   head = (String)words.get("100");
                                    result.append(head + gap);
                                 }
                             } else {
                                 // A tens digit of 1 means ten to nineteen: both digits are looked
                                 // up as one key, such as "11" for onbir, and the break skips the
                                 // units digit.
                                 if( i == 2 && e.equals("1") ) {
                                     e = cipher.substring((rest-i));
                                     result.append((String)words.get(e));
                                     break;
                                 } else if (i == 2 && (int)e.charAt(0) >= 50) {
                                    e += "0";
                                 }
                                 // A lone units 1 in the thousands group is dropped, so 1000 reads
                                 // "bin" and 1001000 "birmilyonbin", while 1000000 keeps
                                 // "birmilyon".
                                 if( !e.equals("0") && !(th==1 && new Integer(cipher).intValue()==1 && e.equals("1") )) {
                                     result.append((String)words.get(e));
                                 }
                                 // bind is placed between a tens word and a nonzero units digit;
                                 // as bind maps to an empty string here, the two words join
                                 // directly.
                                 if (i == 2 && (int)e.charAt(0) >= 50 && !cipher.substring(rest-1).equals("0")){
                                    result.append(bind);
                                 }
                             }
                         }
                         // Every group after the first is a full three digits, hence rest 3.
                         result.append(gap + thousand);
                         rest = 3;
                     }
                }
            }
            // decimal places
            if ( decimals != 0 ) {
                // e.g. 1.5 with one decimal gives "bir ve 5 / 10"; unlike the integer words,
                // nothing here is capitalized.
                result.append(words.get("and")+" "+sd+" / "+sn);
            }

            return result.toString();
        } catch (Throwable tt) {
            return "Error" ;
        }
    }
}
