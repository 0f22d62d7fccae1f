package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.list.StringIntMap;
import com.inet.lib.util.LocaleUtils;
import com.inet.config.ConfigKey;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.statistic.Accumulator;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * This class describes some global properties of a report.
 *
 * These properties refer to the whole report, opposite to the properties of general classes like ReportEngine and
 * Area.<br>
 * Note: This class does not have a public constructor.
 *
 */
@PublicApi
public class ReportProperties implements NodeParser, Serializable
{

    Engine engine;

    /** a Group or a Database Table haven't a special DefaultPaperOrientatin, it will be take from the parent. */
    public static final int DEFAULT_PAPER_ORIENTATION = 0;

    /** paper size PORTRAIT */
    public static final int PORTRAIT = 1;

    /** paper size LANDSCAPE */
    public static final int LANDSCAPE = 2;

    /**
     * This value indicates to take the default paper size from the configuration.
     */
    public static final int DEFAULT_PAPERSIZE = 0;

    /** Letter 8 * x 11 * (US Letter) */
    public static final int PAPER_LETTER = 1;

    /** LetterSmall 8.5 * x 11 * (US Letter) */
    public static final int PAPER_LETTER_SMALL = 2;

    /** Tabloid 11 * x 17 * (US Tabloid) */
    public static final int PAPER_TABLOID = 3;

    /** Ledger 17 * x 11 * (US Ledger) */
    public static final int PAPER_LEDGER = 4;

    /** Legal 8.5 * x 14 * (US Legal) */
    public static final int PAPER_LEGAL = 5;

    /** Statement 5.5 * x 8.5 * (US Statement) */
    public static final int PAPER_STATEMENT = 6;

    /** Executive 7.25 * x 10.5 * (US Executive) */
    public static final int PAPER_EXECUTIVE = 7;

    /** A3 297 x 420 mm( 11.7 * x 16.5 *) */
    public static final int PAPER_A3 = 8;

    /** A4 210 x 297 mm( 8.3 * x 11.7 *) */
    public static final int PAPER_A4 = 9;

    /** A4Small 210 x 297 mm */
    public static final int PAPER_A4_SMALL = 10;

    /** A5 148 x 210 mm( 5.8 * x 8.3 *) */
    public static final int PAPER_A5 = 11;

    /** B4 (JIS) 257 x 364 */
    public static final int PAPER_B4 = 12;

    /** B5 (JIS) 182 x 257 mm( 7.2 * x 10.1 *) */
    public static final int PAPER_B5 = 13;

    /** Folio 8.5 * x 13 *( Folio) */
    public static final int PAPER_FOLIO = 14;

    /** Quatro 215 x 275 mm */
    public static final int PAPER_QUATRO = 15;

    /** 10x14 10 * x 14 */
    public static final int PAPER_10_X_14 = 16;

    /** 11x17 11 * x 17 */
    public static final int PAPER_11_X_17 = 17;

    /** Note 8.5 * x 11 * */
    public static final int PAPER_NOTE = 18;

    /** Envelope #9 3.875 * x 8.875 */
    public static final int PAPER_ENVELOPE_9 = 19;

    /** Envelope #10 4.125 * x 9.5 */
    public static final int PAPER_ENVELOPE_10 = 20;

    /** Envelope #11 4.5 * x 10.375 */
    public static final int PAPER_ENVELOPE_11 = 21;

    /** Envelope #12 4.75 * x 11 */
    public static final int PAPER_ENVELOPE_12 = 22;

    /** Envelope #14 5 * x 11.5 */
    public static final int PAPER_ENVELOPE_14 = 23;

    /** C 17 * x 22 * */
    public static final int PAPER_C_SHEET = 24;

    /** D 22 * x 34 * */
    public static final int PAPER_D_SHEET = 25;

    /** E 34 * x 44 * */
    public static final int PAPER_E_SHEET = 26;

    /** DL Envelope 110 x 220 mmm( 4.3 * x 8.7 *) */
    public static final int PAPER_ENVELOPE_DL = 27;

    /** C5 Envelope 162 x 229 mm( 6.4 * x 9 *) */
    public static final int PAPER_ENVELOPE_C5 = 28;

    /** C3 Envelope 324 x 458 mm( 12.8 * x 18 *) */
    public static final int PAPER_ENVELOPE_C3 = 29;

    /** C4 Envelope 229 x 324 mm( 9 * x 12.8 *) */
    public static final int PAPER_ENVELOPE_C4 = 30;

    /** C6 Envelope 114 x 162 mm( 4.5 * x 6.4 *) */
    public static final int PAPER_ENVELOPE_C6 = 31;

    /** C65 Envelope 114 x 229 mm( 4.5 * x 9 *) */
    public static final int PAPER_ENVELOPE_C65 = 32;

    /** B4 Envelope 250 x 353 mm( 9.8 * x 13.9 *) */
    public static final int PAPER_ENVELOPE_B4 = 33;

    /** B5 Envelope 176 x 250 mm( 6.9 * x 9.8 *) */
    public static final int PAPER_ENVELOPE_B5 = 34;

    /** B6 Envelope 176 x 125 mm */
    public static final int PAPER_ENVELOPE_B6 = 35;

    /** Italy Envelope 110 x 230 mm( 4.3 * x 9 *) */
    public static final int PAPER_ENVELOPE_ITALY = 36;

    /** Monarch Envelope 3 7/8 " x 7 1/2 " */
    public static final int PAPER_ENVELOPE_MONARCH = 37;

    /** 6 3/4 Envelope 3 5/8 " x 6 1/2 " */
    public static final int PAPER_ENVELOPE_PERSONAL = 38;

    /** US Standard Fanfold 14 7/8 " x 11" */
    public static final int PAPER_FANFOLD_US = 39;

    /** German Standard Fanfold 8 1/2 " x 12" */
    public static final int PAPER_FANFOLD_STD_GERMAN = 40;

    /** German Legal Fanfold 8^ 1/2 " x 13 */
    public static final int PAPER_FANFOLD_LEGAL_GERMAN = 41;

    /** B4 (ISO) */
    public static final int PAPER_B4_ISO = 42;

    /** Japanese Postcard 100thmm x 148 mm( 3.9.. * x 5.8 x *) */
    public static final int PAPER_JAPANESE_POSTCARD = 43;

    /** 9 x 11 in x 229 279 mm( 9.0 * x 11 x *) */
    public static final int PAPER_9_X_11 = 44;

    /** 10 x 11 in x 254 279 mm( 10 * x 11 x *) */
    public static final int PAPER_10_X_11 = 45;

    /** 15 x 11 in x 381 279 mm( 15 * x 11 x *). */
    public static final int PAPER_15_X_11 = 46;

    /**
     * The highest supported paper format.
     */
    public static final int PAPER_MAX = 132;

    /**
     * A2 paper
     */
    public static final int PAPER_A2 = 66;

    /**
     * size for user defined paper
     */
    public static final int USERDEFINED_PAPER = 256;

    /**
     * sizes per paper in twips, one pair of width and height for each paper format starting with format 1.
     */
    public static final int[] pageSizes =
        {
            12240, 15840, 12240, 15840, 15840, 24480, 24480, 15840, 12240, 20160, 7920,
            12240, 10440, 15120, 16839, 23814, 11907, 16839, 11907, 16839, 8419, 11907, 14571, 20638, 10319, 14571,
            12240, 18720, 12190, 15592, 14400, 20160, 15840, 24480, 12240, 15840, 5580, 12780, 5940, 13680, 6480, 14940,
            6840, 15840, 7200, 16560, 24480, 31680, 31680, 48960, 48960, 63360, 6237, 12474, 9185, 12984, 18370, 25968,
            12984, 18370, 6463, 9185, 6463, 12984, 14175, 20015, 9979, 14175, 9979, 7087, 6237, 13041, 5580, 10800,
            5220, 9360, 21420, 15840, 12240, 17280, 12240, 18720, 23814, 33679, 5670, 8391, 12960, 15840, 14400, 15840,
            21600, 15840, 12474, 12474, 12240, 15840, 12240, 15840, 13680, 17280, 13680, 21600, 16833, 25920, 13348,
            16833, 12240, 15840, 11907, 16839, 13680, 17280, 12870, 20185, 17293, 27612, 12240, 18273, 11907, 18711,
            8391, 11907, 10319, 14571, 18257, 25231, 9865, 13324, 11396, 15649, 23814, 33679, 16839, 23814, 18257,
            25231, 11340, 8391, 5953, 8391, 12240, 15840, 12240, 15840, 12240, 15840, 12240, 15840, 15840, 12240, 23814,
            16839, 16839, 11907, 11907, 8419, 1927, 14571, 14571, 10319, 8391, 567, 8391, 11340, 8391, 5953, 12240,
            15840, 12240, 15840, 12240, 15840, 12240, 15840, 7257, 10319, 10319, 7257, 17280, 15840, 12240, 15840,
            12240, 15840, 8278, 12190, 5499, 8561, 5499, 8561, 5783, 9355, 5783, 9979, 7087, 9979, 6237, 11793, 6237,
            12474, 6804, 13041, 9072, 13041, 6804, 17520, 12984, 18370, 18370, 25968, 12240, 15840, 12240, 15840, 12240,
            15840, 9355, 5783, 9979, 5783, 9979, 7087, 11793, 6237, 12474, 6237, 13041, 6804, 13041, 9072, 17520, 6804,
            18370, 12984, 25968, 18370, 3600, 4800, 3600, 6000, 3600, 6480, 4800, 7200, 7200, 12000, 7200, 12810, 9600,
            14400, 15360, 11520, 19200, 10800, 28800, 16200, 5669, 8504, 5760, 8640, 5953, 8391, 7937, 8504
        };

    private final DatabaseTables databaseTables;

    /**
     * A false value ensures that even empty reports will be printed.
     */
    private boolean suppressIfNoRows = false;

    private boolean distinct = false;

    private boolean convertNullValuesToDefault = false;

    private int bufferSize = 0;

    private boolean showSuppressedNodes = true;

    /** Ignore sorting. */
    private boolean ignoreSorting = false;

    /** Ignore filtering. */
    private boolean ignoreFiltering = false;

    boolean formatWithMultipleColumns;

    /** mailing lable type 1 */
    String labelName = "";

    /** mailing label type 2 */
    String labelType2 = "";

    /** label width */
    int labelWidth;

    /** label height */
    int labelHeight;

    int labelHorizontal;

    int labelVertical;

    /** across then down */
    boolean acrossThenDown = false;

    boolean formatGroupsWithMultipleColumns;

    // Test if the page footer should be removed when a section of the report header fills the whole page
    // and no other section is on the page.
    boolean hidePageFooterInsideReportHeader;

    /**
     * The default size matches the A4 pair in pageSizes. The format stays USERDEFINED_PAPER until
     * getPaperFormat recognises it.
     */
    private int paperWidth = 11907;

    private int paperHeight = 16839;

    private int paperFormat = USERDEFINED_PAPER;

    /**
     * This property specifies the paper orientation. It defaults to {@link #DEFAULT_PAPER_ORIENTATION}.
     *
     * @see #getPaperOrient() getPaperOrient()
     * @see #setPaperOrient(int, int) setPaperOrient()
     * @see #getPaperFormat() getPaperFormat()
     * @see #getPaperWidth() getPaperWidth()
     * @see #getPaperHeight() getPaperHeight()
     */
    private int paperOrientation = DEFAULT_PAPER_ORIENTATION;

    // body margins
    private int marginLeft = 12 * 60;

    private int marginRight = 12 * 60;

    private int marginTop = 12 * 60;

    private int marginBottom = 12 * 60;

    // Viewer Controls
    private boolean formPrint;

    private boolean printingEnabled = true;

    private String[] enabledFormats;

    private boolean clipboardEnabled = true;

    private boolean exportEnabled = true;

    private boolean groupTreeVisible = true;

    // Client and server locale

    private Locale reportLocale;

    // Version states

    private boolean ccFormat = true;

    private int xmlStyleA;

    private int xmlStyleB;

    /**
     * New properties start at the running engine's major XML version, not 0.
     */
    private int xmlMajorVersion = Engine.getMajorVersion();

    private int xmlMinorVersion;

    private boolean saveDatasource = true;

    /**
     * Creates the report properties for the given database tables and engine.
     */
    ReportProperties( DatabaseTables dbTables, Engine eng )
    {
        // The database tables are fixed for the lifetime of these properties. The engine may be
        // null, which only setReportLocale tolerates.
        this.databaseTables = dbTables;
        this.engine = eng;
    }

    /**
     * This method gets a value of the SuppressIfNoRows property.
     *
     * A true value ensures that the report contents will not be printed if there are no rows in the database. By
     * default the value is false.
     *
     * @return true if this property is set.
     */
    public boolean isSuppressIfNoRows()
    {
        return suppressIfNoRows;
    }

    /**
     * This method sets the SuppressIfNoRows property.
     *
     * A true value ensures that the report contents will not be printed if there are no rows in the database. By
     * default the value is false.
     *
     * @param value - true if this property to set.
     */
    public void setSuppressIfNoRows( boolean value )
    {
        suppressIfNoRows = value;
    }

    /**
     * This method sets the Distinct property.
     *
     * A true value eliminates duplicate records from the report. The default value is false.
     *
     * @param value - true if this property to set, or false otherwise.
     */
    public void setDistinct( boolean value )
    {
        this.distinct = value;
    }

    /**
     * This method gets a value of the Distinct property.
     *
     * A true value eliminates duplicate records from the report. The default value is false.
     *
     * @return true if this property is set, or false otherwise.
     */
    public boolean isDistinct()
    {
        return distinct;
    }

    /**
     * Returns true if null values from a database or formulas should be converted to built in default values.
     *
     * @return true for null values are converted to default
     */
    public boolean isConvertNullValuesToDefault()
    {
        return convertNullValuesToDefault;
    }

    /**
     * Sets if null values from a database field should be converted to default values.
     *
     * @param value true if null values should be converted to default values
     */
    public void setConvertNullValuesToDefault( boolean value )
    {
        this.convertNullValuesToDefault = value;
    }

    /**
     * Returns true if empty group tree nodes should be shown.
     *
     * @return true if empty group tree nodes should be shown
     */
    public boolean isShowSuppressedGroupTreeNodes()
    {
        return showSuppressedNodes;
    }

    /**
     * Allows to hide empty groups of with suppressed sections in the group tree.
     *
     * @param value true if hidden group tree nodes should be shown
     */
    public void setShowSuppressedGroupTreeNodes( boolean value )
    {
        showSuppressedNodes = value;
    }

    /**
     * This method sets the number of rows to buffer on the client side.
     *
     * @param value - the number of rows to buffer on the client side.
     */
    public void setRowBufferSize( int value )
    {
        bufferSize = value;
    }

    /**
     * This method gets the number of rows to buffer on the client side.
     *
     * @return the number of rows to buffer on the client side.
     */
    public int getRowBufferSize()
    {
        return bufferSize;
    }

    public boolean isValidForRowBuffer()
    {
        return StatementBinder.isRowBufferValid( databaseTables );
    }

    /**
     * This method sets the default paper orientation.
     *
     * See Area.setPaperOrientation for detail
     *
     * @param paperOrient - the default paper orient.
     * @param paperSize - the default paper size
     * @throws ReportException Exception
     */
    public void setPaperOrient( int paperOrient, int paperSize ) throws ReportException
    {
        // paperSize may be USERDEFINED_PAPER or a value from 0 to PAPER_MAX. Values between the
        // table size and PAPER_MAX pass this check, and setPaperSize then maps them to Letter.
        if( ( paperSize != USERDEFINED_PAPER && ( paperSize < 0 || paperSize > PAPER_MAX ) ) )
        {
            throw ArgumentErrors.invalidParameter( "paperSize", paperSize, null );
        }
        paperFormat = paperSize;
        setPaperSize( paperOrient, paperSize );
    }

    /**
     * This method gets the default paper orientation.
     *
     * See Area.setPaperOrientation for detail
     *
     * @return the default paper orientation.
     */
    public int getPaperOrient()
    {
        // An orientation of DEFAULT_PAPER_ORIENTATION (0) is derived from the stored size. A
        // square page counts as PORTRAIT.
        if( paperOrientation == 0 )
        {
            return paperWidth > paperHeight ? LANDSCAPE : PORTRAIT;
        }
        return paperOrientation;
    }

    /**
     * This method gets the default paper height.
     *
     * @return the default paper height.
     *
     * @see #getPaperFormat
     * @see #getPaperWidth
     */
    public int getPaperHeight()
    {
        return paperHeight;
    }

    /**
     * This method sets the default paper height.
     *
     * If this method is called the paper size becomes USERDEFINED_PAPER.
     *
     * @param height - the default paper height.
     */
    public void setPaperHeight( int height )
    {
        if( height < 0 )
        {
            throw ArgumentErrors.invalidValue( "height", height, null );
        }
        // The height must still fit both vertical margins. The margins are read through
        // engine.renderer, so the engine and renderer must be set before this setter is used.
        if( height < engine.renderer.getReportProperties().getMarginTop()
                + engine.renderer.getReportProperties().getMarginBottom() )
        {
            throw ArgumentErrors.invalidValue( "page height is lesser than margin top and margin bottom", height
                    - engine.renderer.getReportProperties().getMarginTop()
                    - engine.renderer.getReportProperties().getMarginBottom(), null );
        }

        this.paperHeight = height;
        this.paperFormat = USERDEFINED_PAPER;
    }

    /**
     * This method gets the default paper width.
     *
     * @return the default paper width.
     *
     * @see #getPaperFormat
     * @see #getPaperHeight
     */
    public int getPaperWidth()
    {
        return paperWidth;
    }

    /**
     * This method sets the default paper width.
     *
     * If this method is called the paper size becomes USERDEFINED_PAPER.
     *
     * @param width - the default paper width.
     *
     * @exception ReportException Exception
     */
    public void setPaperWidth( int width ) throws ReportException
    {
        if( width < 0 )
        {
            throw ArgumentErrors.invalidValue( "width", width, null );
        }
        // Group section widths are updated before the field is written. If the new width minus the
        // margins is negative, applyWidthToGroups throws and paperWidth stays unchanged.
        applyWidthToGroups( width - engine.renderer.getReportProperties().getMarginLeft()
                - engine.renderer.getReportProperties().getMarginRight() );
        this.paperWidth = width;
        this.paperFormat = USERDEFINED_PAPER;
    }

    /**
     * update section-width for Group-Areaes (header and footer) if the page-width has changed
     *
     * @param newWidth the new section width
     * @throws ReportException
     */
    void applyWidthToGroups( int newWidth ) throws ReportException
    {
        // A negative content width means the margins exceed the page. Checking it here covers
        // every caller: the width setter, the margin setters and the paper-size setters.
        if( newWidth < 0 )
        {
            throw ArgumentErrors.invalidValue( "page width lesser than margins", newWidth, null );
        }
        Group[] groupArr = engine.renderer.getGroups();
        if( groupArr != null )
        {
            for( Group group : groupArr )
            {
                if( group != null )
                {
                    setAreaWidth( group.header, newWidth );
                    setAreaWidth( group.footer, newWidth );
                }
            }
        }
    }

    /**
     * update section-width from an Area.
     *
     * @param area - an Area.
     * @param newWidth the new section width
     * @throws ReportException
     */
    private void setAreaWidth( Area area, int newWidth ) throws ReportException
    {
        // A null area is skipped, but every section in a non-null area is assumed to be non-null.
        if( area != null )
        {
            Section[] sections = area.sections;
            for( int i = 0, len = sections.length; i < len; i++ )
            {
                Section section = sections[i];
                section.width = newWidth;
            }
        }
    }

    /**
     * This method gets the default paper format.
     *
     * If paper size does not match any known format, USERDEFINED_PAPER is returned.
     *
     * @return the default paper format.
     *
     * @see #PAPER_A3
     * @see #PAPER_A4
     * @see #PAPER_B4
     * @see #PAPER_B5
     * @see #PAPER_EXECUTIVE
     * @see #PAPER_LEDGER
     * @see #PAPER_LEGAL
     * @see #PAPER_LETTER
     * @see #PAPER_NOTE
     * @see #PAPER_STATEMENT
     * @see #PAPER_TABLOID
     * @see #USERDEFINED_PAPER
     */
    public int getPaperFormat()
    {
        if( this.paperFormat != USERDEFINED_PAPER )
        {
            return this.paperFormat;
        }
        // The first pass looks for an exact size match in either orientation. pageSizes holds
        // pairs, so pair i/2 is format i/2+1. For example, 12240 x 15840 matches pair 0 and
        // returns format 1. It also returns 1 for the swapped size 15840 x 12240, because that
        // counts as landscape.
        int formatIdx = 1;
        int x, y;
        for( int i = 0; i < pageSizes.length; i += 2 )
        {
            x = pageSizes[i];
            y = pageSizes[i + 1];
            if( x == paperWidth && y == paperHeight )
            {
                return formatIdx;
            }
            else if( x == paperHeight && y == paperWidth ) // Landscape
            {
                return formatIdx;
            }
            formatIdx++;
        }
        // Test to match paper given a penalty tolerance of 1%
        double tolx1, tolx2, toly1, toly2;
        formatIdx = 1;
        for( int i = 0; i < pageSizes.length; i += 2 )
        {
            x = pageSizes[i];
            y = pageSizes[i + 1];
            tolx1 = .99 * x;
            tolx2 = 1.01 * x;
            toly1 = .99 * y;
            toly2 = 1.01 * y;
            if( tolx1 < paperWidth && tolx2 > paperWidth )
            {
                if( toly1 < paperHeight && toly2 > paperHeight )
                {
                    this.paperFormat = formatIdx;
                    return formatIdx;
                }
            }
            if( tolx1 < paperHeight && tolx2 > paperHeight ) // Landscape
            {
                if( toly1 < paperWidth && toly2 > paperWidth )
                {
                    this.paperFormat = formatIdx;
                    return formatIdx;
                }
            }
            formatIdx++;
        }
        // still unknown paper format
        return USERDEFINED_PAPER;
    }

    /**
     * Find a valid paper format.
     *
     * @param width the width
     * @param height the height
     * @param isLandscape Landscape
     * @return the index of our paper format.
     */
    public static int findPaperFormat( int width, int height, boolean isLandscape )
    {
        int formatIdx = PAPER_A4;
        double min;
        // smallest difference
        int x;
        int y;
        int xSave = 0;
        int ySave = 0;
        float widthc;
        float heightc;
        double dif;
        float x1;
        float y1;

        // A zero or negative dimension gives no meaningful nearest format and is rejected with
        // IllegalArgumentException rather than ReportException.
        if( width <= 0 || height <= 0 )
        {
            throw new IllegalArgumentException( "args must be positive values" );
        }
        if( isLandscape )
        {
            x = height;
            y = width;
        }
        else
        {
            x = width;
            y = height;
        }

        // The starting minimum is the squared distance to a zero-size page, so any table entry
        // closer than that replaces the A4 default. An exact match stops the search immediately;
        // otherwise the nearest pair by squared Euclidean distance wins. With isLandscape, the
        // inputs are swapped before comparing, so the table is compared only in portrait order.
        min = (double)x * x + (double)y * y;
        widthc = x;
        heightc = y;

        for( int i = 0; i < pageSizes.length; i += 2 )
        {
            xSave = pageSizes[i + 0];
            ySave = pageSizes[i + 1];

            if( x == xSave && y == ySave )
            {
                formatIdx = ( i / 2 ) + 1;
                break;
            }
            x1 = x - xSave;
            y1 = y - ySave;
            dif = x1 * x1 + y1 * y1;
            if( dif < min )
            {
                min = dif;
                formatIdx = ( i / 2 ) + 1;
            }
        }
        return formatIdx;
    }

    /**
     * @return Returns the label width.
     */
    public int getLabelWidth()
    {
        return labelWidth;
    }

    /**
     * @param labelWidth The label width to set.
     */
    public void setLabelWidth( int labelWidth )
    {
        if( labelWidth < 0 )
        {
            throw ArgumentErrors.invalidValue( "labelWidth", labelWidth, null );
        }

        this.labelWidth = labelWidth;
    }

    /**
     * @return Returns the label height.
     */
    public int getLabelHeight()
    {
        return labelHeight;
    }

    /**
     * @param labelHeight The label height to set.
     */
    public void setLabelHeight( int labelHeight )
    {
        if( labelHeight < 0 )
        {
            throw ArgumentErrors.invalidValue( "labelHeight", labelHeight, null );
        }

        this.labelHeight = labelHeight;
    }

    /**
     * @return Returns the horizontal.
     */
    public int getHorizontal()
    {
        return labelHorizontal;
    }

    /**
     * @param horizontal The horizontal to set.
     */
    public void setHorizontal( int horizontal )
    {
        if( horizontal < 0 )
        {
            throw ArgumentErrors.invalidValue( "horizontal", horizontal, null );
        }

        this.labelHorizontal = horizontal;
    }

    /**
     * @return Returns the vertical.
     */
    public int getVertical()
    {
        return labelVertical;
    }

    /**
     * @param vertical The vertical to set.
     */
    public void setVertical( int vertical )
    {
        if( vertical < 0 )
        {
            throw ArgumentErrors.invalidValue( "vertical", vertical, null );
        }

        this.labelVertical = vertical;
    }

    /**
     * This method sets the mailing label.
     *
     * @param value - the name of mailing label.
     */
    public void setLabelName( String value )
    {
        this.labelName = value;
    }

    /**
     * This method gets the mailing label.
     *
     * @return the name of mailing label.
     */
    public String getLabelName()
    {
        return this.labelName;
    }

    /**
     * This property sets the across then down property
     *
     * @param value - the across then down property(true = Sort horizontally, 2nd sort vertically.)
     *
     * @see #isAcrossThenDown() isAcrossThenDown()
     */
    public void setAcrossThenDown( boolean value )
    {
        this.acrossThenDown = value;
    }

    /**
     * Returns the across then down property.
     *
     * @return the across then down property
     */
    public boolean isAcrossThenDown()
    {
        return acrossThenDown;
    }

    /**
     * Sets whether the groups should be formatted with multiple columns.
     *
     * @param value - Format groups with multiple columns.
     */
    public void setFormatGroupsWithMultipleColumn( boolean value )
    {
        formatGroupsWithMultipleColumns = value;
    }

    /**
     * Returns whether the groups should be formated with multiple columns.
     *
     * @return True=format groups with multiple columns, false=otherwise.
     */
    public boolean isFormatGroupsWithMultipleColumn()
    {
        return formatGroupsWithMultipleColumns;
    }

    /**
     * This method sets the top margin of a page.
     *
     * @param value - the top margin of a page.
     */
    public void setMarginTop( int value )
    {
        if( value < 0 )
        {
            throw ArgumentErrors.invalidValue( "margin", value, null );
        }
        // The new top margin plus the current bottom margin must fit the page height. Unlike the
        // left and right margin setters, this does not touch group section widths.
        if( this.paperHeight < value + engine.renderer.getReportProperties().getMarginBottom() )
        {
            throw ArgumentErrors.invalidValue( "page height is lesser than margin top and margin bottom", this.paperHeight
                    - value - engine.renderer.getReportProperties().getMarginBottom(), null );
        }
        this.marginTop = value;
    }

    /**
     * This method gets the top margin of a page.
     *
     * @return - the top margin of a page.
     */
    public int getMarginTop()
    {
        return marginTop;
    }

    /**
     * This method sets the bottom margin of a page.
     *
     * @param value - the bottom margin of a page.
     */
    public void setMarginBottom( int value )
    {
        if( value < 0 )
        {
            throw ArgumentErrors.invalidValue( "margin", value, null );
        }
        if( this.paperHeight < value + engine.renderer.getReportProperties().getMarginTop() )
        {
            throw ArgumentErrors.invalidValue( "page height lesser than margin top and margin bottom", this.paperHeight - value
                    - engine.renderer.getReportProperties().getMarginTop(), null );
        }
        this.marginBottom = value;
    }

    /**
     * This method gets the bottom margin of a page.
     *
     * @return - the bottom margin of a page.
     */
    public int getMarginBottom()
    {
        return marginBottom;
    }

    /**
     * This method sets the left margin of a page.
     *
     * @param value - the left margin of a page.
     *
     * @exception ReportException Exception
     */
    public void setMarginLeft( int value ) throws ReportException
    {
        if( value < 0 )
        {
            throw ArgumentErrors.invalidValue( "margin", value, null );
        }

        // The check and the width update use the new left margin together with the existing right
        // margin. The field is written only after a successful update.
        applyWidthToGroups( this.paperWidth - value
                - engine.renderer.getReportProperties().getMarginRight() );
        this.marginLeft = value;
    }

    /**
     * This method gets the left margin of a page.
     *
     * @return - the left margin of a page.
     */
    public int getMarginLeft()
    {
        return marginLeft;
    }

    /**
     * This method sets the right margin of a page.
     *
     * @param value - the right page margin of a page.
     *
     * @exception ReportException Exception
     */
    public void setMarginRight( int value ) throws ReportException
    {
        if( value < 0 )
        {
            throw ArgumentErrors.invalidValue( "margin", value, null );
        }

        applyWidthToGroups( this.paperWidth - value
                - engine.renderer.getReportProperties().getMarginLeft() );

        this.marginRight = value;
    }

    /**
     * This method gets the right margin of a page.
     *
     * @return - the right page margin of a page.
     */
    public int getMarginRight()
    {
        return marginRight;
    }

    /**
     * @return Returns the formatWithMultipleColumns.
     */
    public boolean isFormatWithMultipleColumns()
    {
        return formatWithMultipleColumns;
    }

    /**
     * @param formatWithMultipleColumns The formatWithMultipleColumns to set.
     */
    public void setFormatWithMultipleColumns( boolean formatWithMultipleColumns )
    {
        this.formatWithMultipleColumns = formatWithMultipleColumns;
    }

    /**
     * This method writes the report properties to the managed report (design).
     *
     * @param pw - the print writer.
     * @param tabs - the tabs before identation.
     */
    void writeProperties( PrintWriter pw, int tabs )
    {
        String indentGroup = BaseUtils.getIndent( tabs );
        tabs += 1;

        StringBuilder sb = new StringBuilder();
        XmlUtils.appendAttribute( sb, tabs, PropertyKey.PageWidth.name(), XmlUtils.toIntString( paperWidth ) );
        XmlUtils.appendAttribute( sb, tabs, PropertyKey.PageHeight.name(), XmlUtils.toIntString( paperHeight ) );
        XmlUtils.appendAttribute( sb, tabs, PropertyKey.PageOrientation.name(), XmlUtils.toIntString( paperOrientation ) );
        XmlUtils.appendAttribute( sb, tabs, PropertyKey.PageMarginLeft.name(), XmlUtils.toIntString( engine.renderer
                .getReportProperties().getMarginLeft() ) );
        XmlUtils.appendAttribute( sb, tabs, PropertyKey.PageMarginRight.name(), XmlUtils.toIntString( engine.renderer
                .getReportProperties().getMarginRight() ) );
        XmlUtils.appendAttribute( sb, tabs, PropertyKey.PageMarginTop.name(), XmlUtils.toIntString( engine.renderer
                .getReportProperties().getMarginTop() ) );
        XmlUtils.appendAttribute( sb, tabs, PropertyKey.PageMarginBottom.name(), XmlUtils.toIntString( engine.renderer
                .getReportProperties().getMarginBottom() ) );
        if( labelName != null )
        {
            XmlUtils.appendAttribute( sb, tabs, PropertyKey.MailingLabelType1.name(), labelName );
        }
        if( labelType2 != null )
        {
            XmlUtils.appendAttribute( sb, tabs, PropertyKey.MailingLabelType2.name(), labelType2 );
        }
        XmlUtils.appendAttribute( sb, tabs, PropertyKey.FormatWithMultipleColumns.name(),
                XmlUtils.printBoolean( formatWithMultipleColumns ) );
        XmlUtils.appendAttribute( sb, tabs, PropertyKey.MailingLabelWidth.name(), XmlUtils.toIntString( labelWidth ) );
        XmlUtils.appendAttribute( sb, tabs, PropertyKey.MailingLabelHeight.name(), XmlUtils.toIntString( labelHeight ) );
        XmlUtils.appendAttribute( sb, tabs, PropertyKey.MailingLabelDistanceVertical.name(), XmlUtils
                .toIntString( labelVertical ) );
        XmlUtils.appendAttribute( sb, tabs, PropertyKey.MailingLabelDistanceHorizontal.name(),
                XmlUtils.toIntString( labelHorizontal ) );
        XmlUtils.appendAttribute( sb, tabs, PropertyKey.AcrossThenDown.name(), XmlUtils.printBoolean( acrossThenDown ) );
        XmlUtils.appendAttribute( sb, tabs, PropertyKey.FormatGroupsWithMultipleColumns.name(),
                XmlUtils.printBoolean( formatGroupsWithMultipleColumns ) );

        XmlUtils.appendAttribute( sb, tabs, PropertyKey.Distinct.name(), XmlUtils.printBoolean( distinct ) );
        XmlUtils.appendAttribute( sb, tabs, PropertyKey.ShowSuppressedNodes.name(), XmlUtils.printBoolean( showSuppressedNodes ) );
        XmlUtils.appendAttribute( sb, tabs, PropertyKey.IgnoreFiltering.name(), XmlUtils.printBoolean( isIgnoreFiltering() ) );
        XmlUtils.appendAttribute( sb, tabs, PropertyKey.IgnoreSorting.name(), XmlUtils.printBoolean( isIgnoreSorting() ) );
        // A row buffer size of 0 is the default and is omitted. A non-zero size is written only
        // when StatementBinder accepts the current tables for row buffering.
        if( bufferSize != 0 && isValidForRowBuffer() )
        {
            XmlUtils.appendAttribute( sb, tabs, PropertyKey.Rowbuffer.name(), XmlUtils.toIntString( bufferSize ) );
        }
        XmlUtils.appendAttribute( sb, tabs, PropertyKey.ConvertDateTime.name(), XmlUtils.toIntString( databaseTables.getConvertDateTime() ) );
        XmlUtils.appendAttribute( sb, tabs, PropertyKey.SuppressIfNoRows.name(), XmlUtils.printBoolean( suppressIfNoRows ) );
        XmlUtils.appendAttribute( sb, tabs, PropertyKey.ConvertNullValuesToDefault.name(), XmlUtils.printBoolean( convertNullValuesToDefault ) );

        XmlUtils.appendAttribute( sb, tabs, PropertyKey.HidePageFooterInsideReportHeader.name(), XmlUtils.printBoolean( hidePageFooterInsideReportHeader ) );

        XmlUtils.appendAttribute( sb, tabs, PropertyKey.FormPrint.name(), XmlUtils.printBoolean( formPrint ) );
        // The formats are saved space-separated because parsing rebuilds them with value.split("
        // "). A format containing a space would therefore come back as several entries.
        if( enabledFormats != null && enabledFormats.length > 0 )
        {
            StringBuilder sb2 = new StringBuilder();
            for( int i = 0; i < enabledFormats.length; i++ )
            {
                if( i != 0 )
                {
                    sb2.append( ' ' );
                }
                sb2.append( enabledFormats[i] );
            }
            XmlUtils.appendAttribute( sb, tabs, PropertyKey.EnabledFormats.name(), sb2.toString() );
        }
        XmlUtils.appendAttribute( sb, tabs, PropertyKey.PrintingEnabled.name(), XmlUtils.printBoolean( printingEnabled ) );
        XmlUtils.appendAttribute( sb, tabs, PropertyKey.ClipboardEnabled.name(), XmlUtils.printBoolean( clipboardEnabled ) );
        XmlUtils.appendAttribute( sb, tabs, PropertyKey.ExportEnabled.name(), XmlUtils.printBoolean( exportEnabled ) );
        XmlUtils.appendAttribute( sb, tabs, PropertyKey.GroupTreeVisible.name(), XmlUtils.printBoolean( groupTreeVisible ) );

        if( reportLocale != null )
        {
            XmlUtils.appendAttribute( sb, tabs, PropertyKey.ReportLocale.name(), reportLocale.toString() );
        }

        // Only the non-default false is written. A missing attribute reads back as the field's
        // default, which is true.
        if( !saveDatasource )
        {
            XmlUtils.appendAttribute( sb, tabs, PropertyKey.SaveDatasource.name(), XmlUtils.printBoolean( saveDatasource ) );
        }

        // sb always holds at least the page size attributes, so the element is in practice always
        // written.
        if( sb.length() > 0 )
        {
            pw.print( indentGroup + "<" + "ReportProperties" + ">\n" );
            pw.print( sb );
            pw.print( indentGroup + "<" + "/" + "ReportProperties" + ">\n" );
        }
    }

    /**
     * This method parses a report property when creating a report from a managed report (design).
     *
     * @param node - the node id.
     * @param value - the node value.
     * @param parser - the parser.
     * @exception ReportException Exception
     */
    void parseProperty( int node, String value, ReportXmlParser parser ) throws ReportException
    {
        // Node ids come from registerPropertyKeys; each case here must match the number registered
        // for its key name there. Ids registered but not handled here (227-230, 258, 259) are
        // silently ignored. Integer.parseInt throws NumberFormatException on a non-numeric value,
        // which aborts the parse.
        switch( node )
        {
            case 231:
                paperWidth = Integer.parseInt( value );
                break;

            case 232:
                paperHeight = Integer.parseInt( value );
                break;

            case 233:
                marginLeft = Integer.parseInt( value );
                break;

            case 234:
                marginRight = Integer.parseInt( value );
                break;

            case 235:
                marginTop = Integer.parseInt( value );
                break;

            case 236:
                marginBottom = Integer.parseInt( value );
                break;

            case 237:
                formatWithMultipleColumns = Boolean.valueOf( value ).booleanValue();
                break;

            case 238:
                labelName = value;
                break;

            case 239:
                labelType2 = value;
                break;

            case 240:
                labelWidth = Integer.parseInt( value );
                break;

            case 241:
                labelHeight = Integer.parseInt( value );
                break;

            case 242: // mailing label distance vertical
                // Files with a major XML version below 6 stored the two label distances swapped,
                // so for them the vertical key fills labelHorizontal. The same swap is mirrored in
                // case 243 and both must change together.
                if( parser.majorXmlVersion >= 6 )
                {
                    labelVertical = Integer.parseInt( value );
                }
                else
                {
                    labelHorizontal = Integer.parseInt( value );
                }
                break;

            case 243: // mailing label distance horizontal
                if( parser.majorXmlVersion >= 6 )
                {
                    labelHorizontal = Integer.parseInt( value );
                }
                else
                {
                    labelVertical = Integer.parseInt( value );
                }
                break;

            case 244:
                acrossThenDown = Boolean.valueOf( value );
                break;

            case 245:
                // Summary info is held by the renderer, not by this class, so these keys require
                // engine.renderer to exist while parsing.
                engine.renderer.getSummaryInfo().setReportTitle( value );
                break;

            case 246:
                engine.renderer.getSummaryInfo().setAuthor( value );
                break;

            case 247:
                engine.renderer.getSummaryInfo().setKeywords( value );
                break;

            case 248:
                engine.renderer.getSummaryInfo().setSubject( value );
                break;

            case 249:
                engine.renderer.getSummaryInfo().setTemplate( value );
                break;

            case 250:
                engine.renderer.getSummaryInfo().setComments( value );
                break;

            case 251:
                engine.renderer.getSummaryInfo().setLastSaved( parser.parseDate( value ) );
                break;

            case 252:
                engine.renderer.getSummaryInfo().setCreated( parser.parseDate( value ) );
                break;

            case 253:
                // The date/time conversion mode is stored on the database tables, which
                // writeProperties reads back from there.
                databaseTables.setConvertDateTime( Integer.parseInt( value ) );
                break;

            case 254:
                this.distinct = Boolean.valueOf( value );
                break;

            case 2543:
                this.showSuppressedNodes = Boolean.valueOf( value );
                break;

            case 2541:
                setIgnoreSorting( Boolean.valueOf( value ) );
                break;

            case 2542:
                setIgnoreFiltering( Boolean.valueOf( value ) );
                break;

            case 255:
                this.bufferSize = Integer.parseInt( value );
                break;

            case 102223:
                this.paperOrientation = Integer.parseInt( value );
                break;

            case 2600:
                formatGroupsWithMultipleColumns = Boolean.valueOf( value );
                break;

            case 2601:
                this.suppressIfNoRows = Boolean.valueOf( value );
                break;

            case 2602:
                this.convertNullValuesToDefault = Boolean.valueOf( value );
                break;

            case 2603:
                this.hidePageFooterInsideReportHeader = Boolean.valueOf( value );
                break;

            case 2604:
                this.formPrint = Boolean.valueOf( value );
                break;
            case 2605:
                // split(" ") on an empty string yields one empty entry, not an empty array.
                this.enabledFormats = value.split( " " );
                break;
            case 2606:
                this.printingEnabled = Boolean.valueOf( value );
                break;
            case 2607:
                this.clipboardEnabled = Boolean.valueOf( value );
                break;
            case 2608:
                this.exportEnabled = Boolean.valueOf( value );
                break;
            case 2609:
                this.groupTreeVisible = Boolean.valueOf( value );
                break;
            case 2610:
                setReportLocale( parseLocale( value ) );
                break;
            case 2611:
                saveDatasource = Boolean.parseBoolean( value );
                break;
        }
    }

    /**
     * Register all report property keys to the key map
     *
     * @param keys the key map
     */
    static void registerPropertyKeys( StringIntMap keys )
    {
        // These names are the legacy property keys, and each id must match a case in
        // parseProperty. The ids 2541-2543 and 2600-2611 sit outside the 227-259 block, so new ids
        // must not collide with them.
        keys.put( "major_version", 227 );

        keys.put( "minor_version", 228 );

        keys.put( "major_xml_version", 229 );

        keys.put( "minor_xml_version", 230 );

        keys.put( "page width", 231 );

        keys.put( "page height", 232 );

        keys.put( "page orientation", 102223 );

        keys.put( "page margin left", 233 );

        keys.put( "page margin right", 234 );

        keys.put( "page margin top", 235 );

        keys.put( "page margin bottom", 236 );

        keys.put( "format with multiple columns", 237 );

        keys.put( "format groups with multiple columns", 2600 );

        keys.put( "mailing label type 1", 238 );

        keys.put( "mailing label type 2", 239 );

        keys.put( "mailing label width", 240 );

        keys.put( "mailing label height", 241 );

        keys.put( "mailing label distance vertical", 242 );

        keys.put( "mailing label distance horizontal", 243 );

        keys.put( "across then down", 244 );

        keys.put( "report title", 245 );

        keys.put( "report author", 246 );

        keys.put( "report keywords", 247 );

        keys.put( "report subject", 248 );

        keys.put( "report template", 249 );

        keys.put( "report comments", 250 );

        keys.put( "report last saved", 251 );

        keys.put( "report created", 252 );

        keys.put( "convert date time", 253 );

        keys.put( "distinct", 254 );

        keys.put( "show suppressed nodes", 2543 );

        keys.put( "ignore sorting", 2541 );

        keys.put( "ignore filtering", 2542 );

        keys.put( "rowbuffer", 255 );

        keys.put( "data source", 258 );

        keys.put( "data source desc", 259 );

        keys.put( "suppress if no rows", 2601 );

        keys.put( "convert null values to default", 2602 );

        keys.put( "hide PageFooter inside ReportHeader", 2603 );

        keys.put( "form print", 2604 );
        keys.put( "enabled formats", 2605 );
        keys.put( "printing enabled", 2606 );
        keys.put( "clipboard enabled", 2607 );
        keys.put( "export enabled", 2608 );
        keys.put( "group tree visible", 2609 );
        keys.put( "report locale", 2610 );
        keys.put( "save datasource", 2611 );
    }

    /**
     * This method sets the paper size.
     *
     * @param paperOrient - the paper orinetation.
     * @param paperFormat - the paper format.
     * @exception ReportException Exception
     */
    public void setPaperSize( int paperOrient, int paperFormat ) throws ReportException
    {
        // A valid format index runs from 1 to pageSizes.length/2. Group section widths are updated
        // before the landscape swap below, from the width the page has after it.
        if( paperFormat > 0 && paperFormat < pageSizes.length / 2 + 1 )
        {
            paperWidth = pageSizes[2 * ( paperFormat - 1 )];
            applyWidthToGroups( ( paperOrient == LANDSCAPE ? Math.max( paperWidth, pageSizes[( 2 * ( paperFormat - 1 ) ) + 1] ) : paperWidth ) - engine.renderer.getReportProperties().getMarginLeft()
                    - engine.renderer.getReportProperties().getMarginRight() );

            paperHeight = pageSizes[( 2 * ( paperFormat - 1 ) ) + 1];
            this.paperFormat = paperFormat;
        }
        else if( paperFormat != USERDEFINED_PAPER )
        {
            if( paperFormat == DEFAULT_PAPERSIZE )
            {
                String value = ReportStartup.configuration.get( ConfigKey.DEFAULT_PAPERSIZE.getKey(),
                        ConfigKey.DEFAULT_PAPERSIZE.getDefault() );
                // If the configured value is not a number or is out of range, the method warns and
                // falls back to format 1. In both cases paperSize ends up as 1.
                int paperSize = 1;
                try
                {
                    paperSize = Integer.parseInt( value );
                }
                catch( NumberFormatException ignored )
                {
                    if( BaseUtils.isWarning() )
                    {
                        BaseUtils.warning( "The value for \"default_PaperSize\" in the i-net Clear Reports configuration is invalid: "
                                + value );
                    }
                }
                if( paperSize <= 0 || paperSize >= pageSizes.length / 2 + 1 )
                {
                    if( BaseUtils.isWarning() )
                    {
                        BaseUtils.warning( "The value for \"default_PaperSize\" in the i-net Clear Reports configuration is invalid: "
                                + value );
                    }
                    paperSize = 1;
                }

                paperWidth = pageSizes[2 * ( paperSize - 1 )];
                applyWidthToGroups( ( paperOrient == LANDSCAPE ? Math.max( paperWidth, pageSizes[( 2 * ( paperSize - 1 ) ) + 1] ) : paperWidth ) - engine.renderer.getReportProperties().getMarginLeft()
                        - engine.renderer.getReportProperties().getMarginRight() );
                paperHeight = pageSizes[( 2 * ( paperSize - 1 ) ) + 1];
                this.paperFormat = paperSize;
            }
            else
            {
                // Any other unsupported positive or negative value becomes Letter. Group widths
                // are not reapplied on this path.
                BaseUtils.warning( "Unsupported paper size: " + paperFormat + "! Use Letter instead.\n" );
                paperWidth = pageSizes[2 * ( PAPER_LETTER - 1 )];
                paperHeight = pageSizes[( 2 * ( PAPER_LETTER - 1 ) ) + 1];
                this.paperFormat = PAPER_LETTER;
            }
        }
        // USERDEFINED_PAPER keeps the current width and height. They are swapped only when their
        // shape does not match the orientation, so calling it twice with LANDSCAPE keeps landscape.
        paperOrientation = paperOrient;
        if( paperOrient == LANDSCAPE ? paperWidth < paperHeight : paperOrient == PORTRAIT && paperWidth > paperHeight )
        {
            int tmp = paperWidth;
            paperWidth = paperHeight;
            paperHeight = tmp;
        }
    }

    /**
     * @return Returns the hidePageFooterInsideReportHeader. Test if the page footer should be removed when a section of
     *         the report header fills the whole page and no other section is on the page.
     */
    public boolean isHidePageFooterInsideReportHeader()
    {
        return this.hidePageFooterInsideReportHeader;
    }

    /**
     * @param hidePageFooterInsideReportHeader The hidePageFooterInsideReportHeader to set. Test if the page footer
     *            should be removed when a section of the report header fills the whole page and no other section is on
     *            the page.
     */
    public void setHidePageFooterInsideReportHeader( boolean hidePageFooterInsideReportHeader )
    {
        this.hidePageFooterInsideReportHeader = hidePageFooterInsideReportHeader;
    }

    public void setFormPrint( boolean formPrint )
    {
        this.formPrint = formPrint;
    }

    public boolean isFormPrint()
    {
        return formPrint;
    }

    public void setPrintingEnabled( boolean printingEnabled )
    {
        this.printingEnabled = printingEnabled;
    }

    public boolean isPrintingEnabled()
    {
        return printingEnabled;
    }

    public void setEnabledFormats( String[] formats )
    {
        enabledFormats = formats;
    }

    public String[] getEnabledFormats()
    {
        return enabledFormats;
    }

    public void setClipboardEnabled( boolean clipboardEnabled )
    {
        this.clipboardEnabled = clipboardEnabled;
    }

    public boolean isClipboardEnabled()
    {
        return clipboardEnabled;
    }

    public void setExportEnabled( boolean exportEnabled )
    {
        this.exportEnabled = exportEnabled;
    }

    public boolean isExportEnabled()
    {
        return exportEnabled;
    }

    /**
     * Set the visibility of the group tree.
     *
     * @param groupTreeVisible true if the group tree shall be visible
     */
    public void setGroupTreeVisible( boolean groupTreeVisible )
    {
        this.groupTreeVisible = groupTreeVisible;
    }

    /**
     * Get the visibility of the group tree.
     *
     * @return true if the group tree shall be visible, false otherwise
     */
    public boolean isGroupTreeVisible()
    {
        return groupTreeVisible;
    }

    /**
     * @return true if the sorting will be explicit ignored
     */
    @Deprecated
    public boolean isIgnoreSorting()
    {
        return ignoreSorting;
    }

    /**
     * @param ignoreSorting true the sorting will be explicit ignored
     */
    @Deprecated
    public void setIgnoreSorting( boolean ignoreSorting )
    {
        this.ignoreSorting = ignoreSorting;
    }

    /**
     * @return true if the filtering will be explicit ignored
     */
    @Deprecated
    public boolean isIgnoreFiltering()
    {
        return ignoreFiltering;
    }

    /**
     * @param ignoreFiltering true the filtering will be explicit ignored
     */
    @Deprecated
    public void setIgnoreFiltering( boolean ignoreFiltering )
    {
        this.ignoreFiltering = ignoreFiltering;
    }

    /**
     * The unique identifiers of all supported attributes in the XML file for the class {@link ReportProperties}.
     */
    private enum PropertyKey
    {
        /** The default attribute. */
        DefaultAttribute,
        /** @see ReportProperties#paperWidth */
        PageWidth,
        /** @see ReportProperties#paperHeight */
        PageHeight,
        /** @see ReportProperties#paperOrientation */
        PageOrientation,
        /** @see ReportProperties#marginLeft */
        PageMarginLeft,
        /** @see ReportProperties#marginRight */
        PageMarginRight,
        /** @see ReportProperties#marginTop */
        PageMarginTop,
        /** @see ReportProperties#marginBottom */
        PageMarginBottom,
        /** @see ReportProperties#labelName */
        MailingLabelType1,
        /** @see ReportProperties#labelType2 */
        MailingLabelType2,
        /** @see ReportProperties#labelWidth */
        MailingLabelWidth,
        /** @see ReportProperties#labelHeight */
        MailingLabelHeight,
        /** @see ReportProperties#labelHorizontal */
        MailingLabelDistanceHorizontal,
        /** @see ReportProperties#labelVertical */
        MailingLabelDistanceVertical,
        /** @see ReportProperties#acrossThenDown */
        AcrossThenDown,
        /** @see ReportProperties#formatGroupsWithMultipleColumns */
        FormatGroupsWithMultipleColumns,
        /** @see DatabaseTables */
        ConvertDateTime,
        /** @see ReportProperties#distinct */
        Distinct,
        /** @see ReportProperties#ignoreFiltering */
        IgnoreFiltering,
        /** @see ReportProperties#ignoreSorting */
        IgnoreSorting,
        /** @see ReportProperties#bufferSize */
        Rowbuffer,
        /** not used */
        DataSource,
        /** not used */
        DataSourceDesc,
        /** @see ReportProperties#formatWithMultipleColumns */
        FormatWithMultipleColumns,
        /** @see ReportProperties#suppressIfNoRows */
        SuppressIfNoRows,
        /** @see ReportProperties#convertNullValuesToDefault */
        ConvertNullValuesToDefault,
        /** @see ReportProperties#hidePageFooterInsideReportHeader */
        HidePageFooterInsideReportHeader,
        /** @see ReportProperties#formPrint */
        FormPrint,
        /** @see ReportProperties#enabledFormats */
        EnabledFormats,
        /** @see ReportProperties#printingEnabled */
        PrintingEnabled,
        /** @see ReportProperties#clipboardEnabled */
        ClipboardEnabled,
        /** @see ReportProperties#exportEnabled */
        ExportEnabled,
        /** @see ReportProperties#groupTreeVisible */
        GroupTreeVisible,
        /** @see ReportProperties#showSuppressedNodes */
        ShowSuppressedNodes,
        /** @see ReportProperties#reportLocale */
        ReportLocale,
        /** @see ReportProperties#saveDatasource */
        SaveDatasource,

        /** unknown property */
        Unknown;

        /** The name list of all defined keys, used for a fast mapping from tag to key. */
        private static HashMap<String, PropertyKey> nameMap = new HashMap<String, PropertyKey>();

        /**
         * Each key must be entered under exactly its constant name, because writeProperties writes
         * name() and fromName reads it back. A missing entry makes that attribute parse as Unknown
         * and be dropped.
         */
        static
        {
            nameMap.put( "DefaultAttribute", DefaultAttribute );
            nameMap.put( "PageWidth", PageWidth );
            nameMap.put( "PageHeight", PageHeight );
            nameMap.put( "PageOrientation", PageOrientation );
            nameMap.put( "PageMarginLeft", PageMarginLeft );
            nameMap.put( "PageMarginRight", PageMarginRight );
            nameMap.put( "PageMarginTop", PageMarginTop );
            nameMap.put( "PageMarginBottom", PageMarginBottom );
            nameMap.put( "MailingLabelType1", MailingLabelType1 );
            nameMap.put( "MailingLabelType2", MailingLabelType2 );
            nameMap.put( "MailingLabelWidth", MailingLabelWidth );
            nameMap.put( "MailingLabelHeight", MailingLabelHeight );
            nameMap.put( "MailingLabelDistanceHorizontal", MailingLabelDistanceHorizontal );
            nameMap.put( "MailingLabelDistanceVertical", MailingLabelDistanceVertical );
            nameMap.put( "AcrossThenDown", AcrossThenDown );
            nameMap.put( "FormatGroupsWithMultipleColumns", FormatGroupsWithMultipleColumns );
            nameMap.put( "ConvertDateTime", ConvertDateTime );
            nameMap.put( "Distinct", Distinct );
            nameMap.put( "IgnoreFiltering", IgnoreFiltering );
            nameMap.put( "IgnoreSorting", IgnoreSorting );
            nameMap.put( "Rowbuffer", Rowbuffer );
            nameMap.put( "DataSource", DataSource );
            nameMap.put( "DataSourceDesc", DataSourceDesc );
            nameMap.put( "FormatWithMultipleColumns", FormatWithMultipleColumns );
            nameMap.put( "SuppressIfNoRows", SuppressIfNoRows );
            nameMap.put( "ConvertNullValuesToDefault", ConvertNullValuesToDefault );
            nameMap.put( "HidePageFooterInsideReportHeader", HidePageFooterInsideReportHeader );
            nameMap.put( "FormPrint", FormPrint );
            nameMap.put( "EnabledFormats", EnabledFormats );
            nameMap.put( "PrintingEnabled", PrintingEnabled );
            nameMap.put( "ClipboardEnabled", ClipboardEnabled );
            nameMap.put( "ExportEnabled", ExportEnabled );
            nameMap.put( "GroupTreeVisible", GroupTreeVisible );
            nameMap.put( "ShowSuppressedNodes", ShowSuppressedNodes );
            nameMap.put( "ReportLocale", ReportLocale );
            nameMap.put( "SaveDatasource", SaveDatasource );
        }

        /**
         * Map a tag to the key.
         *
         * @param tag the unique XML tag
         * @return the declared key for the tag, if the tag is unknown Unknown is returned.
         */
        private static PropertyKey fromName( final String tag )
        {
            PropertyKey key = nameMap.get( tag );
            if( key == null )
            {
                key = Unknown;
            }
            return key;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( XMLTag ctx, String name, Attributes attr, Map<String, Object> parserCache )
            throws FatalParserException
    {
        String value = attr.getValue( "value" );
        // Only attributes named "value" carry data; an element without one leaves every property
        // unchanged. Returning null means this parser never hands a child parser back to the
        // caller.
        if( value == null )
        {
            return null;
        }

        // Unknown names and the names with no case below (DefaultAttribute, DataSource,
        // DataSourceDesc) are skipped without an error.
        PropertyKey key = PropertyKey.fromName( name );
        if( key == PropertyKey.Unknown )
        {
            return null;
        }

        // Unlike parseProperty, this path has no version switch for the label distances, because
        // writeProperties stores each distance under its own name.
        switch( key )
        {
            case PageWidth:
                paperWidth = Integer.parseInt( value );
                break;

            case PageHeight:
                paperHeight = Integer.parseInt( value );
                break;

            case PageOrientation:
                this.paperOrientation = Integer.parseInt( value );
                break;

            case PageMarginLeft:
                marginLeft = Integer.parseInt( value );
                break;

            case PageMarginRight:
                marginRight = Integer.parseInt( value );
                break;

            case PageMarginTop:
                marginTop = Integer.parseInt( value );
                break;

            case PageMarginBottom:
                marginBottom = Integer.parseInt( value );
                break;

            case MailingLabelType1:
                labelName = value;
                break;

            case MailingLabelType2:
                labelType2 = value;
                break;

            case MailingLabelWidth:
                labelWidth = Integer.parseInt( value );
                break;

            case MailingLabelHeight:
                labelHeight = Integer.parseInt( value );
                break;

            case MailingLabelDistanceHorizontal:
                labelHorizontal = Integer.parseInt( value );
                break;

            case MailingLabelDistanceVertical:
                labelVertical = Integer.parseInt( value );
                break;

            case AcrossThenDown:
                acrossThenDown = Boolean.valueOf( value );
                break;

            case FormatGroupsWithMultipleColumns:
                formatGroupsWithMultipleColumns = Boolean.valueOf( value );
                break;

            case ConvertDateTime:
                databaseTables.setConvertDateTime( Integer.parseInt( value ) );
                break;

            case Distinct:
                this.distinct = Boolean.valueOf( value );
                break;

            case IgnoreFiltering:
                setIgnoreFiltering( Boolean.valueOf( value ) );
                break;

            case IgnoreSorting:
                setIgnoreSorting( Boolean.valueOf( value ) );
                break;

            case Rowbuffer:
                this.bufferSize = Integer.parseInt( value );
                break;

            case FormatWithMultipleColumns:
                formatWithMultipleColumns = Boolean.valueOf( value ).booleanValue();
                break;

            case SuppressIfNoRows:
                this.suppressIfNoRows = Boolean.valueOf( value );
                break;

            case ConvertNullValuesToDefault:
                this.convertNullValuesToDefault = Boolean.valueOf( value );
                break;

            case HidePageFooterInsideReportHeader:
                this.hidePageFooterInsideReportHeader = Boolean.valueOf( value );
                break;

            case FormPrint:
                this.formPrint = Boolean.valueOf( value );
                break;
            case EnabledFormats:
                this.enabledFormats = value.split( " " );
                break;
            case PrintingEnabled:
                this.printingEnabled = Boolean.valueOf( value );
                break;
            case ClipboardEnabled:
                this.clipboardEnabled = Boolean.valueOf( value );
                break;
            case ExportEnabled:
                this.exportEnabled = Boolean.valueOf( value );
                break;
            case GroupTreeVisible:
                this.groupTreeVisible = Boolean.valueOf( value );
                break;
            case ShowSuppressedNodes:
                this.showSuppressedNodes = Boolean.valueOf( value );
                break;
            case ReportLocale:
                setReportLocale( parseLocale( value ) );
                break;
            case SaveDatasource:
                saveDatasource = Boolean.parseBoolean( value );
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseText( String value, Map<String, Object> parserCache )
    {
        // There is no text in this node, ignore it
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseEndElement( XMLTag ctx, String name, Map<String, Object> parserCache ) throws FatalParserException
    {
        // there is no sub element
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDOMParser()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseDOM( Node node, Map<String, Object> parserCache ) throws FatalParserException
    {
        // no need to handle nodes of other nodes in properties
    }

    //
    // support special locale for the report
    //

    /**
     * Set this report special user locale. It could be NULL and the locale will set use the default System locale.
     *
     * @param reportLocale the locale
     */
    public void setReportLocale( Locale reportLocale )
    {
        // The comparison with the VM default uses object identity, not equals.
        if( BaseUtils.isInfo() && reportLocale != Locale.getDefault() )
        {
            BaseUtils.info( "Set server locale for the current report: "
                    + ( reportLocale != null ? reportLocale : Locale.getDefault() + " (VM default)" ) );
        }

        // It could give a warning in case the language code is not a valid from the JDK
        if( reportLocale != null && reportLocale != Locale.getDefault() && BaseUtils.isWarning() )
        {
            String msg = LocaleUtils.checkLocale( reportLocale );
            if( msg != null )
            {
                BaseUtils.warning( "setReportLocale: " + msg );
            }
        }

        this.reportLocale = reportLocale;

        // Without an engine and renderer, only the field is stored. Renderer and sub-report
        // locales are left alone.
        if( this.engine == null || this.engine.renderer == null )
        {
            return;
        }
        FieldRegistry registry = this.engine.renderer;
        if( reportLocale != null )
        {
            // The server and client locales follow the report locale only while they are the
            // current locale, which is judged by identity. A separately chosen client locale is
            // kept.
            if( registry.currentLocale == registry.serverLocale )
            {
                registry.serverLocale = reportLocale;
            }
            if( registry.currentLocale == registry.clientLocale )
            {
                registry.clientLocale = reportLocale;
                Accumulator.countClientLanguages( registry.clientLocale );
            }
            registry.currentLocale = reportLocale;
            // update all context , if there are sub-report
            if( registry.contexts != null )
            {
                // Sub-report contexts copy the renderer's locales so that they all format values
                // the same way.
                for( int i = 0; i < registry.contexts.size(); i++ )
                {
                    ReportContext rc = registry.contexts.get( i );
                    rc.serverLocale = registry.serverLocale;
                    rc.clientLocale = registry.clientLocale;
                    rc.currentLocale = reportLocale;
                }
            }
        }
        else
        {
            // use Java default if Report Locale is null
            setReportLocale( Locale.getDefault() );
            this.reportLocale = null;
        }
    }

    /**
     * Returns this special report locale or <code>null</code>.
     *
     * @return the java locale
     */
    public Locale getReportLocale()
    {
        return reportLocale;
    }

    /**
     * Build the Java Locale from the XML locale attribute
     *
     * @param localeString as String format
     * @return the locale or <code>null</code>.
     */
    private Locale parseLocale( String localeString )
    {
        // An empty or null string yields null, which setReportLocale treats as the VM default.
        if( localeString == null || localeString.length() <= 0 )
        {
            return null;
        }
        // Test string format and correctly assignment of locale code in the Java ISO/JDK specification area
        if( BaseUtils.isWarning() )
        {
            String msg = LocaleUtils.checkLocaleString( localeString );
            if( msg != null )
            {
                BaseUtils.warning( "parseLocaleFromString: " + msg );
            }
        }
        return LocaleUtils.valueOf( localeString );
    }

    /** @return Returns the ccFormat. */
    public boolean isCCFormat()
    {
        return ccFormat;
    }

    void setCCFormat( boolean ccFormat )
    {
        this.ccFormat = ccFormat;
    }

    int getXmlStyleA()
    {
        return xmlStyleA;
    }

    void setXmlStyleA( int xmlStyleA )
    {
        this.xmlStyleA = xmlStyleA;
    }

    int getXmlStyleB()
    {
        return xmlStyleB;
    }

    void setXmlStyleB( int xmlStyleB )
    {
        this.xmlStyleB = xmlStyleB;
    }

    public int getXMLMajorVersion()
    {
        return xmlMajorVersion;
    }

    void setXMLMajorVersion( int xmlMajorVersion )
    {
        this.xmlMajorVersion = xmlMajorVersion;
    }

    public int getXMLMinorVersion()
    {
        return xmlMinorVersion;
    }

    void setXMLMinorVersion( int xmlMinorVersion )
    {
        this.xmlMinorVersion = xmlMinorVersion;
    }

    public void setSaveDatasource( boolean saveDatasource )
    {
        this.saveDatasource = saveDatasource;
    }

    public boolean isSaveDatasource()
    {
        return saveDatasource;
    }
}
