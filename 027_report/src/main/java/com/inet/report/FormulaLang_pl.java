/*
 * Spells a number in Polish words and returns the text, or "Error" if anything throws, such as a
 * non-Number argument. The integer magnitude is written in three-digit groups, starting with the
 * most significant group. Each group's digits are spelled as hundreds, teens, or tens and units
 * from the words table. Each group is then followed by its scale word with an ending that depends
 * on the group's value. Negative input gets the minus word in front, and when fraction digits are
 * requested the rounded fraction is appended as "i <digits> / <power of ten>".
 */
package com.inet.report;

import java.io.Serializable;

import com.inet.report.zw.c;
import com.inet.report.zw.m;

/**
 * Converts numbers to words (polish).
 */
@SuppressWarnings("nls")
public class FormulaLang_pl extends FormulaLang implements Serializable {
    /**
     * The serial version UID
     */
    private static final long serialVersionUID = -1775169763423638052L;

    /**
     * Filled once in the static block and shared by every toWords call.
     */
    private static final c words;

    static {
        // Initialize the name map
        words = new c();

        words.a("minus", "minus");
        words.a("and", "i");
        words.a("gap", " ");
        words.a("bind", " ");

        words.a("0", "zero");
        words.a("1", "jeden");
        words.a("2", "dwa");
        words.a("3", "trzy");
        words.a("4", "cztery");
        words.a("5", "pięć");
        words.a("6", "sześć");
        words.a("7", "siedem");
        words.a("8", "osiem");
        words.a("9", "dziewięć");

        words.a("10", "dziesięć");
        words.a("11", "jedenaście");
        words.a("12", "dwanaście");
        words.a("13", "trzynaście");
        words.a("14", "czternaście");
        words.a("15", "piętnaście");
        words.a("16", "szesnaście");
        words.a("17", "siedemnaście");
        words.a("18", "osiemnaście");
        words.a("19", "dziewiętnaście");
        words.a("20", "dwadzieścia");
        words.a("30", "trzydzieści");
        words.a("40", "czterdzieści");
        words.a("50", "pięćdziesiąt");
        words.a("60", "sześćdziesiąt");
        words.a("70", "siedemdziesiąt");
        words.a("80", "osiemdziesiąt");
        words.a("90", "dziewięćdziesiąt");
        words.a("100", "sto");
        words.a("200", "dwieście");
        words.a("300", "trzysta");
        words.a("400", "czterysta");
        words.a("500", "pięćset");
        words.a("600", "sześćset");
        words.a("700", "siedemset");
        words.a("800", "osiemset");
        words.a("900", "dziewięćset");
        words.a("1000", "tysiąc");
        words.a("1000000", "milion");
        words.a("1000000000", "miliard");
        words.a("1000000000000", "bilion");
    }

    @Override
    public Object toWords(Object param0, Object param1) {
        try {
            double num = ((Number)param0).doubleValue();
            long ilevelf = 0;
            int fractionDigits = ((Number)param1).intValue();
            String fraction = "x", prec = "10";
            double precf = 10;

            // With n fraction digits, prec becomes "1" followed by n zeros, fraction becomes n "x"
            // placeholders and precf becomes 10^n; n=2 gives "100", "xx" and 100.0.
            if (fractionDigits != 0) {
                for (int i = 1; i < fractionDigits; i++) {
                    prec += "0";
                    fraction += "x";
                    precf *= 10;
                }
                ilevelf = Math.abs((long)num);
                double levelf = Math.abs(num) - ((double)ilevelf);

                // The fraction is rounded to n digits: 3.456 with n=2 gives lf=round(45.6)=46 and
                // fraction "46", while 2.999 gives lf=100, which carries into ilevelf (3) and
                // keeps the "xx" placeholder, as does an exact integer.
                if (levelf > 0) {
                    double lf = Math.round(precf * levelf);

                    if ((lf / precf) >= 1) {
                        ilevelf++;
                    } else {
                        // Leading zeros are not kept, so 0.05 with n=2 gives "5".
                        fraction = new Integer((int)lf).toString();
                    }
                }
            } else {
                // Without fraction digits the whole value is rounded first; Math.round(-2.5) is
                // -2, so the magnitude is 2.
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
                // The first group holds length % 3 digits: "1234567" gives parlength 2 and lb 1,
                // so the groups are "1", "234" and "567".
                int parlength = level.length() / 3;
                int lb = level.length() % 3;

                for (int j = parlength; j >= 0; j--) {
                    String number = "";

                    // A length divisible by three has no short leading group, so j drops by one
                    // and the first group takes three digits: "123456" reads "123" at j=1, then
                    // "456" at j=0.
                    if (lb == 0) {
                        j--;
                        lb = 3;
                    }

                    String sub = level.substring(level.length() - 3 * j - lb, level.length() - 3 * j);
                    int intsub = 0;

                    // A failed parse leaves intsub at 0, which skips the group like an all-zero
                    // one.
                    try {
                        intsub = Integer.parseInt(sub);
                    } catch (Exception e) {
                    }

                    if (intsub == 0) {
                        continue;
                    }

                    if (j > 0) {
                        // The scale string is "1000" plus j-1 runs of "000", so j=2 gives
                        // "1000000".
                        m mm = m.b("1000");

                        for (int i = 1; i < j; i++) {
                            mm.a("000");
                        }

                        String mmm = (String)words.c(mm.toString());
                        String noo = "";
                        // few holds for groups ending in 2, 3 or 4 but not 12, 13 or 14; "22"
                        // qualifies and "12" does not.
                        boolean few = (sub.endsWith("2") || sub.endsWith("3") || sub.endsWith("4"))
                            && !(sub.endsWith("12") || sub.endsWith("13") || sub.endsWith("14"));

                        // Thousands suffix: groups ending in 2, 3 or 4 get "e"; all others read
                        // "tysięcy".
                        if (j == 1) {
                            if (few) {
                                noo = "e";
                            } else {
                                // A group of exactly 1 keeps the plain "1000" entry.
                                mmm = intsub == 1 ? mmm : "tysięcy";
                            }
                        }

                        // Millions and above take "y" after few groups and "ow" after all others.
                        if (j > 1) {
                            if (few) {
                                noo = "y";
                            } else {
                                noo = "ow";
                            }
                        }

                        if (intsub == 1) {
                            noo = "";
                        }

                        number = mmm + noo;

                        number = number + gap;
                    }

                    for (int k = lb; k > 0; k--) {
                        String str = sub.substring(lb - k, lb - k + 1);

                        // ignore single 1 before 1000er
                        if ((intsub == 1) && (j == parlength) && (j > 0)) {
                            break;
                        }

                        // k counts the group's digits still to read; k=3 is the hundreds digit,
                        // written from the str + "00" entry unless it is zero.
                        if (k > 2) {
                            if (!str.equals("0")) {
                                buf.a(words.c(str + "00") + gap);
                            }
                        } else {
                            // 1,|10..1|9
                            if ((k == 2) && str.equals("1")) {
                                // A tens digit of 1 takes the last two digits as one entry, such
                                // as "17", and ends this group's digit loop because the units are
                                // already covered.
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

                            // bind goes between the tens and a nonzero units digit, so "245"
                            // writes the "200", "40" and "5" entries with bind between the last
                            // two.
                            if ((k == 2) && (str.charAt(0) >= '2') && (!sub.substring(lb - 1).equals("0"))) {
                                buf.a(bind);
                            }
                        }
                    }

                    buf.a(gap + number);

                    // Only the leading group can be shorter than three digits.
                    lb = 3;
                }
            } else {
                // A magnitude of zero writes just the "0" entry.
                buf.a((words.c("0") + gap));
            }

            if (fractionDigits != 0) {
                // For example, 3.456 with two digits ends with "i 46 / 100".
                buf.a(words.c("and") + " " + fraction + " / " + prec);
            }

            return buf.toString();
        } catch (Throwable e) {
            return "Error"; // no nls
        }
    }

}
