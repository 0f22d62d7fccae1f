package com.inet.report.renderer.pdf.model.font;

import com.inet.report.BaseUtils;
import com.inet.report.config.font.FontBytes;
import com.inet.report.config.font.FontFace;
import com.inet.report.config.font.FontFamily;
import com.inet.report.config.font.FontHelper;
import com.inet.report.config.font.GlyphMetrics;
import com.inet.report.config.font.UnicodeRanges;
import com.inet.report.layout.DisplayFont;
import com.inet.report.layout.EncodedFont;
import com.inet.report.layout.FontCache;
import com.inet.report.layout.ReportFont;
import com.inet.report.renderer.RendererFactory;
import com.inet.report.renderer.pdf.PdfName;
import com.inet.report.renderer.pdf.font.thai.ThaiConverter;
import com.inet.report.renderer.pdf.model.FontResource;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.PdfStreamWriter;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * Class for Type0 fonts.
 */
public class Type0Font extends FontResource {
  /** Font subtype identifier */
  private final static byte[] type0Bytes = FontBytes.getBytes( "Type0" );

  private CidFont descendantFont;
  private PdfObject toUnicode;
  private String subsetTag;
  private String baseFontName;
  private FontFace font;
  private FontProgram fontDescriptor;
  private Hashtable fontCache;
  private FontCache layoutSettings;

  /**
   * Create a new font.
   *
   * @param document the document
   * @param fontId the font id
   * @param style the font style
   * @param subsetTag the prefix of the base font name
   * @param baseFontName the font name
   * @param font the embedded font
   * @param fontCache the font cache
   * @param layoutSettings the layout sets
   */
  public Type0Font( PdfDocument document, long fontId, int style, String subsetTag, String baseFontName, FontFace font, Hashtable fontCache, FontCache layoutSettings ) {
    super( document, fontId, style, baseFontName );
    this.baseFontName = baseFontName;
    this.font = font;
    this.subsetTag = subsetTag;
    this.fontCache = fontCache;
    this.layoutSettings = layoutSettings;
    // The font is initialized before initFont builds the font program, the CID font and the
    // ToUnicode map from it.
    font.initialize();
    initFont( document );
  }

  /**
   * initialize the font
   *
   * @param document the document
   */
  private void initFont( PdfDocument document ) {
    // Tag and name are joined with '+', so "ABCDEF" and "Arial" give "ABCDEF+Arial". The
    // descendant font gets the same name.
    String fontForBaseFont = subsetTag + '+' + baseFontName;
    put( "BaseFont", new PdfName( fontForBaseFont ) );
    fontDescriptor = new FontProgram( getDocument(), font );
    descendantFont = new CidFont( document, getFontId(), getStyle(), fontForBaseFont, font, fontDescriptor );
    // Written as a one-element array around the descendant font.
    put( "DescendantFonts", new PdfStreamWriter() {
      @Override
      public void writeTo( MemoryStream out ) {
        out.write( '[' );
        descendantFont.writeTo( out );
        out.write( ' ' );
        out.write( ']' );
      }
    } );
    toUnicode = new ToUnicodeCMap( getDocument(), font );
    put( "ToUnicode", toUnicode );
    // With Identity-H, each two-byte code is used directly as a CID, matching the two bytes per
    // character that writeHexText writes.
    put( "Encoding", new PdfName( "Identity-H" ) ); //$NON-NLS-1$
  }

  @Override
  public boolean ensureFallbackGlyphs( String text ) {
    // Returns true whether or not fallback is enabled and whether or not a fallback was found.
    if( getDocument().getSettings().isFontFallbackEnabled() ) {
      assignFallbackFonts( text, UnicodeRanges.of( text ) );
    }
    return true;
  }

  @Override
  public int getType() {
    return 4;
  }

  @Override
  protected void writeSubtype( MemoryStream out ) {
    out.write( type0Bytes );
  }

  @Override
  public ReportFont findLayoutFont( String string, int fontSize ) {
    return RendererFactory.getInstance().getEngine().getFont(
        string, getStyle(), fontSize, true, layoutSettings, fontCache );
  }

  @Override
  public void writeHexText( String text, MemoryStream out ) {
    // thai characters get a special conversion if the font requires it
    byte thaiSystemCharCode = ThaiConverter.getCharCode( font );
    // -1 means the font needs no Thai conversion.
    if( thaiSystemCharCode != -1 ) {
      text = ThaiConverter.convert( text, thaiSystemCharCode );
    }
    out.write( '<' );
    for( int i = 0; i < text.length(); i++ ) {
      char c = text.charAt( i );
      // Tabs are written as spaces, while CR and LF produce no output at all.
      if( c == '\t' ) {
        c = 0x0020;
      }
      if( c != 0x000A && c != 0x000d ) {
        // The character is marked as used before it is mapped to its glyph id.
        font.markUsed( c );
        c = font.getGlyphId( c );
        // This is big endian
        byte high = ( byte )( c >> 8 );
        byte low = ( byte )( ( char )( c & 0x00FF ) );
        out.writeByteAsHexString( high );
        out.writeByteAsHexString( low );
      }
    }
    out.write( '>' );
  }

  @Override
  public boolean isBoldFont() {
    return font.isBold();
  }

  @Override
  public boolean isItalicFont() {
    return font.isItalic();
  }

  /**
   * assign the fallback fonts to the character ranges
   * 
   * @param text the text to consider
   * @param characterBlocks the Unicode ranges required for the text
   */
  private void assignFallbackFonts( String text, UnicodeRanges characterBlocks ) {
    for( int i = 0; i < text.length(); i++ ) {
      char c = text.charAt( i );
      // Whitespace and characters the main font can draw are skipped. Every occurrence is searched
      // again, repeats included. A character that no family can draw keeps no fallback.
      if( !Character.isWhitespace( c ) && !font.canDisplay( c ) ) {
        DisplayFont dispFont = findFallbackFont( text.charAt( i ), characterBlocks );
        if( dispFont != null ) {
          GlyphMetrics rfont = dispFont.getEmbeddedFont();
          if( dispFont != null ) {
            font.setFallbackFont( text.charAt( i ), rfont );
          }
        }
      }
    }
  }

  /**
   * Find a font for a given character. Returns the layout font or null. Font families of the same font type are
   * used; for a monospaced font other families only if they are suitable for monospaced text.
   *
   * @param c the character
   * @param charRanges the Unicode ranges required for the text
   * @return the font that can be used. Can be null.
   */
  private DisplayFont findFallbackFont( char c, UnicodeRanges charRanges ) {
    String font = baseFontName;
    if( FontBytes.getReplaceableFont( font ) == null ) {
      if( BaseUtils.isDebug() ) {
        BaseUtils.debug( "Font " + font + " is not found in the list of replacable fonts" );
      }
      String serifFont = "SERIF";
    }
    // The families come sorted by rank, so the first family that can display c wins.
    List<FontFamily> families = findFontFamilies( charRanges );
    String keyType = FontBytes.getFontType( font );
    int fontSize = 200;
    for( int i = 0; i < families.size(); i++ ) {
      FontFamily family = families.get( i );
      boolean forCoreFont = true;
      String ffName = family.getName();
      String fontType = FontBytes.getFontType( ffName );
      // check FontBytes.isMonospacedCompatible() as well to hit the right font.
      if( ( fontType.equalsIgnoreCase( keyType ) ) || //same family
          !keyType.equals( "MONOSPACED" ) || // or not monospaced
          FontBytes.isMonospacedCompatible( ffName ) ) { // or suitable monospaced 
        DisplayFont fallbackFont =
            RendererFactory.getInstance().getEngine().getFont(
                ffName, getStyle(), fontSize, forCoreFont, layoutSettings, fontCache );
        if( fallbackFont != null ) {
          // The engine's result is cast to EncodedFont, so any other DisplayFont type throws
          // ClassCastException here.
          FontFace encFont = ( ( EncodedFont )fallbackFont ).getEncodedFont();
          if( encFont.getFontSource().canDisplay( c ) ) {
            if( BaseUtils.isDebug() ) {
              BaseUtils.debug( "Char " + ( int )c + " is displayed with the font " + encFont.getFontName() );
            }
            return fallbackFont;
          }
        }
      }
    }
    // no font can display the character
    return null;
  }

  /**
   * Returns a font family for specific character ranges.
   *
   * @param charRanges unicode character ranges required for rendering
   * @return {@link FontFamily} instances.
   */
  private List<FontFamily> findFontFamilies( UnicodeRanges charRanges ) {
    int lastIndex = 0;
    List fonts = FontHelper.getFontFamilies();
    List<FontFamily> foundFontFamilies = new ArrayList<FontFamily>();

    for( int i = 0; i < fonts.size(); i++ ) {
      FontFamily family = ( FontFamily )fonts.get( i );
      // Symbolic families are never used as fallbacks.
      if( family.isSymbolicFont() ) {
        continue;
      }
      UnicodeRanges familyRanges = family.getRanges();
      if( familyRanges != null && familyRanges.intersects( charRanges ) ) {
        int fontRank = FontBytes.getFontRank( family.getName() );
        // Families ranked 10 or higher are excluded.
        if( fontRank < 10 ) {
          // The rank is stored on the FontFamily object from FontHelper, and the comparator below
          // reads it from there.
          family.setFontRank( fontRank );
          foundFontFamilies.add( family );
        }
      }
    }
    // Sorted by ascending rank. Collections.sort is stable, so equal ranks keep FontHelper's
    // order.
    Collections.sort( foundFontFamilies, new Comparator() {
      public int compareRank( FontFamily a, FontFamily b ) {
        return a.getFontRank() - b.getFontRank();
      }

      @Override
      public int compare( Object o1, Object o2 ) {
        return compareRank( ( FontFamily )o1, ( FontFamily )o2 );
      }
    } );
    return foundFontFamilies;
  }

  @Override
  public boolean isEmbedded() {
    return true;
  }
}
