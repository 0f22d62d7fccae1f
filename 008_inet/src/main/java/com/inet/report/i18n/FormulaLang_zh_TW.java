/*
 * Spells a number in Traditional Chinese digit words, with an optional count of decimal places.
 * The integer part is split into four-digit blocks counted from the right. Each block is spelled
 * with thousand, hundred and ten words and followed by its block word, and a zero flag joins runs
 * of zeros into one zero word. The fraction follows digit by digit, and every word is looked up in
 * the static numberWords map.
 */
package com.inet.report.i18n;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;

public class FormulaLang_zh_TW extends FormulaLang implements Serializable
{
  /**
  * Converts a numeric value to the words representing this value.
  * Language is zh_TW
  */
  @Override
public Object toWords( final Object nrs, final Object cas )
  {
    // Any thrown error, such as a cast failure for a non-Number or a null argument, gives the
    // string "Error".
    try {
      double nr = ((Number)nrs).doubleValue();
      int cast = ((Number)cas).intValue();
      double rest;
      // These start with one place and the loop extends them to cast places. frest becomes cast
      // "x" characters and multiplier becomes 10^cast.
      String frest = "x";
      String s = "10";
      double multiplier = 10;
      long n;
      if( cast == 0 )
      {
        // Without decimals the value is rounded, so -2.5 gives n 2 with a minus word in front.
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

        // The fraction is rounded to cast digits, so 3.07 with cast 2 makes frest "7".
        n = Math.abs( (long)nr );
        rest = Math.abs( nr );
        rest = rest - n;
        if( rest > 0 )
        {
          rest = Math.round( multiplier * rest );
          // When rounding reaches a whole unit, as with 0.996 and cast 2, n goes up by one and
          // frest keeps its "x" marker.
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
        // For 1234567, blocks is 1 and len1 is 3, giving "123" and then "4567".
        int blocks = len2/4;
        int len1 = len2%4;
        // each block holds up to four digits, counted from the right
        for( int block = blocks; block >= 0; block-- )
        {
           // When the digit count is a multiple of four, the leading block is full, so len1
           // becomes 4 and block steps down once.
           if ( len1 == 0 ){
             len1 = 4;
             block--;
          }
          String blockSeparator = "";
          if( block > 0 )
          {
             // Block 1 uses key "10000", block 2 "100000000" and block 3 "1000000000000".
             StringBuffer blocknum = new StringBuffer("10000");
             for( int j = 1; j < block; j++ )
             {
              blocknum.append("0000");
             }
            blockSeparator = numberWords.get(blocknum.toString()) + gap;
          }
          String number = s.substring(len2-4*block-len1, len2-4*block);
          int numInt = new Integer(number);
          // A block of "0000" writes no words and no block word, but sets the zero flag.
          if( numInt == 0 )
          {
             bNull = true;
          }
          else
          {
            // is stays false here, so a tens digit gets the ten word whenever n >= 20. For 150000
            // that reads as one-ten-five and then the block word.
            boolean is = false;
            for( int pos = len1; pos > 0; pos-- )
            {
              String pstn = number.substring(len1-pos, len1-pos+1);
              if( !pstn.equals( "0" ) )
              {
                // The flag writes one zero word before the next non-zero digit, as in 1005.
                if( bNull )
                {
                  sb.append( numberWords.get("0") );
                }
                // Below 20, a tens "1" becomes key "10", so 15 reads as ten-five.
                if( pos == 2 && pstn.charAt( 0 ) == '1'
                      && (n < 20 ) )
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
                // A units zero clears the flag, so neither "1200" nor "1230" carries a zero into
                // the next block.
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
        // The "and" word comes first and then each fraction digit as its own word.
        sb.append( numberWords.get("and") + " " );
        if( frest.startsWith("x"))
        {
          frest = "";
        }
        else
        {
          // toPlainString of frest/multiplier brings back leading zeros, for example "7"/100 gives
          // "0.07" and then "07".
          double d = new Double(frest).doubleValue();
          s=BigDecimal.valueOf(d/multiplier).toPlainString();
          frest= s.substring(2,s.length());
        }
        int len=frest.length();
        // Trailing zeros are restored up to cast places. frest "" from the "x" case becomes all
        // zeros.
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
   * Holds digit, power-of-ten and sign/separator words, filled once in the static block.
   */
  private final static HashMap numberWords = new HashMap();
  static
  {
    numberWords.put("minus"        ,"\u8ca0");
    numberWords.put("and"        ," \u9ede");
    numberWords.put("gap"        ,"");
    numberWords.put("bind"        ,"");
    numberWords.put("0"        ,"\u96f6");
    numberWords.put("1"        ,"\u58f9");
    numberWords.put("2"        ,"\u8cb3");
    numberWords.put("3"        ,"\u53c3");
    numberWords.put("4"        ,"\u8086");
    numberWords.put("5"        ,"\u4f0d");
    numberWords.put("6"        ,"\u9678");
    numberWords.put("7"        ,"\u67d2");
    numberWords.put("8"        ,"\u634c");
    numberWords.put("9"        ,"\u7396");
    numberWords.put("10"        ,"\u62fe");
    numberWords.put("100"        ,"\u4f70");
    numberWords.put("1000"        ,"\u4edf");
    numberWords.put("10000"        ,"\u842c");
    numberWords.put("100000000"        ,"\u5104");
    numberWords.put("1000000000000"        ,"\u5146");
  }

}
