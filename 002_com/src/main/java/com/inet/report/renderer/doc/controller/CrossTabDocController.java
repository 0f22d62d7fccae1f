/*
 * Declares the callbacks a cross-tab renderer relies on: begin events for document, page and
 * section, drawing of blocks, single elements and cross-tab sections, and a query for a cross
 * tab's height.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.Element;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.doc.RenderTarget;

import java.awt.Insets;

import javax.annotation.Nonnull;

/**
 * Provides individual Triggers for CrossTab Rendering tasks.
 */
public interface CrossTabDocController
{

    public void drawBlock( int x, int y, int[] borderSpec, int[] colorSpec, BorderStyle table, String id, String tag );

    public void beginDocument();

    public void beginPage();

    public void beginSection();

    /**
     * The element and insets must be non-null, as the annotations require; drawing may fail with a
     * ReportException.
     */
    public void drawElement( @Nonnull final Element element, int deltaX, int xOffset, int deltaY, int xPosition, RenderTarget rtarget,
            @Nonnull Insets insets ) throws ReportException;

    /**
     * The section and target must be non-null; like drawElement, this may throw a ReportException.
     */
    public void drawCrossTabSection( @Nonnull final CrossTabDescriptionSection section, int position, int y0, int yOffset, int xPosition,
            int doubleQuote,
            @Nonnull final RenderTarget target ) throws ReportException;

    public int getCrossTabHeight( CrossTab crossTab );

}
