/*
 * Spells a number in traditional Chinese numerals from the ziff table. toWords finds a whole part
 * and a rounded fraction, then reads the whole part from the left in groups of four digits. Each
 * non-zero digit is written with its thousand, hundred or ten unit, and each non-zero group ends
 * with its ten-thousand scale word. A flag carried across digits and groups adds one zero mark
 * where skipped zeros lie inside the number. The tens digit 1 is written without a leading one
 * only for values 11 to 19. The fraction is read digit by digit after a separator.
 */
package com.inet.report.i18n;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Report Solution Conversion Object for traditional Chinese amount in Words.
 */
public class FormulaLang_zh_TW extends FormulaLang implements Serializable {

    /**
     * Scale keys are "1" plus a multiple of four zeros, matching the keys the group loop builds.
     */
    private static final HashMap ziff;
    static {
        ziff = new HashMap();
        ziff.put("minus", "\u8ca0");
        ziff.put("and", " \u9ede");         // as Seperator
        ziff.put("gap", "");                // Spaces between terms
        ziff.put("bind", "");
        ziff.put("0", "\u96f6");
        ziff.put("1", "\u58f9");
        ziff.put("2", "\u8cb3");
        ziff.put("3", "\u53c3");
        ziff.put("4", "\u8086");
        ziff.put("5", "\u4f0d");
        ziff.put("6", "\u9678");
        ziff.put("7", "\u67d2");
        ziff.put("8", "\u634c");
        ziff.put("9", "\u7396");
        ziff.put("10", "\u62fe");
        ziff.put("100", "\u4f70");
        ziff.put("1000", "\u4edf");
        ziff.put("10000", "\u842c");
        ziff.put("100000000", "\u5104");
        ziff.put("1000000000000", "\u5146");
    }

    /**
     * Both arguments must be Numbers; iDecimalPoint is the number of fraction digits read out, and
     * zero means whole-number rounding with no fraction part.
     */
    @Override
    public Object toWords(Object dNumber, Object iDecimalPoint )
    {
        try {
            // Decimal To Words
            //----------------------------------------------------------------------
            double number = ((Number)dNumber).doubleValue();
            int nv = ((Number)iDecimalPoint).intValue();

            long iVKNr;

            double sVN;
            String sCounter = "x";     // for 00..0x
            String sRVKNr = "10";        // for 100..00
            // 10^nv, denominator of the fraction
            double dSeperator = 10;

            if (nv == 0) {
                // Math.round rounds halves upward, so -2.5 becomes -2 before the sign is dropped.
                iVKNr = Math.abs(Math.round(number));
            } else {
                // 10^n
                for (int i = 1; i < nv; i++) {
                    sRVKNr = sRVKNr + "0";
                    sCounter = sCounter + "x";
                    dSeperator = dSeperator * 10.0;
                }
                // vor der Dezimal;  " Vorkommateil "
                iVKNr = Math.abs((long)number);
                // find nuber after dSeperator, that are not only zero
                sVN = Math.abs(number) - iVKNr;
                if (sVN > 0) {
                    // 12.34 with nv 2 gives about 33.99999 here, which rounds to 34.
                    sVN = Math.round(dSeperator * sVN);
                    // A fraction that rounds to the full denominator, such as 2.999 with nv 2, is
                    // carried into the whole part and the x marks stay.
                    if ((sVN / dSeperator) >= 1) {
                        iVKNr++;
                    } else {
                        // Leading zeros are lost, so 0.05 with nv 2 stores "5"; the fraction
                        // output restores them.
                        sCounter = (new Integer((int)sVN).toString());
                    }
                }
            }

            String like = (iVKNr) + "";
            StringBuilder ausgabe = new StringBuilder();
            if (number < 0.0) {
                ausgabe.append(ziff.get("minus") + " ");
            }

            String sGab = (String)ziff.get("gap");
            // Raised by a skipped zero that is not last in its group, or by an all-zero group; a
            // zero in a group's last place clears it, so trailing zeros add no mark.
            boolean bLastDigitWasZero = false;
            // Apart from zero, the only table keys up to 40 are 1 to 10, so only those values skip
            // the group loop.
            if (iVKNr == 0) {
                ausgabe.append(ziff.get("0") + sGab);
            } else if( iVKNr <= 40 && ziff.containsKey( like ) ) {
                // no need to process the solid numbers one by one
                ausgabe.append(ziff.get(like) + sGab);
            } else {
                // ganzzahliges Ergebnis>0
                int anzahl = like.length();
                // number of complete 4-digit groups;  12345 -> 1; 1 -> 0
                int nz = anzahl / 4;
                // digits in the leading group
                int restz = anzahl % 4;
                for (int z = nz; z >= 0; z--) {
                    String sT = "";
                    // a remainder of 0 means the leading group has 4 digits
                    if (restz == 0) {
                        // When the digit count is a multiple of four, nz already counts the
                        // leading group, so z drops by one and that group is read as four digits.
                        z = z - 1;
                        restz = 4;
                    }
                    // if one will have  a "ten thousands" for following entries
                    if ((z > 0)) {
                        // The scale key is "1" plus 4·z zeros: z 1 gives "10000", z 2 gives
                        // "100000000".
                        StringBuilder num = new StringBuilder().append("10000");
                        for (int i = 1; i < z; i++) {
                            num.append("0000");
                        }
                        sT = ziff.get(num.toString()) + sGab;
                    }

                    // For 10001 the group is "1" at z 1 and "0001" at z 0; the zeros of the second
                    // group raise the flag, so one zero mark precedes its 1.
                    int begin = (anzahl - 4 * z) - restz;
                    int end = anzahl - 4 * z;
                    // takes the group of up to 4 digits
                    String sZwS = like.substring(begin, end);

                    Integer objInt = new Integer(sZwS);
                    int iT = objInt;
                    if (iT != 0) {
                        // if zwS was "010" iT would be 10

                        // walk the digits of the group from left to right
                        int count = restz;
                        while (count > 0) {
                            // if restz=3 and number is 10 then zwS is equal "0"+"1"+"0"
                            String nx = sZwS.substring((restz - count), (restz - count) + 1);

                            if (!nx.equals("0")) {
                                if (bLastDigitWasZero) {
                                    // last digit was zero: need "0" because that zero was not at te end of the number
                                    ausgabe.append(ziff.get("0"));
                                }
                                // Only values 11 to 19 write their tens 1 as key "10" alone. In
                                // larger numbers a tens 1 is key 1 plus the ten unit, so 150000
                                // reads key 1, key 10, key 5, then the 10000 scale word.
                                if (count == 2 && nx.charAt(0) == '1' && iVKNr < 20) { // 2. digit is 1 => chinese optimization
                                    // between 10 and 20 no "1" before "10"
                                    nx += "0";
                                }
                                ausgabe.append(ziff.get(nx) + sGab);
                                String sUnit = "";
                                switch (count) {
                                    case 4:
                                        sUnit = (String)ziff.get("1000");
                                        break;
                                    case 3:
                                        sUnit = (String)ziff.get("100");
                                        break;
                                    case 2:
                                        // then \u5341
                                        if (iVKNr >= 20) {
                                            // From 20 up, every tens digit is followed by the ten
                                            // unit: 25 reads key 2, key 10, key 5.
                                            sUnit = (String)ziff.get("10");
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                ausgabe.append(sUnit + sGab);
                                bLastDigitWasZero = false;
                            } else if (count != 1) {
                                bLastDigitWasZero = true;
                            } else { // count == 1
                                // A final zero in a group resets the flag, so no zero mark is
                                // carried past it.
                                bLastDigitWasZero = false;
                            }

                            count--;
                        }
                        ausgabe.append(sGab + sT);
                        // nur first time.
                        if (z != 0) {
                            // The leading group is never all zeros, so this runs after it and
                            // every later group is four digits long.
                            restz = 4;
                        }
                    } else {
                        // An all-zero group writes nothing, not even its scale word, and raises
                        // the flag for the next non-zero digit.
                        bLastDigitWasZero = true;
                    }
                }
            }
            if (nv != 0) {
                ausgabe.append(ziff.get("and") + " ");
                String frString;
                // With no fraction digits stored, the string starts empty and is padded to nv
                // zeros.
                if (sCounter.startsWith("x")) {
                    frString = "";
                } else {
                    double xxx = new Double(sCounter).doubleValue() / dSeperator;
                    // "5" over 100 prints as "0.05", and cutting "0." leaves "05"; 0.5 prints as
                    // "0.5", leaving "5", which the padding turns into "50".
                    frString = BigDecimal.valueOf(xxx).toPlainString();
                    frString = frString.substring(2, frString.length()); // without "0."
                }
                int digits = frString.length();
                if ((nv - digits) > 0) {
                    for (int i = 0; i < (nv - digits); i++) {
                        frString += "0";
                    }
                }
                // Reads exactly nv digits, each a single-digit key; any extra digits are ignored.
                for (int i = 0; i < nv; i++) {
                    String digit = frString.substring(i, i + 1);
                    ausgabe.append(ziff.get(digit));
                }
            }

            return ausgabe.toString();
        } catch (Throwable t) {
            // Any failure, such as an argument that is not a Number, gives the literal text
            // "Error".
            return "Error";
        }
    }

}
