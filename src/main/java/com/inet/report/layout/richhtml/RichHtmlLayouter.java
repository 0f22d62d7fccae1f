package com.inet.report.layout.richhtml;

import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.RendererBase;
import com.inet.report.layout.GraphicsProvider;

/**
 * @see DefaultRichHtmlLayouter
 */
public interface RichHtmlLayouter
{
    /**
     * Compute the actual required height for the given content.
     *
     * @param fieldElement the element to layout
     * @param html the html to layout
     * @param remainingHeightInTwips the remaining height on the page
     * @param renderer the renderer to use for the layout
     * @return the height, in twips
     */
    int computeHeight(FieldElement fieldElement, String html, int remainingHeightInTwips, RendererBase<?> renderer);

    /**
     * Draws the given text element. You must have called computeHeight before.
     *
     * @param elt the element to (partially) layout
     * @param g2 the graphics to use for layouting.
     */
    void writeTextElement(Element elt, GraphicsProvider g2);
}
