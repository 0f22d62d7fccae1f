/*
 * Spells out a number in Turkish, with any decimals appended as digits over a power of ten. The
 * number words run together without spaces because the gap and bind entries are empty. The whole
 * part is cut into three-digit groups from the left. Each group is spelled from hundreds to units
 * and followed by its scale word, and a count of 1 is dropped before "yüz" and before "bin".
 */
package com.inet.report.i18n;

import java.util.HashMap;

/**
 * "toWords" function turkish (Türkiye) implementation.
 */
public class FormulaLang_tr extends FormulaLang {
        
    /**
     * Words exist for the units, teens, round tens, 100 and the powers of 1000, so hundreds are
     * built from a digit plus "yüz".
     */
    private final static HashMap wordMap = new HashMap();

static {
        wordMap.put("komma", "virgül");      // localization of comma character
        wordMap.put("minus", "eksi");
        // The leading space separates the fraction from the last number word.
        wordMap.put("and", " ve");           // for decimal places, digits, etc.
        wordMap.put("gap", "");
        wordMap.put("bind", "");
        wordMap.put("0", "sıfır");
        wordMap.put("1", "bir");
        wordMap.put("2", "iki");
        wordMap.put("3", "üç");
        wordMap.put("4", "dört");
        wordMap.put("5", "beş");
        wordMap.put("6", "altı");
        wordMap.put("7", "yedi");
        wordMap.put("8", "sekiz");
        wordMap.put("9", "dokuz");
        wordMap.put("10", "on");
        wordMap.put("11", "onbir");
        wordMap.put("12", "oniki");
        wordMap.put("13", "onüç");
        wordMap.put("14", "ondört");
        wordMap.put("15", "onbeş");
        wordMap.put("16", "onaltı");
        wordMap.put("17", "onyedi");
        wordMap.put("18", "onsekiz");
        wordMap.put("19", "ondokuz");
        wordMap.put("20", "yirmi");
        wordMap.put("30", "otuz");
        wordMap.put("40", "kırk");
        wordMap.put("50", "elli");
        wordMap.put("60", "altmış");
        wordMap.put("70", "yetmiş");
        wordMap.put("80", "seksen");
        wordMap.put("90", "doksan");
        wordMap.put("100", "yüz");
        wordMap.put("1000", "bin");
        wordMap.put("1000000", "milyon");
        wordMap.put("1000000000", "milyar");
        wordMap.put("1000000000000", "trilyon");
        wordMap.put("1000000000000000", "katrilyon");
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
          for (int i=1; i<digs; i++) {
            factor += "0";
            add += "x";
            f *= 10;
          }
          whole = Math.abs((long)num);          // integral part
          double rem = Math.abs(num) - whole;   // remainder
          if (rem>0) {
            // For example, 2.5 with 2 places gives add "50". By contrast, 2.999 rounds to 100/100,
            // so whole becomes 3 and add keeps "xx".
            rem = Math.round(f * rem);
            if ((rem/f)>=1) whole++;
            else add = new Integer((int)rem).toString();
          }
        }
        String valWhole = new Long(whole).toString();
        StringBuffer result = new StringBuffer();
        
        //negative number
        if (num<0)
            result.append(wordMap.get("minus") + " ");
        String sp = (String)wordMap.get("gap");
        String b = (String)wordMap.get("bind");
        if (whole==0L)
            result.append(wordMap.get("0") + sp);
        else {
          int l = valWhole.length();
          // For example, 1234567 has len 2 and attr 1, so its groups are "1", "234" and "567". A
          // full-width leading group lowers the index by one below.
          int len = l/3;
          int attr = l%3;
            
          for(int i=len; i>=0; i--) {
                
            String iter = "";
            if (attr==0) {
                i--;
                attr = 3;
             }
            if (i>0) {
                StringBuffer ext = new StringBuffer("1000");
                for (int n=1; n<i; n++)
                  ext.append("000");
                String word = (String)wordMap.get(ext.toString());
                iter = word + sp;
             }
            String group = valWhole.substring(l-3*i-attr, l-3*i);
            // An all-zero group writes nothing, not even its scale word.
            if (new Integer(group).intValue() == 0) continue;
                    
            for (int q=attr; q>0; q--) {
                    
                String str = group.substring(attr-q, attr-q+1);
                    
                if (q>2) {
                    if (!str.equals("0")) {
                        String zero = (String)wordMap.get(str);
                        // q is always 3 here, so this only leaves out the digit 1: 100 reads "yüz"
                        // and 300 reads "üçyüz".
                        if(q!=3 || !str.equals("1"))
                            result.append(zero + sp);
                        zero = (String)wordMap.get("100");
                        result.append(zero + sp);
                     }
                }
                else
                {              
                    // A tens digit of 1 looks up the last two digits together, so "11" gives
                    // "onbir", and the units digit is skipped.
                    if((q==2) && str.equals("1")) {
                     String end = group.substring(attr-q);
                     result.append(wordMap.get(end));
                     break;
                    }
                    // Tens digits 2 to 9 become round tens like "40", and a zero tens digit writes
                    // nothing.
                    if((q==2) && (str.charAt(0)>='2'))                        
                     str += "0";
                    // a single leading 1 before the thousands word is not written
                    if((!str.equals("0")) &&  !((i==1) && (new Integer(group).intValue()==1) && str.equals("1")))
                     result.append(wordMap.get(str));
                    // append the binding string between tens and units
                    if((q==2) && (str.charAt(0)>='2') && (!group.substring(attr-1).equals("0")))
                     result.append(b);
                }}// for
            // Each group closes with its scale word, so 2345 gives "ikibinüçyüzkırkbeş" and 1100
            // gives "binyüz".
            result.append(sp + iter);
            attr = 3; 
           }        
        }
        // The fraction stays in digits, so 12.5 with 2 places ends in "oniki ve 50 / 100".
        if (digs!=0)
                result.append(wordMap.get("and") + " " + add + " / " + factor);
        return result.toString();
      }
      catch (Throwable t) {}
      return "Error";
   }
}
