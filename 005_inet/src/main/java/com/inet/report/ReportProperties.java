package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.list.StringIntMap;
import com.inet.lib.util.LocaleUtils;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ParserGroup;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * The ReportProperties class contains all information about the current report page layout: dimensions, orientation and
 * so on.
 */
@PublicApi
public class ReportProperties implements NodeParser, Serializable {

    /**
     * Read when setPaperSize gets DEFAULT_PAPERSIZE. Invalid values fall back to Letter.
     */
    static final ConfigValue<Integer> defaultPaperSize = new ConfigValue<>( ConfigKey.DEFAULT_PAPERSIZE );

    static final ConfigValue<Integer> defaultPaperOrientation = new ConfigValue<>( ConfigKey.DEFAULT_ORIENTATION );

    /**
     * Paper orientation default value, printer specific.
     */
    public static final int DEFAULT_PAPER_ORIENTATION = 0;

    /**
     * Paper orientation portrait value.
     */
    public static final int PORTRAIT = 1;

    /**
     * Paper orientation landscape value.
     */
    public static final int LANDSCAPE = 2;

    /**
     * Paper size default value, printer specific.
     */
    public static final int DEFAULT_PAPERSIZE = 0;

    /**
     * Paper constant value for wordpad letter format.
     */
    public static final int PAPER_LETTER = 1;

    /**
     * Paper constant value for wordpad small letter format.
     */
    public static final int PAPER_LETTER_SMALL = 2;

    /**
     * Paper constant value for wordpad tabloid format.
     */
    public static final int PAPER_TABLOID = 3;

    /**
     * Paper constant value for wordpad ledger format.
     */
    public static final int PAPER_LEDGER = 4;

    /**
     * Paper constant value for wordpad legal format.
     */
    public static final int PAPER_LEGAL = 5;

    /**
     * Paper constant value for wordpad statement format.
     */
    public static final int PAPER_STATEMENT = 6;

    /**
     * Paper constant value for wordpad executive format.
     */
    public static final int PAPER_EXECUTIVE = 7;

    /**
     * Paper constant value for wordpad a3 format.
     */
    public static final int PAPER_A3 = 8;

    /**
     * Paper constant value for wordpad a4 format.
     */
    public static final int PAPER_A4 = 9;

    /**
     * Paper constant value for wordpad a4 small format.
     */
    public static final int PAPER_A4_SMALL = 10;

    /**
     * Paper constant value for wordpad a5 format.
     */
    public static final int PAPER_A5 = 11;

    /**
     * Paper constant value for wordpad B4 format.
     */
    public static final int PAPER_B4 = 12;

    /**
     * Paper constant value for wordpad B5 format.
     */
    public static final int PAPER_B5 = 13;

    /**
     * Paper constant value for wordpad folio format.
     */
    public static final int PAPER_FOLIO = 14;

    /**
     * Paper constant value for wordpad quatro format.
     */
    public static final int PAPER_QUATRO = 15;

    /**
     * Paper constant value for wordpad 10x14 format.
     */
    public static final int PAPER_10_X_14 = 16;

    /**
     * Paper constant value for wordpad 11x17 format.
     */
    public static final int PAPER_11_X_17 = 17;

    /**
     * Paper constant value for wordpad note format.
     */
    public static final int PAPER_NOTE = 18;

    /**
     * Paper constant value for wordpad envelope number 9 format.
     */
    public static final int PAPER_ENVELOPE_9 = 19;

    /**
     * Paper constant value for wordpad envelope number 10 format.
     */
    public static final int PAPER_ENVELOPE_10 = 20;

    /**
     * Paper constant value for wordpad envelope number 11 format.
     */
    public static final int PAPER_ENVELOPE_11 = 21;

    /**
     * Paper constant value for wordpad envelope number 12 format.
     */
    public static final int PAPER_ENVELOPE_12 = 22;

    /**
     * Paper constant value for wordpad envelope number 14 format.
     */
    public static final int PAPER_ENVELOPE_14 = 23;

    /**
     * Paper constant value for wordpad C sheet format.
     */
    public static final int PAPER_C_SHEET = 24;

    /**
     * Paper constant value for wordpad D sheet format.
     */
    public static final int PAPER_D_SHEET = 25;

    /**
     * Paper constant value for wordpad E sheet format.
     */
    public static final int PAPER_E_SHEET = 26;

    /**
     * Paper constant value for wordpad envelope DL format.
     */
    public static final int PAPER_ENVELOPE_DL = 27;

    /**
     * Paper constant value for wordpad envelope C5 format.
     */
    public static final int PAPER_ENVELOPE_C5 = 28;

    /**
     * Paper constant value for wordpad envelope number C3 format.
     */
    public static final int PAPER_ENVELOPE_C3 = 29;

    /**
     * Paper constant value for wordpad envelope C4 format.
     */
    public static final int PAPER_ENVELOPE_C4 = 30;

    /**
     * Paper constant value for wordpad envelope C6 format.
     */
    public static final int PAPER_ENVELOPE_C6 = 31;

    /**
     * Paper constant value for wordpad envelope C65 format.
     */
    public static final int PAPER_ENVELOPE_C65 = 32;

    /**
     * Paper constant value for wordpad envelope B4 format.
     */
    public static final int PAPER_ENVELOPE_B4 = 33;

    /**
     * Paper constant value for wordpad envelope B5 format.
     */
    public static final int PAPER_ENVELOPE_B5 = 34;

    /**
     * Paper constant value for wordpad envelope B6 format.
     */
    public static final int PAPER_ENVELOPE_B6 = 35;

    /**
     * Paper constant value for wordpad envelope italy format.
     */
    public static final int PAPER_ENVELOPE_ITALY = 36;

    /**
     * Paper constant value for wordpad envelope monarch format.
     */
    public static final int PAPER_ENVELOPE_MONARCH = 37;

    /**
     * Paper constant value for wordpad envelope personal format.
     */
    public static final int PAPER_ENVELOPE_PERSONAL = 38;

    /**
     * Paper constant value for wordpad fanfold US format.
     */
    public static final int PAPER_FANFOLD_US = 39;

    /**
     * Paper constant value for wordpad fanfold standard german format.
     */
    public static final int PAPER_FANFOLD_STD_GERMAN = 40;

    /**
     * Paper constant value for wordpad fanfold legal german format.
     */
    public static final int PAPER_FANFOLD_LEGAL_GERMAN = 41;

    /**
     * Paper constant value for wordpad B4 ISO format.
     */
    public static final int PAPER_B4_ISO = 42;

    /**
     * Paper constant value for wordpad japanese postcard format.
     */
    public static final int PAPER_JAPANESE_POSTCARD = 43;

    /**
     * Paper constant value for wordpad 9x11 format.
     */
    public static final int PAPER_9_X_11 = 44;

    /**
     * Paper constant value for wordpad 10x11 format.
     */
    public static final int PAPER_10_X_11 = 45;

    /**
     * Paper constant value for wordpad 15x11 format.
     */
    public static final int PAPER_15_X_11 = 46;

    /**
     * Paper constant value for wordpad a2 format.
     */
    public static final int PAPER_A2 = 66;

    /**
     * Maximum Paper constant value for wordpad.
     */
    public static final int PAPER_MAX = 132;

    /**
     * User defined paper size.
     */
    public static final int USERDEFINED_PAPER = 256;

    /**
     * Known PaperSizes, as pairs of width and height in twips.
     */
    public static final int[] pageSizes = { 12240, 15840, 12240, 15840, 15840, 24480, 24480, 15840, 12240, 20160, 7920,
                                            12240, 10440, 15120, 16839, 23814, 11907, 16839, 11907, 16839, 8419, 11907,
                                            14571, 20638, 10319, 14571, 12240, 18720, 12190, 15592, 14400, 20160, 15840,
                                            24480, 12240, 15840, 5580, 12780, 5940, 13680, 6480, 14940, 6840, 15840,
                                            7200, 16560, 24480, 31680, 31680, 48960, 48960, 63360, 6237, 12474, 9185,
                                            12984, 18370, 25968, 12984, 18370, 6463, 9185, 6463, 12984, 14175, 20015,
                                            9979, 14175, 9979, 7087, 6237, 13041, 5580, 10800, 5220, 9360, 21420, 15840,
                                            12240, 17280, 12240, 18720, 23814, 33679, 5670, 8391, 12960, 15840, 14400,
                                            15840, 21600, 15840, 12474, 12474, 12240, 15840, 12240, 15840, 13680, 17280,
                                            13680, 21600, 16833, 25920, 13348, 16833, 12240, 15840, 11907, 16839, 13680,
                                            17280, 12870, 20185, 17293, 27612, 12240, 18273, 11907, 18711, 8391, 11907,
                                            10319, 14571, 18257, 25231, 9865, 13324, 11396, 15649, 23814, 33679, 16839,
                                            23814, 18257, 25231, 11340, 8391, 5953, 8391, 12240, 15840, 12240, 15840,
                                            12240, 15840, 12240, 15840, 15840, 12240, 23814, 16839, 16839, 11907, 11907,
                                            8419, 1927, 14571, 14571, 10319, 8391, 567, 8391, 11340, 8391, 5953, 12240,
                                            15840, 12240, 15840, 12240, 15840, 12240, 15840, 7257, 10319, 10319, 7257,
                                            17280, 15840, 12240, 15840, 12240, 15840, 8278, 12190, 5499, 8561, 5499,
                                            8561, 5783, 9355, 5783, 9979, 7087, 9979, 6237, 11793, 6237, 12474, 6804,
                                            13041, 9072, 13041, 6804, 17520, 12984, 18370, 18370, 25968, 12240, 15840,
                                            12240, 15840, 12240, 15840, 9355, 5783, 9979, 5783, 9979, 7087, 11793, 6237,
                                            12474, 6237, 13041, 6804, 13041, 9072, 17520, 6804, 18370, 12984, 25968,
                                            18370, 3600, 4800, 3600, 6000, 3600, 6480, 4800, 7200, 7200, 12000, 7200,
                                            12810, 9600, 14400, 15360, 11520, 19200, 10800, 28800, 16200, 5669, 8504,
                                            5760, 8640, 5953, 8391, 7937, 8504 };

    private final DatabaseTables                 databaseTables;
    private boolean                              suppressIfNoRows                = false;
    private boolean                              distinct                        = false;
    private boolean                              convertNullValuesToDefault      = false;
    private int                                  rowBufferSize                   = 0;

    private boolean                              showSuppressedGroupTreeNodes    = true;
    private boolean                              ignoreSorting                   = false;
    private boolean                              ignoreFiltering                 = false;

    boolean                                      formatWithMultipleColumns       = false;
    boolean                                      formatGroupsWithMultipleColumns = false;

    String                                       labelType1                      = "";
    String                                       labelType2                      = "";
    int                                          labelWidth                      = 0;
    int                                          labelHeight                     = 0;
    int                                          labelHorizontal                 = 0;
    int                                          labelVertical                   = 0;
    boolean                                      acrossThenDown                  = false;
    private Locale                               reportLocale;

    /**
     * The defaults are the A4 pair from pageSizes, in twips. paperFormat starts as
     * USERDEFINED_PAPER, so getPaperFormat derives 9 from these values.
     */
    private int                                  paperWidth                      = 11907;
    private int                                  paperHeight                     = 16839;
    private int                                  paperFormat                     = 256;
    private int                                  paperOrientation                = DEFAULT_PAPER_ORIENTATION;
    /**
     * 720 twips is half an inch on each side.
     */
    private int                                  marginLeft                      = 720;
    private int                                  marginRight                     = 720;
    private int                                  marginTop                       = 720;
    private int                                  marginBottom                    = 720;

    private boolean                              hidePageFooterInsideReportHeader;

    private boolean                              formPrint;

    private boolean                              printingEnabled                 = true;
    private String[]                             enabledFormats;

    /**
     * The clipboard access control.
     */
    private boolean                              clipboardEnabled                = true;

    private boolean                              exportEnabled                   = true;
    private boolean                              groupTreeVisible                = true;

    private boolean                              ccFormat                        = true;

    private int                                  ccWidth;

    private int                                  ccHeight;

    /**
     * This starts at the running engine's major version. Reading a file may set it lower, and
     * applyParsedValue checks it to order the label distances.
     */
    private int                                  xmlMajorVersion                 = Engine.getMajorVersion();

    private int                                  xmlMinorVersion                 = 0;

    private boolean                              saveDatasource                  = true;
    Engine                                       engine;

    /**
     * The database tables are fixed for this object's lifetime and are used for row buffer checks
     * and date-time conversion. The engine gives access to the controller holding the groups and
     * margins.
     */
    ReportProperties( DatabaseTables dbTables, Engine engine ){
        this.databaseTables = dbTables;
        this.engine = engine;
    }

    /**
     * This method returns if the current report should be suppressed if there are no records in the connected
     * datasource.
     *
     * @return true if the report should be suppressed if the datasource is empty, otherwise false
     */
    public boolean isSuppressIfNoRows() {
        return suppressIfNoRows;
    }

    /**
     * Set the flag which causes the report to be suppressed if no records are found in the connected datasource.
     *
     * @param suppressIfNoRows true if the report should be suppressed if the datasource is empty, otherwise false
     */
    public void setSuppressIfNoRows( boolean suppressIfNoRows ) {
        this.suppressIfNoRows = suppressIfNoRows;
    }

    /**
     * If set to true, the data is filtered in a way that duplicate rows are removed (alike the SQL DISTINCT concept).
     *
     * @param newDistinct if duplicates has be removed
     */
    public void setDistinct( boolean newDistinct ) {
        distinct = newDistinct;
    }

    /**
     * @return if duplicates has been removed
     * @see #setDistinct(boolean)
     */
    public boolean isDistinct() {
        return distinct;
    }

    /**
     * @return true if null values should be converted to the default value for its datatype.
     */
    public boolean isConvertNullValuesToDefault() {
        return convertNullValuesToDefault;
    }

    /**
     * Set a flag if null values should be converted to the default value for its datatype.
     *
     * @param convertNullValuesToDefault true if null values should be converted to the default value for its datatype.
     */
    public void setConvertNullValuesToDefault( boolean convertNullValuesToDefault ) {
        this.convertNullValuesToDefault = convertNullValuesToDefault;
    }

    /**
     * Defines flag that all groups nodes will be shown in group tree if group data are suppressed.
     *
     * @return show all nodes
     */
    public boolean isShowSuppressedGroupTreeNodes() {
        return showSuppressedGroupTreeNodes;
    }

    /**
     * @param showSuppressedGroupTreeNodes false to show nodes without suppressed data or true for all nodes.
     */
    public void setShowSuppressedGroupTreeNodes( boolean showSuppressedGroupTreeNodes ) {
        this.showSuppressedGroupTreeNodes = showSuppressedGroupTreeNodes;
    }

    /**
     * Sets the number of rows hold in buffer.
     * 
     * @param rowCount the number of rows
     */
    public void setRowBufferSize( int rowCount ) {
        rowBufferSize = rowCount;
    }

    /**
     * Gets the number of rows hold in buffer.
     *
     * @return the number of rows
     * @see #setRowBufferSize(int)
     */
    public int getRowBufferSize() {
        return rowBufferSize;
    }

    /**
     * Checks the report and its datasources if it is valid to use a row buffer.
     *
     * @return true if the report can have a row buffer
     * @see #setRowBufferSize(int)
     * @see #getRowBufferSize()
     */
    public boolean isValidForRowBuffer() {
        return RowBufferSupport.isValidForRowBuffer( databaseTables );
    }

    /**
     * This method sets the paper orientation and size for this report.
     *
     * @param paperOrient the orientation for the report
     * @param paperSize the size of report
     * @throws ReportException when the paperSize is not valid
     */
    public void setPaperOrient( int paperOrient, int paperSize ) throws ReportException {
        // Only 0 to PAPER_MAX and USERDEFINED_PAPER pass. A value above the table size but not
        // above PAPER_MAX still passes here, and setPaperSize then turns it into Letter.
        if( paperSize != USERDEFINED_PAPER && ( paperSize < 0 || paperSize > PAPER_MAX ) ) {
            throw FieldExceptions.newInvalidReportValue( "paperSize", paperSize, null );
        }
        // This is set before setPaperSize. For table formats, the default and unsupported values,
        // setPaperSize overwrites it again.
        paperFormat = paperSize;
        setPaperSize( paperOrient, paperSize );
    }

    /**
     * This method returns the paper orientation for this report.
     *
     * @return the orientation for the report
     */
    public int getPaperOrient() {
        // With the printer default orientation, the orientation is taken from the dimensions. A
        // square page counts as PORTRAIT.
        if( paperOrientation == DEFAULT_PAPER_ORIENTATION ) {
            return paperWidth > paperHeight ? LANDSCAPE : PORTRAIT;
        }
        return paperOrientation;
    }

    /**
     * This method returns the height of the paper for this report.
     *
     * @return the height for the report
     */
    public int getPaperHeight() {
        return paperHeight;
    }

    /**
     * This method sets the height of the paper for this report in twips. If the orientation is PORTRAIT then this is
     * the height that will be used by WordPad, if the orientation is LANDSCAPE, then the "width" will be used by
     * WordPad (if you want to differentiate portrait from landscape, consider using the width method).
     *
     * @param height the height of the report
     */
    public void setPaperHeight( int height ) {
        // A negative height is rejected first, so the margin check below only sees non-negative
        // heights.
        if( height < 0 ) {
            throw FieldExceptions.newInvalidValue( "height", height, null );
        }
        // The margins are read through the engine's controller, not from this object's fields. A
        // height equal to top plus bottom margin is still accepted and leaves no printable height.
        if( height < engine.controller.getReportProperties().getMarginTop() + engine.controller.getReportProperties().getMarginBottom() ) {

            // The value reported is the negative shortfall. Example: height 1000 with margins 720
            // and 720 reports -440.
            throw FieldExceptions.newInvalidValue( "page height is lesser than margin top and margin bottom",
                                     height - engine.controller.getReportProperties().getMarginTop() - engine.controller.getReportProperties().getMarginBottom(),
                                     null );
        }
        paperHeight = height;
        // Any explicit height makes the format user defined. getPaperFormat may later snap it back
        // to a table format.
        paperFormat = USERDEFINED_PAPER;
    }

    /**
     * This method returns the width of the paper for this report.
     *
     * @return the width for the report
     */
    public int getPaperWidth() {
        return paperWidth;
    }

    /**
     * This method sets the width of the paper for this report in twips. If the orientation is LANDSCAPE then this is the
     * width that will be used by WordPad, if the orientation is PORTRAIT, then the "height" will be used by WordPad (if
     * you want to differentiate portrait from landscape, consider using the height method).
     *
     * @param width the width for the report
     * @throws ReportException thrown if the width of the group sections can not be updated
     */
    public void setPaperWidth( int width ) throws ReportException {
        if( width < 0 ) {
            throw FieldExceptions.newInvalidValue( "width", width, null );
        }
        // The group sections are resized before the field changes. If width minus the margins is
        // negative, applyGroupsWidth throws and paperWidth stays unchanged. Example: 11907 - 720 -
        // 720 = 10467.
        applyGroupsWidth( width - engine.controller.getReportProperties().getMarginLeft()
                          - engine.controller.getReportProperties().getMarginRight() );

        paperWidth = width;
        // Any explicit width makes the format user defined. getPaperFormat may later match it to a
        // table entry again.
        paperFormat = USERDEFINED_PAPER;
    }

    /**
     * This resizes every section of every group header and footer to the printable width. A
     * negative width is rejected before anything is changed.
     */
    void applyGroupsWidth( int width ) throws ReportException {
        if( width < 0 ) {
            throw FieldExceptions.newInvalidValue( "page width lesser than margins", width, null );
        }
        // A null group array, null groups and null areas are skipped. The section elements
        // themselves are assumed to be non-null.
        Group[] groups = engine.controller.getGroups();
        if( groups != null ) {
            for( Group group : groups ) {
                if( group != null ) {
                    applyAreaWidth( group.headerArea, width );
                    applyAreaWidth( group.footerArea, width );
                }
            }
        }
    }

    /**
     * This writes the width straight into each section of the area.
     */
    private void applyAreaWidth( Area area, int width ) throws ReportException {
        if( area != null ) {
            Section[] sections = area.sections;
            for( Section element : sections ) {
                element.width = width;
            }
        }
    }

    /**
     * This method returns the paper format for this report.
     *
     * @return the paper format for the report
     */
    public int getPaperFormat() {
        // A stored concrete format is returned as is. Only USERDEFINED_PAPER triggers a search of
        // pageSizes for the current width and height.
        if( paperFormat != USERDEFINED_PAPER ) {
            return paperFormat;
        }
        // The format number is the pair index plus one, so the search starts at PAPER_LETTER = 1.
        // For example, the default 11907 x 16839 matches the ninth pair and gives 9, which is
        // PAPER_A4.
        int format = PAPER_LETTER;
        for( int index = 0; index < pageSizes.length; index += 2 ) {
            int width = pageSizes[index];
            int height = pageSizes[index + 1];
            // A match is accepted in either orientation, so a landscape page finds the same format
            // as its portrait form. The first matching pair wins.
            if( width == paperWidth && height == paperHeight ) {
                // An exact hit is not written back to paperFormat. Only the tolerant search below
                // caches its result.
                return format;
            } else if( width == paperHeight && height == paperWidth ) {
                return format;
            }
            format++;
        }
        // We have no exact hit, so try with +- 1%
        format = PAPER_LETTER;
        for( int index = 0; index < pageSizes.length; index += 2 ) {
            int width = pageSizes[index];
            int height = pageSizes[index + 1];
            double minWidth = width * 0.99;
            double maxWidth = width * 1.01;
            double minHeight = height * 0.99;
            double maxHeight = height * 1.01;
            if( minWidth < paperWidth && maxWidth > paperWidth && minHeight < paperHeight
                && maxHeight > paperHeight ) {
                // This getter has a side effect here: a near match is stored in paperFormat. Later
                // calls then return that format directly, until a width or height setter marks the
                // paper as user defined again.
                this.paperFormat = format;
                return format;
            } else if( minWidth < paperHeight && maxWidth > paperHeight && minHeight < paperWidth
                       && maxHeight > paperWidth ) {
                this.paperFormat = format;
                return format;
            }
            format++;
        }
        // No entry within 1 % in either orientation, so the size stays user defined.
        return USERDEFINED_PAPER;
    }

    /**
     * Returns the paper format for a specific page size.
     *
     * @param x page width in twips
     * @param y page height in twips
     * @param landscape flag, signaling paper format is landscape or not, if it is landscape, x and y will be swapped.
     * @return The paper format for the report,
     * @throws IllegalArgumentException if x or y are not positive values
     */
    public static int findPaperFormat( int x, int y, boolean landscape ) {
        // Zero or negative sizes are rejected before any search. Otherwise the distance arithmetic
        // would accept them without complaint.
        if( x <= 0 || y <= 0 ) {
            throw new IllegalArgumentException( "args must be positive values" );
        }

        // The table is compared as given. Landscape callers pass width and height swapped, so the
        // swap makes x the short side again for portrait entries.
        if( landscape == true ) {
            // swap width and height
            int temp = x;
            x = y;
            y = temp;
        }

        // default format is 'A4'
        int format = PAPER_A4;

        // distance power of 2
        double distance = (double)x * x + (double)y * y;
        float xf = x;
        float yf = y;

        // loop over all known paper sizes
        // if exact match of x and y, finish immediately, else search for the
        // closest match
        for( int index = 0; index < pageSizes.length; index += 2 ) {
            // Format numbers are one-based: pair index / 2 + 1. For example, the pair at index 16
            // gives format 9, PAPER_A4. An exact hit stops the loop at once.
            if( x == pageSizes[index + 0] && y == pageSizes[index + 1] ) {
                format = index / 2 + 1;
                break;
            } else {
                // The differences are held as floats and squared as doubles, so large twip values
                // cannot overflow int arithmetic.
                xf = x - pageSizes[index + 0];
                yf = y - pageSizes[index + 1];
                double newDistance = xf * xf + yf * yf;
                // Strictly less, so on a tie the earlier entry, with the lower format number, is
                // kept. Example: 11900 x 16840 is nearest to 11907 x 16839 and gives 9.
                if( newDistance < distance ) {
                    distance = newDistance;
                    format = index / 2 + 1;
                }
            }
        }
        return format;
    }

    /**
     * @return Returns the labelWidth.
     * @see #setLabelWidth(int)
     */
    public int getLabelWidth() {
        return labelWidth;
    }

    /**
     * @param labelWidth The labelWidth to set.
     */
    public void setLabelWidth( int labelWidth ) {
        if( labelWidth < 0 ) {
            throw FieldExceptions.newInvalidValue( "labelWidth", labelWidth, null );
        }
        this.labelWidth = labelWidth;
    }

    /**
     * @return Returns the labelHeight.
     * @see #setLabelHeight(int)
     */
    public int getLabelHeight() {
        return labelHeight;
    }

    /**
     * @param labelHeight The labelHeight to set.
     */
    public void setLabelHeight( int labelHeight ) {
        if( labelHeight < 0 ) {
            throw FieldExceptions.newInvalidValue( "labelHeight", labelHeight, null );
        }
        this.labelHeight = labelHeight;
    }

    /**
     * @return Returns the horizontal.
     * @see #setHorizontal(int)
     */
    public int getHorizontal() {
        return labelHorizontal;
    }

    /**
     * @param horizontal The horizontal to set.
     */
    public void setHorizontal( int horizontal ) {
        if( horizontal < 0 ) {
            throw FieldExceptions.newInvalidValue( "horizontal", horizontal, null );
        }
        this.labelHorizontal = horizontal;
    }

    /**
     * @return Returns the vertical.
     * @see #setVertical(int)
     */
    public int getVertical() {
        return labelVertical;
    }

    /**
     * @param vertical The vertical to set.
     */
    public void setVertical( int vertical ) {
        if( vertical < 0 ) {
            throw FieldExceptions.newInvalidValue( "vertical", vertical, null );
        }
        this.labelVertical = vertical;
    }

    /**
     * @param name a label name
     */
    public void setLabelName( String name ) {
        labelType1 = name;
    }

    /**
     * @return a label name
     */
    public String getLabelName() {
        return labelType1;
    }

    /**
     * @return true when labels are formatted across without respect to the page bound otherwise the labels are down and
     *         across and respect the page bound.
     */
    public boolean isAcrossThenDown() {
        return acrossThenDown;
    }

    /**
     * Sets if the labels are formatted across without respect to the page bound otherwise the labels are down and
     * across and respect the page bound.
     *
     * @param acrossThenDown true when labels are formatted across without respect to the page bound otherwise the
     *            labels are down and across and respect the page bound.
     */
    public void setAcrossThenDown( boolean acrossThenDown ) {
        this.acrossThenDown = acrossThenDown;
    }

    /**
     * Returns if the groups are formatted over multiple columns.
     *
     * @return if the groups are formatted over multiple columns.
     */
    public boolean isFormatGroupsWithMultipleColumn() {
        return formatGroupsWithMultipleColumns;
    }

    /**
     * Sets if the groups are formatted over multiple columns.
     *
     * @param formatGroupsWithMultipleColumns if the groups are formatted over multiple columns.
     */
    public void setFormatGroupsWithMultipleColumn( boolean formatGroupsWithMultipleColumns ) {
        this.formatGroupsWithMultipleColumns = formatGroupsWithMultipleColumns;
    }

    /**
     * Changes the top margin for the report. Top margin value must be a non-negative integer expressing the margin
     * measured in twips.
     *
     * @param margin from top
     */
    public void setMarginTop( int margin ) {
        // Top and bottom margins are checked only against the height. They do not resize sections.
        if( margin < 0 ) {
            throw FieldExceptions.newInvalidValue( "margin", margin, null );
        }
        // The bottom margin comes from the engine's controller. A sum equal to the paper height is
        // allowed.
        if( paperHeight < margin + engine.controller.getReportProperties().getMarginBottom() ) {
            throw FieldExceptions.newInvalidValue( "page height is lesser than margin top and margin bottom",
                                     paperHeight - margin - engine.controller.getReportProperties().getMarginBottom(),
                                     null );
        }
        marginTop = margin;
    }

    /**
     * Returns the margin.
     *
     * @return the margin
     */
    public int getMarginTop() {
        return marginTop;
    }

    /**
     * Changes the bottom margin for the report. Bottom margin value must be a non-negative integer expressing the
     * margin measured in twips.
     *
     * @param margin from bottom
     */
    public void setMarginBottom( int margin ) {
        if( margin < 0 ) {
            throw FieldExceptions.newInvalidValue( "margin", margin, null );
        }
        // This is the mirror check of setMarginTop. The value reported is the negative shortfall.
        if( paperHeight < margin + engine.controller.getReportProperties().getMarginTop() ) {
            throw FieldExceptions.newInvalidValue( "page height lesser than margin top and margin bottom",
                                     paperHeight - margin - engine.controller.getReportProperties().getMarginTop(),
                                     null );
        }

        marginBottom = margin;
    }

    /**
     * @return the bottom margin.
     */
    public int getMarginBottom() {
        return marginBottom;
    }

    /**
     * Changes the left margin for the report. Left margin value must be a non-negative integer expressing the margin
     * measured in twips.
     *
     * @param margin from left
     * @throws ReportException thrown if the width of the group sections can not be updated
     */
    public void setMarginLeft( int margin ) throws ReportException {
        if( margin < 0 ) {
            throw FieldExceptions.newInvalidValue( "margin", margin, null );
        }
        // Left and right margins change the printable width, so the group sections are resized
        // first. A margin that leaves a negative width throws before marginLeft is changed.
        applyGroupsWidth( paperWidth - margin - engine.controller.getReportProperties().getMarginRight() );
        marginLeft = margin;
    }

    /**
     * @return the current left margin
     */
    public int getMarginLeft() {
        return marginLeft;
    }

    /**
     * Changes the right margin for the report. Right margin value must be a non-negative integer expressing the margin
     * measured in twips.
     *
     * @param margin to right
     * @throws ReportException thrown if the width of the group sections can not be updated
     */
    public void setMarginRight( int margin ) throws ReportException {
        if( margin < 0 ) {
            throw FieldExceptions.newInvalidValue( "margin", margin, null );
        }
        // This is the same rule as setMarginLeft, with the left margin read through the engine's
        // controller.
        applyGroupsWidth( paperWidth - margin - engine.controller.getReportProperties().getMarginLeft() );
        marginRight = margin;
    }

    /**
     * @return the current right margin
     */
    public int getMarginRight() {
        return marginRight;
    }

    /**
     * Report will be formatted in multiple columns.
     *
     * @return true if columns will be used.
     * @see #setFormatWithMultipleColumns(boolean)
     */
    public boolean isFormatWithMultipleColumns() {
        return formatWithMultipleColumns;
    }

    /**
     * Report will be formatted in multiple columns.
     *
     * @param val true will let the report use columns.
     */
    public void setFormatWithMultipleColumns( boolean val ) {
        formatWithMultipleColumns = val;
    }

    /**
     * This writes the properties as one ReportProperties element with one attribute child per
     * value. The attribute names are the enum constant names that parseElement reads back through
     * fromName.
     */
    void writeProperties( PrintWriter writer, int indent ) {
        String space = BaseUtils.getIndent( indent );

        final StringBuilder buf = new StringBuilder();
        AttributeWriter.appendAttribute( buf,
                           indent + 1,
                           ReportPropertyName.PageWidth.name(),
                           AttributeWriter.formatInt( paperWidth ) );
        AttributeWriter.appendAttribute( buf,
                           indent + 1,
                           ReportPropertyName.PageHeight.name(),
                           AttributeWriter.formatInt( paperHeight ) );
        // The raw stored orientation is written, so 0 stays 0 on reload and the derived value from
        // getPaperOrient is not saved.
        AttributeWriter.appendAttribute( buf,
                           indent + 1,
                           ReportPropertyName.PageOrientation.name(),
                           AttributeWriter.formatInt( paperOrientation ) );
        AttributeWriter.appendAttribute( buf,
                           indent + 1,
                           ReportPropertyName.PageMarginLeft.name(),
                           AttributeWriter.formatInt( engine.controller.getReportProperties().getMarginLeft() ) );
        AttributeWriter.appendAttribute( buf,
                           indent + 1,
                           ReportPropertyName.PageMarginRight.name(),
                           AttributeWriter.formatInt( engine.controller.getReportProperties().getMarginRight() ) );
        AttributeWriter.appendAttribute( buf,
                           indent + 1,
                           ReportPropertyName.PageMarginTop.name(),
                           AttributeWriter.formatInt( engine.controller.getReportProperties().getMarginTop() ) );
        AttributeWriter.appendAttribute( buf,
                           indent + 1,
                           ReportPropertyName.PageMarginBottom.name(),
                           AttributeWriter.formatInt( engine.controller.getReportProperties().getMarginBottom() ) );
        // Null label names are left out. Empty strings, the defaults, are still written.
        if( labelType1 != null ) {
            AttributeWriter.appendAttribute( buf, indent + 1, ReportPropertyName.MailingLabelType1.name(), labelType1 );
        }
        if( labelType2 != null ) {
            AttributeWriter.appendAttribute( buf, indent + 1, ReportPropertyName.MailingLabelType2.name(), labelType2 );
        }
        AttributeWriter.appendAttribute( buf,
                           indent + 1,
                           ReportPropertyName.FormatWithMultipleColumns.name(),
                           AttributeWriter.formatBoolean( formatWithMultipleColumns ) );
        AttributeWriter.appendAttribute( buf,
                           indent + 1,
                           ReportPropertyName.MailingLabelWidth.name(),
                           AttributeWriter.formatInt( labelWidth ) );
        AttributeWriter.appendAttribute( buf,
                           indent + 1,
                           ReportPropertyName.MailingLabelHeight.name(),
                           AttributeWriter.formatInt( labelHeight ) );
        AttributeWriter.appendAttribute( buf,
                           indent + 1,
                           ReportPropertyName.MailingLabelDistanceVertical.name(),
                           AttributeWriter.formatInt( labelVertical ) );
        AttributeWriter.appendAttribute( buf,
                           indent + 1,
                           ReportPropertyName.MailingLabelDistanceHorizontal.name(),
                           AttributeWriter.formatInt( labelHorizontal ) );
        AttributeWriter.appendAttribute( buf,
                           indent + 1,
                           ReportPropertyName.AcrossThenDown.name(),
                           AttributeWriter.formatBoolean( acrossThenDown ) );
        AttributeWriter.appendAttribute( buf,
                           indent + 1,
                           ReportPropertyName.FormatGroupsWithMultipleColumns.name(),
                           AttributeWriter.formatBoolean( formatGroupsWithMultipleColumns ) );
        AttributeWriter.appendAttribute( buf, indent + 1, ReportPropertyName.Distinct.name(), AttributeWriter.formatBoolean( distinct ) );
        AttributeWriter.appendAttribute( buf,
                           indent + 1,
                           ReportPropertyName.ShowSuppressedNodes.name(),
                           AttributeWriter.formatBoolean( showSuppressedGroupTreeNodes ) );
        AttributeWriter.appendAttribute( buf,
                           indent + 1,
                           ReportPropertyName.IgnoreFiltering.name(),
                           AttributeWriter.formatBoolean( isIgnoreFiltering() ) );
        AttributeWriter.appendAttribute( buf,
                           indent + 1,
                           ReportPropertyName.IgnoreSorting.name(),
                           AttributeWriter.formatBoolean( isIgnoreSorting() ) );
        // The row buffer is written only when it is non-zero and the data sources allow a row
        // buffer. Otherwise a reload keeps the default of 0.
        if( rowBufferSize != 0 && isValidForRowBuffer() ) {
            AttributeWriter.appendAttribute( buf,
                               indent + 1,
                               ReportPropertyName.Rowbuffer.name(),
                               AttributeWriter.formatInt( rowBufferSize ) );
        }
        AttributeWriter.appendAttribute( buf,
                           indent + 1,
                           ReportPropertyName.ConvertDateTime.name(),
                           AttributeWriter.formatInt( databaseTables.getDateTimeConversion() ) );
        AttributeWriter.appendAttribute( buf,
                           indent + 1,
                           ReportPropertyName.SuppressIfNoRows.name(),
                           AttributeWriter.formatBoolean( suppressIfNoRows ) );
        AttributeWriter.appendAttribute( buf,
                           indent + 1,
                           ReportPropertyName.ConvertNullValuesToDefault.name(),
                           AttributeWriter.formatBoolean( convertNullValuesToDefault ) );
        AttributeWriter.appendAttribute( buf,
                           indent + 1,
                           ReportPropertyName.HidePageFooterInsideReportHeader.name(),
                           AttributeWriter.formatBoolean( hidePageFooterInsideReportHeader ) );

        // attributes for control access
        AttributeWriter.appendAttribute( buf, indent + 1, ReportPropertyName.FormPrint.name(), AttributeWriter.formatBoolean( formPrint ) );
        // The formats are joined with single spaces, matching value.split(" ") on reading. A
        // format name that contains a space would be split into two on reload.
        if( enabledFormats != null && enabledFormats.length > 0 ) {
            StringBuilder formats = new StringBuilder();
            for( int i = 0; i < enabledFormats.length; i++ ) {
                if( i != 0 ) {
                    formats.append( ' ' );
                }
                formats.append( enabledFormats[i] );
            }
            AttributeWriter.appendAttribute( buf, indent + 1, ReportPropertyName.EnabledFormats.name(), formats.toString() );
        }
        AttributeWriter.appendAttribute( buf,
                           indent + 1,
                           ReportPropertyName.PrintingEnabled.name(),
                           AttributeWriter.formatBoolean( printingEnabled ) );
        AttributeWriter.appendAttribute( buf,
                           indent + 1,
                           ReportPropertyName.ClipboardEnabled.name(),
                           AttributeWriter.formatBoolean( clipboardEnabled ) );
        AttributeWriter.appendAttribute( buf,
                           indent + 1,
                           ReportPropertyName.ExportEnabled.name(),
                           AttributeWriter.formatBoolean( exportEnabled ) );
        AttributeWriter.appendAttribute( buf,
                           indent + 1,
                           ReportPropertyName.GroupTreeVisible.name(),
                           AttributeWriter.formatBoolean( groupTreeVisible ) );

        // A null locale is not written, so a reload leaves the report on the VM default.
        if( reportLocale != null ) {
            AttributeWriter.appendAttribute( buf, indent + 1, ReportPropertyName.ReportLocale.name(), reportLocale.toString() );
        }

        AttributeWriter.appendAttribute( buf,
                           indent + 1,
                           ReportPropertyName.SaveDatasource.name(),
                           AttributeWriter.formatBoolean( saveDatasource ) );
        // The element is written only if at least one attribute was appended.
        if( buf.length() > 0 ) {
            writer.print( space + '<' + "ReportProperties" + ">\n" );
            writer.print( buf );
            writer.print( space + '<' + '/' + "ReportProperties" + ">\n" );
        }
    }

    /**
     * This handles the older attribute format. The codes are the numbers assigned in
     * registerAttributeNames, and both must be changed together. Malformed integers throw
     * NumberFormatException. For booleans, any text other than "true" (case ignored) gives false.
     */
    void applyParsedValue( int code, String value, FallbackEngineLoader parser ) throws ReportException {
        switch( code ) {
            // Values are stored directly, without the margin and group width checks of the public
            // setters.
            case 231:
                paperWidth = Integer.parseInt( value );
                break;

            case 232:
                paperHeight = Integer.parseInt( value );
                break;

            case 102223:
                paperOrientation = Integer.parseInt( value );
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
                labelType1 = value;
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

            // From XML major version 6 on, code 242 is the vertical distance. Older files use the
            // two distance codes the other way round, so 242 and 243 must keep their swap
            // together.
            case 242:
                if( parser.xmlMajorVersion >= 6 ) {
                    labelVertical = Integer.parseInt( value );
                } else {
                    labelHorizontal = Integer.parseInt( value );
                }
                break;

            case 243:
                if( parser.xmlMajorVersion >= 6 ) {
                    labelHorizontal = Integer.parseInt( value );
                } else {
                    labelVertical = Integer.parseInt( value );
                }
                break;

            case 244:
                acrossThenDown = Boolean.valueOf( value ).booleanValue();
                break;

            case 245:
                this.engine.controller.getSummaryInfo().setReportTitle( value );
                break;

            case 246:
                this.engine.controller.getSummaryInfo().setAuthor( value );
                break;

            case 247:
                this.engine.controller.getSummaryInfo().setKeywords( value );
                break;

            case 248:
                this.engine.controller.getSummaryInfo().setSubject( value );
                break;

            case 249:
                this.engine.controller.getSummaryInfo().setTemplate( value );
                break;

            case 250:
                this.engine.controller.getSummaryInfo().setComments( value );
                break;

            // Dates go through the parser's own parseDate.
            case 251:
                this.engine.controller.getSummaryInfo().setLastSaved( parser.parseDate( value ) );
                break;

            case 252:
                this.engine.controller.getSummaryInfo().setCreated( parser.parseDate( value ) );
                break;

            case 253:
                databaseTables.setDateTimeConversion( Integer.parseInt( value ) );
                break;

            case 254:
                distinct = Boolean.valueOf( value ).booleanValue();
                break;

            case 2541:
                setIgnoreSorting( Boolean.valueOf( value ).booleanValue() );
                break;

            case 2542:
                setIgnoreFiltering( Boolean.valueOf( value ).booleanValue() );
                break;

            case 2543:
                showSuppressedGroupTreeNodes = Boolean.valueOf( value ).booleanValue();
                break;

            case 255:
                rowBufferSize = Integer.parseInt( value );
                break;

            case 2600:
                formatGroupsWithMultipleColumns = Boolean.valueOf( value ).booleanValue();
                break;

            case 2601:
                suppressIfNoRows = Boolean.valueOf( value ).booleanValue();
                break;

            case 2602:
                convertNullValuesToDefault = Boolean.valueOf( value ).booleanValue();
                break;

            case 2603:
                hidePageFooterInsideReportHeader = Boolean.valueOf( value ).booleanValue();
                break;

            case 2604:
                formPrint = Boolean.valueOf( value ).booleanValue();
                break;

            // split(" ") turns repeated spaces into empty entries, and an empty value into a
            // single empty entry.
            case 2605:
                enabledFormats = value.split( " " );
                break;

            case 2606:
                printingEnabled = Boolean.valueOf( value ).booleanValue();
                break;

            case 2607:
                clipboardEnabled = Boolean.valueOf( value ).booleanValue();
                break;

            case 2608:
                exportEnabled = Boolean.valueOf( value ).booleanValue();
                break;

            case 2609:
                groupTreeVisible = Boolean.valueOf( value ).booleanValue();
                break;

            // An empty or missing locale string gives null. setReportLocale then restores the VM
            // default.
            case 2610:
                setReportLocale( parseLocale( value ) );
                break;

            case 2611:
                saveDatasource = Boolean.parseBoolean( value );
                break;

            // Registered codes without a case, such as the version and data source codes, are
            // ignored here.
            default:
                break;
        }
    }

    /**
     * This fills the name-to-code table used by applyParsedValue. Each code must be unique and
     * must match a case there, or the attribute is read and then dropped.
     */
    static void registerAttributeNames( StringIntMap aStringIntMap ) {

        // The version codes are registered but are not handled in applyParsedValue.
        aStringIntMap.put( "major_version", 227 );
        aStringIntMap.put( "minor_version", 228 );
        aStringIntMap.put( "major_xml_version", 229 );
        aStringIntMap.put( "minor_xml_version", 230 );
        aStringIntMap.put( "page width", 231 );
        aStringIntMap.put( "page height", 232 );
        aStringIntMap.put( "page orientation", 102223 );
        aStringIntMap.put( "page margin left", 233 );
        aStringIntMap.put( "page margin right", 234 );
        aStringIntMap.put( "page margin top", 235 );
        aStringIntMap.put( "page margin bottom", 236 );
        aStringIntMap.put( "format with multiple columns", 237 );
        aStringIntMap.put( "format groups with multiple columns", 2600 );
        aStringIntMap.put( "mailing label type 1", 238 );
        aStringIntMap.put( "mailing label type 2", 239 );
        aStringIntMap.put( "mailing label width", 240 );
        aStringIntMap.put( "mailing label height", 241 );
        aStringIntMap.put( "mailing label distance vertical", 242 );
        aStringIntMap.put( "mailing label distance horizontal", 243 );
        aStringIntMap.put( "across then down", 244 );
        aStringIntMap.put( "convert date time", 253 );
        aStringIntMap.put( "distinct", 254 );
        aStringIntMap.put( "show suppressed nodes", 2543 );
        aStringIntMap.put( "ignore sorting", 2541 );
        aStringIntMap.put( "ignore filtering", 2542 );
        aStringIntMap.put( "rowbuffer", 255 );
        aStringIntMap.put( "report title", 245 );
        aStringIntMap.put( "report author", 246 );
        aStringIntMap.put( "report keywords", 247 );
        aStringIntMap.put( "report subject", 248 );
        aStringIntMap.put( "report template", 249 );
        aStringIntMap.put( "report comments", 250 );
        aStringIntMap.put( "report last saved", 251 );
        aStringIntMap.put( "report created", 252 );
        // The data source names are registered but are ignored when applied.
        aStringIntMap.put( "data source", 258 );
        aStringIntMap.put( "data source desc", 259 );
        aStringIntMap.put( "suppress if no rows", 2601 );
        aStringIntMap.put( "convert null values to default", 2602 );
        aStringIntMap.put( "hide PageFooter inside ReportHeader", 2603 );
        aStringIntMap.put( "form print", 2604 );
        aStringIntMap.put( "enabled formats", 2605 );
        aStringIntMap.put( "printing enabled", 2606 );
        aStringIntMap.put( "clipboard enabled", 2607 );
        aStringIntMap.put( "export enabled", 2608 );
        aStringIntMap.put( "group tree visible", 2609 );
        aStringIntMap.put( "report locale", 2610 );
        aStringIntMap.put( "save datasource", 2611 );
    }

    /**
     * This method sets the paper orientation and size for this report.
     *
     * @param paperOrient the orientation for the report
     * @param paperFormat the format of report
     * @throws ReportException thrown when paper width does not fit in page margins
     * @see #DEFAULT_PAPERSIZE
     * @see #PAPER_LETTER
     * @see #PAPER_LETTER_SMALL
     * @see #PAPER_TABLOID
     * @see #PAPER_LEDGER
     * @see #PAPER_LEGAL
     * @see #PAPER_STATEMENT
     * @see #PAPER_EXECUTIVE
     * @see #PAPER_A3
     * @see #PAPER_A4
     * @see #PAPER_A5
     * @see #PAPER_B4
     * @see #PAPER_B5
     * @see #PAPER_FOLIO
     * @see #PAPER_QUATRO
     * @see #PAPER_10_X_14
     * @see #PAPER_11_X_17
     * @see #PAPER_NOTE
     * @see #PAPER_ENVELOPE_9
     * @see #PAPER_ENVELOPE_10
     * @see #PAPER_ENVELOPE_11
     * @see #PAPER_ENVELOPE_12
     * @see #PAPER_ENVELOPE_14
     * @see #PAPER_C_SHEET
     * @see #PAPER_D_SHEET
     * @see #PAPER_E_SHEET
     * @see #PAPER_ENVELOPE_DL
     * @see #PAPER_ENVELOPE_C5
     * @see #PAPER_ENVELOPE_C3
     * @see #PAPER_ENVELOPE_C4
     * @see #PAPER_ENVELOPE_C6
     * @see #PAPER_ENVELOPE_C65
     * @see #PAPER_ENVELOPE_B4
     * @see #PAPER_ENVELOPE_B5
     * @see #PAPER_ENVELOPE_B6
     * @see #PAPER_ENVELOPE_ITALY
     * @see #PAPER_ENVELOPE_MONARCH
     * @see #PAPER_ENVELOPE_PERSONAL
     * @see #PAPER_FANFOLD_US
     * @see #PAPER_FANFOLD_STD_GERMAN
     * @see #PAPER_FANFOLD_LEGAL_GERMAN
     * @see #PAPER_B4_ISO
     * @see #PAPER_JAPANESE_POSTCARD
     * @see #PAPER_9_X_11
     * @see #PAPER_10_X_11
     * @see #PAPER_15_X_11
     * @see #PAPER_A2
     * @see #PAPER_MAX
     * @see #USERDEFINED_PAPER
     */
    public void setPaperSize( int paperOrient, int paperFormat ) throws ReportException {
        // Table formats run from 1 to pageSizes.length / 2. Anything outside that range falls
        // through to the special cases below.
        if( paperFormat > 0 && paperFormat < pageSizes.length / 2 + 1 ) {
            // Only the width is set before the group sections are resized. applyGroupsWidth throws
            // when the new width minus the left and right margins is negative.
            this.paperWidth = pageSizes[2 * ( paperFormat - 1 ) + 0];
            applyGroupsWidth( ( paperOrient == LANDSCAPE ? Math.max( this.paperWidth, pageSizes[2 * ( paperFormat - 1 ) + 1] ) : this.paperWidth ) - engine.controller.getReportProperties().getMarginLeft()
                              - engine.controller.getReportProperties().getMarginRight() );

            // The height is taken from the same pair, one slot after the width.
            this.paperHeight = pageSizes[2 * ( paperFormat - 1 ) + 1];
            this.paperFormat = paperFormat;
        } else if( paperFormat == USERDEFINED_PAPER ) {

            // paper size is not changed
        } else if( paperFormat == DEFAULT_PAPERSIZE ) {
            // The configured default is checked against the same range as table formats. An
            // out-of-range value logs a warning, when warnings are on, and falls back to Letter.
            int format = defaultPaperSize.get();

            if( format <= 0 || format >= pageSizes.length / 2 + 1 ) {
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "The value for \"default_PaperSize\" in the i-net Clear Reports configuration is invalid: "
                                       + format );
                }
                format = PAPER_LETTER;
            }

            this.paperWidth = pageSizes[2 * ( format - 1 ) + 0];
            applyGroupsWidth( ( paperOrient == LANDSCAPE ? Math.max( this.paperWidth, pageSizes[2 * ( format - 1 ) + 1] ) : this.paperWidth ) - engine.controller.getReportProperties().getMarginLeft()
                              - engine.controller.getReportProperties().getMarginRight() );

            this.paperHeight = pageSizes[2 * ( format - 1 ) + 1];
            this.paperFormat = format;
        } else {
            // default if unsupported format is American letter format
            BaseUtils.warning( "Unsupported paper size: " + paperFormat + "! Use Letter instead.\n" );
            // The index expression is the formula for format 1, which is PAPER_LETTER.
            this.paperWidth = pageSizes[2 * ( 1 - 1 ) + 0];
            this.paperHeight = pageSizes[2 * ( 1 - 1 ) + 1];
            this.paperFormat = PAPER_LETTER;
        }

        // The raw orientation is stored, including DEFAULT_PAPER_ORIENTATION. getPaperOrient
        // derives a value from the dimensions only in that case.
        paperOrientation = paperOrient;

        // Width and height are swapped after the lookup when their shape does not match the
        // orientation, so an already landscape user-defined page stays landscape.
        if( paperOrient == LANDSCAPE ? paperWidth < paperHeight : paperOrient == PORTRAIT && paperWidth > paperHeight ) {
            // switch width and height
            int width = this.paperWidth;
            this.paperWidth = paperHeight;
            this.paperHeight = width;
        }
    }

    /**
     * Set if the PageFooter of the root ReportHeader will be printed if a ReportHeader is printed its own page. If set
     * to true, the PageFooter will be the last component in the root ReportHeader and like this visible on visible with
     * the content of the root ReportHeader.
     *
     * @param hide if the PageFooter of the root ReportHeader will be printed if a ReportHeader is printed its own page
     */
    public void setHidePageFooterInsideReportHeader( boolean hide ) {
        hidePageFooterInsideReportHeader = hide;
    }

    /**
     * @return if the PageFooter of the root ReportHeader will be printed if a ReportHeader is printed its own page
     * @see #setHidePageFooterInsideReportHeader(boolean)
     */
    public boolean isHidePageFooterInsideReportHeader() {
        return hidePageFooterInsideReportHeader;
    }

    /**
     * This value specifies, whether the "form print" feature is activated. If set Clear Reports will try to print all
     * pages (of the current print range) at once, instead of a page by page printing.
     *
     * @param value the new flag value.
     */
    public void setFormPrint( boolean value ) {
        this.formPrint = value;
    }

    /**
     * This value specifies, whether the "form print" feature is activated.
     *
     * @return true if form print is enabled, otherwise false
     */
    public boolean isFormPrint() {
        return formPrint;
    }

    /**
     * This method sets, whether printing is enabled for this report.
     *
     * @param value if true the report may be printed, if false not
     */
    public void setPrintingEnabled( boolean value ) {
        this.printingEnabled = value;
    }

    /**
     * Checks if printing is enabled for this report.
     *
     * @return true if report may be printed, false if not
     */
    public boolean isPrintingEnabled() {
        return this.printingEnabled;
    }

    /**
     * This method sets which formats are enabled for this report.
     *
     * @param formats list of the enabled formats, null for all formats
     */
    public void setEnabledFormats( String[] formats ) {
        this.enabledFormats = formats;
    }

    /**
     * This method returns which formats are enabled for this report.
     *
     * @return the enabled formats, null if all formats are enabled
     */
    public String[] getEnabledFormats() {
        return this.enabledFormats;
    }

    /**
     * This method sets, whether clipboard is enabled for this report.
     *
     * @param value if true the clipboard may be accessed, if false not
     */
    public void setClipboardEnabled( boolean value ) {
        this.clipboardEnabled = value;
    }

    /**
     * Checks if using the clipboard is enabled for this report.
     *
     * @return true if clipboard may be accessed, false if not
     */
    public boolean isClipboardEnabled() {
        return this.clipboardEnabled;
    }

    /**
     * This method sets, whether export is enabled for this report.
     *
     * @param value if true the report may be exported, if false not
     */
    public void setExportEnabled( boolean value ) {
        this.exportEnabled = value;
    }

    /**
     * Checks if exporting is enabled for this report.
     *
     * @return true if report may be exported, false if not
     */
    public boolean isExportEnabled() {
        return this.exportEnabled;
    }

    /**
     * This method sets, whether the groups tree is visible for this report.
     *
     * @param value if true the groups tree may be visible, if false not
     */
    public void setGroupTreeVisible( boolean value ) {
        this.groupTreeVisible = value;
    }

    /**
     * Checks if groups tree is visible for this report.
     *
     * @return true if group tree may be visible, false if not
     */
    public boolean isGroupTreeVisible() {
        return this.groupTreeVisible;
    }

    /**
     * Checks if the Sorting will be ignored.
     *
     * @return flag
     */
    @Deprecated
    public boolean isIgnoreSorting() {
        return this.ignoreSorting;
    }

    /**
     * Sets the Sorting will be ignored.
     *
     * @param ignoreSorting flag
     */
    @Deprecated
    public void setIgnoreSorting( boolean ignoreSorting ) {
        this.ignoreSorting = ignoreSorting;
    }

    /**
     * Checks if the Filter will be ignored.
     *
     * @return flag
     */
    @Deprecated
    public boolean isIgnoreFiltering() {
        return ignoreFiltering;
    }

    /**
     * Sets the Filter will be ignored.
     *
     * @param ignoreFiltering flag
     */
    @Deprecated
    public void setIgnoreFiltering( boolean ignoreFiltering ) {
        this.ignoreFiltering = ignoreFiltering;
    }

    /**
     * Internal names of all supported report properties
     *
     */
    private enum ReportPropertyName {
                                     /**
                                      * Default value if not defined from serialization.
                                      */
                                     DefaultAttribute,
                                     /**
                                      * see {@link ReportProperties#getPaperWidth()}
                                      */
                                     PageWidth,
                                     /**
                                      * see {@link ReportProperties#getPaperHeight()}
                                      */
                                     PageHeight,
                                     /**
                                      * see {@link ReportProperties#getPaperOrient()}
                                      */
                                     PageOrientation,
                                     /**
                                      * see {@link ReportProperties#getMarginLeft()}
                                      */
                                     PageMarginLeft,
                                     /**
                                      * see {@link ReportProperties#getMarginRight()}
                                      */
                                     PageMarginRight,
                                     /**
                                      * see {@link ReportProperties#getMarginTop()}
                                      */
                                     PageMarginTop,
                                     /**
                                      * see {@link ReportProperties#getMarginBottom()}
                                      */
                                     PageMarginBottom,
                                     /**
                                      * see {@link ReportProperties#getLabelName()}
                                      */
                                     MailingLabelType1,

                                     /**
                                      * Not supported in the API.
                                      */
                                     MailingLabelType2,
                                     /**
                                      * see {@link ReportProperties#getLabelWidth()}
                                      */
                                     MailingLabelWidth,
                                     /**
                                      * see {@link ReportProperties#getLabelHeight()}
                                      */
                                     MailingLabelHeight,
                                     /**
                                      * see {@link ReportProperties#getHorizontal()}
                                      */
                                     MailingLabelDistanceHorizontal,
                                     /**
                                      * see {@link ReportProperties#getVertical()}
                                      */
                                     MailingLabelDistanceVertical,
                                     /**
                                      * see {@link ReportProperties#isAcrossThenDown()}
                                      */
                                     AcrossThenDown,
                                     /**
                                      * see {@link ReportProperties#isFormatGroupsWithMultipleColumn()}
                                      */
                                     FormatGroupsWithMultipleColumns,
                                     /**
                                      * Date time conversion setting of the database tables.
                                      */
                                     ConvertDateTime,
                                     /**
                                      * see {@link ReportProperties#isDistinct()}
                                      */
                                     Distinct,
                                     /**
                                      * see {@link ReportProperties#isIgnoreFiltering()}
                                      */
                                     IgnoreFiltering,
                                     /**
                                      * see {@link ReportProperties#isIgnoreSorting()}
                                      */
                                     IgnoreSorting,
                                     /**
                                      * see {@link ReportProperties#getRowBufferSize()}
                                      */
                                     Rowbuffer,
                                     /**
                                      * Not supported in the API. Ignored.
                                      */
                                     DataSource,
                                     /**
                                      * Not supported in the API. Ignored.
                                      */
                                     DataSourceDesc,
                                     /**
                                      * see {@link ReportProperties#isFormatWithMultipleColumns()}
                                      */
                                     FormatWithMultipleColumns,
                                     /**
                                      * see {@link ReportProperties#isSuppressIfNoRows()}
                                      */
                                     SuppressIfNoRows,
                                     /**
                                      * see {@link ReportProperties#isConvertNullValuesToDefault()}
                                      */
                                     ConvertNullValuesToDefault,
                                     /**
                                     * see {@link ReportProperties#setHidePageFooterInsideReportHeader(boolean)}
                                     */
                                     HidePageFooterInsideReportHeader,
                                     /**
                                      * see {@link ReportProperties#isFormPrint()}
                                      */
                                     FormPrint,
                                     /**
                                      * see {@link ReportProperties#getEnabledFormats()}
                                      */
                                     EnabledFormats,
                                     /**
                                      * see {@link ReportProperties#isPrintingEnabled()}
                                      */
                                     PrintingEnabled,
                                     /**
                                      * see {@link ReportProperties#isClipboardEnabled()}
                                      */
                                     ClipboardEnabled,
                                     /**
                                      * see {@link ReportProperties#isExportEnabled()}
                                      */
                                     ExportEnabled,
                                     /**
                                      * see {@link ReportProperties#isGroupTreeVisible()}
                                      */
                                     GroupTreeVisible,
                                     /**
                                      * see {@link ReportProperties#isShowSuppressedGroupTreeNodes()}
                                      */
                                     ShowSuppressedNodes,
                                     /**
                                      * see {@link ReportProperties#getReportLocale()}
                                      */
                                     ReportLocale,
                                     /**
                                      * see {@link ReportProperties#isSaveDatasource()}
                                      */
                                     SaveDatasource,
                                     /**
                                      * Default value if {@link #fromName(String)} has not found the correct ReportPropertyName.
                                      */
                                     Unknown;

        /**
         * Maps the serialized element name, which is the constant's own name(), to its constant.
         * Unknown is left out on purpose, so an element literally named "Unknown" also resolves to
         * Unknown through the fallback in fromName.
         */
        private static HashMap<String, ReportPropertyName> nameMap = new HashMap<String, ReportPropertyName>();


        static {
            nameMap.put( DefaultAttribute.name(), DefaultAttribute );
            nameMap.put( PageWidth.name(), PageWidth );
            nameMap.put( PageHeight.name(), PageHeight );
            nameMap.put( PageOrientation.name(), PageOrientation );
            nameMap.put( PageMarginLeft.name(), PageMarginLeft );
            nameMap.put( PageMarginRight.name(), PageMarginRight );
            nameMap.put( PageMarginTop.name(), PageMarginTop );
            nameMap.put( PageMarginBottom.name(), PageMarginBottom );
            nameMap.put( MailingLabelType1.name(), MailingLabelType1 );
            nameMap.put( MailingLabelType2.name(), MailingLabelType2 );
            nameMap.put( MailingLabelWidth.name(), MailingLabelWidth );
            nameMap.put( MailingLabelHeight.name(), MailingLabelHeight );
            nameMap.put( MailingLabelDistanceHorizontal.name(), MailingLabelDistanceHorizontal );
            nameMap.put( MailingLabelDistanceVertical.name(), MailingLabelDistanceVertical );
            nameMap.put( AcrossThenDown.name(), AcrossThenDown );
            nameMap.put( FormatGroupsWithMultipleColumns.name(), FormatGroupsWithMultipleColumns );
            nameMap.put( ConvertDateTime.name(), ConvertDateTime );
            nameMap.put( Distinct.name(), Distinct );
            nameMap.put( IgnoreFiltering.name(), IgnoreFiltering );
            nameMap.put( IgnoreSorting.name(), IgnoreSorting );
            nameMap.put( Rowbuffer.name(), Rowbuffer );
            nameMap.put( DataSource.name(), DataSource );
            nameMap.put( DataSourceDesc.name(), DataSourceDesc );
            nameMap.put( FormatWithMultipleColumns.name(), FormatWithMultipleColumns );
            nameMap.put( SuppressIfNoRows.name(), SuppressIfNoRows );
            nameMap.put( ConvertNullValuesToDefault.name(), ConvertNullValuesToDefault );
            nameMap.put( HidePageFooterInsideReportHeader.name(), HidePageFooterInsideReportHeader );
            nameMap.put( FormPrint.name(), FormPrint );
            nameMap.put( EnabledFormats.name(), EnabledFormats );
            nameMap.put( PrintingEnabled.name(), PrintingEnabled );
            nameMap.put( ClipboardEnabled.name(), ClipboardEnabled );
            nameMap.put( ExportEnabled.name(), ExportEnabled );
            nameMap.put( GroupTreeVisible.name(), GroupTreeVisible );
            nameMap.put( ShowSuppressedNodes.name(), ShowSuppressedNodes );
            nameMap.put( ReportLocale.name(), ReportLocale );
            nameMap.put( SaveDatasource.name(), SaveDatasource );
        }

        /**
         * Never returns null. Any name that is not registered comes back as Unknown, and
         * parseElement then ignores that element.
         */
        private static ReportPropertyName fromName( String name ) {
            ReportPropertyName ret = nameMap.get( name );
            if( ret == null ) {
                ret = ReportPropertyName.Unknown;
            }
            return ret;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( ParserGroup group, String localName, Attributes attrs,
            Map<String, Object> parsersStorage ) throws FatalParserException {
        // Only elements that carry a "value" attribute count. Others return without any change.
        String value = attrs.getValue( "value" );
        if( value == null ) {
            return null;
        }
        // Unknown element names are skipped, so newer files with extra properties can still be
        // read.
        ReportPropertyName itag = ReportPropertyName.fromName( localName );
        if( itag == ReportPropertyName.Unknown ) {
            return null;
        }
        // Unlike applyParsedValue, this format uses the distances by name with no version swap.
        // Values are stored directly, without the setter checks.
        switch( itag ) {
            case PageWidth:
                paperWidth = Integer.parseInt( value );
                break;

            case PageHeight:
                paperHeight = Integer.parseInt( value );
                break;

            case PageOrientation:
                paperOrientation = Integer.parseInt( value );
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
                labelType1 = value;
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
                acrossThenDown = Boolean.valueOf( value ).booleanValue();
                break;

            case FormatGroupsWithMultipleColumns:
                formatGroupsWithMultipleColumns = Boolean.valueOf( value ).booleanValue();
                break;

            case ConvertDateTime:
                databaseTables.setDateTimeConversion( Integer.parseInt( value ) );
                break;

            case Distinct:
                distinct = Boolean.valueOf( value ).booleanValue();
                break;

            case IgnoreFiltering:
                setIgnoreFiltering( Boolean.valueOf( value ).booleanValue() );
                break;

            case IgnoreSorting:
                setIgnoreSorting( Boolean.valueOf( value ).booleanValue() );
                break;

            case Rowbuffer:
                rowBufferSize = Integer.parseInt( value );
                break;

            case FormatWithMultipleColumns:
                formatWithMultipleColumns = Boolean.valueOf( value ).booleanValue();
                break;

            case SuppressIfNoRows:
                suppressIfNoRows = Boolean.valueOf( value ).booleanValue();
                break;

            case ConvertNullValuesToDefault:
                convertNullValuesToDefault = Boolean.valueOf( value ).booleanValue();
                break;

            case HidePageFooterInsideReportHeader:
                hidePageFooterInsideReportHeader = Boolean.valueOf( value ).booleanValue();
                break;

            case FormPrint:
                formPrint = Boolean.valueOf( value ).booleanValue();
                break;

            // This is the inverse of the space join in writeProperties. Repeated spaces give empty
            // entries.
            case EnabledFormats:
                enabledFormats = value.split( " " );
                break;

            case PrintingEnabled:
                printingEnabled = Boolean.valueOf( value ).booleanValue();
                break;

            case ClipboardEnabled:
                clipboardEnabled = Boolean.valueOf( value ).booleanValue();
                break;

            case ExportEnabled:
                exportEnabled = Boolean.valueOf( value ).booleanValue();
                break;

            case GroupTreeVisible:
                groupTreeVisible = Boolean.valueOf( value ).booleanValue();
                break;

            case ShowSuppressedNodes:
                showSuppressedGroupTreeNodes = Boolean.valueOf( value ).booleanValue();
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
        // Each property is a leaf, so no nested parser is returned.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseText( String text, Map<String, Object> parsersStorage ) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseEndElement( ParserGroup group, String tag,
            Map<String, Object> parsersStorage ) throws FatalParserException {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDOMParser() {
        // This is a streaming attribute parser, so parseDOM is never needed.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseDOM( Node node, Map<String, Object> parsersStorage ) throws FatalParserException {

    }

    /**
     * This method sets the locale for this report. If null is given, the VM default locale is applied to the engine
     * and no locale is stored for the report.
     *
     * @param locale the default locale for this report
     */
    public void setReportLocale( Locale locale ) {
        // Locales are compared by identity with the VM default, so an equal but distinct Locale
        // object is still logged and checked.
        if( BaseUtils.isInfo() && locale != Locale.getDefault() ) {
            BaseUtils.info( "Set server locale for the current report: "
                            + ( locale != null ? String.valueOf( locale ) : Locale.getDefault() + " (VM default)" ) );
        }
        // The locale is validated only for a non-null, non-default locale, and only when warnings
        // are enabled. A bad locale is still stored after the warning.
        if( locale != null && locale != Locale.getDefault() && BaseUtils.isWarning() ) {
            String errorText = LocaleUtils.checkLocale( locale );
            if( errorText != null ) {
                BaseUtils.warning( "setReportLocale: " + errorText );
            }
        }
        // The field is set before the engine is updated. Without an engine or controller, only
        // this field changes.
        reportLocale = locale;
        if( engine != null && engine.controller != null ) {
            ReportDefaults defaults = engine.controller;
            if( locale != null ) {
                // The engine is switched to the new locale only while its report locale is still
                // the very default-locale object. A locale set earlier is not applied again.
                if( defaults.reportLocale == defaults.defaultLocale ) {
                    defaults.applyLocale( locale, false );
                }
                // Subreports receive the same locale so they format like the main report.
                defaults.reportLocale = locale;
                if( defaults.subReports != null ) {
                    for( int i = 0; i < defaults.subReports.size(); i++ ) {
                        defaults.subReports.get( i ).reportLocale = locale;
                    }
                }
            } else {
                // The recursive call with the VM default first puts the engine back on the
                // default. The field is cleared afterwards so that null is stored and nothing is
                // written on save.
                setReportLocale( Locale.getDefault() ); // restore default (to make the engine VM default)
                reportLocale = null; // do not set the Locale for the report
            }
        }
    }

    /**
     * This method returns the locale for this report, null if no locale is set
     *
     * @return the locale for this report or null
     */
    public Locale getReportLocale() {
        return reportLocale;
    }

    /**
     * Parse a locale value from a string.
     *
     * @param localeString the String for the locale
     * @return the locale represented by given String, null if the String is null or empty
     */
    private Locale parseLocale( String localeString ) {
        // A null or empty string gives null, which callers treat as "use the VM default".
        if( localeString != null && localeString.length() > 0 ) {
            // The locale string is checked only to log a warning. The value is parsed and returned
            // anyway.
            if( BaseUtils.isWarning() ) {
                String errorText = LocaleUtils.checkLocaleString( localeString );
                if( errorText != null ) {
                    BaseUtils.warning( "parseLocaleFromString: " + errorText );
                }
            }
            return LocaleUtils.valueOf( localeString );
        }
        return null;
    }

    /**
     * @return the CC format flag
     */
    public boolean isCCFormat() {
        return ccFormat;
    }

    /**
     * @param ccFormat the CC format flag
     */
    void setCCFormat( boolean ccFormat ) {
        this.ccFormat = ccFormat;
    }

    /**
     * @return the CC width
     */
    int getCcWidth() {
        return ccWidth;
    }

    /**
     * @param ccWidth the CC width
     */
    void setCcWidth( int ccWidth ) {
        this.ccWidth = ccWidth;
    }

    /**
     * @return the CC height
     */
    int getCcHeight() {
        return ccHeight;
    }

    /**
     * @param ccHeight the CC height
     */
    void setCcHeight( int ccHeight ) {
        this.ccHeight = ccHeight;
    }

    /**
     * Get major version number of read or written xml
     *
     * @return major version number of read or written xml
     */
    public int getXMLMajorVersion() {
        return xmlMajorVersion;
    }

    /**
     * Set major version of written xml (saved from old version and re-saved in new version)
     *
     * @param majorVersion major version of written xml (saved from old version and re-saved in new version)
     */
    void setXMLMajorVersion( int majorVersion ) {
        xmlMajorVersion = majorVersion;
    }

    /**
     * @return current minor version number of read or written xml
     */
    public int getXMLMinorVersion() {
        return xmlMinorVersion;
    }

    /**
     * @param minorVersion the version to store
     */
    void setXMLMinorVersion( int minorVersion ) {
        xmlMinorVersion = minorVersion;
    }

    /**
     * Defines if the report saves the datasource connections and/or datasource fields.
     *
     * @param save true, if datasources should be saved, false otherwise
     */
    public void setSaveDatasource( boolean save ) {
        this.saveDatasource = save;
    }

    /**
     * @return false, if datasources should not be saved
     * @see #setSaveDatasource(boolean)
     */
    public boolean isSaveDatasource() {
        return saveDatasource;
    }

}
