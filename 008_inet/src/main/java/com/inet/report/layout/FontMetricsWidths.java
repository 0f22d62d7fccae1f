package com.inet.report.layout;

import com.inet.lib.list.CharIntMapCE;
import com.inet.report.pool.FontPool;
import com.inet.report.util.PdfBuffer;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;

/**
 * This class supplies widths of glyphs of a font using Java2D
 */
public class FontMetricsWidths extends FontMetricsBase {
  
  /**
   * Wingdings and Webdings use codes 0x20-0xff, need to add 0xf000 to get a pdf character code
   */
  private static boolean symbolCheckEnabled = true;
  
  /**
   * for symbol fonts use 61440
   */
  private int symbolOffset;

  /**
   * create the metrics for the given font
   */
  public FontMetricsWidths( Font newFont, String fontName, int size ) {
    super( fontName, newFont.getStyle(), size);

    font=newFont;
    FontMetrics metrics = FontPool.getFontMetrics2( newFont );
    descent=metrics.getDescent()*15;
    leading=metrics.getLeading()*15;
    ascent=metrics.getAscent()*15;
    if (symbolCheckEnabled) {
      symbolFont= isSymbolFontName(fontName);
    }
    if (symbolFont) {
      symbolOffset=0xF000;
    }
  }
  
  /**
   * a cache of the measured character widths
   */
  final private CharIntMapCE widthCache=new CharIntMapCE(63, -1);
  
  /**
   * a internal char array buffer for calling 'font.getStringBounds' for single character widths.
   */
  private final char[] charBuffer=new char[1];
  
  
  
  // highest character code that was measured
  private int maxCharCode;
  
  // is it a symbol font
  private boolean symbolFont;

  /**
   * get the width of the specified character.
   * 
   * @param ch the char to measure
   * @return the width in 1/15 point
   */
  @Override
  public final int measureChar(char ch) {
    int ret;
    if( (ret=widthCache.get(ch))==-1 ) {
      charBuffer[0]=(char)(ch|symbolOffset);
      ret = (int)(font.getStringBounds( charBuffer, 0, 1, getRenderContext() ).getWidth()*15.0+.5d);
      widthCache.put(ch, ret );
      if (ch>maxCharCode) {
        maxCharCode=ch;
      }
    }
    return ret;
  }  

  private final int descent;
  private final int ascent;
  private final int leading;
  
  /**
   * @return the ascent of the font in 1/15 point which is the height above the base line
   */
  @Override
  public final int getAscent() {
    return ascent;
  }
  
  /**
   * @return the descent of the font in 1/15 point, which is the height below the base line
   */
  @Override
  public final int getDescent() {
    return descent;
  }

  /**
   * @return the leading of the font and the line spacing specified on the style.
   */
  @Override
  public final int getLeading() {
    int extra=getExtra();
    if( extra!=0 ) {
      return leading+(ascent+descent)*extra/100;
    }
    return leading;
  }
  
  @Override
  public String toString() {
    return super.toString()+';'+font+';'+widthCache;
  }
  
  
  @Override
  public int measureWord(String fontText) {
    if (fontText==null || fontText.length()==0) return 0;
    int l = (int)(new TextLayout(fontText, font, getRenderContext()).getAdvance()*15+.5f);
    if (fontText!=null) {
      for (int i=0;i<fontText.length();i++) {
        char c=fontText.charAt(i);
        if (c>maxCharCode) {
          maxCharCode=c;
        }
      }
    }
    return l;
  }

  private static final FontRenderContext renderContext=new FontRenderContext( null, false, true );
  /**
   * return a font render context that can be used even without a graphics object 
   * @return the font render context
   */
  public static FontRenderContext getRenderContext() {
    return renderContext;
  }


  public Font getFont() {
    return font;
  }
  private final Font font;


  /**
   * Build the 'w' array for all glyphs in the Latin1 range. The assumption is that you never use the chars 0-31.
   * 
   * @return PdfBuffer                a pdf encoded stream of Widths (1/1000 point)
   */
  public PdfBuffer buildWidthTable() {
    int fontSize=getSize();
    PdfBuffer ret=new PdfBuffer();
    int count=0;
    for( int c=0; c<=223; c++ ) {
      int valwidth=measureChar((char)(32+c))*1000/fontSize;
      if( valwidth<0 ) {
        valwidth=0;
      }
      ret.write(' ');
      ret.writeInt(valwidth);
      if( count==15 ) {
        count=0;
        ret.write('\n');
      } else {
        count++;
      }
    }
    return ret;
  }
  
  /**
   * check if the font has only symbols
   * 
   * @param name the name of the font
   * @return true if that is a Webdings, Wingdings, Symbol or Bookshelf Symbol font
   */
  private static boolean isSymbolFontName( String name ) {
    if( name.toLowerCase().equals( "webdings" ) //$NON-NLS$
        || name.toLowerCase().startsWith( "wingdings" ) //$NON-NLS$
        || name.toLowerCase().equals( "symbol" ) //$NON-NLS$
        || name.toLowerCase().startsWith( "bookshelf symbol" ) ) //$NON-NLS-1$
    {
      return true;
    }
    return false;
  }

  /**
   * @return true if this is a symbol font and the symbol check is enabled
   */
  @Override
  public boolean isSymbolFont() {
    if ( FontMetricsWidths.symbolCheckEnabled ) {
      return symbolFont;
    }
    return false;
  }
  
}
