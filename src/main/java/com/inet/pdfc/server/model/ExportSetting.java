package com.inet.pdfc.server.model;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The options of an export of a stored comparison: the format, the page size and orientation, which documents are
 * painted, a password and the options of a report. {@code ServerUtil.exportComparePersistence} runs the export.
 */
public class ExportSetting
{
    /**
     * The formats of an export. PDF and PNG paint the pages with their differences, the REPORT formats create a
     * report of the comparison.
     */
    public enum ExportFormat
    {
        /** the pages with their differences as PDF */
        PDF( "pdf", "application/pdf" ),
        /** the first page with its differences as PNG image */
        PNG( "png", "image/png" ),
        /** report as PDF */
        REPORTPDF( "pdf", "application/pdf" ),
        /** report as Word document */
        REPORTDOCX( "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" ),
        /** report as Excel workbook */
        REPORTXLSX( "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" ),
        /** report as OpenDocument text */
        REPORTODT( "odt", "application/vnd.oasis.opendocument.text" ),
        /** report as rich text */
        REPORTRTF( "rtf", "application/rtf" ),
        /** report as CSV */
        REPORTCSV( "csv", "text/csv" ),
        /** report as XML */
        REPORTXML( "xml", "application/xml" );

        private final String format;

        private final String mimeType;

        /**
         * Creates a format.
         *
         * @param format the name of the format for the exporter, also the file extension
         * @param mimeType the content type of the result
         */
        private ExportFormat( String format, String mimeType )
        {
            this.format = format;
            this.mimeType = mimeType;
        }

        /**
         * Returns the name of the format for the exporter, e.g. "pdf".
         *
         * @return the format name
         */
        @Nonnull
        public String getFormat()
        {
            return format;
        }

        /**
         * Returns the content type of the result.
         *
         * @return the mime type
         */
        @Nonnull
        public String getMimeType()
        {
            return mimeType;
        }

        /**
         * Returns the file suffix of the result including the dot, e.g. ".pdf".
         *
         * @return the suffix
         */
        @Nonnull
        public String getFileSuffix()
        {
            return '.' + format;
        }

        /**
         * Returns the report format of a name like "reportpdf" or "pdf". An unknown or missing name gives
         * {@link #REPORTPDF}.
         *
         * @param name the name of the format
         * @return the report format
         */
        @Nonnull
        public static ExportFormat getReportFormat( @Nullable String name )
        {
            if( name != null )
            {
                String key = name.trim().toLowerCase( Locale.ROOT );
                if( !key.startsWith( "report" ) )
                {
                    key = "report" + key;
                }
                for( ExportFormat value : values() )
                {
                    if( value.name().toLowerCase( Locale.ROOT ).equals( key ) )
                    {
                        return value;
                    }
                }
            }
            return REPORTPDF;
        }
    }

    /**
     * The page sizes of a PDF export in pixels at 96 dpi. AUTO takes the size of the compared pages.
     */
    public enum PageFormat
    {
        /** the size of the compared pages */
        AUTO( 0, 0 ),
        /** DIN A4 */
        A4( 794, 1123 ),
        /** DIN A3 */
        A3( 1123, 1587 ),
        /** US letter */
        LETTER( 816, 1056 ),
        /** US legal */
        LEGAL( 816, 1344 );

        private final int width;

        private final int height;

        /**
         * Creates a page format.
         *
         * @param width the width in portrait orientation
         * @param height the height in portrait orientation
         */
        private PageFormat( int width, int height )
        {
            this.width = width;
            this.height = height;
        }

        /**
         * Returns the page format of a name, ignoring the case. An unknown or missing name gives {@link #AUTO}.
         *
         * @param name the name, e.g. "a4"
         * @return the page format
         */
        @Nonnull
        public static PageFormat getValue( @Nullable String name )
        {
            for( PageFormat value : values() )
            {
                if( value.name().equalsIgnoreCase( name == null ? "" : name.trim() ) )
                {
                    return value;
                }
            }
            return AUTO;
        }
    }

    /**
     * The orientation of the pages of a PDF export.
     */
    public enum Orientation
    {
        /** height larger than width */
        PORTRAIT,
        /** width larger than height */
        LANDSCAPE;

        /**
         * Returns the orientation of a name, ignoring the case. An unknown or missing name gives {@link #PORTRAIT}.
         *
         * @param name the name
         * @return the orientation
         */
        @Nonnull
        public static Orientation getValue( @Nullable String name )
        {
            return "landscape".equalsIgnoreCase( name == null ? "" : name.trim() ) ? LANDSCAPE : PORTRAIT;
        }
    }

    /**
     * Which of the compared documents a PDF or PNG export paints.
     */
    public enum ExportPage
    {
        /** both documents side by side */
        BOTH,
        /** only the first document */
        FIRST,
        /** only the second document */
        SECOND;

        /**
         * Returns the documents of a name: "first", "left" or "1" for the first, "second", "right" or "2" for the
         * second document, anything else for both.
         *
         * @param name the name
         * @return the documents to paint
         */
        @Nonnull
        public static ExportPage getValue( @Nullable String name )
        {
            String key = name == null ? "" : name.trim().toLowerCase( Locale.ROOT );
            switch( key )
            {
                case "first":
                case "left":
                case "1":
                    return FIRST;
                case "second":
                case "right":
                case "2":
                    return SECOND;
                default:
                    return BOTH;
            }
        }
    }

    private ExportFormat exportFormat = ExportFormat.PDF;

    private PageFormat pageFormat = PageFormat.A4;

    private Orientation orientation = Orientation.PORTRAIT;

    private ExportPage exportPage = ExportPage.BOTH;

    private int paperWidth;

    private int paperHeight;

    private int startPage = -1;

    private int endPage = -1;

    private String ownerPass;

    private boolean replaceSystemFonts;

    private boolean reportDetailed;

    private boolean reportAppendSetting;

    /**
     * Returns the format of the export.
     *
     * @return the format
     */
    @Nonnull
    public ExportFormat getExportFormat()
    {
        return exportFormat;
    }

    /**
     * Sets the format of the export.
     *
     * @param exportFormat the format
     */
    public void setExportFormat( @Nonnull ExportFormat exportFormat )
    {
        this.exportFormat = exportFormat;
    }

    /**
     * Returns the page format of a PDF export.
     *
     * @return the page format
     */
    @Nonnull
    public PageFormat getPageFormat()
    {
        return pageFormat;
    }

    /**
     * Sets the page format of a PDF export.
     *
     * @param pageFormat the page format
     */
    public void setPageFormat( @Nonnull PageFormat pageFormat )
    {
        this.pageFormat = pageFormat;
    }

    /**
     * Returns the orientation of the pages.
     *
     * @return the orientation
     */
    @Nonnull
    public Orientation getOrientation()
    {
        return orientation;
    }

    /**
     * Sets the orientation of the pages.
     *
     * @param orientation the orientation
     */
    public void setOrientation( @Nonnull Orientation orientation )
    {
        this.orientation = orientation;
    }

    /**
     * Returns which documents are painted.
     *
     * @return the documents
     */
    @Nonnull
    public ExportPage getExportPage()
    {
        return exportPage;
    }

    /**
     * Sets which documents are painted.
     *
     * @param exportPage the documents
     */
    public void setExportPage( @Nonnull ExportPage exportPage )
    {
        this.exportPage = exportPage;
    }

    /**
     * Returns the page width: the width of an explicit paper size, else the width of the page format in its
     * orientation; 0 for {@link PageFormat#AUTO}.
     *
     * @return the width in pixels at 96 dpi
     */
    public int getPageWidth()
    {
        if( paperWidth > 0 && paperHeight > 0 )
        {
            return paperWidth;
        }
        return orientation == Orientation.LANDSCAPE ? pageFormat.height : pageFormat.width;
    }

    /**
     * Returns the page height: the height of an explicit paper size, else the height of the page format in its
     * orientation; 0 for {@link PageFormat#AUTO}.
     *
     * @return the height in pixels at 96 dpi
     */
    public int getPageHeight()
    {
        if( paperWidth > 0 && paperHeight > 0 )
        {
            return paperHeight;
        }
        return orientation == Orientation.LANDSCAPE ? pageFormat.width : pageFormat.height;
    }

    /**
     * Sets an explicit paper width.
     *
     * @param paperWidth the width in pixels at 96 dpi
     */
    public void setPaperWidth( int paperWidth )
    {
        this.paperWidth = paperWidth;
    }

    /**
     * Sets an explicit paper height.
     *
     * @param paperHeight the height in pixels at 96 dpi
     */
    public void setPaperHeight( int paperHeight )
    {
        this.paperHeight = paperHeight;
    }

    /**
     * Returns the first page to export, 0 based; -1 for all pages.
     *
     * @return the first page
     */
    public int getStartPage()
    {
        return startPage;
    }

    /**
     * Sets the first page to export.
     *
     * @param startPage the first page, 0 based
     */
    public void setStartPage( int startPage )
    {
        this.startPage = startPage;
    }

    /**
     * Returns the last page to export, 0 based; -1 for all pages.
     *
     * @return the last page
     */
    public int getEndPage()
    {
        return endPage;
    }

    /**
     * Sets the last page to export.
     *
     * @param endPage the last page, 0 based
     */
    public void setEndPage( int endPage )
    {
        this.endPage = endPage;
    }

    /**
     * Returns the password that protects a PDF result.
     *
     * @return the password or null
     */
    @Nullable
    public String getOwnerPass()
    {
        return ownerPass;
    }

    /**
     * Sets the password that protects a PDF result.
     *
     * @param ownerPass the password or null for none
     */
    public void setOwnerPass( @Nullable String ownerPass )
    {
        this.ownerPass = ownerPass;
    }

    /**
     * Returns whether the fonts of the system are embedded in a PDF result.
     *
     * @return true to embed them
     */
    public boolean isReplaceSystemFonts()
    {
        return replaceSystemFonts;
    }

    /**
     * Sets whether the fonts of the system are embedded in a PDF result.
     *
     * @param replaceSystemFonts true to embed them
     */
    public void setReplaceSystemFonts( boolean replaceSystemFonts )
    {
        this.replaceSystemFonts = replaceSystemFonts;
    }

    /**
     * Returns whether a report lists the differences.
     *
     * @return true for a detailed report
     */
    public boolean isReportDetailed()
    {
        return reportDetailed;
    }

    /**
     * Sets whether a report lists the differences.
     *
     * @param reportDetailed true for a detailed report
     */
    public void setReportDetailed( boolean reportDetailed )
    {
        this.reportDetailed = reportDetailed;
    }

    /**
     * Returns whether a report gets a page with the settings of the profile.
     *
     * @return true to append the settings
     */
    public boolean isReportAppendSetting()
    {
        return reportAppendSetting;
    }

    /**
     * Sets whether a report gets a page with the settings of the profile.
     *
     * @param reportAppendSetting true to append the settings
     */
    public void setReportAppendSetting( boolean reportAppendSetting )
    {
        this.reportAppendSetting = reportAppendSetting;
    }
}
