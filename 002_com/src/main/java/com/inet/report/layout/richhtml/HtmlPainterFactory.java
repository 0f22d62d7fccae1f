package com.inet.report.layout.richhtml;

import com.inet.html.PainterFactory;
import com.inet.html.ViewPainter;

/**
 * Factory for painters to break html painiting on section ends.
 *
 */
public class HtmlPainterFactory implements PainterFactory
{

  /*
   * (non-Javadoc)
   * @see com.inet.html.PainterFactory#createInstance()
   */
  @Override
  public ViewPainter createInstance()
  {
    // A new painter each time, so each view keeps its own painted state.
    return new HtmlViewPainter();
  }
}
