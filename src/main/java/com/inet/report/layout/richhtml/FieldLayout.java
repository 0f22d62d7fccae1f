package com.inet.report.layout.richhtml;

import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.Report;
import com.inet.report.layout.GraphicsProvider;

/**
 * Implementations keep state: render draws the slice measured by the last computeHeight call, so
 * each render must follow a computeHeight for the same element.
 */
public interface FieldLayout {

    /**
     * Compute the height of the element for the next page.
     * 
     * @param fe the element which holds that text which should be measured
     * @param text the text which should be measured
     * @param maxSpan the maximum height in twips of the next page
     * @param baseUrl the base Url
     * @param report the Report
     * @return the real span in twips, could be less or equal to maxSpan
     */
    int computeHeight( FieldElement fe, String text, int maxSpan, String baseUrl, Report report );

    /**
     * Render the last content from computeHeight.
     * 
     * @param e the element
     * @param g the graphics in twips
     */
    void render( Element e, GraphicsProvider g );

}
