package com.inet.report.config.font;

import com.inet.lib.list.CharList;
import com.inet.report.BaseUtils;
import com.inet.report.util.BinaryWriter;

import java.util.HashMap;

/**
 * This class wraps a loaded font handle and measures characters with it. Subclasses can handle the characters
 * mapped while measuring.
 */
public class FontWrapper {



  /**
   * Fallback fonts for characters missing in this font.
   */
  private HashMap<Character, FontWrapper> subFonts;

  static final int NULL_GLYPH = 0;
  static final int MAX_COUNT_OF_MISSING_CHAR = 100;

  /**
   * lastChar starts at 0 and only grows through updateMaxChar. While it stays below firstChar
   * (32), the width table is empty.
   */
  private char lastChar; // highest character code value

  private char firstChar = ' '; // lowest character code value







  private int ascent;
  private int ascentMax;
  private int descent;
  private int leading;

  private Object userData; // this is for the library only.


  /**
   * Creates a wrapper for the font handle.
   *
   * @param fontHandle
   *            the loaded font handle
   */
  public FontWrapper( TrueTypeFontInfo fontHandle ) {
    this.fontHandle = fontHandle;
    ascent = fontHandle.getAscent();
    ascentMax = fontHandle.getWinAscent();
    descent = fontHandle.getDescent();
    leading = fontHandle.getCapHeight();
  }

  private TrueTypeFontInfo fontHandle; // the handle to the loaded font must be valid for the lifetime of the font wrapper
  // object

  /**
   * Get the font object used to measure the font.
   *
   * @return the font handle.
   */
  public TrueTypeFontInfo getHandle() {
    return fontHandle;
  }

  /**
   * Returns whether the font handle is a CID font.
   *
   * @return boolean
   */
  public boolean isCompatible() {
    return fontHandle.isCidFont();
  }

  /**
   * Returns the ascent value.
   *
   * @return int
   */
  public int getAscent() {
    return ascent;
  }

  /**
   * Returns Windows ascent (for proper text layout).
   *
   * @return int ascent
   */
  public int getMaxAscent() {
    return ascentMax;
  }

  /**
   * Returns the descent value.
   *
   * @return int
   */
  public int getDescent() {
    return descent;
  }

  /**
   * Size of internal leading.
   *
   * @return int
   */
  public int getLeading() {
    return leading;
  }

  /**
   * Returns the number of font units per em in this font.
   *
   * @return int
   */
  public int getUnitsPerEm() {
    return getHandle().unitsPerEm ;
  }

  /**
   * Minimum x of the font's bounding box.
   *
   * @return int
   */
  public int getXMin() {
    return getHandle().xMin;
  }

  /**
   * Minimum y of the font's bounding box.
   *
   * @return int
   */
  public int getYMin() {
    return getHandle().yMin;
  }

  /**
   * Maximum x of the font's bounding box.
   *
   * @return int
   */
  public int getXMax() {
    return getHandle().xMax;
  }

  /**
   * Maximum y of the font's bounding box.
   *
   * @return int
   */
  public int getYMax() {
    return getHandle().yMax;
  }

  /**
   * Flags for the font definition that may be used by the e.g. the PDF library.
   *
   * @return int
   */
  public int getFlags() {
    return getHandle().getFlags();
  }

 /**
   * Is this font embedded?
   *
   * @return boolean
   */
  public boolean isEmbedded() {
    return fontHandle.isEmbedded();
  }

  /**
   * Is the the synthetic bold version?
   * @return boolean
   */
  public boolean isBoldSynthetic() {
    return getHandle().embedAll;
  }

  /**
   * Is the the synthetic italic version?
   * @return boolean
   */
  public boolean isItalicSynthetic() {
    return getHandle().subsetOnly;
  }

  /**
   * Called before a character is measured.
   */
  public void prepare() {
    // for future implementors to differentiate between measuring and writing
  }

  /**
   * Get the name of the font.
   * @return the font name
   */
  public String getFontName() {
    return fontHandle.faceName;
  }

  /**
   * Registers the char as the one with the currently highest value to be used
   * by this font (which is better to exist, of course).
   *
   * @param lastChar
   *            int
   */
  public void updateMaxChar( char lastChar ) {
    // Only ever raises the value; smaller chars are ignored.
    if( this.lastChar < lastChar ) {
      this.lastChar = lastChar;
    }
  }

  /**
   * Lookup the width of a character in this font file.
   * @param ch the character to lookup.
   * @return the width of the character in Font-Units;
   */
  public int getCharWidth( char ch ) {
    int rc = 0;
    prepare();
    // first take care of special characters
    switch( ch ) {
      // Chars 16 and 19 measure as width 0.
      case 16:
        // do nothing
        break;
      case 19:
        // do nothing
        break;
      // A tab is four times the first indexed value, or 0 when the handle has no indexed values.
      case '\t':
        // just insert 4 times the width of a space
        if(fontHandle.getIndexedCount() > 0) {
          rc = fontHandle.getIndexedValue( 0 ) * 4;
        }
        break;
      default:
        char glyphId = fontHandle.getGlyphId(ch);
        if(glyphId == '\uffff') {
          // character does not exists, or no correct glyph selected
          // Try to search this character in a sub font
          if(missingChars == null) {
            missingChars = new CharList();
          }
          // stop output after 100 missing characters.
          // This prevent from thousands of lines for output
          if(missingChars.size() < MAX_COUNT_OF_MISSING_CHAR) {
            // Each missing char is logged once. After 100 distinct chars, no more are logged or
            // recorded.
            if(!missingChars.contains(ch)) {
              BaseUtils.info("character " + ch + "=" + (int)ch +" not found in font " + getHandle().fontTables.getFamilyNames()[getHandle().fontIndex][0]);
              // React once on a character
              missingChars.addElement(ch);
            }
          }
          // A fallback font for the char replaces this font's measurement entirely.
          if(subFonts != null && subFonts.get( ch ) != null) {
            //check if there is a fallback font which supports this character
            FontWrapper sub = subFonts.get( ch );
            TrueTypeFontInfo subHandle = sub.fontHandle;
            char subGlyphId = subHandle.getGlyphId(ch);
            //don't directly return sub.getCharWidth(c). Keep record based embedding intact
            int charWidth = sub.getCharWidth( ch );
            if( subHandle.embedded ) {
              // only embedded fonts have record based embedding
              sub.onCharMapped( ch, subGlyphId );
            }
            return charWidth;
          }
          // The width of this character is ZERO!
          glyphId = NULL_GLYPH;
        }
        // A missing char without a fallback is measured with glyph 0.
        if(glyphId != '\uffff') {
          // get the width from the glyph
          rc = getHandle().getGlyphIndexOf( (char)glyphId );
          if(rc==0) {
            BaseUtils.info("character " + ch + "(" + (int)ch +") has width=0");
          }
          if( fontHandle.embedded ) {
            // only embedded fonts have record based embedding
            onCharMapped( ch, glyphId );
          }
        }
        break;
    }
    return rc;

  }

  /**
   * Hook called with each measured char and its glyph id, only for embedded handles. Subclasses
   * use it to record which glyphs are used.
   */
  protected void onCharMapped( char ch, int glyphId ) {
    // Implementing to handle char measure on embedding.
  }

  /**
   * Get a table of character widths.
   *
   * @return the width table.
   */
  public BinaryWriter getWidthTable() {
    BinaryWriter widthTable = new BinaryWriter();
    int i = 0;
    // One entry per char from firstChar to lastChar inclusive, e.g. 32 to 34 gives three widths.
    // Measuring here also calls onCharMapped for every char in the range.
    for( int offset = 0; offset <= getLastChar() - getFirstChar(); offset++ ) {
      int charWidth = getCharWidth( (char) ( getFirstChar() + offset ) );
      // Negative widths are written as 0.
      if( charWidth < 0 ) {
        charWidth = 0;
      }
      // Each width is preceded by a space, and a newline (10) follows every 16th entry.
      widthTable.write( 32 );
      widthTable.writeNumber( charWidth );
      if( i == 15 ) {
        i = 0;
        widthTable.write( 10 );
      } else {
        i++;
      }
    }
    return widthTable;
  }

  /**
   * Lowest char code in this font.
   * @return the lowest char code
   */
  public char getFirstChar() {
    return firstChar;
  }

  /**
   * Highest char code in this font.
   * @return the highest char code
   */
  public char getLastChar() {
    return lastChar;
  }




    private static final boolean DISPLAY_NOT_AVAILABLE_CHARS = true; // display unknown characters?

    /**
     * Can this font display the character?
     * @param ch character to display
     * @return boolean true if the font displays character correctly
     */
    public boolean canDisplay( char ch ) {
      char j;
        // Tab, 16 and 19 are always reported displayable. Sub fonts are not consulted, so a char
        // covered only by a fallback returns false.
        switch (ch) {
          case '\t':
          case 19:
          case 16:
              // special chars: shrug
              return true;
          default:
              j = fontHandle.getGlyphId( ch );
              return j != '\uffff';
        }
    }

    /**
     * CharList of missing chars in font.
     */
    private CharList missingChars;


    /**
     * One fallback per char: adding another for the same char replaces it. The map is created on
     * first use.
     */
    public void addSubFont(char ch, FontWrapper subFont) {

      if(subFonts == null) {
        subFonts = new HashMap<Character, FontWrapper>();
      }
      subFonts.put(new Character(ch), subFont);
    }

    /**
    * Place holder for user defined object bound to the font wrapper.
    *
    * @return java.lang.Object bound via setUserData().
    */
    public Object getUserData() {
       return(userData);
    }

    /**
    * Place holder for user defined object bound to the font wrapper.
    *
    * @param addon any object to be bound to this.
    */
    public void setUserData(Object addon) {
      userData = addon;
    }


    /**
     * @return the subFonts
     */
    public HashMap<Character, FontWrapper> getSubFonts() {
      // Returns the live map, or null when no sub font has been added.
      return subFonts;
    }

}
