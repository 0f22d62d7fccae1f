package com.inet.report.renderer.doc;

import com.inet.report.ReportException;
import com.inet.report.output.DocumentOutput;

import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The base interface for document renderer.
 */
public interface DocumentRenderer2
{

    /**
     * Initializes the renderer with the output {@code out}.
     * 
     * @param out The {@link DocumentOutput} which is used to write the data.
     * @throws ReportException when something write wrong.
     */
    void write( @Nonnull DocumentOutput out ) throws ReportException;

    /**
     * Sets custom user property.
     * 
     * @param userProperties the user properties or null
     */
    void setUserProperties( @Nullable Properties userProperties );

    /**
     * Sets properties of the document, like title or creator.
     * 
     * @param properties metadata
     */
    void setProperties( @Nonnull DocumentProperties properties );

    /**
     * Sets the pages format and the page borders.
     * 
     * @param width default page width
     * @param height default page height
     * @param landscape true for landscape; false for portrait
     * @param gapLeft left margin
     * @param gapTop top margin
     * @param gapRight right margin
     * @param gapBottom bottom margin
     * @throws ReportException when something write wrong.
     */
    void setPageSetup( int width, int height, boolean landscape, int gapLeft, int gapTop, int gapRight, int gapBottom ) throws ReportException;

    /**
     * Sets the column layout to existing content area.
     * @param columnBounds the column bounds
     */
    void setColumnWidths( int[] columnBounds );

    /**
     * Starts the document output.
     * 
     * @throws ReportException when something write wrong.
     */
    void startDocument() throws ReportException;

    /**
     * Executed when a page starts.
     * 
     * @throws ReportException when something write wrong.
     */
    void startPage() throws ReportException;

    /**
     * Executes when a page ends.
     * 
     * @throws ReportException when something write wrong.
     */
    void endPage() throws ReportException;

    /**
     * Ends document output.
     * 
     * @throws ReportException when something write wrong.
     */
    void endDocument() throws ReportException;

    /**
     * Returns the renderer for writing page depending content to.
     * 
     * @return {@link ContentBuilder}
     */
    @Nonnull
    ContentBuilder getPageRenderer();

    /**
     * Returns the renderer to write to layout depending information.
     * 
     * @return {@link RenderContext}
     */
    @Nonnull
    RenderContext getLayoutRenderer();

    /**
     * Flushes pending data.
     */
    void flush();
}
