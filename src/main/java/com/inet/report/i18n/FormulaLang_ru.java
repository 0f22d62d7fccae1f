/*
 * Converts a number into Russian words, with an optional fractional part written as digits over a
 * power of ten, such as "и 50 / 100". The static words table maps digit strings, English tokens
 * and scale numbers with form suffixes to Russian words, and toWords builds its lookup keys from
 * substrings of the amount's digits. The integer part is walked in three-digit groups from the
 * left: each group is spoken as hundreds, tens or teens and units, then followed by its scale
 * word, whose grammatical ending is picked from the group's last two digits. The text is
 * capitalized unless it starts with the minus word, and any exception returns a fixed error text.
 */
package com.inet.report.i18n;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Russian number-to-words, following the grammatical gender and case of the scale words.
 */
public class FormulaLang_ru extends FormulaLang {

    /**
     * Filled once in the static block and only read afterwards; keys built by toWords, such as
     * "300", "17" or "1000000_2M", must match these strings exactly.
     */
    private static final HashMap words = new HashMap();
    static {
        words.put("minus", "минус");
        words.put("and", "и");
        words.put("gap", " ");
        words.put("bind", "");
        words.put("0", "ноль");
        words.put("1", "один");
        // The "_a" and "_e" keys are the feminine one and two, used before "тысяча".
        words.put("1_a", "одна");

        words.put("2", "два");
        words.put("2_e", "две");
        words.put("3", "три");
        words.put("4", "четыре");
        words.put("5", "пять");
        words.put("6", "шесть");
        words.put("7", "семь");
        words.put("8", "восемь");
        words.put("9", "девять");
        words.put("10", "десять");
        words.put("11", "одиннадцать");
        words.put("12", "двенадцать");
        words.put("13", "тринадцать");
        words.put("14", "четырнадцать");
        words.put("15", "пятнадцать");
        words.put("16", "шестнадцать");
        words.put("17", "семнадцать");
        words.put("18", "восемнадцать");
        words.put("19", "девятнадцать");
        words.put("20", "двадцать");
        words.put("30", "тридцать");
        words.put("40", "сорок");
        words.put("50", "пятьдесят");
        words.put("60", "шестьдесят");
        words.put("70", "семьдесят");
        words.put("80", "восемьдесят");
        words.put("90", "девяносто");
        words.put("100", "сто");
        words.put("200", "двести");
        words.put("300", "триста");
        words.put("400", "четыреста");
        words.put("500", "пятьсот");
        words.put("600", "шестьсот");
        words.put("700", "семьсот");
        words.put("800", "восемьсот");
        words.put("900", "девятьсот");
        words.put("1000", "тысяча");
        // "_2" is the form after numbers ending in 2 to 4, "_2M" the form after 0 and 5 to 9 and
        // after 11 to 14; "_G" is the capitalized word for a leading thousand.
        words.put("1000_2", "тысячи");
        words.put("1000_2M", "тысяч");
        words.put("1000_G", "Тысяча");

        words.put("2000", "две тысячи");
        words.put("5000", "пять тысяч");

        words.put("1000000", "миллион");
        words.put("1000000_2", "миллиона");
        words.put("1000000_2M", "миллионов");

        words.put("1000000000", "миллиард");
        words.put("1000000000_2", "миллиарда");
        words.put("1000000000_2M", "миллиардов");

        words.put("1000000000000", "триллион");
        words.put("1000000000000_2", "триллиона");
        words.put("1000000000000_2M", "триллионов");

        words.put("1000000000000000", "квадриллион");
        words.put("1000000000000000_2", "квадриллиона");
        words.put("1000000000000000_2M", "квадриллионов");

    };

    /*
     * (non-Javadoc)
     * @see com.inet.report.i18n.FormulaLang#toWords
     */
    @Override
    public Object toWords(Object value, Object exp) {
        try {
            double amount, decimalsFactor;
            long val;
            StringBuffer result;
            String thousand, gap, bind;
            int decimals, length, thousands, rest;
            String sd = "x";
            String sn = "10";
            String cipher = "";
            // exp gives the number of decimal places, and value and exp must both be Numbers;
            // otherwise the cast throws and the catch below returns the error text.
            decimals = ((Number)exp).intValue();

            amount = ((Number)value).doubleValue();
            decimalsFactor = 10;
            // With no decimals the amount is rounded and made positive, so 2.5 becomes 3 and -2.5
            // rounds to -2 and is spoken as 2 after the minus word.
            if ( decimals == 0 ) {
                // no decimal place
                val = Math.abs( Math.round( amount ) );
            } else {
                // For decimals 2 the loop runs once, leaving decimalsFactor 100, sn "100" and sd
                // "xx"; a negative decimals count skips the loop and keeps 10, "10" and "x".
                for ( int i = 1; i < decimals; i++ ) {
                    sn += "0";
                    sd += "x";
                    decimalsFactor *= 10;
                }
                // round to decimal places
                val = Math.abs((long)amount);
                // The cast truncates toward zero, so -3.75 gives val 3 and frac 0.75.
                double frac = Math.abs(amount) - val;
                // For a BigDecimal the fraction is taken from its exact value, so binary rounding
                // of the double does not change it.
                if( value instanceof BigDecimal ){
                    BigDecimal frac_b = ((BigDecimal)value).subtract(new BigDecimal(((BigDecimal)value).longValue()));
                    frac = frac_b.abs().doubleValue();
                }
                // When frac is zero, sd keeps its "x" placeholders unless the Double case below
                // replaces them, so an Integer with 2 decimals ends in "xx / 100".
                if ( frac > 0 ) {
                    // The fraction is scaled to a whole count of the smallest unit; if rounding
                    // reaches the full factor, as with 2.999 and 2 decimals giving 100 of 100, the
                    // integer part is carried to 3 and sd becomes "00".
                    frac = Math.round( decimalsFactor * frac );
                    if ( frac / decimalsFactor >= 1 ) {
                        val = val + 1;
                        sd = sn.substring( 1 );
                    } else {
                        // The fraction text is the plain rounded integer, e.g. 0.5 with 2 decimals
                        // gives "50".
                        sd = new Integer((int)frac).toString();
                    }
                }else{

                    // A Double with no fractional part shows zeros, e.g. "00 / 100", instead of
                    // the "x" placeholder.
                    if( value instanceof Double && decimals > 0){
                        sd = "";
                        for ( int i = 0; i < decimals; i++ ) {
                            sd += "0";
                        }
                    }
                }
            }
            // strAmount holds the unsigned integer digits that the group loop walks over.
            String strAmount = new Long(val).toString();

            // A Long keeps its exact digits, because converting a large long to a double loses
            // precision.
            if ( value instanceof Long ){
                strAmount = new Long( Math.abs( ((Long)value).longValue() )).toString();
            }
            // make the string in front of the decimal point
            result = new StringBuffer();

            // The sign comes from the double amount, so -0.4 with no decimals rounds to 0 and is
            // still spoken with the minus word.
            if ( amount < 0 ) {
                result.append(words.get("minus")+" ");
            }

            gap = (String)words.get("gap");
            bind = (String)words.get("bind");
            if ( val == 0 ) {
                result.append(words.get("0") + gap);
            } else {
                length = strAmount.length();
                // rest is the size of the leftmost group, e.g. 1234567 has length 7, two full
                // groups after it and rest 1.
                thousands = length / 3;
                rest = length % 3;


                // th counts the full groups to the right of the current one; when rest is 0 there
                // is no partial group, so th is lowered and a full group taken first, e.g. 123456
                // starts with th 1 and cipher "123".
                for ( int th = thousands; th >= 0; th-- ) {
                     thousand = "";
                     if( rest == 0 ) {
                         th--;
                         rest = 3;
                     }

                     // The group ends 3*th digits before the end of the string, so for 1234567 and
                     // th 2 the cipher is "1".
                     cipher = strAmount.substring( length - 3*th - rest, length - 3*th );

                     if( th > 0 ) {
                        // The scale key is 1 followed by 3*th zeros, e.g. th 2 gives "1000000".
                        StringBuffer T = new StringBuffer( "1000" );
                        for ( int i = 1; i<th; i++ ) {
                            T.append( "000" );
                        }
                        thousand = T.toString();

                        String cipherRef = cipher;
                        // Chooses the form of the scale word from the group's last two digits,
                        // e.g. 21 gives "_2M" form, 23 gives "_2", and 13 gives "_2M".
                        if ( cipherRef.endsWith("1")){
                            // A group ending in 1 keeps the base key unless its tens digit is also
                            // 1, so 21 gives "тысяча" and 11 gives the "_2M" form "тысяч".
                            if ( cipherRef.length() >= 2 && cipherRef.charAt( cipherRef.length() - 2 ) == '1'){
                                thousand += "_2M";
                            }
                        }else if ( cipherRef.endsWith("2") || cipherRef.endsWith("3") || cipherRef.endsWith("4")){
                            if ( cipherRef.length() >= 2 && cipherRef.charAt( cipherRef.length() - 2 ) == '1'){
                                thousand += "_2M";
                            }else{
                                thousand += "_2";
                            }
                        }else{
                            thousand += "_2M";
                        }

                        // A group equal to zero is skipped entirely below, so the middle group of
                        // 1000005 adds no scale word.
                        thousand = (String)words.get(thousand) + gap;
                     }
                     
                     // i counts the digits still left in the group including the current one, so 3
                     // is the hundreds digit, 2 the tens and 1 the units.
                     if( (new Integer(cipher)).intValue() != 0 ) {
                         for (int i = rest; i > 0; i--) {
                             String e = cipher.substring((rest-i), (rest-i)+1);
                             if ( i > 2 ) {
                                 if( !e.equals("0") ) {
                                     String head2 = (String)words.get("100");
                                     // Each hundreds digit has its own word, so the hundred is
                                     // looked up as digit plus "00".
                                     result.append((String)words.get(e+"00"));
                                    result.append(gap);
                                 }
                             } else {
                                 if( !e.equals("0") && result.length() > 0 && !result.toString().equals(words.get("minus")) && !result.toString().trim().endsWith(bind) ) {
                                 }
                                 // A tens digit of 1 joins the units into one key from "10" to
                                 // "19", and the break skips the units digit.
                                 if( i == 2 && e.equals("1") ) {
                                     e = cipher.substring((rest-i));
                                     result.append((String)words.get(e));
                                     break;
                                 } else if (i == 2 && (int)e.charAt(0) >= 50) {
                                    e += "0";
                                 }
                                 if( !e.equals("0") ) {
                                	 // Four-digit numbers handle the leading thousand here: a
                                	 // single 1 is just "Тысяча" (lowercase after minus), 2 takes
                                	 // the feminine "две", and the ending of the scale word
                                	 // depends on the digit.
                                	 if ( length == 4 && th == 1){
                                		 if ( strAmount.startsWith("1") ){
                                			 if (result.indexOf((String)words.get("minus")) == -1){
                                				 // For 1234 the digit 1 itself is not spoken: the
                                				 // group adds only "Тысяча " and the group "234"
                                				 // follows, giving "Тысяча двести тридцать четыре".
                                				 thousand = (String)words.get("1000_G") + gap;
                                			 }else{
                                				 thousand = (String)words.get("1000") + gap;
                                			 }
                                		 }else if ( strAmount.startsWith("2") ){
                                			 result.append((String)words.get( "2_e" ));
                                			 thousand = (String)words.get("1000_2") + gap;
                                		 }else if ( strAmount.startsWith("3") || strAmount.startsWith("4")){
                                			 result.append((String)words.get( e ));
                                			 thousand = (String)words.get("1000_2") + gap;
                                		 }else{
                                			 result.append((String)words.get( e ));
                                			 thousand = (String)words.get("1000_2M") + gap;
                                		 }
                                	 }else{
	                                     // Units in the thousands group take the feminine forms,
	                                     // except after a tens digit of 1.
	                                     if( th == 1 && cipher.endsWith("1") ){
	                                    	 // This gives the feminine one, e.g. 21000 becomes
	                                    	 // "двадцать одна тысяча".
	                                    	 if ( i == 1 && cipher.length() >= 2 && cipher.charAt( cipher.length() - 2 ) != '1'){
	                                    		 result.append((String)words.get( e + "_a" ));
	                                    	 }else{
	                                    		 result.append((String)words.get(e));
	                                    	 }
	                                     }else if( th == 1 && cipher.endsWith("2") ){ 
	                                    	 if ( i == 1 ){
	                                    		 // Likewise 32000 becomes "тридцать две тысячи", with
	                                    		 // the "_2" ending chosen above.
	                                    		 result.append((String)words.get( e + "_e" ));
	                                    	 }else{
	                                    		 result.append((String)words.get(e));
	                                    	 }
	                                     }else{
	                                    	 result.append((String)words.get(e));
	                                     }                                
	                                     // Only a tens word needs its own gap here, since hundreds
	                                     // append one above and units are followed by the gap
	                                     // before the scale word.
	                                     if ( i == 2 &&  ( (int)e.charAt(0) ) >= 50 ){
	                                    	 result.append(gap);
	                                     }
                                	 }
                                 }
                             }
                         }

                         // The capitalized thousand follows nothing spoken, so no gap is added
                         // before it.
                         if(thousand.startsWith( (String)words.get("1000_G") )){
                        	 result.append(thousand);
                         }else{
                        	 // In the last group thousand is empty, so only a trailing space is
                        	 // added, which stays in the result before the decimal part.
                        	 result.append(gap + thousand);
                         }
                         // Every group after the leftmost has three digits.
                         rest = 3;
                     }
                }
            }
            // decimal places
            if ( decimals != 0 ) {
                       // For 12.5 with exp 2 the text becomes "Двенадцать и 50 / 100" after the
                       // capitalization below.
                       result.append(words.get("and")+" "+sd+" / "+sn);
            }



            // pos is 0 unless the minus word occurs anywhere in the text.
            int pos = result.indexOf((String)words.get("minus")) == -1 ? 0 : ((String)words.get("minus")).length()+1;
            // Text that starts with the minus sign is left as it is; only text without one is
            // capitalized.
            if ( pos == 0 ){
                // The first character is uppercased through a one-character String, so "ноль "
                // becomes "Ноль ".
                char[] b = {result.charAt(pos)};
                result.setCharAt(pos, (new String(b).toUpperCase().toCharArray())[0]);
            }


            return result.toString();
        } catch (Throwable tt) {
            // Any exception, such as from a null or non-Number argument, ends here and yields this
            // fixed text instead of propagating.
            return "Error ToWords_ru" ;
        }
    }
}
