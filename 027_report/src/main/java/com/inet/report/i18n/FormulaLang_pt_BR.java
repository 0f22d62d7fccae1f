/*
 * Spells out a number in Brazilian Portuguese, with any decimals appended as digits over a power
 * of ten. The whole part is cut into three-digit groups from the left. Each group is joined with
 * "e" between its parts and followed by a scale word and a comma; from millions up, a group above
 * 1 takes the plural form. A trailing comma is then removed, and the first letter after any minus
 * word is capitalized.
 */
package com.inet.report.i18n;

import java.util.HashMap;

/**
 * "toWords" function portuguese (Brasil) implementation.
 */
public class FormulaLang_pt_BR extends FormulaLang {

    /**
     * Scale words are keyed by powers of 1000. The same key with "X" appended holds the plural,
     * e.g. "milhões".
     */
    private final static HashMap wordMap = new HashMap();

    static {
      wordMap.put("minus", "menos");
      wordMap.put("and", "e");
      wordMap.put("gap", " ");             // space character
      wordMap.put("bind", ",");
      wordMap.put("0", "zero");
      wordMap.put("1", "um");
      wordMap.put("2", "dois");
      wordMap.put("3", "três");
      wordMap.put("4", "quatro");
      wordMap.put("5", "cinco");
      wordMap.put("6", "seis");
      wordMap.put("7", "sete");
      wordMap.put("8", "oito");
      wordMap.put("9", "nove");
      wordMap.put("10", "dez");
      wordMap.put("11", "onze");
      wordMap.put("12", "doze");
      wordMap.put("13", "treze");
      wordMap.put("14", "catorze");
      wordMap.put("15", "quinze");
      wordMap.put("16", "dezesseis");
      wordMap.put("17", "dezessete");
      wordMap.put("18", "dezoito");
      wordMap.put("19", "dezenove");
      wordMap.put("20", "vinte");
      wordMap.put("30", "trinta");
      wordMap.put("40", "quarenta");
      wordMap.put("50", "cinqüenta");
      wordMap.put("60", "sessenta");
      wordMap.put("70", "setenta");
      wordMap.put("80", "oitenta");
      wordMap.put("90", "noventa");
      wordMap.put("100", "cento");
      wordMap.put("200", "duzentos");
      wordMap.put("300", "trezentos");
      wordMap.put("500", "quinhentos");
      wordMap.put("1000", "mil");
      wordMap.put("1000000", "milhão");
      wordMap.put("1000000X", "milhões");
      wordMap.put("1000000000", "bilhão");
      wordMap.put("1000000000X", "bilhões");
      wordMap.put("1000000000000", "trilhão");
      wordMap.put("1000000000000X", "trilhões");
      wordMap.put("1000000000000000", "quadrilhão");
      wordMap.put("1000000000000000X", "quadrilhões");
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
                String word = ext.toString();
                // The plural applies only from millions up and only for a count above one. So
                // 3000000 reads "três milhões", 1000000 reads "um milhão", and thousands always
                // use "mil".
                if (i>1 && new Integer(valWhole.substring(l-3*i-attr, l-3*i)).intValue() > 1) word += "X";
                iter = (String)wordMap.get(word);
                iter += b + sp;
             }
            String group = valWhole.substring(l-3*i-attr, l-3*i);
            // The scale word was built first, but it is dropped here for an all-zero group.
            if (new Integer(group).intValue() == 0) continue;
                    
            for (int q=attr; q>0; q--) {
                    
                String str = group.substring(attr-q, attr-q+1);
                    
                if (q>2) {
                    if (!str.equals("0")) {
                        String zero = (String)wordMap.get("100");
                        // For hundreds, exactly 100 is "cem", and 2, 3 and 5 have their own words.
                        // Other digits above 1 join their unit word with "centos", as in
                        // "quatrocentos", and a 1 in e.g. 123 stays "cento".
                        if(group.equals("100")) zero = "cem";
                        else if(str.equals("2") || str.equals("3") || str.equals("5")) 
                        			zero = (String)wordMap.get(str + "00");
                          else if(!str.equals("1")) {
                            zero += "s";
                            result.append(wordMap.get(str));
                          }
                        result.append(zero);
                     }
                }
                else
                {              
                    // Inserts " e " before a nonzero tens or units digit unless nothing, only the
                    // minus word, or a scale word's comma comes before it. So 21 gives "vinte e
                    // um" and 2001 gives "dois mil, um".
                    if(!str.equals("0") && (result.length() >0) &&
                    !result.toString().trim().equals(wordMap.get("minus")) && !result.toString().trim().endsWith(b))
                     result.append(sp + wordMap.get("and") + sp );

                    // A tens digit of 1 looks up the last two digits together, e.g. "15", and
                    // skips the units digit.
                    if((q==2) && str.equals("1")) {
                     String end = group.substring(attr-q);
                     result.append(wordMap.get(end));
                     break;
                    }                                    
                    if((q==2) && (str.charAt(0)>='2'))                        
                     str += "0";                    
                    if(!str.equals("0"))
                     result.append(wordMap.get(str));
                    
                }}
            // Each group closes with a space and its scale word. When the last nonzero group has a
            // scale word, the result ends in ", " (e.g. "dois mil, "), and the step below removes
            // that comma by deleting the second-to-last character.
            result.append(sp + iter);
            attr = 3; 
           }        
        }
        // if it's ending with ',' delete it
        if (result.toString().trim().endsWith(b))        
           result.delete(result.length() - 2, result.length() - 1);
                   
        // The fraction stays in digits, so 12.5 with 2 places adds "e 50 / 100".
        if (digs!=0)
                result.append(wordMap.get("and") + " " + add + " / " + factor);
                
        //skipping the word minus, if present.
        int index = result.indexOf((String)wordMap.get("minus"));
        // pos skips "menos " (five letters plus the space), so a negative number capitalizes its
        // first number word: -21 gives "menos Vinte e um ".
        int pos;
        if (index == -1) 
            pos = 0;
        else 
            pos = ((String)wordMap.get("minus")).length() + 1;
        
        //transforming the first letter to capital
        char[] upper = {result.charAt(pos)};        
        String s = new String(upper);                
        result.setCharAt(pos, ((s.toUpperCase().toCharArray()[0])));
        
        return result.toString();                
      }
      catch (Throwable t) {}
      return "Error";
     }
   }
