/*
 * Reports what the spreadsheet export can render: tables, clipping, images and bookmarks, but no
 * hyperlinks, certificates or embedded fonts. Font names are first mapped by the package writer,
 * and then the session font engine builds the font. The document writer injects the value
 * formatter after construction.
 */
package com.inet.report.renderer.od.spreadsheet;

import com.inet.report.ReportException;

/**
 * The capabilities of the open document spreadsheet writer.
 */
class OdsCapabilities extends com.inet.report.renderer.doc.BaseCapabilities
{

    /**
     * Null until setValueFormatter is called; OdsDocumentWriter.setOutput sets it right after
     * construction.
     */
    private com.inet.report.renderer.doc.ValueFormatter layoutRef;

    private final PackageWriter packageWriter;

    private final com.inet.report.renderer.FontEngine textLayouter;

    /**
     * Creates a new open document spreadsheet capabilities.
     *
     * @param packageWriter
     *            the package writer used for the font mapping.
     */
    OdsCapabilities( PackageWriter packageWriter )
    {
        this.packageWriter = packageWriter;
        // Taken from the render session of the current thread, so this object must be built while
        // a session is active.
        this.textLayouter = com.inet.report.renderer.thread.RenderSessionHolder.getSession().getFontEngine();
    }

    @Override
    public boolean supportsTables()
    {
        return true;
    }

    @Override
    public boolean supportsClipping()
    {
        return true;
    }

    @Override
    public boolean supportsImages()
    {
        return true;
    }

    @Override
    public boolean supportsHyperlinks()
    {
        return false;
    }

    @Override
    public boolean supportsBookmarks()
    {
        return true;
    }

    @Override
    public int getLineSpacing( int nA, boolean nLineDistance )
    {
        return 0;
    }

    @Override
    public boolean supportsCertificates()
    {
        return false;
    }

    @Override
    public com.inet.report.layout.ReportFont createTextLayout( String s, int i, int j, String s1 ) throws ReportException
    {
        // Logical names are replaced by configured fonts, e.g. SansSerif becomes Arial when no
        // mapping is configured; other names pass through unchanged. The last argument is not
        // used.
        String sMapped = packageWriter.mapFontName( s );
        return textLayouter.getLayoutFont( sMapped, i, j, false );
    }

    @Override
    public boolean supportsEmbeddedFonts()
    {
        return false;
    }

    @Override
    public com.inet.report.renderer.doc.ValueFormatter getValueFormatter()
    {
        return layoutRef;
    }

    /**
     * Sets the value formatter.
     *
     * @param valueFormatter
     *            the value formatter to set.
     */
    void setValueFormatter( com.inet.report.renderer.doc.ValueFormatter valueFormatter )
    {
        layoutRef = valueFormatter;
    }

    @Override
    public com.inet.report.renderer.doc.FontMetricsSource.IndentationMode getIndentationMode()
    {
        return com.inet.report.renderer.doc.FontMetricsSource.IndentationMode.ResetGroupIntendation;
    }

}
