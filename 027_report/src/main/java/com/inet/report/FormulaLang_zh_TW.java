/*
 * Spells a number in words for the zh_TW formula language, drawing every word from a static table
 * keyed by plain words and decimal numerals. toWords splits the value into a whole part and, when
 * a scale is given, a fraction rounded to that many digits. Small whole parts are used as one key.
 * Larger ones are spelled in groups of four digits, each followed by its group unit word. Every
 * fraction digit is then looked up on its own. The pieces are passed to an instance of
 * com.inet.report.zw.m, whose toString() is returned, and any failure yields "Error".
 */
package com.inet.report;

import java.io.Serializable;
import java.math.BigDecimal;

public class FormulaLang_zh_TW
    extends FormulaLang
    implements Serializable
{
    private static final long serialVersionUID = -6419138926512267618L;
    /**
     * Shared by all instances and filled once by the static block; keys are minus, and, gap, bind,
     * the digits 0 to 9, and the powers 10, 100, 1000, 10^4, 10^8 and 10^12 written out in
     * decimal, and toWords passes these same keys to table.c.
     */
    private final static com.inet.report.zw.c table = new com.inet.report.zw.c();

    static
    {
        table.a("minus", "\u8ca0"); //negative
        table.a("and", " \u9ede"); //point
        table.a("gap", "");
        table.a("bind", "");
        table.a("0", "\u96f6"); //zero
        table.a("1", "\u58f9"); //1
        table.a("2", "\u8cb3"); //2
        table.a("3", "\u53c3"); //3
        table.a("4", "\u8086"); //4
        table.a("5", "\u4f0d"); //5
        table.a("6", "\u9678"); //6
        table.a("7", "\u67d2"); //7
        table.a("8", "\u634c"); //8
        table.a("9", "\u7396"); //9
        table.a("10", "\u62fe"); //ten
        table.a("100", "\u4f70"); //hundred
        table.a("1000", "\u4edf"); //thousand
        table.a("10000", "\u842c"); //ten thousand
        table.a("100000000", "\u5104"); //hundred million
        table.a("1000000000000", "\u5146"); //trillion
    }

    /**
     * Both arguments must be Numbers, and displayfInt is the count of fraction digits to spell,
     * with 0 meaning round to a whole number; a null or non-Number argument throws inside the try
     * and comes back as "Error".
     */
    @Override
    public Object toWords(Object value, Object displayfInt)
    {
        try
        {
            double val = ((Number)value).doubleValue();
            int scale = ((Number)displayfInt).intValue();
            // pointval stays a run of x placeholders when no fraction is to be printed, and factor
            // ends as 10^scale after the loop; scale 2 gives pointval "xx" and factor 100.
            String pointval = "x";
            String dist = "10";
            double factor = 10;
            long v;

            if (scale != 0)
            {
                for (int i = 1; i < scale; i++)
                {
                    dist += "0";
                    pointval += "x";
                    factor *= 10;
                }
                // The whole part is truncated and made positive, and the sign is handled later
                // from val itself.
                v = Math.abs((long)val);
                double p = Math.abs(val) - v;
                if (p > 0)
                {
                    // Rounds the fraction to scale digits: 1.25 with scale 2 gives max 25 and
                    // pointval "25", while 2.996 gives round(99.6) = 100, which reaches 1 after
                    // dividing by factor, so the whole part carries to 3 and the fraction prints
                    // as zeros.
                    double max = Math.round(factor * p);
                    if ((max / factor) >= 1)
                    {
                        v++;
                    }
                    else
                    {
                        pointval = new Integer((int)max).toString();
                    }
                }
            }
            else
            {
                // Without a scale the value is rounded before the sign is dropped, so 2.5 becomes
                // 3, and -2.5 becomes 2 because Math.round rounds halves upward.
                v = Math.abs(Math.round(val));
            }

            String str = new Long(v).toString();
            com.inet.report.zw.m sb = com.inet.report.zw.m.c();
            // The minus word comes first whenever the input is negative, even when it rounds to
            // zero, as -0.3 with scale 0 does.
            if (val < 0)
            {
                sb.a(table.c("minus") + " ");
            }
            String gap = (String)table.c("gap");
            boolean lastZero = false;

            if (v == 0)
            {
                sb.a(table.c("0") + gap);
            }
            else
            {
                // Values above 40, or whose digit string fails table.b, are spelled by place;
                // otherwise the whole digit string is used as one key, as for 7 or 10.
                if ((v > 40) || !table.b(str))
                {
                    int wl = str.length();
                    // aq counts full four-digit groups and rem the digits in the leading partial
                    // group, and c numbers the groups from the right, starting at 0; for
                    // 123456789, aq is 2 and rem is 1, giving groups "1", "2345" and "6789".
                    int aq = wl / 4;
                    int rem = wl % 4;
                    String remval;

                    for (int c = aq; c >= 0; c--)
                    {
                        remval = "";
                        // A zero rem means the leading group is full, so it is group aq - 1 with
                        // four digits; 12345678 has aq 2 and rem 0 and is read as groups 1 and 0.
                        if (rem == 0)
                        {
                            c--;
                            rem = 4;
                        }
                        if (c > 0)
                        {
                            // Builds the key of the group unit 10^(4c): c = 1 gives "10000", c = 2
                            // gives "100000000" and c = 3 gives "1000000000000", matching the
                            // static entries.
                            com.inet.report.zw.m msb = com.inet.report.zw.m.b("10000");
                            for (int i = 1; i < c; i++)
                            {
                                msb.a("0000");
                            }
                            remval = table.c(msb.toString()) + gap;
                        }

                        // After the leading group, rem is reset to 4, so each later group is four
                        // digits and may have leading zeros, such as "0005".
                        String part = str.substring(wl - (4 * c) - rem, wl - (4 * c));
                        int iPart = new Integer(part);
                        if (iPart != 0)
                        {
                            boolean startTen = false;
                            // i is the place within the group, from 4 for thousands down to 1 for
                            // units, and it picks the unit word in the switch below.
                            for (int i = rem; i > 0; i--)
                            {
                                String dg = part.substring(rem - i, (rem - i) + 1);
                                if (!dg.equals("0"))
                                {
                                    // One zero word stands for a whole run of skipped zeros before
                                    // a nonzero digit, including zeros from an all-zero group
                                    // before it; 1005 spells as 1, thousand, zero, 5.
                                    if (lastZero)
                                    {
                                        sb.a(table.c("0"));
                                    }

                                    // Below 20 a tens digit of 1 becomes the key "10", so 15 reads
                                    // ten, 5 rather than 1, ten, 5; from 20 upward the digit and
                                    // the ten word are emitted separately.
                                    if ((i == 2) && (dg.charAt(0) == '1') && (v < 20))
                                    {
                                        dg += "0";
                                    }
                                    sb.a(table.c(dg) + gap);

                                    String dist1 = "";
                                    switch (i)
                                    {
                                        case 2:
                                            if (!startTen)
                                            {
                                                if (v >= 20)
                                                {
                                                    dist1 = (String)table.c("10");
                                                }
                                            }
                                            else
                                            {
                                                startTen = false;
                                                if (iPart == 10)
                                                {
                                                    i = 0;
                                                }
                                            }
                                            break;
                                        case 3:
                                            dist1 = (String)table.c("100");
                                            break;
                                        case 4:
                                            dist1 = (String)table.c("1000");
                                            break;
                                    }

                                    sb.a(dist1 + gap);
                                    lastZero = false;
                                }
                                else
                                {
                                    // A units zero clears lastZero, so 120 spells as 1, hundred,
                                    // 2, ten with no closing zero word.
                                    if (i == 1)
                                    {
                                        lastZero = false;
                                    }
                                    else
                                    {
                                        lastZero = true;
                                    }
                                }
                            }

                            // The group unit word follows the group's digits, while an all-zero
                            // group emits nothing and only sets lastZero; 100000005 therefore gets
                            // no ten-thousand word and gets one zero word before the 5.
                            sb.a(gap + remval);
                            rem = 4;
                        }
                        else
                        {
                            lastZero = true;
                        }
                    }
                }
                else
                {
                    sb.a(table.c(str) + gap);
                }
            }
            if (scale != 0)
            {
                // The and word is emitted whenever a scale is set, even when the fraction is zero.
                sb.a(table.c("and") + " ");
                String point;

                // x placeholders mean there was no fraction or the rounding carried into the whole
                // part, so point starts empty and is padded to zeros below.
                if (pointval.startsWith("x"))
                {
                    point = "";
                }
                else
                {
                    // Dividing by factor restores leading zeros lost in max: with scale 2 and max
                    // 5 the plain string is "0.05", and dropping "0." leaves "05".
                    double dec = new Double(pointval).doubleValue() / factor;
                    String dpos = BigDecimal.valueOf(dec).toPlainString();
                    point = dpos.substring(2, dpos.length());
                }

                // Trailing zeros lost in the division are added back, so 1.5 with scale 2 yields
                // "5" from "0.5", which is padded to "50".
                int pl = point.length();
                if ((scale - pl) > 0)
                {
                    int nul = scale - pl;
                    for (int i = 0; i < nul; i++)
                    {
                        point += "0";
                    }
                }

                // Only the first scale characters of point are spelled, one digit key at a time.
                for (int c = 0; c < scale; c++)
                {
                    String pstr = point.substring(c, c + 1);
                    sb.a(table.c(pstr));
                }
            }

            return sb.toString();
        }
        catch (Throwable t)
        {
            return "Error";
        }
    }
}
