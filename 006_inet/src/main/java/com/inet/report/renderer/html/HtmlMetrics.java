package com.inet.report.renderer.html;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DefaultRendererCapabilities;
import com.inet.report.renderer.doc.DocCapabilities;
import com.inet.report.renderer.doc.TextFont;

/**
 * This class provides the metrics for HTML rendering.
 */
public class HtmlMetrics extends DefaultRendererCapabilities
{
  private boolean enabled;

  /**
   * Creates an object of this class.
   * 
   * @param enabled a flag whether clipping is enabled
   */
  public HtmlMetrics( boolean enabled )
  {
    this.enabled = enabled;
  }

  /**
   * Checks the capability of the document to draw texts.
   * 
   * @return <code>true</code> if the document is able to draw texts,
   *         <code>false</code> otherwise.
   */
  @Override
  public boolean canDrawText()
  {
    return false;
  }

  /**
   * Returns the scaled size for the given unit; horizontal sizes get an additional 75.
   */
  @Override
  public int getScaledSize( int unit, boolean horizontal )
  {
    // Example: unit 2 horizontal gives 75+45 = 120, unit 1 vertical gives 15. Any unit outside
    // 1..4 yields just the base, 75 or 0.
    int scale = ( horizontal ? 75 : 0 );
    switch( unit )
    {
      case 1:
        scale += 15;
        break;
      case 2:
        scale += 45;
        break;
      case 3:
        scale += 15;
        break;
      case 4:
        scale += 15;
        break;
    }
    return scale;
  }

  @Override
  public boolean canClip()
  {
    // Reflects the current flag, so a later setEnabled call changes the answer for subsequent
    // queries.
    return enabled;
  }

  /**
   * Enables / disables clipping
   * 
   * @param enabled true for enabling clipping.
   */
  public void setEnabled( boolean enabled )
  {
    this.enabled = enabled;
  }

  @Override
  public DocCapabilities.RenderMode getRenderMode()
  {
    return DocCapabilities.RenderMode.Pixel;
  }

  @Override
  public boolean canDrawShapes()
  {
    return false;
  }

  @Override
  public boolean supportsTransparency()
  {
    return false;
  }

  @Override
  public com.inet.report.renderer.doc.TextFont getFont( String fontName, int size, int style, String encoding ) throws ReportException
  {
    // Generic names such as "serif" become the family chosen for this machine before metrics are
    // looked up. Other names pass through unchanged.
    String mappedFontFamily = HtmlFontFamilies.resolveFontFamily( fontName );
    return super.getFont( mappedFontFamily == null ? fontName : mappedFontFamily, size, style, encoding );
  }

}
