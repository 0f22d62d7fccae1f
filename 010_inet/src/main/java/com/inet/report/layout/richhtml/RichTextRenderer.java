package com.inet.report.layout.richhtml;

import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.ReportContext;
import com.inet.report.layout.LayoutGraphics;

/**
 * Interface for the rendering of HTMLText fields.
 */
public interface RichTextRenderer {

    /**
     * Calculate the height of the text element.
     *
     * @param element The element
     * @param text The text that is parsed
     * @param height The possible height
     * @param report The ReportContext
     * @return The height that is needed for the HTMLText element
     */
    int computeHeight( FieldElement element, String text, int height, ReportContext<?> report );

    /**
     * Paint the Element.
     *
     * @param element The element itself.
     * @param layoutGraphics The layout graphics to paint on.
     */
    void paint( Element element, LayoutGraphics layoutGraphics );

}
