/*
 * Declares the element operations that a container in a multi column layout offers: opening and
 * closing a subreport, starting a table and taking the finished HtmlTable back, and reporting the
 * lowest vertical position written so far.
 */
package com.inet.report.renderer.html.containers;

import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.html.HtmlStyledLayout;
import com.inet.report.renderer.html.HtmlTable;

/**
 * The container element supporting multicolumn layout (SingleColumnContainerHtml, SingleColumnInMultiRegion)
 * 
 *
 */
public interface ElementContainerHtml {

    void addSubreport( int x, int y, int width, int height, Adornment overrideAdornment, String reportName,
                       HtmlStyledLayout.ReportContainerHtml container );

    void finishSubreport();

    void startTable( int x, int y, int[] columnWidths, int[] rowHeights, Adornment overrideAdornment, String reportName,
                     String styleClass );

    void endTable( HtmlTable table );

    int getMaxY();
}
