/*
 * Declares callbacks for rendering elements, crosstab sections, grid lines and shapes, plus begin
 * and end calls for bands and rows. Only layoutCrossTab returns a value, and only renderElement,
 * drawCrossTabSection and layoutCrossTab may throw ReportException.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.Element;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.RenderTarget;

import java.awt.Shape;
import java.awt.geom.Line2D;

public interface RenderController
{
    void renderElement( Element element ) throws ReportException;

    void drawGridLine( Line2D line, CrossTabGridLineFormat crossTabGridLineFormat );

    void drawCrossTabSection( CrossTabDescriptionSection section, int columnSize, RenderTarget renderTarget,
                              int heightInTwips, int annotationYOffset ) throws ReportException;

    void drawShape( Shape shape, int borderWidth );

    int layoutCrossTab( int width, int annotationMaxHeight, int column, int row, CrossTab crossTab )
                    throws ReportException;

    void beginBand();

    void endBand();

    void beginRow();

    void endRow();

}
