package com.inet.report.layout.richhtml;

import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.ReportContext;
import com.inet.report.layout.LayoutCanvas;

/**
 * The renderer for rich text and HTML elements.
 *
 */
public interface HtmlElementRenderer
{

  /**
   * Compute the measured height for the layout engine.<br>
   * Measures the element and returns the actual height. This can not exceed the remaining height. We must consider the canGrow
   * properties to.
   *
   * @param e the Element to get the height from
   * @param text the text of the element
   * @param remainingHeight the rest height for the section
   * @param context the report context
   * @return the given field element measured height
   */
  int computeHeight( FieldElement e, String text, int remainingHeight, ReportContext context );

  /**
   * Paint the element.
   *
   * @param element the element to paint
   * @param canvas the canvas to paint to
   */
  void paint( Element element, LayoutCanvas canvas );
}
