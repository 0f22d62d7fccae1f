package com.inet.report.layout.richhtml;

import com.inet.report.AbstractReportEngine;
import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.layout.LayoutGraphics;

/**
 * Layout for the component.
 */
public interface RichHtmlLayout {

    /**
     * This method computes the height for the element. It may cache some values
     * so that any subsequently method call to paint can use the cache to avoid
     * calculations.
     * 
     * @param element the element to compute the height for
     * @param html the HTML text
     * @param availableheight the available height on the current page/section
     * @param pageEngine The page engine that should be used to create the views and
     *        querying properties for the current page.
     * @return the computed height
     */
    public int computeHeight(FieldElement element, String html, int availableheight, AbstractReportEngine<?> pageEngine);

    /**
     * This method does the actually painting.
     * 
     * @param element the current element
     * @param g the current graphics wrapper
     */
    public void paint(Element element, LayoutGraphics g);

}
