/*
 * Answers the HTML export's layout questions. Most answers are fixed: no MSO support, pixel
 * normalization, no absolute hyperlinks, and right-aligned content is not processed from the
 * right. The class also computes border thicknesses per type, keeps a single-page flag that can be
 * changed after construction, and builds font layouts from logical font names. HtmlDocumentWriter
 * creates it with its single-page flag and calls setSinglePage when the "layout" user property is
 * "single".
 */
package com.inet.report.renderer.html;

import com.inet.report.layout.FontLayout;
import com.inet.report.layout.JavaFontLayout;
import com.inet.report.renderer.doc.AbstractWriterCapabilities;
import com.inet.report.renderer.doc.WriterCapabilities;

import java.awt.Font;

/**
 * The writer capabilities of the HTML export.
 *
 *
 */
public class HtmlDocumentWriterCapabilities extends AbstractWriterCapabilities
{
    /**
     * singlePage marker
     */
    private boolean isSinglePage;

    /**
     * Constructor
     *
     * @param isSinglePage values single page
     */
    public HtmlDocumentWriterCapabilities( boolean isSinglePage )
    {
        super();
        this.isSinglePage = isSinglePage;
    }

    /**
     * @return false
     */
    @Override
    public boolean supportMSO()
    {
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.report.renderer.doc.WriterCapabilities#getBorderThickness(int, boolean)
     */
    @Override
    public int getBorderThickness( int forType, boolean forEquivalent )
    {
        // The result is a base of 75 when forEquivalent is set, else 0. Type 2 adds 45, types 1, 3
        // and 4 add 15, and any other type adds nothing. For example, type 2 with forEquivalent
        // gives 120, and type 3 without it gives 15.
        int border = forEquivalent ? 75 : 0;
        switch( forType )
        {
            case 1:
            case 3:
            case 4:
                border += 15;
                break;
            case 2:
                border += 45;
                break;
        }
        return border;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.report.renderer.doc.WriterCapabilities#isSinglePage()
     */
    @Override
    public boolean isSinglePage()
    {
        return isSinglePage;
    }

    /**
     * Set the single page capability
     *
     * @param isSinglePage the isSinglePage to set
     */
    public void setSinglePage( boolean isSinglePage )
    {
        // Only later isSinglePage calls see the new value.
        this.isSinglePage = isSinglePage;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.report.renderer.doc.AbstractWriterCapabilities#getReportNormalizeType()
     */
    @Override
    public WriterCapabilities.NormalizeType getReportNormalizeType()
    {
        return WriterCapabilities.NormalizeType.Pixel;
    }

    /**
     * @return false
     * @see com.inet.report.renderer.doc.AbstractWriterCapabilities#needAbsoluteHyperlink()
     */
    @Override
    public boolean needAbsoluteHyperlink()
    {
        return false;
    }

    /**
     * @see com.inet.report.renderer.doc.WriterCapabilities#processRightAlignedFromRight()
     */
    @Override
    public boolean processRightAlignedFromRight()
    {
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.report.renderer.doc.AbstractWriterCapabilities#getFontLayout(java.lang.String, int, int,
     *      java.lang.String)
     */
    @SuppressWarnings("deprecation")
    @Override
    public FontLayout getFontLayout( String name, int style, int size, String mappingName )
    {
        // HtmlFontMapper returns null for any name that is not one of its logical names, so the
        // requested name is used unchanged.
        String fontName = HtmlFontMapper.getMappingFontName( name );
        if( fontName == null )
        {
            fontName = name;
        }
        // The AWT font gets a size converted by HtmlUtils.twipsToPixel, while JavaFontLayout still
        // receives the unconverted size.
        Font font = new Font( fontName, style, HtmlUtils.twipsToPixel( size ) );
        return new JavaFontLayout( font, fontName, size );
    }
}
