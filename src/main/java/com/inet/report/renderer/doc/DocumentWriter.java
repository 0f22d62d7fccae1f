package com.inet.report.renderer.doc;

import com.inet.report.ReportException;
import com.inet.report.list.PagesList;

import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Document Writer interface.
 * Renders a document by calling the semantic methods in the Layout interface.
 * The concrete implementations of this class represent renderers for particular formats.
 */
public interface DocumentWriter
{

    /**
     * Initialized/Prepare the output. The report is not rendered in every renderer before this method is called.
     * 
     * @param pagesList receives the written output
     * @throws ReportException occurred during rendering
     */
    void setOutput( @Nonnull PagesList pagesList ) throws ReportException;

    /**
     * Sets the user properties that are used during writing.
     * 
     * @param userProperties are the user properties of the report
     */
    void setUserProperties( @Nullable Properties userProperties );

    /**
     * Sets the document meta data.
     * 
     * @param metaData is the meta data of the document. All strings in the meta data are guaranteed to be not null.
     */
    void setMetaData( @Nonnull DocumentMetaData metaData );

    /**
     * Set the new page layout of the document
     * 
     * @param width in twips
     * @param height in twips
     * @param isLandscape is true if the layout is landscape
     * @param topMargin width in twips
     * @param leftMargin width in twips
     * @param bottomMargin width in twips
     * @param rightMargin width in twips
     * @throws ReportException occurred during rendering
     */
    void setPageLayout( final int width, final int height, final boolean isLandscape, final int topMargin, final int leftMargin, final int bottomMargin, final int rightMargin )
                                                                                                                                                                                throws ReportException;

    /**
     * Prepare to layout. Should be used for initializing global resources like HTML Headers or Compression Streams.
     * 
     * @throws ReportException occurred during rendering
     */
    void startDocument() throws ReportException;

    /**
     * Prepare to layout a page. Should be used for initializing page-bound resources like page content streams.
     * 
     * @throws ReportException occurred during rendering
     */
    void startPage() throws ReportException;

    /**
     * End a layout of a page. Should be used for releasing any page-bound resources.
     * 
     * @throws ReportException occurred during rendering
     */
    void endPage() throws ReportException;

    /**
     * End the layout. Should be used for releasing any global resources and finishing any global streams like HTML Footers
     * 
     * @throws ReportException occurred during rendering
     */
    void endDocument() throws ReportException;

    /**
     * Gets the Layout from the document writer.
     * @return the Layout, not null
     */
    @Nonnull
    Layout getLayout();

    /**
     * Gets the capabilities for the writer.
     * @return the capabilities, not null
     */
    @Nonnull
    WriterCapabilities getCapabilities();

    /**
     * Clean is called before the instance will be reused.
     */
    void clean();

}
