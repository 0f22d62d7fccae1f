package com.inet.docx.view;

import java.math.BigInteger;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;

/**
 * The size and the margins of a page, all in twips (1/1440 inch), as the section properties of the document give
 * them.
 */
public class PageProperties
{
    /** Width of an A4 page in twips, used if the document gives no page size. */
    private static final int DEFAULT_WIDTH  = 11906;

    /** Height of an A4 page in twips. */
    private static final int DEFAULT_HEIGHT = 16838;

    /** Margin of one inch, used for every margin the document does not give. */
    private static final int DEFAULT_MARGIN = 1440;

    private final int        pageWidth;
    private final int        pageHeight;
    private final int        marginTop;
    private final int        marginLeft;
    private final int        marginBottom;
    private final int        marginRight;

    /**
     * Reads the page size and margins of a section.
     *
     * @param sectPr the section properties, or null for an A4 page with margins of one inch
     */
    public PageProperties( CTSectPr sectPr )
    {
        CTPageSz size = sectPr != null && sectPr.isSetPgSz() ? sectPr.getPgSz() : null;
        CTPageMar mar = sectPr != null && sectPr.isSetPgMar() ? sectPr.getPgMar() : null;
        pageWidth = size != null && size.isSetW() ? twips( size.getW(), DEFAULT_WIDTH ) : DEFAULT_WIDTH;
        pageHeight = size != null && size.isSetH() ? twips( size.getH(), DEFAULT_HEIGHT ) : DEFAULT_HEIGHT;
        marginTop = mar != null ? Math.abs( twips( mar.getTop(), DEFAULT_MARGIN ) ) : DEFAULT_MARGIN;
        marginLeft = mar != null ? twips( mar.getLeft(), DEFAULT_MARGIN ) : DEFAULT_MARGIN;
        marginBottom = mar != null ? Math.abs( twips( mar.getBottom(), DEFAULT_MARGIN ) ) : DEFAULT_MARGIN;
        marginRight = mar != null ? twips( mar.getRight(), DEFAULT_MARGIN ) : DEFAULT_MARGIN;
    }

    /**
     * Converts a measure of the document into twips. A measure is a number of twips or a number with a unit, e.g.
     * "2.5in" or "1cm".
     *
     * @param value the measure as the XML binding returns it
     * @param defaultValue the value if the measure is missing or can't be read
     * @return the measure in twips
     */
    public static int twips( Object value, int defaultValue )
    {
        if( value instanceof BigInteger || value instanceof Number )
        {
            return ((Number)value).intValue();
        }
        if( value == null )
        {
            return defaultValue;
        }
        String str = value.toString().trim();
        double factor = 1;
        String[][] units = { { "in", "1440" }, { "cm", "566.929" }, { "mm", "56.6929" }, { "pt", "20" }, { "pc", "240" },
                             { "pi", "240" } };
        for( String[] unit : units )
        {
            if( str.endsWith( unit[0] ) )
            {
                factor = Double.parseDouble( unit[1] );
                str = str.substring( 0, str.length() - unit[0].length() );
                break;
            }
        }
        try
        {
            return (int)Math.round( Double.parseDouble( str ) * factor );
        }
        catch( NumberFormatException e )
        {
            return defaultValue;
        }
    }

    /**
     * The width of the page.
     *
     * @return the width in twips
     */
    public int getPageWidth()
    {
        return pageWidth;
    }

    /**
     * The height of the page.
     *
     * @return the height in twips
     */
    public int getPageHeight()
    {
        return pageHeight;
    }

    /**
     * The space above the body.
     *
     * @return the top margin in twips
     */
    public int getMarginTop()
    {
        return marginTop;
    }

    /**
     * The space left of the body.
     *
     * @return the left margin in twips
     */
    public int getMarginLeft()
    {
        return marginLeft;
    }

    /**
     * The space below the body.
     *
     * @return the bottom margin in twips
     */
    public int getMarginBottom()
    {
        return marginBottom;
    }

    /**
     * The space right of the body.
     *
     * @return the right margin in twips
     */
    public int getMarginRight()
    {
        return marginRight;
    }
}
