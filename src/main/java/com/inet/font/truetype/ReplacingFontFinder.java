package com.inet.font.truetype;

import com.inet.font.FontFamily;
import com.inet.font.FontPool;
import com.inet.font.IRendererPostscript;
import com.inet.font.cache.FontNameProcessor;
import com.inet.font.layout.SoftFontLayoutMap;
import com.inet.font.layout.TTFontLayout;
import com.inet.font.unicode.IUnicodeRange;
import com.inet.font.unicode.UnicodeCharBlock;
import com.inet.logging.LogManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Finds replacement fonts for glyphs that could not be displayed using the specified font.
 * This gives the caller a chance to display a character that would otherwise be replaced
 * by a default char.
 */
public class ReplacingFontFinder implements Serializable
{
  private static final long serialVersionUID = 19990523L;

  public enum EMB_FONT_CONSUMER {
    JAVA, PDF, PS
  }

  private transient SoftFontLayoutMap layoutMap;

  private Map installedFonts;

  private IRendererPostscript postscript;

  private EMB_FONT_CONSUMER consumer;

  /**
   * Create a finder for replacing glyphs (unicode) when the source font could not display
   * it
   * 
   * @param ttFontLayouts the cache of font layouts
   * @param installedFonts the map of already installed fonts by composite name
   * @param postscript class implementing the {@link IRendererPostscript} interface
   * @param consumer the consumer of the embedded fonts
   */
  public ReplacingFontFinder( SoftFontLayoutMap ttFontLayouts,
                              Map installedFonts,
                              IRendererPostscript postscript,
                              EMB_FONT_CONSUMER consumer )
  {
    this.layoutMap = ttFontLayouts;
    this.installedFonts = installedFonts;
    this.postscript = postscript;
    this.consumer = consumer;

  }

  @Nullable
  TTFontLayout getOrCreateLayout( int glyphCode, InstalledFontTT srcFont, int srcStyle, int srcSize )
  {
    TTFontLayout newLayout = null;
    InstalledFontTT fallbackFont = findFallbackFont( glyphCode, srcFont, srcStyle );
    if( fallbackFont != null )
    {
      // Layouts are keyed by the fallback font's file name plus style and size, so different
      // source fonts that fall back to the same file share one layout.
      newLayout = (TTFontLayout)layoutMap.get( fallbackFont.filenameOfTTFont(), srcStyle, srcSize );
      if( newLayout == null )
      {
        // A new layout is stored in the map right away so that later misses for the same file,
        // style and size reuse it.
        newLayout = new TTFontLayout( fallbackFont, fallbackFont.filenameOfTTFont(), srcStyle, srcSize );
        layoutMap.put( newLayout );
      }
    }
    return newLayout;
  }

  /**
   * @return the installedFonts
   */
  public Map getInstalledFontMap()
  {
    return installedFonts;
  }

  /**
   * @return the layoutMap
   */
  public SoftFontLayoutMap getFontLayoutMap()
  {
    return layoutMap;
  }

  /**
   * The order of sortKeys sets the priority: the first key that tells two families apart decides,
   * and later keys only break ties.
   */
  private static Comparator<FontFamily> createFontFamilyComparator( String fontType,
                                                                   int style,
                                                                   Map installedFonts,
                                                                   SortKey... sortKeys )
  {
    return new FontFamilyComparator( fontType, style, installedFonts, sortKeys );
  }

  private enum SortKey {
    SORT_BY_LAYOUT_TYPE, SORT_BY_FONTFAMILY_TYPE, SORT_BY_RANK, SORT_BY_STYLE, SORT_BY_USED_OR_NOT_YET_USED
  }

  /**
   * Orders candidate families so the best replacement comes first; the sort keys are checked in
   * order and the family name is the final tie breaker.
   */
  private static class FontFamilyComparator implements Comparator
  {
    private SortKey[] sortKeys;

    private String fontType;

    private int style;

    private Map installedFonts;

    private final static boolean isType1 = false;

    private FontFamilyComparator( String fontType, int style, Map installedFonts, SortKey[] sortKeys )
    {
      this.fontType = fontType;
      this.style = style;
      this.sortKeys = sortKeys;
      this.installedFonts = installedFonts;
    }

    public int compareFamilies( FontFamily ff1, FontFamily ff2 )
    {
      for( SortKey sortKey : sortKeys )
      {
        switch( sortKey )
        {
          case SORT_BY_FONTFAMILY_TYPE:
            // Font types are compared by reference (==), not with equals, so only the identical
            // String instance counts as the preferred type.
            if( ff1.getFontType() == fontType )
            {
              if( ff2.getFontType() != fontType )
                return -1;
            }
            else if( ff2.getFontType() == fontType )
              return 1;

            break;
          case SORT_BY_RANK:

            // Lower rank sorts first. The difference of two ints can overflow for extreme ranks.
            int rankResult = ff1.getFontRank() - ff2.getFontRank();
            if( rankResult != 0 )
              return rankResult;

            break;
          case SORT_BY_LAYOUT_TYPE:

            // Families that are not Type1 sort before Type1 families.
            if( ff1.isType1() != ff2.isType1() )
            {
              return ff1.isType1() ? 1 : -1;
            }

            break;
          case SORT_BY_STYLE:
            if( ff1.getStyle() == style )
            {
              if( ff2.getStyle() != style )
                return -1;
            }
            else if( ff2.getStyle() == style )
              return 1;

            break;

          case SORT_BY_USED_OR_NOT_YET_USED:
            // Both names are built with the comparator's style, not the family's own style, so
            // "used" means already present in installedFonts for the requested style.
            String name1 = FontNameProcessor.getCompositeName( ff1.getName(), style );
            Object ttFont1 = installedFonts.get( name1 );

            String name2 = FontNameProcessor.getCompositeName( ff2.getName(), style );
            Object ttFont2 = installedFonts.get( name2 );

            // if a font is already used, its a better guess to use this instead of a new one
            if( ttFont1 != null )
            {
              if( ttFont2 == null )
              {
                return -1;
              }

            }
            else if( ttFont2 != null )
            {
              return 1;
            }

            break;
          default:
            break;
        }
      }
      // if all priorities are the same, sort alphabetically by name
      return ff1.getName().compareTo( ff2.getName() );
    }

    @Override
    public int compare( Object arg0, Object arg1 )
    {
      return compareFamilies( (FontFamily)arg0, (FontFamily)arg1 );
    }
  }

  /**
   * Find the {@link InstalledFontTT} by its name and font style. If it is not cached yet, it is loaded and cached.
   * 
   * @param fontFamilyName name of the font to create the "internal" name of a font
   * @param fontStyle the style of the font
   * @return the existing installeFont or null
   */
  @Nullable
  public InstalledFontTT getInstalledFontByNameAndStyle( String fontFamilyName, int fontStyle )
  {
    String name = FontNameProcessor.getCompositeName( fontFamilyName, fontStyle );
    InstalledFontTT font = (InstalledFontTT)installedFonts.get( name );
    if( font == null )
    {
      font = InstalledFontTTSupplier.getInstalledFont( fontFamilyName, fontStyle, postscript, true, this );
      if( font != null )
      {
        installedFonts.put( name, font );
      }
    }
    return font;
  }

  /**
   * Find the best FontFamily for Replacing.
   * 
   * @param unicodeBlock the unicode range the font must support
   * @param preferedFontType the preferred font type
   * @param ignoreName A name of could be ignored like the filename of the InstalledFontTT
   * @param fontStyle the required font style
   * @param glyphCode the code point to find a fallback for; if negative the best family of the range is returned
   * @return the found font or null
   */
  @Nullable
  private FontFamily findFontFamily( IUnicodeRange unicodeBlock,
                                     String preferedFontType,
                                     String ignoreName,
                                     int fontStyle,
                                     int glyphCode )
  {
    // The list is filtered in place with remove(i), so walking backwards keeps the indices of the
    // unvisited entries valid.
    List installedTrueTypeFonts = FontPool.getFontInstalled();
    // get all fonts that handle the unicodeBlock
    for( int i = installedTrueTypeFonts.size() - 1; i >= 0; i-- )
    {
      FontFamily ff = (FontFamily)installedTrueTypeFonts.get( i );
      if( ff.isSymbolicFont() )
      {
        installedTrueTypeFonts.remove( i );
        continue;
      }
      // Skips the source font itself so the same font is never chosen as its own replacement.
      if( ignoreName != null && ignoreName.equals( ff.getName() ) )
      {
        installedTrueTypeFonts.remove( i );
        continue;
      }
      List list = ff.getUnicodeCharBlocks();

      if( list != null && list.contains( unicodeBlock ) )
      {
        continue;
      }
      else
        installedTrueTypeFonts.remove( i );
    }

    // All sort keys are used in enum order: layout type, family type, rank, style, then whether
    // the font is already installed.
    Comparator comp = createFontFamilyComparator( preferedFontType, fontStyle, installedFonts, SortKey.values() );
    installedTrueTypeFonts.sort( comp );

    for( int i = 0; i < installedTrueTypeFonts.size(); i++ )
    {
      FontFamily ff = (FontFamily)installedTrueTypeFonts.get( i );
      // A negative glyphCode skips the per-glyph check and returns the best-ranked family of the
      // range.
      if( glyphCode < 0 )
        return ff;

      String name = FontNameProcessor.getCompositeName( ff.getName(), fontStyle );
      InstalledFontTT font = (InstalledFontTT)installedFonts.get( name );
      if( font == null )
        font = InstalledFontTTSupplier.getInstalledFont( ff.getName(), fontStyle, postscript, true, this );
      // A font that is not cached yet is loaded, but it is only put into installedFonts once it
      // proves it can display the glyph.
      if( font != null && font.canDisplay( glyphCode ) )
      {
        installedFonts.put( name, font );
        return ff;
      }
    }
    // no font of the unicode block can display the glyph, search all installed fonts
    if( glyphCode >= 0 )
    {
      // Fallback pass over all installed families in pool order, unsorted and unfiltered. It runs
      // only for a real glyph code.
      installedTrueTypeFonts = FontPool.getFontInstalled();
      for( int i = 0; i < installedTrueTypeFonts.size(); i++ )
      {
        FontFamily ff = (FontFamily)installedTrueTypeFonts.get( i );
        String name = FontNameProcessor.getCompositeName( ff.getName(), fontStyle );
        InstalledFontTT installedTTF = (InstalledFontTT)installedFonts.get( name );
        if( installedTTF == null )
          installedTTF = InstalledFontTTSupplier.getInstalledFont( ff.getName(), fontStyle, postscript, true, this );
        if( installedTTF != null && installedTTF.canDisplay( glyphCode ) )
        {
          installedFonts.put( name, installedTTF );
          return ff;
        }
      }
    }
    // Null when no family can display the glyph, or when glyphCode is negative and no family
    // supports the range.
    return null;

  }

  /**
   * Find font for replacing.
   * 
   * @param glyphsProvider The original (source) provider
   * @param glyphCode The original glyph
   * @param fontStyle The required font style
   * @return the found font or null
   */
  private InstalledFontTT findFallbackFont( int glyphCode, InstalledFontTT glyphsProvider, int fontStyle )
  {
    InstalledFontTT returnValue = null;
    // The source font's type is used as the preferred type, so replacements of the same kind rank
    // higher. It may be null.
    String guessedUsedFontType = glyphsProvider.getFontType();
    if( guessedUsedFontType == null && LogManager.getApplicationLogger().isDebug() )
      LogManager.getApplicationLogger().debug( "-------Font type for " + glyphsProvider.filenameOfTTFont()
                                               + " is not found" );

    FontFamily bestFittingFont = findFontFamily( UnicodeCharBlock.getUnicodeBlock( glyphCode ),
                                                 guessedUsedFontType,
                                                 glyphsProvider.filenameOfTTFont(),
                                                 fontStyle,
                                                 glyphCode );

    // For code points above the BMP (for example 0x1F600), the NON_PLAIN_0 range is tried as a
    // second pass when the code point's own block gives no result.
    if( bestFittingFont == null && glyphCode > 0xFFFF )
    {
      // not found in the block of the code point - trying the NON_PLAIN_0 range
      bestFittingFont = findFontFamily( UnicodeCharBlock.NON_PLAIN_0,
                                        guessedUsedFontType,
                                        glyphsProvider.filenameOfTTFont(),
                                        fontStyle,
                                        glyphCode );
    }

    if( bestFittingFont != null )
    {
      String familyName = FontNameProcessor.getCompositeName( bestFittingFont.getName(), fontStyle );
      returnValue = (InstalledFontTT)installedFonts.get( familyName );
      if( returnValue == null )
      {
        // The font is cached under its composite name so later lookups for this family and style
        // skip loading.
        returnValue = InstalledFontTTSupplier.getInstalledFont( bestFittingFont.getName(), fontStyle, postscript,
                                                                true, this );
        installedFonts.put( familyName, returnValue );
      }
    }
    return returnValue;
  }

  /**
   * @return the postscript
   */
  public IRendererPostscript getPostscript()
  {
    return postscript;
  }

  /**
   * Public entry point that never excludes a font by name. A negative ch returns the best family
   * of unicodeRange without testing a glyph.
   */
  @Nullable
  public FontFamily getReplacingFontFamily( IUnicodeRange unicodeRange,
                                            String fontType,
                                            int fontStyle,
                                            int ch )
  {
    return findFontFamily( unicodeRange, fontType, null, fontStyle, ch );
  }

  public boolean isJAVA_EXPORT()
  {
    return consumer == EMB_FONT_CONSUMER.JAVA;
  }

  /**
   * With a null fontType all installed family names are returned; otherwise only families whose
   * type equals fontType.
   */
  public static List<String> getFontNameList( @Nullable String fontType )
  {
    List<String> fontNameList = new ArrayList<>();
    List installedTrueTypeFonts = FontPool.getFontInstalled();
    if( fontType == null )
    {
      fontNameList = (List<String>)installedTrueTypeFonts.stream().map( ff -> ((FontFamily)ff).getName() )
                                                         .collect( Collectors.toList() );
    }
    else
    {
      fontNameList = (List<String>)installedTrueTypeFonts.stream()
                                                         .filter( ff -> fontType.equals( ((FontFamily)ff).getFontType() ) )
                                                         .map( ff -> ((FontFamily)ff).getName() )
                                                         .collect( Collectors.toList() );
    }

    return fontNameList;
  }

}
