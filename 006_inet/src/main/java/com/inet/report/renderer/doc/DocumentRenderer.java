package com.inet.report.renderer.doc;

import com.inet.report.ReportException;
import com.inet.report.output.DocumentOutput;

import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>The <code>DocumentRenderer</code> interface contains methods which know
 * how to convert a report into a document of a specific format.</p>
 *
 * <p>When rendering is about to begin, {@link #setOutput(DocumentOutput)} is called to
 * connect the DocumentRenderer to an output.</p>
 *
 * <p>Then, before the document is started, {@link #setMetaData(DocumentMetaData) setMetaData}
 * and {@link #setPageLayout(int, int, boolean, int, int, int, int) setPageLayout} are called.</p>
 *
 * <p>After this, {@link #startDocument()} is called.</p>
 *
 * <p>Then, there is a pair of calls to {@link #startPage() startPage} and
 * {@link #endPage() endPage} for each page in the report.</p>
 *
 * <p>Finally {@link #endDocument() endDocument()} is called.</p>
 */
public interface DocumentRenderer
{
    /**
     * <P>Sets the output for the rendering process.</P>
     *
     * <p>Important: This method must be called before this DocumentRenderer can be used
     * (therefore, prior to calling {@link #startDocument}).</p>
     *
     * @param pages the DocumentOutput to write into
     * @throws ReportException when there's trouble with the output
     */
    void setOutput( @Nonnull DocumentOutput pages ) throws ReportException;

    /**
     * <P>Sets some properties for the rendering process. The properties depend on the renderer.
     * </P>
     *
     * @param props the properties needed for the rendering process.
     */
    void setUserProperties( @Nullable Properties props );

    /**
     * <P>Sets the properties of the report.</P>
     *
     * <p>Important This method must be called before the method {@link #startDocument}</p>
     *
     * @param metaData the meta data of the report
     */
    void setMetaData( @Nonnull DocumentMetaData metaData );

    /**
     * <P>Sets the information of the page layout.</P>
     *
     * <p>The values are in twip.</p>
     *
     * @param reportWidth is the physical width of the final paper
     * @param reportHeight is the physical height of the final paper
     * @param printHorizontal is the the orientation of the page
     * @param topBorder size of the top border
     * @param leftBorder size of the left border
     * @param bottomBorder size of the bottom border
     * @param rightBorder size of the right border
     * @throws ReportException if setting the page layout failed
     */
    void setPageLayout( int reportWidth, int reportHeight, boolean printHorizontal, int topBorder, int leftBorder,
            int bottomBorder, int rightBorder ) throws ReportException;

    /**
     * <P>Sets the column widths of the final report.</P>
     *
     * <p>The widths are in twips.</p>
     *
     * @param columnWidths for each column one entry in the array which contains the width in twip
     */
    void setColumnWidths( int[] columnWidths );

    /**
     * Starts the document.
     *
     * @throws ReportException if the document start failed
     */
    void startDocument() throws ReportException;

    /**
     * Starts the output of one page.
     *
     * @throws ReportException if output of page failed
     */
    void startPage() throws ReportException;

    /**
     * Ends the page.
     *
     * @throws ReportException if ending the page failed
     */
    void endPage() throws ReportException;

    /**
     * Ends the document.
     *
     * @throws ReportException if ending the document failed
     */
    void endDocument() throws ReportException;

    /**
     * Get the DocLayout implementation that handles the layout for this document renderer.
     *
     * @return the implementation of the DocLayout
     */
    @Nonnull
    DocLayout getLayout();

    /**
     * Get the DocCapabilities of this renderer.
     *
     * @return an implementation of the interface
     */
    @Nonnull
    DocCapabilities getCapabilities();

    /**
     * Clean up what is required to be cleaned up.
     */
    void clean();
}
