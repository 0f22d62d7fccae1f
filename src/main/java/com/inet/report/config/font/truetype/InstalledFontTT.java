package com.inet.report.config.font.truetype;

import com.inet.lib.list.CharList;
import com.inet.report.BaseUtils;
import com.inet.report.config.font.EudcFontHandler;
import com.inet.report.config.font.HasFontInfo;
import com.inet.report.renderer.FontCache;

import java.util.HashMap;
import java.util.Map;

public class InstalledFontTT implements HasFontInfo {

  /** States whether missing chars or characters with control charakter is displayed */
  private static final boolean DISPLAY_NOT_AVAILABLE_CHARS = true;

  /**
   * max count of not rendered chars. Avoids large listoutput when font do not support the old character scheme.
   */
  final static int MAX_COUNT_OF_MISSING_CHAR = 100;

  /**
   * Glyph 0 is used when a char is missing and no substitute font is assigned.
   */
  final static int NULL_GLYPH = 0;

    //CHARS WHICH HAVE THE REF GLYPH    
    private static final char CH_MAI_HANAKAT = '\u0e31';    //the mai hanakat char
    private static final char CH_YAMAKKAN = '\u0E4E';
    private static final char CH_MAITAIKHU = '\u0E47';
  
	//BASE CHARS WHICH HAS THE REF GLYPHS 
    private static final char CH_SARA_U = '\u0e38';            //the sara u char
    private static final char CH_YO_YING = '\u0e0d';          //yo-ying

   /**
    * Metrics are copied from the TTFont once in the constructor and not refreshed.
    */
   private int ascent, capHeight, descent, lineGap;

  private TTFont ttFont;

  private CharList notRenderableChars;
  private HashMap<Character,SubFontTT> missingCharToFont;
  private Map<Character,Integer> baseCharWidths = new HashMap<>();

  /**
   * The EUDC font itself never redirects to the EUDC handler, which keeps getCharWidth from
   * routing back to it.
   */
  private final boolean isEUDC;

  InstalledFontTT( TTFont ttFont ){
    this.ttFont = ttFont;
    ascent = ttFont.getAscent();
    capHeight = ttFont.getCapHeight();
    descent = ttFont.getDescent();
    lineGap = ttFont.getLineCap();
    isEUDC = "EUDC".equals(ttFont.f_name);
  }

  public TTFont getTTFont(){
    return ttFont;
  }

  /**
   * Returns whether this font is a symbol font
   * @return if this font is a symbol font
   */
  public boolean isSymbolCodePage(){
    return ttFont.isSymbolCodePage();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getAscent(){
    return ascent;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getCapHeight(){
    return capHeight;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getDescent(){
    return descent;
  }

  /**
   * Returns the line gap of the font
   * @return the line gap
   */
  public int getLineGap(){
    return lineGap;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getStemV(){
    return getTTFont().stemV;
  }
  
  /**
   * This value specifies the most left point of font bounds.
   * @return the value.
   */
  @Override
  public int getBBoxXMin(){
  	return getTTFont().bBox_xmin;
  }

  /**
   * This value specifies the minimum bottom (lower left y) value of font bounds.
   * @return the value.
   */
  @Override
  public int getBBoxYMin(){
  	return getTTFont().bBox_ymin;
  }
  
  /**
   * This value specifies the the most right point (upper right x) of font bounds.
   * @return the value.
   */
  @Override
  public int getBBoxXMax(){
  	return getTTFont().bBox_xmax;
  }

  /**
   * This value specifies the maximum top (upper right y) value of font bounds.
   * @return the value.
   */
  @Override
  public int getBBoxYMax(){
  	return getTTFont().bBox_ymax;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getFlags(){
  	return getTTFont().getFlags();
  }
  
  /**
   * Returns whether this font is a sub font that is embedded
   * @return if this font is embeddable.
   */
  public boolean isEmbedded(){
    // True only for exact SubFontTT instances, not for this class or other subclasses.
    return ( this.getClass() == SubFontTT.class ) && ttFont.isEmbedded();
  }

  /**
   * Returns the name of the ttf-file
   * @return the name of the ttf-file
   */
  public String filenameOfTTFont(){
    return ttFont.f_name;
  }

  /**
   * Returns the width of the character in font units. A missing character is measured with the font assigned to it.
   * @param charOfSfont char
   * @return width of the character
   */
  public int getCharFullWidthTT( char charOfSfont ){
    int glyph, width = 0;
    switch( charOfSfont ) {
    case '\t':
      // A tab is measured as four times the width at index 0 of the width array; with an empty
      // array it falls through and measures 0.
      if( ttFont.getWidthArraySize() > 0 ) {
        return 4 * ttFont.getCharWidth( 0 );
      }
      break;
    case '\n':
    case '\r':
      return 0;
    default:
        glyph = ttFont.getGlyph( charOfSfont );
        if( glyph == '\uffff' ) {
            if( notRenderableChars == null) {
              notRenderableChars = new CharList();
            }
            // Each missing char is logged once, and at most MAX_COUNT_OF_MISSING_CHAR distinct
            // chars are logged per font.
            if( notRenderableChars.size() < MAX_COUNT_OF_MISSING_CHAR && !notRenderableChars.contains( charOfSfont ) ) {
             BaseUtils.info( "character " + charOfSfont + "=" + (int)charOfSfont + " not found in font " + getTTFont().fontCollection.getFullNamesPlatform()[getTTFont().ttcFont_index][0] );
              notRenderableChars.addElement( charOfSfont );
           }
            if( missingCharToFont != null ) {
              // measure with the font assigned to the missing character
              InstalledFontTT fontOfChar = missingCharToFont.get( charOfSfont );
              if(fontOfChar != null){
                char glyphOfChar = fontOfChar.ttFont.getGlyph( charOfSfont );
                // The width comes from the substitute font, and the glyph is recorded there when
                // that font is embedded, so the subset includes it.
                width = fontOfChar.getCharFullWidthTT( charOfSfont );
                if(fontOfChar.ttFont.embedded){
                  fontOfChar.setGlyph( charOfSfont, glyphOfChar );
                }
              }
            } else {
                // Without any substitute map, the missing char is measured and embedded as glyph
                // 0.
                glyph = NULL_GLYPH;
            }
        }

        if( glyph != '\uffff' ) {
            width = ttFont.getGlyphWidth( (char)glyph );
            if( width == 0 ) {
                BaseUtils.info( "character " + charOfSfont + "(" + (int) charOfSfont + ") has width=0" );
            }
            // Only embedded fonts record used glyphs; setGlyph does nothing in this class and is
            // filled in only by subclasses.
            if( ttFont.embedded ) {
                setGlyph(charOfSfont, glyph);
                // Thai characters: also embed the alternative glyphs the font may use for them
                switch (charOfSfont) {
                case CH_MAI_HANAKAT:
                	setGlyphIfExists('\u0E61');
                	setGlyphIfExists('\uF710');
                	setGlyphIfExists('\uF884');
                    break;
			 	case CH_YO_YING:
			 		setGlyphIfExists('\u0E60');
                	setGlyphIfExists('\uF70F');
			     break;
                case '\u0E10':
                	setGlyphIfExists('\u0E63');
                	setGlyphIfExists('\uF700');
                	break;
			  	case CH_YAMAKKAN:
			  		setGlyphIfExists('\u0E7E');
			     break;
			  	case CH_MAITAIKHU:
			  		setGlyphIfExists('\u0E68');
             		setGlyphIfExists('\u0E76');
                	setGlyphIfExists('\uF712');
                	setGlyphIfExists('\uF889');
                	setGlyphIfExists('\u0E6F');
                	break;
                case CH_SARA_U:
                	setGlyphIfExists('\u0E3C');
                	setGlyphIfExists('\uF718');
                	break;
                case '\u0E39': //SARA UU
                	setGlyphIfExists('\u0E3D');
                	setGlyphIfExists('\uF719');
                	break;
                case '\u0E3A': //PHINTHU
                	setGlyphIfExists('\u0E3E');
                	setGlyphIfExists('\uF71A');
                	break;
                case '\u0E33': //sara am
                  	setGlyphIfExists('\u0E4D');
                	setGlyphIfExists('\u0E32');
                	break;
                case '\u0E34':
                	setGlyphIfExists('\u0E64');
                	setGlyphIfExists('\uF701');
                	setGlyphIfExists('\uF885');
                	break;
                case '\u0E35':
                	setGlyphIfExists('\u0E65');
                	setGlyphIfExists('\uF702');
                	setGlyphIfExists('\uF886');
                	break;
                case '\u0E36':
                	setGlyphIfExists('\u0E66');
                	setGlyphIfExists('\uF703');
                	setGlyphIfExists('\uF887');
                	break;
                case '\u0E37':
                	setGlyphIfExists('\u0E67');
                	setGlyphIfExists('\uF704');
                	setGlyphIfExists('\uF888');
                	break;
                case '\u0E48': //mai ek
                	setGlyphIfExists('\u0E69');
                	setGlyphIfExists('\uF70A');
                	setGlyphIfExists('\uF88B');
                	
                	setGlyphIfExists('\u0E77');
                	setGlyphIfExists('\uF705');
                	setGlyphIfExists('\uF88C');
                	
                	setGlyphIfExists('\u0E70');
                	setGlyphIfExists('\uF713');
                	setGlyphIfExists('\uF88A');
                	break;
                case '\u0E49': //mai tho
                	setGlyphIfExists('\u0E6A');
                	setGlyphIfExists('\uF70B');
                	setGlyphIfExists('\uF88E');
                	
                	setGlyphIfExists('\u0E78');
                	setGlyphIfExists('\uF706');
                	setGlyphIfExists('\uF88F');
                	
                	setGlyphIfExists('\u0E71');
                	setGlyphIfExists('\uF714');
                	setGlyphIfExists('\uF88D');
                	break;
                case '\u0E4A': //mai tri
                	setGlyphIfExists('\u0E6B');
                	setGlyphIfExists('\uF70C');
                	setGlyphIfExists('\uF891');
                	
                	setGlyphIfExists('\u0E79');
                	setGlyphIfExists('\uF707');
                	setGlyphIfExists('\uF892');
                	
                	setGlyphIfExists('\u0E72');
                	setGlyphIfExists('\uF715');
                	setGlyphIfExists('\uF890');
                	break;
                case '\u0E4B': //mai chattawa
                	setGlyphIfExists('\u0E6C');
                	setGlyphIfExists('\uF70D');
                	setGlyphIfExists('\uF894');
                	
                	setGlyphIfExists('\u0E7A');
                	setGlyphIfExists('\uF708');
                	setGlyphIfExists('\uF895');
                	
                	setGlyphIfExists('\u0E73');
                	setGlyphIfExists('\uF716');
                	setGlyphIfExists('\uF893');
                	break;
                case '\u0E4C': //thanthakhat
                	setGlyphIfExists('\u0E6D');
                	setGlyphIfExists('\uF70E');
                	setGlyphIfExists('\uF897');
                	
                	setGlyphIfExists('\u0E7B');
                	setGlyphIfExists('\uF709');
                	setGlyphIfExists('\uF898');
                	
                	setGlyphIfExists('\u0E74');
                	setGlyphIfExists('\uF717');
                	setGlyphIfExists('\uF896');
                	break;
                case '\u0E4D': //nikhahit
                	setGlyphIfExists('\u0E6E');
                	setGlyphIfExists('\u0E7C');
                	setGlyphIfExists('\uF711');
                	setGlyphIfExists('\uF899');
                	setGlyphIfExists('\u0E75');
                	break;
                }
            }
        }
        break;
    }
    return width;
  }

    /**
     * set the glyph of this character if this character exists
     * @param charOfSfont char
     */
    private void setGlyphIfExists(char charOfSfont) {
        // Nothing is recorded when the font lacks the char.
        char glyph = ttFont.getGlyph( charOfSfont );
        if(glyph != '\uffff') {
            setGlyph(charOfSfont, glyph);
        }
    }

    /**
    * Set the glyph of this character
     * @param charOfSfont char
     * @param glyph the glyph index
     */
    protected void setGlyph(char charOfSfont, int glyph)
    {
        //Only in subclass
    }

    /**
   * States whether the ttf-file inside this class has the char.
   *
   * @param fc char
   * @return boolean
   */
  public boolean canDisplay(char fc) {
    // Tab, line feed and carriage return always count as displayable because they are measured,
    // not drawn.
    switch (fc) {
      case '\t':
      case '\n':
      case '\r':return true;
    }
    return ttFont.getGlyph(fc) != '\uffff';
  }

  /**
   * Adds missing Char.
   *
   * @param charOfSfont char
   * @param associatedWithFont SubFontTT
   */
  public void addMissingChar(char charOfSfont, SubFontTT associatedWithFont) {
    // The map is created on first use; a later call for the same char replaces the assigned font.
    if (missingCharToFont== null) {
      missingCharToFont = new HashMap<Character,SubFontTT>();
    }
    missingCharToFont.put(charOfSfont, associatedWithFont);
  }

  /**
   * get the map of missing chars to fonts.
   * @return the map of missing chars to fonts
   */
  public HashMap<Character,SubFontTT> getMissingCharsMap() {
    return missingCharToFont;
  }

  FontCache getFontCache() {
    return null;
  }

  /**
   * The result is in font units times fontSizeX1000; the per-char width is cached, except for
   * chars sent to EUDC, which are asked again each time.
   */
  public int getCharWidth( char charOfSfont, int fontSizeX1000 ){
      Integer baseCharWidth = baseCharWidths.get( charOfSfont );
      int charFullWidthTT;
      if (baseCharWidth == null) {
          if (!isEUDC && EudcFontHandler.hasEudcFont() && EudcFontHandler.canBeDisplyedByEUDC(charOfSfont)) {
              // The EUDC width is multiplied by 1000, so it has the same scale as charFullWidthTT
              // * fontSizeX1000.
              return EudcFontHandler.getCharWidth( charOfSfont , fontSizeX1000 ) * 1000;
          } else {
              charFullWidthTT = getCharFullWidthTT(charOfSfont);
              // Caching also skips the missing-char logging and glyph recording on later calls for
              // the same char.
              baseCharWidths.put(charOfSfont, Integer.valueOf(charFullWidthTT));
          }
      } else {
          charFullWidthTT = baseCharWidth.intValue();
      }
      return charFullWidthTT * fontSizeX1000;
  }

    /**
     * Returns the native style of the TTFont
     *
     * @return the native style of the TTFont
     */
    public int getNativeStyle() {
        return getTTFont() != null ? getTTFont().getNativeStyle() : 0;
    }

}
