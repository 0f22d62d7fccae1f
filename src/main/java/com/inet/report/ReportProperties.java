package com.inet.report;

import com.inet.lib.list.StringIntMap;
import com.inet.config.ConfigKey;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.statistic.Accumulator;
import com.inet.report.util.LocaleUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

public class ReportProperties implements Serializable, NodeParser
{

    /** Default paper orientation  (default constant value ) */
    public static final int   DEFAULT_PAPER_ORIENTATION    = 0;
    /** Portrait paper orientation constant value */
    public static final int   PORTRAIT                     = 1;
    /** Landscape paper orientation constant value */
    public static final int   LANDSCAPE                    = 2;
    /** Default def. Paper Format  (default constant value ) */
    public static final int   DEFAULT_PAPERSIZE                 = 0;
    /** Paper Format Letter  (format constant value ) */
    public static final int   PAPER_LETTER                 = 1;
    /** Paper Format Letter Small  (format constant value ) */
    public static final int   PAPER_LETTER_SMALL           = 2;
    /** Paper Format Tabloid  (format constant value ) */
    public static final int   PAPER_TABLOID                = 3;
    /** Paper Format Ledger  (format constant value ) */
    public static final int   PAPER_LEDGER                 = 4;
    /** Paper Format Legal  (format constant value ) */
    public static final int   PAPER_LEGAL                  = 5;
    /** Paper Format Statement  (format constant value ) */
    public static final int   PAPER_STATEMENT              = 6;
    /** Paper Format Executive  (format constant value ) */
    public static final int   PAPER_EXECUTIVE              = 7;
    /** Paper Format A3  (format constant value ) */
    public static final int   PAPER_A3                     = 8;
    /** Paper Format A4  (format constant value ) */
    public static final int   PAPER_A4                     = 9;
    /** Paper Format A4 Small (format constant value ) */
    public static final int   PAPER_A4_SMALL               = 10;
    /** Paper Format A5  (format constant value ) */
    public static final int   PAPER_A5                     = 11;
    /** Paper Format B4  (format constant value ) */
    public static final int   PAPER_B4                     = 12;
    /** Paper Format B5  (format constant value ) */
    public static final int   PAPER_B5                     = 13;
    /** Paper Format Folio   (format constant value ) */
    public static final int   PAPER_FOLIO                  = 14;
    /** Paper Format Quatro   (format constant value ) */
    public static final int   PAPER_QUATRO                 = 15;
    /** Paper Format 10x14   (format constant value ) */
    public static final int   PAPER_10_X_14                = 16;
    /** Paper Format 11x17   (format constant value ) */
    public static final int   PAPER_11_X_17                = 17;
    /** Paper Format Note   (format constant value ) */
    public static final int   PAPER_NOTE                   = 18;
    /** Paper Format Envelope #9   (format constant value ) */
    public static final int   PAPER_ENVELOPE_9             = 19;
    /** Paper Format Envelope #10   (format constant value ) */
    public static final int   PAPER_ENVELOPE_10            = 20;
    /** Paper Format Envelope #11   (format constant value ) */
    public static final int   PAPER_ENVELOPE_11            = 21;
    /** Paper Format Envelope #12   (format constant value ) */
    public static final int   PAPER_ENVELOPE_12            = 22;
    /** Paper Format Envelope #14   (format constant value ) */
    public static final int   PAPER_ENVELOPE_14            = 23;
    /** Paper Format C Sheet   (format constant value ) */
    public static final int   PAPER_C_SHEET                = 24;
    /** Paper Format D Sheet   (format constant value ) */
    public static final int   PAPER_D_SHEET                = 25;
    /** Paper Format E Sheet   (format constant value ) */
    public static final int   PAPER_E_SHEET                = 26;
    /** Paper Format Envelope dl   (format constant value ) */
    public static final int   PAPER_ENVELOPE_DL            = 27;
    /** Paper Format Envelope C5   (format constant value ) */
    public static final int   PAPER_ENVELOPE_C5            = 28;
    /** Paper Format Envelope C3   (format constant value ) */
    public static final int   PAPER_ENVELOPE_C3            = 29;
    /** Paper Format Envelope C4   (format constant value ) */
    public static final int   PAPER_ENVELOPE_C4            = 30;
    /** Paper Format Envelope C6   (format constant value ) */
    public static final int   PAPER_ENVELOPE_C6            = 31;
    /** Paper Format Envelope C65   (format constant value ) */
    public static final int   PAPER_ENVELOPE_C65           = 32;
    /** Paper Format Envelope B4   (format constant value ) */
    public static final int   PAPER_ENVELOPE_B4            = 33;
    /** Paper Format Envelope B5   (format constant value ) */
    public static final int   PAPER_ENVELOPE_B5            = 34;
    /** Paper Format Envelope B6   (format constant value ) */
    public static final int   PAPER_ENVELOPE_B6            = 35;
    /** Paper Format Envelope Italy   (format constant value ) */
    public static final int   PAPER_ENVELOPE_ITALY         = 36;
    /** Paper Format Envelope Monarch   (format constant value ) */
    public static final int   PAPER_ENVELOPE_MONARCH       = 37;
    /** Paper Format Envelope Personal   (format constant value ) */
    public static final int   PAPER_ENVELOPE_PERSONAL      = 38;
    /** Paper Format Fanfold US   (format constant value ) */
    public static final int   PAPER_FANFOLD_US             = 39;
    /** Paper Format Fanfold Std German   (format constant value ) */
    public static final int   PAPER_FANFOLD_STD_GERMAN     = 40;
    /** Paper Format Fanfold Legal German   (format constant value ) */
    public static final int   PAPER_FANFOLD_LEGAL_GERMAN   = 41;
    /** Paper Format B4 (ISO)   (format constant value ) */
    public static final int   PAPER_B4_ISO                 = 42;
    /** Paper Format Japanese Postcard   (format constant value ) */
    public static final int   PAPER_JAPANESE_POSTCARD      = 43;
    /** Paper Format 9 x 11   (format constant value ) */
    public static final int   PAPER_9_X_11                 = 44;
    /** Paper Format 10 x 11   (format constant value ) */
    public static final int   PAPER_10_X_11                = 45;
    /** Paper Format 15 x 11   (format constant value ) */
    public static final int   PAPER_15_X_11                = 46;
    /** Highest valid paper format constant value */
    public static final int   PAPER_MAX                    = 132;


    static final int   MAJOR_VERSION                  = 227;
    static final int   MINOR_VERSION                  = 228;
    static final int   MAJOR_XML_VERSION              = 229;
    static final int   MINOR_XML_VERSION              = 230;
    static final int   PAGE_WIDTH                     = 231;
    static final int   PAGE_HEIGHT                    = 232;
    static final int   PAPER_ORIENT                   = 102223;
    static final int   MARGIN_LEFT                    = 233;
    static final int   MARGIN_RIGHT                   = 234;
    static final int   MARGIN_TOP                     = 235;
    static final int   MARGIN_BOTTOM                  = 236;
    static final int   FORMAT_WITH_MULTIPLE_COLUMNS   = 237;
    static final int   MAILING_LABEL_TYPE1            = 238;
    static final int   MAILING_LABEL_TYPE2            = 239;
    static final int   MAILING_LABEL_WIDTH            = 240;
    static final int   MAILING_LABEL_HEIGHT           = 241;
    static final int   MAILING_LABEL_DISTANCE_VERTICAL = 242;
    static final int   MAILING_LABEL_DISTANCE_HORIZONTAL = 243;
    static final int   MAILING_LABEL_ACROSS_THEN_DOWN = 244;
    static final int   TITLE                          = 245;
    static final int   AUTHOR                         = 246;
    static final int   KEYWORDS                       = 247;
    static final int   SUBJECT                        = 248;
    static final int   TEMPLATE                       = 249;
    static final int   COMMENTS                       = 250;
    static final int   LAST_SAVE                      = 251;
    static final int   CREATE_TIME                    = 252;
    static final int   CONVERT_DATE_TIME              = 253;
    static final int   DISTINCT                       = 254;
    /**
     * The numeric ids only need to be unique across the symbol table, so they need not be
     * contiguous. 2541..2543 and 102223 sit outside the 227..2611 run.
     */
    static final int   SHOW_SUPPRESSED                 = 2543;
    static final int   IGNORE_SORTING                 = 2541;
    static final int   IGNORE_FILTERING               = 2542;

    static final int   ROWBUFFER                      = 255;
    static final int   DATA_SOURCE                    = 258;
    static final int   DATA_SOURCE_DESC               = 259;

    static final int   MAILING_LABEL_FORMATGROUPSWITHMULTIPLECOLUMN = 2600;
    static final int   SUPPRESS_IF_NO_ROWS            = 2601;
    static final int   CONVERT_NULL_VALUES_TO_DEFAULT = 2602;
    static final int   HIDE_PAGEFOOTER_INSIDE_REPORTHEADER = 2603;
    static final int   FORM_PRINT                     = 2604;
    static final int   ENABLED_FORMATS                = 2605;
    static final int   PRINTING_ENABLED               = 2606;
    static final int   CLIPBORAD_ENABLED              = 2607;
    static final int   EXPORT_ENABLED                 = 2608;
    static final int   GROUP_TREE_VISIBLE             = 2609;
    static final int   REPORT_LOCALE                  = 2610;
    static final int   SAVE_DATASOURCE                = 2611;

    //XML SYMBOLS
    static final String MAJOR_VERSION_SYMBOL                  = "major_version";
    static final String MINOR_VERSION_SYMBOL                  = "minor_version";
    static final String MAJOR_XML_VERSION_SYMBOL              = "major_xml_version";
    static final String MINOR_XML_VERSION_SYMBOL              = "minor_xml_version";
    static final String PAGE_WIDTH_SYMBOL                     = "page width";
    static final String PAGE_HEIGHT_SYMBOL                    = "page height";
    static final String PAPER_ORIENT_SYMBOL                   = "page orientation";
    static final String MARGIN_LEFT_SYMBOL                    = "page margin left";
    static final String MARGIN_RIGHT_SYMBOL                   = "page margin right";
    static final String MARGIN_TOP_SYMBOL                     = "page margin top";
    static final String MARGIN_BOTTOM_SYMBOL                  = "page margin bottom";
    static final String FORMAT_WITH_MULTIPLE_COLUMNS_SYMBOL   = "format with multiple columns";
    static final String MAILING_LABEL_TYPE1_SYMBOL            = "mailing label type 1";
    static final String MAILING_LABEL_TYPE2_SYMBOL            = "mailing label type 2";
    static final String MAILING_LABEL_WIDTH_SYMBOL            = "mailing label width";
    static final String MAILING_LABEL_HEIGHT_SYMBOL           = "mailing label height";
    static final String MAILING_LABEL_DISTANCE_VERTICAL_SYMBOL= "mailing label distance vertical";
    static final String MAILING_LABEL_DISTANCE_HORIZONTAL_SYMBOL = "mailing label distance horizontal";
    static final String MAILING_LABEL_ACROSS_THEN_DOWN_SYMBOL = "across then down";
    static final String MAILING_LABEL_FORMATGROUPSWITHMULTIPLECOLUMN_SYMBOL = "format groups with multiple columns";
    static final String TITLE_SYMBOL                          = "report title";
    static final String AUTHOR_SYMBOL                         = "report author";
    static final String KEYWORDS_SYMBOL                       = "report keywords";
    static final String SUBJECT_SYMBOL                        = "report subject";
    static final String TEMPLATE_SYMBOL                       = "report template";
    static final String COMMENTS_SYMBOL                       = "report comments";
    static final String LAST_SAVE_SYMBOL                      = "report last saved";
    static final String CREATE_TIME_SYMBOL                    = "report created";
    static final String CONVERT_DATE_TIME_SYMBOL              = "convert date time";
    static final String DISTINCT_SYMBOL                       = "distinct";
    static final String SHOW_SUPPRESSED_NODES_SYMBOL           = "show suppressed nodes";
    static final String IGNORE_SORTING_SYMBOL                 = "ignore sorting";
    static final String IGNORE_FILTERING_SYMBOL               = "ignore filtering";
    static final String ROWBUFFER_SYMBOL                      = "rowbuffer";
    static final String DATA_SOURCE_SYMBOL                    = "data source";
    static final String DATA_SOURCE_DESC_SYMBOL               = "data source desc";
    static final String SUPPRESS_IF_NO_ROWS_SYMBOL            = "suppress if no rows";
    static final String CONVERT_NULL_VALUES_TO_DEFAULT_SYMBOL = "convert null values to default";
    static final String HIDE_PAGEFOOTER_INSIDE_REPORTHEADER_SYMBOL = "hide PageFooter inside ReportHeader";
    static final String FORM_PRINT_SYMBOL                     = "form print";
    static final String ENABLED_FORMATS_SYMBOL                = "enabled formats";
    static final String PRINTING_ENABLED_SYMBOL               = "printing enabled";
    static final String CLIPBORAD_ENABLED_SYMBOL              = "clipboard enabled";
    static final String EXPORT_ENABLED_SYMBOL                 = "export enabled";
    static final String GROUP_TREE_VISIBLE_SYMBOL             = "group tree visible";
    static final String REPORT_LOCALE_SYMBOL                  = "report locale";
    static final String SAVE_DATASOURCE_SYMBOL                = "save datasource";

    /** width and height in twips for each paper format, two entries per format starting with format 1 */
    public static final int[] pageSizes = { 12240, 15840, 12240, 15840, 15840, 24480, 24480, 15840, 12240, 20160, 7920,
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
        14400, 15360, 11520, 19200, 10800, 28800, 16200, 5669, 8504, 5760, 8640, 5953, 8391, 7937, 8504 };

    /** Paper Format A2  (format constant value ) */
    public final static int PAPER_A2 = 66;
    /**  def. value. for user defined paper format */
    public final static int USERDEFINED_PAPER                  = 256;
    /**
     * The table model is used for the date-time conversion setting and for the row buffer validity
     * check.
     */
    private final DatabaseTables dbTables;
    private static final long serialVersionUID = 1911898014992552978L;
    // Access to the report instance
    Engine                  engine;
    private boolean suppressIfNoRows = false;
    private boolean distinct = false;
    private boolean convertNullValuesToDefault = false;
    private int bufferSize = 0;
    boolean formatWithMultipleColumns;
    String mailingLabelType1 = "";
    String mailingLabelType2 = "";
    int labelWidth;
    int labelHeight;
    int horizontal;
    int vertikal;
    boolean acrossThenDown = false;
    boolean formatGroupsWithMultipleColumn;

    boolean hidePageFooterInsideReportHeader;

  // sizes in twips (567 twips per cm)
  private int pageWidth    =   11907;
  private int pageHeight   =   16839;
  /**
   * The default size is 11907 x 16839, the same as table entry 9. It is still marked
   * USERDEFINED_PAPER, so getPaperFormat reports 9 through its exact-match pass.
   */
  private int paperFormat  =     256;
  /**
   * 0 is DEFAULT_PAPER_ORIENTATION, so the orientation is derived from the page size until one is
   * set.
   */
  private int paperOrient  =       0;
  /**
   * At 1440 twips per inch, 720 twips is half an inch, or about 1.27 cm at 567 twips per cm.
   */
  private int marginLeft   =     720;
  private int marginRight  =     720;
  private int marginTop    =     720;
  private int marginBottom =     720;
  private boolean formPrint;
  private boolean printingEnabled = true;
  private String[] enabledFormats;
  private boolean clipboardEnabled = true;
  private boolean exportEnabled = true;
  private boolean groupTreeVisible = true;
  private Locale reportLocale;

  private boolean isCCFormat = true;
  private int rptMajorVersion;
  private int rptMinorVersion;
  /**
   * Until a file sets the XML version, this assumes the running engine's major version.
   */
  private int xmlMajorVersion = Engine.getMajorVersion();
  private int xmlMinorVersion;
  /**
   * true means the data source is saved. Only false is written to the XML file.
   */
  private boolean saveDatasource = true;

    ReportProperties(DatabaseTables dbt,Engine _prt)
    {
      dbTables = dbt;
      engine = _prt;
    }

	/**
	 * @return true if the report should be suppressed when there are no rows
	 */
	public boolean isSuppressIfNoRows()
	{
	    return suppressIfNoRows;
	}

	/**
	 * @param suppressIfNoRows true if the report should be suppressed when there are no rows
	 */
	public void setSuppressIfNoRows( boolean suppressIfNoRows )
	{
	    this.suppressIfNoRows = suppressIfNoRows;
	}

	/**
	 * @param dis if true show the report no doublette row
	 */
	public void setDistinct( boolean dis )
	{
	   distinct = dis;
	}

	/**
	 * return the information about the "distinct"-Property
	 * of this report. If distinct is true, the database
	 * eliminates duplicated rows from the result set.
	 * Call setDistinct to alter this information.
	 * @see #setDistinct
	 * @return a flag indicating, whether database will eliminate duplicated rows
	 */
	public boolean isDistinct()
	{
		return distinct;
	}

	/**
	 * checks if the null values of the database are to be converted and returned
	 * to report as default values (e.g. empty string)
	 * @return true if the null values should be converted
	 */
	public boolean isConvertNullValuesToDefault()
	{
		return convertNullValuesToDefault;
	}

	/**
	 * @param convertNullToDefaultValues true if the null values should be converted to default values
	 */
	public void setConvertNullValuesToDefault(boolean convertNullToDefaultValues)
    {
      convertNullValuesToDefault = convertNullToDefaultValues;
    }


    /**
     * returns true, if the current report would show the suppressed
     * nodes in the group tree or false if currently all suppressed
     * nodes will be hidden in the group tree. You can alter this behavior
     * by calling <code>setShowSuppressedGroupTreeNodes</code>.
     *
     * @return a flag, that indicates, if suppressed nodes appear in the group tree
     * @see #setShowSuppressedGroupTreeNodes
     */
    public boolean isShowSuppressedGroupTreeNodes()
    {
      return showSuppressedGroupTreeNodes;
    }

    /**
     * you can set this property to true, if you want the suppressed nodes to
     * appear in the group tree. If false, the suppressed nodes won't appear.
     * By default this property is set to true.
     *
     * @param sup sets, that suppressed nodes should be shown, true, or not to be shown (false)
     * @see #isShowSuppressedGroupTreeNodes
     */
    public void setShowSuppressedGroupTreeNodes(boolean sup)
    {
      showSuppressedGroupTreeNodes = sup;
    }

  /**
   * @param size size of the buffer
   */
  public void setRowBufferSize( int size )
  {
     // This value is not validated. It is saved only when it is non-zero and the tables are valid
     // for a row buffer.
     this.bufferSize = size;
  }


  /**
   * @see #setRowBufferSize(int)
   * @return the number of rows to buffer
   */
  public int getRowBufferSize()
  {
     return this.bufferSize;
  }

  /**
   * RowBuffer is only valid, if the report is a connection to a single table only.
   *
   * @return true if the can use the RowBuffer, otherwise false
   * @see #setRowBufferSize(int)
   * @see #getRowBufferSize()
   */
  public boolean isValidForRowBuffer()
  {
    // The outcome depends on the current table setup, so it can change after bufferSize was set.
    // The XML writer checks it again at save time.
    return RowSourceFactory.isValidForRowBuffer( dbTables );
  }

//PaperFormat
//-----------
  /**
   * set the paper orientation.
   * @param   paperOrient   the paper orientation <code>Portrait</code> or <code>Landscape</code>.
   * @param   paperFormat   a number which indicate the size of the paper.
   * @throws ReportException when there was an error while setting the paper
   * @see ReportProperties.PAPER_A4 etc. for valid values
   */
  public void setPaperOrient( int  paperOrient, int paperFormat ) throws ReportException
  {
    // Accepted numbers are USERDEFINED_PAPER and 0..132, which matches PAPER_MAX. Numbers inside
    // 0..132 that lie beyond the table are later handled by setPaperSize's fallback to format 1.
    if(paperFormat == USERDEFINED_PAPER || paperFormat >= 0 && paperFormat <= PAPER_MAX)
    {
      // paperFormat is set here and again by setPaperSize, which may replace it. For example, 0
      // becomes the configured default.
      this.paperFormat = paperFormat;
      setPaperSize( paperOrient, paperFormat) ;
    }
    else throw ExceptionFactory.createInvalidPropertyArgumentException( "paperSize", paperFormat, null );
  }

  /**
  * Returns the orientation of the paper of the currently loaded Report
  * @return the used page orientation as constant indicating LANDSCAPE or PORTRAIT
  */
  public int getPaperOrient()
  {
      // DEFAULT_PAPER_ORIENTATION (0) means "not stated", and the orientation is then derived from
      // the dimensions. A square page counts as PORTRAIT.
      if( this.paperOrient != DEFAULT_PAPER_ORIENTATION )
          return this.paperOrient;

      // without an explicit orientation it depends on the page dimensions
      return pageWidth > pageHeight ? LANDSCAPE : PORTRAIT;
  }


  /**
   * Returns the height of the size of the currently loaded Report  in Twips.
   * 
   * @return  the height of the size of the currently loaded template.
   * @see #setPaperHeight
   */
  public int getPaperHeight()
  {
    return pageHeight;
  }


  /**
  * Sets the height of the size of the currently loaded Report  in Twips.
  * @param height the height of the size of the currently loaded template.
  * @see #getPaperHeight
  */
  public void setPaperHeight( int height )
  {
    if (height < 0)
    {
      throw ExceptionFactory.createNegativeParameterException("height", height, null);
    }
    // The check uses the margins as returned through engine.renderer, and the exception reports
    // the shortfall as a negative number. For example, height 1000 with margins of 720 + 720
    // reports -440.
    if (height < engine.renderer.getReportProperties().getMarginTop() + engine.renderer.getReportProperties().getMarginBottom())
    {
      throw ExceptionFactory.createNegativeParameterException("page height is lesser than margin top and margin bottom", height - engine.renderer.getReportProperties().getMarginTop() - engine.renderer.getReportProperties().getMarginBottom(), null);
    }
    this.pageHeight = height;
    // Any explicit height makes the format user defined. getPaperFormat may still map it back to a
    // table format by size.
    paperFormat = USERDEFINED_PAPER ;
  }

  // Returns the width of the size of the currently leaded Report  in Twips.
  public int getPaperWidth ()
  {
    return pageWidth;
  }

  /**
   * Sets the width of the size of the currently leaded Report  in Twips.
   * @param width the width of the size of the currently leaded Report  in Twips.
   * @throws ReportException if the width is smaller than the margins
   * @see #getPaperWidth
   */
  public void setPaperWidth( int width ) throws ReportException
  {
    if (width < 0)
    {
      throw ExceptionFactory.createNegativeParameterException("width", width, null);
    }
    // The section widths are updated before pageWidth is assigned. If the width does not cover the
    // left and right margins, the exception leaves pageWidth and paperFormat unchanged.
    setSectionWidth(width - engine.renderer.getReportProperties().getMarginLeft() - engine.renderer.getReportProperties().getMarginRight());
    pageWidth = width;
    // An explicit width always switches to USERDEFINED_PAPER, even when it equals a table width.
    paperFormat = USERDEFINED_PAPER ;
  }

  /**
   * Sets the section width for all sections to the given value
   * 
   * @param width the new value for the section width.
   * @throws ReportException if the width is negative
   */
  void setSectionWidth( int width ) throws ReportException
  {
    // A negative value means the margins are wider than the page. The whole call is rejected
    // before any section is touched.
    if (width < 0)
    {
      throw ExceptionFactory.createNegativeParameterException("page width lesser than margins", width, null);
    }
    // Every header and footer area of every group pair gets the same width. With no area pairs
    // yet, there is nothing to update and the call returns silently.
    Group[] gp = engine.renderer.getAreaPairs();
    if( gp == null ) return;
    // Null group entries and null header or footer links are skipped, so partially built reports
    // are tolerated.
    for( int i=gp.length-1; i>=0; i-- )
    {
      if( gp[i] != null )
      {
        Area hf = gp[i].headerLink;
        setSectionWidth( hf, width );
        hf = gp[i].footerLink;
        setSectionWidth( hf, width );
      }
    }
  }

  /**
   * This sets the width of each section in the area. A null area is ignored.
   */
  private void setSectionWidth(Area ar, int width)  throws ReportException
  {
      if (ar != null)
        for( Section s : ar.sections )
          s.width = width;
  }

  /**
   * Returns the paperformat as constant
   * @return paperFormat the type of paperformat.
   * @see #PAPER_A2
   * @see #PAPER_A3
   * @see #PAPER_A4
   * @see #PAPER_A5
   * @see #PAPER_B4
   * @see #PAPER_B5
   * @see #PAPER_EXECUTIVE
   * @see #PAPER_LEDGER
   * @see #PAPER_LEGAL
   * @see #PAPER_LETTER
   * @see #PAPER_STATEMENT
   * @see #PAPER_TABLOID
   * @see #USERDEFINED_PAPER
   */
  public int getPaperFormat()
   {
     if( paperFormat != USERDEFINED_PAPER )
       return paperFormat;

     // correct the paperFormat if the sizes are known
     int   n = 1;
     // The stored format is trusted unless it is USERDEFINED_PAPER. Otherwise the page size is
     // first compared exactly against every entry of pageSizes, in both orientations. The counter
     // n is the 1-based format number that matches index i, so n equals i/2 + 1.
     for( int i=0; i<pageSizes.length; i += 2, n++ )
     {
       int pw = pageSizes[i];
       int ph = pageSizes[i+1];

       // An exact match is returned but not written back to paperFormat. A later setter that
       // changes the size therefore does not leave a stale format behind.
       if( pw == pageWidth && ph == pageHeight) return n;
       // Swapped dimensions also match, so a landscape page maps to the same format number as its
       // portrait form.
       if( pw == pageHeight && ph == pageWidth) return n;
     }

     // Second pass: the size is accepted if it lies strictly within ±1 % of a table entry. For
     // example, 11900 x 16800 lies inside (11788, 12026) x (16671, 17007). Those are the bounds
     // around entry 9, which is 11907 x 16839, so the result is 9.
     n = 1;
     for( int i=0; i<pageSizes.length; i += 2, n++ )
     {
       int pw = pageSizes[i];
       int ph = pageSizes[i+1];

       // The bounds are strict, so a size exactly 1 % away does not match. The first entry in
       // table order wins when tolerance windows overlap.
       double pwm = pw*0.99;
       double pwp = pw*1.01;
       double phm = ph*0.99;
       double php = ph*1.01;
       if( pwm < pageWidth && pwp > pageWidth && phm < pageHeight && php > pageHeight )
       {
         // Unlike the exact pass, a tolerant match is cached in paperFormat. From then on the
         // first check returns it directly, even though the page size is not exactly that format.
         paperFormat = n;
         return n;
       }
       if( pwm < pageHeight && pwp > pageHeight && phm < pageWidth && php > pageWidth )
       {
         paperFormat = n;
         return n;
       }
     }

     // Nothing within 1 % in either orientation, so the size stays user defined.
     return USERDEFINED_PAPER;
   }

  /**
   * Finds the paper format that matches the given size exactly or comes closest to it.
   * @param width the width in twips
   * @param height the height in twips
   * @param landscape true if width and height are given in landscape orientation
   * @return the paper format constant, PAPER_A4 if nothing is closer
   * @throws IllegalArgumentException if width or height is not positive
   */
  public static int findPaperFormat( int width, int height, boolean landscape )
  {
    // The default result is 9, which is PAPER_A4. Because minDistance starts as the distance to 0
    // x 0, any table entry closer than the origin replaces it.
    int format = PAPER_A4;
    if( width > 0 && height > 0 )
    {
      // Portrait table entries are compared with portrait dimensions, so landscape input is
      // swapped to width < height first. An input that is already portrait but marked landscape is
      // swapped the wrong way round and is matched as given.
      if( landscape )
      {
        int hlp = width;
        width = height;
        height = hlp;
      }
      // The squared Euclidean distance in twips is used only for comparison, so no square root is
      // needed. Example: 11900 x 16800 against entry 9 gives 7² + 39² = 1570.
      double minDistance = width * width + height * height;
      for( int i=0; i<pageSizes.length; i += 2 )
      {
        // An exact hit stops the search at once. Otherwise the scan keeps the first entry with the
        // strictly smallest distance, so ties go to the lower format number.
        if( width == pageSizes[i] && height == pageSizes[i+1] )
        {
          // Entries are pairs starting with format 1, so index i holds the width of format i/2 +
          // 1. For example, i = 16 gives format 9.
          format = i/2 + 1;
          break;
        }
        // The differences are computed in float and then squared into a double. Realistic twip
        // sizes stay well inside float precision.
        float dw = width - pageSizes[i];
        float dh = height - pageSizes[i+1];
        double distance = dw * dw + dh * dh;
        if( distance < minDistance )
        {
          minDistance = distance;
          format = i/2 + 1;
        }
      }
      return format;
    }
    // Zero or negative sizes are rejected here rather than being matched against the table.
    throw new IllegalArgumentException( "args must be positive values" );
  }

  public int getLabelWidth()
  {
    return labelWidth;
  }

  public void setLabelWidth(int value)
  {
    // Label sizes and distances reject negative values. Zero is allowed.
    if (value < 0)
    {
      throw ExceptionFactory.createNegativeParameterException("labelWidth", value, null);
    }
    labelWidth = value;
  }

  public int getLabelHeight()
  {
    return labelHeight;
  }

  public void setLabelHeight(int value)
  {
    if (value < 0)
    {
      throw ExceptionFactory.createNegativeParameterException("labelHeight", value, null);
    }
    labelHeight = value;
  }

  public int getHorizontal()
  {
    return horizontal;
  }

  public void setHorizontal(int value)
  {
    if (value < 0)
    {
      throw ExceptionFactory.createNegativeParameterException("horizontal", value, null);
    }
    horizontal = value;
  }

  public int getVertical()
  {
    return vertikal;
  }

  public void setVertical(int value)
  {
    if (value < 0)
    {
      throw ExceptionFactory.createNegativeParameterException("vertical", value, null);
    }
    vertikal = value;
  }

  public void setLabelName(String name)
  {
    mailingLabelType1 = name;
  }

  public String getLabelName()
  {
    return mailingLabelType1;
  }

  public boolean isAcrossThenDown()
  {
    return acrossThenDown;
  }

  public void setAcrossThenDown(boolean value)
  {
    acrossThenDown = value;
  }

  public boolean isFormatGroupsWithMultipleColumn()
  {
    return formatGroupsWithMultipleColumn;
  }

  public void setFormatGroupsWithMultipleColumn(boolean value)
  {
    formatGroupsWithMultipleColumn = value;
  }


  /**
   * Set the paper size of the currently loaded report by using the format and orientation passed as arguments.
   * @param   paperOrient   the paper orientation <code>Portrait</code> or <code>Landscape</code>.
   * @param   paperFormat   a number which indicates the size of paper.
   * @throws ReportException if the page width is smaller than the margins
   * @see #setPaperOrient
   */
  public void setPaperSize(int paperOrient, int paperFormat) throws ReportException
  {
      // Valid table formats run from 1 to pageSizes.length/2. The table entry is taken in
      // portrait, and the landscape swap is applied at the end for every branch.
      if(paperFormat > 0 && paperFormat < pageSizes.length/2+1) //Range Check
      {
        // Format f is read from indices 2(f-1) and 2(f-1)+1. For example, PAPER_A4 = 9 reads
        // indices 16 and 17, which are 11907 and 16839.
        pageWidth = pageSizes[2*(paperFormat-1)];
        // Section widths get the width the page has after the landscape swap below. The
        // margins are read through engine.renderer rather than this object's fields. If the width
        // minus the margins is negative, setSectionWidth throws. pageWidth has already been
        // assigned at that point, but pageHeight and paperFormat have not.
        setSectionWidth((paperOrient == LANDSCAPE ? Math.max( pageWidth, pageSizes[2*(paperFormat-1)+1] ) : pageWidth) - engine.renderer.getReportProperties().getMarginLeft() - engine.renderer.getReportProperties().getMarginRight());
        pageHeight = pageSizes[2*(paperFormat-1)+1];
        this.paperFormat = paperFormat;
      }
      else if(paperFormat != USERDEFINED_PAPER)
      {
          // DEFAULT_PAPERSIZE (0) takes its format number from the configuration. A value that is
          // not a number, or is out of table range, falls back to PAPER_LETTER after a warning.
          if(paperFormat == DEFAULT_PAPERSIZE)
          {
              String format = Utils.PROPERTIES.get( ConfigKey.DEFAULT_PAPERSIZE.getKey(), ConfigKey.DEFAULT_PAPERSIZE.getDefault());
              int iformat = PAPER_LETTER;
              try
              {
                  iformat = Integer.parseInt(format);
              } catch (NumberFormatException nfe)
              {
                  if (BaseUtils.isWarning())
                  {
                      BaseUtils.warning("The value for \"default_PaperSize\" " +
                              "in the i-net Clear Reports configuration is invalid: " + format);
                  }
              }
              // This range test repeats the one above. It guards the array access below against a
              // configured number such as 0 or a value beyond the table.
              if(iformat <= 0 || iformat >= pageSizes.length/2+1) //Range Check
              {
                  if (BaseUtils.isWarning())
                  {
                    BaseUtils.warning("The value for \"default_PaperSize\" " +
                            "in the i-net Clear Reports configuration is invalid: " + format);
                  }
                  iformat = PAPER_LETTER;
              }
              pageWidth = pageSizes[2*(iformat-1)];
              setSectionWidth((paperOrient == LANDSCAPE ? Math.max( pageWidth, pageSizes[2*(iformat-1)+1] ) : pageWidth) - engine.renderer.getReportProperties().getMarginLeft() - engine.renderer.getReportProperties().getMarginRight());
              pageHeight = pageSizes[2*(iformat-1)+1];
              this.paperFormat = iformat;
          }
          else
          {
              // Any other number that is neither a table format nor USERDEFINED_PAPER is replaced
              // by format 1. Format 1's size, 12240 x 15840, is written directly here without
              // touching section widths.
              BaseUtils.warning("Unsupported paper size: " + paperFormat + "! Use Letter instead.\n");
              pageWidth =  12240;
              pageHeight = 15840;
              this.paperFormat = 1;
          }
      }
      // The orientation is stored even for USERDEFINED_PAPER. In that case the current width and
      // height are swapped when their shape does not match the requested orientation.
      this.paperOrient = paperOrient;
      // The swap happens only when the page shape differs from the requested orientation, so an
      // already landscape size stays landscape and a landscape size becomes portrait on PORTRAIT.
      if ( paperOrient == LANDSCAPE ? pageWidth < pageHeight : paperOrient == PORTRAIT && pageWidth > pageHeight )
      {
          int hlp   = pageWidth;
          pageWidth = pageHeight;
          pageHeight= hlp;
      }
  }

  public int getMarginTop()
  {
    return marginTop;
  }

  public void setMarginTop(int value)
  {
    if (value < 0)
    {
      throw ExceptionFactory.createNegativeParameterException("margin", value, null);
    }
    // The new top margin plus the current bottom margin must fit within the page height. The
    // reported value is the negative overflow.
    if (pageHeight < value + engine.renderer.getReportProperties().getMarginBottom())
    {
      throw ExceptionFactory.createNegativeParameterException("page height is lesser than margin top and margin bottom", pageHeight - value - engine.renderer.getReportProperties().getMarginBottom(), null);
    }
    marginTop = value;
  }

  public int getMarginBottom()
  {
    return marginBottom;
  }

  public void setMarginBottom(int value)
  {
    if (value < 0)
    {
      throw ExceptionFactory.createNegativeParameterException("margin", value, null);
    }
    // This mirrors setMarginTop: the bottom margin plus the top margin must not exceed pageHeight.
    if (pageHeight < value + engine.renderer.getReportProperties().getMarginTop())
    {
      throw ExceptionFactory.createNegativeParameterException("page height lesser than margin top and margin bottom", pageHeight - value - engine.renderer.getReportProperties().getMarginTop(), null);
    }
    marginBottom = value;
  }

  /**
   * Returns the left margin of the currently loaded report
   * @return left margin in twips
   * @see #setMarginLeft
   */
  public int getMarginLeft ()
  {
    return marginLeft;
  }

  public void setMarginLeft(int value) throws ReportException
  {
    if (value < 0)
    {
      throw ExceptionFactory.createNegativeParameterException("margin", value, null);
    }
    // The new printable width is computed before the margin is stored. If it would become
    // negative, setSectionWidth throws and marginLeft stays unchanged.
    setSectionWidth(pageWidth - value - engine.renderer.getReportProperties().getMarginRight());
    marginLeft = value;
  }

  /**
   * Returns the right margin of the currently loaded report
   * @return  right margin in twips
   * @see #setMarginRight
   */
  public int getMarginRight ()
  {
    return marginRight;
  }

  public void setMarginRight(int value) throws ReportException
  {
    if (value < 0)
    {
      throw ExceptionFactory.createNegativeParameterException("margin", value, null);
    }
    // This has the same order as setMarginLeft: the sections are resized first, so a margin that
    // does not fit leaves marginRight untouched.
    setSectionWidth(pageWidth - value - engine.renderer.getReportProperties().getMarginLeft());
    marginRight = value;
  }

  /**
   * Returns the information weather the MailingLabel should be formatted over multiple Columns
   * @return true indicating  of the MailingLabel should be formatted over multiple Columns
   * @see #setFormatWithMultipleColumns
   */
  public boolean isFormatWithMultipleColumns ()
  {
    return formatWithMultipleColumns;
  }

  public void setFormatWithMultipleColumns(boolean value)
  {
    formatWithMultipleColumns = value;
  }

  /**
   * Writes the Properties for the XML report file.
   *
   * @param pw the PrintWriter
   * @param depth the recursion depth
   */
  void writePropertiesXML2( PrintWriter pw, int depth ) {

    // Attributes are collected in a buffer first, so the ReportProperties element is written only
    // if at least one attribute was produced. depth is raised for the attributes so they nest one
    // level inside the element.
    String indent = BaseUtils.getIndent( depth );
    depth++;
    StringBuilder sb = new StringBuilder();

    CoderXML.printAttributeXML2( sb, depth, AttributeTag.PageWidth.name(), CoderXML.printInteger( pageWidth ) );
    CoderXML.printAttributeXML2( sb, depth, AttributeTag.PageHeight.name(), CoderXML.printInteger( pageHeight ) );
    CoderXML.printAttributeXML2( sb, depth, AttributeTag.PageOrientation.name(), CoderXML.printInteger( paperOrient ) );
    // The margins are written as read through engine.renderer, the same source the setters
    // validate against.
    CoderXML.printAttributeXML2( sb, depth, AttributeTag.PageMarginLeft.name(), CoderXML.printInteger( engine.renderer.getReportProperties().getMarginLeft() ) );
    CoderXML.printAttributeXML2( sb, depth, AttributeTag.PageMarginRight.name(), CoderXML.printInteger( engine.renderer.getReportProperties().getMarginRight() ) );
    CoderXML.printAttributeXML2( sb, depth, AttributeTag.PageMarginTop.name(), CoderXML.printInteger( engine.renderer.getReportProperties().getMarginTop() ) );
    CoderXML.printAttributeXML2( sb, depth, AttributeTag.PageMarginBottom.name(), CoderXML.printInteger( engine.renderer.getReportProperties().getMarginBottom() ) );

    // The label types default to "" and are written even when empty. They are skipped only when
    // set to null.
    if( mailingLabelType1 != null ) {
      CoderXML.printAttributeXML2( sb, depth, AttributeTag.MailingLabelType1.name(), mailingLabelType1);
    }
    if( mailingLabelType2 != null ) {
      CoderXML.printAttributeXML2( sb, depth, AttributeTag.MailingLabelType2.name(), mailingLabelType2 );
    }

    CoderXML.printAttributeXML2( sb, depth, AttributeTag.FormatWithMultipleColumns.name(), CoderXML.printBoolean( formatWithMultipleColumns ) );

    CoderXML.printAttributeXML2( sb, depth, AttributeTag.MailingLabelWidth.name(), CoderXML.printInteger( labelWidth ) );
    CoderXML.printAttributeXML2( sb, depth, AttributeTag.MailingLabelHeight.name(), CoderXML.printInteger( labelHeight ) );
    CoderXML.printAttributeXML2( sb, depth, AttributeTag.MailingLabelDistanceVertical.name(), CoderXML.printInteger( vertikal ) );
    CoderXML.printAttributeXML2( sb, depth, AttributeTag.MailingLabelDistanceHorizontal.name(), CoderXML.printInteger( horizontal ) );
    CoderXML.printAttributeXML2( sb, depth, AttributeTag.AcrossThenDown.name(), CoderXML.printBoolean( acrossThenDown ) );
    CoderXML.printAttributeXML2( sb, depth, AttributeTag.FormatGroupsWithMultipleColumns.name(), CoderXML.printBoolean( formatGroupsWithMultipleColumn ) );
    CoderXML.printAttributeXML2( sb, depth, AttributeTag.Distinct.name(), CoderXML.printBoolean( distinct ) );
    CoderXML.printAttributeXML2( sb, depth, AttributeTag.ShowSuppressedNodes.name(), CoderXML.printBoolean( showSuppressedGroupTreeNodes) );
    CoderXML.printAttributeXML2( sb, depth, AttributeTag.IgnoreFiltering.name(), CoderXML.printBoolean( isIgnoreFiltering() ) );
    CoderXML.printAttributeXML2( sb, depth, AttributeTag.IgnoreSorting.name(), CoderXML.printBoolean( isIgnoreSorting() ) );
    // A row buffer size is written only when it is non-zero and the tables allow a row buffer.
    // Otherwise it is omitted, and reading back leaves bufferSize at 0.
    if( bufferSize!=0 && isValidForRowBuffer() )
      CoderXML.printAttributeXML2( sb, depth, AttributeTag.Rowbuffer.name(), CoderXML.printInteger( bufferSize ) );

    CoderXML.printAttributeXML2( sb, depth, AttributeTag.ConvertDateTime.name(), CoderXML.printInteger( dbTables.getConvertDateTime() ) );
    CoderXML.printAttributeXML2( sb, depth, AttributeTag.SuppressIfNoRows.name(), CoderXML.printBoolean( suppressIfNoRows ) );
    CoderXML.printAttributeXML2( sb, depth, AttributeTag.ConvertNullValuesToDefault.name(), CoderXML.printBoolean( convertNullValuesToDefault ) );

    CoderXML.printAttributeXML2( sb, depth, AttributeTag.HidePageFooterInsideReportHeader.name(), CoderXML.printBoolean( hidePageFooterInsideReportHeader ) );
    CoderXML.printAttributeXML2( sb, depth, AttributeTag.FormPrint.name(), CoderXML.printBoolean( formPrint ) );
    // The formats are joined with single spaces, for example {"pdf","rtf"} becomes "pdf rtf". The
    // read side splits on the same character, so a format name containing a space would not
    // round-trip. A null or empty array writes nothing.
    if( enabledFormats!=null && enabledFormats.length>0 ) {
      StringBuilder s = new StringBuilder();
      for( int i=0; i<enabledFormats.length; i++ ) {
        if( i!=0 ) {
          s.append( ' ' );
        }
        s.append( enabledFormats[i] );
      }
      CoderXML.printAttributeXML2( sb, depth, AttributeTag.EnabledFormats.name(), s.toString() );
    }
    CoderXML.printAttributeXML2( sb, depth, AttributeTag.PrintingEnabled.name(), CoderXML.printBoolean( printingEnabled ) );
    CoderXML.printAttributeXML2( sb, depth, AttributeTag.ClipboardEnabled.name(), CoderXML.printBoolean( clipboardEnabled ) );
    CoderXML.printAttributeXML2( sb, depth, AttributeTag.ExportEnabled.name(), CoderXML.printBoolean( exportEnabled ) );
    CoderXML.printAttributeXML2( sb, depth, AttributeTag.GroupTreeVisible.name(), CoderXML.printBoolean( groupTreeVisible ) );

    // Locale.toString gives forms such as "de_DE". parseLocaleFromString reads this back through
    // LocaleUtils.valueOf.
    if (reportLocale != null) {
      CoderXML.printAttributeXML2( sb, depth, AttributeTag.ReportLocale.name(), reportLocale.toString() );
    }

    // only save datasource, if it was disabled to save it
    if( !saveDatasource ) {
      // true is the default, so writing only false keeps files that never changed it unchanged.
      CoderXML.printAttributeXML2( sb, depth, AttributeTag.SaveDatasource.name(), CoderXML.printBoolean( saveDatasource ) );
    }

    if( sb.length() > 0 ) {
      pw.print( indent + "<" + "ReportProperties" + ">\n" );
      pw.print( sb );
      pw.print( indent + "<" + "/" + "ReportProperties" + ">\n" );
    }
  }

  /**
   *
   * Parse a parameter value pair.
   *
   * @param id The parameter id.  
   * @param value The corresponding parameter value.
   * @param pxml the ParserXML
   * @throws ReportException if the Properties cannot be read
   */
  void readProperties( int id, String value, ParserXML pxml ) throws ReportException {
    // Ids come from the symbol table built by symbols(), so every id handled here must be
    // registered there under its text name.
    switch( id ) {
      case TITLE:
        engine.renderer.getSummaryInfo().setReportTitle( value );
        break;

      case AUTHOR:
        engine.renderer.getSummaryInfo().setAuthor( value );
        break;

      case SUBJECT:
        engine.renderer.getSummaryInfo().setSubject( value );
        break;

      case KEYWORDS:
        engine.renderer.getSummaryInfo().setKeywords( value );
        break;

      case TEMPLATE:
        engine.renderer.getSummaryInfo().setTemplate( value );
        break;

      case COMMENTS:
        engine.renderer.getSummaryInfo().setComments( value );
        break;

      case CONVERT_DATE_TIME:
        // Integer.parseInt throws NumberFormatException on a non-numeric value. That applies to
        // every numeric case in this switch, and nothing here catches it.
        dbTables.setConvertDateTime(Integer.parseInt(value));
        break;

      case DISTINCT:
        // Boolean.valueOf yields true only for "true", ignoring case. Any other text, including an
        // empty value, becomes false.
        distinct = Boolean.valueOf(value);
        break;

      case IGNORE_SORTING:
        setIgnoreSorting(Boolean.valueOf(value));
        break;

      case IGNORE_FILTERING:
        setIgnoreFiltering(Boolean.valueOf(value));
        break;

        case SHOW_SUPPRESSED:
        showSuppressedGroupTreeNodes = Boolean.valueOf(value);
        break;

      case ROWBUFFER:
          bufferSize = Integer.parseInt( value );
          break;

      case CREATE_TIME:
        engine.renderer.getSummaryInfo().setCreated( pxml.parseDate(value));
        break;

      case LAST_SAVE:
        engine.renderer.getSummaryInfo().setLastSaved(pxml.parseDate(value));
        break;

      case PAGE_WIDTH:
        pageWidth = Integer.parseInt(value) ;
        break;

      case PAGE_HEIGHT:
          pageHeight = Integer.parseInt(value) ;
        break;

      case PAPER_ORIENT:
          paperOrient = Integer.parseInt(value) ;
        break;

      case MARGIN_LEFT:
          marginLeft = Integer.parseInt(value) ;
        break;

      case MARGIN_RIGHT:
          marginRight = Integer.parseInt(value) ;
        break;

      case MARGIN_TOP:
          marginTop = Integer.parseInt(value) ;
        break;

      case MARGIN_BOTTOM:
          marginBottom = Integer.parseInt(value);
        break;

      case MAILING_LABEL_TYPE1:
          mailingLabelType1 = value ;
        break;

      case MAILING_LABEL_TYPE2:
          mailingLabelType2 = value;
        break;

      case MAILING_LABEL_WIDTH:
        labelWidth = Integer.parseInt(value);
        break;

      case MAILING_LABEL_HEIGHT:
          labelHeight = Integer.parseInt(value);
        break;

      case FORMAT_WITH_MULTIPLE_COLUMNS:
          formatWithMultipleColumns = Boolean.valueOf(value);
        break;

      case MAILING_LABEL_FORMATGROUPSWITHMULTIPLECOLUMN:
          formatGroupsWithMultipleColumn = Boolean.valueOf(value);
        break;

      case MAILING_LABEL_DISTANCE_VERTICAL:
        // In files with XML major version below 6, the vertical and horizontal label distances
        // were written into each other's slot, so they are read back swapped. Files of version 6
        // and later map directly.
        if( pxml.majorVersionOfXMLFile >= 6 ) // older XML versions stored vertical and horizontal swapped
        {
          vertikal = Integer.parseInt(value);
        }
        else
          horizontal = Integer.parseInt(value);

        break;

      case MAILING_LABEL_DISTANCE_HORIZONTAL:
        // This applies the same version rule as the vertical case, so both distances end up in the
        // correct field for old files.
        if( pxml.majorVersionOfXMLFile >= 6 ) // older XML versions stored vertical and horizontal swapped
        {
          horizontal = Integer.parseInt(value);
        }
        else
          vertikal = Integer.parseInt(value);

        break;

      case MAILING_LABEL_ACROSS_THEN_DOWN:
        acrossThenDown = Boolean.valueOf(value);
        break;

      case SUPPRESS_IF_NO_ROWS:
        suppressIfNoRows = Boolean.valueOf(value);
        break;

      case CONVERT_NULL_VALUES_TO_DEFAULT:
          convertNullValuesToDefault = ( Boolean.valueOf(value) ).booleanValue();
        break;

      case HIDE_PAGEFOOTER_INSIDE_REPORTHEADER:
          hidePageFooterInsideReportHeader = Boolean.valueOf(value);
        break;

      case FORM_PRINT:
          formPrint = Boolean.valueOf(value);
        break;

      case ENABLED_FORMATS:
          // This is the inverse of writePropertiesXML2, which joins the formats with single
          // spaces. A doubled space produces an empty entry, and an empty value yields one empty
          // string.
          enabledFormats = value.split(" ");
        break;

      case PRINTING_ENABLED:
          printingEnabled = Boolean.valueOf(value);
        break;

      case CLIPBORAD_ENABLED:
          clipboardEnabled = Boolean.valueOf(value);
        break;

      case EXPORT_ENABLED:
          exportEnabled = Boolean.valueOf(value);
        break;

      case GROUP_TREE_VISIBLE:
          groupTreeVisible = Boolean.valueOf(value);
        break;

      case REPORT_LOCALE:
         // An empty or missing locale string becomes null, which resets the report to the VM
         // default locale in setReportLocale.
         setReportLocale( parseLocaleFromString( value ) );
        break;

      case SAVE_DATASOURCE:
        saveDatasource = Boolean.parseBoolean( value );
        break;
      // Ids without a case, such as the version and data source ids, are accepted but not handled
      // here.
      default:
        break;
    }
  }

  /**
   *
   * add symbols to the symbol Table
   *
   * @param symbols the symbol Table
   */
  static void symbols( StringIntMap symbols ) {
    // Each text key maps to a unique id consumed by readProperties. Two properties sharing an id
    // would be read into the same field.
    symbols.put( MAJOR_VERSION_SYMBOL, ReportProperties.MAJOR_VERSION );
    symbols.put( MINOR_VERSION_SYMBOL, ReportProperties.MINOR_VERSION );
    symbols.put( MAJOR_XML_VERSION_SYMBOL, ReportProperties.MAJOR_XML_VERSION );
    symbols.put( MINOR_XML_VERSION_SYMBOL, ReportProperties.MINOR_XML_VERSION );
    symbols.put( PAGE_WIDTH_SYMBOL, ReportProperties.PAGE_WIDTH );
    symbols.put( PAGE_HEIGHT_SYMBOL, ReportProperties.PAGE_HEIGHT );
    symbols.put( PAPER_ORIENT_SYMBOL, ReportProperties.PAPER_ORIENT );
    symbols.put( MARGIN_LEFT_SYMBOL, ReportProperties.MARGIN_LEFT );
    symbols.put( MARGIN_RIGHT_SYMBOL, ReportProperties.MARGIN_RIGHT );
    symbols.put( MARGIN_TOP_SYMBOL, ReportProperties.MARGIN_TOP );
    symbols.put( MARGIN_BOTTOM_SYMBOL, ReportProperties.MARGIN_BOTTOM );
    symbols.put( FORMAT_WITH_MULTIPLE_COLUMNS_SYMBOL, ReportProperties.FORMAT_WITH_MULTIPLE_COLUMNS );
    symbols.put( MAILING_LABEL_FORMATGROUPSWITHMULTIPLECOLUMN_SYMBOL, ReportProperties.MAILING_LABEL_FORMATGROUPSWITHMULTIPLECOLUMN );
    symbols.put( MAILING_LABEL_TYPE1_SYMBOL, ReportProperties.MAILING_LABEL_TYPE1 );
    symbols.put( MAILING_LABEL_TYPE2_SYMBOL, ReportProperties.MAILING_LABEL_TYPE2 );
    symbols.put( MAILING_LABEL_WIDTH_SYMBOL, ReportProperties.MAILING_LABEL_WIDTH );
    symbols.put( MAILING_LABEL_HEIGHT_SYMBOL, ReportProperties.MAILING_LABEL_HEIGHT );
    symbols.put( MAILING_LABEL_DISTANCE_VERTICAL_SYMBOL,ReportProperties.MAILING_LABEL_DISTANCE_VERTICAL );
    symbols.put( MAILING_LABEL_DISTANCE_HORIZONTAL_SYMBOL, ReportProperties.MAILING_LABEL_DISTANCE_HORIZONTAL );
    symbols.put( MAILING_LABEL_ACROSS_THEN_DOWN_SYMBOL, ReportProperties.MAILING_LABEL_ACROSS_THEN_DOWN );
    symbols.put( TITLE_SYMBOL, ReportProperties.TITLE ); 
    symbols.put( AUTHOR_SYMBOL, ReportProperties.AUTHOR );
    symbols.put( KEYWORDS_SYMBOL, ReportProperties.KEYWORDS );
    symbols.put( SUBJECT_SYMBOL, ReportProperties.SUBJECT );
    symbols.put( TEMPLATE_SYMBOL, ReportProperties.TEMPLATE );
    symbols.put( COMMENTS_SYMBOL, ReportProperties.COMMENTS );
    symbols.put( LAST_SAVE_SYMBOL, ReportProperties.LAST_SAVE );
    symbols.put( CREATE_TIME_SYMBOL, ReportProperties.CREATE_TIME );
    symbols.put( CONVERT_DATE_TIME_SYMBOL, ReportProperties.CONVERT_DATE_TIME );
    symbols.put( DISTINCT_SYMBOL, ReportProperties.DISTINCT );
    symbols.put( SHOW_SUPPRESSED_NODES_SYMBOL, ReportProperties.SHOW_SUPPRESSED );
    symbols.put( IGNORE_SORTING_SYMBOL, ReportProperties.IGNORE_SORTING );
    symbols.put( IGNORE_FILTERING_SYMBOL, ReportProperties.IGNORE_FILTERING );

    symbols.put( ROWBUFFER_SYMBOL, ReportProperties.ROWBUFFER );
    symbols.put( DATA_SOURCE_SYMBOL, ReportProperties.DATA_SOURCE );
    symbols.put( DATA_SOURCE_DESC_SYMBOL, ReportProperties.DATA_SOURCE_DESC ); 

    symbols.put(  SUPPRESS_IF_NO_ROWS_SYMBOL, ReportProperties.SUPPRESS_IF_NO_ROWS );
    symbols.put(  CONVERT_NULL_VALUES_TO_DEFAULT_SYMBOL, ReportProperties.CONVERT_NULL_VALUES_TO_DEFAULT );

    symbols.put( HIDE_PAGEFOOTER_INSIDE_REPORTHEADER_SYMBOL, ReportProperties.HIDE_PAGEFOOTER_INSIDE_REPORTHEADER);
    symbols.put( FORM_PRINT_SYMBOL, ReportProperties.FORM_PRINT );
    symbols.put( ENABLED_FORMATS_SYMBOL, ReportProperties.ENABLED_FORMATS );
    symbols.put( PRINTING_ENABLED_SYMBOL, ReportProperties.PRINTING_ENABLED );
    symbols.put( CLIPBORAD_ENABLED_SYMBOL, ReportProperties.CLIPBORAD_ENABLED );
    symbols.put( EXPORT_ENABLED_SYMBOL, ReportProperties.EXPORT_ENABLED );
    symbols.put( GROUP_TREE_VISIBLE_SYMBOL, ReportProperties.GROUP_TREE_VISIBLE );
    symbols.put( REPORT_LOCALE_SYMBOL, ReportProperties.REPORT_LOCALE );
    // The same constant as the lines above, only written without the class prefix.
    symbols.put( SAVE_DATASOURCE_SYMBOL, SAVE_DATASOURCE );
  }

    public boolean isHidePageFooterInsideReportHeader() {
        return hidePageFooterInsideReportHeader;
    }

    public void setHidePageFooterInsideReportHeader(boolean hideTheFooter) {
        this.hidePageFooterInsideReportHeader = hideTheFooter;
    }

    public void setFormPrint(boolean formPrint) {
        this.formPrint = formPrint;
    }

    public boolean isFormPrint() {
        return this.formPrint;
    }

    public void setPrintingEnabled(boolean printingEnabled) {
        this.printingEnabled = printingEnabled;
    }

    public boolean isPrintingEnabled() {
        return this.printingEnabled;
    }

    public void setEnabledFormats(String[] enabledFormats) {
        this.enabledFormats = enabledFormats;
    }

    public String[] getEnabledFormats() {
        return this.enabledFormats;
    }

    public void setClipboardEnabled(boolean clipboardEnabled) {
        this.clipboardEnabled = clipboardEnabled;
    }

    public boolean isClipboardEnabled() {
        return this.clipboardEnabled;
    }

    public void setExportEnabled(boolean exportEnabled) {
        this.exportEnabled = exportEnabled;
    }

    public boolean isExportEnabled() {
        return this.exportEnabled;
    }

    public void setGroupTreeVisible(boolean groupTreeVisible) {
        this.groupTreeVisible = groupTreeVisible;
    }

    public boolean isGroupTreeVisible() {
        return this.groupTreeVisible;
    }

    public boolean isIgnoreSorting() {
      return ignoreSorting;
    }

    public void setIgnoreSorting(boolean ignoreSorting)
    {
      this.ignoreSorting = ignoreSorting;
    }

    /**
     * The default true applies whenever a file carries no ShowSuppressedNodes value.
     */
    private boolean showSuppressedGroupTreeNodes = true;
    private boolean ignoreSorting = false;
    private boolean ignoreFiltering = false;

    public boolean isIgnoreFiltering()
    {
      return ignoreFiltering;
    }

    public void setIgnoreFiltering(boolean ignoreFiltering)
    {
      this.ignoreFiltering = ignoreFiltering;
    }

    /**
     * Lists of all XML attributes of tag &lt;ReportProperties&gt;
     */
    private enum AttributeTag {
        /**
         * Tag names must match the names written by writePropertiesXML2, which uses name().
         * Renaming a constant changes the file format.
         */
        DefaultAttribute,
        PageWidth,
        PageHeight,
        PageOrientation,
        PageMarginLeft,
        PageMarginRight,
        PageMarginTop,
        PageMarginBottom,
        MailingLabelType1,
        MailingLabelType2,
        MailingLabelWidth,
        MailingLabelHeight,
        MailingLabelDistanceHorizontal,
        MailingLabelDistanceVertical,
        AcrossThenDown,
        FormatGroupsWithMultipleColumns,
        ConvertDateTime,
        Distinct,
        IgnoreFiltering,
        IgnoreSorting,
        Rowbuffer,
        DataSource,
        DataSourceDesc,
        FormatWithMultipleColumns,
        SuppressIfNoRows,
        ConvertNullValuesToDefault,
        HidePageFooterInsideReportHeader,
        FormPrint,
        EnabledFormats,
        PrintingEnabled,
        ClipboardEnabled,
        ExportEnabled,
        GroupTreeVisible,
        ShowSuppressedNodes,
        ReportLocale,
        SaveDatasource,
        /**
         * This is a sentinel for unrecognised tag names and is never written.
         */
        Unknown;

        /**
         * This maps each XML tag name to its constant. Names missing from the map resolve to
         * Unknown through getValueOf and are then ignored by parseElement.
         */
        private static HashMap<String, AttributeTag> map = new HashMap<String, AttributeTag>();
        static {
            map.put("DefaultAttribute", DefaultAttribute);
            map.put("PageWidth", PageWidth); //$NON-NLS-N$
            map.put("PageHeight", PageHeight); //$NON-NLS-N$
            map.put("PageOrientation", PageOrientation); //$NON-NLS-N$
            map.put("PageMarginLeft", PageMarginLeft); //$NON-NLS-N$
            map.put("PageMarginRight", PageMarginRight); //$NON-NLS-N$
            map.put("PageMarginTop", PageMarginTop); //$NON-NLS-N$
            map.put("PageMarginBottom", PageMarginBottom); //$NON-NLS-N$
            map.put("MailingLabelType1", MailingLabelType1); //$NON-NLS-N$
            map.put("MailingLabelType2", MailingLabelType2); //$NON-NLS-N$
            map.put("MailingLabelWidth", MailingLabelWidth); //$NON-NLS-N$
            map.put("MailingLabelHeight", MailingLabelHeight); //$NON-NLS-N$
            map.put("MailingLabelDistanceHorizontal", MailingLabelDistanceHorizontal); //$NON-NLS-N$
            map.put("MailingLabelDistanceVertical", MailingLabelDistanceVertical); //$NON-NLS-N$
            map.put("AcrossThenDown", AcrossThenDown); //$NON-NLS-N$
            map.put("FormatGroupsWithMultipleColumns", FormatGroupsWithMultipleColumns); //$NON-NLS-N$
            map.put("ConvertDateTime", ConvertDateTime); //$NON-NLS-N$
            map.put("Distinct", Distinct); //$NON-NLS-N$
            map.put("IgnoreFiltering", IgnoreFiltering); //$NON-NLS-N$
            map.put("IgnoreSorting", IgnoreSorting); //$NON-NLS-N$
            map.put("Rowbuffer", Rowbuffer); //$NON-NLS-N$
            map.put("DataSource", DataSource); //$NON-NLS-N$
            map.put("DataSourceDesc", DataSourceDesc); //$NON-NLS-N$
            map.put("FormatWithMultipleColumns", FormatWithMultipleColumns); //$NON-NLS-N$
            map.put("SuppressIfNoRows", SuppressIfNoRows); //$NON-NLS-N$
            map.put("ConvertNullValuesToDefault", ConvertNullValuesToDefault); //$NON-NLS-N$
            map.put("HidePageFooterInsideReportHeader", HidePageFooterInsideReportHeader); //$NON-NLS-N$
            map.put("FormPrint", FormPrint); //$NON-NLS-N$
            map.put("EnabledFormats", EnabledFormats); //$NON-NLS-N$
            map.put("PrintingEnabled", PrintingEnabled); //$NON-NLS-N$
            map.put("ClipboardEnabled", ClipboardEnabled); //$NON-NLS-N$
            map.put("ExportEnabled", ExportEnabled); //$NON-NLS-N$
            map.put("GroupTreeVisible", GroupTreeVisible); //$NON-NLS-N$
            map.put("ShowSuppressedNodes", ShowSuppressedNodes); //$NON-NLS-N$
            map.put("ReportLocale", ReportLocale); //$NON-NLS-N$
            map.put("SaveDatasource", SaveDatasource); //$NON-NLS-N$
        }

        /**
         * This never returns null, so callers can switch on the result directly.
         */
        private static AttributeTag getValueOf(String name) {
            AttributeTag resultTag = map.get(name);
            if (resultTag == null) {
                resultTag = Unknown;
            }
            return resultTag;
        }
    }

    @Override
    public NodeParser parseElement( XMLTag nodename, String tag, Attributes attributes, Map<String, Object> hints )
      throws FatalParserException
    {
      // Every property element carries its value in the "value" attribute. Elements without one
      // are skipped.
      String value = attributes.getValue( "value" );
      if( value == null ) {
        return null;
      }
      // Unknown tag names are ignored rather than failing, so newer files with extra properties
      // still load.
      AttributeTag e = AttributeTag.getValueOf( tag );
      if( e == AttributeTag.Unknown ) {
        return null;
      }
      // The XML tag names already carry the correct horizontal and vertical meaning, so no version
      // swap is applied here, unlike readProperties.
      switch( e ) {
        case PageWidth:
          // Integer.parseInt throws NumberFormatException for a non-numeric value. It is not
          // converted to a FatalParserException.
          pageWidth = Integer.parseInt( value );
          break;
        case PageHeight:
          pageHeight = Integer.parseInt( value );
          break;
        case PageOrientation:
          paperOrient = Integer.parseInt( value );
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
          mailingLabelType1 = value;
          break;
        case MailingLabelType2:
          mailingLabelType2 = value;
          break;
        case MailingLabelWidth:
          labelWidth = Integer.parseInt( value );
          break;
        case MailingLabelHeight:
          labelHeight = Integer.parseInt( value );
          break;
        case MailingLabelDistanceHorizontal:
          horizontal = Integer.parseInt( value );
          break;
        case MailingLabelDistanceVertical:
          vertikal = Integer.parseInt( value );
          break;
        case AcrossThenDown:
          acrossThenDown = Boolean.valueOf( value );
          break;
        case FormatGroupsWithMultipleColumns:
          formatGroupsWithMultipleColumn = Boolean.valueOf( value );
          break;
        case ConvertDateTime:
          dbTables.setConvertDateTime( Integer.parseInt( value ) );
          break;
        case Distinct:
          distinct = Boolean.valueOf( value );
          break;
        case IgnoreFiltering:
          setIgnoreFiltering( Boolean.valueOf( value ) );
          break;
        case IgnoreSorting:
          setIgnoreSorting( Boolean.valueOf( value ) );
          break;
        case Rowbuffer:
          bufferSize = Integer.parseInt( value );
          break;
        case FormatWithMultipleColumns:
          formatWithMultipleColumns = Boolean.valueOf( value );
          break;
        case SuppressIfNoRows:
          suppressIfNoRows = Boolean.valueOf( value );
          break;
        case ConvertNullValuesToDefault:
          convertNullValuesToDefault = Boolean.valueOf( value );
          break;
        case HidePageFooterInsideReportHeader:
          hidePageFooterInsideReportHeader = Boolean.valueOf( value );
          break;
        case FormPrint:
          formPrint = Boolean.valueOf( value );
          break;
        case EnabledFormats:
          enabledFormats = value.split( " " );
          break;
        case PrintingEnabled:
          printingEnabled = Boolean.valueOf( value );
          break;
        case ClipboardEnabled:
          clipboardEnabled = Boolean.valueOf( value );
          break;
        case ExportEnabled:
          exportEnabled = Boolean.valueOf( value );
          break;
        case GroupTreeVisible:
          groupTreeVisible = Boolean.valueOf( value );
          break;
        case ShowSuppressedNodes:
          showSuppressedGroupTreeNodes = Boolean.parseBoolean( value );
          break;
        case ReportLocale:
          setReportLocale( parseLocaleFromString( value ) );
          break;
        case SaveDatasource:
          saveDatasource = Boolean.parseBoolean( value );
          break;
        default:
          break;
      }

      // Properties are flat attributes with no child elements, so no nested parser is ever
      // returned.
      return null;
    }

  @Override
  public void parseText( String value, Map<String, Object> hints )
  {
    // do nothing
  }

  @Override
  public void parseEndElement( XMLTag nodename, String name, Map<String, Object> hints )
      throws FatalParserException
  {
    // do nothing
  }

  @Override
  public boolean isDOMParser()
  {
      return false;
  }

  @Override
  public void parseDOM( Node node, Map<String, Object> hints ) throws FatalParserException
  {
      // do nothing
  }

  /**
   * Sets the Locale for the current report. If the Locale is not set, the default VM
   * locale will be used automatically. This method may be called, before the initialization
   * of the report, in this case the report will be initialized with the given Locale used
   * as the server locale.
   *
   * @param locale the Locale to use in setup for this report
   */
  public void setReportLocale( Locale locale ) {
    // Comparisons here are by reference, not equals. A locale equal to the default but held in a
    // different instance is treated as different from it.
    if (BaseUtils.isInfo()) {
        if ( locale != Locale.getDefault() ) {
          BaseUtils.info( "Set server locale for the current report: " +
              ( locale!=null ? locale : (Locale.getDefault()+ " (VM default)") ) );
        }
    }
    if ( locale != null && locale != Locale.getDefault()) {
        if (BaseUtils.isWarning()) {
            String checkResult = LocaleUtils.validateLocale( locale );
            if( checkResult!=null )
                BaseUtils.warning("setReportLocale: " + checkResult);
        }
    }
    // The locale is stored first. Without an engine or renderer it is only remembered for later
    // setup.
    reportLocale = locale;
    // No reportSetup yet; so simply store the locale here for later usage
    if( engine == null || engine.renderer == null )
      return;
    Report renderer = engine.renderer;

    // change the server-locale, client-locale and ressource-locale, if the were the same
    // as the previous server-locale
    if( reportLocale!=null ) {
      // change ressource-locale
      if( renderer.serverLocale == renderer.ressourceLocale ) {
        renderer.ressourceLocale = reportLocale;
      }
      // change client-locale
      if( renderer.serverLocale == renderer.clientLocale ) {
        renderer.clientLocale = reportLocale;
        // The client language is counted only when the client locale actually follows the report
        // locale.
        Accumulator.countClientLanguages( renderer.clientLocale );
      }
      // change server-locale
      renderer.serverLocale = reportLocale;
      // change Locals of subreports
      if( renderer.subReports != null ) {
        for( int i = 0; i < renderer.subReports.size(); i++ ) {
          RendererBase subReport = renderer.subReports.get( i );
          subReport.ressourceLocale = renderer.ressourceLocale;
          subReport.clientLocale = renderer.clientLocale;
          subReport.serverLocale = reportLocale;
        }
      }
    } else {
      // null means "use the VM default". The renderer locales are switched to the default through
      // a recursive call, and then the stored value is cleared again. getReportLocale therefore
      // returns null, and writePropertiesXML2 writes no locale.
      setReportLocale( Locale.getDefault() );
      reportLocale = null; // must be set null, because the call above will set this
    }
  }

  /**
   * Gets the custom set server Locale from the properties.
   * This is the Locale that is to be used for the Report as
   * server Locale.
   *
   * @return the Locale to use as server locale, or null if none is set
   */
  public Locale getReportLocale() {
    return reportLocale;
  }

  /**
   * Parses a string of type "<language>_<country>" into a corresponding Locale.
   *
   * @param name the language name like "en_EN" or else
   * @return Locale, or null if the name is null or empty
   */
  private Locale parseLocaleFromString( String name ) {
    // Null and empty both yield null. A malformed string only logs a warning when warnings are
    // enabled, and the parsed result from LocaleUtils is still returned.
    if( name != null && name.length() > 0 ) {
        if (BaseUtils.isWarning()) {
            String checkResult = LocaleUtils.validateLocaleString( name );
            if( checkResult!=null )
                BaseUtils.warning("parseLocaleFromString: " + checkResult);
        }
      return LocaleUtils.toLocale( name );
    }
    return null;
  }

  /**
   * @return the isCCFormat
   */
  public boolean isCCFormat() {
    return isCCFormat;
  }

  /**
   * @param isCCFormat the isCCFormat to set
   */
  void setCCFormat( boolean isCCFormat ) {
    this.isCCFormat = isCCFormat;
  }

  /**
   * @return the major version this report was saved with
   */
  int getTemplateMajorVersion()
  {
    return rptMajorVersion;
  }

  /**
   * @param majorVersion the major version this report was saved with
   */
  void setTemplateMajorVersion(int majorVersion)
  {
    this.rptMajorVersion = majorVersion;
  }

  /**
   * @return the minor version this report was saved with
   */
  int getTemplateMinorVersion()
  {
    return rptMinorVersion;
  }
  
  /**
   * @param minorVersion the minor version this report was saved with
   */
  void setTemplateMinorVersion(int minorVersion)
  {
    this.rptMinorVersion = minorVersion;
  }

  /**
   * @return the major XML version this report was saved with
   */
  public int getXMLMajorVersion()
  {
    return xmlMajorVersion;
  }

  /**
   * @param majorVersion the major XML version this report was saved with
   */
  void setMajorXMLVersion( int majorVersion )
  {
    this.xmlMajorVersion = majorVersion;
  }

  /**
   * @return the minor XML version this report was saved with
   */
  public int getXMLMinorVersion()
  {
    return xmlMinorVersion;
  }

  /**
   * @param minorVersion the minor XML version this report was saved with
   */
  void setMinorXMLVersion(int minorVersion)
  {
    this.xmlMinorVersion = minorVersion;
  }

  /**
   * Sets whether the datasource should be saved with this report.
   *
   * @param saveDatasource true (default) if the datasource should be saved, false otherwise
   */
  public void setSaveDatasource( boolean saveDatasource ) {
    this.saveDatasource  = saveDatasource;
  }

  /**
   * Returns true if the Datasource of this report should be saved.
   *
   * @return saveDatasource
   */
  public boolean isSaveDatasource() {
    return saveDatasource;
  }

}
