package com.inet.report.renderer.doc;

import com.inet.report.ReportException;
import com.inet.report.list.PagesList;

import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The document that handles the renderer calls
 */
public interface ReportDocument {

    /**
     * Sets the preview results.
     *
     * @param pages The {@link PagesList}. Must not be null.
     * @throws ReportException
     */
    public void setOutput(@Nonnull PagesList pages) throws ReportException;

    /**
     * Sets the user properties.
     *
     * @param userProperties the user properties, can be null
     */
    public void setUserProperties(@Nullable Properties userProperties);

    /**
     * Sets the meta data.
     *
     * @param meta meta data, not null
     */
    public void setMetaData(@Nonnull DocumentInfo meta);

    /**
     * Sets the page size.
     *
     * @param width         page width
     * @param height        page height
     * @param isPlaneOrigin the origin flag
     * @throws ReportException
     */
    public void setPageLayout(int width, int height, boolean isPlaneOrigin, int borderTop, int borderLeft, int borderRight,
            int borderBottom) throws ReportException;

    /**
     * Start the document creation.
     */
    public void startDocument() throws ReportException;

    /**
     * Start a new page for the document.
     */
    public void startPage() throws ReportException;

    /**
     * End the current page.
     */
    public void endPage() throws ReportException;

    /**
     * End the document creation.
     */
    public void endDocument() throws ReportException;

    /**
     * Get the layout sink for this document
     *
     * @return the LayoutSink
     */
    @Nonnull
    public LayoutSink getLayout();

    /**
     * @return the capabilities of this document
     */
    @Nonnull
    public DocumentCapabilities getCapabilities();

    /**
     * Removes unnecessary resources
     */
    public void clean();

}
