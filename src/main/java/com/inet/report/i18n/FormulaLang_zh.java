/*
 * Spells a number in Chinese numerals from the ziff table. toWords finds a whole part and a
 * rounded fraction, then reads the whole part from the left in groups of four digits. Each
 * non-zero digit is written with its thousand, hundred or ten unit, and each non-zero group ends
 * with its ten-thousand scale word. A flag carried across digits and groups adds one zero mark
 * before the next non-zero digit when zeros were skipped inside the number. The fraction is read
 * out digit by digit after a separator, padded to the requested number of places.
 */
package com.inet.report.i18n;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Report Solution Conversion Object for Chinese amount in Words.
 */
public class FormulaLang_zh extends FormulaLang implements Serializable {
    
    /**
     * The scale keys are "1" followed by a multiple of four zeros, the form the group loop builds;
     * the other keys are digits, 10, 100, 1000 and the sign and separator words.
     */
    private static final HashMap ziff;
    static {
        ziff = new HashMap();
        ziff.put("minus", "\u8ca0");
        ziff.put("and", " \u70b9");         // as Seperator
        ziff.put("gap", "");                // Spaces between terms
        ziff.put("bind", "");
        ziff.put("0", "\u3007");
        ziff.put("1", "\u4e00");
        ziff.put("2", "\u4e8c");
        ziff.put("3", "\u4e09");
        ziff.put("4", "\u56db");
        ziff.put("5", "\u4e94");
        ziff.put("6", "\u516d");
        ziff.put("7", "\u4e03");
        ziff.put("8", "\u516b");
        ziff.put("9", "\u4e5d");
        ziff.put("10", "\u5341");
        ziff.put("100", "\u767e");
        ziff.put("1000", "\u5343");
        ziff.put("10000", "\u4e07");
        ziff.put("100000000", "\u4ebf");
        ziff.put("1000000000000", "\u5146");
    }
    
    /**
     * Both arguments must be Numbers; iDecimalPoint is the count of fraction digits to read out,
     * and zero means the value is rounded to a whole number with no fraction part.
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
                    // A fraction that rounds up to the full denominator, such as 2.999 with nv 2
                    // giving 300/100, is carried into the whole part.
                    if ((sVN / dSeperator) >= 1) {
                        iVKNr++;
                    } else {
                        // Leading zeros are lost, so 0.05 with nv 2 stores "5"; the fraction
                        // output below puts them back.
                        sCounter = (new Integer((int)sVN).toString());
                    }
                }
            }

            String like = (iVKNr) + "";
            StringBuilder ausgabe = new StringBuilder();
            if (number < 0.0) {
                // The sign comes from the unrounded input, so a negative value that rounds to zero
                // still gets the minus word.
                ausgabe.append(ziff.get("minus") + " ");
            }

            String sGab = (String)ziff.get("gap");
            // Set when a zero is passed that is not the last digit of its group, or when a whole
            // group is zero. A zero in the last place of a group clears it, so a number ending in
            // zeros gets no trailing zero mark.
            boolean bLastDigitWasZero = false;
            // Apart from zero, the only table keys up to 40 are 1 to 10, so only those values take
            // the single-entry shortcut; every other value goes through the group loop.
            if (iVKNr == 0) {
                ausgabe.append(ziff.get("0") + sGab);
            } else if (iVKNr <= 40 && ziff.containsKey(like)) {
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
                        // leading group as complete, so z drops by one: 12345678 gives a leading
                        // four-digit group "1234" with the 10000 scale word.
                        z = z - 1;
                        restz = 4;
                    }
                    // if one will have  a "ten thousands" for following entries
                    if ((z > 0)) {
                        // The scale key is "1" plus 4·z zeros: z 1 gives "10000", z 2 gives
                        // "100000000", z 3 gives "1000000000000".
                        StringBuilder num = new StringBuilder().append("10000");
                        for (int i = 1; i < z; i++) {
                            num.append("0000");
                        }
                        sT = ziff.get(num.toString()) + sGab;
                    }

                    // For 10001 the group is "1" at z 1 and "0001" at z 0.
                    int begin = (anzahl - 4 * z) - restz;
                    int end = anzahl - 4 * z;
                    // takes the group of up to 4 digits
                    String sZwS = like.substring(begin, end);

                    Integer objInt = new Integer(sZwS);
                    int iT = objInt;
                    if (iT != 0) {
                        // if zwS was "010" iT would be 10
                        int special10Index = 0;
                        // Only a leading group with a value from 10 to 19 is marked, so its tens
                        // digit is written as key "10" alone: 150000 reads key 10, key 5, then the
                        // 10000 scale word.
                        if (z == nz && iT >= 10 && iT < 20) {
                            special10Index = 1;
                        }


                        // walk the digits of the group from left to right
                        int count = restz;
                        while (count > 0) {
                            // if restz=3 and number is 10 then zwS is equal "0"+"1"+"0"
                            String nx = sZwS.substring((restz - count), (restz - count) + 1);

                            if (!nx.equals("0")) {
                                // For 10001 the three zeros of "0001" set the flag, so one zero
                                // mark goes before the final 1.
                                if (bLastDigitWasZero) {
                                    // last digit was zero: need "0" because that zero was not at te end of the number
                                    ausgabe.append(ziff.get("0"));
                                }
                                // A tens digit of 1 becomes key "10" for the values 11 to 19 and
                                // for a marked leading group; otherwise it is written as key 1
                                // followed by the ten unit, as in the group "0015" of 10015.
                                if (count == 2 && nx.charAt(0) == '1' && (iVKNr < 20 || special10Index != 0)) { // 2. digit is 1 => chinese optimization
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
                                        if (special10Index != 0) {
                                            // Clearing the mark means the ten was already written
                                            // as the digit, so no unit follows; for a group value
                                            // of exactly 10 the loop also stops, so the zero units
                                            // digit is skipped.
                                            special10Index = 0;
                                            if (iT == 10) {
                                                // "one \u5341" = "\u5341"
                                                count = 0;
                                            }
                                        } else if (iVKNr >= 20) {
                                            // From 20 up, a tens digit is followed by the ten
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
                                // A zero in the last place of a group resets the flag, so no zero
                                // mark is carried out of the group.
                                bLastDigitWasZero = false;
                            }
                            
                            count--;
                        }
                        // The scale word follows the group; for the units group sT is empty.
                        ausgabe.append(sGab + sT);
                        // nur first time.
                        if (z != 0) {
                            // The leading group is never all zeros, so this reset runs after it
                            // and every later group is read as four digits.
                            restz = 4;
                        }
                    } else {
                        // An all-zero group writes nothing and raises the flag, so 100000001 reads
                        // key 1, the 100000000 scale word, a single zero mark, then key 1.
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
                    // Divides the counter back into a fraction and prints it without an exponent:
                    // "5" over 100 gives "0.05", and cutting "0." leaves "05".
                    double xxx = new Double(sCounter).doubleValue() / dSeperator;
                    frString = BigDecimal.valueOf(xxx).toPlainString();
                    frString = frString.substring(2, frString.length()); // without "0."
                }
                int digits = frString.length();
                // Trailing zeros are lost in the double: 0.5 with nv 2 stores "50", which prints
                // as "0.5" and is padded from "5" back to "50".
                if ((nv - digits) > 0) {
                    for (int i = 0; i < (nv - digits); i++) {
                        frString += "0";
                    }
                }
                // Reads exactly nv digits, each looked up as a single-digit key; any digits beyond
                // nv are ignored.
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
