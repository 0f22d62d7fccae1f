package com.inet.report.renderer.pdf.font;

import java.util.Arrays;

/**
 * 
 *PDF Character Widths
 * 
 * 
 * <p>
 * The PDF document shall specify the width of each glyph that shall be used to show text from this font. These widths shall be
 * specified in the Widths array, a series of numbers defining all the glyphs in the range specified by FirstChar and LastChar.
 * The widths shall be in units of 1/1000 of a unit of text space. To obtain the displacement vector of the glyph in text space,
 * the glyph width from the Widths array shall be multiplied by the font size and divided by 1000. However, if the CIDToGIDMap
 * entry is present in the font dictionary, then the displacement vector shall be taken from design metrics in the TrueType font
 * program, not from the PDF Widths array; the latter may be an approximation of the following values from the TrueType font:
 * 
 * <pre>
 * 1. advanceWidth: advance width in font design units (obtained from hmtx table)
 * 
 * 2. vp: vertical 
 * 		origin y in font design units (obtained from VORG table)
 *    
 *       typo Ascender : sTypoAscender value from the OS/2 table</pre>
 * </p>
 * <p>
 * When the size of any glyph in the character set is too large to represent in the Widths array (which has a limit of 1015 in
 * absolute value), PDF practice is to represent the width of all glyphs in that font as zero, and to use other techniques to
 * compute the actual glyph widths.
 * <p>
 */
public class PDFWidthParser
{


  /**
   * Helper class to tokenize the T-string.
   */
  private static class Tokenizer
  {

    /**
     * Space token
     */
    public static final int SPACE = -1;

    /**
     * Open bracket token
     */
    public static final int BROPEN = -2;

    /**
     * Closing bracket token
     */
    public static final int BRCLOSE = -3;

    private String string;

    private int pos;

    private StringBuilder sb = new StringBuilder();


    /**
     * @param str String to tokenize
     */
    public Tokenizer( String str )
    {
      string = str;
      pos = 0;
    }



    /**
     * Advance by one token and return the new one.
     * 
     * @return the next token from the input string.
     */
    public int next()
    {
      char c = string.charAt( pos++ );
      char n;
      switch( c )
      {
        case ' ':
          return SPACE;
        case '[':
          return BROPEN;
        case ']':
          return BRCLOSE;
        default:
          sb.setLength( 0 );
          sb.append( c );
          while( pos < string.length() )
          {
            n = string.charAt( pos );
            if( n != ' ' && n != '[' && n != ']' )
            {
              sb.append( n );
              pos++;
            }
            else
            {
              break;
            }
          }
          return Integer.parseInt( sb.toString() );

      }
    }



    /**
     * Check if input has been fully processed.
     * 
     * @return whether all tokens have been processed
     */
    public boolean isEndOfTokens()
    {
      return pos == string.length();
    }



    @Override
    public String toString()
    {
      return "pos=" + pos + "" + string.substring( pos, Math.min( string.length(), pos + 10 ) );
    }

  }



  /**
   * Parse the T-string that is specified in the PDF font. Creates an array that specifies the widths of all characters 0-65534. The
   * String contains patterns like:
   * 
   * <pre>
   *  first [width_1 width_2 width_3] == {widgth_1, width_2, width_3} starting from index {first}
   *  first last width == set width from fist to last
   * </pre>
   * 
   * The String may contain multiple of those pattern like
   * 
   * <pre>
   *  [pattern1 width1 pattern2 width2 ...]
   * </pre>
   * 
   * Not specified indexes get set to {@code defaultWidth}.
   * 
   * @param tstring string that is found in a PDF document
   * @param defaultWidth width for characters that are not specified
   * @return array that specifies the widths from all characters (0-65534) where each char is saved at {@code widths[char]}
   */
  public static short[] parse( String tstring, short defaultWidth )
  {
    short[] widths = new short[0xFFFF];
    Arrays.fill( widths, defaultWidth );
    Tokenizer t = new Tokenizer( tstring );
    int n = t.next();
    if( n != Tokenizer.BROPEN )
    {
      throw new IllegalStateException( "Open bracket expected " + t );
    }

    while( !t.isEndOfTokens() )
    {
      n = t.next();
      if( n == Tokenizer.BRCLOSE && t.isEndOfTokens() )
      {
        break;
      }
      int pos = n;
      if( pos < 0 )
      {
        throw new IllegalStateException( "Integer expected " + t );
      }
      switch( t.next() )
      {
        case Tokenizer.BROPEN:
          do
          {
            widths[pos++] = (short)t.next();
          }
          while( t.next() == Tokenizer.SPACE );
          break;
        case Tokenizer.SPACE:
          int pos2 = t.next();
          if( t.next() != Tokenizer.SPACE )
          {
            throw new IllegalStateException( "Space expected " + t );
          }
          int w = t.next();
          n = t.next();
          if( n != Tokenizer.SPACE && !t.isEndOfTokens() )
          {
            throw new IllegalStateException( "Space expected " + t );
          }
          for( int i = pos; i <= pos2; i++ )
          {
            widths[i] = (short)w;
          }
          break;

        default:
          throw new IllegalStateException( "Space or opening bracket expected " + t );
      }
    }
    return widths;
  }

}
