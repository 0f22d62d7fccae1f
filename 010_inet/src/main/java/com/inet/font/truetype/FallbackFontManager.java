package com.inet.font.truetype;

import com.inet.font.FontFamily;
import com.inet.font.FontManager;
import com.inet.font.FontResolver;
import com.inet.font.FontUtils;
import com.inet.font.cache.FontNameNormalizer;
import com.inet.font.layout.LayoutCache;
import com.inet.font.layout.TrueTypeFontLayout;
import com.inet.font.unicode.UnicodeBlock;
import com.inet.font.unicode.UnicodeBlockLookup;
import com.inet.font.unicode.UnicodeCharBlockGroupList;
import com.inet.logging.LogManager;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Chooses substitute fonts for characters the requested font cannot show, picking among installed
 * families that cover the character's Unicode block. Created fonts are kept in fontMap under their
 * normalized name so each family and style is built only once.
 */
public class FallbackFontManager implements Serializable
{
  /**
   * Transient, so after deserialization this is null and getOrCreateLayout fails until a new cache
   * is set.
   */
  private transient LayoutCache layoutCache;

  private Map fontMap;

  private FontResolver fontSource;

  /**
   * Creates a new FallbackFontManager.
   *
   * @param layoutCache the cache of layouts
   * @param fontMap the cache
   * @param fontSource the source used to create fonts
   */
  public FallbackFontManager( LayoutCache layoutCache, Map fontMap, FontResolver fontSource )
  {
    this.layoutCache = layoutCache;
    this.fontMap = fontMap;
    this.fontSource = fontSource;
  }

  /**
   * Search in the mapping for the font family derived from the specified font and create a
   * TrueTypeFontLayout out of the font which is contained in the family which is most likely to
   * contain this character.
   *
   * @param c the character to search the font for
   * @param font the font which would be used otherwise
   * @param style the font style to search for
   * @param fontSize the used font size.
   * @return a layout of a font which has the character or null if no suitable substitute is found
   */
  TrueTypeFontLayout getOrCreateLayout( char c, TrueTypeFont2 font, int style, int fontSize )
  {
    String fontType = font.getFontType();
    // A missing font type is only logged; the search goes on with a null class, and then no family
    // gets the FONTFAMILY preference unless its own type is also null.
    if( fontType == null&&LogManager.getApplicationLogger().isDebug() )
    {
      LogManager.getApplicationLogger().debug( "Font type for " + font.getFontName() + " is not found" );
    }
    TrueTypeFont2 fallbackFontForChar = findFontForChar( c, fontType, style );
    TrueTypeFontLayout layout = null;
    if( fallbackFontForChar != null )
    {
      // Layouts are shared through the cache by font name, style and size, so repeated fallbacks
      // for the same substitute reuse one layout instead of building a new one per character.
      layout = (TrueTypeFontLayout)layoutCache.lookup( fallbackFontForChar.getFontName(), style, fontSize );
      if( layout == null )
      {
        layout = new TrueTypeFontLayout( fallbackFontForChar, fallbackFontForChar.getFontName(), style, fontSize );
        // Interned only after creation so later lookups with the same name, style and size find
        // this instance.
        layoutCache.intern( layout );
      }
    }
    return layout;
  }

  public TrueTypeFont2 findFont( String fontFamilyName, String blockGroupName, int style )
  {
    // The family name is reduced to its generic family before searching, so the comparator's
    // FONTFAMILY criterion matches against that generic class and not the concrete name.
    String defaultFontFamilyName = FontUtils.toGenericFamily( fontFamilyName );
    UnicodeCharBlockGroupList unicodeCharBlockGroupList = UnicodeCharBlockGroupList
        .getUnicodeCharBlockGroupList( blockGroupName );
    TrueTypeFont2 font = findFontByBlock( unicodeCharBlockGroupList, defaultFontFamilyName, style );
    return font;
  }

  /**
   * @return the fontMap
   */
  public Map getFontMap()
  {
    return fontMap;
  }

  /**
   * @return the layoutCache
   */
  public LayoutCache getLayoutCache()
  {
    return layoutCache;
  }

  private enum SortCriterion
  {
    /**
     * Sort by layout type
     */
    LAYOUT_TYPE,
    /**
     * Sort by the class fontFamily
     */
    FONTFAMILY,
    /**
     * Sort by the Rank
     */
    RANK,
    /**
     * Sort by the style
     */
    STYLE,
    /**
     * Sort by the usage
     */
    USED;
  }

  /**
   * The criteria are applied in the order given; the first one that tells two families apart
   * decides, and later ones only break ties.
   */
  private static Comparator<FontFamily> createComparator( String fontFamilyClass, int fontStyle, Map fontMap,
                                                          SortCriterion... sortCriteria )
  {
    return new FamilyComparator( fontFamilyClass, fontStyle, fontMap, sortCriteria );
  }

  /**
   * Raw Comparator over FontFamily objects; compare casts both arguments, so anything else passed
   * in throws ClassCastException.
   */
  private static class FamilyComparator implements Comparator
  {

    private SortCriterion[] sortCriteria;

    private String fontFamilyClass;

    private int fontStyle;

    private Map fontMap;

    /**
     * Create a new Comparator
     * 
     * @param fontFamilyClass the preferred font family class
     * @param fontStyle the preferred font style
     * @param fontMap the fonts already in use
     * @param sortCriteria the criteria in the order they are checked
     */
    private FamilyComparator( String fontFamilyClass, int fontStyle, Map fontMap, SortCriterion[] sortCriteria )
    {
      this.fontFamilyClass = fontFamilyClass;
      this.fontStyle = fontStyle;
      this.sortCriteria = sortCriteria;
      this.fontMap = fontMap;
    }

    /**
     * Negative means o1 is preferred. Returns 0 only when every criterion ties, in which case the
     * family seen first during the search is kept.
     */
    public int compareFamilies( FontFamily o1, FontFamily o2 )
    {
      for( SortCriterion sortCriterion : sortCriteria )
      {
        switch( sortCriterion )
        {
          case RANK:
            // Lower rank wins. Subtraction is exact as long as the ranks are small enough that the
            // difference cannot overflow an int.
            int rankDiff = o1.getFontRank() - o2.getFontRank();
            if( rankDiff != 0 )
            {
              return rankDiff;
            }
            break;
          case LAYOUT_TYPE:
            // Families that are not Type1 are preferred over Type1 families.
            if( o1.isType1() != o2.isType1() )
            {
              if( !o1.isType1() )
              {
                return -1;
              }
              return 1;
            }
            break;
          case USED:
            // Names are normalized with the requested style, matching the keys that
            // findFontByBlock and findFontForChar put into fontMap, so a family counts as used
            // only if it is cached in that style.
            String normalizeNameFromO1 = FontNameNormalizer.normalizeName( o1.getName(), fontStyle );
            Object font1 = fontMap.get( normalizeNameFromO1 );
            String normalizeNameFromO2 = FontNameNormalizer.normalizeName( o2.getName(), fontStyle );
            Object font2 = fontMap.get( normalizeNameFromO2 );
            if( font1 != null )
            {
              if( font2 == null )
              {
                return -1;
              }
              // already in use so leave it that way
            }
            else if( font2 != null )
            {
              return 1;
            }
            break;
          case STYLE:
            if( o1.getStyle() == fontStyle )
            {
              if( o2.getStyle() != fontStyle )
              {
                return -1;
              }
            }
            else if( o2.getStyle() == fontStyle )
            {
              return 1;
            }
            break;
          case FONTFAMILY:
            // Compared with == on the strings, so only the same String instance counts as a match;
            // equal text held in a different instance does not.
            if( o1.getFontType() == fontFamilyClass )
            {
              if( o2.getFontType() != fontFamilyClass )
              {
                return -1;
              }
            }
            else if( o2.getFontType() == fontFamilyClass )
            {
              return 1;
            }
            break;
          default:
            break;
        }
      }
      return 0;
    }

    /* (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare( Object o1, Object o2 )
    {
      return compareFamilies( (FontFamily)o1, (FontFamily)o2 );
    }
  }

  /**
   * Search for a font which can provide characters for a special block. If more than one font
   * family offers such a font, the first one by the sort criteria is selected.
   * 
   * @param block The block to search the font for.
   * @param fontFamilyClass the font family to use
   * @param style the font style to search for
   * @return a font which has the block or null if no suitable substitute is found
   */
  TrueTypeFont2 findFontByBlock( UnicodeBlock block, String fontFamilyClass, int style )
  {
    List families = FontManager.getFontFamilies();
    FontFamily foundFamily = null;
    for( int i = 0; i < families.size(); i++ )
    {
      FontFamily family = (FontFamily)families.get( i );
      // Symbolic fonts are skipped even if they declare the block, since their glyphs do not stand
      // for the usual characters of that block.
      if( !family.isSymbolicFont() )
      {
        UnicodeCharBlockGroupList fontCharacterBlocks = family.getFontCharacterBlocks();
        // A family with no block information can never be chosen.
        if( fontCharacterBlocks!=null&&fontCharacterBlocks.contains( block ) )
        {
          if( foundFamily==null )
          {
            foundFamily = family;
          }
          else
          {
            // Every criterion is used in enum order: layout type, family class, rank, style, then
            // usage.
            Comparator comparator = createComparator( fontFamilyClass, style, fontMap, SortCriterion.values() );
            // Strictly less than zero, so on a full tie the earlier family in the FontManager list
            // keeps the slot.
            if( comparator.compare( family, foundFamily )<0 )
            {
              foundFamily = family;
            }
          }
        }
      }
    }
    if( foundFamily != null )
    {
      String normalizeName = FontNameNormalizer.normalizeName( foundFamily.getName(), style );
      TrueTypeFont2 f = (TrueTypeFont2)fontMap.get( normalizeName );
      if( f == null )
      {
        // Created on the first request for this family and style, then stored so later calls
        // return the same font object.
        f = TrueTypeFontFactory.createFont( foundFamily.getName(), style, fontSource, true, null );
        fontMap.put( normalizeName, f );
      }
      return f;
    }
    return null;
  }
  /**
   * Search for a font family which can provide characters for a special block. If more than one
   * family offers such a font, the first one by the sort criteria is selected.
   * 
   * @param block The block to search the font for.
   * @param fontFamilyClass the font family to use
   * @param style the font style to search for
   * @return a font family which has the block or null if no suitable substitute is found
   */
  FontFamily findFamilyByBlock( UnicodeBlock block, String fontFamilyClass, int style )
  {
    List families = FontManager.getFontFamilies();
    FontFamily foundFamily = null;
    for( int i = 0; i < families.size(); i++ )
    {
      FontFamily family = (FontFamily)families.get( i );
      if( !family.isSymbolicFont() )
      {
        UnicodeCharBlockGroupList fontCharacterBlocks = family.getFontCharacterBlocks();
        if( fontCharacterBlocks!=null&&fontCharacterBlocks.contains( block ) )
        {
          if( foundFamily==null )
          {
            foundFamily = family;
          }
          else
          {
            Comparator comparator = createComparator( fontFamilyClass, style, fontMap, SortCriterion.values() );
            if( comparator.compare( family, foundFamily )<0 )
            {
              foundFamily = family;
            }
          }
        }
      }
    }
    return foundFamily;
  }

  /**
   * Search for a font which can provide the character. If more than one font family offers such a
   * font, the first one by the sort criteria is selected.
   * 
   * @param c The character to search the font for.
   * @param fontFamilyClass the font family to use
   * @param style the font style to search for
   * @return a font which has the character or null if no suitable substitute is found
   */
  TrueTypeFont2 findFontForChar( char c, String fontFamilyClass, int style )
  {
    // The search works on the whole Unicode block containing c, not on c itself, so the chosen
    // family may still lack this exact glyph.
    FontFamily family = findFamilyByBlock( UnicodeBlockLookup.getBlock( c ), fontFamilyClass, style );
    if( family != null )
    {
      String normalizeName = FontNameNormalizer.normalizeName( family.getName(), style );
      TrueTypeFont2 f = (TrueTypeFont2)fontMap.get( normalizeName );
      if( f == null )
      {
        f = TrueTypeFontFactory.createFont( family.getName(), style, fontSource, true, null );
        fontMap.put( normalizeName, f );
      }
      return f;
    }
    return null;
  }

  /**
   * @return the fontSource
   */
  public Object getFontSource()
  {
    return fontSource;
  }
}
