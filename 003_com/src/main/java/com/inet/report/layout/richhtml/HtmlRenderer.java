package com.inet.report.layout.richhtml;

import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.ReportRenderer;
import com.inet.report.layout.ElementPainter;

/**
 * Interface for renderer of html
 *  
 */
public interface HtmlRenderer { 

    /**
     * computes the height, no rendering takes place.
     * 
     * @param field the field to compute the height
     * @param htmlCode the current code to render
     * @param resctrictedHeight the available height
     * @param rootPath the base URL of the document
     * @param renderer the report renderer
     * @return the height
     */
    public int computeHeight( FieldElement field, String htmlCode, int resctrictedHeight, String rootPath,
            ReportRenderer renderer );

    /**
     * should be called after {@link #computeHeight(FieldElement, String, int, String, ReportRenderer)}.<br>
     * The <code>elementPainter</code> creates a graphics. The implemented class must set the clip and the link area.
     * 
     * @param element the element to paint
     * @param elementPainter the painter to create the graphics
     */
    public void paint( Element element, ElementPainter elementPainter );

}
