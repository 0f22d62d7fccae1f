package com.inet.report;

import com.inet.report.list.IntMap;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**
 * This class represents all the general properties of the report in a report file.
 */
public class ReportProperties implements Serializable {

    /**
     * The database settings.
     */
    final DatabaseTables tables;

    /**
     * Used to support some methods.
     */
    Engine engine;

    /**
     * active: the report is not rendered if there are no records; disabled: otherwise
     */
    private boolean suppressIfNoRows = false;

    /**
     * The SELECT DISTINCT parameter.
     */
    private boolean distinct = false;

    /**
     * The convert null values to default parameter.
     */
    private boolean convertNullValuesToDefault = false;

    /**
     * The RowBufferSize of record buffering.
     */
    private int rowBufferSize = 0;

    /** The report will ignore the defined database sorting. */
    private boolean ignoreSorting = false;

    /** The report will ignore the defined database filtering. */
    private boolean ignoreFiltering = false;

    /**
     * <p>
     * indicates that formatting in the details part of the report occurs in multiple columns when set
     */
    boolean formatWithMultipleColumns;

    /**
     * This starts empty rather than null, so it is written unless set to null.
     */
    String labelName = "";

    /**
     * This starts empty rather than null, so it is written unless set to null.
     */
    String labelFormat = "";

    /**
     * The width of the page/report in mailing label format.
     */
    int labelWidth;

    /**
     * The Height of the page/report in mailing label format.
     */
    int labelHeight;

    /**
     * The horizontal distance between two labels in the report in mailing label format.
     */
    int horizontal;

    /**
     * The vertical distance between two labels in the report in mailing label format.
     */
    int vertical;

    /**
     * <p>
     * labels can be written from left to right and then row to row (value = true) or thru column to column (value =
     * false).
     */
    boolean acrossThenDown = false;

    /**
     * <p>
     * active: (first)Group -> (second)Group -> detail records : <page> disabled: (first)Group -> detail records ->
     * (second)Group : <page>
     */
    boolean formatGroupsWithMultipleColumn;

    /**
     * if set, the PageFooter is hidden inside the ReportHeader.
     */
    boolean hidePageFooterInsideReportHeader;

    /**
     * if set, the formPrint is set.
     */
    private boolean formPrint;

    /**
     * Controls if the printing should be enabled for the report.
     */
    private boolean printingEnabled = true;

    /**
     * The enabled formats.
     */
    private String[] enabledFormats;

    /**
     * Controls if the clipboard should be enabled for the report.
     */
    private boolean clipboardEnabled = true;

    /**
     * Controls if the export should be enabled for the report.
     */
    private boolean exportEnabled = true;

    /**
     * Controls if the group panel (tree) should be visible in the web
     */
    private boolean groupTreeVisible = true;

    // keys of the stored property names
    private static final int KEY_MAJOR_VERSION = 227;
    /**
     * These values are the storage keys used in report files. Changing one breaks reading of
     * existing files, and every key must stay unique.
     */
    private static final int KEY_MINOR_VERSION = 228;
    private static final int KEY_MAJOR_VERSIONXML = 229;
    private static final int KEY_MINOR_VERSIONXML = 230;
    private static final int KEY_PAGE_WIDTH = 231;
    private static final int KEY_PAGE_HEIGHT = 232;
    /**
     * The orientation and sorting/filtering keys sit outside the 227..259 block, so new keys must
     * be checked against all of them.
     */
    private static final int KEY_PAGE_ORIENTATION = 102223;
    private static final int KEY_PAGE_MARGIN_LEFT = 233;
    private static final int KEY_PAGE_MARGIN_RIGHT = 234;
    private static final int KEY_PAGE_MARGIN_TOP = 235;
    private static final int KEY_PAGE_MARGIN_BOTTOM = 236;
    private static final int KEY_FORMAT_WITH_MULTIPLE_COLUMNS = 237;
    private static final int KEY_FORMAT_GROUPS_WITH_MULTIPLE_COLUMN = 2600;
    private static final int KEY_LABEL_NAME = 238;
    private static final int KEY_LABEL_FORMAT = 239;
    private static final int KEY_LABEL_WIDTH = 240;
    private static final int KEY_LABEL_HEIGHT = 241;
    private static final int KEY_LABEL_DISTANCE_VERTICAL = 242;
    private static final int KEY_LABEL_DISTANCE_HORIZONTAL = 243;
    private static final int KEY_ACROSS_THEN_DOWN = 244;
    private static final int KEY_REPORT_TITLE = 245;
    private static final int KEY_AUTHOR = 246;
    private static final int KEY_KEYWORDS = 247;
    private static final int KEY_SUBJECT = 248;
    private static final int KEY_TEMPLATE = 249;
    private static final int KEY_COMMENTS = 250;
    private static final int KEY_LAST_SAVED = 251;
    private static final int KEY_CREATED = 252;
    private static final int KEY_CONVERT_DATE_TIME = 253;
    private static final int KEY_DISTINCT = 254;
    private static final int KEY_IGNORE_SORTING = 2541;
    private static final int KEY_IGNORE_FILTERING = 2542;
    /**
     * The row buffer key is the one name that does not follow the upper-case pattern. It is used
     * as spelled here.
     */
    private static final int KEY_RowBufferSIZE = 255;
    private static final int KEY_DATASOURCE = 258;
    private static final int KEY_DATASOURCEDLL = 259;
    private static final int KEY_SUPPRESS_IF_NO_ROWS = 2601;
    private static final int KEY_CONVERT_NULL_VALUES_TO_DEFAULT = 2602;
    private static final int KEY_HIDE_PAGEFOOTER_INSIDE_REPORTHEADER = 2603;
    private static final int KEY_FORM_PRINT = 2604;
    private static final int KEY_ENABLED_FORMATS = 2605;
    private static final int KEY_PRINTING_ENABLED = 2606;
    private static final int KEY_CLIPBOARD_ENABLED = 2607;
    private static final int KEY_EXPORT_ENABLED = 2608;
    /**
     * The highest key in the 2600 series is this one, so a new property should take a value not
     * yet used above it.
     */
    private static final int KEY_GROUP_TREE_VISIBLE = 2609;

    /**
     * DEFAULT_PAPER_ORIENTATION value.
     */
    public static final int DEFAULT_PAPER_ORIENTATION = 0;

    /**
     * portrait page format property.
     */
    public static final int PORTRAIT = 1;

    /**
     * landscape page format property.
     */
    public static final int LANDSCAPE = 2;

    /**
     * DEFAULT_PAPERSIZE value.
     */
    public static final int DEFAULT_PAPERSIZE = 0;

    /**
     * PAPER_LETTER value.
     */
    public static final int PAPER_LETTER = 1;

    /**
     * PAPER_LETTER_SMALL value.
     */
    public static final int PAPER_LETTER_SMALL = 2;

    /**
     * TABLOID value.
     */
    public static final int PATER_TABLOID = 3;

    /**
     * LEDGER value.
     */
    public static final int PAPER_LEDGER = 4;

    /**
     * LEGAL value.
     */
    public static final int PAPER_LEGAL = 5;

    /**
     * STATEMENT value.
     */
    public static final int PAPER_STATEMENT = 6;

    /**
     * EXECUTIVE value.
     */
    public static final int PAPER_EXECUTIVE = 7;

    /**
     * A3 value.
     */
    public static final int PAPER_A3 = 8;

    /**
     * A4 value.
     */
    public static final int PAPER_A4 = 9;

    /**
     * A4 SMALL value.
     */
    public static final int PAPER_A4_SMALL = 10;

    /**
     * A5 value.
     */
    public static final int PAPER_A5 = 11;

    /**
     * B4 value.
     */
    public static final int PAPER_B4 = 12;

    /**
     * B5 value.
     */
    public static final int PAPER_B5 = 13;

    /**
     * FOLIO value.
     */
    public static final int PAPER_FOLIO = 14;

    /**
     * QUATRO value.
     */
    public static final int PAPER_QUATRO = 15;

    /**
     * 10x14 value.
     */
    public static final int PAPER_10_X_14 = 16;

    /**
     * 11x17 value.
     */
    public static final int PAPER_11_X_17 = 17;

    /**
     * NOTE value.
     */
    public static final int PAPER_NOTE = 18;

    /**
     * ENVELOPE 9 value.
     */
    public static final int PAPER_ENVELOPE_9 = 19;

    /**
     * ENVELOPE 10 value.
     */
    public static final int PAPER_ENVELOPE_10 = 20;

    /**
     * ENVELOPE 11 value.
     */
    public static final int PAPER_ENVELOPE_11 = 21;

    /**
     * ENVELOPE 12 value.
     */
    public static final int PAPER_ENVELOPE_12 = 22;

    /**
     * ENVELOPE 14 value.
     */
    public static final int PAPER_ENVELOPE_14 = 23;

    /**
     * C size sheet.
     */
    public static final int PAPER_C_SHEET = 24;

    /**
     * D size sheet.
     */
    public static final int PAPER_D_SHEET = 25;

    /**
     * E size sheet.
     */
    public static final int PAPER_E_SHEET = 26;

    /**
     * Envelope DL size.
     */
    public static final int PAPER_ENVELOPE_DL = 27;

    /**
     * Envelope C5 size.
     */
    public static final int PAPER_ENVELOPE_C5 = 28;

    /**
     * Envelope C3 size.
     */
    public static final int PAPER_ENVELOPE_C3 = 29;

    /**
     * Envelope C4 size.
     */
    public static final int PAPER_ENVELOPE_C4 = 30;

    /**
     * Envelope C6 size.
     */
    public static final int PAPER_ENVELOPE_C6 = 31;

    /**
     * Envelope C65 size.
     */
    public static final int PAPER_ENVELOPE_C65 = 32;

    /**
     * Envelope B4 size.
     */
    public static final int PAPER_ENVELOPE_B4 = 33;

    /**
     * Envelope B5 size.
     */
    public static final int PAPER_ENVELOPE_B5 = 34;

    /**
     * Envelope B6 size.
     */
    public static final int PAPER_ENVELOPE_B6 = 35;

    /**
     * Envelope italy size.
     */
    public static final int PAPER_ENVELOPE_ITALY = 36;

    /**
     * Envelope monarch size.
     */
    public static final int PAPER_ENVELOPE_MONARCH = 37;

    /**
     * Envelope personal size.
     */
    public static final int PAPER_ENVELOPE_PERSONAL = 38;

    /**
     * Fanfold US size.
     */
    public static final int PAPER_FANFOLD_US = 39;

    /**
     * Fanfold STD german size.
     */
    public static final int PAPER_FANFOLD_STD_GERMAN = 40;

    /**
     * Fanfold LEGAL german size.
     */
    public static final int PAPER_FANFOLD_LEGAL_GERMAN = 41;

    /**
     * b4 ISO size.
     */
    public static final int PAPER_B4_ISO = 42;

    /**
     * Japanese postcard size.
     */
    public static final int PAPER_JAPANESE_POSTCARD = 43;

    /**
     * 9x11 size.
     */
    public static final int PAPER_9_X_11 = 44;

    /**
     * 10x11 size.
     */
    public static final int PAPER_10_X_11 = 45;

    /**
     * 15x11 size.
     */
    public static final int PAPER_15_X_11 = 46;

    /**
     * A2 size.
     */
    public static final int PAPER_A2 = 66;

    /**
     * USERDEFINED_PAPER value.
     */
    public static final int USERDEFINED_PAPER = 0x100;

    /**
     * The page sizes as pairs of width and height in twips, the pair at index (paper size - 1).
     */
    public static final int pageSizes[] =
    {
        12240, 15840, 12240, 15840, 15840, 24480, 24480, 15840, 12240, 20160, 7920,
        12240, 10440, 15120, 16839, 23814, 11907, 16839, 11907, 16839, 8391, 11907, 14571, 20638, 10319, 14571,
        12240, 18720, 12190, 15592, 14400, 20160, 15840, 24480, 12240, 15840, 5580, 12780, 5940, 13680, 6480, 14940,
        6840, 15840, 7200, 16560, 24480, 31680, 31680, 48960, 48960, 63360, 6237, 12474, 9185, 12984, 18370, 25968,
        12984, 18370, 6463, 9185, 6463, 12984, 14175, 20015, 9979, 14175, 9979, 7087, 6237, 13041, 5580, 10800,
        5220, 9360, 21420, 15840, 12240, 17280, 12240, 18720, 23814, 33679, 5670, 8391, 12960, 15840, 14400, 15840,
        21600, 15840, 12474, 12474, 12240, 15840, 12240, 15840, 13680, 17280, 13680, 21600, 16833, 25920, 13348,
        16833, 12240, 15840, 11907, 16839, 13680, 17280, 12870, 20185, 17293, 27612, 12240, 18273, 11907, 18711,
        8391, 11907, 10319, 14571, 18257, 25231, 9865, 13324, 11396, 15649, 23814, 33679, 16839, 23814, 18257,
        25231, 11340, 8391, 5953, 8391, 12240, 15840, 12240, 15840, 12240, 15840, 12240, 15840, 15840, 12240, 23814,
        16839, 16839, 11907, 11907, 8391, 1927, 14571, 14571, 10319, 8391, 567, 8391, 11340, 8391, 5953, 12240,
        15840, 12240, 15840, 12240, 15840, 12240, 15840, 7257, 10319, 10319, 7257, 17280, 15840, 12240, 15840,
        12240, 15840, 8278, 12190, 5499, 8561, 5499, 8561, 5783, 9355, 5783, 9979, 7087, 9979, 6237, 11793, 6237,
        12474, 6804, 13041, 9072, 13041, 6804, 17520, 12984, 18370, 18370, 25968, 12240, 15840, 12240, 15840, 12240,
        15840, 9355, 5783, 9979, 5783, 9979, 7087, 11793, 6237, 12474, 6237, 13041, 6804, 13041, 9072, 17520, 6804,
        18370, 12984, 25968, 18370
    };

    /**
     * Create a default object to represent the paper size, orientation, width, height and margins of a report page.
     *
     */
    ReportProperties( DatabaseTables tables, Engine engine )
    {
        // Both references are stored as given. Page size and margin values are not held here but
        // read from and written to engine.reportState, so the engine must be set before any page
        // method is called.
        this.tables = tables;
        this.engine = engine;
    }

    /**
     * Gets if the record set should suppressed if no records are there.
     *
     * @return true if no rows suppressed.
     */
    public boolean isSuppressIfNoRows()
    {
        // This flag is persisted as "suppress if no rows". The default is false.
        return suppressIfNoRows;
    }

    /**
     * Sets if the record set should suppressed if no records are there.
     * @param suppressIfNoRows true if no rows suppressed otherwise false.
     */
    public void setSuppressIfNoRows( boolean suppressIfNoRows )
    {
        this.suppressIfNoRows = suppressIfNoRows;
    }

    /**
     * Method to set the distinct parameter.
     *
     * @param distinct The distinct to set.
     */
    public void setDistinct( boolean distinct )
    {
        this.distinct = distinct;
    }

    /**
     * Method to get the distinct parameter.
     *
     * @return Returns the distinct.
     */
    public boolean getDistinct()
    {
        // This is the same value as isDistinct.
        return isDistinct();
    }

    /**
     * This returns the SELECT DISTINCT flag, which is false unless set or loaded.
     */
    public boolean isDistinct()
    {
        return distinct;
    }

    /**
     * Returns whether NULL values are converted to a default value of their type.
     *
     * @return the convertNullValuesToDefault
     */
    public boolean isConvertNullValuesToDefault()
    {
        // This flag is persisted as "convert null values to default". The default is false.
        return convertNullValuesToDefault;
    }

    /**
     * Sets if NULL values should return default values for there according typ.
     *
     * @param convertNullValuesToDefault The convertNullValuesToDefault to set.
     */
    public void setConvertNullValuesToDefault( boolean convertNullValuesToDefault )
    {
        this.convertNullValuesToDefault = convertNullValuesToDefault;
    }

    /**
     * The size of the buffer for the row data.
     *
     * @param rowBufferSize the rowBufferSize to set
     */
    public void setRowBufferSize( int rowBufferSize )
    {
        // No range check is made. Zero means writeProperties omits the setting.
        this.rowBufferSize = rowBufferSize;
    }

    /**
     * The size of the buffer for the row data.
     *
     * @return the rowBufferSize
     */
    public int getRowBufferSize()
    {
        // This returns 0 when no buffer size was set or loaded.
        return rowBufferSize;
    }

    /**
     * Test if the current tables of the report can be used with a buffered row source.
     *
     * @return true if a buffered row source can be used with the current setup of the report.
     */
    public boolean isValidForRowBuffer()
    {
        // This depends only on the current tables, so the answer can change as tables are added or
        // removed.
        return BufferRowSourceFactory.isTablesBufferRowSourceUsable( tables );
    }

    /**
     * Set the paper orient and size of the report.
     *
     * @param paperOrient the paper orient you wish to perform the print job
     * @param paperSize the paper size you wish to perform the print job
     * @exception ReportException if an error occurs
     */
    public void setPaperOrient( int paperOrient, int paperSize ) throws ReportException
    {
        // Accepted sizes are USERDEFINED_PAPER or 0 through PAPER_15_X_11 (46). Codes above 46,
        // such as PAPER_A2 (66), are rejected here even though setPaperSize itself can handle
        // table indexes up to pageSizes.length / 2.
        if( (paperSize != USERDEFINED_PAPER) && !(paperSize >= DEFAULT_PAPERSIZE && paperSize <= PAPER_15_X_11) )
        {
            throw ExceptionFactory.invalidPropertyException( engine, "paperSize", paperSize );
        }
        // The size code is stored before setPaperSize runs. For USERDEFINED_PAPER, setPaperSize
        // does not overwrite it, so this line is what records the user-defined state.
        engine.reportState.paperSize = paperSize;
        setPaperSize( paperOrient, paperSize );
    }

    /**
     * Get the paper orient of this report.
     *
     * @return the paperOrient
     */
    public int getPaperOrient()
    {
        // This may be a value other than PORTRAIT or LANDSCAPE, because setPaperSize and
        // applyProperty store it unchecked.
        return engine.reportState.paperOrientation;
    }

    /**
     * Get the page width of the report in twips.
     *
     * @return the page width in twips.
     */
    public int getPageWidth()
    {
        // The page width is the full paper width, including the margins.
        return getPaperWidth();
    }

    /**
     * Set the page width of the report in twips.
     *
     * @param pageWidth the pageWidth to set
     * @exception ReportException if an error occurs
     */
    public void setPageWidth( int pageWidth ) throws ReportException
    {
        // The same validation and section resizing as setPaperWidth applies.
        setPaperWidth( pageWidth );
    }

    /**
     * Get the paper height in twips.
     *
     * @return the paperHeight
     */
    public int getPaperHeight()
    {
        // This reads the shared report state, so it reflects any landscape swap.
        return engine.reportState.paperHeight;
    }

    /**
     * Set the paper height of the report in twips.
     *
     * @param paperHeight The paper height in twips.
     */
    public void setPaperHeight( int paperHeight )
    {
        // The height is checked for being non-negative before it is compared with the margins.
        if( paperHeight < 0 )
            throw ExceptionFactory.negativeParamException( engine, "height", paperHeight );
        // The height must hold both vertical margins. For example, margins of 1440 and 1440
        // require at least 2880 twips. The reported value is the shortfall as a negative number.
        if( paperHeight < engine.reportState.marginTop + engine.reportState.marginBottom )
        {
            throw ExceptionFactory.negativeParamException( engine,
                "page height is lesser than margin top and margin bottom",
                paperHeight - engine.reportState.marginTop - engine.reportState.marginBottom );
        }
        engine.reportState.paperHeight = paperHeight;
    }

    /**
     * Get the paper width of the report in twips.
     *
     * @return the paperWidth
     */
    public int getPaperWidth()
    {
        // This includes the margins and reflects any landscape swap.
        return engine.reportState.paperWidth;
    }

    /**
     * Set the paper width (in twips) of the report. The margins are in the width.
     *
     * @param paperWidth the paperWidth to set
     * @exception ReportException if an error occurs
     */
    public void setPaperWidth( int paperWidth ) throws ReportException
    {
        // The width is checked for being non-negative before the margins are applied.
        if( paperWidth < 0 )
            throw ExceptionFactory.negativeParamException( engine, "width", paperWidth );
        // The printable width is the paper width minus both margins. It is applied to every
        // section before paperWidth is stored, so a width smaller than the margins throws and
        // leaves paperWidth unchanged.
        applyPageWidth( paperWidth - engine.reportState.marginLeft - engine.reportState.marginRight );
        engine.reportState.paperWidth = paperWidth;
    }

    /**
     * Correct the section width's to fit the page width.
     *
     * @param pageWidth the page width in twips
     * @exception ReportException if an error occurs
     */
    final void applyPageWidth( final int pageWidth ) throws ReportException
    {
        // A negative printable width means the margins exceed the page. This is reported with the
        // negative value itself.
        if( pageWidth < 0 )
            throw ExceptionFactory.negativeParamException( engine, "page width lesser than margins", pageWidth );
        Vector sections = engine.getSections();
        // With no sections yet, for example during loading, only the validation takes place.
        if( sections != null )
        {
            for( int i = 0; i < sections.size(); i++ )
            {
                Section section = (Section)sections.elementAt( i );
                // Every section gets the same width, the printable page width. Any earlier
                // per-section width is overwritten.
                section.width = pageWidth;
            }
        }
    }

    /**
     * Get report paper format.
     *
     * @return one of the PAPER_ constants or USERDEFINED_PAPER
     */
    public int getPaperFormat()
    {
        int i, index;
        // When a standard size is stored, it is returned directly without comparing it against the
        // current dimensions.
        if( engine.reportState.paperSize != USERDEFINED_PAPER )
        {
            return engine.reportState.paperSize;
        }
        // Table codes are 1-based, so index starts at 1 and advances once per width/height pair.
        index = 1;
        for( i = 0; i < pageSizes.length; i += 2 )
        {
            // Both the portrait and the landscape form of each pair match. For example, a page of
            // 15840 x 12240 twips is reported as PAPER_LETTER (1).
            if( pageSizes[i] == engine.reportState.paperWidth && pageSizes[i + 1] == engine.reportState.paperHeight )
                return index;
            if( pageSizes[i] == engine.reportState.paperHeight && pageSizes[i + 1] == engine.reportState.paperWidth )
                return index;
            index++ ;
        }
        // USERDEFINED_PAPER is returned only when no pair in the table matches the current
        // dimensions in either orientation.
        return USERDEFINED_PAPER;
    }

    /**
     * Find the best page format index for this width and height.
     *
     * @param paperWidth the width of the page.
     * @param paperHeight the height of the page.
     * @param landscape true if the page is landscape, false if it is portrait.
     * @return the page format index.
     */
    static int findPaperSizeIndex( int paperWidth, int paperHeight, boolean landscape )
    {
        // Zero or negative sizes are rejected with an IllegalArgumentException rather than a
        // ReportException.
        if( paperWidth <= 0 || paperHeight <= 0 )
            throw new IllegalArgumentException( "args must be positive values" );
        // Landscape input is turned back to portrait, because the table holds portrait pairs only.
        if( landscape )
        {
            int t = paperWidth;
            paperWidth = paperHeight;
            paperHeight = t;
        }
        // If no entry is closer than the origin distance below, PAPER_A4 is returned.
        int index = PAPER_A4;
        // The starting minimum is the squared distance from the point (0, 0), so any table entry
        // closer than that replaces the default. The products are computed in int and can overflow
        // for sides above about 32767 twips.
        double dist, minDist = paperWidth * paperWidth + paperHeight * paperHeight;
        float ww, hh;
        for( int i = 0; i < pageSizes.length; i += 2 )
        {
            // An exact portrait match stops the search at once. The result is the pair position /
            // 2 + 1, so pair 0 gives code 1.
            if( paperWidth == pageSizes[i + 0] && paperHeight == pageSizes[i + 1] )
            {
                index = (i / 2) + 1;
                break;
            }
            ww = paperWidth - pageSizes[i + 0];
            hh = paperHeight - pageSizes[i + 1];
            // This is the squared Euclidean distance in twips, compared without a square root. On
            // ties, the earlier table entry wins because the comparison is strict.
            dist = ww * ww + hh * hh;
            if( dist < minDist )
            {
                minDist = dist;
                index = (i / 2) + 1;
            }
        }
        return index;
    }

    /**
     * Get the width of the label.
     *
     * @return the labelWidth
     */
    public int getLabelWidth()
    {
        return labelWidth;
    }

    /**
     * Set the width of the label to print in report paper format.
     *
     * @param labelWidth the label width in twips
     */
    public void setLabelWidth( int labelWidth )
    {
        // Zero is allowed, and only negative widths are rejected.
        if( labelWidth < 0 )
            throw ExceptionFactory.negativeParamException( engine, "labelWidth", labelWidth );
        this.labelWidth = labelWidth;
    }

    /**
     * Get the height of the label.
     *
     * @return the labelHeight
     */
    public int getLabelHeight()
    {
        return labelHeight;
    }

    /**
     * Set the height of the label to print in report paper format.
     *
     * @param labelHeight the label height in twips.
     */
    public void setLabelHeight( int labelHeight )
    {
        // Zero is allowed, and only negative heights are rejected.
        if( labelHeight < 0 )
            throw ExceptionFactory.negativeParamException( engine, "labelHeight", labelHeight );
        this.labelHeight = labelHeight;
    }

    /**
     * Get the horizontal distance between two labels.
     *
     * @return the horizontal distance in twips.
     */
    public int getHorizontal()
    {
        return horizontal;
    }

    /**
     * The horizontal distance between two labels in the report in mailing label format.
     *
     * @param horizontal the horizontal to set
     */
    public void setHorizontal( int horizontal )
    {
        // Zero is allowed, and only negative distances are rejected.
        if( horizontal < 0 )
            throw ExceptionFactory.negativeParamException( engine, "horizontal", horizontal );
        this.horizontal = horizontal;
    }

    /**
     * Get the vertical distance between two labels.
     *
     * @return the vertical distance in twips.
     */
    public int getVertical()
    {
        return vertical;
    }

    /**
     * Set the vertical distance between two labels.
     *
     * @param vertical the vertical to set
     */
    public void setVertical( int vertical )
    {
        // Zero is allowed, and only negative distances are rejected.
        if( vertical < 0 )
            throw ExceptionFactory.negativeParamException( engine, "vertical", vertical );
        this.vertical = vertical;
    }

    /**
     * Set the label name.
     *
     * @param labelName the label name.
     */
    public void setLabelName( String labelName )
    {
        // Null is accepted, and writeProperties then omits the entry.
        this.labelName = labelName;
    }

    /**
     * Set the label format.
     *
     * @param labelFormat the label format.
     */
    public void setLabelFormat( String labelFormat )
    {
        // Null is accepted, and writeProperties then omits the entry.
        this.labelFormat = labelFormat;
    }

    /**
     * Gets the label name.
     *
     * @return the label name.
     */
    public String getLabelName()
    {
        return labelName;
    }

    /**
     * Gets the label format.
     *
     * @return the label format.
     */
    public String getLabelFormat()
    {
        return labelFormat;
    }

    /**
     * Gets the acrossThenDown.
     *
     * @return the acrossThenDown
     */
    public boolean getAcrossThenDown()
    {
        // This is the same value as isAcrossThenDown.
        return isAcrossThenDown();
    }

    /**
     * true means across then down, and false means column by column. The default is false.
     */
    public boolean isAcrossThenDown()
    {
        return acrossThenDown;
    }

    /**
     * <p>
     * labels can be written from left to right and then row to row (value = true) or thru column to column (value =
     * false)
     * 
     * @param acrossThenDown the acrossThenDown to set
     */
    public void setAcrossThenDown( boolean acrossThenDown )
    {
        this.acrossThenDown = acrossThenDown;
    }

    /**
     * Gets the formatGroupsWithMultipleColumn
     *
     * @return the formatGroupsWithMultipleColumn
     */
    public boolean getFormatGroupsWithMultipleColumn()
    {
        // This is the same value as isFormatGroupsWithMultipleColumn.
        return isFormatGroupsWithMultipleColumn();
    }

    /**
     * The default is false until it is set or loaded.
     */
    public boolean isFormatGroupsWithMultipleColumn()
    {
        return formatGroupsWithMultipleColumn;
    }

    /**
     * <p>
     * active: (first)Group -> (second)Group -> detail records : <page> disabled: (first)Group -> detail records ->
     * (second)Group : <page>
     * 
     * @param formatGroupsWithMultipleColumn the formatGroupsWithMultipleColumn to set
     */
    public void setFormatGroupsWithMultipleColumn( boolean formatGroupsWithMultipleColumn )
    {
        this.formatGroupsWithMultipleColumn = formatGroupsWithMultipleColumn;
    }

    /**
     * set the top margin of the page in twips.
     *
     * @param topMargin top margin of the page in twips. Margin must not be negative and the top and bottom margins
     * must not exceed the page height.
     */
    public void setMarginTop( int topMargin )
    {
        // Negative margins are rejected before the height check.
        if( topMargin < 0 )
            throw ExceptionFactory.negativeParamException( engine, "margin", topMargin );
        // The new top margin plus the current bottom margin must fit in the paper height.
        // Otherwise nothing is changed.
        if( engine.reportState.paperHeight < topMargin + engine.reportState.marginBottom )
        {
            throw ExceptionFactory.negativeParamException( engine,
                "page height is lesser than margin top and margin bottom",
                engine.reportState.paperHeight - topMargin - engine.reportState.marginBottom );
        }
        engine.reportState.marginTop = topMargin;
    }

    /**
     * Get the top margin of the page in twips.
     *
     * @return the marginTop
     */
    public int getMarginTop()
    {
        // This is the value last accepted by setMarginTop or loaded from a file.
        return engine.reportState.marginTop;
    }

    /**
     * set the bottom margin of the page in twips.
     *
     * @param bottomMargin margin bottom of the page in twips. Margin must not be negative and the top and bottom
     * margins must not exceed the page height.
     */
    public void setMarginBottom( int bottomMargin )
    {
        // Negative margins are rejected before the height check.
        if( bottomMargin < 0 )
            throw ExceptionFactory.negativeParamException( engine, "margin", bottomMargin );
        // The new bottom margin plus the current top margin must fit in the paper height.
        // Otherwise nothing is changed.
        if( engine.reportState.paperHeight < bottomMargin + engine.reportState.marginTop )
        {
            throw ExceptionFactory.negativeParamException( engine,
                "page height lesser than margin top and margin bottom",
                engine.reportState.paperHeight - bottomMargin - engine.reportState.marginTop );
        }
        engine.reportState.marginBottom = bottomMargin;
    }

    /**
     * Get the bottom margin of the page in twips.
     *
     * @return the marginBottom
     */
    public int getMarginBottom()
    {
        // This is the value last accepted by setMarginBottom or loaded from a file.
        return engine.reportState.marginBottom;
    }

    /**
     * set the left margin of the page in twips.
     *
     * @param marginLeft margin left of the page in twips. Margin must not be negative and the left and right margins
     * must not exceed the page width.
     * @exception ReportException if an error occurs
     */
    public void setMarginLeft( int marginLeft ) throws ReportException
    {
        // Negative margins are rejected before any section is touched.
        if( marginLeft < 0 )
            throw ExceptionFactory.negativeParamException( engine, "margin", marginLeft );
        // Sections are resized first. If the margins exceed the paper width, applyPageWidth throws
        // and marginLeft keeps its old value.
        applyPageWidth( engine.reportState.paperWidth - marginLeft - engine.reportState.marginRight );
        engine.reportState.marginLeft = marginLeft;
    }

    /**
     * Get the left margin of the page in twips.
     *
     * @return the marginLeft
     */
    public int getMarginLeft()
    {
        // This is the value last accepted by setMarginLeft or loaded from a file.
        return engine.reportState.marginLeft;
    }

    /**
     * <p>
     * sets right margin of the page in twips. This will change the width of all sections to the remaining page width.
     * 
     * @param marginRight margin right of the page in twips. Margin must not be negative and the left and right margins
     * must not exceed the page width.
     * @exception ReportException if an error occurs
     */
    public void setMarginRight( int marginRight ) throws ReportException
    {
        // Negative margins are rejected before any section is touched.
        if( marginRight < 0 )
            throw ExceptionFactory.negativeParamException( engine, "margin", marginRight );
        // The right margin follows the same order as the left margin: validate and resize the
        // sections, then store the margin.
        applyPageWidth( engine.reportState.paperWidth - marginRight - engine.reportState.marginLeft );
        engine.reportState.marginRight = marginRight;
    }

    /**
     * Get the right margin of the page in twips.
     *
     * @return the marginRight
     */
    public int getMarginRight()
    {
        // This is the value last accepted by setMarginRight or loaded from a file.
        return engine.reportState.marginRight;
    }

    /**
     * <p>
     * indicates that formatting in the details part of the report occurs in multiple columns when set
     *
     * @return value is true if format with multiple columns
     */
    public boolean isFormatWithMultipleColumns()
    {
        return formatWithMultipleColumns;
    }

    /**
     * <p>
     * indicates that formatting in the details part of the report occurs in multiple columns when set
     *
     * @param formatWithMultipleColumns set to true to format with multiple columns
     */
    public void setFormatWithMultipleColumns( boolean formatWithMultipleColumns )
    {
        this.formatWithMultipleColumns = formatWithMultipleColumns;
    }

    /**
     * Writes the properties as an XML element to the writer.
     *
     * @param w the target writer
     * @param level the indent level
     */
    final void writeProperties( PrintWriter w, int level )
    {
        // The tabs string is taken at the caller's level, for the enclosing element. The
        // properties themselves are written one level deeper.
        String tabs = XmlWriter.indent( level );
        level++ ;

        // Properties are collected in a buffer first. The element is emitted only if something was
        // appended.
        final StringBuffer prop = new StringBuffer();
        XmlWriter.appendProperty( prop, level, "page width", XmlWriter.intToString( engine.reportState.paperWidth ) );
        XmlWriter.appendProperty( prop, level, "page height", XmlWriter.intToString( engine.reportState.paperHeight ) );
        XmlWriter.appendProperty( prop, level, "page orientation", XmlWriter.intToString( engine.reportState.paperOrientation ) );

        XmlWriter.appendProperty( prop, level, "page margin left", XmlWriter.intToString( engine.reportState.marginLeft ) );
        XmlWriter.appendProperty( prop, level, "page margin right", XmlWriter.intToString( engine.reportState.marginRight ) );
        XmlWriter.appendProperty( prop, level, "page margin top", XmlWriter.intToString( engine.reportState.marginTop ) );
        XmlWriter.appendProperty( prop, level, "page margin bottom", XmlWriter.intToString( engine.reportState.marginBottom ) );

        if( engine.reportState.reportInfo.getReportTitle() != null )
        {
            XmlWriter.appendProperty( prop, level, "report title", engine.reportState.reportInfo.getReportTitle() );
        }
        if( engine.reportState.reportInfo.getAuthor() != null )
        {
            XmlWriter.appendProperty( prop, level, "report author", engine.reportState.reportInfo.getAuthor() );
        }
        if( engine.reportState.reportInfo.getKeywords() != null )
        {
            XmlWriter.appendProperty( prop, level, "report keywords", engine.reportState.reportInfo.getKeywords() );
        }
        if( engine.reportState.reportInfo.getSubject() != null )
        {
            XmlWriter.appendProperty( prop, level, "report subject", engine.reportState.reportInfo.getSubject() );
        }
        if( engine.reportState.reportInfo.getTemplate() != null )
        {
            XmlWriter.appendProperty( prop, level, "report template", engine.reportState.reportInfo.getTemplate() );
        }
        if( engine.reportState.reportInfo.getComments() != null )
        {
            XmlWriter.appendProperty( prop, level, "report comments", engine.reportState.reportInfo.getComments() );
        }

        // "last saved" is always written as the current time. A value loaded from the file is
        // never written back.
        XmlWriter.appendProperty( prop, level, "report last saved", XmlWriter.dateToString( new Date( System.currentTimeMillis() ) ) );
        if( engine.reportState.reportInfo.getCreated() != null )
        {
            XmlWriter.appendProperty( prop, level, "report created", XmlWriter.dateToString( engine.reportState.reportInfo.getCreated() ) );
        }

        // Null label strings are skipped. The fields start as empty strings, but setLabelName and
        // setLabelFormat accept null.
        if( labelName != null )
        {
            XmlWriter.appendProperty( prop, level, "mailing label type 1", labelName );
        }
        if( labelFormat != null )
        {
            XmlWriter.appendProperty( prop, level, "mailing label type 2", labelFormat );
        }

        XmlWriter.appendProperty( prop, level, "format with multiple columns", XmlWriter.booleanToString( formatWithMultipleColumns ) );
        XmlWriter.appendProperty( prop, level, "mailing label width", XmlWriter.intToString( labelWidth ) );
        XmlWriter.appendProperty( prop, level, "mailing label height", XmlWriter.intToString( labelHeight ) );
        XmlWriter.appendProperty( prop, level, "mailing label distance vertical", XmlWriter.intToString( vertical ) );
        XmlWriter.appendProperty( prop, level, "mailing label distance horizontal", XmlWriter.intToString( horizontal ) );
        XmlWriter.appendProperty( prop, level, "across then down", XmlWriter.booleanToString( acrossThenDown ) );
        XmlWriter.appendProperty( prop, level, "format groups with multiple columns",
            XmlWriter.booleanToString( formatGroupsWithMultipleColumn ) );
        XmlWriter.appendProperty( prop, level, "distinct", XmlWriter.booleanToString( distinct ) );
        XmlWriter.appendProperty( prop, level, "ignore filtering", XmlWriter.booleanToString( isIgnoreFiltering() ) );
        XmlWriter.appendProperty( prop, level, "ignore sorting", XmlWriter.booleanToString( isIgnoreSorting() ) );
        // The row buffer size is written only when it is non-zero and the current tables support a
        // buffered row source. Otherwise the file gets no "rowbuffer" entry, and a reload leaves
        // the field at 0.
        if( rowBufferSize != 0 && isValidForRowBuffer() )
        {
            XmlWriter.appendProperty( prop, level, "rowbuffer", XmlWriter.intToString( rowBufferSize ) );
        }
        XmlWriter.appendProperty( prop, level, "convert date time", XmlWriter.intToString( tables.dateTimeConversion ) );
        // The data source and its description are written even when null, and XmlWriter decides
        // how null is rendered.
        XmlWriter.appendProperty( prop, level, "data source", tables.dataSource );
        XmlWriter.appendProperty( prop, level, "data source desc", tables.dataSourceDescription );
        XmlWriter.appendProperty( prop, level, "suppress if no rows", XmlWriter.booleanToString( suppressIfNoRows ) );
        XmlWriter.appendProperty( prop, level, "convert null values to default", XmlWriter.booleanToString( convertNullValuesToDefault ) );
        XmlWriter.appendProperty( prop, level, "hide PageFooter inside ReportHeader",
            XmlWriter.booleanToString( hidePageFooterInsideReportHeader ) );
        XmlWriter.appendProperty( prop, level, "form print", XmlWriter.booleanToString( formPrint ) );
        // Enabled formats are joined with single spaces. This matches the split on " " in
        // applyProperty, so format names must not contain spaces to survive a round trip. A null
        // or empty array writes nothing.
        if( enabledFormats != null && enabledFormats.length > 0 )
        {
            StringBuffer sb = new StringBuffer();
            for( int i = 0; i < enabledFormats.length; i++ )
            {
                if( i != 0 )
                    sb.append( ' ' );
                sb.append( enabledFormats[i] );
            }
            XmlWriter.appendProperty( prop, level, "enabled formats", sb.toString() );
        }
        XmlWriter.appendProperty( prop, level, "printing enabled", XmlWriter.booleanToString( printingEnabled ) );
        XmlWriter.appendProperty( prop, level, "clipboard enabled", XmlWriter.booleanToString( clipboardEnabled ) );
        XmlWriter.appendProperty( prop, level, "export enabled", XmlWriter.booleanToString( exportEnabled ) );
        XmlWriter.appendProperty( prop, level, "group tree visible", XmlWriter.booleanToString( groupTreeVisible ) );
        // A report element is written only if at least one property was appended. Since several
        // properties are always appended, this holds whenever the method runs.
        if( prop.length() > 0 )
        {
            String c = "ReportProperties";
            w.println( tabs + "<" + c + ">" );
            w.print( prop );
            w.println( tabs + "<" + '/' + c + ">" );
        }
    }

    /**
     * Applies a property value read from a report file.
     *
     * @param key the key of the property name
     * @param val the value of the property
     * @param reader the reader of the report file
     */
    final void applyProperty( final int key, final String val, final ReportReader reader )
    {
        switch( key )
        {
        // Values are stored directly into the report state with no range or margin checks, unlike
        // the public setters. Integer.parseInt throws NumberFormatException on malformed text.
        case KEY_PAGE_WIDTH:
            engine.reportState.paperWidth = Integer.parseInt( val );
            break;
        case KEY_PAGE_HEIGHT:
            engine.reportState.paperHeight = Integer.parseInt( val );
            break;
        case KEY_PAGE_ORIENTATION:
            engine.reportState.paperOrientation = Integer.parseInt( val );
            // no break: falls through to the left margin
        case KEY_PAGE_MARGIN_LEFT:
            // The orientation case has no break, so a value read under KEY_PAGE_ORIENTATION is
            // stored as the orientation and then also as the left margin.
            engine.reportState.marginLeft = Integer.parseInt( val );
            break;
        case KEY_PAGE_MARGIN_RIGHT:
            engine.reportState.marginRight = Integer.parseInt( val );
            break;
        case KEY_PAGE_MARGIN_TOP:
            engine.reportState.marginTop = Integer.parseInt( val );
            break;
        case KEY_PAGE_MARGIN_BOTTOM:
            engine.reportState.marginBottom = Integer.parseInt( val );
            break;

        case KEY_FORMAT_WITH_MULTIPLE_COLUMNS:
            // Boolean.valueOf yields true only for "true", ignoring case. Any other text,
            // including null, yields false.
            formatWithMultipleColumns = Boolean.valueOf( val ).booleanValue();
            break;
        case KEY_FORMAT_GROUPS_WITH_MULTIPLE_COLUMN:
            formatGroupsWithMultipleColumn = Boolean.valueOf( val ).booleanValue();
            break;
        case KEY_LABEL_NAME:
            labelName = val;
            break;
        case KEY_LABEL_FORMAT:
            labelFormat = val;
            break;
        case KEY_LABEL_WIDTH:
            labelWidth = Integer.parseInt( val );
            break;
        case KEY_LABEL_HEIGHT:
            labelHeight = Integer.parseInt( val );
            break;
        case KEY_LABEL_DISTANCE_VERTICAL:

            // the keys of the two distances are swapped in versions before 6
            if( reader.majorVersion >= 6 )
            {
                vertical = Integer.parseInt( val );
            }
            else
            {
                horizontal = Integer.parseInt( val );
            }
            break;
        case KEY_LABEL_DISTANCE_HORIZONTAL:

            // the keys of the two distances are swapped in versions before 6
            if( reader.majorVersion >= 6 )
            {
                horizontal = Integer.parseInt( val );
            }
            else
            {
                vertical = Integer.parseInt( val );
            }
            break;
        case KEY_ACROSS_THEN_DOWN:
            acrossThenDown = Boolean.valueOf( val ).booleanValue();
            break;
        case KEY_REPORT_TITLE:
            engine.reportState.reportInfo.setReportTitle( val );
            break;
        case KEY_AUTHOR:
            engine.reportState.reportInfo.setAuthor( val );
            break;
        case KEY_KEYWORDS:
            engine.reportState.reportInfo.setKeywords( val );
            break;
        case KEY_SUBJECT:
            engine.reportState.reportInfo.setSubject( val );
            break;
        case KEY_TEMPLATE:
            engine.reportState.reportInfo.setTemplate( val );
            break;
        case KEY_COMMENTS:
            engine.reportState.reportInfo.setComments( val );
            break;
        case KEY_LAST_SAVED:
            // The stored last-saved date is kept only in memory. writeProperties replaces it with
            // the current time.
            engine.reportState.reportInfo.setLastSaved( reader.parseDate( val ) );
            break;
        case KEY_CREATED:
            engine.reportState.reportInfo.setCreated( reader.parseDate( val ) );
            break;
        case KEY_CONVERT_DATE_TIME:
            tables.dateTimeConversion = Integer.parseInt( val );
            break;
        case KEY_DISTINCT:
            distinct = Boolean.valueOf( val ).booleanValue();
            break;
        case KEY_IGNORE_SORTING:
            // Sorting and filtering go through their setters, while the other flags are assigned
            // directly. Both paths currently just store the value.
            setIgnoreSorting( Boolean.valueOf( val ).booleanValue() );
            break;
        case KEY_IGNORE_FILTERING:
            setIgnoreFiltering( Boolean.valueOf( val ).booleanValue() );
            break;
        case KEY_RowBufferSIZE:
            rowBufferSize = Integer.parseInt( val );
            break;
        case KEY_DATASOURCE:
            tables.dataSource = val;
            break;
        case KEY_DATASOURCEDLL:
            tables.dataSourceDescription = val;
            break;
        case KEY_SUPPRESS_IF_NO_ROWS:
            suppressIfNoRows = Boolean.valueOf( val ).booleanValue();
            break;
        case KEY_CONVERT_NULL_VALUES_TO_DEFAULT:
            convertNullValuesToDefault = Boolean.valueOf( val ).booleanValue();

            break;
        case KEY_HIDE_PAGEFOOTER_INSIDE_REPORTHEADER:
            hidePageFooterInsideReportHeader = Boolean.valueOf( val ).booleanValue();
            break;
        case KEY_FORM_PRINT:
            formPrint = Boolean.valueOf( val ).booleanValue();
            break;
        case KEY_ENABLED_FORMATS:
            // Formats are split on single spaces, so two adjacent spaces yield an empty entry. A
            // null value throws.
            enabledFormats = val.split( " " );
            break;
        case KEY_PRINTING_ENABLED:
            printingEnabled = Boolean.valueOf( val ).booleanValue();
            break;
        case KEY_CLIPBOARD_ENABLED:
            clipboardEnabled = Boolean.valueOf( val ).booleanValue();
            break;
        case KEY_EXPORT_ENABLED:
            exportEnabled = Boolean.valueOf( val ).booleanValue();
            break;
        case KEY_GROUP_TREE_VISIBLE:
            groupTreeVisible = Boolean.valueOf( val ).booleanValue();
            break;
        // Keys that are not handled here, such as the version keys, are ignored without error.
        default:
            // unknown keys are ignored
            break;
        }
    }

    /**
     * Registrate the property names for the compressed storage.
     * 
     * @param nameMap IntMap map the property names to the values
     */
    static void registerPropertyNames( IntMap nameMap )
    {
        // These names must match the strings used by writeProperties exactly. A mismatch means the
        // key is never found when the file is read.
        nameMap.put( "major_version", KEY_MAJOR_VERSION );
        nameMap.put( "minor_version", KEY_MINOR_VERSION );
        nameMap.put( "major_xml_version", KEY_MAJOR_VERSIONXML );
        nameMap.put( "minor_xml_version", KEY_MINOR_VERSIONXML );

        nameMap.put( "page width", KEY_PAGE_WIDTH );
        nameMap.put( "page height", KEY_PAGE_HEIGHT );
        nameMap.put( "page orientation", KEY_PAGE_ORIENTATION );

        nameMap.put( "page margin left", KEY_PAGE_MARGIN_LEFT );
        nameMap.put( "page margin right", KEY_PAGE_MARGIN_RIGHT );
        nameMap.put( "page margin top", KEY_PAGE_MARGIN_TOP );
        nameMap.put( "page margin bottom", KEY_PAGE_MARGIN_BOTTOM );

        nameMap.put( "format with multiple columns", KEY_FORMAT_WITH_MULTIPLE_COLUMNS );
        nameMap.put( "format groups with multiple columns", KEY_FORMAT_GROUPS_WITH_MULTIPLE_COLUMN );

        nameMap.put( "mailing label type 1", KEY_LABEL_NAME );
        nameMap.put( "mailing label type 2", KEY_LABEL_FORMAT );
        nameMap.put( "mailing label width", KEY_LABEL_WIDTH );
        nameMap.put( "mailing label height", KEY_LABEL_HEIGHT );
        // The storage key for each distance name is fixed. Swapping it for older files happens
        // only in applyProperty.
        nameMap.put( "mailing label distance vertical", KEY_LABEL_DISTANCE_VERTICAL );
        nameMap.put( "mailing label distance horizontal", KEY_LABEL_DISTANCE_HORIZONTAL );
        nameMap.put( "across then down", KEY_ACROSS_THEN_DOWN );

        // Add the report info entry
        nameMap.put( "report title", KEY_REPORT_TITLE );
        nameMap.put( "report author", KEY_AUTHOR );
        nameMap.put( "report keywords", KEY_KEYWORDS );
        nameMap.put( "report subject", KEY_SUBJECT );
        nameMap.put( "report template", KEY_TEMPLATE );
        nameMap.put( "report comments", KEY_COMMENTS );

        nameMap.put( "report last saved", KEY_LAST_SAVED );
        nameMap.put( "report created", KEY_CREATED );

        nameMap.put( "convert date time", KEY_CONVERT_DATE_TIME );
        nameMap.put( "distinct", KEY_DISTINCT );
        nameMap.put( "ignore sorting", KEY_IGNORE_SORTING );
        nameMap.put( "ignore filtering", KEY_IGNORE_FILTERING );
        nameMap.put( "rowbuffer", KEY_RowBufferSIZE );

        nameMap.put( "data source", KEY_DATASOURCE );
        // The name "data source desc" maps to KEY_DATASOURCEDLL, which applyProperty stores as
        // dataSourceDescription.
        nameMap.put( "data source desc", KEY_DATASOURCEDLL );
        nameMap.put( "suppress if no rows", KEY_SUPPRESS_IF_NO_ROWS );
        nameMap.put( "convert null values to default", KEY_CONVERT_NULL_VALUES_TO_DEFAULT );
        nameMap.put( "hide PageFooter inside ReportHeader", KEY_HIDE_PAGEFOOTER_INSIDE_REPORTHEADER );

        // additional properties
        nameMap.put( "form print", KEY_FORM_PRINT );
        nameMap.put( "enabled formats", KEY_ENABLED_FORMATS );
        nameMap.put( "printing enabled", KEY_PRINTING_ENABLED );
        nameMap.put( "clipboard enabled", KEY_CLIPBOARD_ENABLED );
        nameMap.put( "export enabled", KEY_EXPORT_ENABLED );
        nameMap.put( "group tree visible", KEY_GROUP_TREE_VISIBLE );
    }

    /**
     * Sets the paper size.
     *
     * @param Orientation PORTRAIT or LANDSCAPE.
     * @param paperSize one of the PAPER_ constants, DEFAULT_PAPERSIZE or USERDEFINED_PAPER.
     * @exception ReportException Throws a ReportException if an error occurs setting paper size.
     */
    public void setPaperSize( final int Orientation, final int paperSize ) throws ReportException
    {
        // The paper size must be in 1 .. table pairs to use the table. Zero means
        // DEFAULT_PAPERSIZE and 0x100 means USERDEFINED_PAPER. For the user-defined case the
        // current width and height are kept, and only the orientation is applied below.
        if( paperSize > 0 && paperSize < Engine.pageSizes.length / 2 + 1 )
        {
            // Only codes 1 to pageSizes.length / 2 index the table. Code n reads the pair at 2 *
            // (n - 1), so PAPER_LETTER (1) reads entries 0 and 1, which are 12240 x 15840 twips.
            // The table always holds the portrait form, and landscape is applied by the swap at
            // the end.
            engine.reportState.paperWidth = Engine.pageSizes[2 * (paperSize - 1)];
            // Sections are resized to the printable width before the new height is stored. If
            // applyPageWidth throws because the margins exceed the new width, paperWidth is
            // already changed but the height and size code are not.
            applyPageWidth( ( Orientation == LANDSCAPE ? Math.max( engine.reportState.paperWidth, Engine.pageSizes[2 * (paperSize - 1) + 1] ) : engine.reportState.paperWidth ) - engine.reportState.marginLeft
                - engine.reportState.marginRight );
            engine.reportState.paperHeight = Engine.pageSizes[2 * (paperSize - 1) + 1];
            engine.reportState.paperSize = paperSize;
        }
        else if( paperSize != USERDEFINED_PAPER )
        {
            // set default
            if( paperSize == DEFAULT_PAPERSIZE )
            {
                // DEFAULT_PAPERSIZE resolves through the configuration property
                // "default_PaperSize", which falls back to "1" (Letter) when unset.
                String sizeString = ReportViewerSupport.configProperties.getProperty( "default_PaperSize", "1" );
                int size = PAPER_LETTER;
                try
                {
                    // A non-numeric value is logged, and size stays at PAPER_LETTER.
                    size = Integer.parseInt( sizeString );
                }
                catch( final NumberFormatException ex )
                {
                    if( ReportViewerSupport.isWarningEnabled() )
                        ReportViewerSupport.logError(
                            "The value for \"default_PaperSize\" in crystalclear.properties is invalid: "
                                + sizeString );
                }
                // A number outside the table range is also logged and replaced by PAPER_LETTER.
                // This means the index computation below never reads out of bounds.
                if( size <= 0 || size >= Engine.pageSizes.length / 2 + 1 )
                {
                    if( ReportViewerSupport.isWarningEnabled() )
                        ReportViewerSupport.logError(
                            "The value for \"default_PaperSize\" in crystalclear.properties is invalid: "
                                + sizeString );
                    size = PAPER_LETTER;
                }
                engine.reportState.paperWidth = Engine.pageSizes[2 * (size - 1)];
                applyPageWidth( ( Orientation == LANDSCAPE ? Math.max( engine.reportState.paperWidth, Engine.pageSizes[2 * (size - 1) + 1] ) : engine.reportState.paperWidth ) - engine.reportState.marginLeft
                    - engine.reportState.marginRight );
                engine.reportState.paperHeight = Engine.pageSizes[2 * (size - 1) + 1];
                engine.reportState.paperSize = size;
            }
            else
            {
                // Any other code is not rejected. It is logged and replaced by Letter, 12240 x
                // 15840 twips. No section width is adjusted in this branch.
                ReportViewerSupport.logError( "Unsupported paper size: " + paperSize + "! Use Letter instead.\n" );
                engine.reportState.paperWidth = 12240;
                engine.reportState.paperHeight = 15840;
                engine.reportState.paperSize = PAPER_LETTER;
            }
        }
        // The orientation is stored as given, even if it is neither PORTRAIT nor LANDSCAPE. Only
        // PORTRAIT and LANDSCAPE change the dimensions.
        engine.reportState.paperOrientation = Orientation;

        // Width and height are swapped when their shape does not match the orientation. For
        // example, Letter becomes 15840 wide by 12240 high on LANDSCAPE. Section widths were already
        // set above from the width the page has after the swap.
        final int w = engine.reportState.paperWidth;
        final int h = engine.reportState.paperHeight;
        if( Orientation == LANDSCAPE ? w < h : Orientation == PORTRAIT && w > h )
        {
            // swap dimensions
            engine.reportState.paperWidth = h;
            engine.reportState.paperHeight = w;
        }
    }

    /**
     * <p>
     * if set, the PageFooter is hidden inside the ReportHeader.
     *
     * @return get the hidePageFooterInsideReportHeader
     */
    public boolean isHidePageFooterInsideReportHeader()
    {
        return hidePageFooterInsideReportHeader;
    }

    /**
     * <p>
     * if set, the PageFooter is hidden inside the ReportHeader.
     *
     * @param hidePageFooterInsideReportHeader the hidePageFooterInsideReportHeader to set
     */
    public void setHidePageFooterInsideReportHeader( boolean hidePageFooterInsideReportHeader )
    {
        this.hidePageFooterInsideReportHeader = hidePageFooterInsideReportHeader;
    }

    /**
     * <p>
     * if set, the formPrint is set.
     *
     * @param formPrint the formPrint to set
     */
    public void setFormPrint( boolean formPrint )
    {
        this.formPrint = formPrint;
    }

    /**
     * <p>
     * if set, the formPrint is set.
     *
     * @return get the formPrint
     */
    public boolean isFormPrint()
    {
        return formPrint;
    }

    /**
     * Enables the printing of the report. By default the printing is enabled.
     *
     * @param printingEnabled if true, the printing is enabled
     */
    public void setPrintingEnabled( boolean printingEnabled )
    {
        this.printingEnabled = printingEnabled;
    }

    /**
     * Checks if the printing is enabled.
     *
     * @return if true the printing is enabled
     */
    public boolean isPrintingEnabled()
    {
        return printingEnabled;
    }

    /**
     * Set the enables formats.
     *
     * @param enabledFormats an array with enabled formats.
     */
    public void setEnabledFormats( String[] enabledFormats )
    {
        // The array is stored as passed, and null means no restriction is written to the file.
        this.enabledFormats = enabledFormats;
    }

    /**
     * Return an array with enabled formats.
     *
     * @return an array with enabled formats or null
     */
    public String[] getEnabledFormats()
    {
        // This returns null when no formats were set or loaded.
        return enabledFormats;
    }

    /**
     * Enables the copy of the report to the clipboard. By default the clipboard is enabled.
     *
     * @param clipboardEnabled if true, the clipboard copy is enabled
     */
    public void setClipboardEnabled( boolean clipboardEnabled )
    {
        this.clipboardEnabled = clipboardEnabled;
    }

    /**
     * Checks if the clipboard copy is enabled.
     *
     * @return if true, the clipboard copy is enabled
     */
    public boolean isClipboardEnabled()
    {
        return clipboardEnabled;
    }

    /**
     * Enables the export of the report. By default the export is enabled.
     *
     * @param exportEnabled if true, the export is enabled
     */
    public void setExportEnabled( boolean exportEnabled )
    {
        this.exportEnabled = exportEnabled;
    }

    /**
     * Checks if the export is enabled.
     *
     * @return if true, the export is enabled
     */
    public boolean isExportEnabled()
    {
        return exportEnabled;
    }

    /**
     * Marks if the group tree is visible in web reports or not. By default the tree is visible.
     *
     * @param groupTreeVisible if the tree is visible
     */
    public void setGroupTreeVisible( boolean groupTreeVisible )
    {
        this.groupTreeVisible = groupTreeVisible;
    }

    /**
     * Checks if the group tree is visible in web reports or not. By default the tree is visible.
     *
     * @return if the tree is visible
     */
    public boolean isGroupTreeVisible()
    {
        return groupTreeVisible;
    }

    /**
     * Checks if the database sorting is ignored.
     *
     * @return true, if the database sorting is ignored.
     */
    public boolean isIgnoreSorting()
    {
        return ignoreSorting;
    }

    /**
     * Sets if the database sorting is ignored.
     *
     * @param ignoreSorting the value of the property.
     */
    public void setIgnoreSorting( boolean ignoreSorting )
    {
        this.ignoreSorting = ignoreSorting;
    }

    /**
     * Checks if the database filtering is ignored.
     *
     * @return true, if the database filtering is ignored.
     */
    public boolean isIgnoreFiltering()
    {
        return ignoreFiltering;
    }

    /**
     * Sets if the database filtering is ignored.
     *
     * @param ignoreFiltering the value of the property.
     */
    public void setIgnoreFiltering( boolean ignoreFiltering )
    {
        this.ignoreFiltering = ignoreFiltering;
    }
}
