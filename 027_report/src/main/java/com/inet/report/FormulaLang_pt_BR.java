/*
 * Spells a number in Brazilian Portuguese words and returns the text, or "Error" if anything
 * throws. The rounding and fraction split work as in the other language classes. The integer
 * magnitude is then walked in three-digit groups, starting with the most significant. Each nonzero
 * group writes its hundreds, tens and units, joined by the "and" word, then its scale word
 * followed by a comma and a space. From millions upward the scale switches to a plural entry when
 * the group is above 1. Afterwards a trailing comma is handled, the fraction is appended, and the
 * character after any minus word is upper-cased.
 */
package com.inet.report;

import com.inet.report.zw.c;
import com.inet.report.zw.m;

/**
 * Converts numbers to words (portuguese brasilian).
 */
@SuppressWarnings("nls")
public class FormulaLang_pt_BR extends FormulaLang {
    /**
     * The serial version UID
     */
    private static final long serialVersionUID = -8631774219084432642L;
    private static final c words;

    static {
        // Initialize the name map
        words = new c();

        words.a("minus", "menos");
        words.a("and", "e");
        words.a("gap", " ");
        words.a("bind", ",");

        words.a("0", "zero");

        words.a("1", "um");
        words.a("2", "dois");
        words.a("3", "três");
        words.a("4", "quatro");
        words.a("5", "cinco");
        words.a("6", "seis");
        words.a("7", "sete");
        words.a("8", "oito");
        words.a("9", "nove");

        words.a("10", "dez");
        words.a("11", "onze");
        words.a("12", "doze");
        words.a("13", "treze");
        words.a("14", "catorze");
        words.a("15", "quinze");
        words.a("16", "dezesseis");
        words.a("17", "dezessete");
        words.a("18", "dezoito");
        words.a("19", "dezenove");
        words.a("20", "vinte");
        words.a("30", "trinta");
        words.a("40", "quarenta");
        words.a("50", "cinqüenta");
        words.a("60", "sessenta");
        words.a("70", "setenta");
        words.a("80", "oitenta");
        words.a("90", "noventa");
        words.a("100", "cento");
        words.a("200", "duzentos");
        words.a("300", "trezentos");
        words.a("500", "quinhentos");

        words.a("1000", "mil");

        words.a("1000000", "milhão");
        words.a("1000000X", "milhões");
        words.a("1000000000", "bilhão");
        words.a("1000000000X", "bilhões");
        words.a("1000000000000", "trilhão");
        words.a("1000000000000X", "trilhões");
        words.a("1000000000000000", "quadrilhão");
        words.a("1000000000000000X", "quadrilhões");
    }

    @Override
    public Object toWords(Object param0, Object param1) {
        try {
            double num = ((Number)param0).doubleValue();
            long ilevelf = 0;
            int fractionDigits = ((Number)param1).intValue();
            String fraction = "x";
            String prec = "10";
            double precf = 10;
            // With n fraction digits, prec is "1" followed by n zeros and precf is 10^n; 7.25 with
            // n=2 yields fraction "25", while 7.999 rounds its fraction to 100 and carries it into
            // ilevelf 8, leaving fraction as "xx".
            if (fractionDigits != 0) {
                for (int i = 1; i < fractionDigits; i++) {
                    prec += "0";
                    fraction += "x";
                    precf *= 10;
                }
                ilevelf = Math.abs((long)num);
                double levelf = Math.abs(num) - ((double)ilevelf);
                if (levelf > 0) {
                    double lf = Math.round(precf * levelf);
                    if ((lf / precf) >= 1) {
                        ilevelf++;
                    } else {
                        fraction = new Integer((int)lf).toString();
                    }
                }
            } else {
                // Without fraction digits the value is rounded to the nearest integer before its
                // sign is dropped.
                ilevelf = Math.abs(Math.round(num));
            }

            String level = new Long(ilevelf).toString();

            m buf = m.c();

            if (num < 0) {
                buf.a(words.c("minus") + " ");
            }

            final String gap = (String)words.c("gap");
            final String bind = (String)words.c("bind");

            if (ilevelf != 0) {
                // "1234567" splits into one leading digit (lb=1) plus two full groups: "1", "234",
                // "567"; a length divisible by three makes the block below lower j so that the
                // first group is full.
                int parlength = level.length() / 3;
                int lb = level.length() % 3;

                for (int j = parlength; j >= 0; j--) {
                    String number = "";

                    if (lb == 0) {
                        j--;
                        lb = 3;
                    }

                    String sub = level.substring(level.length() - 3 * j - lb, level.length() - 3 * j);

                    if (j > 0) {
                        // The scale string is "1000" plus j-1 runs of "000": j=1 is thousands and
                        // j=2 is millions.
                        m mm = m.b("1000");
                        for (int i = 1; i < j; i++) {
                            mm.a("000");
                        }

                        number = mm.toString();

                        if (j > 1) {
                            // From millions upward, a group above 1 uses the string with "X"
                            // appended, so 2000000 uses "1000000X"; thousands never change.
                            number = ((new Integer(sub).intValue()) > 1 ? number + "X" : number);
                        }

                        // The scale text is the word followed by bind and gap, that is ", ".
                        number = words.c(number) + bind + gap;
                    }

                    if (new Integer(sub).intValue() != 0) {
                        for (int k = lb; k > 0; k--) {
                            String str = sub.substring(lb - k, lb - k + 1);
                            if (k > 2) {
                                if (!str.equals("0")) {
                                    String trailing = (String)words.c("100");
                                    // For hundreds, exactly "100" reads "cem" and 2, 3 and 5 have
                                    // their own entries. A 1 in any other group keeps "cento". Any
                                    // other digit writes its unit word, then "cento" plus "s", so
                                    // 4 gives "quatro" followed by "centos".
                                    if (sub.equals("100")) {
                                        trailing = "cem";
                                    } else if (str.equals("2") || str.equals("3") || str.equals("5")) {
                                        trailing = (String)words.c(str + "00");
                                    } else if (!str.equals("1")) {
                                        trailing += "s";
                                        buf.a(words.c(str));
                                    }
                                    buf.a(trailing);
                                }
                            } else {
                                // Before a nonzero tens or units digit, the "and" word between
                                // gaps is added when buf.e() is positive, unless the text so far
                                // is only the minus word or ends with a scale's comma; "245" thus
                                // joins the "200", "40" and "5" entries with " e ".
                                if (!str.equals("0") && buf.e() > 0) {
                                    if (!buf.toString().trim().equals(words.c("minus")) && !buf.toString().trim().endsWith(bind)) {
                                        buf.a(gap + words.c("and") + gap);
                                    }
                                }
                                // A tens digit of 1 reads the last two digits as one entry (10 to
                                // 19) and ends the group.
                                if ((k == 2) && str.equals("1")) {
                                    String add = sub.substring(lb - k);
                                    buf.a(words.c(add));
                                    break;
                                }

                                // 2,|20..2|9 10er
                                if ((k == 2) && (str.charAt(0) >= '2')) {
                                    str += "0";
                                }
                                if (!str.equals("0")) {
                                    buf.a(words.c(str));
                                }
                            }
                        }
                        // lb is reset to 3 because only the leading group can be short.
                        buf.a(gap + number);
                        lb = 3;
                    } else {
                        // An all-zero group, such as the middle group of 1000005, writes neither
                        // digits nor its scale word.
                        continue;
                    }
                }
            } else {
                buf.a((words.c("0") + gap));
            }

            // This applies when the trimmed text ends with bind, which happens when the last
            // written group carried a scale and every later group was zero, as in 2000, which ends
            // "dois mil, ".
            if (buf.toString().trim().endsWith(bind)) {
                buf.c((buf.e() - 2), (buf.e() - 1));
            }

            if (fractionDigits != 0) {
                buf.a(words.c("and") + " " + fraction + " / " + prec);
            }

            // start is 0 when buf.c of the minus word returns -1; otherwise it is that word's
            // length plus one, which is 6 for "menos" and steps past the word and its space.
            int start = buf.c((String)words.c("minus")) == -1 ? 0 : ((String)words.c("minus")).length() + 1;

            // The character given by buf.c(start) is upper-cased and passed to buf.a at the same
            // start.
            char[] firtsLettertoUppercase = {buf.c(start)};
            buf.a(start, new String(firtsLettertoUppercase).toUpperCase().toCharArray()[0]);

            return buf.toString();
        } catch (Throwable e) {
            return "Error";
        }
    }

}
