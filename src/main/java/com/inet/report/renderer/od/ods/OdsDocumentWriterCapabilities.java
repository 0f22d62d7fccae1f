/*
 * Answers the report engine's questions about what the spreadsheet output supports. Most answers
 * are fixed constants; only getFontLayout uses state, mapping the requested font name through the
 * document before it looks the font up in a shared font cache.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.layout.FontLayout;
import com.inet.report.renderer.FontCache;
import com.inet.report.renderer.FontCacheLocator;
import com.inet.report.renderer.doc.AbstractWriterCapabilities;
import com.inet.report.renderer.doc.WriterCapabilities;

 /**
 * Writer capabilities for ODF.
 */
class OdsDocumentWriterCapabilities extends AbstractWriterCapabilities
{

    private final OdsDocument document;
    /**
     * Taken once from the locator when the object is built and reused for every font lookup.
     */
    private final FontCache fontCache;

    /**
     * Creates the capabilities for the given document.
     * 
     * @param document the spreadsheet document
     */
     OdsDocumentWriterCapabilities( OdsDocument document )
    {
        this.document = document;
        fontCache = FontCacheLocator.get().getFontCache();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportMSO()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBorderThickness( int lineSize, boolean useDashLine )
    {
        // Borders are reported with zero thickness whatever line size or dash mode is asked for.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSinglePage()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FontLayout getFontLayout( String fontName, int size, int style, String language ) throws ReportException
    {
        // The document may swap the requested name for another before the cache lookup; the
        // language argument is not used.
        fontName = this.document.getFontName( fontName );
        return fontCache.getFontLayout( fontName, size, style, false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean needRowHeights()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean needsColumnWidths()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean ignoreCrosstabGridLineWidth()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean writeLicenseWaterMarkBeforePage()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean usesFractionalMetricsForHTML()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean processRightAlignedFromRight()
    {
        return false;
    }

    @Override
    public WriterCapabilities.NormalizeType getReportNormalizeType()
    {
        return WriterCapabilities.NormalizeType.ResetGroupIntendation;
    }

}
