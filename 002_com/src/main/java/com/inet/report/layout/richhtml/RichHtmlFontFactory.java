/*
 * Supplies AWT fonts to the HTML view engine by resolving every request through the report
 * context, so HTML text is measured with report fonts. The constructor captures the current render
 * session and getFont binds it around each lookup. The result is the AWT report font itself, a
 * display font's own AWT font, or a ScaledFont built from attributes that measures with the report
 * font.
 */
package com.inet.report.layout.richhtml;

import com.inet.html.InetHtmlFontFactory;
import com.inet.report.ReportContext;
import com.inet.report.ReportException;
import com.inet.report.layout.AwtReportFont;
import com.inet.report.layout.DisplayFont;
import com.inet.report.layout.ReportFont;
import com.inet.report.renderer.base.RenderContext;
import com.inet.report.renderer.thread.RenderSessionHolder;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import sun.font.AttributeValues;

/**
 * Font factory for rich text
 *
 */
class RichHtmlFontFactory implements InetHtmlFontFactory
{

  final RichHtmlRenderer outer;

  final ReportContext reportContext;

  private RenderContext renderState;

  /**
   * @param renderer the renderer that uses this factory
   * @param reportContext the report context
   */
  RichHtmlFontFactory( RichHtmlRenderer renderer, ReportContext reportContext )
  {
    super();
    outer = renderer;
    this.reportContext = reportContext;
    // Captured at construction so that later getFont calls, possibly on another thread, use the
    // same render session.
    renderState = RenderSessionHolder.getSession();
  }

  /* (non-Javadoc)
   * @see com.inet.html.InetHtmlFontFactory#getFont(java.lang.String, int, int, java.lang.String)
   */
  @Override
  public Font getFont( String name, int style, int size, String lang )
  {
    return getFont( name, style, (float)size, lang );
  }

  /* (non-Javadoc)
   * @see com.inet.html.InetHtmlFontFactory#getFont(java.lang.String, int, float, java.lang.String)
   */
  @Override
  public Font getFont( String name, int style, float size, String text )
  {
    boolean s = RenderSessionHolder.begin( renderState );
    try
    {
      // Sizes become twips at 15 per unit, e.g. 12.5f gives round(187.5) = 188; null text is
      // replaced by a single space for the lookup.
      ReportFont rfont = reportContext.getReportFont( name, style, Math.round( size * 15.0F ), text != null ? text : " " );
      // AWT based report fonts return their font directly
      if( rfont instanceof AwtReportFont )
      {
        return ( (AwtReportFont)rfont ).getFont();
      }
      // Exact class match only, so subclasses of DisplayFont take the attribute path below.
      if( rfont.getClass() == DisplayFont.class )
      {
        return rfont.createFont();
      }
      AttributeValues attr = new AttributeValues();
      attr.setFamily( rfont.getName() );
      if( ( style & Font.BOLD ) != 0 )
      {
        // 2.0 and 0.2 are the TextAttribute values for bold weight and oblique posture.
        attr.setWeight( 2.0f );
      }
      if( ( style & Font.ITALIC ) != 0 )
      {
        attr.setPosture( 0.2f );
      }
      attr.setSize( size );
      Map<TextAttribute, Object> map = new HashMap<TextAttribute, Object>();
      attr.toMap( map );
      return new ScaledFont( this, map, rfont );
    }
    catch( ReportException e )
    {
      throw new RuntimeException( e );
    }
    finally
    {
      if( s )
      {
        RenderSessionHolder.end( renderState );
      }
    }
  }

  /* (non-Javadoc)
   * @see com.inet.html.InetHtmlFontFactory#requiresText()
   */
  @Override
  public boolean requiresText()
  {
    // Asks the engine to pass the text along, so font selection in getFont can depend on it.
    return true;
  }
}
