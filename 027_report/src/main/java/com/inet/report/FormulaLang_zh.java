/*
 * Spells a number in Chinese characters and returns the text, or "Error" if anything throws. The
 * rounding and fraction split work as in the other language classes, but the integer magnitude is
 * read in four-digit groups. Each digit is followed by its thousands, hundreds or tens character,
 * and each group by its myriad scale character. A zero flag carried across digits and groups
 * writes one zero entry before the next nonzero digit. Fraction digits are spelled one by one
 * after the "and" entry, not written as a ratio.
 */
package com.inet.report;

import java.io.Serializable;
import java.math.BigDecimal;

import com.inet.report.zw.c;
import com.inet.report.zw.m;

/**
 * Converts numbers to words (chinese).
 */
@SuppressWarnings("nls")
public class FormulaLang_zh extends FormulaLang implements Serializable {
    /**
     * The serial version UID
     */
    private static final long serialVersionUID = -2782444044407752825L;

    /**
     * Filled once in the static block and shared by every toWords call.
     */
    private static final c words;

    static {
        // Initialize the name map
        words = new c();

        words.a("minus", "負");
        words.a("and", " 点");
        words.a("gap", "");
        words.a("bind", "");

        words.a("0", new String(new char[] { 0x3007 }));
        words.a("1", "一");
        words.a("2", "二");
        words.a("3", "三");
        words.a("4", "四");
        words.a("5", "五");
        words.a("6", "六");
        words.a("7", "七");
        words.a("8", "八");
        words.a("9", "九");

        words.a("10", "十");
        words.a("100", "百");
        words.a("1000", "千");
        words.a("10000", "万");
        words.a("100000000", "亿");
        words.a("1000000000000", "兆");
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
                // Without fraction digits the value is rounded before its sign is dropped.
                ilevelf = Math.abs(Math.round(num));
            }
            String level = new Long(ilevelf).toString();
            m buf = m.c();
            if (num < 0) {
                buf.a(words.c("minus") + " ");
            }
            final String gap = (String)words.c("gap");
            // zero records skipped zeros that must be spoken before the next nonzero digit.
            boolean zero = false;

            if (ilevelf == 0) {
                buf.a((words.c("0") + gap));
            } else if (ilevelf <= 40 && words.b(level)) {
                buf.a((words.c(level) + gap));
            } else {
                // Groups have four digits: "123456" gives parlength 1 and lb 2, so "12" then
                // "3456"; a length divisible by four makes the block below lower j so the first
                // group is full.
                int parlength = level.length() / 4;
                int lb = level.length() % 4;
                for (int j = parlength; j >= 0; j--) {
                    String number = "";
                    if (lb == 0) {
                        j--;
                        lb = 4;
                    }

                    if (j > 0) {
                        // The scale string is "10000" plus j-1 runs of "0000": j=1 gives "10000",
                        // j=2 gives "100000000" and j=3 gives "1000000000000".
                        m mm = m.b("10000");
                        for (int i = 1; i < j; i++) {
                            mm.a("0000");
                        }

                        number = mm.toString();
                        number = words.c(number) + gap;
                    }

                    String sub = level.substring(level.length() - 4 * j - lb, level.length() - 4 * j);
                    int value = new Integer(sub);

                    // An all-zero group writes no scale and leaves zero set for the next nonzero
                    // digit.
                    if (value == 0) {
                        zero = true;

                        continue;
                    }

                    boolean onlyOne = false;
                    // A leading group from 10 to 19 drops its leading one: 150000 writes the "10"
                    // entry, "5" and then the "10000" scale, giving 十五万.
                    if (j == parlength && value >= 10 && value < 20) {
                        onlyOne = true;
                    }

                    for (int k = lb; k > 0; k--) {
                        String str = sub.substring(lb - k, lb - k + 1);
                        // An inner zero, as in 1005, sets the flag so the units digit is preceded
                        // by the "0" entry, giving 一千, the zero entry, then 五.
                        if (str.equals("0")) {
                            if (k == 1) { // zeros at the end of a group are not carried over
                                zero = false;
                            } else {
                                zero = true;
                            }
                        } else {
                            if (zero) {
                                buf.a(words.c("0"));
                            }
                            // 10er
                            if ((k == 2) && (str.charAt(0) == '1') && (ilevelf < 20 || onlyOne)) {
                                str += "0";
                            }
                            buf.a(words.c(str) + gap);

                            String add = "";
                            // k gives the place within the group: 4 adds 千, 3 adds 百, 2 adds 十
                            // when ilevelf is 20 or more outside the leading-teen case, and 1 adds
                            // nothing, so 125 writes 一百二十五.
                            switch (k) {
                                case 2:
                                    if (onlyOne) {
                                        onlyOne = false;
                                        if (value == 10) {
                                            // For a group of exactly 10 the loop ends here, since
                                            // its units digit is zero.
                                            k = 0;
                                        }
                                    } else if (ilevelf >= 20) {
                                        add = (String)words.c("10");
                                    }
                                    break;
                                case 3:
                                    add = (String)words.c("100");
                                    break;
                                case 4:
                                    add = (String)words.c("1000");
                                    break;

                            }
                            buf.a(add + gap);
                            zero = false;
                        }
                    }
                    buf.a(gap + number);
                    // Only the leading group can be shorter than four digits.
                    lb = 4;
                }
            }

            if (fractionDigits != 0) {
                buf.a(words.c("and") + " ");
                String thousands = "";
                double thousandsdouble = 0;
                // The rounded digits are turned back into a fraction and its digits after "0." are
                // taken: "5" over 100 gives 0.05 and "05". Trailing zeros pad the result to the
                // requested count, so "50" over 100 gives "5", padded to "50". An "x" placeholder
                // gives all zeros.
                if (!fraction.startsWith("x")) {
                    thousandsdouble = new Double(fraction) / precf;
                    String tmp = BigDecimal.valueOf(thousandsdouble).toPlainString();
                    thousands = tmp.substring(2, tmp.length());
                }
                int length = thousands.length();
                if ((fractionDigits - length) > 0) {
                    int dif = fractionDigits - length;
                    for (int i = 0; i < dif; i++) {
                        thousands += "0";
                    }
                }
                // Each fraction digit is written as its own entry, so 0.05 with two digits reads
                // the "0" entry, then 五.
                for (int i = 0; i < fractionDigits; i++) {
                    String str = thousands.substring(i, i + 1);
                    buf.a(words.c(str));
                }
            }

            return buf.toString();
        } catch (Throwable e) {
            return "Error"; // no nls
        }
    }
}
