package com.inet.report.renderer.pdf.font.thai;

import com.inet.report.config.font.truetype.SubFontTT;

/**
 * 
 * Shapes Thai text by replacing characters with the positional glyph variants
 * of the font.
 */
public class ThaiCharReplace
{
  // Frequently used characters:
  private static final char CH_YAMAKKAN = 0x0E4E; // yamakkan
  private static final char CH_MAI_HANAKAT = 0x0E31; // mai hanakat
  private static final char CH_SARA_AA = 0x0E32; // sara aa
  private static final char CH_SARA_AM = 0x0E33; // sara am

  private static final char CH_SARA_UEE = 0x0E37; // sara uee
  private static final char CH_MAITAIKHU = 0x0E47; // mai taikhu

  private static final char CH_NIKHAHIT = 0x0E4D; // nikhahit

  private static final char CH_SARA_U = 0x0E38; // sara u
  private static final char CH_PHINTHU = 0x0E3A; // phinthu

  private static final char CH_YO_YING = 0x0E0D; // Ying
  private static final char CH_THO_THAN = 0x0E10; // Than

  private static final char MISSING_CHAR = 0x25CC; // dotted circle




  /**
   * Replacement tables, indexed by the unicode range of the font and the
   * offset of the character within the replaced range.
   */
  private final static char leftAboveVowels[][] = new char[][] {};

  private final static char lowerRightTones[][] = new char[][] {};


  private final static char lowerLeftTones[][] = new char[][] {};

  private final static char upperLeftTones[][] = new char[][] {};


  private final static char lowerBelowVowels[][] = new char[][] {};

  private final static char noDescenderCODs[][] = new char[][] {};

  /**
   * This method performs a step in the shaping. First the
   * character class of the next character <code>c</code> is determined. Then
   * it uses the <code>ThaiStateTransition</code> table to determine which
   * action has to be performed according to the old state. The appropriate
   * replacement character is then appended to <code>dest</code>. Then the
   * successor state for the new char is determined and returned.
   * 
   * @param c
   *          The given character in the input string
   * @param state
   *          Indicates what the previous character was (value of the last
   *          state)
   * @param consIndex
   *          Unicode range of the font, used as row index into the
   *          replacement tables
   * @param dest
   *          The destination string to append the <i>replaced</i> character
   *          <code>c</code> onto
   * @return the new state for the next call
   */
  private static byte performTransition( char c, byte state, byte consIndex, StringBuilder dest )
  {
    ThaiCharClass cCls = ThaiCharClass.getCharClass( c );
    ThaiStateTransition str = ThaiStateTransition.get( state, cCls );
    switch( str.getAction() )
    {
      case D:
        if( c >= CH_MAI_HANAKAT && c <= CH_SARA_UEE )
          c = leftAboveVowels[consIndex][c - CH_MAI_HANAKAT];
        else if( c == CH_YAMAKKAN && consIndex == 0 )
          c = (char)0x0E7E;
        break;
      case E:
        if( c >= CH_MAITAIKHU && c <= CH_NIKHAHIT )
          c = lowerRightTones[consIndex][c - CH_MAITAIKHU];
        break;
      case F:
        if( c >= CH_MAITAIKHU && c <= CH_NIKHAHIT )
          c = lowerLeftTones[consIndex][c - CH_MAITAIKHU];
        break;
      case G:
        if( c >= CH_MAITAIKHU && c <= CH_NIKHAHIT )
          c = upperLeftTones[consIndex][c - CH_MAITAIKHU];
        break;
      case H:
      {
        // the last char of dest is a consonant of some kind
        char cons = dest.charAt( dest.length() - 1 );
        char r = cons;
        if( cons >= CH_YO_YING && cons <= CH_THO_THAN )
          r = noDescenderCODs[consIndex][cons - CH_YO_YING];
        if( cons != r )
        {
          dest.setCharAt( dest.length() - 1, r );
          dest.append( c );
          break;
        }
        if( c < CH_SARA_U || c > CH_PHINTHU )
          break;

        c = lowerBelowVowels[consIndex][(int)c - CH_SARA_U]; // leave dest
                                                          // alone
        break;
      }
      case R:
        dest.append( MISSING_CHAR );
        break;
      case S:
        if( c == CH_SARA_AM )
        {
          dest.append( MISSING_CHAR );
          break;
        }
        break;
      default:
        break;
    }
    // Make sure that the new character is appended to dest
    dest.append( c );
    return str.getSuccessorState();
  }

  /**
   * This method adapts the input string to the printing conventions of the
   * Thai writing system. It replaces the input characters with the glyph
   * variants of the font and resolves sara am after a consonant.
   * 
   * @param src
   *          The input string to shape
   * @param unicodeRange
   *          The value of the unicodeRange parameter can have three values:
   *          0,1,2.
   * @return the shaped string for output
   */
  public static String replace( String src, byte unicodeRange )
  {
    /* below variables are kept for storing info for sara am alternate codes */
    byte consState = -1;
    int consPos = -1;
    int consPos2 = -1;

    byte shapeState = 0;

    StringBuilder dest = new StringBuilder();
    for( int ib = 0; ib < src.length(); ib++ )
    {
      char c = src.charAt( ib );

      ThaiCharClass cCls = ThaiCharClass.getCharClass( c );

      // Swaps 0x0E33
      if( c == CH_SARA_AM && consState != -1 )
      {
        // the character can be handled accordingly to sara am only if
        // there
        // is a preceding consonant
        ThaiStateTransition str = ThaiStateTransition.get( shapeState,
                                                           ThaiCharClass.getCharClass( c ) );
        switch( str.getAction() )
        {
          case D:
          case E:
          case F:
          case G:
          case H:
          case A:
          case C:
            dest.setLength( consPos2 );
            shapeState = performTransition( CH_NIKHAHIT, consState, unicodeRange, dest );

            for( int ib2 = consPos + 1; ib2 < ib; ib2++ )
            {
              shapeState = performTransition( src.charAt( ib2 ), shapeState, unicodeRange, dest );
            }
            c = CH_SARA_AA;
            break;
        }
      }

      shapeState = performTransition( c, shapeState, unicodeRange, dest );

      if( cCls.getValue() >= ThaiCharClass.CON.getValue()
          && cCls.getValue() <= ThaiCharClass.COD.getValue() )
      {
        consState = shapeState;
        consPos = ib;
        consPos2 = dest.length();
      }
    }
    return dest.toString();
  }

  /**
   * Returns the Thai unicode range of the specified font.
   * 
   * @param tt2
   *          a font
   * @return the Thai unicode range
   */
  public static byte findUnicodeRange( SubFontTT tt2 )
  {
    if( !tt2.canDisplay( '\u0e01' ) )
    {
      return -1;
    }
    if( tt2.canDisplay( '\u0e64' ) )
    {
      return 0;
    }
    else if( tt2.canDisplay( '\uf701' ) )
    {
      return 1;
    }
    else if( tt2.canDisplay( '\uf885' ) )
    {
      return 2;
    }
    return -1;
  }

}
