package com.inet.report.i18n;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;

/**
 * "toWords" function Chinese implementation.
 */
public class FormulaLang_zh extends FormulaLang implements Serializable {

    private final static HashMap wordMap = new HashMap();

    static {
        wordMap.put("minus", "\u8ca0");
        wordMap.put("and", " \u70b9");
        wordMap.put("gap", "");
        wordMap.put("bind", "");
        wordMap.put("0", "\u3007");
        wordMap.put("1", "\u4e00");
        wordMap.put("2", "\u4e8c");
        wordMap.put("3", "\u4e09");
        wordMap.put("4", "\u56db");
        wordMap.put("5", "\u4e94");
        wordMap.put("6", "\u516d");
        wordMap.put("7", "\u4e03");
        wordMap.put("8", "\u516b");
        wordMap.put("9", "\u4e5d");
        wordMap.put("10", "\u5341");
        wordMap.put("100", "\u767e");
        wordMap.put("1000", "\u5343");
        wordMap.put("10000", "\u4e07");
        wordMap.put("100000000", "\u4ebf");
        wordMap.put("1000000000000", "\u5146");
    }


    public Object toWords(Object number, Object digits) {

        try {
            double num = ((Number) number).doubleValue();       // input number
            int digs = ((Number) digits).intValue();            // number of decimal places
            String add = "x", factor = "10";                    // numerator and denominator of the fraction
            double f = 10;                                      // scale of the decimal places
            long whole;

            if (digs == 0)
                whole = Math.abs(Math.round(num));
            else {
                for (int i = 1; i < digs; i++) {            // finds needed decimal places
                    factor += "0";
                    add += "x";
                    f *= 10;
                }
                whole = Math.abs((long) num);               // integral part
                double rem = Math.abs(num) - whole;         // remainder
                if (rem > 0) {
                    rem = Math.round(f * rem);
                    if ((rem / f) >= 1)
                        whole++;
                    else
                        add = new Integer((int) rem).toString();
                }
            }
            String valWhole = new Long(whole).toString();       // remove decimal value
            StringBuffer result = new StringBuffer();

            //negative number
            if (num < 0)
                result.append(wordMap.get("minus") + " ");
            String sp = (String) wordMap.get("gap");
            boolean zero = false;                               // sign of skipped zeros before the current digit

            // simple 0
            if (whole == 0L) {
                result.append(wordMap.get("0") + sp);
            }

            //"simple" process of integers up to 40
            else if ((whole <= 40L) && wordMap.containsKey(valWhole)) {
              // Numbers with their own map key are written directly; below 40 only 1 to 10 have
              // keys.
              result.append(wordMap.get(valWhole) + sp);
            }

            else {
                int l = valWhole.length();
                // Chinese groups have four digits with the scale words for 10^4, 10^8 and 10^12;
                // 123456789 gives len 2 and attr 1.
                int len = l / 4;                            // number of full 4-digit groups
                int attr = l % 4;                           // digits in the leading group

                for (int i = len; i >= 0; i--) {            // from the highest group down to the lowest
                    String iter = "";
                    StringBuffer ext;
                    if (attr == 0) {                        // if length was divisible by 4
                        i--;
                        attr = 4;
                    }
                    if (i > 0) {                            // unit word of this group
                        ext = new StringBuffer("10000");
                        for (int n = 1; n < i; n++)
                            ext.append("0000");
                        iter = (String) wordMap.get(ext.toString()) + sp;
                    }
                    String group = valWhole.substring(l - 4 * i - attr, l - 4 * i); // digits of the current group
                    int triple = new Integer(group);        // numeric value of the group
                    if (triple == 0) {                      // a group of zeros only
                        // An all-zero group sets the zero flag, so one zero word appears before
                        // the next non-zero digit.
                        zero = true;
                        continue;
                    }
                    boolean ten = false;                    // leading group from 10 to 19 is written without "one"
                    // A leading group from 10 to 19 omits the "one" before the tens word.
                    if (i == len && (triple >= 10 && triple < 20))
                        ten = true;

                    for (int q = attr; q > 0; q--) {            // entering the separable group
                        String str = group.substring(attr - q, attr - q + 1); // current digit
                        if (str.equals("0")) {
                            // Zero digits set the flag that writes one zero word before the next
                            // non-zero digit in the group; a zero in the last place clears the
                            // flag instead.
                            if (q == 1) zero = false;
                            else zero = true;
                            continue;
                        }
                        if (zero) result.append(wordMap.get("0"));
                        // A leading 1 in the tens place becomes the key "10"; the flag stops the
                        // tens word from being added a second time.
                        if ((q == 2) && (str.charAt(0) == '1') && (whole < 20 || ten))
                            str += "0";
                        result.append(wordMap.get(str) + sp);             // replacing values regarding wordMap's values
                        String unit = "";

                        switch (q) {
                            case 2:
                                if (ten) {                  // detection of the possible "10XX" syllable
                                    ten = false;
                                    // For a group equal to 10, setting q to 0 ends the digit loop
                                    // after the tens word.
                                    if (triple == 10)
                                        q = 0;
                                    break;
                                }
                                if (whole >= 20)
                                  unit = (String)wordMap.get("10");
                                break;

                            case 3:
                                unit = (String) wordMap.get("100");
                                break;

                            case 4:
                                unit = (String) wordMap.get("1000");
                                break;
                        }
                        result.append(unit + sp);                    // writing the "10,100,1000" etc
                        zero = false;  // reset the zero flag
                    }
                    result.append(sp + iter);
                    attr = 4;
                }
            }

            if (digs != 0) {                            // adds after separator needed numbers (if set)
                result.append(wordMap.get("and") + " ");
                String next;
                if (add.startsWith("x"))                // starts with "x"?
                    next = "";                            // no decimal remainder
                else {
                    // Rebuilds the decimal digits from the rounded numerator; numerator 5 with f
                    // 100 gives "0.05", which becomes "05".
                    double t = (new Double(add)).doubleValue() / f; // extracting the float part
                    String dj = BigDecimal.valueOf(t).toPlainString(); // from double
                    next = dj.substring(2, dj.length());    // delete first two characters ("0","."-chars)
                }

                int ij = next.length();
                int jk = digs - ij;
                // Pads with zeros to digits places, so no remainder gives a zero word for each
                // place.
                if ((jk) > 0) {
                    for (int j = 0; j < jk; j++)          // pad the decimal digits with zeros
                        next += "0";                      // up to the requested number of places
                }
                // Each decimal digit is written as a separate word after the decimal separator.
                for (int i = 0; i < digs; i++) {
                    String keeper = next.substring(i, i + 1);
                    result.append(wordMap.get(keeper));
                }
            }

            return result.toString();
        } catch (Throwable t) {
        }
        return "Error";
    }
}
