package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;
import com.inet.report.layout.FontLayout;
import com.inet.report.renderer.FontCache;
import com.inet.report.renderer.FontCacheLocator;
import com.inet.report.renderer.doc.AbstractWriterCapabilities;
import com.inet.report.renderer.doc.WriterCapabilities;

/**
 * Capabilities of the XLSX renderer, written for the built document writer: the first-commit copies (006, 010) answer
 * the capability questions of other document API generations.
 */
class XlsxCapabilities extends AbstractWriterCapabilities
{

    /**
     * Fonts come from the shared layout cache and are not created per renderer.
     */
    private final FontCache fontCache = FontCacheLocator.get().getFontCache();

    /**
     * The sheet grid places every cell by the report's column widths and the band's row heights.
     */
    @Override
    public boolean needRowHeights()
    {
        return true;
    }

    @Override
    public boolean needsColumnWidths()
    {
        return true;
    }

    /**
     * The report is one continuous page, so a sheet (or a group's sheet) takes all its rows.
     */
    @Override
    public boolean isSinglePage()
    {
        return true;
    }

    /**
     * The notice is written first, so the report's values that follow keep their cells.
     */
    @Override
    public boolean writeLicenseWaterMarkBeforePage()
    {
        return true;
    }

    @Override
    public WriterCapabilities.NormalizeType getReportNormalizeType()
    {
        return WriterCapabilities.NormalizeType.ResetGroupIntendation;
    }

    /**
     * The name goes through the same XLS font mapping that XlsxFont uses when writing. Text is
     * therefore measured with the font that ends up in the file.
     */
    @Override
    public FontLayout getFontLayout( String name, int size, int style, String encoding ) throws ReportException
    {
        name = XlsxFont.resolveFontName( name );
        return fontCache.getFontLayout( name, size, style, false );
    }
}
