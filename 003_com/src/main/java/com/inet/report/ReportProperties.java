package com.inet.report;

import com.inet.lib.list.StringIntMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;
import com.inet.report.statistic.FetchStatistics;
import com.inet.report.util.LocaleUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Properties of this Report.
 */
public class ReportProperties implements NodeParser, Serializable {

    ////////////////////////////////////////////////////////////////////////////
    // paper size
    ////////////////////////////////////////////////////////////////////////////

    /**
     * the default paper orientation
     */
    public static final int DEFAULT_PAPER_ORIENTATION = 0;
    /**
     * Specifies portrait orientation.
     *
     * @see #DEFAULT_PAPER_ORIENTATION
     */
    public static final int PORTRAIT = 1;
    /**
     * Specifies landscape orientation.
     *
     * @see #DEFAULT_PAPER_ORIENTATION
     */
    public static final int LANDSCAPE = 2;

    /**
     * the default paper size
     */
    public static final int DEFAULT_PAPERSIZE = 0;

    /**
     * paper size 8.5 * 11"
     */
    public static final int PAPER_LETTER = 1;
    /**
     * paper size 8.5 * 11"
     */
    public static final int PAPER_LETTER_SMALL = 2;
    /**
     * paper size 17 * 11"
     */
    public static final int PATER_TABLOID = 3;
    /**
     * paper size 17 * 11"
     */
    public static final int PAPER_LEDGER = 4;
    /**
     * paper size 8.5 * 14"
     */
    public static final int PAPER_LEGAL = 5;
    /**
     * paper size 5.5 * 8.5"
     */
    public static final int PAPER_STATEMENT = 6;
    /**
     * paper size 7.25 * 10.5"
     */
    public static final int PAPER_EXECUTIVE = 7;
    /**
     * paper A3 297 * 420 mm
     */
    public static final int PAPER_A3 = 8;
    /**
     * paper A4 210 * 297 mm
     */
    public static final int PAPER_A4 = 9;
    /**
     * paper A4 210 * 297 mm
     */
    public static final int PAPER_A4_SMALL = 10;
    /**
     * paper A5 148 * 210 mm
     */
    public static final int PAPER_A5 = 11;
    /**
     * paper B4 250 * 354 mm
     */
    public static final int PAPER_B4 = 12;
    /**
     * paper B5 182 * 257 mm
     */
    public static final int PAPER_B5 = 13;
    /**
     * paper size 8.5 * 13"
     */
    public static final int PAPER_FOLIO = 14;
    /**
     * paper size 215 * 275 mm
     */
    public static final int PAPER_QUATRO = 15;
    /**
     * paper size 10 * 14"
     */
    public static final int PAPER_10_X_14 = 16;
    /**
     * Paper 11 * 17"
     */
    public static final int PAPER_11_X_17 = 17;
    /**
     * paper NOTE 8.5 * 11"
     */
    public static final int PAPER_NOTE = 18;
    /**
     * paper Envelope_9 3.875 * 8.875"
     */
    public static final int PAPER_ENVELOPE_9 = 19;
    /**
     * paper Envelope_10 4.125 * 9.5"
     */
    public static final int PAPER_ENVELOPE_10 = 20;
    /**
     * paper Envelope_11 4.5 * 10.375"
     */
    public static final int PAPER_ENVELOPE_11 = 21;
    /**
     * paper Envelope_12 4.75 * 11"
     */
    public static final int PAPER_ENVELOPE_12 = 22;
    /**
     * paper Envelope_14 5 * 11.5"
     */
    public static final int PAPER_ENVELOPE_14 = 23;
    /**
     * paper C size sheet
     */
    public static final int PAPER_C_SHEET = 24;
    /**
     * paper D size sheet
     */
    public static final int PAPER_D_SHEET = 25;
    /**
     * paper E size sheet
     */
    public static final int PAPER_E_SHEET = 26;
    /**
     * paper Envelope DL 110 * 220mm
     */
    public static final int PAPER_ENVELOPE_DL = 27;
    /**
     * paper Envelope C5 162 * 229mm
     */
    public static final int PAPER_ENVELOPE_C5 = 28;
    /**
     * paper Envelope C3 324 * 458mm
     */
    public static final int PAPER_ENVELOPE_C3 = 29;
    /**
     * paper Envelope C4 229 * 324mm
     */
    public static final int PAPER_ENVELOPE_C4 = 30;
    /**
     * paper Envelope C6 114 * 162mm
     */
    public static final int PAPER_ENVELOPE_C6 = 31;
    /**
     * paper Envelope C65 114 * 229mm
     */
    public static final int PAPER_ENVELOPE_C65 = 32;
    /**
     * paper Envelope B4 250 * 353mm
     */
    public static final int PAPER_ENVELOPE_B4 = 33;
    /**
     * paper Envelope B5 176 * 250mm
     */
    public static final int PAPER_ENVELOPE_B5 = 34;
    /**
     * paper Envelope B6 176 * 125mm
     */
    public static final int PAPER_ENVELOPE_B6 = 35;
    /**
     * paper Envelope 110 * 230mm
     */
    public static final int PAPER_ENVELOPE_ITALY = 36;
    /**
     * paper Envelope Monarch 3.875 * 7.5"
     */
    public static final int PAPER_ENVELOPE_MONARCH = 37;
    /**
     * paper 6.75 * 3.625"
     */
    public static final int PAPER_ENVELOPE_PERSONAL = 38;
    /**
     * paper US Std Fanfold 14.875 * 11"
     */
    public static final int PAPER_FANFOLD_US = 39;
    /**
     * paper German Std Fanfold 8.5 * 12"
     */
    public static final int PAPER_FANFOLD_STD_GERMAN = 40;
    /**
     * paper German Legal Fanfold 8.5 * 13"
     */
    public static final int PAPER_FANFOLD_LEGAL_GERMAN = 41;
    /**
     * paper B4 (ISO) 250 * 353mm
     */
    public static final int PAPER_B4_ISO = 42;
    /**
     * paper Japanese Postcard 100 * 148mm
     */
    public static final int PAPER_JAPANESE_POSTCARD = 43;
    /**
     * paper 9 * 11"
     */
    public static final int PAPER_9_X_11 = 44;
    /**
     * paper 10 * 11"
     */
    public static final int PAPER_10_X_11 = 45;
    /**
     * paper 15 * 11"
     */
    public static final int PAPER_15_X_11 = 46;
    /**
     * End values
     */
    public static final int PAPER_MAX = 128;

    /**
     * Definitions of papersizes as width/height pairs, given in 1/1440 inch (twips)
     */
    public static final int[] pageSizes = {12240, 15840, 12240, 15840, 15840, 24480, 24480, 15840, 12240, 20160, 7920,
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
        18370, 12984, 25968, 18370, 3600, 4800, 3600, 6000, 3600, 6480, 4800, 7200, 7200, 12000, 7200, 12810, 9600,
        14400, 15360, 11520, 19200, 10800, 28800, 16200};

    /**
     * Paper A2 420 * 594mm
     */
    public static final int PAPER_A2 = 66;

    /**
     * If this papersize is set, the values of setPaperWidth/setPaperHeight
     * will be used to forward paperSize.
     */
    public static final int USERDEFINED_PAPER = 256;

    ////////////////////////////////////////////////////////////////////////////
    // End paper size
    ////////////////////////////////////////////////////////////////////////////

    /**
     * db major version
     */
    static final int MAJOR_VERSION = 227;
    /**
     * db minor version
     */
    static final int MINOR_VERSION = 228;

    /**
     * xml major version
     */
    static final int MAJOR_XML_VERSION = 229;
    /**
     * xml minor version
     */
    static final int MINOR_XML_VERSION = 230;
    /**
     * the page width in twips (1 inch = 1440 twips)
     */
    static final int PAGE_WIDTH = 231;
    /**
     * the page height in twips (1 inch = 1440 twips)
     */
    static final int PAGE_HEIGHT = 232;
    /**
     * the orientation of the paper (<code>PORTRAIT</code> (1) or
     * <code>LANDSCAPE</code> (2))
     *
     * @see #PORTRAIT
     * @see #LANDSCAPE
     */
    static final int PAPER_ORIENT = 102223;
    /**
     * left margin in twips
     */
    static final int MARGIN_LEFT = 233;
    /**
     * right margin in twips
     */
    static final int MARGIN_RIGHT = 234;
    /**
     * top margin in twips
     */
    static final int MARGIN_TOP = 235;
    /**
     * bottom margin in twips
     */
    static final int MARGIN_BOTTOM = 236;
    /**
     * true if the output shall be in columns
     */
    static final int FORMAT_WITH_MULTIPLE_COLUMNS = 237;
    /**
     * the label name (for MailingLabel)
     */
    static final int MAILING_LABEL_TYPE1 = 238;
    /**
     * the format string (for MailingLabel)
     */
    static final int MAILING_LABEL_TYPE2 = 239;
    /**
     * to label width in twip (for MailingLabel)
     */
    static final int MAILING_LABEL_WIDTH = 240;
    /**
     * label height in twip (for MailingLabel)
     */
    static final int MAILING_LABEL_HEIGHT = 241;
    /**
     * the distance between labels in vertical direction in twip
     */
    static final int MAILING_LABEL_DISTANCE_VERTICAL = 242;
    /**
     * the distance between labels in horizontal direction in twip
     */
    static final int MAILING_LABEL_DISTANCE_HORIZONTAL = 243;
    /**
     * true: labels are filled across all columns of the first row of labels
     * first, then across all columns of the second row of labels and so on. false:
     * labels are filled across all rows of the first column of labels first, then
     * across all rows of the second column of labels etc. (for MailingLabel)
     */
    static final int MAILING_LABEL_ACROSS_THEN_DOWN = 244;
    /**
     * the title of the report
     */
    static final int TITLE = 245;
    /**
     * the author of the report
     */
    static final int AUTHOR = 246;
    /**
     * the keywords
     */
    static final int KEYWORDS = 247;
    /**
     * the subject of the report
     */
    static final int SUBJECT = 248;
    /**
     * the template used
     */
    static final int TEMPLATE = 249;
    /**
     * some comments
     */
    static final int COMMENTS = 250;
    /**
     * the date and time of last save
     */
    static final int LAST_SAVE = 251;
    /**
     * the creation time
     */
    static final int CREATE_TIME = 252;
    /**
     * the date time conversion type
     */
    static final int CONVERT_DATE_TIME = 253;
    /**
     * Eliminates duplicates in the result set.
     */
    static final int DISTINCT = 254;
    /**
    * Defines if nodes, which are suppressed by ConditionalFormat or
    * by "suppress if all child nodes suppressed", should be visible
    * in group tree.
    */
    static final int SHOW_SUPPRESSED = 2543;
    /**
     * Defines if any sortings in report should be ignored.
     */
    static final int IGNORE_SORTING = 2541;

    /**
     * Defines if any filtering in report should be ignored.
     */
    static final int IGNORE_FILTERING = 2542;

    /**
     * the database rowbuffering property
     */
    static final int ROWBUFFER = 255;
    /**
     * the name of the data source
     */
    static final int DATA_SOURCE = 258;
    /**
     * the description of the data source
     */
    static final int DATA_SOURCE_DESC = 259;

    /**
     * byte formatGroupsWithMultipleColumns
     */
    static final int MAILING_LABEL_FORMATGROUPSWITHMULTIPLECOLUMN = 2600;

    /**
     * if true, no page will be generated if no row will be fetched for the main query
     */
    static final int SUPPRESS_IF_NO_ROWS = 2601;
    /**
     * if true, values that are null will be set to their default value
     */
    static final int CONVERT_NULL_VALUES_TO_DEFAULT = 2602;
    /**
     * if true, the pagefooter will be hidden inside the reportheader
     */
    static final int HIDE_PAGEFOOTER_INSIDE_REPORTHEADER = 2603;
    /**
     * true if the report should also be displayed in the preview in formular mode
     */
    static final int FORM_PRINT = 2604;
    /**
     * the displayable formats
     */
    static final int ENABLED_FORMATS = 2605;
    /**
     * true if the report can be printed
     */
    static final int PRINTING_ENABLED = 2606;
    /**
     * true if the report can be copied to the clipboard
     */
    static final int CLIPBORAD_ENABLED = 2607;
    /**
     * true if the report can be exported
     */
    static final int EXPORT_ENABLED = 2608;
    /**
     * true if the group tree is shown
     */
    static final int GROUP_TREE_VISIBLE = 2609;

    /**
     * the locale of the report
     */
    static final int REPORT_LOCALE = 2610;

    /**
     * datasource of report will be saved inside report
     */
    static final int SAVE_DATASOURCE = 2611;

    /*
     * string keys of the corresponding constants
     */
    /**
     * db major version as a string (see <code>MAJOR_VERSION</code>)
     */
    static final String MAJOR_VERSION_SYMBOL = "major_version";
    /**
     * db minor version as a string (see <code>MINOR_VERSION</code>)
     */
    static final String MINOR_VERSION_SYMBOL = "minor_version";

    /**
     * db major xml version as a string(see <code>MAJOR_XML_VERSION</code>)
     */
    static final String MAJOR_XML_VERSION_SYMBOL = "major_xml_version";
    /**
     * db minor xml version as a string (see <code>MINOR_XML_VERSION</code>)
     */
    static final String MINOR_XML_VERSION_SYMBOL = "minor_xml_version";

    /**
     * the page width as a string (see <code>PAGE_WIDTH</code>)
     */
    static final String PAGE_WIDTH_SYMBOL = "page width";
    /**
     * the page height as a string (see <code>PAGE_HEIGHT</code>)
     */
    static final String PAGE_HEIGHT_SYMBOL = "page height";
    /**
     * the paper orientation as a string (see <code>PAPER_ORIENT</code>)
     */
    static final String PAPER_ORIENT_SYMBOL = "page orientation";
    /**
     * the left margin as a string (see <code>MARGIN_LEFT</code>)
     */
    static final String MARGIN_LEFT_SYMBOL = "page margin left";
    /**
     * the right margin as a string (see <code>MARGIN_RIGHT</code>)
     */
    static final String MARGIN_RIGHT_SYMBOL = "page margin right";
    /**
     * the top margin as a string (see <code>MARGIN_TOP</code>)
     */
    static final String MARGIN_TOP_SYMBOL = "page margin top";
    /**
     * the bottom margin as a string (see <code>MARGIN_BOTTOM</code>)
     */
    static final String MARGIN_BOTTOM_SYMBOL = "page margin bottom";
    /**
     * if the page should contain multiple columns as a string (see
     * <code>FORMAT_WITH_MULTIPLE_COLUMNS</code>)
     */
    static final String FORMAT_WITH_MULTIPLE_COLUMNS_SYMBOL = "format with multiple columns";

    /**
     * label name as a string (see <code>MAILING_LABEL_TYPE1</code>)
     */
    static final String MAILING_LABEL_TYPE1_SYMBOL = "mailing label type 1";
    /**
     * label format name as a string (see <code>MAILING_LABEL_TYPE2</code>)
     */
    static final String MAILING_LABEL_TYPE2_SYMBOL = "mailing label type 2";
    /**
     * label width as a string (see <code>MAILING_LABEL_WIDTH</code>)
     */
    static final String MAILING_LABEL_WIDTH_SYMBOL = "mailing label width";
    /**
     * label height as a string (see <code>MAILING_LABEL_HEIGHT</code>)
     */
    static final String MAILING_LABEL_HEIGHT_SYMBOL = "mailing label height";
    /**
     * distance between two labels in vertical direction as a string (see
     * <code>MAILING_LABEL_DISTANCE_VERTICAL</code>)
     */
    static final String MAILING_LABEL_DISTANCE_VERTICAL_SYMBOL = "mailing label distance vertical";
    /**
     * distance between two labels in horizontal direction as a string
     * (see <code>MAILING_LABEL_DISTANCE_HORIZONTAL</code>)
     */
    static final String MAILING_LABEL_DISTANCE_HORIZONTAL_SYMBOL = "mailing label distance horizontal";
    /**
     * the mode for printing stickers as a string (see
     * <code>MAILING_LABEL_ACROSS_THEN_DOWN</code>)
     */
    static final String MAILING_LABEL_ACROSS_THEN_DOWN_SYMBOL = "across then down";

    /**
     * the report title as a string (see <code>TITLE</code>)
     */
    static final String TITLE_SYMBOL = "report title";
    /**
     * the report author as a string (see <code>AUTHOR</code>)
     */
    static final String AUTHOR_SYMBOL = "report author";
    /**
     * the keywords for this report as a string (see <code>KEYWORDS</code>)
     */
    static final String KEYWORDS_SYMBOL = "report keywords";
    /**
     * the subject of this report as a string (see <code>SUBJECT</code>)
     */
    static final String SUBJECT_SYMBOL = "report subject";
    /**
     * the used template as a string (see <code>TEMPLATE</code>)
     */
    static final String TEMPLATE_SYMBOL = "report template";
    /**
     * some comments to the report as a string (see <code>COMMENTS</code>)
     */
    static final String COMMENTS_SYMBOL = "report comments";
    /**
     * the date and time of last save as a string (see <code>LAST_SAVE</code>)
     */
    static final String LAST_SAVE_SYMBOL = "report last saved";
    /**
     * the creation date and time as a string (see <code>CREATE_TIME</code>)
     */
    static final String CREATE_TIME_SYMBOL = "report created";
    /**
     * the date and time handling as a string (see <code>CONVERT_DATE_TIME</code>)
     */
    static final String CONVERT_DATE_TIME_SYMBOL = "convert date time";
    /**
     * the distinct attribut as sring
     */
    static final String DISTINCT_SYMBOL = "distinct";
    /**
     * the showSuppressedTreeNodes attribut as sring
     */
    static final String SHOW_SUPPRESSED_NODES_SYMBOL = "show suppressed nodes";

    /**
     * the ignoreSorting attribut as sring
     */
    static final String IGNORE_SORTING_SYMBOL = "ignore sorting";

    /**
     * the ignoreFiltering attribut as sring
     */
    static final String IGNORE_FILTERING_SYMBOL = "ignore filtering";

    /**
     * the rowbuffer attribut as sring
     */
    static final String ROWBUFFER_SYMBOL = "rowbuffer";
    /**
     * the data source as a string (see <code>DATA_SOURCE</code>)
     */
    static final String DATA_SOURCE_SYMBOL = "data source";
    /**
     * the name of data source as a string (see <code>DATA_SOURCE_DESC</code>)
     */
    static final String DATA_SOURCE_DESC_SYMBOL = "data source desc";
    /**
     * formatGroupsWithMultipleColumns as a string (see <code>MAILING_LABEL_FORMATGROUPSWITHMULTIPLECOLUMN</code>)
     */
    static final String MAILING_LABEL_FORMATGROUPSWITHMULTIPLECOLUMN_SYMBOL = "format groups with multiple columns";
    /**
     * suppressIfNoRows as a string (see <code>SUPPRESS_IF_NO_ROWS</code>)
     */
    static final String SUPPRESS_IF_NO_ROWS_SYMBOL = "suppress if no rows";
    /**
     * convertNullValuesToDefault as a string (see
     * <code>CONVERT_NULL_VALUES_TO_DEFAULT</code>)
     */
    static final String CONVERT_NULL_VALUES_TO_DEFAULT_SYMBOL = "convert null values to default";
    /**
     * hidePageFooterInsideReportHeader as a string (see
     * <code>HIDE_PAGEFOOTER_INSIDE_REPORTHEADER</code>)
     */
    static final String HIDE_PAGEFOOTER_INSIDE_REPORTHEADER_SYMBOL = "hide PageFooter inside ReportHeader";
    /**
     * formPrint as a string (see <code>FORM_PRINT</code>)
     */
    static final String FORM_PRINT_SYMBOL = "form print";

    /**
     * enabled formats as a string (see <code>ENABLED_FORMATS</code>)
     */
    static final String ENABLED_FORMATS_SYMBOL = "enabled formats";

    /**
     * printing enabled as a string (see <code>PRINTING_ENABLED</code>)
     */
    static final String PRINTING_ENABLED_SYMBOL = "printing enabled";

    /**
     * clipboard enabled as a string (see <code>CLIPBORAD_ENABLED</code>)
     */
    static final String CLIPBORAD_ENABLED_SYMBOL = "clipboard enabled";

    /**
     * export enabled as a string (see <code>EXPORT_ENABLED</code>)
     */
    static final String EXPORT_ENABLED_SYMBOL = "export enabled";

    /**
     * group tree visible string (see <code>GROUP_TREE_VISIBLE</code>)
     */
    static final String GROUP_TREE_VISIBLE_SYMBOL = "group tree visible";

    /**
     * report locale
     */
    static final String REPORT_LOCALE_SYMBOL = "report locale";

    /**
     * save datasource
     */
    static final String SAVE_DATASOURCE_SYMBOL = "save datasource";

    /**
     * Fixed serial id. Changing fields without care breaks deserialization of stored instances.
     */
    private static final long serialVersionUID = 1911898014992552978L;

    private final DatabaseTables database;

    Engine engine;

    private boolean suppressIfNoRows = false;

    /**
     * indicates if duplicate rows should be surpressed
     */
    private boolean distinct = false;
    /**
     * indicates if read null values has to be converted to default
     */
    private boolean convertNullValuesToDefault = false;

    /**
     * the maximum number of rows to buffer
     */
    private int bufferSize = 0;

    /**
     * Indicates whether the nodes from the GroupTreeNodes which are suppressed should
     * be shown in the group tree.
     */
    private boolean showSuppressedGroupTreeNodes = true;

    /**
     * If true the report ignores sorting.
     */
    private boolean ignoreSorting = false;

    /**
     * If true the report ignores filtering.
     */
    private boolean ignoreFiltering = false;

    /**
     * specifies if the output shall be in columns
     */
    boolean formatWithMultipleColumns;

    /**
     * specifies the name of the label (MailingLabel)
     */
    String labelName = "";
    /**
     * specifies the format of the label (MailingLabel)
     */
    String labelFormat = "";
    /**
     * specifies the width of a sticker (Mailing label)
     */
    int labelWidth;
    /**
     * specifies the height of a sticker (Mailing label)
     */
    int labelHeight;
    /**
     * specifies the horizontal distance between stickers (Mailing label)
     */
    int horizontal;
    /**
     * specifies the vertical distance between stickers (Mailing label)
     */
    int vertical;
    /**
     * defines the oder of the stickers, if true (Mailing label)<br>
     * 1 2 3 <br>
     * 4 5 6 <br>
     * 7 8 9 <br>
     * if false (Mailing label)<br>
     * 1 4 7 <br>
     * 2 5 8 <br>
     * 3 6 9 <br>
     */
    boolean acrossThenDown = false;
    /**
     * specifies whether format groups with multiple columns or unicolumn
     */
    boolean formatGroupsWithMultipleColumn;
    /**
     * specifies whether the pagefooter inside the reportheader shall be hidden
     */
    boolean hidePageFooterInsideReportHeader;

    /**
     * the paper width, default is A4
     */
    private int paperWidth = 11907;

    /**
     * the paper height, default is A4
     */
    private int paperHeight = 16839;

    /**
     * the paper size, default is user defined
     */
    private int paperSize = 256;

    /**
     * the paper orientation
     */
    private int paperOrient = DEFAULT_PAPER_ORIENTATION;

    /**
     * the width of left margin
     */
    private int marginLeft = 720;

    /**
     * the width of right margin
     */
    private int marginRight = 720;

    /**
     * the width of top margin
     */
    private int marginTop = 720;

    /**
     * the width of bottom margin
     */
    private int marginBottom = 720;

    /**
     * Defines the property if report output will be also visible in preview
     */
    private boolean formPrint;

    /**
     * Define is printing is enabled
     */
    private boolean printingEnabled = true;

    /**
     * Contains an array of enabled formats
     */
    private String[] enabledFormats;

    /**
     * Shows if client can copy report to clipboard
     */
    private boolean clipboardEnabled = true;

    /**
     * Shows if client can export report
     */
    private boolean exportEnabled = true;

    /**
     * Shows if client have access to group tree
     */
    private boolean groupTreeVisible = true;


    /**
     * locale for formatting
     */
    private Locale reportLocale;

    /**
     * Defines if the cc format should be used. Default is using it.
     */
    private boolean ccFormat = true;
    /**
     * Version numbers of the source and XML format. They are set through package-private setters
     * and are not written by writeXml.
     */
    private int sourceMajorVersion;
    private int sourceMinorVersion;
    private int xmlMajorVersion;
    private int xmlMinorVersion;

    /**
     * Specifies if the data of the datasource should also be saved inside the report
     */
    private boolean saveDatasource = true;


    /**
     * Constructs a new instance for the given configuration.
     *
     * @param database the database properties
     * @param engine the engine with its references that are going to be used
     */
    ReportProperties( DatabaseTables database, Engine engine ) {
        // The engine may be null. setReportLocale checks for that, but the paper and margin
        // setters dereference engine.reportContext.
        this.database = database;
        this.engine = engine;
    }


    /**
     * Returns the property if the output will be empty if no row from the main
     * query has been fetched.
     * @return true, if suppress if no rows has been set
     */
    public boolean isSuppressIfNoRows() {
        return suppressIfNoRows;
    }

    /**
     * Defines the property if report output will be empty if a empty result
     * set has been fetched from database
     * @param suppressIfNoRows true, if empty output
     */
    public void setSuppressIfNoRows( boolean suppressIfNoRows ) {
        this.suppressIfNoRows = suppressIfNoRows;
    }

    /**
     * Defines the property that the data tree may contain suppressed
     * nodes.
     * @param showSuppressedNodes if true the group tree contains suppressed
     * @see #isShowSuppressedGroupTreeNodes()
     */
    public void setShowSuppressedGroupTreeNodes( boolean showSuppressedNodes ) {
        this.showSuppressedGroupTreeNodes = showSuppressedNodes;
    }

    /**
     * Returns the property if the data tree may contain suppressed
     * nodes.
     * @return true, if the group tree contains suppressed
     */
    public boolean isShowSuppressedGroupTreeNodes() {
        return showSuppressedGroupTreeNodes;
    }

    /**
     * Defines the maximum number of rows to buffer (save into memory) for SQL queries.
     * @param bufferSize maximum number of rows to buffer
     * @see #getRowBufferSize()
     */
    public void setRowBufferSize( int bufferSize ) {
        this.bufferSize = bufferSize;
    }

    /**
     * Returns the number of rows to buffer.
     * @return the number of rows to buffer.
     * @see #setRowBufferSize(int bufferSize)
     */
    public int getRowBufferSize() {
        return bufferSize;
    }

    /**
     * Returns if the current database setup supports the row buffer.
     * @return if the RowBufferSize will be applied in the fetching.
     */
    public boolean isValidForRowBuffer() {
        // The result depends on the current database setup, so it can change after the data source
        // changes.
        return RowBufferSupport.isSupported(database);
    }

    /**
     * Forces the writer into formular mode (the report is also displayed in
     * the preview if formular mode is enabled)
     * @param formPrint true, is formular mode
     */
    public void setFormPrint( boolean formPrint ) {
        this.formPrint = formPrint;
    }

    /**
     * Returns true if the formular mode is active
     * @return true, if the formular mode is active
     */
    public boolean isFormPrint() {
        return this.formPrint;
    }

    /**
     * Sets if user can print report
     * @param printingEnabled if available
     */
    public void setPrintingEnabled( boolean printingEnabled ) {
        this.printingEnabled = printingEnabled;
    }

    /**
     * returns if user can print report
     * @return true if printing is enabled
     */
    public boolean isPrintingEnabled() {
        return printingEnabled;
    }

    /**
     * Sets an array with enabled formats.
     * @param formats array with formats, which user can export report
     */
    public void setEnabledFormats( String[] formats ) {
        this.enabledFormats = formats;
    }

    /**
     * Returns all available formats
     * @return array with available formats
     */
    public String[] getEnabledFormats() {
        return enabledFormats;
    }

    /**
     * Sets availability of clipboard action.
     * @param clipboardEnabled true if the clipboard action is available
     */
    public void setClipboardEnabled( boolean clipboardEnabled ) {
        this.clipboardEnabled = clipboardEnabled;
    }

    /**
     * Returns true if Clipboard action is available for user.
     * @return true if the clipboard action is available
     */
    public boolean isClipboardEnabled() {
        return clipboardEnabled;
    }

    /**
     * Set if user can export report
     * @param exportEnabled true if export is enabled
     */
    public void setExportEnabled( boolean exportEnabled ) {
        this.exportEnabled = exportEnabled;
    }

    /**
     * Returns if user can export report
     * @return state of export command
     */
    public boolean isExportEnabled() {
        return exportEnabled;
    }

    /**
     * Set if group tree is visible
     * @param groupTreeVisible visible if true
     */
    public void setGroupTreeVisible( boolean groupTreeVisible ) {
        this.groupTreeVisible = groupTreeVisible;
    }

    /**
     * Returns if group tree is visible
     * @return group tree visible state
     */
    public boolean isGroupTreeVisible() {
        return groupTreeVisible;
    }

    /**
     * Defines the property if all sortings of a report will be ignored.
     * @param ignoredSorting if true, sortings will be ignored
     */
    public void setIgnoreSorting( boolean ignoredSorting ) {
        this.ignoreSorting = ignoredSorting;
    }

    /**
     * Returns if all sortings of a report will be ignored.
     * @return ignored sortings
     */
    public boolean isIgnoreSorting() {
        return this.ignoreSorting;
    }

    /**
     * Defines the property if all filtering of a report will be ignored.
     * @param ignoredFiltering if true, filtering will be ignored
     */
    public void setIgnoreFiltering( boolean ignoredFiltering ) {
        this.ignoreFiltering = ignoredFiltering;
    }

    /**
     * Returns if all filtering of a report will be ignored.
     * @return ignored filtering
     */
    public boolean isIgnoreFiltering() {
        return this.ignoreFiltering;
    }

    /**
     * Sets the paper orientation and size
     * @param orientation the report orientation
     * @param paperSize one of the PAPER_* constants or USERDEFINED_PAPER
     * @throws ReportException If the margins are greater than the paper size
     */
    public void setPaperOrient( int orientation, int paperSize ) throws ReportException {
        // Accepts 0 to PAPER_MAX or exactly USERDEFINED_PAPER. setPaperSize then narrows this to
        // the table range or falls back to Letter.
        if( (paperSize != USERDEFINED_PAPER)
            && ((paperSize < 0) || (paperSize > PAPER_MAX)) ) {
            throw ArgumentErrors.invalidArgument("paperSize", paperSize, null);
        }
        // Stored before delegating. setPaperSize overwrites it again in every branch except
        // USERDEFINED_PAPER.
        this.paperSize = paperSize;
        setPaperSize( orientation, paperSize );
    }

    /**
     * Returns the paper orientation. If no orientation was set, PORTRAIT or LANDSCAPE is
     * derived from the height and width of the page.
     * @return the set orientation, or PORTRAIT or LANDSCAPE.
     */
    public int getPaperOrient() {
        // With no explicit orientation, the result is derived from the dimensions. A square page
        // counts as PORTRAIT.
        if( paperOrient == DEFAULT_PAPER_ORIENTATION ) {
            return (paperWidth > paperHeight) ? LANDSCAPE : PORTRAIT;
        }
        return paperOrient;
    }

    /**
     * Returns the paper height in twips (1 inch = 1440 twips).
     * @return the paper height.
     */
    public int getPaperHeight() {
        return paperHeight;
    }

    /**
     * Sets the paper height.
     * @param height the new height in twips (1 inch = 1440 twips).
     */
    public void setPaperHeight( int height ) {
        // Negative heights are rejected first, so the margin message below only reports real
        // overlaps.
        if( height < 0 ) {
            throw ArgumentErrors.illegalArgument("height", height, null);
        }
        // The height must at least hold the top plus bottom margin. The margins are read through
        // engine.reportContext, so engine must be set. Example: with margins of 720 each, any
        // height below 1440 throws.
        if( height < engine.reportContext.getReportProperties().getMarginTop() + engine.reportContext.getReportProperties().getMarginBottom() ) {
            // The reported value is the negative shortfall: height minus both margins.
            throw ArgumentErrors.illegalArgument(
                "page height is lesser than margin top and margin bottom",
                height - engine.reportContext.getReportProperties().getMarginTop() - engine.reportContext.getReportProperties().getMarginBottom(), null);
        }
        paperHeight = height;
        paperSize = USERDEFINED_PAPER;
    }

    /**
     * Returns the paper width.
     * @return the width.
     */
    public int getPaperWidth() {
        return paperWidth;
    }

    /**
     * Sets the paper width.
     * @param width the paper width.
     * @throws ReportException
     */
    public void setPaperWidth( int width ) throws ReportException {
        if( width < 0 )
         {
            throw ArgumentErrors.illegalArgument("width", width, null);
        }

        // The group check runs before the assignment, so a width smaller than the margins throws
        // and the stored width stays unchanged.
        applyWidthToGroups(width - engine.reportContext.getReportProperties().getMarginLeft() - engine.reportContext.getReportProperties().getMarginRight());

        paperWidth = width;
        paperSize = USERDEFINED_PAPER;
    }

    /**
     * Update the width of all group sections based on the given page width (which is the paper width minus the left
     * and right margin).
     * @param w the group width.
     * @throws ReportException
     */
    void applyWidthToGroups( int w ) throws ReportException {
        // set width on all group sections
        if( w < 0 )
         {
            // A negative printable width means the left and right margins together exceed the
            // paper width.
            throw ArgumentErrors.illegalArgument("page width lesser than margins", w, null);
        }

        Group[] groups = engine.reportContext.getAllGroups();

        // Null groups and null areas are skipped. Every section of each header and footer receives
        // the same width.
        if( groups != null ) {
            for( Group group : groups ) {
                if( group != null ) {
                    setSectionWidths( group.header, w );
                    setSectionWidths( group.footer, w );
                }
            }
        }
    }

    /**
     * Sets the given width on every section of the area. A null area is ignored.
     */
    private void setSectionWidths( Area a, int w ) throws ReportException {
        if( a != null )
         {
            for( Section section : a.sections ) {
                section.width = w;
            }
        }
    }

    /**
     * Returns the paper format or USERDEFINED_PAPER if unknown.
     * @return the paper format or USERDEFINED_PAPER if unknown.
     */
    public int getPaperFormat() {
        // If a concrete size is stored it is returned as is. Only user-defined paper is matched
        // against the table, first exactly and then with a 1% tolerance.
        if( paperSize != USERDEFINED_PAPER ) {
            return paperSize;
        }

        // Paper constants are 1-based and follow the pair order of pageSizes. Pair 9 (11907 x
        // 16839) is therefore PAPER_A4.
        int pos = 1;

        for( int i = 0; i < pageSizes.length; i += 2 ) {
            int w = pageSizes[i];
            int h = pageSizes[i + 1];

            // A table entry matches in either orientation, so a rotated page reports the same
            // constant as the upright one.
            if( w == paperWidth && h == paperHeight ) { // portrait
                return pos;
            } else if( w == paperHeight && h == paperWidth ) { // landscape, rotated

                return pos;
            }

            ++pos;
        }

        // Second pass, run only if no exact match was found. Each dimension may differ by strictly
        // less than 1% of the table value.
        pos = 1;

        for( int i = 0; i < pageSizes.length; i += 2 ) {
            int w = pageSizes[i];
            int h = pageSizes[i + 1];

            // Example: for a width of 11907 the accepted range is 11787.93 to 12026.07, so a page
            // of 12000 x 16839 still reports PAPER_A4.
            double minw = w * (1 - 1 / 100.);
            double maxw = w * (1 + 1 / 100.);
            double minh = h * (1 - 1 / 100.);
            double maxh = h * (1 + 1 / 100.);

            // The bounds are exclusive. The first entry in table order that fits wins, even when a
            // later entry would be closer.
            if( minw < paperWidth && maxw > paperWidth && minh < paperHeight && maxh > paperHeight ) {
                // portrait
                return pos;
            } else if( minw < paperHeight && maxw > paperHeight && minh < paperWidth && maxh > paperWidth ) {
                // landscape, rotated
                return pos;
            }
            ++pos;
        }
        // Neither pass matched, so the page keeps the user-defined marker.
        return USERDEFINED_PAPER;
    }

    /**
     * Finds the paper size that matches the given page size exactly or comes closest to it.
     *
     * @param pagewidth the width of page in twips (1 inch = 1440 twips)
     * @param pageheight the height of page in twips (1 inch = 1440 twips)
     * @param landscape true to swap width and height before matching
     * @return a constant PAPER_*
     */
    static int findPaperSizeIndex( int pagewidth, int pageheight, boolean landscape ) {
        // Zero or negative sizes are rejected because every comparison below assumes a real page.
        if( pagewidth <= 0 || pageheight <= 0 ) {
            throw new IllegalArgumentException( "args must be positive values" );
        }

        // The table is stored upright, so a landscape page is rotated back before matching.
        if( landscape ) {
            int tmp = pagewidth;

            pagewidth = pageheight;
            pageheight = tmp;
        }

        // Stays PAPER_A4 only if no table entry is closer than the starting distance.
        int result = PAPER_A4;

        // The starting distance is the squared diagonal, i.e. the distance to a 0 x 0 page. Any
        // table entry nearer than that replaces the default.
        double mindist = (double)pagewidth * pagewidth + (double)pageheight * pageheight;

        // These two float copies are not read by the loop below.
        float w = pagewidth;
        float h = pageheight;

        for( int i = 0; i < pageSizes.length; i += 2 ) {
            // An exact match ends the search at once. The result is (i / 2) + 1, so i = 16 gives
            // constant 9.
            if( pagewidth == pageSizes[i + 0] && pageheight == pageSizes[i + 1] ) {
                result = (i / 2) + 1;
                break;
            }

            // The differences are computed in float and the distance as a squared Euclidean
            // distance, so no square root is needed to compare.
            float dx = pagewidth - pageSizes[i + 0];
            float dy = pageheight - pageSizes[i + 1];
            double dist = dx * dx + dy * dy;

            // Strictly less, so on a tie the earlier table entry is kept.
            if( dist < mindist ) {
                mindist = dist;
                result = (i / 2) + 1;
                continue;
            }
        }

        return result;
    }

    ////////////////////////////////////////////////////////////////////////////

    // MailingLabel

    ////////////////////////////////////////////////////////////////////////////

    /**
     * Gets the width of the given mail label details.
     * @return the width of a mail label.
     */
    public int getLabelWidth() {
        return labelWidth;
    }

    /**
     * Sets the mail label width.
     * @param width the new width of a mail label.
     */
    public void setLabelWidth( int width ) {
        if( width < 0 ) {
            throw ArgumentErrors.illegalArgument("labelWidth", width, null);
        }

        labelWidth = width;
    }

    /**
     * Gets the height of the given mail label details.
     * @return the height of a mail label.
     */
    public int getLabelHeight() {
        return labelHeight;
    }

    /**
     * Sets the new label height.
     * @param height the mail label's height.
     */
    public void setLabelHeight( int height ) {
        if( height < 0 ) {
            throw ArgumentErrors.illegalArgument("labelHeight", height, null);
        }

        this.labelHeight = height;
    }

    /**
     * Gets the horizontal spacing of the given mail label details in twips
     * (1/1440 inch).
     * @return the spacing in twips.
     */
    public int getHorizontal() {
        return horizontal;
    }

    /**
     * Sets the horizontal spacing of the given mail label details.
     * @param horizontal the new spacing for the mail label.
     */
    public void setHorizontal( int horizontal ) {
        if( horizontal < 0 ) {
            throw ArgumentErrors.illegalArgument("horizontal", horizontal, null);
        }

        this.horizontal = horizontal;
    }

    /**
     * Gets the vertical spacing of the given mail label details in twips
     * (1/1440 inch).
     * @return the spacing in twips.
     */
    public int getVertical() {
        return vertical;
    }

    /**
     * Sets the vertical spacing of the given mail label details.
     * @param vertical the new spacing for the mail label.
     */
    public void setVertical( int vertical ) {
        if( vertical < 0 ) {
            throw ArgumentErrors.illegalArgument("vertical", vertical, null);
        }

        this.vertical = vertical;
    }

    /**
     * Defines the name of the label (MailingLabel)
     * @param name String
     */
    public void setLabelName( String name ) {
        this.labelName = name;
    }

    /**
     * Defines the format of the label (MailingLabel)
     * @param format String
     */
    public void setLabelFormat( String format ) {
        this.labelFormat = format;
    }

    /**
     * Returns the name of the label (MailingLabel)
     * @return the name of the label.
     */
    public String getLabelName() {
        return labelName;
    }

    /**
     * Returns the format of the label (MailingLabel)
     * @return the format of the label.
     */
    public String getLabelFormat() {
        return labelFormat;
    }

    /**
     * Returns the order of the stickers.
     * <br>
     * 1  2  3 <br>
     * 4  5  6 <br>
     * 7  8  9 <br>
     * <br>
     * or
     * <br>
     * 1  4  7 <br>
     * 2  5  8 <br>
     * 3  6  9 <br>
     *
     * @return true for across then down, false for down then across.
     */
    public boolean isAcrossThenDown() {
        return acrossThenDown;
    }

    /**
     * Sets the order of the stickers.
     * <br>
     * 1  2  3 <br>
     * 4  5  6 <br>
     * 7  8  9 <br>
     * <br>
     * or
     * <br>
     * 1  4  7 <br>
     * 2  5  8 <br>
     * 3  6  9 <br>
     *
     * @param acrossDown the new value.
     */
    public void setAcrossThenDown( boolean acrossDown ) {
        this.acrossThenDown = acrossDown;
    }

    /**
     * Gibt an ob die Gruppen mit mehreren Spalten oder einspaltig formatiert
     * werden.
     * <p>
     * Whether the groups are formatted with multiple columns or unicolumn.
     *
     * @return wenn sie mehrspaltig formatiert werden true sonst false
     */
    public boolean isFormatGroupsWithMultipleColumn() {
        return formatGroupsWithMultipleColumn;
    }

    /**
     * Sets the flag, whether the groups should be formatted with multiple columns or unicolumn.
     *
     * @param state
     *      is true, when the groups should be formatted with multiple columns
     */
    public void setFormatGroupsWithMultipleColumn( boolean state ) {
        this.formatGroupsWithMultipleColumn = state;
    }

    // Margin (Ränder)
    /**
     * Sets the top margin.
     * @param margin the margin (>=0) in twips.
     */
    public void setMarginTop( int margin ) {
        if( margin < 0 ) {
            throw ArgumentErrors.illegalArgument("margin", margin, null);
        }
        // The new top margin plus the current bottom margin may not exceed the paper height. The
        // value reported is the negative remainder.
        if( paperHeight < margin + engine.reportContext.getReportProperties().getMarginBottom() ) {
            throw ArgumentErrors.illegalArgument(
                "page height is lesser than margin top and margin bottom",
                paperHeight - margin - engine.reportContext.getReportProperties().getMarginBottom(), null);
        }

        this.marginTop = margin;
    }

    /**
     * Gets the top margin.
     * @return the margin in twips.
     */
    public int getMarginTop() {
        return marginTop;
    }

    /**
     * Sets the bottom margin.
     * @param margin the margin in twips.
     */
    public void setMarginBottom( int margin ) {
        if( margin < 0 ) {
            throw ArgumentErrors.illegalArgument("margin", margin, null);
        }
        // Same check as setMarginTop, with the roles of the two vertical margins swapped.
        if( paperHeight < margin + engine.reportContext.getReportProperties().getMarginTop() ) {
            throw ArgumentErrors.illegalArgument(
                "page height lesser than margin top and margin bottom",
                paperHeight - margin - engine.reportContext.getReportProperties().getMarginTop(), null);
        }

        this.marginBottom = margin;
    }

    /**
     * Gets the bottom margin.
     * @return the margin in twips.
     */
    public int getMarginBottom() {
        return marginBottom;
    }

    /**
     * Sets the left margin.
     * @param margin the margin (>=0) in twips.
     */
    public void setMarginLeft( int margin ) throws ReportException {
        if( margin < 0 ) {
            throw ArgumentErrors.illegalArgument("margin", margin, null);
        }

        // The remaining width is checked and pushed to the groups before the margin is stored. If
        // the check throws, the old margin is kept.
        applyWidthToGroups(paperWidth - margin - engine.reportContext.getReportProperties().getMarginRight());
        marginLeft = margin;
    }

    /**
     * Gets the left margin.
     * @return the margin in twips.
     */
    public int getMarginLeft() {
        return marginLeft;
    }

    /**
     * Sets the right margin.
     * @param margin the margin (>=0) in twips.
     */
    public void setMarginRight( int margin ) throws ReportException {
        if( margin < 0 ) {
            throw ArgumentErrors.illegalArgument("margin", margin, null);
        }

        // Same order as setMarginLeft: the groups are validated and updated first, then the margin
        // is assigned.
        applyWidthToGroups(paperWidth - margin - engine.reportContext.getReportProperties().getMarginLeft());
        marginRight = margin;
    }

    /**
     * Gets the right margin.
     * @return the margin in twips.
     */
    public int getMarginRight() {
        return marginRight;
    }

    /**
     * Gibt an ob die Reportausgabe mehrspaltig sein soll oder nicht.
     * <p>
     * Whether the report output is formatted with multiple columns.
     *
     * @return true, wenn mehrspaltig.
     * @see #setFormatWithMultipleColumns(boolean)
     */
    public boolean isFormatWithMultipleColumns() {
        return formatWithMultipleColumns;
    }

    /**
     * Sets the property for format with multiple columns.
     * <p>
     * Gibt an ob die Reportausgabe mehrspaltig sein soll oder nicht.
     *
     * @param formatWithMultipleColumns true, wenn mehrspaltig.
     */
    public void setFormatWithMultipleColumns( boolean formatWithMultipleColumns ) {
        this.formatWithMultipleColumns = formatWithMultipleColumns;
    }

    /**
     * Defines the property that duplicate rows in the main query will be
     * eliminated.
     * @param distinct true, if no duplicate rows in main query
     */
    public void setDistinct( boolean distinct ) {
        this.distinct = distinct;
    }

    /**
     * Returns the property if duplicate rows in the main query will be
     * eliminated.
     * @return true, if no duplicate rows in main query
     */
    public boolean isDistinct() {
        return distinct;
    }

    /**
     * Defines the property is null values shall be converted to default
     * values for all non reference values
     * @param convertDefault true, if null values shall be converted to default
     */
    public void setConvertNullValuesToDefault( boolean convertDefault ) {
        this.convertNullValuesToDefault = convertDefault;
    }

    /**
     * Returns the property if null values shall be converted to default
     * values for all non reference values
     * @return true, if null values shall be converted to default
     */
    public boolean isConvertNullValuesToDefault() {
        return convertNullValuesToDefault;
    }

    /**
     * Builds a part of the xml report file, which contains the properties.
     * @param w the PrintWriter stream.
     * @param indent the space usage.
     */
    void writeXml( PrintWriter w, int indent ) {
        // The wrapper tags use the caller's indent and the property elements one level deeper.
        String blanks = BaseUtils.getSpaces( indent );

        indent++;

        StringBuffer buf = new StringBuffer();

        // Width and height are written as stored, i.e. already swapped for landscape. The
        // orientation is written as the raw field, so 0 stays "unset".
        XmlWriter.appendValueElement( buf, indent, PropertyKey.PageWidth.name(), XmlWriter.intToString( paperWidth ) );
        XmlWriter.appendValueElement( buf, indent, PropertyKey.PageHeight.name(), XmlWriter.intToString( paperHeight ) );
        XmlWriter.appendValueElement(
            buf,
            indent,
            PropertyKey.PageOrientation.name(),
            XmlWriter.intToString( paperOrient ) );
        // Margins are read through engine.reportContext rather than the local fields.
        XmlWriter.appendValueElement(
            buf,
            indent,
            PropertyKey.PageMarginLeft.name(),
            XmlWriter.intToString( engine.reportContext.getReportProperties().getMarginLeft() ) );
        XmlWriter.appendValueElement(
            buf,
            indent,
            PropertyKey.PageMarginRight.name(),
            XmlWriter.intToString( engine.reportContext.getReportProperties().getMarginRight() ) );
        XmlWriter.appendValueElement(
            buf,
            indent,
            PropertyKey.PageMarginTop.name(),
            XmlWriter.intToString( engine.reportContext.getReportProperties().getMarginTop() ) );
        XmlWriter.appendValueElement(
            buf,
            indent,
            PropertyKey.PageMarginBottom.name(),
            XmlWriter.intToString( engine.reportContext.getReportProperties().getMarginBottom() ) );

        // The label strings are written only when non-null. They start as "" but setters and
        // parsers may store null.
        if( labelName != null ) {
            XmlWriter.appendValueElement( buf, indent, PropertyKey.MailingLabelType1.name(), labelName );
        }
        if( labelFormat != null ) {
            XmlWriter.appendValueElement( buf, indent, PropertyKey.MailingLabelType2.name(), labelFormat );
        }
        XmlWriter.appendValueElement(
            buf,
            indent,
            PropertyKey.FormatWithMultipleColumns.name(),
            XmlWriter.booleanToString( formatWithMultipleColumns ) );

        XmlWriter.appendValueElement(
            buf,
            indent,
            PropertyKey.MailingLabelWidth.name(),
            XmlWriter.intToString( labelWidth ) );
        XmlWriter.appendValueElement(
            buf,
            indent,
            PropertyKey.MailingLabelHeight.name(),
            XmlWriter.intToString( labelHeight ) );
        XmlWriter.appendValueElement(
            buf,
            indent,
            PropertyKey.MailingLabelDistanceVertical.name(),
            XmlWriter.intToString( vertical ) );
        XmlWriter.appendValueElement(
            buf,
            indent,
            PropertyKey.MailingLabelDistanceHorizontal.name(),
            XmlWriter.intToString( horizontal ) );
        XmlWriter.appendValueElement(
            buf,
            indent,
            PropertyKey.AcrossThenDown.name(),
            XmlWriter.booleanToString( acrossThenDown ) );

        XmlWriter.appendValueElement(
            buf,
            indent,
            PropertyKey.FormatGroupsWithMultipleColumns.name(),
            XmlWriter.booleanToString( formatGroupsWithMultipleColumn ) );

        XmlWriter.appendValueElement(
            buf,
            indent,
            PropertyKey.Distinct.name(),
            XmlWriter.booleanToString( distinct ) );


        XmlWriter.appendValueElement(
            buf,
            indent,
            PropertyKey.ShowSuppressedNodes.name(),
            XmlWriter.booleanToString( showSuppressedGroupTreeNodes ) );

        XmlWriter.appendValueElement(
            buf,
            indent,
            PropertyKey.IgnoreFiltering.name(),
            XmlWriter.booleanToString( isIgnoreFiltering() ) );

        XmlWriter.appendValueElement(
            buf,
            indent,
            PropertyKey.IgnoreSorting.name(),
            XmlWriter.booleanToString( isIgnoreSorting() ) );

        // The row buffer is written only when it is non-zero and the database supports it. On
        // reading, a missing element leaves the default of 0.
        if( bufferSize != 0 && isValidForRowBuffer() ) {
            XmlWriter.appendValueElement( buf, indent, PropertyKey.Rowbuffer.name(), XmlWriter.intToString( bufferSize ) );
        }

        XmlWriter.appendValueElement(
            buf,
            indent,
            PropertyKey.ConvertDateTime.name(),
            XmlWriter.intToString( database.getConvertDateTimeType() ) );

        XmlWriter.appendValueElement( buf, indent, PropertyKey.DataSource.name(), database.getDataSourceName() );
        XmlWriter.appendValueElement( buf, indent, PropertyKey.DataSourceDesc.name(), database.getDataSourceDesc() );
        XmlWriter.appendValueElement(
            buf,
            indent,
            PropertyKey.SuppressIfNoRows.name(),
            XmlWriter.booleanToString( suppressIfNoRows ) );
        XmlWriter.appendValueElement(
            buf,
            indent,
            PropertyKey.ConvertNullValuesToDefault.name(),
            XmlWriter.booleanToString( convertNullValuesToDefault ) );
        XmlWriter.appendValueElement(
            buf,
            indent,
            PropertyKey.HidePageFooterInsideReportHeader.name(),
            XmlWriter.booleanToString( hidePageFooterInsideReportHeader ) );

        XmlWriter.appendValueElement( buf, indent, PropertyKey.FormPrint.name(), XmlWriter.booleanToString( formPrint ) );

        // Formats are joined with single spaces. parseElement and applyProperty split on the same
        // character, so a format name containing a space would not survive a round trip.
        if( enabledFormats != null && enabledFormats.length > 0 ) {
            StringBuffer formatWriter = new StringBuffer();
            for( int i = 0; i < enabledFormats.length; i++ ) {
                if( i != 0 ) {
                    formatWriter.append( ' ' );
                }
                formatWriter.append( enabledFormats[i] );
            }

            XmlWriter.appendValueElement( buf, indent, PropertyKey.EnabledFormats.name(), formatWriter.toString() );
        }

        XmlWriter.appendValueElement(
            buf,
            indent,
            PropertyKey.PrintingEnabled.name(),
            XmlWriter.booleanToString( printingEnabled ) );

        XmlWriter.appendValueElement(
            buf,
            indent,
            PropertyKey.ClipboardEnabled.name(),
            XmlWriter.booleanToString( clipboardEnabled ) );

        XmlWriter.appendValueElement(
            buf,
            indent,
            PropertyKey.ExportEnabled.name(),
            XmlWriter.booleanToString( exportEnabled ) );

        XmlWriter.appendValueElement(
            buf,
            indent,
            PropertyKey.GroupTreeVisible.name(),
            XmlWriter.booleanToString( groupTreeVisible ) );

        // The locale is omitted when unset, so on reading it stays null and the context keeps its
        // own locale.
        if( reportLocale != null ) {
            XmlWriter.appendValueElement( buf, indent, PropertyKey.ReportLocale.name(), reportLocale.toString() );
        }

        // Only the non-default false is written. A missing element reads back as the field default
        // of true.
        if( !saveDatasource ) { // the default is true
            XmlWriter.appendValueElement( buf, indent, PropertyKey.SaveDatasource.name(), XmlWriter.booleanToString( saveDatasource ) );
        }

        // The wrapper element is emitted only when at least one property element was appended.
        if( buf.length() > 0 ) {
            w.print( blanks + "<" + "ReportProperties" + ">\n" );
            w.print( buf );
            w.print( blanks + "<" + "/" + "ReportProperties" + ">\n" );
        }
    }

    /**
     * Applies one property from the symbol-based text format. prop is one of the ids registered in
     * registerSymbols, and ids not listed are ignored silently.
     */
    void applyProperty( int prop, String val, ReportTextLoader textLoader ) throws ReportException {
        switch( prop ) {
            case ReportProperties.PAGE_WIDTH: // uint
                // Integer.parseInt throws NumberFormatException on a malformed number. The "uint"
                // remarks are not checked here, so negative values are stored as read.
                paperWidth = Integer.parseInt( val );
                break;
            case ReportProperties.PAGE_HEIGHT: // uint
                paperHeight = Integer.parseInt( val );
                break;

            case ReportProperties.PAPER_ORIENT: // uint
                paperOrient = Integer.parseInt( val );
                break;
            case ReportProperties.MARGIN_LEFT: // uint
                marginLeft = Integer.parseInt( val );
                break;
            case ReportProperties.MARGIN_RIGHT: // uint
                marginRight = Integer.parseInt( val );
                break;
            case ReportProperties.MARGIN_TOP: // uint
                marginTop = Integer.parseInt( val );
                break;
            case ReportProperties.MARGIN_BOTTOM: // uint
                marginBottom = Integer.parseInt( val );
                break;
            case ReportProperties.FORMAT_WITH_MULTIPLE_COLUMNS: // bool
                // Boolean.valueOf yields true only for "true", ignoring case. Any other text,
                // including null, gives false.
                formatWithMultipleColumns = Boolean.valueOf( val ).booleanValue();
                break;

            case ReportProperties.MAILING_LABEL_TYPE1: // String
                labelName = val;
                break;
            case ReportProperties.MAILING_LABEL_TYPE2: // String
                labelFormat = val;
                break;
            case ReportProperties.MAILING_LABEL_WIDTH: // uint
                labelWidth = Integer.parseInt( val );
                break;
            case ReportProperties.MAILING_LABEL_HEIGHT: // uint
                labelHeight = Integer.parseInt( val );
                break;
            case ReportProperties.MAILING_LABEL_DISTANCE_VERTICAL: // uint
                // older file versions have the horizontal and vertical distance swapped
                if( textLoader.version >= 6 ) {
                    vertical = Integer.parseInt( val );
                } else {
                    horizontal = Integer.parseInt( val );
                }
                break;
            case ReportProperties.MAILING_LABEL_DISTANCE_HORIZONTAL: // uint
                // older file versions have the horizontal and vertical distance swapped
                if( textLoader.version >= 6 ) {
                    horizontal = Integer.parseInt( val );
                } else {
                    vertical = Integer.parseInt( val );
                }
                break;
            case ReportProperties.MAILING_LABEL_ACROSS_THEN_DOWN: // bool
                acrossThenDown = Boolean.valueOf( val ).booleanValue();
                break;

            // Summary fields are not kept here but forwarded to the report context's summary info.
            case ReportProperties.TITLE: // String
                engine.reportContext.getSummaryInfo().setReportTitle( val );
                break;
            case ReportProperties.AUTHOR: // String
                engine.reportContext.getSummaryInfo().setAuthor( val );
                break;
            case ReportProperties.KEYWORDS: // String
                engine.reportContext.getSummaryInfo().setKeywords( val );
                break;
            case ReportProperties.SUBJECT: // String
                engine.reportContext.getSummaryInfo().setSubject( val );
                break;
            case ReportProperties.TEMPLATE: // String
                engine.reportContext.getSummaryInfo().setTemplate( val );
                break;
            case ReportProperties.COMMENTS: // String
                engine.reportContext.getSummaryInfo().setComments( val );
                break;

            // Date strings are converted by the loader's own date parser.
            case ReportProperties.LAST_SAVE: // date string
                engine.reportContext.getSummaryInfo().setLastSaved( textLoader.parseDate( val ) );
                break;
            case ReportProperties.CREATE_TIME: // date string
                engine.reportContext.getSummaryInfo().setCreated( textLoader.parseDate( val ) );
                break;

            // The date-time conversion type and the data source names belong to the database
            // object, not to this class.
            case ReportProperties.CONVERT_DATE_TIME:
                database.setConvertDateTimeType( Integer.parseInt( val ) );
                break;
            case ReportProperties.DISTINCT:
                this.distinct = Boolean.valueOf( val ).booleanValue();
                break;
            case ReportProperties.SHOW_SUPPRESSED:
                this.showSuppressedGroupTreeNodes = Boolean.valueOf( val );
                break;
            case IGNORE_SORTING:
                setIgnoreSorting( Boolean.valueOf( val ) );
                break;
            case IGNORE_FILTERING:
                setIgnoreFiltering( Boolean.valueOf( val ) );
                break;
            case ReportProperties.ROWBUFFER:
                this.bufferSize = Integer.parseInt( val );
                break;
            case ReportProperties.DATA_SOURCE:
                database.setDataSourceName( val );
                break;
            case ReportProperties.DATA_SOURCE_DESC:
                database.setDataSourceDesc( val );
                break;
            case ReportProperties.MAILING_LABEL_FORMATGROUPSWITHMULTIPLECOLUMN:
                formatGroupsWithMultipleColumn = Boolean.valueOf( val ).booleanValue();
                break;
            case ReportProperties.SUPPRESS_IF_NO_ROWS:
                suppressIfNoRows = Boolean.valueOf( val ).booleanValue();
                break;
            case ReportProperties.CONVERT_NULL_VALUES_TO_DEFAULT:
                convertNullValuesToDefault = Boolean.valueOf( val ).booleanValue();
                break;
            case ReportProperties.HIDE_PAGEFOOTER_INSIDE_REPORTHEADER:
                hidePageFooterInsideReportHeader = Boolean.valueOf( val ).booleanValue();
                break;
            case ReportProperties.FORM_PRINT:
                formPrint = Boolean.valueOf( val );
                break;
            case ReportProperties.ENABLED_FORMATS:
                // The formats are split on single spaces, mirroring the join in writeXml. An empty
                // string yields one empty entry.
                enabledFormats = val.split( " " );
                break;
            case ReportProperties.PRINTING_ENABLED:
                printingEnabled = Boolean.valueOf( val );
                break;
            case ReportProperties.CLIPBORAD_ENABLED:
                clipboardEnabled = Boolean.valueOf( val );
                break;
            case ReportProperties.EXPORT_ENABLED:
                exportEnabled = Boolean.valueOf( val );
                break;
            case ReportProperties.GROUP_TREE_VISIBLE:
                groupTreeVisible = Boolean.valueOf( val );
                break;
            case ReportProperties.REPORT_LOCALE:
                // An empty or null string parses to null. setReportLocale then resets the context
                // to the VM default.
                setReportLocale( parseLocale( val ) );
                break;
            case ReportProperties.SAVE_DATASOURCE:
                saveDatasource = Boolean.parseBoolean( val );
                break;
        }
    }

    /**
     * Registers each text symbol with its numeric id. applyProperty relies on these ids, so both
     * must change together. The version symbols are registered, but applyProperty has no case for
     * them.
     */
    static void registerSymbols( StringIntMap intmap ) {
        intmap.put( ReportProperties.MAJOR_VERSION_SYMBOL, ReportProperties.MAJOR_VERSION );
        intmap.put( ReportProperties.MINOR_VERSION_SYMBOL, ReportProperties.MINOR_VERSION );
        intmap.put( ReportProperties.MAJOR_XML_VERSION_SYMBOL, ReportProperties.MAJOR_XML_VERSION );
        intmap.put( ReportProperties.MINOR_XML_VERSION_SYMBOL, ReportProperties.MINOR_XML_VERSION );
        intmap.put( ReportProperties.PAGE_WIDTH_SYMBOL, ReportProperties.PAGE_WIDTH );
        intmap.put( ReportProperties.PAGE_HEIGHT_SYMBOL, ReportProperties.PAGE_HEIGHT );
        intmap.put( ReportProperties.PAPER_ORIENT_SYMBOL, ReportProperties.PAPER_ORIENT );
        intmap.put( ReportProperties.MARGIN_LEFT_SYMBOL, ReportProperties.MARGIN_LEFT );
        intmap.put( ReportProperties.MARGIN_RIGHT_SYMBOL, ReportProperties.MARGIN_RIGHT );
        intmap.put( ReportProperties.MARGIN_TOP_SYMBOL, ReportProperties.MARGIN_TOP );
        intmap.put( ReportProperties.MARGIN_BOTTOM_SYMBOL, ReportProperties.MARGIN_BOTTOM );
        intmap.put( ReportProperties.FORMAT_WITH_MULTIPLE_COLUMNS_SYMBOL, ReportProperties.FORMAT_WITH_MULTIPLE_COLUMNS );
        intmap.put( ReportProperties.MAILING_LABEL_FORMATGROUPSWITHMULTIPLECOLUMN_SYMBOL, ReportProperties.MAILING_LABEL_FORMATGROUPSWITHMULTIPLECOLUMN );
        intmap.put( ReportProperties.MAILING_LABEL_TYPE1_SYMBOL, ReportProperties.MAILING_LABEL_TYPE1 );
        intmap.put( ReportProperties.MAILING_LABEL_TYPE2_SYMBOL, ReportProperties.MAILING_LABEL_TYPE2 );
        intmap.put( ReportProperties.MAILING_LABEL_WIDTH_SYMBOL, ReportProperties.MAILING_LABEL_WIDTH );
        intmap.put( ReportProperties.MAILING_LABEL_HEIGHT_SYMBOL, ReportProperties.MAILING_LABEL_HEIGHT );
        intmap.put(
            ReportProperties.MAILING_LABEL_DISTANCE_VERTICAL_SYMBOL,
            ReportProperties.MAILING_LABEL_DISTANCE_VERTICAL );
        intmap.put(
            ReportProperties.MAILING_LABEL_DISTANCE_HORIZONTAL_SYMBOL,
            ReportProperties.MAILING_LABEL_DISTANCE_HORIZONTAL );
        intmap.put(
            ReportProperties.MAILING_LABEL_ACROSS_THEN_DOWN_SYMBOL,
            ReportProperties.MAILING_LABEL_ACROSS_THEN_DOWN );
        intmap.put( ReportProperties.TITLE_SYMBOL, ReportProperties.TITLE );
        intmap.put( ReportProperties.AUTHOR_SYMBOL, ReportProperties.AUTHOR );
        intmap.put( ReportProperties.KEYWORDS_SYMBOL, ReportProperties.KEYWORDS );
        intmap.put( ReportProperties.SUBJECT_SYMBOL, ReportProperties.SUBJECT );
        intmap.put( ReportProperties.TEMPLATE_SYMBOL, ReportProperties.TEMPLATE );
        intmap.put( ReportProperties.COMMENTS_SYMBOL, ReportProperties.COMMENTS );
        intmap.put( ReportProperties.LAST_SAVE_SYMBOL, ReportProperties.LAST_SAVE );
        intmap.put( ReportProperties.CREATE_TIME_SYMBOL, ReportProperties.CREATE_TIME );
        intmap.put( ReportProperties.CONVERT_DATE_TIME_SYMBOL, ReportProperties.CONVERT_DATE_TIME );
        intmap.put( ReportProperties.DISTINCT_SYMBOL, ReportProperties.DISTINCT );
        intmap.put( ReportProperties.SHOW_SUPPRESSED_NODES_SYMBOL, ReportProperties.SHOW_SUPPRESSED );
        intmap.put( ReportProperties.IGNORE_SORTING_SYMBOL, ReportProperties.IGNORE_SORTING );
        intmap.put( ReportProperties.IGNORE_FILTERING_SYMBOL, ReportProperties.IGNORE_FILTERING );
        intmap.put( ReportProperties.ROWBUFFER_SYMBOL, ReportProperties.ROWBUFFER );
        intmap.put( ReportProperties.DATA_SOURCE_SYMBOL, ReportProperties.DATA_SOURCE );
        intmap.put( ReportProperties.DATA_SOURCE_DESC_SYMBOL, ReportProperties.DATA_SOURCE_DESC );
        intmap.put( ReportProperties.SUPPRESS_IF_NO_ROWS_SYMBOL, ReportProperties.SUPPRESS_IF_NO_ROWS );
        intmap.put(
            ReportProperties.CONVERT_NULL_VALUES_TO_DEFAULT_SYMBOL,
            ReportProperties.CONVERT_NULL_VALUES_TO_DEFAULT );
        intmap.put(
            ReportProperties.HIDE_PAGEFOOTER_INSIDE_REPORTHEADER_SYMBOL,
            ReportProperties.HIDE_PAGEFOOTER_INSIDE_REPORTHEADER );
        intmap.put( ReportProperties.FORM_PRINT_SYMBOL, ReportProperties.FORM_PRINT );
        intmap.put( ReportProperties.ENABLED_FORMATS_SYMBOL, ReportProperties.ENABLED_FORMATS );
        intmap.put( ReportProperties.PRINTING_ENABLED_SYMBOL, ReportProperties.PRINTING_ENABLED );
        intmap.put( ReportProperties.CLIPBORAD_ENABLED_SYMBOL, ReportProperties.CLIPBORAD_ENABLED );
        intmap.put( ReportProperties.EXPORT_ENABLED_SYMBOL, ReportProperties.EXPORT_ENABLED );
        intmap.put( ReportProperties.GROUP_TREE_VISIBLE_SYMBOL, ReportProperties.GROUP_TREE_VISIBLE );
        intmap.put( ReportProperties.REPORT_LOCALE_SYMBOL, ReportProperties.REPORT_LOCALE );
        intmap.put( ReportProperties.SAVE_DATASOURCE_SYMBOL, ReportProperties.SAVE_DATASOURCE );
    }

    /**
     * Sets the paper format.
     *
     * e.g. setPaperSize( PORTRAIT, DEFAULT_PAPERSIZE ) sets
     * the papersize to the default size and the orientation to portrait.
     *
     * @param orientation PageOrientation for the paper format, PORTRAIT or
     *       LANDSCAPE
     * @param paperSize Papersize to set
     * @throws ReportException
     *             If the margins are greater than the paper size
     */
    public void setPaperSize( int orientation, int paperSize ) throws ReportException {
        // Valid table constants run from 1 to pageSizes.length / 2. Each constant n uses the pair
        // at indices 2(n-1) and 2(n-1)+1.
        if( (paperSize > DEFAULT_PAPERSIZE) && (paperSize < (pageSizes.length / 2 + 1)) ) {
            // The width is set before the group check. applyWidthToGroups throws when the margins
            // exceed the new printable width.
            paperWidth = pageSizes[ (2 * (paperSize - 1))];

            // The group sections get the printable width, which is the paper width minus the left
            // and right margins.
            applyWidthToGroups((orientation == LANDSCAPE ? Math.max( paperWidth, pageSizes[ (2 * (paperSize - 1)) + 1] ) : paperWidth) - engine.reportContext.getReportProperties().getMarginLeft() - engine.reportContext.getReportProperties().getMarginRight());

            // The height is assigned only after the group width check has passed.
            paperHeight = pageSizes[ (2 * (paperSize - 1)) + 1];
            this.paperSize = paperSize;
        } else if( paperSize == USERDEFINED_PAPER ) {
            // we don't change PaperSize
        } else if( paperSize == DEFAULT_PAPERSIZE ) {
            // DEFAULT_PAPERSIZE is resolved from the configuration key "default_PaperSize",
            // falling back to "1" (Letter).
            String szPaperSize = EngineUtils.configuration.get(
                "default_PaperSize",
                "1" );

            int defaultPaperSize = PAPER_LETTER;
            // A non-numeric configuration value logs a warning and keeps PAPER_LETTER.
            try {
                defaultPaperSize = Integer.parseInt( szPaperSize );
            } catch( NumberFormatException e ) {
                if( BaseUtils.isWarn() ) BaseUtils.warning( "The value for \"default_PaperSize\" in the i-net Crystal-Clear configuration is invalid: " + szPaperSize );
            }
            // An out-of-range configured number is also replaced by PAPER_LETTER, so the table
            // index below is always valid.
            if( (defaultPaperSize <= DEFAULT_PAPERSIZE) || (defaultPaperSize >= (pageSizes.length / 2 + 1)) ) {
                if( BaseUtils.isWarn() ) BaseUtils.warning( "The value for \"default_PaperSize\" in the i-net Crystal-Clear configuration is invalid: " + szPaperSize );
                defaultPaperSize = PAPER_LETTER;
            }
            paperWidth = pageSizes[ (2 * (defaultPaperSize - 1))];

            applyWidthToGroups((orientation == LANDSCAPE ? Math.max( paperWidth, pageSizes[ (2 * (defaultPaperSize - 1)) + 1] ) : paperWidth) - engine.reportContext.getReportProperties().getMarginLeft() - engine.reportContext.getReportProperties().getMarginRight());

            paperHeight = pageSizes[ (2 * (defaultPaperSize - 1)) + 1];
            this.paperSize = defaultPaperSize;
        } else {
            // Unknown constants, e.g. 150, fall back to Letter, 12240 x 15840 twips (8.5 x 11
            // inch). Group widths are not updated on this path.
            BaseUtils.warning( "Unsupported paper size: " + paperSize + "! Use Letter instead.\n" );
            // Letter paper is default
            paperWidth = 12240;
            paperHeight = 15840;
            this.paperSize = PAPER_LETTER;
        }

        // The orientation is stored for every branch, including USERDEFINED_PAPER, where the
        // current width and height are kept.
        paperOrient = orientation;
        // The dimensions are swapped after the size was chosen when their shape does not match
        // the orientation, so an already landscape user-defined page stays landscape.
        if( orientation == LANDSCAPE ? paperWidth < paperHeight : orientation == PORTRAIT && paperWidth > paperHeight ) {
            // switch paper height and width
            int tmp = paperWidth;

            paperWidth = paperHeight;
            paperHeight = tmp;

        }
    }

    /**
     * Returns the property if the pagefooter inside the reportheader shall be hidden.
     * @return true, if the pagefooter is hidden inside the reportheader
     */
    public boolean isHidePageFooterInsideReportHeader() {
        return hidePageFooterInsideReportHeader;
    }

    /**
     * Defines the property if the pagefooter inside the reportheader shall be hidden.
     * @param hidePageFooter boolean
     */
    public void setHidePageFooterInsideReportHeader( boolean hidePageFooter ) {
        this.hidePageFooterInsideReportHeader = hidePageFooter;
    }

    /**
     * Sets the locale of the report which is used for the formatting.
     * @param locale the locale for the report
     */
    public void setReportLocale( Locale locale ) {
        // This compares locales by reference, not with equals, so an equal locale from another
        // instance still counts as different.
        if( BaseUtils.isInfo() ) {
            if( locale != Locale.getDefault() ) {
                BaseUtils.info( "Set server locale for the current report: " + (locale != null ? locale : (Locale.getDefault()+" (VM default)")) );
            }
        }
        // Locale problems are only logged as warnings. The locale is stored anyway.
        if( locale != null && locale != Locale.getDefault() ) {
            if( BaseUtils.isWarn() ) {
                String warning = LocaleUtils.checkLocale( locale );
                if( warning != null ) {
                    BaseUtils.warning( "setReportLocale: " + warning );
                }
            }
        }
        // The field is set before the context is updated. The null branch below overwrites it
        // again.
        this.reportLocale = locale;
        if( engine != null && engine.reportContext != null ) {
            ReportCreatorHolder rch = engine.reportContext;
            if( locale != null ) {
                // Format and data locales follow the new locale only if they were the same object
                // as the previous report locale. Locales set separately are kept.
                if( rch.locale == rch.formatLocale ) {
                    rch.formatLocale = locale;
                }
                if( rch.locale == rch.dataLocale ) {
                    rch.dataLocale = locale;
                    // The fetch statistics see only data-locale changes.
                    FetchStatistics.updateLocale(rch.dataLocale);
                }
                rch.locale = locale;
                // Existing renderers receive the context's resulting locales so they match the
                // report context.
                if( rch.renderers != null ) {
                    for( int i = 0; i < rch.renderers.size(); i++ ) {
                        ReportRenderer rr = rch.renderers.get( i );
                        rr.formatLocale = rch.formatLocale;
                        rr.dataLocale = rch.dataLocale;
                        rr.locale = locale;
                    }
                }
            } else {
                // Null means the VM default: the context is updated through a recursive call, then
                // the field is reset so getReportLocale still returns null.
                setReportLocale(Locale.getDefault());
                this.reportLocale = null;
            }
        }
    }

    /**
     * Returns the locale in the report.
     * @return the locale for the report
     */
    public Locale getReportLocale() {
        return reportLocale;
    }

    /**
     * Returns null for a null or empty string. Otherwise a malformed string is only warned about
     * before LocaleUtils parses it.
     */
    private Locale parseLocale( String localeAsString ) {
        if( (localeAsString != null) && (localeAsString.length() > 0) ) {
            if( BaseUtils.isWarn() ) {
                String err = LocaleUtils.checkLocaleString( localeAsString );
                if( err != null ) {
                    BaseUtils.warning( "parseLocaleFromString: " + err );
                }
            }
            return LocaleUtils.parseLocale( localeAsString );
        } else {
            return null;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Dom Parsing
    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The different Property Keys. Unknown names are mapped to Unknown.
     */
    enum PropertyKey {
        DefaultAttribute, PageWidth, PageHeight, PageOrientation, PageMarginLeft, PageMarginRight, PageMarginTop, PageMarginBottom,
        MailingLabelType1, MailingLabelType2, MailingLabelWidth, MailingLabelHeight, MailingLabelDistanceHorizontal,
        MailingLabelDistanceVertical, AcrossThenDown, FormatGroupsWithMultipleColumns, ConvertDateTime, Distinct,
        IgnoreFiltering, IgnoreSorting, Rowbuffer, DataSource, DataSourceDesc, FormatWithMultipleColumns,
        SuppressIfNoRows, ConvertNullValuesToDefault, HidePageFooterInsideReportHeader, FormPrint, EnabledFormats,
        PrintingEnabled, ClipboardEnabled, ExportEnabled, GroupTreeVisible, ShowSuppressedNodes, ReportLocale, SaveDatasource, Unknown;

        /**
         * Filled once in the static block. Every constant except Unknown must be listed here, or
         * fromName maps its element name to Unknown.
         */
        private static HashMap<String, PropertyKey> nameMap = new HashMap<String, PropertyKey>();

        static {
            // register all properties to the map for fast access.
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
         * Element names are matched case-sensitively against the constant names. Unmatched names
         * become Unknown instead of null.
         */
        private static PropertyKey fromName( String name ) {
            PropertyKey key = nameMap.get( name );

            if( key == null ) {
                key = Unknown;
            }
            return key;
        }
    }

    /**
     * Parses a property element of the ReportProperties section. The element name determines the property
     * and the "value" attribute holds its value.
     */
    @Override
    public NodeParser parseElement( ReportElementType type, String elementName, Attributes attributeSet, Map<String, Object> context ) throws FatalParserException {
        // An element without a "value" attribute is ignored completely.
        String val = attributeSet.getValue( "value" );
        if( val == null) {
            return null;
        }
        PropertyKey key = PropertyKey.fromName( elementName );

        // Unknown names and DefaultAttribute carry no property and are skipped.
        if( key == PropertyKey.Unknown || key == PropertyKey.DefaultAttribute ) {
            return null;
        }
        // Same handling as applyProperty, keyed by element name. The label distances are taken as
        // named here, with no version swap.
        switch( key ) {
            case PageWidth: // uint
                // Malformed numbers throw NumberFormatException out of the parser. No range or
                // margin checks are applied while loading.
                paperWidth = Integer.parseInt( val );
                break;
            case PageHeight: // uint
                paperHeight = Integer.parseInt( val );
                break;

            case PageOrientation: // uint
                paperOrient = Integer.parseInt( val );
                break;
            case PageMarginLeft: // uint
                marginLeft = Integer.parseInt( val );
                break;
            case PageMarginRight: // uint
                marginRight = Integer.parseInt( val );
                break;
            case PageMarginTop: // uint
                marginTop = Integer.parseInt( val );
                break;
            case PageMarginBottom: // uint
                marginBottom = Integer.parseInt( val );
                break;

            case MailingLabelType1: // String
                labelName = val;
                break;
            case MailingLabelType2: // String
                labelFormat = val;
                break;
            case MailingLabelWidth: // uint
                labelWidth = Integer.parseInt( val );
                break;
            case MailingLabelHeight: // uint
                labelHeight = Integer.parseInt( val );
                break;
            case MailingLabelDistanceHorizontal:
                horizontal = Integer.parseInt( val );
                break;
            case MailingLabelDistanceVertical: // uint
                vertical = Integer.parseInt( val );
                break;
            case AcrossThenDown:
                acrossThenDown = Boolean.valueOf( val ).booleanValue();
                break;
            case FormatGroupsWithMultipleColumns:
                formatGroupsWithMultipleColumn = Boolean.valueOf( val ).booleanValue();
                break;
            case ConvertDateTime:
                database.setConvertDateTimeType( Integer.parseInt( val ) );
                break;
            case Distinct:
                this.distinct = Boolean.valueOf( val ).booleanValue();
                break;
            case IgnoreFiltering:
                setIgnoreFiltering( Boolean.valueOf( val ) );
                break;
            case IgnoreSorting:
                setIgnoreSorting( Boolean.valueOf( val ) );
                break;
            case Rowbuffer:
                this.bufferSize = Integer.parseInt( val );
                break;
            case DataSource:
                database.setDataSourceName( val );
                break;
            case DataSourceDesc:
                database.setDataSourceDesc( val );
                break;
            case FormatWithMultipleColumns:
                formatWithMultipleColumns = Boolean.valueOf( val ).booleanValue();
                break;
            case SuppressIfNoRows:
                suppressIfNoRows = Boolean.valueOf( val ).booleanValue();
                break;
            case ConvertNullValuesToDefault:
                convertNullValuesToDefault = Boolean.valueOf( val ).booleanValue();
                break;
            case HidePageFooterInsideReportHeader:
                hidePageFooterInsideReportHeader = Boolean.valueOf( val ).booleanValue();
                break;
            case FormPrint:
                formPrint = Boolean.valueOf( val );
                break;
            case EnabledFormats:
                // Split on single spaces, matching the join in writeXml.
                enabledFormats = val.split( " " );
                break;
            case PrintingEnabled:
                printingEnabled = Boolean.valueOf( val );
                break;
            case ClipboardEnabled:
                clipboardEnabled = Boolean.valueOf( val );
                break;
            case ExportEnabled:
                exportEnabled = Boolean.valueOf( val );
                break;
            case GroupTreeVisible:
                groupTreeVisible = Boolean.valueOf( val );
                break;
            case ShowSuppressedNodes:
                this.showSuppressedGroupTreeNodes = Boolean.valueOf( val );
                break;
            case ReportLocale:
                // An empty value maps to null, which resets the context to the VM default locale.
                setReportLocale( parseLocale( val ) );
                break;
            case SaveDatasource:
                saveDatasource = Boolean.parseBoolean( val );
        }
        // Property elements have no children, so no nested parser is returned.
        return null;
    }

    @Override
    public void parseText( String text, Map<String, Object> context ) {
        // nothing to do for ReportProperties
    }

    @Override
    public void parseEndElement( ReportElementType type, String name, Map<String, Object> context ) throws FatalParserException {
        // nothing to do for ReportProperties
    }

    @Override
    public boolean isDOMParser() {
        // Parsing uses SAX callbacks only, so parseDOM is never needed.
        return false;
    }

    @Override
    public void parseDOM( Node lastElement, Map<String, Object> context ) throws FatalParserException {
        // nothing to do for ReportProperties
    }

    /**
     * Defaults to true. Only package code can change it.
     */
    public boolean isCCFormat() {
        return ccFormat;
    }

    void setCCFormat( boolean ccFormat ) {
        this.ccFormat = ccFormat;
    }

    int getSourceMajorVersion() {
        return sourceMajorVersion;
    }

    void setSourceMajorVersion( int v ) {
        sourceMajorVersion = v;
    }

    int getSourceMinorVersion() {
        return sourceMinorVersion;
    }

    void setSourceMinorVersion( int v ) {
        sourceMinorVersion = v;
    }

    public int getXMLMajorVersion() {
        return xmlMajorVersion;
    }

    void setXMLMajorVersion( int v ) {
        xmlMajorVersion = v;
    }

    public int getXMLMinorVersion() {
        return xmlMinorVersion;
    }

    void setXMLMinorVersion( int v ) {
        xmlMinorVersion = v;
    }

    /**
     * Sets if datasource of current report should be saved inside the report.
     * @param saveDatasource true, if the datasource will be saved
     */
    public void setSaveDatasource( boolean saveDatasource ) {
        this.saveDatasource = saveDatasource;
    }

    /**
     * Returns if the datasource of the current report will be saved.
     * @return true, if the datasource will be saved
     */
    public boolean isSaveDatasource() {
        return saveDatasource;
    }
}
