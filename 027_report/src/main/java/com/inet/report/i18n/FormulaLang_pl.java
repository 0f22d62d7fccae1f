/*
 * Spells out a number in Polish words, with any decimals appended as digits over a power of ten. A
 * static table maps digit strings, round tens, round hundreds and the powers of 1000 to words,
 * plus a few separator keys. The whole part is cut into three-digit groups from the left. Each
 * group is spelled from hundreds to units and followed by its scale word, whose ending depends on
 * the group's last digits.
 */
package com.inet.report.i18n;

import java.io.Serializable;
import java.util.HashMap;

/**
 * "toWords" function Polish implementation.
 */
public class FormulaLang_pl extends FormulaLang implements Serializable {

    /**
     * Keyed by decimal strings. The scale words sit at 10^3, 10^6, 10^9 and 10^12 and are found by
     * building the key from the group index.
     */
    private final static HashMap wordMap = new HashMap();

    static {
      wordMap.put("minus", "minus");
      wordMap.put("and", "i");
      wordMap.put("gap", " ");                     // space character
      wordMap.put("bind", " ");
      wordMap.put("0", "zero");
      wordMap.put("1", "jeden");
      wordMap.put("2", "dwa");
      wordMap.put("3", "trzy");
      wordMap.put("4", "cztery");
      wordMap.put("5", "pięć");
      wordMap.put("6", "sześć");
      wordMap.put("7", "siedem");
      wordMap.put("8", "osiem");
      wordMap.put("9", "dziewięć");
      wordMap.put("10", "dziesięć");
      wordMap.put("11", "jedenaście");
      wordMap.put("12", "dwanaście");
      wordMap.put("13", "trzynaście");
      wordMap.put("14", "czternaście");
      wordMap.put("15", "piętnaście");
      wordMap.put("16", "szesnaście");
      wordMap.put("17", "siedemnaście");
      wordMap.put("18", "osiemnaście");
      wordMap.put("19", "dziewiętnaście");
      wordMap.put("20", "dwadzieścia");
      wordMap.put("30", "trzydzieści");
      wordMap.put("40", "czterdzieści");
      wordMap.put("50", "pięćdziesiąt");
      wordMap.put("60", "sześćdziesiąt");
      wordMap.put("70", "siedemdziesiąt");
      wordMap.put("80", "osiemdziesiąt");
      wordMap.put("90", "dziewięćdziesiąt");
      wordMap.put("100", "sto");
      wordMap.put("200", "dwieście");
      wordMap.put("300", "trzysta");
      wordMap.put("400", "czterysta");
      wordMap.put("500", "pięćset");
      wordMap.put("600", "sześćset");
      wordMap.put("700", "siedemset");
      wordMap.put("800", "osiemset");
      wordMap.put("900", "dziewięćset");
      wordMap.put("1000", "tysiąc");
      wordMap.put("1000000", "milion");
      wordMap.put("1000000000", "miliard");
      wordMap.put("1000000000000", "bilion");
    }

    /**
     * Returns the words, or "Error" when anything throws, e.g. for a null or non-Number argument.
     * A digits value of 0 rounds the input to a whole number.
     */
    public Object toWords(Object number, Object digits) {

      try {
        double num = ((Number)number).doubleValue();
        int digs = ((Number)digits).intValue();
        String add = "x", factor = "10";
        double f = 10;
        long whole;

        if (digs==0) whole = Math.abs(Math.round(num));
        else {
          // For digs 2, factor becomes "100", add becomes the placeholder "xx" and f becomes
          // 100.0.
          for (int i=1; i<digs; i++) {
            factor += "0";
            add += "x";
            f *= 10;
          }
          whole = Math.abs((long)num);          // integral part
          double rem = Math.abs(num) - whole;   // remainder
          if (rem>0) {
            // Scales the fraction to digs places. For example, 2.5 with 2 places gives add "50",
            // while 2.999 rounds to 100/100, so whole becomes 3 and add keeps its "xx"
            // placeholder.
            rem = Math.round(f * rem);
            if ((rem/f)>=1) whole++;
            else add = new Integer((int)rem).toString();
          }
        }
        String valWhole = new Long(whole).toString();
        StringBuffer result = new StringBuffer();

        if (num<0)
          result.append(wordMap.get("minus") + " ");
        String sp = (String)wordMap.get("gap");
        String b = (String)wordMap.get("bind");
        if (whole==0L)
          result.append(wordMap.get("0") + sp);
        else {
          int l = valWhole.length();
          // For example, 1234567 has len 2 and attr 1, so its groups are "1", "234" and "567".
          int len = l/3;
          int attr = l%3;

          for(int i=len; i>=0; i--) {
            String iter = "";
            // A full-width leading group means only len groups exist, so the index drops by one;
            // 123456 reads "123" then "456".
            if (attr==0) {
              i--;
              attr = 3;
            }
            String group = valWhole.substring(l-3*i-attr, l-3*i);
            int triple = 0;
            try { triple = Integer.parseInt(group); } catch (Exception ex) {}
            // An all-zero group writes nothing, not even its scale word.
            if (triple==0)
              continue;

            if (i>0) {
              StringBuffer ext = new StringBuffer("1000");
              for (int n=1; n<i; n++)
                ext.append("000");
              String word = (String)wordMap.get(ext.toString());
              String append = "";
              // Thousands use the suffix "e" after counts ending in 2, 3 or 4 (but not 12, 13 or 14)
              // and read "tysięcy" otherwise; higher scales use "y" or "ow".
              boolean few = (group.endsWith("2") || group.endsWith("3") || group.endsWith("4"))
                && !(group.endsWith("12") || group.endsWith("13") || group.endsWith("14"));
              if (i==1) {
                if (few)
                  append = "e";
                else
                  word = triple==1 ? word : "tysięcy";
              }
              if (i>1) {
                if (few)
                  append = "y";
                else
                  append = "ow";
              }
              // A group of exactly 1 keeps the bare word, e.g. "tysiąc" or "milion".
              if (triple==1)
                append = "";
              word += append;
              iter = word + sp;
            }

            for (int q=attr; q>0; q--) {
              String str = group.substring(attr-q, attr-q+1);
              // A leading single-digit 1 above the units writes no count, so 1000 reads just
              // "tysiąc".
              if ((triple==1) && (i==len) && (i>0))
                break;
              if (q>2) {
                if (!str.equals("0"))
                  result.append(wordMap.get(str + "00") + sp);
              }
              else if ((q==2) && str.equals("1")) {
                // A tens digit of 1 looks up the last two digits together, e.g. "15", and skips
                // the units digit.
                String end = group.substring(attr-q);
                result.append(wordMap.get(end));
                break;
              }
              else {
                if ((q==2) && (str.charAt(0)>='2'))
                  str += "0";
                if (!str.equals("0"))
                  result.append(wordMap.get(str));
                // Puts the bind between a round ten and a nonzero unit, so 45 becomes
                // "czterdzieści pięć".
                if ((q==2) && (str.charAt(0)>='2') && (!group.substring(attr-1).equals("0")))
                  result.append(b);
              }
            }
            // Each group closes with a gap and its scale word. For example, 2345 yields "dwa
            // tysiące trzysta czterdzieści pięć " with a trailing space.
            result.append(sp + iter);
            attr = 3;
          }
        }
        // The fraction stays in digits, so 12.5 with 2 places ends in "i 50 / 100".
        if (digs!=0)
          result.append(wordMap.get("and") + " " + add + " / " + factor);
        return result.toString();
      }
      catch (Throwable t) {}
      return "Error";
    }
}
