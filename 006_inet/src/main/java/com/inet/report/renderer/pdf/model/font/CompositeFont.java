package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.cache.FontCache;
import com.inet.font.layout.AbstractFontLayout;
import com.inet.font.truetype.FontFallback;
import com.inet.font.truetype.TrueTypeFontBuilder;
import com.inet.report.renderer.pdf.PdfName;
import com.inet.report.renderer.pdf.font.thai.ThaiFontSupport;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfFont;
import com.inet.report.renderer.pdf.model.PdfWritable;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Composite (Type0) font with an embedded descendant CID font.
 * 
 * 
 */
public class CompositeFont extends PdfFont {

  /**
   * Type0 font whose glyphs come from one embedded CID font addressed by two-byte codes.
   */
  private final static byte[] subtypeBytes = FontUtils.getBytes("Type0");
  private EmbeddedCidFont descendantFont;
  private UnicodeCMapStream toUnicode;
  private String baseName2;
  private String postScriptName;
  private TrueTypeFontBuilder trueTypeFont;
  private FontFileStream2 fontDescriptor;
  private FontFallback fontHandle;

  public CompositeFont(PdfDocument document, int style, String name, String postscriptName, TrueTypeFontBuilder ttf, FontFallback fontHandle) {
    super(document, -1, style, postscriptName);
    this.postScriptName = postscriptName;
    this.trueTypeFont = ttf;
    this.baseName2 = name;
    this.fontHandle = fontHandle;
    // A new font owns a new font file, descendant and ToUnicode map built from ttf.
    initFonts(document);
  }

  /**
   * Used by deriveFont: the font file, descendant font and ToUnicode map are shared, not
   * recreated.
   */
  private CompositeFont(@Nonnull PdfDocument document, long id, int style, @Nonnull String baseName, @Nonnull String postScriptName, @Nonnull TrueTypeFontBuilder ttf, @Nonnull FontFallback fontHandle, @Nonnull EmbeddedCidFont descendantFont, @Nonnull UnicodeCMapStream toUnicode, @Nonnull FontFileStream2 fontDescriptor) {
    super(document, id, style, postScriptName);
    this.postScriptName = postScriptName;
    this.trueTypeFont = ttf;
    this.baseName2 = baseName;
    this.descendantFont = descendantFont;
    this.fontDescriptor = fontDescriptor;
    this.toUnicode = toUnicode;
    this.fontHandle = fontHandle;
    // All three objects are already assigned, so initEmbeddedFonts only fills what is still null.
    initEmbeddedFonts( document, fontDescriptor, descendantFont, toUnicode);
  }

  /**
   * Define all PDF type and other dependances like embedded fonts based on the information 
   * from the fonts real name.
   * 
   * @param document
   *          the hosting document.
   * @param fontDescriptor
   *          the font file of this font, or null to create a new one
   * @param descendantFont
   *          the descendant font of this font, or null to create a new one
   * @param toUnicode
   *          the cmap to convert this font to unicode, or null to create a new one
   */
  private void initEmbeddedFonts( PdfDocument document, @Nullable FontFileStream2 fontDescriptor, @Nullable EmbeddedCidFont descendantFont, @Nullable UnicodeCMapStream toUnicode ) {
    // Calculate the font name with package number
    String fontName = baseName2 + '+' + postScriptName;
    // For T1/PFA fonts with substituted names the name in descriptor can differ from real name
    if( trueTypeFont.getFont().getFormat().isType1() ) {
      String tmp = trueTypeFont.getFont().getType1Name();
      if( tmp != null ) {
        // The prefix before '+' is kept and only the part after it is replaced.
        fontName = baseName2 + '+' + tmp; // So the packet number is added again
      }
    }
    // write the fonts name
    putEntry( "BaseFont", new PdfName( fontName ) );

    // add file to document
    if( fontDescriptor == null ) {
      // Not reached from the private constructor, whose arguments are all non-null.
      this.fontDescriptor = new FontFileStream2( getDocument(), trueTypeFont );
    }
    // create type 2 font
    if( descendantFont == null ) {
      this.descendantFont = new EmbeddedCidFont( document, getId(), getStyle(), fontName, trueTypeFont, this.fontDescriptor );
    }

    putEntry( "DescendantFonts", new PdfWritable() {

      @Override
      public void writeTo( MemoryStream out ) {
        out.write( '[' );
        // Reads the field rather than the parameter, because the parameter may be null while the
        // field is always set by now.
        CompositeFont.this.descendantFont.writeTo( out );
        out.write( 32 );
        out.write( ']' );
      }
    } );

    if( toUnicode == null ) {
      this.toUnicode = new UnicodeCMapStream( getDocument(), trueTypeFont );
    }
    putEntry( "ToUnicode", this.toUnicode );
    // With Identity-H each two-byte code is used directly as the CID, which matches what writeText
    // emits.
    putEntry( "Encoding", new PdfName( "Identity-H" ) );

  }

  @Override
  public PdfFont deriveFont( String name, int style ) {
    // The derived font keeps id, font builder and embedded objects, so both names share one
    // embedded font program.
    CompositeFont c = new CompositeFont( getDocument(), getId(), style, name, postScriptName, trueTypeFont, fontHandle, descendantFont, toUnicode,
                                         fontDescriptor );
    c.applyStyle( style );
    return c;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AbstractFontLayout createLayout( String text, int emSize ) {
    return FontCache.getInstance().getLayoutProvider().getLayout( text, getStyle(), emSize, fontHandle );
  }

  /**
   * @param document
   *          the hosting document.
   */
  private void initFonts(PdfDocument document) {
    // Calculate the font name with package number
    String fontName = baseName2 + '+' + postScriptName;
    // For T1/PFA fonts with substituted names the name in descriptor can differ from real name
    if( trueTypeFont.getFont().getFormat().isType1() ) {
      String tmp = trueTypeFont.getFont().getType1Name();
      if( tmp != null ) {
        fontName = baseName2 + '+' + tmp; // So the packet number is added again
      }
    }

    // write the fonts name
    putEntry( "BaseFont", new PdfName( fontName ) );

    // add file to document
    this.fontDescriptor = new FontFileStream2( getDocument(), trueTypeFont );
    // create type 2 font
    trueTypeFont.setFontName( fontName );
    // The builder's name is set before the descendant is created.
    this.descendantFont = new EmbeddedCidFont( document, getId(), getStyle(), fontName, trueTypeFont, fontDescriptor );
    putEntry( "DescendantFonts", new PdfWritable() {

      @Override
      public void writeTo( MemoryStream out ) {
        out.write( '[' );
        descendantFont.writeTo( out );
        out.write( 32 );
        out.write( ']' );
      }
    } );

    this.toUnicode = new UnicodeCMapStream( getDocument(), trueTypeFont );
    putEntry( "ToUnicode", this.toUnicode );
    putEntry( "Encoding", new PdfName( "Identity-H" ) );
  }

  /**
   * Return true if all characters *can* be encoded.
   * 
   * @param text String
   * @return boolean
   */
  @Override
  public boolean canEncode( String text ) {
    // Always true: every char is mapped through the embedded font builder.
    return true;
  }

  /**
   * Returns the type of this font.
   * 
   * @return the type constant of this font
   */
  @Override
  public int getType() {
    // 4 is the type constant reported for this font.
    return 4;
  }

  /**
   * Writes the subtype to stream.
   * 
   * @param out where to write to.
   */
  @Override
  protected void writeSubtype( MemoryStream out ) {
    out.write( subtypeBytes );
  }

  /**
   * The text to encode.
   * 
   * @param orig String
   * @param out MemoryStream
   */
  @Override
  public void writeText( String orig, MemoryStream out ) {
    String text = orig;
    // -1 means no Thai support was detected, and then the text is written unchanged.
    byte version = ThaiFontSupport.detect(trueTypeFont);
    if (version != -1) {
        text = ThaiFontSupport.convert(text, version);
    }
    
    // Every glyph is written as four hex digits, e.g. glyph 0x0123 gives "0123".
    out.write( '<' ); // hex string
    for( int i = 0; i < text.length(); i++ ) {
      char c = text.charAt( i );
      // A high surrogate at the last position has no partner and falls through to the single-char
      // path.
      if( (i < text.length() - 1) && Character.isHighSurrogate( c ) ) {
        //surrogate pair
        c = text.charAt( ++i );
        
        // Both halves form one code point, which is looked up as a single glyph.
        int codePoint = Character.toCodePoint( text.charAt( i - 1 ), c );
        trueTypeFont.registerChar( codePoint, 0, 0 );
        final char charAt = trueTypeFont.getCharAt( codePoint );
        
        // The glyph is split into high and low byte to match the two-byte Identity-H encoding.
        byte b1 = (byte)( charAt >> 8 );
        byte b2 = (byte)( charAt & 0xff );
        out.writeByteAsHexString( b1 );
        out.writeByteAsHexString( b2 );
      } else {
        // A tab is written as a space glyph; CR and LF produce no output.
        if( c == '\t' )
          c = ' ';
        if( c == '\n' || c == '\r' )
          // ignore newlines
          continue;
        // The char is registered with the builder before its glyph is looked up.
        trueTypeFont.registerChar( c, 0, 0 );
        final char charAt = trueTypeFont.getCharAt( c );

        byte b1 = (byte)( charAt >> 8 );
        byte b2 = (byte)( charAt & 0xff );
        out.writeByteAsHexString( b1 );
        out.writeByteAsHexString( b2 );
      }
    }
    out.write( '>' );
  }
  
  @Override
  public boolean isEmbedded() {
    return true;
  }

  public TrueTypeFontBuilder getTrueTypeFont() {
    return trueTypeFont;
  }

}
