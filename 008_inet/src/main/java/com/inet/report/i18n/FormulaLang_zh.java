/*
 * Spells a number in Chinese digit words for a report formula, with an optional fixed count of
 * decimal places. The integer part is split into four-digit blocks from the right; each block is
 * spelled digit by digit with thousand, hundred and ten words and then followed by its block word.
 * Pending zeros are carried between digits and blocks so that each run of zeros is read once. The
 * fraction is then read one digit at a time, and all words come from the static numberWords map.
 */
package com.inet.report.i18n;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;

public class FormulaLang_zh extends FormulaLang implements Serializable
{
  /**
  * Converts a numeric value to the words representing this value.
  * Language is zh
  */
  @Override
public Object toWords( final Object nrs, final Object cas )
  {
    // Any failure returns "Error", for example a ClassCastException for a non-Number argument or a
    // NullPointerException for null.
    try {
      double nr = ((Number)nrs).doubleValue();
      int cast = ((Number)cas).intValue();
      double rest;
      // The loop below grows frest to cast "x" characters and multiplier to 10^cast. A frest that
      // still starts with "x" later means no fraction digits were found.
      String frest = "x";
      String s = "10";
      double multiplier = 10;
      long n;
      if( cast == 0 )
      {
        // With no decimals the whole value is rounded, so 2.6 is read as 3.
        n = Math.abs( Math.round( nr ) );
      }
      else
      {
        for( int i = 1; i < cast; i++ )
        {
          s = s + "0";
          frest += "x";
          multiplier *= 10;
        }

        // n is the truncated integer part. The fraction is scaled and rounded, so 1.05 with cast 2
        // gives rest 5 and frest "5".
        n = Math.abs( (long)nr );
        rest = Math.abs( nr );
        rest = rest - n;
        if( rest > 0 )
        {
          rest = Math.round( multiplier * rest );
          // Rounding that reaches the multiplier carries into n. For 1.999 with cast 2, 100/100 >=
          // 1 makes n 2, and frest keeps its "x" marker, so only zero digits follow.
          if( rest / multiplier >= 1 )
          {
            n++;
          }
          else
          {
             frest = (new Integer( (int)rest )).toString();
          }
        }
      }
      s = new Long( n ).toString();
      StringBuffer sb = new StringBuffer();
      if( nr < 0 )
      {
        sb.append( numberWords.get("minus") + " " );
      }
      String gap =  (String)numberWords.get("gap");
      if( n == 0 )
      {
        sb.append( numberWords.get("0") + gap  );
      }
      else if (n <= 40 && numberWords.containsKey(s))
      {

        sb.append( numberWords.get(s) + gap  );
      }
      else
      {
        boolean bNull = false;
        int len2 = s.length();
        // For 123456, blocks is 1 and len1 is 2, so the leading block is "12" and the next is
        // "3456".
        int blocks = len2/4;
        int len1 = len2%4;
        // each block holds up to four digits, counted from the right
        for( int block = blocks; block >= 0; block-- )
        {
           // A full leading block, as in 12345678, gives len1 0. block then drops from 2 to 1 so
           // that no empty block is read.
           if ( len1 == 0 ){
             len1 = 4;
             block--;
          }
          String blockSeparator = "";
          if( block > 0 )
          {
             // Block 1 looks up "10000", block 2 "100000000" and block 3 "1000000000000".
             StringBuffer blocknum = new StringBuffer("10000");
             for( int j = 1; j < block; j++ )
             {
              blocknum.append("0000");
             }
            blockSeparator = numberWords.get(blocknum.toString()) + gap;
          }
          String number = s.substring(len2-4*block-len1, len2-4*block);
          int numInt = new Integer(number);
          // An all-zero block writes nothing, not even its block word, but leaves a zero pending
          // for the next non-zero digit.
          if( numInt == 0 )
          {
             bNull = true;
          }
          else
          {
            boolean is = false;
            // Only a leading block of 10 to 19 sets is. For 150000 the "15" is then read as
            // ten-five, with no "one" before the ten.
            if ( block == blocks &&  (numInt >= 10 && numInt < 20) ){
              is  = true;
            }
            for( int pos = len1; pos > 0; pos-- )
            {
              String pstn = number.substring(len1-pos, len1-pos+1);
              if( !pstn.equals( "0" ) )
              {
                // A pending zero becomes a single zero word, so 105 and 10005 each get one zero
                // word before the five.
                if( bNull )
                {
                  sb.append( numberWords.get("0") );
                }
                // A tens "1" turns into key "10", so the ten word stands alone and no extra ten
                // word is added below.
                if( pos == 2 && pstn.charAt( 0 ) == '1'
                      && (n < 20 || is) )
                {
                  pstn += "0";
                }
                sb.append( numberWords.get(pstn)
                      + gap );
                String zusatz = "";
                switch( pos )
                {
                  case 4:
                    zusatz = (String)numberWords.get("1000");
                    break;
                  case 3:
                    zusatz = (String)numberWords.get("100");
                    break;
                  case 2:
                    if( !is)
                    {
                      if( n >= 20 )
                      {
                        zusatz = (String)numberWords.get("10");
                      }
                    }
                    else
                    {
                       is = false;
                       // For a block equal to exactly 10, pos = 0 ends the digit loop after the
                       // ten word.
                       if( numInt == 10 )
                       {
                          pos = 0;
                       }
                    }
                  break;
                }
                sb.append( zusatz + gap );
                bNull = false;
              }
              else
              {
                // A zero in the units place clears the flag, so "1200" and "1230" leave nothing
                // pending. Any other zero sets the flag.
                if( pos == 1 )
                {
                  bNull = false;
                }
                else
                {
                  bNull = true;
                }
              }
            }
            sb.append( gap + blockSeparator );
            len1 = 4;
          }
        }
      }
      if( cast!=0 )
      {
        // Fraction digits are read one at a time after the "and" word.
        sb.append( numberWords.get("and") + " " );
        if( frest.startsWith("x"))
        {
          frest = "";
        }
        else
        {
          // Dividing by the multiplier brings back leading zeros: frest "5" with multiplier 100
          // gives "0.05", and so "05".
          double d = new Double(frest).doubleValue();
          s=BigDecimal.valueOf(d/multiplier).toPlainString();
          frest= s.substring(2,s.length());
        }
        int len=frest.length();
        // Trailing zeros are padded back: 1.5 with cast 2 gives "50", then "0.5", then "5", and
        // padding makes it "50" again. An empty frest pads to all zeros.
        if( cast-len>0 )
        {
          for( int i =0; i< cast-len; i++)
          {
             frest = frest + "0";
          }
        }
        for( int i =0; i<cast; i++)
        {
           String pstn = frest.substring(i, i+1);
           sb.append( numberWords.get(pstn) );
        }
      }
      return sb.toString();
    }
    catch( Throwable thr )
    {
      return "Error";
    }
  }


  /**
   * Keys are digit strings, powers of ten and the words "minus", "and", "gap" and "bind". The map
   * is filled once and then only read.
   */
  private final static HashMap numberWords = new HashMap();
  static
  {
    numberWords.put("minus"        ,"\u8ca0");
    numberWords.put("and"        ," \u70b9");
    numberWords.put("gap"        ,"");
    numberWords.put("bind"        ,"");
    numberWords.put("0"        ,"\u3007");
    numberWords.put("1"        ,"\u4e00");
    numberWords.put("2"        ,"\u4e8c");
    numberWords.put("3"        ,"\u4e09");
    numberWords.put("4"        ,"\u56db");
    numberWords.put("5"        ,"\u4e94");
    numberWords.put("6"        ,"\u516d");
    numberWords.put("7"        ,"\u4e03");
    numberWords.put("8"        ,"\u516b");
    numberWords.put("9"        ,"\u4e5d");
    numberWords.put("10"        ,"\u5341");
    numberWords.put("100"        ,"\u767e");
    numberWords.put("1000"        ,"\u5343");
    numberWords.put("10000"        ,"\u4e07");
    numberWords.put("100000000"        ,"\u4ebf");
    numberWords.put("1000000000000"        ,"\u5146");
  }

}
