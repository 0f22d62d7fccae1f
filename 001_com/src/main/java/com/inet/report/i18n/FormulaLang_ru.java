/*
 * Spells a numeric amount out in Russian words, with the fractional part added as digits over a
 * power of ten. The static WORDS table maps digits, tens, hundreds and group names to words, and
 * key suffixes pick the grammatical form. toWords splits the amount into an integer part and a
 * rounded fraction. It then walks the integer's digits in groups of three from the left, writing
 * each group's words and then its group name in the plural form its last digits call for. It
 * finishes with the fraction text and a capital letter, and turns any exception into a fixed error
 * string.
 */
package com.inet.report.i18n;

import java.math.BigDecimal;
import java.util.HashMap;

public class FormulaLang_ru extends FormulaLang {
	/**
	 * Filled once in the static block; toWords builds keys at run time: _2 is the form after a
	 * count ending in 2–4, _2M the form for other endings and 11–14, _a and _e the feminine one
	 * and two, and _G the capitalized thousand.
	 */
	private static final HashMap WORDS = new HashMap();

	static {
		WORDS.put("minus", "минус");
		WORDS.put("and", "и");
		WORDS.put("gap", " ");
		WORDS.put("bind", "");
		WORDS.put("0", "ноль");
		WORDS.put("1", "один");
		WORDS.put("1_a", "одна");
		WORDS.put("2", "два");
		WORDS.put("2_e", "две");
		WORDS.put("3", "три");
		WORDS.put("4", "четыре");
		WORDS.put("5", "пять");
		WORDS.put("6", "шесть");
		WORDS.put("7", "семь");
		WORDS.put("8", "восемь");
		WORDS.put("9", "девять");
		WORDS.put("10", "десять");
		WORDS.put("11", "одиннадцать");
		WORDS.put("12", "двенадцать");
		WORDS.put("13", "тринадцать");
		WORDS.put("14", "четырнадцать");
		WORDS.put("15", "пятнадцать");
		WORDS.put("16", "шестнадцать");
		WORDS.put("17", "семнадцать");
		WORDS.put("18", "восемнадцать");
		WORDS.put("19", "девятнадцать");
		WORDS.put("20", "двадцать");
		WORDS.put("30", "тридцать");
		WORDS.put("40", "сорок");
		WORDS.put("50", "пятьдесят");
		WORDS.put("60", "шестьдесят");
		WORDS.put("70", "семьдесят");
		WORDS.put("80", "восемьдесят");
		WORDS.put("90", "девяносто");
		WORDS.put("100", "сто");
		WORDS.put("200", "двести");
		WORDS.put("300", "триста");
		WORDS.put("400", "четыреста");
		WORDS.put("500", "пятьсот");
		WORDS.put("600", "шестьсот");
		WORDS.put("700", "семьсот");
		WORDS.put("800", "восемьсот");
		WORDS.put("900", "девятьсот");
		WORDS.put("1000", "тысяча");
		WORDS.put("1000_2", "тысячи");
		WORDS.put("1000_2M", "тысяч");
		WORDS.put("1000_G", "Тысяча");
		WORDS.put("2000", "две тысячи");
		WORDS.put("5000", "пять тысяч");
		WORDS.put("1000000", "миллион");
		WORDS.put("1000000_2", "миллиона");
		WORDS.put("1000000_2M", "миллионов");
		WORDS.put("1000000000", "миллиард");
		WORDS.put("1000000000_2", "миллиарда");
		WORDS.put("1000000000_2M", "миллиардов");
		WORDS.put("1000000000000", "триллион");
		WORDS.put("1000000000000_2", "триллиона");
		WORDS.put("1000000000000_2M", "триллионов");
		WORDS.put("1000000000000000", "квадриллион");
		WORDS.put("1000000000000000_2", "квадриллиона");
		WORDS.put("1000000000000000_2M", "квадриллионов");
	}	
	
    /**
     * For 12.34 with cents 2 this returns "Двенадцать и 34 / 100"; cents is the number of fraction
     * digits, and with 0 the amount is rounded and no fraction text is added.
     */
    @Override
    public Object toWords(Object priceObj, Object cents) {
		try {		
 		  int precision = ((Number) cents).intValue();
 		  String bind;
 		  String gap;
 		  String top;
 		  String tmp;
		  String remainder = "";
		  double price = ((Number) priceObj).doubleValue();
          // The loop below extends these to precision characters and precision+1 digits, so
          // precision 3 gives "xxx", "1000" and cpow 1000.
          String decimal = "x";
          String measure = "10";
	      double cpow = 10;
	      long changes;
	      int dcents;
	      String l = null;
	      String longchanges = null;
		  
		  // Math.round then abs, so 2.5 becomes 3 and -2.5 becomes 2.
		  if (precision == 0) {
              changes = Math.abs(Math.round(price));
		  }		  
		  else
		  {
            for (dcents = 1; dcents < precision; dcents++) {
		     measure = measure + "0";
		     decimal = decimal + "x";
		     cpow = cpow * 10;	
            }		  
            // The cast truncates toward zero, and the fraction is taken from the absolute value so
            // it is non-negative for negative amounts.
            changes = Math.abs((long) price);
            double dfraction = Math.abs(price) - changes;
            
            // For BigDecimal the fraction is recomputed from the exact decimal value rather than
            // from the double subtraction above.
            if (priceObj instanceof BigDecimal) {
              dfraction = Math.abs(((BigDecimal) priceObj).subtract(new BigDecimal(((BigDecimal) priceObj).longValue())).doubleValue());
            }
            
             if (dfraction > 0) {
		       // Scales the fraction to precision digits, e.g. 0.34 with cpow 100 gives 34, which
		       // becomes the decimal text.
		       double scaled = Math.round(cpow * dfraction);
               // A fraction that rounds to a whole unit, e.g. 0.999 at two digits giving 100, is
               // carried into the integer part and the x placeholders stay as the fraction text.
               if (scaled / cpow >= 1) {
                 changes = changes + 1; 
               }	 
               else
               {
                 decimal = new Integer((int) scaled).toString();
               }                  
		     }		
			 else
			     if (priceObj instanceof Double) {
			       if (precision > 0) {
			         decimal = "";
			         for (int i = 0; i < precision; i++) {
			           decimal = decimal + "0";
			         }			
			       }
			     }
			 }	
		  dcents = 0;	
	      l = new Long(changes).toString();
          // A Long is re-read directly so its digits do not pass through double; changes still
          // decides the zero case below.
          if (priceObj instanceof Long) {
			  l = new Long(Math.abs(((Long) priceObj).longValue())).toString();
          }	
		  int parts;
	      int first; 
		  StringBuilder result = new StringBuilder();
		  if (price < 0) {
	         result.append(WORDS.get("minus") + " ");
		  }	
          gap = (String) WORDS.get("gap");
		  bind = (String) WORDS.get("bind");
		  if (changes == 0) {
		    result.append(WORDS.get("0") + gap);
		  }
		  else { 
		    dcents = l.length();
		    // For "1234" parts is 1 and first is 1, so the loop reads "1" as the thousands group
		    // and then "234".
		    parts = dcents / 3;
		    first = dcents % 3;	  
		    for (int part = parts; part >= 0; --part)
		    {
		      top = "";
		      // With a length that is a multiple of three the leftmost group takes three digits
		      // and part drops by one, so "123456" is read as "123" at part 1 and then "456" at
		      // part 0.
		      if ((first == 0)) { 	      
                first = 3;
		        --part;
			  }  
		      String s = l.substring(dcents - 3 * part - first, dcents - 3 * part);
              if (part > 0)
              {
                // pick the plural form of the group name from the last digits of the group
                StringBuilder lb = new StringBuilder();
                // The group key is 1 followed by 3*part zeros, e.g. part 2 gives "1000000".
                lb.append("1000");
                for (int i = 1; i < part; ++i)
                  lb.append("000");
                longchanges = lb.toString();
                // Ending in 1 but not 11 keeps the singular key, ending in 2–4 but not 12–14 adds
                // _2, and any other ending adds _2M: "21" gives тысяча, "3" тысячи, "12" тысяч.
                if (s.endsWith("1")) {            	
                  if (s.length() >= 2 && (s.charAt(s.length() - 2) == '1')) {
                    longchanges = longchanges + "_2M";
                  } 	
                }	
                else
                {
                  if (s.endsWith("2") || s.endsWith("3") || s.endsWith("4")) {
                    if (s.length() >= 2 && (s.charAt(s.length() - 2) == '1')) {
                      longchanges = longchanges + "_2M";;
                    }
                    else
                    {
                      longchanges = longchanges + "_2";
                    }
                  } 
                  else {
                    longchanges = longchanges + "_2M";
                  }
                }
                
                top = (String) WORDS.get(longchanges) + gap;
              } 
              // An all-zero group writes neither words nor its group name, so 1000000 has no
              // thousands; l has no leading zeros, so such a group is never the first and first is
              // already 3.
              if (new Integer(s).intValue() == 0) continue;
              for (int j = first; j > 0; --j) {
                String num = s.substring(first - j, first - j + 1);
		        // j counts digit positions from the right within the group: 3 is hundreds, 2 tens,
		        // 1 units.
		        if (j > 2) {
		             if (!num.equals("0")) { 
			             String hundred = (String) WORDS.get("100");
                         result.append((String) WORDS.get(num + "00"));
                         result.append(gap);
			         } 			     
                } 	
                else
                {
		         if ((!num.equals("0"))) {
                    if ((result.length() > 0))
                      if ((!result.toString().equals(WORDS.get("minus")))) 
                        if ((!result.toString().trim().endsWith(bind))) 
                        ;
                 }
		         // A tens digit of 1 takes the teen word for the last two digits, which covers the
		         // units too, so the loop ends.
		         if (j == 2 && (num.equals("1"))) {
			          tmp = s.substring(first - j);
                      result.append(WORDS.get(tmp));		
                      break;
			     }	
		         else
			         if (j == 2 && (num.charAt(0) >= '2')) {
	                    num = num + "0";                 
                     }	  
		         if ((!num.equals("0"))) {
				     // For a four-digit amount the thousands digit and the thousand word are
				     // chosen together: a leading 1 writes no digit word and uses Тысяча unless a
				     // minus precedes it, 2 gives две тысячи, 3 and 4 take тысячи, 5–9 take тысяч.
				     if (dcents == 4 && part == 1) {
						if (l.startsWith("1")) {						
						  if (result.indexOf((String) WORDS.get("minus")) == -1) {
						    top = (String) WORDS.get("1000_G") + gap;
						  }
						  else
						  {
						    top = (String) WORDS.get("1000") + gap;
						  }
						}
						else
						{
						  if (l.startsWith("2")) {
							result.append(WORDS.get("2_e"));	
				            top = (String) WORDS.get("1000_2") + gap;
						  }
						  else
						  {
						    if (l.startsWith("3") || l.startsWith("4")) {
						      result.append(WORDS.get(num));
				              top = (String) WORDS.get("1000_2") + gap;
						    }
						    else
						    {
						      result.append(WORDS.get(num));
				              top = (String) WORDS.get("1000_2M") + gap;
						    }	
						  }
						} 
				     } 	
				     else
				     {
				       // In the thousands group units one and two take feminine forms, so 21000
				       // gives двадцать одна тысяча and 32000 тридцать две тысячи; 11 and 12 end
				       // in the teen branch first.
				       if ((part == 1) && (s.endsWith("1"))) {				         
				         if ((j == 1) && (s.length() >= 2 && (s.charAt(s.length() - 2) != '1'))) {
				           result.append(WORDS.get(num + "_a"));
				         }
				         else
				         {
				           result.append(WORDS.get(num));
				         }
				       }
				       else
				       {
				         if ((part == 1) && (s.endsWith("2"))) {				         
				         if (j == 1) {
				           result.append(WORDS.get(num + "_e"));
				         }
				         else
				         {
				           result.append(WORDS.get(num));
				         }
				         }	
				         else
				         {				   		           
		                   result.append(WORDS.get(num));
				         }
				       }
                      // Only tens words get a trailing gap, since a units word ends its group.
                      if (j == 2 && (num.charAt(0) >= '2')) {
				          result.append(gap);
		              }	                               
				     }	                                       
                 }	       
	            }	            	
		      } 
            // Тысяча is appended without a leading gap because no digit word precedes it; other
            // group names, or the empty one of the last group, follow a gap.
            if (top.startsWith((String) WORDS.get("1000_G"))) {
              result.append(top);
            } 	
            else
            {
              result.append(gap + top);
            }
            first = 3;            
		   } 	     
		  }
		  // e.g. "и 34 / 100" for two fraction digits.
		  if (precision != 0) {
  		    result.append(WORDS.get("and") + " " + decimal + " / " + measure);
		  } 	  
		  // Capitalization is applied at index 0 only, and only when no minus word is present.
		  dcents = result.indexOf((String) WORDS.get("minus"));
		  if (dcents == -1) {
			dcents = 0;
		  }
		  else
		  {
		    dcents = ((String) WORDS.get("minus")).length() + 1;
		  }	
		  if (dcents == 0) {		
            char[] t = {result.charAt(dcents)};
            result.setCharAt(dcents, new String(t).toUpperCase().toCharArray()[0]);
		  }	
		  return result.toString();
		}
		catch (Throwable thr) 
		{
			// A null or non-Number argument ends here too, so callers get this string instead of
			// an exception.
			return  "Error ToWords_ru";
		}	
	}
	
}
