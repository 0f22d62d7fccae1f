/*
 * Spells a number out in Brazilian Portuguese words, with an optional fraction written as digits
 * over a power of ten. toWords rounds the value to the requested decimal places, then walks the
 * integer digits in groups of three from the most significant group down. For each group it looks
 * up hundreds, tens, units and scale words in the static words table and joins them with "e" and
 * comma separators. A final pass strips a trailing comma, appends the fraction and capitalizes the
 * first word after any minus sign.
 */
package com.inet.report.i18n;

import java.util.HashMap;

public class FormulaLang_pt_BR extends FormulaLang {

    /**
     * Keys are digit strings or the connector names minus, and, gap and bind; a key ending in X
     * holds the plural form of that scale word.
     */
    private static final HashMap words = new HashMap();
    static{
        words.put("minus", "menos");
        words.put("and", "e");
        words.put("gap", " ");
        words.put("bind", ",");
        words.put("0", "zero");
        words.put("1", "um");
        words.put("2", "dois");
        words.put("3", "três");
        words.put("4", "quatro");
        words.put("5", "cinco");
        words.put("6", "seis");
        words.put("7", "sete");
        words.put("8", "oito");
        words.put("9", "nove");
        words.put("10", "dez");
        words.put("11", "onze");
        words.put("12", "doze");
        words.put("13", "treze");
        words.put("14", "catorze");
        words.put("15", "quinze");
        words.put("16", "dezesseis");
        words.put("17", "dezessete");
        words.put("18", "dezoito");
        words.put("19", "dezenove");
        words.put("20", "vinte");
        words.put("30", "trinta");
        words.put("40", "quarenta");
        words.put("50", "cinqüenta");
        words.put("60", "sessenta");
        words.put("70", "setenta");
        words.put("80", "oitenta");
        words.put("90", "noventa");
        words.put("100", "cento");
        words.put("200", "duzentos");
        words.put("300", "trezentos");
        words.put("500", "quinhentos");
        words.put("1000", "mil");
        words.put("1000000", "milhão");
        words.put("1000000X", "milhões");
        words.put("1000000000", "bilhão");
        words.put("1000000000X", "bilhões");
        words.put("1000000000000", "trilhão");
        words.put("1000000000000X", "trilhões");
        words.put("1000000000000000", "quadrilhão");
        words.put("1000000000000000X", "quadrilhões");
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.i18n.FormulaLang#toWords
     */
    @Override
    public Object toWords( Object value, Object exp ) {
        // Any failure, such as a value or exp that is not a Number, is caught at the end and
        // turned into the string "Error".
        try {
            double amount, decimalsFactor;
            long val;
            StringBuffer result;
            String thousand, gap, bind;
            int decimals, length, thousands, rest;
            String sd = "x", sn = "10";

            amount = ((Number)value).doubleValue();
            decimals = ((Number)exp).intValue();
            decimalsFactor = 10;
            if ( decimals == 0 ) {
                // no decimal place
                val = Math.abs( Math.round( amount ) );
            } else {
                // For exp decimals, sn becomes "1" followed by that many zeros, sd that many "x"
                // characters and decimalsFactor 10^decimals; e.g. exp 2 gives sn "100", sd "xx",
                // factor 100.
                for ( int i = 1; i < decimals; i++ ) {
                    sn += "0";
                    sd += "x";
                    decimalsFactor *= 10;
                }
                // round to decimal places
                val = Math.abs((long)amount);
                // The fraction is scaled and rounded to an integer count of units; e.g. 3.456 with
                // 2 decimals gives val 3 and frac round(45.6) = 46, so sd "46". The numerator is
                // not zero-padded: 0.05 gives "5 / 100".
                double frac = Math.abs(amount) - val;
                if ( frac > 0 ) {
                    frac = Math.round( (double)decimalsFactor * frac );
                    // If rounding reaches a whole unit, e.g. 2.999 with 2 decimals gives 100/100,
                    // the integer part is incremented and sd keeps its x characters, as it also
                    // does when the fraction is exactly zero.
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
                result.append( words.get("minus")+" " );
            }

            gap = (String)words.get("gap");
            bind = (String)words.get("bind");
            if ( val == 0 ) {
                result.append( words.get("0") + gap );
            } else {
                // rest is the size of the leftmost, possibly short, digit group and thousands the
                // count of full groups, e.g. 1234567 gives length 7, thousands 2, rest 1.
                length = strAmount.length();
                thousands = length / 3;
                rest = length % 3;

                for ( int th = thousands; th >= 0; th-- ) {
                     thousand = "";
                     // A length divisible by three has no short leading group, so the first group
                     // is a full one with one fewer scale level; this can only happen on the first
                     // pass, since rest is set to 3 afterwards.
                     if( rest == 0 ) {
                         th--;
                         rest = 3;
                     }

                     // th counts the three-digit groups still to the right of this one, so the
                     // slice ends 3*th characters before the end.
                     String cipher = strAmount.substring( length - 3*th - rest, length - 3*th );
                     if( th > 0 ) {
                        // The scale key is "1000" plus th-1 further "000", so th 1 looks up mil,
                        // th 2 milhão, th 3 bilhão.
                        StringBuffer T = new StringBuffer( "1000" );
                        for ( int i = 1; i<th; i++ ) {
                            T.append( "000" );
                        }
                        thousand = T.toString();
                        // The plural X key is used only from millions up and only when the group
                        // value exceeds one, so 2000000 reads dois milhões while mil never
                        // changes.
                        if( th > 1 && (new Integer(cipher)).intValue() > 1 ) {
                            thousand += "X";
                        }
                        thousand = (String)words.get(thousand) + bind + gap;
                     }

                     // Zero groups are skipped along with their scale word, so 1000000 produces
                     // just "um milhão, ".
                     if( (new Integer(cipher)).intValue() != 0 ) {
                         for (int i = rest; i > 0; i--) {
                             String e = cipher.substring((rest-i), (rest-i)+1);
                             // i is the digit position counted from the right of the group: 3 is
                             // hundreds, 2 tens, 1 units.
                             if ( i > 2 ) {
                                 if( !e.equals("0") ) {
                                     String head2 = (String)words.get("100");
                                     // Exactly 100 reads cem; 200, 300 and 500 have their own
                                     // words; other digits get the digit word plus centos, e.g.
                                     // quatrocentos; a leading 1 in 101 to 199 reads cento.
                                     if (cipher.equals("100")) {
                                         head2 = "cem";
                                     } else if ( e.equals("2") || e.equals("3") || e.equals("5") ) {
                                        head2 = (String)words.get( e + "00" );
                                     } else if( !e.equals("1") ) {
                                        head2 += "s";
                                        result.append((String)words.get(e));
                                     }
                                    result.append(head2);
                                 }
                             } else {
                                 // An "e" joins a nonzero tens or units word to what came before,
                                 // except at the very start, right after the minus sign, or right
                                 // after a scale word ending in the comma.
                                 if( !e.equals("0") && result.length() > 0 && !result.toString().trim().equals(words.get("minus")) && !result.toString().trim().endsWith(bind) ) {
                                     result.append(gap + words.get("and") +gap);
                                 }
                                 // A tens digit of 1 means ten to nineteen: the last two digits
                                 // are looked up as one key, such as "17", and the break skips the
                                 // units digit.
                                 if( i == 2 && e.equals("1") ) {
                                     e = cipher.substring((rest-i));
                                     result.append((String)words.get(e));
                                     break;
                                 } else if (i == 2 && (int)e.charAt(0) >= 50) {
                                    e += "0";
                                 }
                                 if( !e.equals("0") ) {
                                     result.append((String)words.get(e));
                                 }
                             }
                         }
                         // Each nonzero group is followed by gap and its scale word, which is
                         // empty for the last group; e.g. 345 ends as "trezentos e quarenta e
                         // cinco ".
                         result.append(gap + thousand);
                         rest = 3;
                     }
                }
            }

            // Removes the comma of a trailing scale word whose lower groups are all zero; deleting
            // the second-to-last character relies on bind plus gap being the two characters ", ".
            if(result.toString().trim().endsWith(bind)) {
                result.delete(result.length() -2, result.length() -1);
            }
            // decimal places
            if ( decimals != 0 ) {
                // e.g. 1.5 with one decimal gives "um " plus "e 5 / 10".
                result.append(words.get("and")+" "+sd+" / "+sn);
            }

            // The first letter of the number words is uppercased, skipping "menos " when present,
            // so "menos dois " becomes "menos Dois ".
            int pos = result.indexOf((String)words.get("minus")) == -1 ? 0 : ((String)words.get("minus")).length()+1;
            char[] b = {result.charAt(pos)};
            result.setCharAt(pos, (new String(b).toUpperCase().toCharArray())[0]);
            return result.toString();
        } catch (Throwable tt) {
            return "Error" ;
        }
    }
}
