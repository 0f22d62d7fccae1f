/*
 * Converts laid-out report pages into HTML tables and separate PNG image entries. Each drawn
 * element becomes an HtmlCell. addCell sets the cell's edges from the shared column bounds and
 * threads the cell into cellRows, where each row head links the rest of its row. At the end of a
 * page, writePage turns band bounds into column indexes, buildTable turns the cell chains into a
 * grid with spans and colors, and writeTable emits the HTML. Subreport renderers share the
 * parent's rows, columns and caches, and save points roll rows, columns and images back.
 * onReportFinish splices deferred values in and assembles each page file.
 */
package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.IntObjectMap;
import com.inet.lib.list.IntStack;
import com.inet.lib.list.ObjectList;
import com.inet.report.encode.BlobImage;
import com.inet.report.encode.BlobImageFactory;
import com.inet.report.encode.PngEncoder;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.layout.BulletLayout;
import com.inet.report.layout.FontStyleKey;
import com.inet.report.layout.ImageLayout;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.LayoutFont;
import com.inet.report.layout.LayoutHandler;
import com.inet.report.layout.LayoutParagraph;
import com.inet.report.layout.LayoutTextElement;
import com.inet.report.layout.ListLayout;
import com.inet.report.list.PageDataStore;
import com.inet.report.renderer.AlignAttributes;
import com.inet.report.renderer.BorderUtil;
import com.inet.report.renderer.ScalingAttributes;
import com.inet.report.renderer.base.RenderBand;
import com.inet.report.renderer.base.RenderMark;
import com.inet.report.renderer.thread.RenderSessionHolder;
import com.inet.report.util.BinaryWriter;
import com.inet.report.util.ColorUtil;
import com.inet.report.util.ImageUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Export of reports to HTML.
 */
public class HtmlFormatContext extends ExportRenderer
{

    static final long serialVersionUID = 6383600877L;

    private static final boolean CHANGE_FOR_AMADEUS = true;

    private static final boolean CORRECT_40667 = true;

    private static final boolean WRITE_COL_GROUP = true;

    private static final boolean writeScopeInformationInCT = true;

    /**
     * Marker for an absent color. toHtmlColor returns it for fully transparent input, and real
     * colors are masked to 24 bits (0 to 0xFFFFFF), so -1 never clashes with a color. Grid slots,
     * cells and border colors are compared against it before any color attribute is written.
     */
    static final int COLOR_NOT_DEFINED = -1;

    /**
     * Factor applied to div and table widths before they are written; at 1.0 the pixel widths pass
     * through unchanged.
     */
    private static final float WIDTH_CORR = 1.0F;

    /**
     * Controls the path prefixes in navigation links and image sources. The prefixes written treat
     * page 0 as one level above a directory named after the file, which holds the other pages and
     * the images. onRenderStart turns it off when no file name is given, and subreport renderers
     * copy the parent's value.
     */
    private boolean useRelativePaths = true;

    /**
     * Layout modes set by the 'layout' user property in parseLayout. DefaultLayout writes one file
     * per page. OnePageLayout ('single') sets the paper height to Integer.MAX_VALUE.
     * AllPagesTogether ('concat') gathers all pages into one file in onReportFinish.
     */
    private static final int DefaultLayout = 0;

    private static final int OnePageLayout = 1;

    private static final int AllPagesTogether = 2;

    /**
     * Navigation bar placement from the 'navigation' property, top only by default. onReportFinish
     * writes the top bar only in DefaultLayout and the bottom bar in every layout except
     * OnePageLayout.
     */
    private boolean navTop = true;

    private boolean navBottom = false;

    private int layoutMode = DefaultLayout;

    /**
     * One running counter shared by pages and images: onPageStart and writeImage both
     * pre-increment it, so page start ids and image ids come from the same sequence. Save points
     * record it and restores set it back, so after a restore the next images reuse the ids of the
     * dropped ones.
     */
    private int imageCounter;

    /**
     * Counter value taken by each page in onPageStart, indexed by page number. Page files are
     * named after these ids minus one, so page file numbers skip the ids used by images; for
     * example, ids 1 and 4 give a file with no number and a file numbered 3.
     */
    private IntList pageStartIds;

    /**
     * Counter value of each image written, in ascending order. truncatePages cuts entries above a
     * restored counter from the end, and onReportFinish checks its size in AllPagesTogether mode.
     */
    private IntList imageRefs;

    /**
     * Store for page data in AllPagesTogether mode; writePageBuffer puts each page's table here
     * and onReportFinish joins the pages into one file.
     */
    private PageDataStore concatBuffer;

    /**
     * Fixed HTML fragments are converted to bytes once with BaseUtils.getBytes, so the writers
     * append them directly to BinaryWriter buffers.
     */
    private static final byte[] META_CONTENT_TYPE = BaseUtils
        .getBytes( "\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">" );

    /**
     * writeHeader writes this, then the refresh interval in seconds, then META_REFRESH_END, which
     * together make a complete refresh meta tag.
     */
    private static final byte[] META_REFRESH = BaseUtils.getBytes( "\n<meta http-equiv=\"refresh\" content=\"" );

    private static final byte[] META_REFRESH_END = BaseUtils.getBytes( "; URL=\" >" );

    private static final byte[] HTM_EXTENSION = BaseUtils.getBytes( ".htm" );

    private static final byte[] NAV_TABLE_START = BaseUtils.getBytes( "<table border=0 width=\"100%\">" );

    /**
     * English page label, used until loadMessages replaces it; buildNavigation appends the
     * one-based page number and the page count.
     */
    private static final byte[] PAGE_LABEL_START = BaseUtils.getBytes( "<tr><td width=\"100%\"> Page: " );

    private static final byte[] CELL_END = BaseUtils.getBytes( "</td>\n" );

    private static final byte[] CELL_NOWRAP_START = BaseUtils.getBytes( "<td nowrap>" );

    private static final byte[] LINK_START = BaseUtils.getBytes( "<a href=\"" );

    /**
     * Link labels start with the closing quote and '>' of the href, so buildNavigation writes
     * LINK_START, then the target file, then one of these to finish the anchor.
     */
    private static final byte[] LINK_FIRST_PAGE = BaseUtils.getBytes( "\">First&nbsp;Page</a>" );

    private static final byte[] CELL_NOWRAP_NEXT = BaseUtils.getBytes( "</td>\n<td nowrap>" );

    private static final byte[] LINK_PREV_PAGE = BaseUtils.getBytes( "\">Previous&nbsp;Page</a>" );

    private static final byte[] CELL_NOWRAP_NEXT2 = BaseUtils.getBytes( "</td>\n<td nowrap>" );

    private static final byte[] LINK_NEXT_PAGE = BaseUtils.getBytes( "\">Next&nbsp;Page</a>" );

    private static final byte[] LINK_LAST_PAGE = BaseUtils.getBytes( "\">Last&nbsp;Page</a>" );

    private static final byte[] NAV_TABLE_END = BaseUtils.getBytes( "</td>\n</tr>\n</table>" );

    private static final byte[] HTML_END = BaseUtils.getBytes( "</center>\n</body>\n</html>" );

    private static final byte[] HTML_START = BaseUtils.getBytes( "<html>\n" );

    private static final byte[] HEAD_START = BaseUtils.getBytes( "<head>\n" );

    private static final byte[] TITLE_START = BaseUtils.getBytes( "<title>" );

    private static final byte[] TITLE_END = BaseUtils.getBytes( "</title>\n" );

    private static final byte[] HEAD_END = BaseUtils.getBytes( "</head>\n" );

    private static final byte[] BODY_START = BaseUtils.getBytes( "<body bgcolor=\"FFFFFF\" " );

    private static final byte[] BACKGROUND_ATTR = BaseUtils.getBytes( "background=" );

    private static final byte[] CENTER_START = BaseUtils.getBytes( ">\n<center>\n" );

    /**
     * Pieces of spacer rows for writeRowSpacers. Each one ends a colspan attribute and holds a
     * small paragraph of two non-breaking spaces, so the spacer cell has content.
     */
    private static final byte[] ROW_COLSPAN_START = BaseUtils.getBytes( "<tr>\n<td colspan=\"" );

    private static final byte[] ROW_COLSPAN_END = BaseUtils.getBytes( "\"><font size=\"2\"><p>&nbsp;&nbsp;</p></font>\n</td>\n</tr>" );

    private static final byte[] CELL_END_ROW_BYTES = BaseUtils.getBytes( "\"><font size=\"2\"><p>&nbsp;&nbsp;</p></font>\n</td>" );

    private static final byte[] CELL_END_ROW = BaseUtils.getBytes( "><font size=\"2\"><p>&nbsp;&nbsp;</p></font>\n</td>\n</tr>" );

    private static final byte[] CELL_END_PLAIN = BaseUtils.getBytes( "><font size=\"2\"><p>&nbsp;&nbsp;</p></font>\n</td>" );

    private static final byte[] QUOTE_SPACE = BaseUtils.getBytes( "\" " );

    private static final byte[] IMG_START = BaseUtils.getBytes( "<img src=\"" );

    private static final byte[] IMG_WIDTH_ATTR = BaseUtils.getBytes( " width=\"" );

    private static final byte[] IMG_HEIGHT_ATTR = BaseUtils.getBytes( "\" height=\"" );

    private static final byte[] HR_START = BaseUtils.getBytes( "<hr" );

    private static final byte[] TAG_END_NEWLINE = BaseUtils.getBytes( ">\n" );

    private static final byte[] HASH = BaseUtils.getBytes( "#" );

    private static final byte[] ZEROS = BaseUtils.getBytes( "00" );

    private static final byte[] COLOR_ATTR = BaseUtils.getBytes( " color=\"" );

    private static final byte[] BGCOLOR_ATTR = BaseUtils.getBytes( " bgcolor=\"" );

    private static final byte[] QUOTE_CLOSE_TAG = BaseUtils.getBytes( "\">" );

    /**
     * Plain full-width table start, used by writeTable when there are no column widths to write.
     */
    private static final byte[] TABLE_START = BaseUtils.getBytes( "<table width=\"100%\" cellspacing=\"0\" border=\"0\">" );

    private static final byte[] ROW_START = BaseUtils.getBytes( "<tr>" );

    private static final byte[] CELL_WIDTH_START = BaseUtils.getBytes( "<td width=\"" );

    private static final byte[] PERCENT_CLOSE = BaseUtils.getBytes( "%\">" );

    private static final byte[] ROW_END = BaseUtils.getBytes( "</tr>\n" );

    private static final byte[] TABLE_END = BaseUtils.getBytes( "</table>\n" );

    private static final byte[] PARA_START = BaseUtils.getBytes( "<p " );

    private static final byte[] PARA_END = BaseUtils.getBytes( "</p>" );

    private static final byte[] TAG_CLOSE = BaseUtils.getBytes( ">" );

    private static final byte[] SIZE_ATTR = BaseUtils.getBytes( " size=\"" );

    private static final byte[] ALIGN_LEFT = BaseUtils.getBytes( "text-align:left;" );

    private static final byte[] ALIGN_CENTER = BaseUtils.getBytes( "text-align:center;" );

    private static final byte[] ALIGN_RIGHT = BaseUtils.getBytes( "text-align:right;" );

    private static final byte[] ALIGN_JUSTIFY = BaseUtils.getBytes( "text-align:justify;" );

    private static final byte[] LINK_END = BaseUtils.getBytes( "</a>" );

    private static final byte[] NBSP = BaseUtils.getBytes( "&nbsp;" );

    private static final byte[] BORDERCOLOR_ATTR = BaseUtils.getBytes( " bordercolor=\"" );

    private static final byte[] WIDTH_ATTR = BaseUtils.getBytes( "width=" );

    private static final byte[] BACKGROUND_COLOR_STYLE = BaseUtils.getBytes( "background-color: " );

    private static final byte[] SPAN_END = BaseUtils.getBytes( "</span>" );

    private static final byte[] QUOTE_SPACE2 = BaseUtils.getBytes( "\" " );

    private static final byte[] CELL_START = BaseUtils.getBytes( "<td " );

    private static final byte[] SCOPE_ROW = BaseUtils.getBytes( " scape=\"row\"" );

    private static final byte[] SCOPE_COL = BaseUtils.getBytes( " scape=\"col\"" );

    private static final byte[] COLSPAN_ATTR = BaseUtils.getBytes( " colspan=" );

    private static final byte[] ROWSPAN_ATTR = BaseUtils.getBytes( " rowspan=" );

    private static final byte[] BR_TAG = BaseUtils.getBytes( "<br>" );

    /**
     * Link kinds passed to writePageLink; only previous, next and last change the path prefix
     * there.
     */
    private static final int NAVIGATION_TYPE_FIRST = 0;

    private static final int NAVIGATION_TYPE_PREVIOUS = 1;

    private static final int NAVIGATION_TYPE_NEXT = 2;

    private static final int NAVIGATION_TYPE_LAST = 3;

    /**
     * Shows elements of class Navig on screen and hides them in print media; buildNavigation wraps
     * its bar in such a div.
     */
    private static final byte[] NAV_STYLE = BaseUtils
        .getBytes( "<style media=screen type=\"text/css\">\n" + "div.Navig { visibility: visible }\n" + "</style>\n" + "<style media=print type=\"text/css\">\n"
            + "div.Navig { visibility: hidden }" + "</style>" );

    private static final byte[] NAV_DIV_START = BaseUtils.getBytes( "<div class=\"Navig\">" );

    /**
     * Parts of the fixed-size scrolling div that drawFieldCell writes for overflow mode 3: width
     * and height in pixels, then overflow:auto.
     */
    private static final byte[] DIV_WIDTH_START = BaseUtils.getBytes( "<div style=\"width:" );

    private static final byte[] DIV_HEIGHT_ATTR = BaseUtils.getBytes( ";height:" );

    private static final byte[] DIV_OVERFLOW = BaseUtils.getBytes( ";overflow:auto\">" );

    private static final byte[] DIV_END = BaseUtils.getBytes( "</div>" );

    /**
     * List tag bodies without the leading '<' or '</', which writeListOpen and writeListClose
     * write first.
     */
    private static final byte[] UL_CIRCLE = BaseUtils.getBytes( "ul type=circle>" );

    private static final byte[] UL_DISC = BaseUtils.getBytes( "ul type=disc>" );

    private static final byte[] UL_SQUARE = BaseUtils.getBytes( "ul type=square>" );

    private static final byte[] OL_LOWER_ALPHA = BaseUtils.getBytes( "ol type=a>" );

    private static final byte[] OL_UPPER_ALPHA = BaseUtils.getBytes( "ol type=A>" );

    private static final byte[] OL_LOWER_ROMAN = BaseUtils.getBytes( "ol type=i>" );

    private static final byte[] OL_UPPER_ROMAN = BaseUtils.getBytes( "ol type=I>" );

    private static final byte[] OL_DECIMAL = BaseUtils.getBytes( "ol type=1>" );

    private static final byte[] OL_END = BaseUtils.getBytes( "ol>" );

    private static final byte[] UL_END = BaseUtils.getBytes( "ul>" );

    /**
     * Tolerance used when placing cells. addCell and registerBands pass it to
     * columnPositions.addPosition. addCell also uses it to decide whether a cell joins an existing
     * row, and drawElementSegmentLine uses it to decide whether a line counts as horizontal.
     */
    private static int CELL_TOLERANCE = 2;

    private static final int vbBlue = 255 << 16;

    private static final int vbGreen = 255 << 8;

    private static final int vbRed = 255;

    private static final byte[] ALT_ATTR = BaseUtils.getBytes( " alt=\"" );

    /**
     * UTF-8 bytes of fileName, the prefix of every page and image file name. onRenderStart sets
     * it, and subreport renderers receive the parent's array.
     */
    private byte[] fileNameBytes = null;

    private static final byte[] PNG_EXTENSION = BaseUtils.getBytes( ".png" );

    /**
     * Vertical gap, in pixels, that one spacer row stands for. writeRowSpacers writes gap /
     * MINSHIFT rows, and nothing for gaps up to MINSHIFT, so a gap of 65 pixels gives 3 spacer
     * rows.
     */
    private static final int MINSHIFT = 20;

    /**
     * Starting y, in pixels, from which writeTable measures the gap before the first row.
     */
    private static final int HTMTOPMARGIN = 90;

    /**
     * Minimum total width, used as the divisor for percentage column widths in writeTable's
     * no-columns branch.
     */
    private static final int HTMWIDTH = 553;

    /**
     * Line spacing modes for writeParagraphOpen: default writes no line-height, relative writes a
     * percentage, and absolute writes points.
     */
    private static final int LINE_SPACING_DEFAULT = 0;

    private static final int LINE_SPACING_RELATIVE = 1;

    private static final int LINE_SPACING_ABSOLUTE = 2;

    /**
     * A relative spacing equal to this value counts as the default and writes no line-height.
     */
    private static final double DEFAULT_RELATIVE_LINE_SPACING = 1.0;

    /**
     * Length value written after the last page stream to end it.
     */
    private static final int EOF = -1;

    /**
     * Cleared by savePreviousFlags at band start and set by onPartRender and recordRowIndex. While
     * it is set, onPartRender returns at once, so its roll-back runs at most once per saved band.
     */
    private boolean sectionOpen;

    /**
     * Creation order of cells, stored as each cell's index. When two colors of the same z-order
     * compete for a grid slot, buildTable compares these and lets the later one win. Subreport
     * renderers continue the parent's count.
     */
    private int elementCounter;

    /**
     * Head cell of each table row, ordered by y. The other cells of a row hang off the head
     * through getLeftCell in order of increasing x, with getTopCell pointing back. Subreport
     * renderers add to the parent's list.
     */
    private ObjectList cellRows = null;

    private transient ObjectList rowHeights; // maximal y2 of each row in cellRows

    /**
     * Holds pixel x values. addCell uses the value addPosition returns as the cell's edge, so
     * nearby edges share one column bound.
     */
    private ColumnBounds columnPositions; // ordered list of column bounds

    /**
     * Copy of columnPositions taken by savePreviousFlags at band start; onPartRender copies it
     * back, dropping the column bounds added since.
     */
    private transient ColumnBounds savedColumnPositions;

    /**
     * imageCounter at band start: the value onPartRender rolls the counter and the image lists
     * back to.
     */
    private int savedPageMark;

    private Hashtable objectCache = new Hashtable();

    /**
     * Maps an image's hashCode to the file name written for it, so writeImage reuses one PNG for
     * cached images with the same hash. dropImageCache removes the entries whose buffers are
     * truncated.
     */
    private IntObjectMap imageBytesByHash = new IntObjectMap();

    private HashMap linkMap = new HashMap();

    private IntObjectMap imageIds = new IntObjectMap();

    /**
     * Pairs of file name and PNG data waiting to be written; writePage writes them after the page
     * table and then clears the list. Shared with subreport renderers.
     */
    private ObjectList pageBuffers = new ObjectList();

    /**
     * Page top margin in report units, added to every y value so rows are measured from the paper
     * edge.
     */
    private int topMargin;

    /**
     * Holds the HTML background color of the band being rendered. savePreviousFlags sets it and
     * onPartRender resets it to -1; addCell stores it in every cell as the section color.
     */
    private int currentRow = -1;

    /**
     * For a subreport renderer, the subreport's own background color, or the parent band's color
     * when the subreport has none. parentRow keeps the parent band's color, which addCell stores
     * in each subreport cell.
     */
    private int subreportStartRow = -1;

    private int parentRow = -1;

    /**
     * Per-section data indexed by section index, 0 being the main report. buildTable records in
     * the first four arrays the grid columns and rows each section occupies. All the arrays start
     * at -1, have length capacity and are shared with subreport renderers.
     */
    private int[] minColumnBySection;

    private int[] maxColumnBySection;

    private int[] firstRowBySection;

    private int[] lastRowBySection;

    /**
     * Per subreport: start color, parent band color, and right, left, bottom and top bounds in
     * report units. afterSaveTransactionSubreport records them, and buildTable reads them to widen
     * and color the subreport's grid range.
     */
    private int[] subreportStartRows;

    private int[] subreportParentRows;

    private int[] subreportRights;

    private int[] subreportLefts;

    private int[] subreportBottoms;

    private int[] subreportTops;

    /**
     * Current length of every per-section array; afterSaveTransactionSubreport doubles it when a
     * subreport index reaches it.
     */
    private int capacity = 100;

    /**
     * Section indexes in the order buildTable first meets them in the grid; buildTable trims the
     * list to its first entry when done.
     */
    private ObjectList usedTableIds = null;

    /**
     * Section index of this renderer, stored in each cell as the page index: 0 in the main report,
     * and a fresh number from the parent's subreportCounter for each subreport.
     */
    private int subreportIndex = 0;

    private int subreportCounter = 0;

    /**
     * Number of pages started by onPageStart; onReportFinish takes one off when the last page was
     * started but not written.
     */
    private int pageCount;

    /**
     * True from onPageStart until writePage finishes the page; onReportFinish checks it to handle
     * a page that was started last.
     */
    private boolean pageStarted = true;

    CellBase[][] crossTabGrid;

    /**
     * Link for the next cross tab, set by drawHyperlinkArea or setHyperlink, with blank values
     * turned into null. drawCrossTab wraps its table in it and then clears it.
     */
    private String pendingHyperlink;

    /**
     * Counts the pages written by writePage. writeImageTag checks it for 0 to choose the image
     * path prefix, for subreport images as well.
     */
    private int pageNumber; // current page

    /**
     * pageBuffers size at band start; onPartRender truncates the image buffers back to it.
     */
    private int savedBufferCount;

    /**
     * One reusable save point, filled before each subreport runs and restored by onSubreportError.
     */
    private SavePoint savePoint;

    /**
     * Navigation labels, English by default; loadMessages replaces them with localized texts of
     * the same form.
     */
    private byte[] navNextLabel = LINK_NEXT_PAGE;

    private byte[] navLastLabel = LINK_LAST_PAGE;

    private byte[] navPrevLabel = LINK_PREV_PAGE;

    private byte[] navFirstLabel = LINK_FIRST_PAGE;

    private byte[] pageLabelBytes = PAGE_LABEL_START;

    /**
     * Base name of the generated files. When it is empty, onRenderStart replaces it with a query
     * string, so links and image sources become request URLs.
     */
    private String fileName;

    /** right edge of the table */
    private int tableRightEdge = -1;

    /**
     * Html start, head and body-open bytes, built on the first written page and reused at the
     * start of every page file.
     */
    private BinaryWriter headerBuffer = null;

    /**
     * Pixel x, y, width and height of the field being written, set by drawFieldCell;
     * writeLayoutElement uses them to fit inline images into the field.
     */
    private int[] imageBounds = new int[4];

    /**
     * Start and end of each detail column band: pixel positions after initColumnBands, then column
     * indexes once remapBands has run for the page.
     */
    private int[] columnStarts;

    private int[] columnEnds;

    /**
     * Set by registerBands once the band bounds are column positions. While it is set,
     * initColumnBands returns early, and remapBands converts only when it is set.
     */
    private boolean columnBandsReady = false;

    private int columnBandCount;

    /** size of the table border */
    private int tableBorder = 1;

    /**
     * Cross tab border color and visibility; writeCrossTabHeader writes tableBorderColor only when
     * tableBorder and tableBordersVisible are both non-zero.
     */
    private int tableBorderColor = 0;

    private int tableBordersVisible = 1;

    private int defaultRowHeight = 300;

    /**
     * Cross tab being laid out, set in layoutCrossTab; writeCrossTabCell reads its description
     * section.
     */
    private CrossTab currentCrossTab;

    /**
     * True while no paragraph has been opened for the current element; decides whether a closing
     * </p> is written after the element's content.
     */
    private boolean noParagraph = true;

    /**
     * Leading text of the current paragraph, taken from LayoutParagraph; it is written once in its
     * own style and then marked as done.
     */
    private boolean hasLeadingText = false;

    private String leadingText = "";

    /**
     * Style of the open span. writeTextStyle opens a new span only when the style differs or no
     * span is open, and opening a paragraph resets it to null.
     */
    private transient FontStyleKey currentTextStyle = null;

    /**
     * Paragraph flags from LayoutParagraph. With hasSpecialStyle, each visible text chunk closes
     * its span. With forcesNewParagraph, the span marker is cleared and a new paragraph can open
     * even when leading text is present.
     */
    private transient boolean hasSpecialStyle = false;

    private transient boolean forcesNewParagraph = false;

    /**
     * Decoration of the open span, set by writeTextStyle and reset when a paragraph or span is
     * closed; writeFontText reuses the current values for cross tab text.
     */
    private transient boolean underline = false;

    transient boolean strikethrough = false;

    transient boolean bold = false;

    transient boolean italic = false;

    /**
     * Whether a span is open in the current buffer. layoutText and layoutFieldElement clear it so
     * the first text chunk opens a fresh span, and span-closing tags are written only while it is
     * set.
     */
    boolean spanOpen = true;

    /**
     * Set after list tags are written; a line-break paragraph that follows is then skipped, and
     * text or a bullet clears it again.
     */
    private boolean afterListItem = false;

    private int numRows; // number of rows in cellRows

    private int columnCount; // number of the columns in the columnPositions

    private int cellColumnCount; // number of the columns considering the colspan and rowspan

    /**
     * Used by createSubRenderer, which fills in the shared collections after construction.
     */
    private HtmlFormatContext( ReportRenderer parent )
    {
        super( parent );
        setPaginationTriggered( true );
    }

    /**
     * Constructor
     * 
     * @param engine {@link Engine}
     * @param fileName name of the file
     */
    public HtmlFormatContext( Engine engine, String fileName )
    {
        setPaginationTriggered( true );
        setEngine( engine );
        cellRows = new ObjectList();
        this.fileName = fileName;

        // Every per-section array starts with room for 100 sections; resetPositions marks all
        // entries as unset with -1.
        minColumnBySection = new int[capacity];
        maxColumnBySection = new int[capacity];
        firstRowBySection = new int[capacity];
        lastRowBySection = new int[capacity];
        subreportStartRows = new int[capacity];
        subreportParentRows = new int[capacity];
        subreportRights = new int[capacity];
        subreportLefts = new int[capacity];
        subreportBottoms = new int[capacity];
        subreportTops = new int[capacity];
        usedTableIds = new ObjectList();

        // createSubRenderer shares these two lists with subreport renderers, so page and image ids
        // stay in one sequence.
        pageStartIds = new IntList();
        imageRefs = new IntList();

        resetPositions();
    }

    /**
     * Loads the localized navigation labels.
     */
    private void loadMessages()
    {
        try
        {
            // Each label begins with the closing quote and '>' of the href, like the English
            // defaults. If a lookup fails, the labels not yet replaced keep their English values
            // and a warning is logged.
            navNextLabel = ( "\">" + LocalizedMessages.getMsg( bundle, "NextPage" ) + "</a>" ).getBytes( "UTF8" );
            navLastLabel = ( "\">" + LocalizedMessages.getMsg( bundle, "LastPage" ) + "</a>" ).getBytes( "UTF8" );
            navPrevLabel = ( "\">" + LocalizedMessages.getMsg( bundle, "PreviousPage" ) + "</a>" ).getBytes( "UTF8" );
            navFirstLabel = ( "\">" + LocalizedMessages.getMsg( bundle, "FirstPage" ) + "</a>" ).getBytes( "UTF8" );
            // Unlike PAGE_LABEL_START, the localized label ends with ':' and has no space before
            // the number that buildNavigation appends.
            pageLabelBytes = ( "<tr><td width=\"100%\"> " + LocalizedMessages.getMsg( bundle, "Page" ) + ":" )
                .getBytes( "UTF8" );
        }
        catch( Throwable e )
        {
            BaseUtils.warning( e.getMessage() );
        }
    }

    /**
     * @return renderer
     */
    @Override
    public ReportRenderer createSubRenderer()
    {
        // The subreport renderer shares these structures by reference, so images, page buffers and
        // section data written during a subreport end up in the parent's output. Counters and
        // column positions are handed over later, in afterSaveTransactionSubreport and
        // onRenderStart.
        HtmlFormatContext context = new HtmlFormatContext( this );
        context.objectCache = this.objectCache;
        context.linkMap = linkMap;
        context.imageBytesByHash = imageBytesByHash;
        context.imageIds = imageIds;
        context.fileNameBytes = fileNameBytes;

        context.minColumnBySection = minColumnBySection;
        context.maxColumnBySection = maxColumnBySection;
        context.firstRowBySection = firstRowBySection;
        context.lastRowBySection = lastRowBySection;
        context.subreportStartRows = subreportStartRows;
        context.subreportParentRows = subreportParentRows;
        context.subreportRights = subreportRights;
        context.subreportLefts = subreportLefts;
        context.subreportBottoms = subreportBottoms;
        context.subreportTops = subreportTops;
        context.usedTableIds = usedTableIds;
        context.pageBuffers = pageBuffers;
        context.imageRefs = imageRefs;
        context.pageStartIds = pageStartIds;
        context.fileName = fileName;
        return context;
    }

    /**
     * resetPositions
     */
    private void resetPositions()
    {
        // -1 marks an entry as unset; buildTable detects a section's first grid cell by finding -1
        // in minColumnBySection.
        for( int i = 0; i < capacity; i++ )
        {
            minColumnBySection[i] = -1;
            maxColumnBySection[i] = -1;
            firstRowBySection[i] = -1;
            lastRowBySection[i] = -1;
            subreportStartRows[i] = -1;
            subreportParentRows[i] = -1;
            subreportRights[i] = -1;
            subreportLefts[i] = -1;
            subreportBottoms[i] = -1;
            subreportTops[i] = -1;
        }
    }

    /**
     * writeImage
     * 
     * @param image image
     * @param cacheImage If true, images are cached.
     * @return image file name
     */
    private byte[] writeImage( Image image, boolean cacheImage )
    {
        byte[] result = null;
        int hashCode = 0;
        // Only cached images are looked up by hashCode, so an uncached image always gets a new
        // file, even when an identical one was written before.
        if( cacheImage )
        {
            hashCode = image.hashCode();
            result = (byte[])imageBytesByHash.get( hashCode );
        }
        if( result != null )
        {
            return result;
        }

        // The name is the file name bytes, a number and '.png'. The counter is pre-incremented for
        // imageRefs, and the number written is the new value minus one: with file name 'rep' and
        // counter 7, imageRefs gets 8 and the name is 'rep7.png'.
        BinaryWriter bw = new BinaryWriter();
        bw.write( fileNameBytes );
        imageRefs.addElement( ++imageCounter );
        bw.writeNumber( imageCounter - 1 );
        bw.write( PNG_EXTENSION );

        byte[] name = bw.toByteArray();

        try
        {
            bw.close();
        }
        catch( Throwable e )
        {
            // nothing to do
        }

        // The encoded bytes wait in pageBuffers with the name until writePage writes them after
        // the page's table.
        byte[] imageBytes = PngEncoder.encodePng( image );

        if( cacheImage )
        {
            // The cache stores the same name array that goes into pageBuffers. dropImageCache
            // finds entries by comparing these arrays by identity, so a copy here would leave
            // entries it cannot find.
            imageBytesByHash.put( hashCode, name );
        }

        addPageBytes( name, imageBytes );
        return name;
    }

    /**
     * pageFileName
     * 
     * @param pageNo page number
     * @return page file name
     */
    private BinaryWriter pageFileName( int pageNo )
    {
        // Page 0 has no number in its name: with file name 'rep', page 0 gives 'rep.htm' and page
        // 2 gives 'rep2.htm'. Negative numbers give null.
        if( pageNo < 0 )
        {
            return null;
        }
        BinaryWriter result = new BinaryWriter();
        result.write( fileNameBytes );
        if( pageNo > 0 )
        {
            result.writeNumber( pageNo );
        }
        result.write( HTM_EXTENSION );
        return result;
    }

    /**
     * writePageLink
     * 
     * @param linkTo link to page number
     * @param bw {@link BinaryWriter} to write into
     * @param pageType navigation type
     * @param currPageNo current page number
     */
    private void writePageLink( int linkTo, BinaryWriter bw, int pageType, int currPageNo )
    {
        // Writes only the href target; the caller writes LINK_START before it and the label after
        // it. linkTo is a page file number (page start id minus one), matching pageFileName(i - 1)
        // in onReportFinish. A negative value writes nothing.
        if( linkTo < 0 )
        {
            return;
        }
        // With relative paths, a link to page 0 goes up one level, and next or last links from
        // page 0 go down into the directory named after the file. With file name 'rep', page 0's
        // next link to number 3 is 'rep/rep3.htm', and any link to 0 is '../rep.htm'.
        if( linkTo == 0 && useRelativePaths )
        {
            bw.write( BaseUtils.getBytes( "../" ) );
        }
        else
        {
            switch( pageType )
            {
                case NAVIGATION_TYPE_PREVIOUS :
                    if( currPageNo == 1 && useRelativePaths )
                    {
                        bw.write( BaseUtils.getBytes( "../" ) );
                    }
                    break;
                case NAVIGATION_TYPE_NEXT :
                case NAVIGATION_TYPE_LAST :
                    if( currPageNo == 0 && useRelativePaths )
                    {
                        bw.write( fileNameBytes );
                        bw.write( '/' );
                    }
                    break;
                default :
                    break;
            }
        }

        bw.write( fileNameBytes );

        if( linkTo > 0 )
        {
            bw.writeNumber( linkTo );
        }
        bw.write( HTM_EXTENSION );
    }

    /**
     * buildNavigation
     *
     * @param pageNo page number
     * @param first first page
     * @return {@link BinaryWriter}
     */
    private BinaryWriter buildNavigation( int pageNo, boolean first )
    {
        // pagesCount is the index of the last page. On page 0 the first and previous cells stay
        // empty, and on the last page the next and last cells stay empty, so the bar always has
        // the same four cells.
        BinaryWriter bw = new BinaryWriter();
        bw.write( NAV_DIV_START );
        bw.write( NAV_TABLE_START );
        int pagesCount = pageCount - 1;
        if( first )
        {
            // With first set, a blank cell replaces the page label.
            bw.write( BaseUtils.getBytes( "<tr><td width=\"100%\">&nbsp;" ) );
        }
        else
        {
            bw.write( pageLabelBytes );
            // Numbers are shown one-based: page index 0 of 3 pages prints '1/3'.
            bw.writeNumber( pageNo + 1 );
            bw.write( '/' );
            bw.writeNumber( pagesCount + 1 );
        }
        // In AllPagesTogether mode only the label row is written, without links.
        if( layoutMode == AllPagesTogether )
        {
            bw.write( NAV_TABLE_END );
            return bw;
        }

        bw.write( CELL_END );
        bw.write( CELL_NOWRAP_START );
        if( pageNo != 0 )
        {
            bw.write( LINK_START );
            writePageLink( pageStartIds.elementAt( 0 ) - 1, bw, NAVIGATION_TYPE_FIRST, pageNo );
            bw.write( navFirstLabel );
        }
        bw.write( CELL_NOWRAP_NEXT );
        if( pageNo != 0 )
        {
            bw.write( LINK_START );
            writePageLink( pageStartIds.elementAt( pageNo - 1 ) - 1, bw, NAVIGATION_TYPE_PREVIOUS, pageNo );
            bw.write( navPrevLabel );
            bw.write( BaseUtils.getBytes( "&nbsp;" ) );
        }
        bw.write( CELL_NOWRAP_NEXT2 );
        if( pageNo < pagesCount )
        {
            bw.write( BaseUtils.getBytes( "&nbsp;" ) );
            bw.write( LINK_START );
            writePageLink( pageStartIds.elementAt( pageNo + 1 ) - 1, bw, NAVIGATION_TYPE_NEXT, pageNo );
            bw.write( navNextLabel );
        }

        bw.write( CELL_NOWRAP_NEXT );

        if( pageNo < pagesCount )
        {
            bw.write( LINK_START );
            writePageLink( pageStartIds.elementAt( pagesCount ) - 1, bw, NAVIGATION_TYPE_LAST, pageNo );
            bw.write( navLastLabel );
        }
        bw.write( NAV_TABLE_END );
        bw.write( BaseUtils.getBytes( "</div>" ) );
        return bw;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writePage( boolean disposing ) throws ReportException
    {
        // A subreport renderer writes an empty page buffer at its current y. Its cells already sit
        // in the parent's rows, which the parent writes as its table.
        if( id != 0 )
        {
            // subreport page
            writePageData( new BinaryWriter(), currentY );
            return;
        }
        BinaryWriter bw = new BinaryWriter();
        // The header is built once, on the first page written, and onReportFinish reuses it for
        // every page file.
        if( headerBuffer == null )
        {
            headerBuffer = new BinaryWriter();
            headerBuffer.write( HTML_START );
            writeHeader( headerBuffer );
            writeBodyOpen( headerBuffer );
        }
        // Order matters: remapBands turns band bounds into the column indexes that buildTable's
        // fillCellValues reads, and writeTable needs the grid and row heights that buildTable
        // computes.
        remapBands();
        buildTable();
        writeTable( bw ); // write html table to bw
        // The table goes in as an ordinary page buffer. Each image then follows as its own entry,
        // framed as name length, name, data length and data.
        writePageBuffer( bw, false );

        for( int i = 0; i < pageBuffers.size(); i++ )
        {
            byte[][] buffers = (byte[][])pageBuffers.elementAt( i );

            bw.setLength( 0 );
            byte[] name = buffers[0];
            byte[] data = buffers[1];
            bw.writeLength( name.length );
            bw.write( name );
            bw.writeLength( data.length );
            bw.write( data );

            writePageBuffer( bw, true );
            buffers = null;
        }
        // Clearing the list keeps these images from being written again with the next page.
        pageBuffers.clear();
        bw.setLength( 0 );
        pageStarted = false;
        pageNumber++;
    }

    @Override
    protected void onPageStart()
    {
        // Subreport renderers keep the parent's column bounds, so only the main renderer resets
        // them per page.
        if( id > 0 )
        {
            return;
        }
        if( columnPositions == null )
        {
            columnPositions = new ColumnBounds();
        }
        else
        {
            columnPositions.setSize( 0 );
        }
        // Every page starts with two column bounds: 0 and the printable width in pixels. With
        // paper width 12240 and margins of 1440 on each side, that is 9360 / 15 = 624.
        columnPositions.addValue( 0 );
        columnPositions
            .addValue( ( getReportProperties().getPaperWidth() - getReportProperties().getMarginLeft() - getReportProperties()
                .getMarginRight() ) / 15 );
        registerBands();
        cellRows.setSize( 0 );
        pageCount++;
        // The page takes the next counter value; onReportFinish later finds page entries by
        // looking up stored ids in this list.
        pageStartIds.addElement( ++imageCounter );
        pageStarted = true;
    }

    /**
     * writeHeader
     * 
     * @param bw {@link BinaryWriter}
     */
    private void writeHeader( BinaryWriter bw )
    {
        bw.write( HEAD_START );
        bw.write( NAV_STYLE );

        // The title is written only when it is set and non-empty, escaped for HTML.
        if( getSummaryInfo().getReportTitle() != null && getSummaryInfo().getReportTitle().length() > 0 )
        {
            bw.write( TITLE_START );
            bw.write( BaseUtils.getBytes( escapeHtml( getSummaryInfo().getReportTitle() ) ) );
            bw.write( TITLE_END );
        }
        bw.write( META_CONTENT_TYPE );

        // meta element to periodically refresh the html page
        // activated by the 'autorefresh' parameter in the request
        try
        {
            Properties userProps = getEngine().getUserProperties();
            if( userProps != null )
            {
                // 'autorefresh' is given in milliseconds and written as whole seconds: '5500'
                // gives 5 and '500' gives 0. Non-numeric values are logged and produce no tag, and
                // zero or negative values are ignored too.
                String s1 = (String)userProps.get( "autorefresh" );
                if( s1 != null )
                {
                    int milliSeconds = -1;
                    try
                    {
                        milliSeconds = Integer.parseInt( s1 );
                    }
                    catch( NumberFormatException nfe )
                    {
                        BaseUtils.printStackTrace( nfe );
                        BaseUtils.error( "ignoring autorefresh setting '" + s1 + "'..." );
                    }

                    if( milliSeconds > 0 )
                    {
                        // autorefresh parameter in milliseconds is converted to seconds
                        bw.write( META_REFRESH );
                        bw.write( BaseUtils.getBytes( String.valueOf( milliSeconds / 1000 ) ) );
                        bw.write( META_REFRESH_END );
                    }
                }
            }
        }
        catch( ReportException e )
        {
            BaseUtils.printStackTrace( e );
        }

        // Author and creator values are escaped because they go into attribute values; the
        // creation date uses Date.toString.
        String author = getSummaryInfo().getAuthor();
        if( author != null && author.length() != 0 )
        {
            bw.write( BaseUtils.getBytes( "\n<meta name=\"autor\" content=\"" + escapeHtml( author ) + "\">" ) );
        }
        if( creator != null && creator.length() != 0 )
        {
            bw.write( BaseUtils.getBytes( "\n<meta name=\"creator\" content=\"" + escapeHtml( creator ) + "\">" ) );
        }
        Date creationDate = getSummaryInfo().getCreated();
        if( creationDate != null )
        {
            bw.write( BaseUtils.getBytes( "\n<meta name=\"creation date\" content=\"" + creationDate.toString()
                + "\">" ) );
        }
        bw.write( HEAD_END );
    }

    /**
     * writeBodyOpen
     * 
     * @param bw {@link BinaryWriter}
     */
    private void writeBodyOpen( BinaryWriter bw )
    {
        bw.write( BODY_START );
        bw.write( BaseUtils.getBytes( "leftmargin=\"" ) );
        // The left margin is written in pixels, report units divided by 15.
        bw.writeNumber( getReportProperties().getMarginLeft() / 15 );
        bw.write( BaseUtils.getBytes( "\" " ) );
        // buildWatermark builds the watermark PNG once, and it is referenced as the body
        // background; its name is wrapped in double quotes (byte 34).
        if( watermarkEnabled )
        {
            buildWatermark();
            bw.write( BACKGROUND_ATTR );
            bw.write( 34 );
            bw.write( watermarkBytes );
            bw.write( 34 );
        }
        bw.write( CENTER_START );
    }

    @Override
    protected void onRenderStart()
    {
        // Each renderer, including each subreport renderer, gets its own layout manager.
        layoutManager = LayoutManager.create( this, new LayoutVisitorBase( false, false ) );
        initColumnBands();

        // Subreport renderers take the parent's columns, rows and path mode and skip the file name
        // setup, so the cells they add become part of the parent's table.
        if( id > 0 )
        {
            columnPositions = ( (HtmlFormatContext)getParentRenderer() ).columnPositions;
            cellRows = ( (HtmlFormatContext)getParentRenderer() ).cellRows;
            useRelativePaths = ( (HtmlFormatContext)getParentRenderer() ).useRelativePaths;
            return;
        }
        cellRows = new ObjectList();
        topMargin = getReportProperties().getMarginTop();

        loadMessages();

        // Without a file name, relative paths are turned off and the name becomes a query string
        // '?init=htm&...&page=' built from the user properties, so page and image names append
        // their number after 'page='. If building it fails, the name is empty.
        if( fileName == null || fileName.trim().length() == 0 )
        {
            // no predefined file name
            useRelativePaths = false;
            try
            {
                Properties svrProps = getEngine().getUserProperties();
                if( svrProps != null )
                {
                    String initURL = ReportKeyFactory.getRelevantParamsNoSort( svrProps );
                    fileName = "?init=htm&" + initURL + "&page=";
                }
                else if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "html export: user properties not defined" );
                }
            }
            catch( Throwable e )
            {
                BaseUtils.printStackTrace( e );
                fileName = "";
            }
            if( fileName == null )
            {
                fileName = "";
            }
        }
        // convert into UTF8 byte array
        try
        {
            // Falls back to BaseUtils.getBytes if the UTF-8 conversion throws.
            fileNameBytes = fileName.getBytes( "UTF8" );
        }
        catch( Exception e )
        {
            fileNameBytes = BaseUtils.getBytes( fileName );
        }

        // apply the layout/navigation properties
        try
        {
            // Unknown layout or navigation values are only logged; an exception here keeps the
            // defaults and logs a warning with the stack trace.
            if( getEngine().getUserProperties() != null )
            {
                parseLayout( getEngine().getUserProperties().getProperty( "layout" ) );
                parseNavigation( getEngine().getUserProperties().getProperty( "navigation" ) );
            }
            else if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "user properties is not set" );
            }
        }
        catch( Throwable t )
        {
            BaseUtils.warning( "html layout not recognized:" );
            BaseUtils.printStackTrace( t );
        }
    }

    /**
     * addCell
     * 
     * @param cell {@link HtmlCell}
     */
    private void addCell( HtmlCell cell )
    {
        HtmlCell candidate = null;

        // The band color and section are stored now because buildTable fills row colors from them
        // after the band is done.
        cell.setSectionBgColor( currentRow );
        cell.setSection( currentSection );

        if( id > 0 )
        {
            cell.setParentSectionColor( parentRow );
        }

        // Both x edges are replaced by the values addPosition returns; the call also registers
        // them as column bounds.
        cell.setX( columnPositions.addPosition( cell.getX(), CELL_TOLERANCE ) );
        cell.setX2( columnPositions.addPosition( cell.getX2(), CELL_TOLERANCE ) );

        int index;
        // Finds the first row whose head starts no more than CELL_TOLERANCE below the cell's top
        // and that the cell may share, judged by row index, hidden state, or the cell ending above
        // that row. With rows at y 10 and 40 and tolerance 2, a cell at y 41 passes the row at 10
        // and is checked against the row at 40.
        for( index = 0; index < cellRows.size(); index++ )
        {
            candidate = (HtmlCell)cellRows.elementAt( index );
            if( cell.getY() <= candidate.getY() + CELL_TOLERANCE
                && ( cell.getRowIndex() >= candidate.getRowIndex() || cell.isHidden() || cell.getY2() < candidate.getY() + CELL_TOLERANCE ) )
            {
                break;
            }
        }
        // There are three outcomes. If no row is found, the cell is appended as a new last row. If
        // the cell starts clearly above the row, or has a different row index while neither cell
        // is hidden, it becomes a new row before it. Otherwise it joins the row and takes the
        // row's y, so the row stays aligned.
        if( index == cellRows.size() )
        {
            cellRows.addElement( cell );
        }
        else if( cell.getY() < candidate.getY() - CELL_TOLERANCE )
        {
            cellRows.insertElementAt( cell, index );
        }
        else if( cell.getRowIndex() != candidate.getRowIndex() && ! cell.isHidden() && ! candidate.isHidden() )
        {
            cellRows.insertElementAt( cell, index );
        }
        else
        {
            cell.setY( candidate.getY() );
            insertCell( cell, candidate, index );
        }

        // Page index 0 marks main report cells. Subreport cells carry their section index, which
        // buildTable uses to find each section's grid range.
        if( id == 0 )
        {
            cell.setPageIndex( 0 );
        }
        else
        {
            cell.setPageIndex( subreportIndex );
        }

        // cells records what was added since the band's save point, so unlinkCells can take it out
        // again; a subreport's cells are also recorded in the parent's list.
        cells.addElement( cell );
        if( id != 0 )
        {
            ( (HtmlFormatContext)getParentRenderer() ).cells.addElement( cell );
        }
    }

    /**
     * insertCell
     * 
     * @param cell {@link HtmlCell} to insert
     * @param candidate first cell of the row
     * @param index index of the row
     */
    private void insertCell( HtmlCell cell, HtmlCell candidate, int index )
    {
        // Row chains run in increasing x: getLeftCell leads to the next cell to the right, and
        // getTopCell back to the previous one. The loop stops at the first cell whose x is not
        // less than the new one's, so inserting x 30 into 10, 50 gives 10, 30, 50. A cell at or
        // left of the head becomes the new head.
        HtmlCell pCell = null;
        for( ; candidate != null && cell.getX() > candidate.getX(); candidate = candidate.getLeftCell() )
        {
            pCell = candidate;
        }
        if( pCell != null )
        {
            pCell.setLeftCell( cell );
            cell.setTopCell( pCell );
        }
        else
        {
            cellRows.setElementAt( cell, index );
            if( candidate != null )
            {
                candidate.setTopCell( cell );
            }
        }
        cell.setLeftCell( candidate );
    }

    @Override
    protected int layoutDatabasePicture( DatabasePicture picture ) throws ReportException
    {
        Object value = null;
        try
        {
            // A failed read is treated like a missing value: no blob image is made and the method
            // returns 0.
            value = getDataCursor().getValue( false, picture.dataField );
        }
        catch( ReportException e )
        {
            // ignore, handled as missing data
        }
        BlobImage blobImage = BlobImageFactory.createBlobImage( value );
        if( blobImage == null )
        {
            return 0;
        }
        // The image is requested at the element's pixel size; when decoding fails, an error image
        // with a localized message takes its place.
        Image image = blobImage.getImage( picture.getWidth() / 15, picture.getHeight() / 15 );
        picture.setBlobImage( blobImage );
        if( image == null )
        {
            String msg = LocalizedMessages.getMsg( "UnknownBlobData" );
            image = BlobImageFactory.createErrorImage( msg, picture.width / 15, picture.height / 15 );
            BaseUtils.error( msg );
        }
        writeImageTag( image, picture.x, picture.y, picture.width, picture.height, picture, picture.getToolTip( this ), null );
        return picture.y + picture.height;
    }

    @Override
    protected void drawElementBounded( int x1, int y1, int x2, int y2, Element element, boolean shading )
    {
        // Empty or inverted rectangles are skipped.
        if( x1 < x2 && y1 < y2 )
        {
            drawBackgroundCell( x1, y1, x2, y2, element, shading );
        }
    }

    /**
     * Adds a hidden cell that carries the background color of the element.
     */
    private void drawBackgroundCell( int x1, int y1, int x2, int y2, Element element, boolean shading )
    {
        // Only defined colors other than white become cells, white being the body background. The
        // cell is hidden: buildTable never puts it into a grid slot itself, but paints its color
        // into every slot its span covers.
        int color = toHtmlColor( BorderUtil.getBackColor( element ) );
        if( color != COLOR_NOT_DEFINED && color != 0xFFFFFF )
        {
            HtmlCell cell = new HtmlCell();
            cell.setIndex( elementCounter++ );
            cell.setHidden( true );
            cell.setCellColor( color );
            cell.setZOrder( 2048 );
            // Coordinates are shifted by the subreport offset, the current x and the top margin,
            // then divided by 15 to give pixels.
            int offsetX = subreportOffsetX + currentX;
            int offsetY = topMargin + subreportOffsetY;
            cell.setX( ( x1 + offsetX ) / 15 );
            cell.setY( ( y1 + offsetY ) / 15 );
            cell.setX2( ( x2 + offsetX ) / 15 );
            cell.setY2( ( y2 + offsetY ) / 15 );
            addCell( cell );
        }
    }

    @Override
    protected void drawHyperlinkArea( int x1, int y1, int x2, int y2, Element element, BinaryWriter bw )
    {
        // The link is only stored here; drawCrossTab writes it around the next cross tab and
        // clears it. Blank links become null.
        pendingHyperlink = element.getHyperlink( this );
        if( pendingHyperlink != null && pendingHyperlink.trim().length() == 0 )
        {
            pendingHyperlink = null;
        }
    }

    @Override
    public void setHyperlink( int x1, int y1, int x2, int y2, String hyperlink, String target )
    {
        this.pendingHyperlink = hyperlink;
        if( this.pendingHyperlink != null && this.pendingHyperlink.trim().length() == 0 )
        {
            this.pendingHyperlink = null;
        }
    }

    @Override
    protected int layoutFieldElement( FieldElement element, int left ) throws ReportException
    {
        // The field starts with no span open, so its first text chunk opens one.
        spanOpen = false;
        return drawFieldCell( element, null, left, currentBuffer );
    }

    /**
     * drawFieldCell
     * 
     * @param element {@link FieldElement}
     * @param cell {@link HtmlCell}
     * @param offsetX offsetX
     * @param bw {@link BinaryWriter}
     * @return new y position
     * @throws ReportException
     */
    private int drawFieldCell( FieldElement element, HtmlCell cell, int offsetX, BinaryWriter bw )
        throws ReportException
    {
        // Per-element writing state is reset before layout; later steps clear noParagraph once a
        // list or paragraph is opened.
        noParagraph = true;
        hasSpecialStyle = false;
        afterListItem = false;

        setCurrentElement( element );

        // On a normal pass outcome is null and a new cell is made. When outcome is set, as
        // onReportFinish does before writing a deferred value again, the cell registered for that
        // value is looked up, and the output goes to the passed buffer instead of a new cell
        // buffer.
        if( element.outcome == null )
        {
            if( cell == null )
            {
                cell = new HtmlCell();
            }
            cell.setIndex( elementCounter++ );
            int shadingColor = toHtmlColor( BorderUtil.getBackColor( element ) );
            toHtmlColor( BorderUtil.getBorderColor( element ) );
            cell.setBackgroundColor( shadingColor );
            cell.setCellColor( shadingColor );
            cell.setZOrder( 128 );
        }
        else
        {
            cell = lookupCell( element.outcome );
        }

        setCurrentCell( cell );

        BinaryWriter b = new BinaryWriter();
        // Open lists carried over on the element are written first into a separate buffer, which
        // is then copied to the front of the cell's buffer.
        writeListStart( element, b );
        // Returns the laid-out height in report units; 0 means nothing is written and no cell is
        // added.
        int height = layoutManager.layoutElement( element, offsetX, true );
        if( height > 0 )
        {
            if( element.outcome == null )
            {
                int xTMP = element.x + currentX + subreportOffsetX;
                int yTMP = element.y + currentY + topMargin + subreportOffsetY;
                cell.setX( xTMP / 15 );
                cell.setY( yTMP / 15 );
                // x2 comes from the element width and y2 from the laid-out height further down,
                // both in pixels.
                cell.setX2( cell.getX() + element.width / 15 );
                cell.setBuffer( new BinaryWriter() );
                b.writeTo( cell.getBuffer() );
                bw = cell.getBuffer();

                // Field bounds in pixels for inline images in writeLayoutElement. They are set
                // only on a normal pass, so a replay keeps the previous values.
                imageBounds[0] = element.x / 15;
                imageBounds[1] = element.y / 15;
                imageBounds[2] = element.width / 15;
                imageBounds[3] = height / 15;
            }

            setBuffer( bw );
            String rd = element.getHyperlink( this );
            if( rd != null && rd.length() > 0 )
            {
                bw.write( LINK_START );
                bw.write( BaseUtils.getBytes( escapeHtml( rd ) ) );
                bw.write( QUOTE_CLOSE_TAG );
            }

            // Overflow mode 3 writes the formatted value as encoded plain text in a fixed-size div
            // with overflow:auto, instead of the laid-out paragraphs. A value 1200 units wide and
            // 600 high gives a div of 80 by 40 pixels.
            if( element.getOverflowMode( this ) == 3 )
            {
                bw.write( DIV_WIDTH_START );
                bw.writeNumber( (int)( element.getWidth() * WIDTH_CORR ) / 15 );
                bw.write( DIV_HEIGHT_ATTR );
                bw.writeNumber( height / 15 );
                bw.write( DIV_OVERFLOW );

                String fieldValue = formatFieldValue( element );
                if( fieldValue != null )
                {
                    for( int i = 0; i < fieldValue.length(); i++ )
                    {
                        CharEncoder.encode( fieldValue.charAt( i ), bw );
                    }
                }
                bw.write( DIV_END );
            }
            else
            {
                layoutManager.writeElement( element );
                // The list state after this element is stored on it, so writeListStart can reopen
                // those lists when the element is written again.
                saveListState( element );
            }

            // </p> is written only when a paragraph or list was opened.
            if( ! noParagraph )
            {
                bw.write( PARA_END );
            }
            if( rd != null && rd.length() > 0 )
            {
                bw.write( LINK_END );
            }
            if( element.outcome == null )
            {
                // The cell's bottom is its top plus the laid-out height in pixels: y 100 with a
                // height of 450 units gives y2 130.
                cell.setY2( cell.getY() + height / 15 );
                addCell( cell );
            }
            // Returns the element's bottom in report units.
            return element.y + height;
        }
        saveListState( element );
        return 0;
    }

    /**
     * saveListState
     * 
     * @param element {@link Element}
     */
    private void saveListState( Element element )
    {
        // Copies the layout handler's start and end stacks onto the element; writeListStart reads
        // them back from there. Without a layout handler nothing is stored.
        LayoutHandler layoutHandler = layoutManager.elementLayout;
        if( layoutHandler != null )
        {
            element.setListStack( layoutHandler.getStartStack() );
            element.setBulletValueStack( layoutHandler.getEndStack() );
        }
    }

    /**
     * writeListStart
     * 
     * @param elem {@link Element}
     * @param bw {@link BinaryWriter}
     */
    private void writeListStart( Element elem, BinaryWriter bw )
    {
        // Reopens one list tag per entry of the stored list stack and marks a paragraph as open,
        // so a closing </p> follows the content. The handler then gets the stored stacks back
        // through pushState and popState.
        IntStack stack = elem.getListStack();
        IntStack bullet = elem.getBulletValueStack();

        if( stack != null && stack.size() > 0 )
        {
            noParagraph = false;
            for( int i = 0; i < stack.size(); i++ )
            {
                writeListOpen( stack.elementAt( i ), bw );
                afterListItem = true;
            }
        }

        LayoutHandler lh = ( (FieldElement)elem ).getLayoutHandler();
        if( lh != null )
        {
            lh.pushState( stack );
            lh.popState( bullet );
        }
    }

    @Override
    protected void drawElementSegmentLine( int x1, int y1, int x2, int y2, Line line, boolean shading )
    {
        // Only horizontal segments produce output: the ends must lie within CELL_TOLERANCE report
        // units of each other vertically. Fully transparent lines and lines with border style 0
        // are skipped as well.
        if( Math.abs( y1 - y2 ) > CELL_TOLERANCE )
        {
            return;
        }

        int color = BorderUtil.getBorderColor( line );
        if( ColorUtil.getAlpha( color ) == 0 )
        {
            return;
        }
        if( BorderUtil.getBorderStyle( line ) == 0 )
        {
            return;
        }
        // The line is moved up by delta = (2 + 1) * 15 = 45 units, three pixels, before
        // conversion.
        int delta = ( CELL_TOLERANCE + 1 ) * 15;
        int width = line.getLineWidth( this );
        int offsetX = subreportOffsetX + currentX;
        int offsetY = topMargin - delta + subreportOffsetY;

        writeLineTag( x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY, toHtmlColor( color ), width / 15 );
    }

    /**
     * writeLineTag
     * 
     * @param x x position
     * @param y y position
     * @param x2 x2 position
     * @param y2 y2 position
     * @param shadingColor shading color
     * @param size size
     * @return height used by the line
     */
    private int writeLineTag( int x, int y, int x2, int y2, int shadingColor, int size )
    {
        // The line becomes its own cell holding an <hr> tag with color and size attributes; the
        // size is the line width in pixels.
        HtmlCell cell = new HtmlCell();
        cell.setIndex( elementCounter++ );
        cell.setX( x / 15 );
        cell.setY( y / 15 );
        cell.setX2( x2 / 15 );
        cell.setY2( y2 / 15 );
        cell.setRowIndex( 2 );
        cell.setValue( "LINE" );

        cell.setBuffer( new BinaryWriter() );

        cell.getBuffer().write( HR_START );
        cell.getBuffer().write( COLOR_ATTR );
        writeColor( shadingColor, cell.getBuffer(), false );
        cell.getBuffer().write( SIZE_ATTR );

        cell.getBuffer().writeNumber( size );
        cell.getBuffer().write( 34 );
        cell.getBuffer().write( TAG_END_NEWLINE );
        cell.setZOrder( 256 );

        addCell( cell );
        return 30;
    }

    @Override
    protected int layoutPicture( Picture picture )
    {
        // Returns the picture's bottom in report units, whether or not an image was written.
        writeImageTag( picture.getImage( this ), picture.x, picture.y, picture.width, picture.height, picture, picture.getToolTip( this ), null );
        return picture.y + picture.height;
    }

    /**
     * @param elem chart element
     * @return new y position
     */
    @Override
    protected int layoutGenericElement( Element elem )
    {
        // Charts are drawn into an image of the element's pixel size. When drawing fails nothing
        // is written, but the bottom is still returned.
        Image i = renderChart( elem );
        if( i != null )
        {
            writeImageTag( i, elem.x, elem.y, elem.width, elem.height, null, elem.getToolTip( this ), null );
        }
        return elem.y + elem.height;
    }

    /**
     * @param element chart element
     * @return image from an chart
     */
    private Image renderChart( Element element )
    {
        try
        {
            // Errors are recorded as the engine's error message and logged; null tells the caller
            // to skip the image.
            Image i = createImage( element.getWidth() / 15, element.getHeight() / 15 );
            Graphics g = i.getGraphics();
            ( (Chart2)element ).draw( (Graphics2D)g );
            return i;
        }
        catch( Throwable t )
        {
            getEngine().setErrorMsg( t.getMessage() );
            BaseUtils.printStackTrace( t );
            return null;
        }
    }

    @Override
    protected void drawBean( JavaBean element )
    {
        // The bean is painted into a fresh image with black as the starting color, then written
        // like a picture but without a picture element, so the image is not cached.
        element.setPaintToImage( false );
        Image i = ImageRenderer.createImage( element.getWidth() / 15, element.getHeight() / 15 );
        Graphics2D g = (Graphics2D)i.getGraphics();
        g.setColor( Color.BLACK );
        element.draw( g );

        writeImageTag( i, element.getX(), element.getY(), element.getWidth(), element.getHeight(), null,
            element.getToolTip( this ), null );
    }

    /**
     * writeImageTag
     * 
     * @param image image to write tag for
     * @param left left position
     * @param top top position
     * @param width width
     * @param height height
     * @param pictureElement picture element or null
     * @param writeHint tooltip text
     * @param bw target {@link BinaryWriter}, if null a new cell is created
     * @return new top position
     */
    private int writeImageTag( Image image, int left, int top, int width, int height, AbstractPictureElement pictureElement,
        String writeHint, BinaryWriter bw )
    {
        if( image == null )
        {
            BaseUtils.error( "HTM export: null image" );
            return width;
        }
        HtmlCell cell = null;
        // Without a target buffer, the image gets its own cell, and width and height are converted
        // to pixels. With a buffer, as for cross tab cells, the tag is written inline and no cell
        // is made.
        if( bw == null )
        {
            int xTMP = left + ( currentX + subreportOffsetX );
            int yTMP = top + ( currentY + topMargin + subreportOffsetY );
            cell = new HtmlCell();
            cell.setX( xTMP / 15 );
            cell.setY( yTMP / 15 );
            cell.setIndex( elementCounter++ );
            cell.setZOrder( 128 );
            width /= 15;
            height /= 15;
        }

        boolean writingPicture = true;
        Rectangle elementBounds = null;
        Rectangle usedBounds = null;
        if( pictureElement != null )
        {
            if( bw == null )
            {
                cell.setBackgroundColor( toHtmlColor( BorderUtil.getBackColor( pictureElement ) ) );
            }

            // For picture elements the image is rotated, its used bounds are clamped inside the
            // element bounds, and it is clipped to them. Used bounds 100,100,500,500 against
            // element bounds 120,80,400,600 give 120,100,400,500.
            Image rotated = ImageUtil.applyRotation( image, pictureElement );
            elementBounds = new Rectangle( pictureElement.x, pictureElement.y, pictureElement.width,
                pictureElement.height );
            usedBounds = computePictureBounds( pictureElement, rotated, elementBounds );
            usedBounds.setBounds( Math.max( usedBounds.x, elementBounds.x ), Math.max( usedBounds.y, elementBounds.y ),
                Math.min( usedBounds.width, elementBounds.width ), Math.min( usedBounds.height, elementBounds.height ) );
            image = clipImage( rotated, elementBounds, usedBounds );
            // Elements under 15 units (one pixel) in either direction write no image; the cell
            // gets an empty buffer instead.
            if( image != null && elementBounds.width >= 15 && elementBounds.height >= 15 )
            {
                // Except for scaling options 0 and 6, the image is scaled to the element size in
                // pixels divided by the rendering factors, using the element's alignment.
                if( pictureElement.getScalingOption() != 0 && pictureElement.getScalingOption() != 6 )
                {
                    image = ImageUtil.scale( image,
                        (int)Math.round( elementBounds.width / pictureElement.getWidthRenderingFactor() / 15.0 ),
                        (int)Math.round( elementBounds.height / pictureElement.getHeightRenderingFactor() / 15.0 ),
                        ScalingAttributes.getAlignment( pictureElement ), AlignAttributes.getVerticalAlignment( pictureElement ) );
                }
                if( image == null )
                {
                    // Empty image
                    return elementBounds.y + elementBounds.height;
                }
                if( bw == null )
                {
                    cell.setHorizontalAlign( ScalingAttributes.getAlignment( pictureElement ) );
                    cell.setVerticalAlign( AlignAttributes.getVerticalAlignment( pictureElement ) );
                }
            }
            else
            {
                writingPicture = false;
                if( bw == null )
                {
                    cell.setBuffer( new BinaryWriter() );
                }
            }
        }
        if( writingPicture )
        {
            // Only picture elements use the image cache; charts, beans and inline images always
            // get new files.
            byte[] pngName = writeImage( image, pictureElement != null );

            BinaryWriter target = bw != null ? bw : new BinaryWriter();
            boolean link = writeAnchorIfAny( target, pictureElement );
            target.write( IMG_START );
            // Subreport renderers use the parent's page number and layout mode, since their images
            // land in the parent's page.
            int pageNum = id == 0 ? pageNumber : ( (HtmlFormatContext)getParentRenderer() ).pageNumber;
            int pageLayout = id == 0 ? layoutMode : ( (HtmlFormatContext)getParentRenderer() ).layoutMode;
            // With relative paths, page 0 and the joined file prefix image names with the file
            // name and '/', as writePageLink does for links from page 0.
            if( useRelativePaths && ( pageNum == 0 || pageLayout == AllPagesTogether ) )
            {
                target.write( fileNameBytes );
                target.write( '/' );
            }
            target.write( pngName );
            target.write( 34 ); // "
            target.write( IMG_WIDTH_ATTR );
            // Picture elements use the used bounds in pixels; other images use the pixel size
            // computed above or the passed size.
            if( usedBounds != null )
            {
                target.writeNumber( usedBounds.width / 15 );
            }
            else
            {
                target.writeNumber( width );
            }
            target.write( IMG_HEIGHT_ATTR );
            if( usedBounds != null )
            {
                target.writeNumber( usedBounds.height / 15 );
            }
            else
            {
                target.writeNumber( height );
            }
            target.write( 34 ); // "
            // A linked image gets border 0, and the anchor is closed after the tag.
            if( link )
            {
                target.writeString( " border=\"0\"" );
            }
            if( writeHint != null )
            {
                target.write( ALT_ATTR );
                writeEscapedText2( target, writeHint );
                target.write( 34 ); // "
            }
            target.write( 62 ); // >
            if( link )
            {
                target.write( LINK_END );
            }
            if( bw == null )
            {
                cell.setBuffer( target );
            }
        }
        if( bw == null )
        {
            // The cell spans the pixel width and height of the image.
            cell.setX2( cell.getX() + width );
            cell.setY2( cell.getY() + height );
            addCell( cell );
        }
        if( elementBounds != null )
        {
            // Picture elements return their bottom in report units; other images return 0.
            return elementBounds.y + elementBounds.height;
        }
        return 0;
    }

    @Override
    protected void layoutRegionBlock( RenderBand band, int left, int top )
    {
    }

    @Override
    protected void renderBandEnd( RenderBand band, int firstY )
    {
    }

    /**
     * savePreviousFlags empties it, and unlinkCells removes these cells from their rows.
     */
    private ObjectList cells = new ObjectList(); // cells added since the last saved state

    /**
     * Grid of rows by columns built by buildTable; writeTable writes each slot and then clears it.
     */
    private HtmlCell[][] cellGrid;

    @Override
    protected void savePreviousFlags( RenderBand band, int firstY )
    {
        // Records the state at band start for onPartRender: the cell list is emptied, the page
        // buffer count, image counter and column bounds are kept, and the band color becomes the
        // color addCell stores.
        super.savePreviousFlags( band, firstY );
        cells.setSize( 0 );
        savedBufferCount = pageBuffers.size();
        savedPageMark = imageCounter;
        if( savedColumnPositions == null )
        {
            savedColumnPositions = new ColumnBounds();
        }
        else
        {
            savedColumnPositions.setSize( 0 );
        }
        columnPositions.copyTo( savedColumnPositions );
        this.currentRow = toHtmlColor( band.getBandColor( this ) );
        this.sectionOpen = false;
    }

    @Override
    protected void afterSaveTransactionSubreport( ReportRenderer renderer, Subreport band )
    {
        super.afterSaveTransactionSubreport( renderer, band );
        renderer.subreportOffsetX -= getReportProperties().getMarginLeft();

        // The save point is taken before the subreport runs, so onSubreportError can roll back
        // what it adds.
        savePoint();

        HtmlFormatContext pfrh = (HtmlFormatContext)renderer;

        // Counters are copied into the subreport renderer, so its cell indexes and image names
        // continue the parent's sequence.
        pfrh.fileNameBytes = this.fileNameBytes;
        pfrh.elementCounter = this.elementCounter;
        pfrh.imageCounter = this.imageCounter;

        // The subreport's left and right edges become column bounds of the shared table.
        columnPositions.addPosition( pfrh.subreportOffsetX / 15, CELL_TOLERANCE );
        columnPositions.addPosition( ( pfrh.subreportOffsetX + band.width ) / 15, CELL_TOLERANCE );

        pfrh.columnPositions = columnPositions;

        pfrh.subreportIndex = ++subreportCounter;

        // When the new index reaches capacity, every per-section array is doubled, the old entries
        // are copied and the new ones set to -1; index 100 with capacity 100 grows all arrays to
        // 200 entries.
        if( pfrh.subreportIndex >= capacity )
        {
            int[] minColumnBySectionTemp = new int[2 * capacity];
            int[] maxColumnBySectionTemp = new int[2 * capacity];
            int[] firstRowBySectionTemp = new int[2 * capacity];
            int[] lastRowBySectionTemp = new int[2 * capacity];
            int[] subreportStartRowsTemp = new int[2 * capacity];
            int[] subreportParentRowsTemp = new int[2 * capacity];
            int[] subreportRightsTemp = new int[2 * capacity];
            int[] subreportLeftsTemp = new int[2 * capacity];
            int[] subreportBottomsTemp = new int[2 * capacity];
            int[] subreportTopsTemp = new int[2 * capacity];
            System.arraycopy( minColumnBySection, 0, minColumnBySectionTemp, 0, capacity );
            System.arraycopy( maxColumnBySection, 0, maxColumnBySectionTemp, 0, capacity );
            System.arraycopy( firstRowBySection, 0, firstRowBySectionTemp, 0, capacity );
            System.arraycopy( lastRowBySection, 0, lastRowBySectionTemp, 0, capacity );
            System.arraycopy( subreportStartRows, 0, subreportStartRowsTemp, 0, capacity );
            System.arraycopy( subreportParentRows, 0, subreportParentRowsTemp, 0, capacity );
            System.arraycopy( subreportRights, 0, subreportRightsTemp, 0, capacity );
            System.arraycopy( subreportLefts, 0, subreportLeftsTemp, 0, capacity );
            System.arraycopy( subreportBottoms, 0, subreportBottomsTemp, 0, capacity );
            System.arraycopy( subreportTops, 0, subreportTopsTemp, 0, capacity );
            for( int i = capacity; i < 2 * capacity; i++ )
            {
                minColumnBySectionTemp[i] = -1;
                maxColumnBySectionTemp[i] = -1;
                firstRowBySectionTemp[i] = -1;
                lastRowBySectionTemp[i] = -1;
                subreportStartRowsTemp[i] = -1;
                subreportParentRowsTemp[i] = -1;
                subreportRightsTemp[i] = -1;
                subreportLeftsTemp[i] = -1;
                subreportBottomsTemp[i] = -1;
                subreportTopsTemp[i] = -1;
            }
            minColumnBySection = minColumnBySectionTemp;
            maxColumnBySection = maxColumnBySectionTemp;
            firstRowBySection = firstRowBySectionTemp;
            lastRowBySection = lastRowBySectionTemp;
            subreportStartRows = subreportStartRowsTemp;
            subreportParentRows = subreportParentRowsTemp;
            subreportRights = subreportRightsTemp;
            subreportLefts = subreportLeftsTemp;
            subreportBottoms = subreportBottomsTemp;
            subreportTops = subreportTopsTemp;
            capacity *= 2;
        }
        // The subreport's own background color is its start color; without one, the -1 from
        // toHtmlColor falls back to the parent band's color.
        pfrh.subreportStartRow = toHtmlColor( BorderUtil.getBackColor( band ) );
        pfrh.parentRow = currentRow;

        if( pfrh.subreportStartRow == -1 )
        {
            pfrh.subreportStartRow = currentRow;
        }

        // buildTable reads these entries through the subreport's index.
        subreportStartRows[pfrh.subreportIndex] = pfrh.subreportStartRow;
        subreportParentRows[pfrh.subreportIndex] = currentRow;
        subreportRights[pfrh.subreportIndex] = pfrh.subreportOffsetX + band.width;
        subreportLefts[pfrh.subreportIndex] = pfrh.subreportOffsetX;
        subreportBottoms[pfrh.subreportIndex] = pfrh.subreportOffsetY + band.height;
        subreportTops[pfrh.subreportIndex] = pfrh.subreportOffsetY;

        // Border lines are at least one pixel wide. A line is drawn only along the top edge, and
        // only when the border style is not 0.
        int width = band.getLineWidth( this ) / 15;
        if( width == 0 )
        {
            width = 1;
        }
        if( BorderUtil.getBorderStyle( band ) != 0 )
        {
            int xTMP = band.x + currentX + subreportOffsetX;
            int yTMP = band.y + currentY + topMargin + subreportOffsetY;
            int color = toHtmlColor( BorderUtil.getBorderColor( band ) );

            writeLineTag( xTMP, yTMP, xTMP + band.width, yTMP, color, width );
        }
    }

    @Override
    protected void drawSubreportPage( ReportRenderer parentRenderer, Subreport subreport, int top, boolean last, byte[] b )
        throws ReportException
    {
        // A failed subreport is replaced by an error text whose link points to the subreport's own
        // HTML URL.
        if( subreport.failed )
        {
            Text error = createSubreportText( subreport );
            error.hyperlink = buildSubreportUrl( "htm", subreport );
            layoutText( error, subreport.height );
            return;
        }
        HtmlFormatContext parent = (HtmlFormatContext)parentRenderer;
        // The subreport renderer takes over the parent's element and image counters, so numbering
        // continues.
        elementCounter = parent.elementCounter;

        int style = BorderUtil.getBorderStyle( subreport );
        int width = subreport.getLineWidth( this ) / 15;
        if( width == 0 )
        {
            width = 1;
        }
        if( style != 0 )
        {
            int yTMP = parent.subreportOffsetY + top;
            int xTMP = subreport.x + currentX + subreportOffsetX;
            int color = toHtmlColor( BorderUtil.getBorderColor( subreport ) );

            writeLineTag( xTMP, yTMP, xTMP + subreport.width, yTMP, color, width );
        }
        this.imageCounter = parent.imageCounter;

        // tableRightEdge only grows.
        if( parent.tableRightEdge > this.tableRightEdge )
        {
            this.tableRightEdge = parent.tableRightEdge;
        }
    }

    @Override
    protected void onPartRender( RenderBand band, boolean last ) throws ReportException
    {
        // Undoes what was added since savePreviousFlags: column bounds, the cells in the rows and,
        // in the main renderer, image buffers and the image counter. sectionOpen makes this run
        // once until the next save.
        if( sectionOpen )
        {
            return;
        }

        sectionOpen = true;

        if( savedColumnPositions != null )
        {
            columnPositions.setSize( 0 );
            savedColumnPositions.copyTo( columnPositions );
        }
        unlinkCells(); // restore row beginning
        if( id == 0 )
        {
            truncatePages( savedBufferCount, savedPageMark );
            imageCounter = savedPageMark;
        }

        // No band color applies until the next savePreviousFlags.
        currentRow = -1;
    }

    /**
     * Removes the cells added since the last saved state from the rows.
     */
    private void unlinkCells()
    {
        // linkCells first rebuilds the back links, so each cell can be spliced out using its
        // previous cell.
        if( id == 0 )
        {
            linkCells();
        }

        for( int i = 0; i < cells.size(); i++ )
        {
            HtmlCell cell = (HtmlCell)cells.elementAt( i );

            HtmlCell topCell = cell.getTopCell();
            HtmlCell leftCell = cell.getLeftCell();
            // A cell with a previous cell is skipped over in the chain. A row head is replaced by
            // the next cell, and a row with no other cell is removed.
            if( topCell != null )
            {
                topCell.setLeftCell( leftCell );
            }
            else
            {
                int rowIndex = cellRows.indexOf( cell );
                if( rowIndex == -1 )
                {
                    continue;
                }
                if( leftCell != null )
                {
                    cellRows.setElementAt( leftCell, rowIndex );
                }
                else
                {
                    cellRows.removeElementAt( rowIndex );
                }
            }
            if( leftCell != null )
            {
                leftCell.setTopCell( topCell );
            }
        }
    }

    /**
     * returns an index of the table column
     * 
     * @param x x coordinate
     * @param right (left, right)
     * @return index of the table column
     */
    private int findColumn( int x, boolean right )
    {
        // Returns the index of the first column bound not less than x, stepping back one for a
        // left edge, then caps it at cellColumnCount - 1. With bounds 0, 100, 200, x 150 gives 2
        // as a right edge and 1 as a left edge.
        int xCnt;
        for( xCnt = 0; xCnt < columnPositions.size() && x > columnPositions.elementAt( xCnt ); xCnt++ )
        {
        }
        if( ! right && xCnt > 0 )
        {
            xCnt--;
        }
        if( xCnt > cellColumnCount - 1 )
        {
            xCnt = cellColumnCount - 1;
        }
        return xCnt;
    }

    /**
     * returns an index of the table row
     * 
     * @param y y-coordinate
     * @param bottom (top, bottom)
     * @return index of the table row
     */
    private int findRow( int y, boolean bottom )
    {
        return findRowFrom( y, 0, bottom );
    }

    /**
     * @param y y-coordinate
     * @param start start row
     * @param bottom bottom cell
     * @return index of the table row starting from 'start'
     */
    private int findRowFrom( int y, int start, boolean bottom )
    {
        // The same search over the row heads' y values, starting at start: it returns the first
        // row not above y, or one less for a top edge, never less than start.
        int xCnt;
        for( xCnt = start; xCnt < cellRows.size() && y > ( (HtmlCell)cellRows.elementAt( xCnt ) ).getY(); xCnt++ )
        {
        }
        if( ! bottom && xCnt > start )
        {
            xCnt--;
        }
        return xCnt;
    }

    /**
     * Fill up cells
     */
    private void buildTable()
    {
        // Without column bounds, nothing is built and writeTable writes nothing.
        if( columnPositions == null )
        {
            BaseUtils.warning( "html export: no data found" );
            return;
        }

        if( rowHeights == null )
        {
            rowHeights = new ObjectList();
        }
        else
        {
            rowHeights.setSize( 0 );
        }

        columnCount = columnPositions.size();
        int initialColumnCount = columnPositions.size();
        numRows = cellRows.size();

        int cuEndX = 0;
        // First pass: each cell gets its grid range. getBorderTop serves as the first row and
        // getBorderRight as the last row; getBorderLeft is the first column and getBorderBottom
        // the last column. rowHeights gets each row's largest y2.
        for( int i = 0; i < numRows; i++ )
        {
            HtmlCell f = (HtmlCell)cellRows.elementAt( i );

            int maxY = 0;

            for( ; f != null; f = f.getLeftCell() )
            {
                f.setRowIndexValue( i );
                f.setBorderLeft( columnPositions.indexOf( f.getX() ) );

                // An edge not found exactly takes the column whose bound lies to its left. With
                // bounds 0, 100, 200, x 150 gets column 1, and an x past the last bound gets the
                // last index.
                if( f.getBorderLeft() == -1 )
                {
                    // the exact column index for the cell was not found
                    int xCnt;
                    for( xCnt = 0; xCnt < initialColumnCount && f.getX() > columnPositions.elementAt( xCnt ); xCnt++ )
                    {
                    }
                    if( xCnt == initialColumnCount )
                    {
                        f.setBorderLeft( xCnt - 1 );
                    }
                    else if( f.getX() == columnPositions.elementAt( xCnt ) )
                    {
                        f.setBorderLeft( xCnt );
                    }
                    else
                    {
                        f.setBorderLeft( xCnt <= 0 ? 0 : xCnt - 1 );
                    }
                }

                // cuEndX ends up as one past the largest left column index.
                if( cuEndX <= f.getBorderLeft() )
                {
                    cuEndX = f.getBorderLeft() + 1;
                }

                // The last row is the last row head starting above y2, but not before the cell's
                // own row; a y2 of 0 keeps the cell in one row.
                if( f.getY2() > 0 )
                {
                    f.setBorderRight( Math.max( findRowFrom( f.getY2(), f.getBorderTop(), false ), f.getBorderTop() ) );
                    if( f.getY2() > maxY )
                    {
                        maxY = f.getY2();
                    }
                }
                else
                {
                    f.setBorderRight( f.getBorderTop() );
                }
                // The last column is the index of x2 minus one, since x2 is the bound on the
                // right: with bounds 0, 100, 200 and x2 200 that is column 1. Otherwise the scan
                // finds the first bound not left of x2 and takes the column before it.
                int x2 = f.getX2();
                int endX = columnPositions.indexOf( f.getX2() );

                f.setBorderBottom( endX );
                if( endX != -1 )
                {
                    if( endX > 0 )
                    {
                        f.setBorderBottom( endX - 1 );
                    }
                }
                else
                {
                    int xCnt;
                    for( xCnt = f.getBorderLeft() + 1; xCnt < initialColumnCount && x2 > columnPositions.elementAt( xCnt ); xCnt++ )
                    {
                    }
                    f.setBorderBottom( xCnt - 1 );
                }
            }

            rowHeights.addElement( maxY );
        }
        // n bounds enclose n - 1 columns. When a cell starts at the last bound, one more column is
        // added so that it has a slot.
        cellColumnCount = initialColumnCount - 1;
        if( cellColumnCount == cuEndX - 1 )
        {
            cellColumnCount = cuEndX;
        }

        // Every slot starts as a placeholder with z-order 32768, above all cell z-orders, so any
        // colored hidden cell can paint it.
        cellGrid = new HtmlCell[numRows][cellColumnCount];
        for( int i = 0; i < numRows; i++ )
        {
            for( int j = 0; j < cellColumnCount; j++ )
            {
                cellGrid[i][j] = new HtmlCell();
                cellGrid[i][j].setZOrder( 32768 );
            }
        }

        // Visible cells take the slot at their top row and left column; a later cell in the same
        // slot replaces the earlier one.
        for( int i = 0; i < numRows; i++ )
        {
            for( HtmlCell f = (HtmlCell)cellRows.elementAt( i ); f != null; f = f.getLeftCell() )
            {
                if( ! f.isHidden() )
                {
                    cellGrid[f.getBorderTop()][f.getBorderLeft()] = f;
                }
            }
        }

        // fill cells with suppressed (hidden) fields
        for( int k = 0; k < HtmlCell.RANGES.length; k++ )
        {
            // Colors are painted range by range in RANGES order, skipping index 256. A colored
            // hidden cell paints every slot it spans that has no color, a higher z-order, or the
            // same z-order and a lower index.
            if( k == 256 )
            {
                continue;
            }
            for( int i = 0; i < numRows; i++ )
            {
                for( HtmlCell f = (HtmlCell)cellRows.elementAt( i ); f != null; f = f.getLeftCell() )
                {
                    if( ! HtmlCell.isRange( f.getZOrder() ) && BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "rang not found " + f.getZOrder() );
                    }

                    if( f.getZOrder() == HtmlCell.RANGES[k] && f.isHidden() && f.getCellColor() != COLOR_NOT_DEFINED )
                    {
                        for( int r = f.getBorderTop(); r <= f.getBorderRight(); r++ )
                        {
                            for( int c = f.getBorderLeft(); c <= f.getBorderBottom(); c++ )
                            {
                                // an existing cell with a more specific z-order or a newer index wins
                                if( cellGrid[r][c].getCellColor() == COLOR_NOT_DEFINED
                                    || cellGrid[r][c].getZOrder() > f.getZOrder()
                                    || cellGrid[r][c].getZOrder() == f.getZOrder() && cellGrid[r][c].getIndex() < f.getIndex() )
                                {
                                    cellGrid[r][c].setCellColor( f.getCellColor() );
                                    cellGrid[r][c].setZOrder( f.getZOrder() );
                                    cellGrid[r][c].setIndex( f.getIndex() );
                                }
                            }
                        }
                    }
                }
            }
        }

        // Spans of visible cells are shrunk so they do not cover other content. In the top row the
        // span stops before the first occupied column, and lower rows end above the first row with
        // an occupied slot. A cell over columns 2 to 5 with a field in column 4 of its top row
        // keeps columns 2 and 3.
        for( int i = 0; i < numRows; i++ )
        {
            for( HtmlCell f = (HtmlCell)cellRows.elementAt( i ); f != null; f = f.getLeftCell() )
            {
                if( f.isHidden() )
                {
                    continue;
                }
                int cntF = f.getBorderRight() - f.getBorderTop() + 1;
                if( cntF <= 0 )
                {
                    cntF = 1;
                }
                int brdColumn = f.getBorderBottom();
                int brdRow = f.getBorderTop();
                boolean concrete = false;
                for( int ii = 0; ii < cntF; ii++ )
                {
                    int i2 = f.getBorderLeft();
                    while( i2 <= brdColumn )
                    {
                        if( ii == 0 && i2 == f.getBorderLeft()
                            || cellGrid[f.getBorderTop() + ii][i2].getBuffer() == null
                            && cellGrid[f.getBorderTop() + ii][i2].getMergedInto() == null )
                        {
                            i2++;
                            continue;
                        }
                        if( ii > 0 )
                        {
                            concrete = true;
                        }
                        else if( i2 > f.getBorderLeft() )
                        {
                            brdColumn = i2 - 1;
                        }
                        else
                        {
                            brdColumn = f.getBorderLeft();
                        }
                        break;
                    }
                    if( concrete )
                    {
                        break;
                    }
                    brdRow = f.getBorderTop() + ii;
                }
                f.setBorderRight( brdRow );
                f.setBorderBottom( brdColumn );
            }
        }

        // Every slot a content cell covers, except its own, is marked as merged into it and takes
        // its background color.
        for( int i = 0; i < numRows; i++ )
        {
            for( HtmlCell f = (HtmlCell)cellRows.elementAt( i ); f != null; f = f.getLeftCell() )
            {
                if( f.getBuffer() != null || f.getDeferred() != null )
                {
                    for( int i2 = f.getBorderTop(); i2 <= f.getBorderRight(); i2++ )
                    {
                        for( int j2 = f.getBorderLeft(); j2 <= f.getBorderBottom(); j2++ )
                        {
                            if( i2 != f.getBorderTop() || j2 != f.getBorderLeft() )
                            {
                                cellGrid[i2][j2].setMergedInto( f );
                                if( f.getBackgroundColor() != COLOR_NOT_DEFINED )
                                {
                                    cellGrid[i2][j2].setBackgroundColor( f.getBackgroundColor() );
                                }
                            }
                        }
                    }
                }
            }
        }

        // Second shrink, against the marks: a covered slot holding other content, a deferred value
        // or another cell's mark cuts the span, and slots cut off lose their mark. Row and column
        // spans are then stored as counts beyond the first, so rows 3 to 5 give rowspan 2.
        for( int i = 0; i < numRows; i++ )
        {
            for( HtmlCell f = (HtmlCell)cellRows.elementAt( i ); f != null; f = f.getLeftCell() )
            {
                if( f.getBuffer() != null || f.getDeferred() != null )
                {
                    int nbc = f.getBorderRight();
                    int nrc = f.getBorderBottom();

                    for( int i2 = f.getBorderTop(); i2 <= f.getBorderRight(); i2++ )
                    {
                        for( int j2 = f.getBorderLeft(); j2 <= f.getBorderBottom(); j2++ )
                        {
                            if( ( i2 != f.getBorderTop() || j2 != f.getBorderLeft() )
                                && ( cellGrid[i2][j2].getBuffer() != null
                                    || cellGrid[i2][j2].getDeferred() != null
                                    || cellGrid[i2][j2].getMergedInto() != null && cellGrid[i2][j2].getMergedInto() != f ) )
                            {
                                if( i2 == f.getBorderTop() )
                                {
                                    if( nrc >= j2 )
                                    {
                                        nrc = Math.max( f.getBorderLeft(), j2 - 1 );
                                    }
                                }
                                else if( nbc >= i2 )
                                {
                                    nbc = Math.max( f.getBorderTop(), i2 - 1 );
                                }
                            }
                        }
                    }

                    if( f.getBorderBottom() != nrc )
                    {
                        for( int i2 = f.getBorderTop(); i2 <= f.getBorderRight(); i2++ )
                        {
                            for( int j2 = nrc + 1; j2 <= f.getBorderBottom(); j2++ )
                            {
                                if( cellGrid[i2][j2].getMergedInto() == f )
                                {
                                    cellGrid[i2][j2].setMergedInto( null );
                                }
                            }
                        }
                        f.setBorderBottom( nrc );
                    }

                    if( f.getBorderRight() != nbc )
                    {
                        for( int j2 = f.getBorderLeft(); j2 <= f.getBorderBottom(); j2++ )
                        {
                            for( int i2 = nbc + 1; i2 <= f.getBorderRight(); i2++ )
                            {
                                if( cellGrid[i2][j2].getMergedInto() == f )
                                {
                                    cellGrid[i2][j2].setMergedInto( null );
                                }
                            }
                        }
                        f.setBorderRight( nbc );
                    }

                    cellGrid[f.getBorderTop()][f.getBorderLeft()].setRowspan( f.getBorderRight() - f.getBorderTop() );
                    cellGrid[f.getBorderTop()][f.getBorderLeft()].setColspan( f.getBorderBottom() - f.getBorderLeft() );
                }
            }
        }

        // Section colors are filled in before the subreport ranges are colored and before the
        // leftover slots take their row's range color.
        fillCellValues();

        // collect the column and row range of every subreport
        int firstVisibleSection = -1;
        int lastVisibleSection = -1;
        for( int i = 0; i < numRows; i++ )
        {
            int j = -1;
            int endColumn = cellColumnCount;
            while( ++j < endColumn )
            {
                if( cellGrid[i][j].getMergedInto() != null )
                {
                    lastVisibleSection = cellGrid[i][j].getMergedInto().getPageIndex();
                }
                else
                {
                    lastVisibleSection = cellGrid[i][j].getPageIndex();
                }
                if( lastVisibleSection == firstVisibleSection )
                {
                    continue;
                }
                if( firstVisibleSection != -1 && maxColumnBySection[firstVisibleSection] < j - 1 )
                {
                    maxColumnBySection[firstVisibleSection] = j - 1;
                }

                if( lastVisibleSection != -1 )
                {
                    int x = minColumnBySection[lastVisibleSection];
                    if( x == -1 )
                    {
                        firstRowBySection[lastVisibleSection] = i;
                        minColumnBySection[lastVisibleSection] = j;
                        usedTableIds.addElement( lastVisibleSection );
                    }
                    else if( x > j )
                    {
                        minColumnBySection[lastVisibleSection] = j;
                    }

                    if( i > lastRowBySection[lastVisibleSection] )
                    {
                        lastRowBySection[lastVisibleSection] = i;
                    }
                }

                firstVisibleSection = lastVisibleSection;
            }

            if( lastVisibleSection != -1 && maxColumnBySection[lastVisibleSection] < j - 1 )
            {
                maxColumnBySection[lastVisibleSection] = j - 1;
            }
        }

        // Entries from index 1 on are widened to the subreport's recorded right and bottom edges,
        // converted to a column and a row.
        for( int i = 1; i < usedTableIds.size(); i++ )
        {
            Integer integer = (Integer)usedTableIds.elementAt( i );
            if( integer == null )
            {
                BaseUtils.info( "HTM Export prepare table : subreport not found " + i );
                continue;
            }
            int page = integer.intValue();

            int right = subreportRights[page];
            int bottom = subreportBottoms[page];

            int left = findColumn( right / 15, false );
            int top = findRow( bottom / 15, false );

            if( left > maxColumnBySection[page] )
            {
                maxColumnBySection[page] = left;
            }

            if( top > lastRowBySection[page] )
            {
                lastRowBySection[page] = top;
            }
        }

        for( int i = 1; i < usedTableIds.size(); i++ )
        {
            Integer integer = (Integer)usedTableIds.elementAt( i );
            if( integer == null )
            {
                BaseUtils.info( "HTM Export prepare table : subreport not found " + i );
                continue;
            }
            int page = integer.intValue();

            // A row with a content slot, or failing that a slot merged into a cell, paints its
            // whole range with that cell's section color, or with the subreport's start color if
            // that color is -1. Other rows fill only uncolored slots: with the start color when
            // any slot has a page index above -1, else with the last painted row's color.
            int currentStartCell = subreportStartRows[page];
            if( currentStartCell == -1 )
            {
                currentStartCell = subreportParentRows[page];
            }

            int prevColor = currentStartCell;

            for( int j = firstRowBySection[page]; j <= lastRowBySection[page]; j++ )
            {
                boolean subReportHasBackGround = false;
                int cellColor = -1;
                int sectionPageIndex = -1;
                int k = minColumnBySection[page];
                while( k <= maxColumnBySection[page] )
                {
                    HtmlCell cell = cellGrid[j][k];
                    if( cell.getPageIndex() > -1 )
                    {
                        sectionPageIndex = cell.getPageIndex();
                    }
                    if( cell.getBuffer() == null )
                    {
                        k++;
                        continue;
                    }
                    cellColor = cell.getSectionBgColor();
                    if( cellColor == -1 )
                    {
                        cellColor = currentStartCell;
                    }
                    subReportHasBackGround = true;
                    break;
                }

                if( ! subReportHasBackGround )
                {
                    for( k = minColumnBySection[page]; k <= maxColumnBySection[page]; k++ )
                    {
                        HtmlCell cell = cellGrid[j][k];
                        if( cell.getMergedInto() != null )
                        {
                            cellColor = cell.getMergedInto().getSectionBgColor();
                            if( cellColor == -1 )
                            {
                                cellColor = currentStartCell;
                            }
                            subReportHasBackGround = true;
                            break;
                        }
                    }
                }

                if( subReportHasBackGround )
                {
                    for( k = minColumnBySection[page]; k <= maxColumnBySection[page]; k++ )
                    {
                        cellGrid[j][k].setSectionBgColor( cellColor );
                    }
                    prevColor = cellColor;
                }
                else
                {
                    int colorFill;
                    if( sectionPageIndex == -1 )
                    {
                        colorFill = prevColor;
                    }
                    else
                    {
                        colorFill = currentStartCell;
                    }

                    for( k = minColumnBySection[page]; k <= maxColumnBySection[page]; k++ )
                    {
                        if( cellGrid[j][k].getSectionBgColor() == COLOR_NOT_DEFINED )
                        {
                            cellGrid[j][k].setSectionBgColor( colorFill );
                        }
                    }
                }
            }
        }

        // Slots still without a color take the range color of their row's head cell.
        for( int i = 0; i < numRows; i++ )
        {
            int backColor = ( (HtmlCell)cellRows.elementAt( i ) ).getRangeBgColor();
            for( int k = 0; k < cellColumnCount; k++ )
            {
                if( cellGrid[i][k].getSectionBgColor() == COLOR_NOT_DEFINED )
                {
                    cellGrid[i][k].setSectionBgColor( backColor );
                }
            }
        }

        // merge adjacent empty cells with the same color
        for( int j = 0; j < numRows; j++ )
        {
            // A run starts at an empty slot. Each further empty slot joins it when, over every row
            // the start slot spans, it is empty and has the start slot's effective color; each
            // join adds one to the colspan. Three empty white slots become one cell with colspan
            // 2.
            HtmlCell prevCell = null;
            int prevColor = -1;
            int endColumn = cellColumnCount;
            for( int k = 0; k < endColumn; k++ )
            {
                HtmlCell cell = cellGrid[j][k];
                if( cell.getBuffer() == null && cell.getMergedInto() == null && cell.getDeferred() == null )
                {
                    if( prevCell != null )
                    {
                        boolean merge = true;
                        for( int i2 = j; i2 <= j + prevCell.getRowspan(); i2++ )
                        {
                            int color = cellGrid[i2][k].getEffectiveColor();
                            if( cellGrid[i2][k].getBuffer() != null || cellGrid[i2][k].getMergedInto() != null || color != prevColor )
                            {
                                merge = false;
                                break;
                            }
                        }
                        if( merge )
                        {
                            for( int i2 = j; i2 <= j + prevCell.getRowspan(); i2++ )
                            {
                                cellGrid[i2][k].setMergedInto( prevCell );
                            }
                            prevCell.setColspan( prevCell.getColspan() + 1 );
                            continue;
                        }
                        prevCell = cellGrid[j][k];
                        prevColor = cellGrid[j][k].getEffectiveColor();
                        continue;
                    }
                    prevCell = cellGrid[j][k];
                    prevColor = cell.getEffectiveColor();
                }
                else
                {
                    prevCell = null;
                }
            }
        }

        usedTableIds.setSize( 1 ); // remove all elements except the root section
    }

    @Override
    protected void onReportFinish()
    {
        // Only the main renderer assembles the files.
        if( id != 0 )
        {
            return;
        }
        try
        {
            // For a last page that was started but not written: if any page was counted, the count
            // is lowered, and only a report with no page counted writes a page now.
            if( pageStarted )
            {
                if( pageCount > 0 )
                {
                    pageCount--;
                }
                else
                {
                    writePage( false );
                }
            }

            // Deferred values are filled in at the end. writeTable recorded the page and the byte
            // offset in the page data for each of them. They are sorted by page and offset, then
            // written and inserted into the stored page bytes.
            if( getDeferredErrors() != null )
            {
                sortTotals();
                setPageCountKnown( true );

                int previousPage = -1;
                int offSet = 0;
                int oldHeaderCount = pageNo - headerCount;
                BinaryWriter bw = null;

                for( int i = 0; i < getDeferredErrors().size(); i++ )
                {
                    EvalOutcome group = (EvalOutcome)getDeferredErrors().elementAt( i );
                    if( group.element != null )
                    {
                        Object[] paramset = (Object[])group.parameters;
                        if( paramset == null )
                        {
                            BaseUtils.info( "total page parameters null" );
                            continue;
                        }

                        int pos = (Integer)paramset[2];
                        if( pos < 0 )
                        {
                            BaseUtils.info( "html export: error in insert position " + pos );
                            continue;
                        }

                        // A new page begins: the bytes of the previous page are written back and
                        // the next page's bytes are loaded. Entries whose recorded page does not
                        // match are logged and skipped.
                        if( group.page != previousPage + 1 )
                        {
                            offSet = 0;
                            Integer oldPageNo = (Integer)paramset[0];
                            int oldPage = oldPageNo;

                            if( oldPage != group.page - 1 )
                            {
                                BaseUtils.info( "htm export error : current page " + oldPageNo.intValue() +
                                    ";  tpe page " + ( group.page - 1 ) );
                                continue;
                            }

                            if( bw != null )
                            {
                                // In AllPagesTogether mode pages are found by page number plus
                                // one, otherwise by the page's start id.
                                int identifier = layoutMode == AllPagesTogether ? previousPage + 1 : pageStartIds.elementAt( previousPage );
                                writePageBytes( bw.toByteArray(), identifier );
                            }

                            int identifier = layoutMode == AllPagesTogether ? oldPage + 1 : pageStartIds.elementAt( oldPage );
                            bw = new BinaryWriter();
                            bw.write( pageBytes( identifier ) );
                            previousPage = oldPage;
                        }

                        // Offsets were recorded before any insert, so earlier inserts on the same
                        // page shift later ones: with inserts at 100 and 250, where the first adds
                        // 12 bytes, the second goes in at 262.
                        int insertPos = pos + offSet;
                        currentBuffer.reset();
                        // Setting outcome makes the layout code look up the registered cell and
                        // write into currentBuffer instead of creating a new cell.
                        group.element.outcome = group;
                        group.write( oldHeaderCount );
                        bw.insert( insertPos, currentBuffer );
                        offSet += currentBuffer.size();
                    }
                }
                // The last page with inserts is written back.
                if( bw != null )
                {
                    if( bw.size() > 0 && previousPage >= 0 )
                    {
                        int identifier = layoutMode == AllPagesTogether ? previousPage + 1 : pageStartIds.elementAt( previousPage );
                        writePageBytes( bw.toByteArray(), identifier );
                    }

                    try
                    {
                        bw.close();
                    }
                    catch( Throwable t )
                    {
                        // nothing to do
                    }
                }
            }

            BinaryWriter bw = new BinaryWriter();
            int fileLen = 0;

            // One file named pageFileName(0): the header, then the stored pages from 1 on, each
            // released after copying, then the closing tags. The file is framed as name length,
            // name, content length and content.
            if( layoutMode == AllPagesTogether )
            {
                bw.setLength( 0 );

                // one html file that contains all pages
                BinaryWriter pageWriter = new BinaryWriter();
                BinaryWriter name = pageFileName( 0 );
                pageWriter.writeLength( name.size() );
                name.writeTo( pageWriter );

                BinaryWriter content = new BinaryWriter();
                for( int i = 1; i < concatBuffer.size(); i++ )
                {
                    if( i == 1 )
                    {
                        content.write( HTML_START );
                        writeHeader( content );
                        writeBodyOpen( content );
                    }

                    content.write( concatBuffer.getPageData( i ) );
                    fileLen = content.size();
                    // release the stored page
                    concatBuffer.setPageData2( emptyBytes, i );
                }

                pageWriter.writeLength( fileLen + HTML_END.length );
                content.writeTo( pageWriter );
                pageWriter.write( HTML_END );

                // The -1 length ends the stream. Without images it follows this file directly;
                // otherwise it is appended to the stored entry at index imageRefs.size() + 1.
                int size = imageRefs.size();
                if( size == 0 )
                {
                    pageWriter.writeLength( -1 );
                }
                else
                {
                    bw.setLength( 0 );
                    int identifier = size + 1;
                    bw.write( getStoredPageData( identifier ) );
                    bw.writeLength( -1 );
                    setPageData( identifier, bw.toByteArray() );
                }

                setPageStream( 1, pageWriter );
            }
            else
            {
                // Stored entries are numbered by the shared counter. An entry whose number is a
                // page start id becomes a full page file. Other entries are images, already framed
                // by writePage, and only the last one is rewritten to add the end marker.
                for( int i = 1; i < pageCountValue(); i++ )
                {
                    int index = pageStartIds.indexOf( i );
                    if( index != -1 )
                    {
                        bw.setLength( 0 );
                        // The content length is computed before writing: header, top bar, page
                        // data, bottom bar and closing tags. A 300-byte header, a 120-byte bar and
                        // a 5000-byte page give 5420, plus the length of HTML_END.
                        int len = headerBuffer.size();

                        BinaryWriter topNavigation;
                        if( layoutMode == DefaultLayout && navTop )
                        {
                            topNavigation = buildNavigation( index, false );
                            len += topNavigation.size();
                        }
                        else
                        {
                            topNavigation = null;
                        }

                        // The file number is the entry number minus one, matching the targets that
                        // writePageLink builds.
                        BinaryWriter realPageFileName = pageFileName( i - 1 );
                        bw.writeLength( realPageFileName.size() );
                        realPageFileName.writeTo( bw );

                        byte[] bytes = getStoredPageData( i );
                        int total = len + bytes.length;

                        BinaryWriter bottomNavigation;
                        if( layoutMode != OnePageLayout && navBottom )
                        {
                            bottomNavigation = buildNavigation( index, false );
                            total += bottomNavigation.size();
                        }
                        else
                        {
                            bottomNavigation = null;
                        }

                        bw.writeLength( total + HTML_END.length );
                        headerBuffer.writeTo( bw );
                        if( topNavigation != null )
                        {
                            topNavigation.writeTo( bw );
                        }
                        bw.write( bytes );
                        if( bottomNavigation != null )
                        {
                            bottomNavigation.writeTo( bw );
                        }
                        bw.write( HTML_END );

                        // After the last entry, the -1 length marks the end of the stream.
                        if( i == pageCountValue() - 1 )
                        {
                            // add empty stream for the end
                            bw.writeLength( EOF );
                        }

                        setPageStream( i, bw );
                    }
                    else if( i == pageCountValue() - 1 )
                    {
                        bw.setLength( 0 );
                        bw.write( getStoredPageData( i ) );
                        bw.writeLength( EOF );
                        setPageStream( i, bw );
                    }
                    bw.setLength( 0 );
                }
            }
        }
        catch( Throwable e )
        {
            // An error is kept in lastException unless one is already stored.
            if( lastException == null )
            {
                lastException = e;
            }
        }
    }

    /**
     * Sorts the deferred elements of every page by their insert position.
     */
    private void sortTotals()
    {
        // Groups the deferred values into runs of the same page and sorts each run by insert
        // position with insertTotal. When the new run is for page 1, nothing is flushed, so that
        // run is sorted together with the next flush; the final call flushes the last run.
        if( getDeferredErrors() == null )
        {
            return;
        }

        ObjectList result = new ObjectList();
        int lc = -1;
        int startIdx = 0;
        int i;
        for( i = 0; i < getDeferredErrors().size(); i++ )
        {
            EvalOutcome group = (EvalOutcome)getDeferredErrors().elementAt( i );

            if( group.page != lc + 1 )
            {
                // we have a new page
                lc = group.page - 1;
                if( lc == 0 )
                {
                    continue;
                }
                insertTotal( getDeferredErrors(), startIdx, i, result );
                startIdx = i;
            }
        }
        insertTotal( getDeferredErrors(), startIdx, i, result );

        setDeferredErrors( result );
    }

    /**
     * insertTotal
     * 
     * @param list list of {@link EvalOutcome}
     * @param startIdx start index
     * @param endIdx end index
     * @param result result list
     */
    private void insertTotal( ObjectList list, int startIdx, int endIdx, ObjectList result )
    {
        // Insertion sort of one page's run into result, keyed by insert position; values without
        // parameters or with a negative position are dropped. Equal positions are logged, and the
        // newer value goes after the older one. The scan starts at startIdx, so earlier pages'
        // entries are not compared.
        for( int i = startIdx; i < endIdx; i++ )
        {
            EvalOutcome newGroup = (EvalOutcome)list.elementAt( i );
            Object[] paramset = (Object[])newGroup.parameters;
            if( paramset == null )
            {
                BaseUtils.info( "total page parameters null" );
                continue;
            }

            int newInsertPos = (Integer)paramset[2];
            if( newInsertPos < 0 )
            {
                BaseUtils.info( "html export: error in insert position " + newInsertPos );
                continue;
            }

            int j;
            for( j = startIdx; j < result.size(); j++ )
            {
                EvalOutcome group = (EvalOutcome)result.elementAt( j );
                if( group.parameters == null )
                {
                    BaseUtils.info( "total page parameters null" );
                    continue;
                }

                paramset = (Object[])group.parameters;
                int insPos = (Integer)paramset[2];
                if( insPos < 0 )
                {
                    BaseUtils.info( "html export: error in tmp insert position " + insPos );
                    continue;
                }

                if( newInsertPos < insPos )
                {
                    break;
                }
                else if( newInsertPos == insPos )
                {
                    BaseUtils.error( "html export: error insert position" );
                }
            }
            result.insertElementAt( newGroup, j );
        }
    }

    /**
     * writeHexByte
     * 
     * @param i number
     * @param bw {@link BinaryWriter}
     */
    private static void writeHexByte( int i, BinaryWriter bw )
    {
        // Writes 0 to 255 as two uppercase hex digits; larger values write '00'. 171 gives 'AB'
        // and 10 gives '0A'.
        if( i > 255 )
        {
            bw.write( BaseUtils.getBytes( "00" ) );
            return;
        }

        int x1 = i >> 4;
        int b1 = x1 - ( ( x1 >> 4 ) << 4 );

        int x2 = i - ( ( i >> 4 ) << 4 );

        if( b1 < 10 )
        {
            bw.writeNumber( b1 );
        }
        else
        {
            bw.write( (byte)( 'A' + ( b1 - 10 ) ) );
        }

        if( x2 < 10 )
        {
            bw.writeNumber( x2 );
        }
        else
        {
            bw.write( (byte)( 'A' + ( x2 - 10 ) ) );
        }
    }

    /**
     * writeColor
     * 
     * @param i color
     * @param bw {@link BinaryWriter}
     * @param background true for a style value, false for a quoted attribute value
     */
    static void writeColor( int i, BinaryWriter bw, boolean background )
    {
        // Red comes from the low byte and blue from bits 16 to 23, so the value 0x0000FF is
        // written as '#FF0000'. As a style value the color is only preceded by '#'; as an
        // attribute value a closing quote follows, ending the quote the caller opened.
        if( background )
        {
            bw.write( '#' );
        }
        else
        {
            bw.write( HASH );
        }

        int b = ( i & 0xFF0000 ) >> 16;
        int g = ( i & 0xFF00 ) >> 8;
        int r = i & 0xFF;

        writeHexByte( r, bw );
        writeHexByte( g, bw );
        writeHexByte( b, bw );

        if( ! background )
        {
            bw.write( 34 ); // "
        }
    }

    /**
     * writeRowSpacers
     * 
     * @param rowWidth row width
     * @param columnCount column count
     * @param bw {@link BinaryWriter}
     * @param backColor back color
     * @param hidden hidden
     * @return {@link BinaryWriter}
     */
    private BinaryWriter writeRowSpacers( int rowWidth, int columnCount, BinaryWriter bw, int backColor, boolean hidden )
    {
        // Fills a gap of rowWidth pixels with rowWidth / MINSHIFT spacer rows, each a single cell
        // spanning columnCount columns; a gap of 45 gives 2 rows. With a defined color the cells
        // carry it as bgcolor, otherwise they are blank. Gaps up to MINSHIFT write nothing.
        if( rowWidth > MINSHIFT )
        {
            int width = rowWidth / MINSHIFT;
            if( backColor != COLOR_NOT_DEFINED && ! hidden )
            {
                if( hidden )
                {
                    for( int k = 0; k < width; k++ )
                    {
                        if( columnStarts[0] > 0 )
                        {
                            bw.write( ROW_COLSPAN_START );
                            bw.writeNumber( columnStarts[0] );
                            bw.write( CELL_END_ROW_BYTES );
                        }
                        else
                        {
                            bw.write( BaseUtils.getBytes( "<tr>\n" ) );
                        }

                        int diff = columnEnds[columnBandCount - 1] - columnStarts[0];
                        bw.write( BaseUtils.getBytes( "<td colspan=\"" ) );
                        bw.writeNumber( diff );
                        bw.write( QUOTE_SPACE );
                        bw.write( BGCOLOR_ATTR );
                        writeColor( backColor, bw, false );
                        bw.write( CELL_END_PLAIN );

                        if( columnEnds[columnBandCount - 1] < columnCount )
                        {
                            bw.write( BaseUtils.getBytes( "<td colspan=\"" ) );
                            bw.writeNumber( columnCount - columnEnds[columnBandCount - 1] );
                            bw.write( ROW_COLSPAN_END );
                        }
                    }
                }
                else
                {
                    for( int k = 0; k < width; k++ )
                    {
                        bw.write( ROW_COLSPAN_START );
                        bw.writeNumber( columnCount );
                        bw.write( QUOTE_SPACE );
                        bw.write( BGCOLOR_ATTR );
                        writeColor( backColor, bw, false );
                        bw.write( CELL_END_ROW );
                    }
                }
            }
            else
            { // blank shimming cell
                for( int k = 0; k < width; k++ )
                {
                    bw.write( ROW_COLSPAN_START );
                    bw.writeNumber( columnCount );
                    bw.write( ROW_COLSPAN_END );
                }
            }
        }
        return bw;
    }

    /**
     * writeTable
     * 
     * @param bw {@link BinaryWriter}
     */
    private void writeTable( BinaryWriter bw )
    {
        // Without column bounds nothing is written.
        if( columnPositions == null )
        {
            return;
        }

        Section section = null;
        int footerSize = getBottomAreaHeight();
        int prevY = HTMTOPMARGIN;

        if( bw == null )
        {
            bw = new BinaryWriter();
        }

        // A first row of empty cells with pixel widths fixes the column widths, and a column of
        // zero width is written as 100. With bounds 0, 120, 300 the widths are 120 and 180, and
        // the table is 300 wide.
        int colCount = columnPositions.size() - 1;
        if( colCount > 0 )
        {
            bw.write( BaseUtils.getBytes( "<div align=\"left\">\n" ) );

            int[] columnWidths = new int[colCount];
            int oldPos = columnPositions.elementAt( 0 );
            int prevPos = 0;
            for( int i2 = 0; i2 < columnPositions.size() - 1; i2++ )
            {
                prevPos = columnPositions.elementAt( i2 + 1 );
                columnWidths[i2] = prevPos - oldPos;
                oldPos = prevPos;
            }
            writeTableOpen( bw, prevPos, 0, -1 );
            bw.write( ROW_START );
            for( int i2 = 0; i2 < colCount; i2++ )
            {
                bw.write( CELL_WIDTH_START );
                bw.writeNumber( columnWidths[i2] > 0 ? columnWidths[i2] : 100 );
                bw.write( BaseUtils.getBytes( "\">" ) );
                bw.write( CELL_END );
            }
            bw.write( ROW_END );
        }
        else
        { // no columns defined
            bw.write( TABLE_START );
            if( columnCount > 1 )
            {
                int sumPos = 0;
                bw.write( ROW_START );

                int[] columnWidths = new int[columnCount];
                int oldPos = columnPositions.elementAt( 0 );

                int i2;
                for( i2 = 0; i2 < columnCount - 1; i2++ )
                {
                    int prevPos = columnPositions.elementAt( i2 + 1 );
                    columnWidths[i2] = prevPos - oldPos;
                    sumPos += columnWidths[i2];
                    oldPos = prevPos;
                }
                columnWidths[i2] = tableRightEdge - oldPos;

                int partSum = sumPos;
                int totalWidth = sumPos + columnWidths[i2];

                if( totalWidth < HTMWIDTH )
                {
                    totalWidth = HTMWIDTH;
                }
                columnWidths[i2] = totalWidth - partSum;

                for( i2 = 0; i2 < columnCount; i2++ )
                {
                    bw.write( CELL_WIDTH_START );

                    int percent = columnWidths[i2] * 100 / totalWidth;
                    if( percent <= 0 && columnWidths[i2] > 0 )
                    {
                        percent = 1;
                    }

                    bw.writeNumber( percent );
                    bw.write( PERCENT_CLOSE );
                    bw.write( CELL_END );
                }

                bw.write( ROW_END );
            }
        }

        for( int i = 0; i < numRows; i++ )
        {
            HtmlCell row = (HtmlCell)cellRows.elementAt( i );

            int backColor = row.getSectionBgColor();

            // section is changing its height so we have to shim out next section
            int offsetY = row.getY() - prevY;

            int cellCount = cellColumnCount;

            // Outside OnePageLayout, when a row of a new section of type 26 starts after a gap,
            // spacer rows in the previous section's color first fill down to the paper height
            // minus the bottom area.
            if( layoutMode != OnePageLayout && offsetY > MINSHIFT && i > 0 && row.getSection() != section
                && row.getSection().type == 26 )
            {
                int newOffset = ( getReportProperties().getPaperHeight() - footerSize ) / 15 - prevY;
                if( newOffset > MINSHIFT )
                {
                    writeRowSpacers( newOffset, cellCount, bw, section.getBackColor(), false );
                    prevY = ( getReportProperties().getPaperHeight() - footerSize ) / 15;
                    offsetY = row.getY() - prevY;
                }
            }

            // Gaps above rows are filled only for main report rows; subreport rows get no spacers.
            if( offsetY > 0 && row.getPageIndex() == 0 )
            {
                writeRowSpacers( offsetY, cellCount, bw, backColor, isSectionHidden( row.getSection() ) );
            }

            // prevY moves to the largest bottom seen so far, so the next gap is measured from
            // there.
            int deltaY = (Integer)rowHeights.elementAt( i );

            if( deltaY > prevY )
            {
                prevY = deltaY;
            }

            bw.write( ROW_START );

            int endColumn = cellColumnCount;
            // Each slot writes itself and returns a value that is recorded as the insert position
            // of any deferred value in the slot. Slots are cleared after writing.
            for( int j = 0; j < endColumn; j++ )
            {
                int color = cellGrid[i][j].getEffectiveColor();
                int result = cellGrid[i][j].writeCell( bw, color );

                EvalOutcome deferred = cellGrid[i][j].getDeferred();
                cellGrid[i][j] = null;
                if( deferred != null )
                {
                    // remember page and position for the later insert
                    Object[] params = new Object[3];
                    // The page index goes into the first entry and the position into the third;
                    // onReportFinish compares the first with the value's page minus one.
                    params[0] = pageNo - 1;
                    params[2] = result;
                    deferred.parameters = params;
                }
            }

            bw.write( ROW_END );

            section = row.getSection();
        }

        bw.write( TABLE_END );
        bw.write( BaseUtils.getBytes( "</div>\n" ) );
    }

    /**
     * writeTableOpen
     * 
     * @param bw {@link BinaryWriter}
     * @param tableWidth table width
     * @param border border size
     * @param borderColor border color
     */
    private void writeTableOpen( BinaryWriter bw, int tableWidth, int border, int borderColor )
    {
        // Fixed table layout with zero cell padding keeps the table to the given widths. A
        // borderColor of -1 omits bordercolor, and a table without a border gets padding-top and
        // padding-bottom of 1.
        bw.writeString( "<table " );
        bw.writeString( "width=\"" );
        bw.writeNumber( (int)( tableWidth * WIDTH_CORR ) );
        bw.write( 34 );

        bw.writeString( " cellpadding=\"0\"" );
        bw.writeString( " cellspacing=\"0\"" );

        bw.writeString( " border=\"" );
        bw.writeNumber( border );
        bw.write( 34 );

        if( borderColor != COLOR_NOT_DEFINED )
        {
            bw.writeString( " bordercolor=\"" );
            writeColor( borderColor, bw, false );
        }

        bw.writeString( " style=\"padding-left:0; padding-right:0;" );

        if( border == 0 )
        {
            bw.writeString( " padding-top:1; padding-bottom:1;" );
        }
        else
        {
            bw.writeString( " padding-top:0; padding-bottom:0;" );
        }

        bw.writeString( " table-layout:fixed;" );
        bw.writeString( " word-wrap:break-word;" );
        bw.writeString( "\">" );
    }

    /**
     * Settings of the paragraph being written, read by writeParagraphOpen and copied from
     * LayoutParagraph chunks or, through applyParagraphProps, from ParagraphProperties. Indents
     * and absolute spacing are in twentieths of a point.
     */
    int firstLineIndent = 0;

    int leftIndent = 0;

    int rightIndent = 0;

    /**
     * Integer.MIN_VALUE means no absolute spacing is set, and the relative value then decides the
     * mode.
     */
    int lineSpacingAbsolute = Integer.MIN_VALUE;

    double lineSpacingRelative = -Double.MAX_VALUE;

    int lineSpacingMode = LINE_SPACING_DEFAULT;

    private transient LayoutManager layoutManager;

    @Override
    public void writeLayoutElement( LayoutChunk chunk, int x, int y, int alignment )
    {
        // Dispatches on getBaseWidth as the chunk kind: 1 text, 2 paragraph, 3 bullet, 4 list
        // start or end, 6 image. Other kinds write nothing.
        BinaryWriter bw = getCurrentBuffer();

        switch( chunk.getBaseWidth() )
        {
            case 1 :
            {
                // text
                LayoutTextElement lte = (LayoutTextElement)chunk;
                // Text opens a new span when the style changes, then writes the escaped text; with
                // a special paragraph style, a visible chunk closes its span right away.
                writeTextStyle( bw, lte.getTextStyle() );
                writeEscapedText2( bw, lte.getText() );
                if( hasSpecialStyle && lte.isVisible() && spanOpen )
                {
                    bw.write( SPAN_END );
                }
                afterListItem = false;
                break;
            }
            case 2 :
            {
                // paragraph
                LayoutParagraph lp = (LayoutParagraph)chunk;

                // The paragraph's indents and spacing are taken before any early return, so a
                // skipped line break still updates them.
                firstLineIndent = lp.getFirstLineIndent();
                leftIndent = lp.getLeftIndent();
                rightIndent = lp.getRightIndent();
                lineSpacingAbsolute = lp.getLineSpacingAbsolute();
                if( lineSpacingAbsolute == Integer.MIN_VALUE )
                {
                    lineSpacingRelative = lp.getLineSpacingRelative();
                    if( lineSpacingRelative == DEFAULT_RELATIVE_LINE_SPACING )
                    {
                        lineSpacingMode = LINE_SPACING_DEFAULT;
                    }
                    else
                    {
                        lineSpacingMode = LINE_SPACING_RELATIVE;
                    }
                }
                else
                {
                    lineSpacingMode = LINE_SPACING_ABSOLUTE;
                }

                // A line break directly after a list tag is skipped, so the list item gets no
                // empty line.
                if( afterListItem && lp.isLineBreak() )
                {
                    afterListItem = false;
                    return;
                }

                hasLeadingText = lp.hasLeadingText();
                leadingText = lp.getLeadingText();
                hasSpecialStyle = lp.hasSpecialStyle();
                forcesNewParagraph = lp.forcesNewParagraph();
                if( forcesNewParagraph )
                {
                    spanOpen = false;
                }

                // Without leading text, a line break inside an open paragraph writes <br>, unless
                // the paragraph must be kept. Otherwise the open span and paragraph are closed,
                // the decorations are reset, and a new paragraph opens.
                if( ! hasLeadingText )
                {
                    if( lp.isLineBreak() && ! noParagraph && ! lp.keepsParagraph() )
                    {
                        if( spanOpen )
                        {
                            bw.write( SPAN_END );
                            spanOpen = false;
                        }
                        bw.write( BR_TAG );
                        return;
                    }
                    if( ! noParagraph )
                    {
                        bw.write( SPAN_END );
                        bw.write( PARA_END );
                        underline = false;
                        strikethrough = false;
                        bold = false;
                        italic = false;
                        spanOpen = false;
                    }
                    else
                    {
                        noParagraph = false;
                    }
                    writeParagraphOpen( bw, alignment );
                    currentTextStyle = null;
                }
                else
                {
                    // With leading text, the text is written in its own style unless a new
                    // paragraph is forced; a forced paragraph opens only when it does not come
                    // right after a list tag.
                    if( ! forcesNewParagraph )
                    {
                        writeTextStyle( bw, lp.getLeadingTextStyle() );
                        if( hasLeadingText && leadingText.length() != 0 )
                        {
                            bw.write( BaseUtils.getBytes( leadingText ) );
                            hasLeadingText = false;
                        }
                    }
                    else if( ! afterListItem )
                    {
                        noParagraph = false;
                        writeParagraphOpen( bw, alignment );
                        currentTextStyle = null;
                    }
                    afterListItem = false;
                }
                return;
            }
            case 3 :
                // bullet
                afterListItem = false;
                // A bullet closes the open span and starts a list item numbered with the bullet's
                // value.
                if( spanOpen )
                {
                    bw.write( SPAN_END );
                    underline = false;
                    strikethrough = false;
                    bold = false;
                    italic = false;
                    spanOpen = false;
                }
                bw.write( BaseUtils.getBytes( "<li value=" ) );
                bw.writeNumber( ( (BulletLayout)chunk ).getValue() );
                bw.write( '>' );
                break;

            case 4 :
            {
                // list start or end
                if( spanOpen )
                {
                    bw.write( SPAN_END );
                    spanOpen = false;
                }
                int type = ( (ListLayout)chunk ).getListType();
                if( ! ( (ListLayout)chunk ).isStart() )
                {
                    writeListClose( type, bw );
                }
                else
                {
                    writeListOpen( type, bw );
                }
                afterListItem = true;
                break;
            }
            case 6 :
            {
                // image
                Image img = ( (ImageLayout)chunk ).getImage();

                int imageWidth = ( (ImageLayout)chunk ).getWidth();
                int imageHeight = ( (ImageLayout)chunk ).getHeight();

                // scaledWidth is the image's pixel width, used to turn the excess width into
                // pixels to crop.
                int scaledWidth = img.getWidth( ImageUtil.OBSERVER );

                int imageX = imageBounds[0] * 15;
                int imageY = imageBounds[1] * 15;
                int width2 = imageBounds[2];
                int height2 = imageBounds[3];

                // An image smaller than the field keeps its own size and is placed at the chunk's
                // position instead of the field's.
                if( width2 > imageWidth )
                {
                    width2 = imageWidth;
                    imageX = x;
                }

                if( height2 > imageHeight )
                {
                    height2 = imageHeight;
                    imageY = y;
                }

                // cut the image on both sides if it is wider than the available space
                if( width2 < imageWidth )
                {
                    // The excess is split evenly and converted to image pixels: chunk width 200,
                    // field width 100 and image width 400 give 100 pixels cut on each side. If the
                    // cuts would remove the whole width, one side is reduced by one pixel.
                    int cutLeft = (int)Math.round( ( imageWidth - width2 ) / ( 2.0 * ( 1.0 * imageWidth / scaledWidth ) ) );
                    int cutTop = 0;
                    int cutRight = cutLeft;
                    int cutBottom = 0;

                    boolean cutOne = true;
                    if( cutLeft + cutRight == scaledWidth )
                    {
                        if( cutRight > 0 )
                        {
                            cutRight--;
                        }
                        else if( cutLeft > 0 )
                        {
                            cutLeft--;
                        }
                        else
                        {
                            cutOne = false;
                        }
                    }
                    if( cutOne )
                    {
                        img = ImageUtil.crop( img, cutLeft, cutTop, cutRight, cutBottom );
                    }
                }
                // The fitted image is written as a new cell, with its size converted back to
                // report units.
                writeImageTag( img, imageX, imageY, width2 * 15, height2 * 15, null, null, null );
                break;
            }
            default :
                break;
        }
    }

    /**
     * writeTextStyle
     * 
     * @param bw {@link BinaryWriter}
     * @param textStyle {@link FontStyleKey}
     */
    private void writeTextStyle( BinaryWriter bw, FontStyleKey textStyle )
    {
        // A new span is opened only when the style differs from the open span's or no span is
        // open; the previous span is closed first.
        if( ! textStyle.equals( currentTextStyle ) || ! spanOpen )
        {
            currentTextStyle = textStyle;

            if( spanOpen )
            {
                bw.write( SPAN_END );
            }

            int color = toHtmlColor( textStyle.getColor() );
            String fontFamily = mapFontFamily( textStyle.getFont().getName() );

            int font = textStyle.getFont().getPointSize();
            int style = textStyle.getStyle();

            underline = textStyle.isUnderline();
            strikethrough = textStyle.isStrikethrough();
            // Bold and italic are read from the AWT Font style bits.
            bold = ( style & Font.BOLD ) != 0;
            italic = ( style & Font.ITALIC ) != 0;

            byte[] fontFamilyString = null;
            try
            {
                fontFamilyString = fontFamily.getBytes( "UTF8" );
            }
            catch( Exception e )
            {
                BaseUtils.printStackTrace( e );
            }
            if( fontFamilyString == null )
            {
                fontFamilyString = BaseUtils.getBytes( fontFamily );
            }

            writeFontSpan( bw, fontFamilyString, font, color, bold, italic, underline, strikethrough, -1 );
            spanOpen = true;
        }
    }

    private void writeNbsp( BinaryWriter bw )
    {
        bw.write( '&' );
        bw.write( 'n' );
        bw.write( 'b' );
        bw.write( 's' );
        bw.write( 'p' );
        bw.write( ';' );
    }

    /**
     * Maps Java logical font names to CSS generic families, ignoring case: 'SansSerif' becomes
     * 'sans-serif' and 'Monospaced' becomes 'monospace'. Other names pass unchanged.
     */
    private static String mapFontFamily( String fFamily )
    {
        if( fFamily.toLowerCase().equals( "sansserif" ) )
        {
            fFamily = "sans-serif";
        }
        else if( fFamily.toLowerCase().equals( "monospaced" ) )
        {
            fFamily = "monospace";
        }
        return fFamily;
    }

    /**
     * Types 0 to 2 close an unordered list and all other types an ordered one, matching
     * writeListOpen.
     */
    private void writeListClose( int listType, BinaryWriter bw )
    {
        bw.write( '<' );
        bw.write( '/' );
        switch( listType )
        {
            case 0 :
            case 1 :
            case 2 :
                bw.write( UL_END );
                break;

            default :
                bw.write( OL_END );
                break;
        }
    }

    /**
     * Types 0 to 2 open unordered lists with disc, square or circle bullets, and types 5 to 9 open
     * ordered lists numbered 1, I, i, A or a. Any other type opens a plain ordered list.
     */
    private void writeListOpen( int listType, BinaryWriter bw )
    {
        bw.write( '<' );
        switch( listType )
        {
            case 0 :
                bw.write( UL_DISC );
                break;
            case 1 :
                bw.write( UL_SQUARE );
                break;
            case 2 :
                bw.write( UL_CIRCLE );
                break;
            case 5 :
                bw.write( OL_DECIMAL );
                break;
            case 6 :
                bw.write( OL_UPPER_ROMAN );
                break;
            case 7 :
                bw.write( OL_LOWER_ROMAN );
                break;
            case 8 :
                bw.write( OL_UPPER_ALPHA );
                break;
            case 9 :
                bw.write( OL_LOWER_ALPHA );
                break;
            default :
                bw.write( OL_END );
                break;
        }
    }

    @Override
    protected int layoutText( Text text, int offsetY ) throws ReportException
    {
        // The text starts with no span open, so its first chunk opens one.
        spanOpen = false;
        return layoutTextCell( text, null, currentBuffer, offsetY );
    }

    /**
     * layoutTextCell
     * 
     * @param text {@link Text}
     * @param cell {@link HtmlCell}
     * @param bw {@link BinaryWriter}
     * @param offsetY offsetY
     * @return new Y position
     * @throws ReportException
     */
    private int layoutTextCell( Text text, HtmlCell cell, BinaryWriter bw, int offsetY )
        throws ReportException
    {
        noParagraph = true;

        setCurrentElement( text );

        // As in drawFieldCell, outcome decides between a new cell and the cell registered for a
        // deferred value.
        if( text.outcome == null )
        {
            if( cell == null )
            {
                cell = new HtmlCell();
            }
            cell.setIndex( elementCounter++ );

            int shadingColor = toHtmlColor( BorderUtil.getBackColor( text ) );

            cell.setBackgroundColor( shadingColor );
            cell.setCellColor( shadingColor );
            BorderUtil.getBorderColor( text );
            cell.setZOrder( 128 );

            setCurrentCell( cell );

            int xTMP = text.x + currentX + subreportOffsetX;
            int yTMP = text.y + currentY + topMargin + subreportOffsetY;
            cell.setX( xTMP / 15 );
            cell.setY( yTMP / 15 );
            cell.setX2( cell.getX() + text.width / 15 );
        }
        else
        {
            cell = lookupCell( text.outcome );
        }

        setCurrentCell( cell );

        // The height is in report units; 0 means no content was laid out.
        int height = layoutManager.layoutElement( text, offsetY, true );
        if( height > 0 )
        {
            if( text.outcome == null )
            {
                cell.setBuffer( new BinaryWriter() );
                bw = cell.getBuffer();
            }

            setBuffer( bw );

            String rd = text.getHyperlink( this );
            if( rd != null && rd.length() > 0 )
            {
                bw.write( LINK_START );
                bw.write( BaseUtils.getBytes( escapeHtml( rd ) ) );
                bw.write( QUOTE_CLOSE_TAG );
            }

            layoutManager.writeElement( text );

            if( ! noParagraph )
            {
                bw.write( PARA_END );
            }
            if( rd != null && rd.length() > 0 )
            {
                bw.write( LINK_END );
            }
            if( text.outcome == null )
            {
                cell.setY2( cell.getY() + height / 15 );
                addCell( cell );
            }
            return text.y + height;
        }

        // Text with no content still gets a cell of its own height, without a buffer, so the
        // text's area remains a cell in the table.
        cell.setY2( cell.getY() + text.height / 15 );
        addCell( cell );

        return 0;
    }

    /**
     * An empty font name is logged but still converted; on a conversion error the result is null.
     */
    private byte[] fontFamilyBytes( AbstractFontElement element )
    {
        byte[] result = null;
        String s = mapFontFamily( element.getFontName( this ) );
        if( s == null || s.length() == 0 )
        {
            BaseUtils.error( "html export : font name not found" );
        }

        try
        {
            result = s.getBytes( "UTF8" );
        }
        catch( Throwable e )
        {
            BaseUtils.printStackTrace( e );
        }
        return result;
    }

    /**
     * Snapshot kept in a render mark: row count, column bounds, image buffer count and image
     * counter. afterSaveTransaction fills it, and afterRestoreTransaction rolls back to it.
     */
    static class SavePoint extends RenderMark
    {
        /** count of cell rows at this position */
        int savedCellCount;

        /** copy of column boundaries at this position */
        ColumnBounds savedColumns;

        /** count of page buffers at this position */
        int savedBufferCount;

        /** count of images */
        int savedImageCounter;
    }

    @Override
    protected RenderMark createRenderState()
    {
        return new SavePoint();
    }

    @Override
    protected void afterSaveTransaction( RenderMark position )
    {
        // The column bounds object is reused between saves.
        SavePoint p = (SavePoint)position;
        if( p.savedColumns == null )
        {
            p.savedColumns = new ColumnBounds();
        }
        else
        {
            p.savedColumns.setSize( 0 );
        }
        this.columnPositions.copyTo( p.savedColumns );
        p.savedCellCount = cellRows.size();
        p.savedBufferCount = pageBuffers.size();
        p.savedImageCounter = this.imageCounter;
    }

    @Override
    protected void afterRestoreTransaction( RenderMark position )
    {
        // Rows beyond the saved count are dropped, and columns, image buffers and the image
        // counter return to their saved values; later images then reuse the restored ids.
        SavePoint p = (SavePoint)position;
        if( p.savedCellCount < cellRows.size() )
        {
            cellRows.setSize( p.savedCellCount );
        }

        // restore column positions
        if( p.savedColumns != null )
        {
            columnPositions.setSize( 0 );
            p.savedColumns.copyTo( columnPositions );
        }

        truncatePages( p.savedBufferCount, p.savedImageCounter );
        this.imageCounter = p.savedImageCounter;
    }

    @Override
    protected boolean canRestore()
    {
        return true;
    }

    @Override
    public boolean hasGroupTree()
    {
        return false;
    }

    /**
     * Positioning element on the specified coordinates.
     * 
     * @param x the left position
     * @param y the top position
     * @param width the width
     * @param height the height
     * @param element the element to position
     */
    @Override
    protected void positionElement( int x, int y, int width, int height, Element element )
    {
        // Only the background is drawn here; drawBackgroundCell adds the x offsets and the top
        // margin.
        int top = y + currentY;
        drawBackgroundCell( x, top, x + width, top + height, element, false );
    }

    @Override
    protected int layoutCrossTab( CrossTab cr, int offsetY ) throws ReportException
    {
        this.currentCrossTab = cr;
        return super.layoutCrossTab( cr, offsetY );
    }

    @Override
    protected void drawCrossTab( CellBase[][] cells, BinaryWriter bw )
    {
        // The whole cross tab is written as one nested table inside one cell. The header row and
        // column counts come from the first cell's spans, and the pending link, if any, wraps the
        // table.
        this.crossTabGrid = cells;

        BinaryWriter bw2 = new BinaryWriter();

        if( pendingHyperlink != null )
        {
            bw2.write( LINK_START );
            bw2.write( BaseUtils.getBytes( escapeHtml( pendingHyperlink ) ) );
            bw2.write( QUOTE_CLOSE_TAG );
        }
        int top = cells[0][0].rowspan;
        int left = cells[0][0].colspan;

        writeCrossTabHeader( bw2, crossTabWidths, top, left );

        if( pendingHyperlink != null )
        {
            bw2.write( LINK_END );
            pendingHyperlink = null;
        }

        HtmlCell cell = new HtmlCell();

        cell.setX( ( cells[0][0].x + subreportOffsetX + currentX ) / 15 );
        cell.setY( ( cells[0][0].y + topMargin + subreportOffsetY + currentY ) / 15 );

        int tableWidth = tableWidth( crossTabWidths );
        // Height in pixels, taken from the y of the last cell in the first row; when that is not
        // positive, the cross tab height is used.
        int tableHeight = ( cells[0][cells[0].length - 1].y - cells[0][0].y ) / 15;

        if( tableHeight <= 0 )
        {
            tableHeight = crossTabHeight / 15;
        }

        cell.setX2( cell.getX() + tableWidth );
        cell.setY2( cell.getY() + tableHeight );

        cell.setBuffer( bw2 );
        cell.setZOrder( 128 );
        addCell( cell );
    }

    /**
     * writeCrossTabHeader
     * 
     * @param bw {@link BinaryWriter}
     * @param widths column positions
     * @param top number of header rows
     * @param left number of header columns
     */
    private void writeCrossTabHeader( BinaryWriter bw, int[] widths, int top, int left )
    {
        // The border color is written only when the border is on and visible. Column widths go
        // into a colgroup in pixels.
        int borderColor = -1;

        if( tableBorder != 0 && tableBordersVisible != 0 )
        {
            borderColor = tableBorderColor;
        }
        writeTableOpen( bw, tableWidth( widths ), tableBorder, borderColor );

        int[] cols = columnWidths( widths );

        bw.writeString( "<colgroup>\n" );
        for( int i = 0; i < cols.length; i++ )
        {
            bw.writeString( "<col width=\"" );
            bw.writeNumber( cols[i] );
            bw.write( '"' );
            bw.write( '>' );
        }
        bw.writeString( "</colgroup>\n" );

        // The grid holds one more row and column than is written, because writeCrossTabRow reads
        // row + 1 and col + colspan as neighbors.
        for( int i = 0; i < crossTabGrid.length - 1; i++ )
        {
            writeCrossTabRow( i, defaultRowHeight, bw, widths, top, left );
        }
        bw.write( TABLE_END );
    }

    /**
     * writeCrossTabRow
     * 
     * @param row row
     * @param offsetY offsetY
     * @param bw {@link BinaryWriter}
     * @param y column positions
     * @param top number of header rows
     * @param left number of header columns
     */
    private void writeCrossTabRow( int row, int offsetY, BinaryWriter bw, int[] y, int top, int left )
    {
        // y holds the column positions in report units. Cells with a merge parent write no <td>,
        // since the parent's span covers them.
        bw.write( ROW_START ); // <tr>

        for( int col = 0; col < crossTabGrid[0].length - 1; col++ )
        {
            CellBase cell = crossTabGrid[row][col];
            if( cell == null )
            {
                return;
            }

            int width = y[col + 1] - y[col];
            CellBase cell2 = crossTabGrid[row][col + cell.colspan];
            CellBase cell3 = crossTabGrid[row + 1][col];

            if( cell.getMergeParent() == null )
            {
                bw.write( CELL_START ); // <td

                int cellBgColor = toHtmlColor( BorderUtil.getBackColor( cell ) );

                if( cellBgColor != COLOR_NOT_DEFINED )
                {
                    bw.write( BGCOLOR_ATTR );
                    writeColor( cellBgColor, bw, false );
                }

                int top2 = rowSpanOf( cell );
                int left2 = colSpanOf( cell );
                int top3 = colSpanOf( cell2 );
                int bottom = rowSpanOf( cell3 );

                // bordercolor is written only when the four border widths around the cell are
                // non-zero and all four colors are defined. Equal colors give that color;
                // differing ones give 0, written as #000000.
                if( top2 != 0 && left2 != 0 && top3 != 0 && bottom != 0 )
                {
                    int color = 0;
                    int left22Hex = toHtmlColor( cell.columnBorder.borderColor );
                    int left3Hex = toHtmlColor( cell2.columnBorder.borderColor );
                    int top4Hex = toHtmlColor( cell.rowBorder.borderColor );
                    int top5Hex = toHtmlColor( cell3.rowBorder.borderColor );

                    if( left22Hex != COLOR_NOT_DEFINED && left3Hex != COLOR_NOT_DEFINED &&
                        top4Hex != COLOR_NOT_DEFINED && top5Hex != COLOR_NOT_DEFINED )
                    {
                        if( left22Hex == left3Hex && left22Hex == top4Hex && left22Hex == top5Hex )
                        {
                            color = left22Hex;
                        }
                        bw.write( BORDERCOLOR_ATTR );
                        writeColor( color, bw, false );
                    }
                }

                if( cell.colspan > 1 )
                {
                    bw.write( COLSPAN_ATTR );
                    writeQuotedInt( cell.colspan, bw );
                }

                if( cell.rowspan > 1 )
                {
                    bw.write( ROWSPAN_ATTR );
                    writeQuotedInt( cell.rowspan, bw );
                }

                // Header cells get a scope: cells above the header row count, in data columns, get
                // col; cells left of the header column count, in data rows, get row.
                if( row < top && col >= left )
                {
                    bw.write( SCOPE_COL );
                }
                else if( col < left && row >= top )
                {
                    bw.write( SCOPE_ROW );
                }

                bw.write( '>' );

                writeCrossTabCell( cell, bw );

                bw.write( CELL_END );
            }
        }
        bw.write( ROW_END );
    }

    /**
     * writeCrossTabCell
     * 
     * @param cell {@link CellBase}
     * @param bw {@link BinaryWriter}
     */
    private void writeCrossTabCell( CellBase cell, BinaryWriter bw )
    {
        // Writes a cross tab cell's content according to its type; unknown types are only logged
        // in debug mode.
        String txt = null;

        switch( cell.type )
        {
            // Each left field is read from the data cursor, passed through its manual format
            // formula and formatted. Suppressed fields give empty text, a null value falls back to
            // the field's text, and each field becomes its own paragraph through writeFieldValue.
            case 201 :
            {
                FieldElement[] fields = ( (CrossTabMergedCell)cell ).leftFields;

                for( int i2 = 0; i2 < fields.length; i2++ )
                {
                    if( fields[i2] == null )
                    {
                        BaseUtils.error( "fields[" + i2 + "]==null" );
                        continue;
                    }

                    if( fields[i2].isSuppressed( this ) )
                    {
                        txt = "";
                    }
                    else
                    {
                        Object val = null;
                        try
                        {
                            val = getDataCursor().getValue( false, fields[i2].dataField );
                            val = FormulaEvaluator.evaluateObjectStrict(
                                fields[i2].getManualFormatFormula(), val, fields[i2].dataField );

                            if( val instanceof String )
                            {
                                txt = (String)val;
                            }
                            else
                            {
                                txt = fields[i2].format( this, val );
                            }
                        }
                        catch( Throwable ex )
                        {
                            BaseUtils.printStackTrace( ex );
                        }

                        if( val == null )
                        {
                            txt = fields[i2].text;
                        }

                        if( txt == null )
                        {
                            txt = "";
                        }
                    }
                    writeFieldValue( bw, fields[i2], txt, 0, null );
                }
                break;
            }
            case 202 :
            {
                CrossTabPromptCellText cell2c = (CrossTabPromptCellText)cell;
                if( cell2c.text.isSuppressed( this ) )
                {
                    return;
                }
                // The prompt text is written with the cell's level as group indent and with an
                // empty last part allowed; the paragraph and link are then closed here.
                boolean allowEmptyParagraph = true;
                writeAnchorIfAny( bw, cell2c.text );
                writeTextParagraphs( bw, cell2c.text, allowEmptyParagraph, cell2c.level );
                bw.write( PARA_END );
                if( cell2c.text.hyperlink != null && cell2c.text.hyperlink.length() != 0 )
                {
                    bw.write( LINK_END );
                }
                break;
            }
            case 203 :
            {
                // Only the first unsuppressed text, field or picture of the description section is
                // written; a cell with none gets two non-breaking spaces.
                Element[] elems = currentCrossTab.getDescriptionSection().getElements();

                // only the first visible element is written
                boolean visible = false;
                for( int i = 0; i < elems.length && ! visible; i++ )
                {
                    Element elem = elems[i];
                    if( ! FormulaEvaluator.evaluateBoolean( elem.getSuppressFormula(), elem.isSuppress(), elem.dataField ) )
                    {
                        switch( elem.type )
                        {
                            case 35 :
                                writeTextParagraphs( bw, (Text)elem, false, 0 );
                                visible = true;
                                break;
                            case 36 :
                            {
                                FieldElement el = (FieldElement)elem;
                                try
                                {
                                    Object val = getDataCursor().getValue( false, el.dataField );
                                    Object objVal = FormulaEvaluator.evaluateObjectStrict(
                                        el.getManualFormatFormula(), val, el.dataField );
                                    String formatted;
                                    if( objVal instanceof String )
                                    {
                                        formatted = (String)objVal;
                                    }
                                    else
                                    {
                                        formatted = el.format( this, objVal );
                                    }
                                    String shown;
                                    if( el.isSuppressed( this ) )
                                    {
                                        shown = "";
                                    }
                                    else
                                    {
                                        shown = el.formatText( this, formatted );
                                    }
                                    writeFieldValue( bw, el, shown, 0, formatted );
                                    visible = true;
                                }
                                catch( Throwable ex )
                                {
                                    BaseUtils.printStackTrace( ex );
                                }
                                break;
                            }
                            case 46 :
                            {
                                Picture pic = (Picture)elem;
                                // Pictures are written inline into the cell buffer, so no separate
                                // cell is made.
                                writeImageTag( pic.getImage( this ), 0, 0, 0, 0, pic, pic.getToolTipsText(), bw );
                                visible = true;
                                break;
                            }
                            default :
                                break;
                        }
                    }
                }
                if( ! visible )
                {
                    bw.write( NBSP );
                    bw.write( NBSP );
                }
                break;
            }
            case 204 :
            {
                // The prompt value is formatted unless suppressed and is indented by the number of
                // visible groups before its group.
                CrossTabPromptCell cell3b = (CrossTabPromptCell)cell;
                FieldElement el = cell3b.field;
                Object val = null;
                if( el.isSuppressed( this ) )
                {
                    txt = "";
                }
                else
                {
                    val = ( (PromptField)el.dataField ).value;
                    txt = el.format( this, val );
                }
                writeFieldValue( bw, el, txt, visibleGroupCount( cell3b.getGroupIndex() ), val );
                break;
            }
            case 206 :
                break;

            default :
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "Unknown type of the CrossTab Layout Element: " + cell.type );
                }
                break;
        }
    }

    /**
     * writeTextParagraphs
     * 
     * @param bw {@link BinaryWriter}
     * @param text {@link Text}
     * @param allowEmptyParagraph allow an empty paragraph
     * @param visibleGroups visible groups
     */
    private void writeTextParagraphs( BinaryWriter bw, Text text, boolean allowEmptyParagraph, int visibleGroups )
    {
        for( int i = 0; i < text.paragraphs.length; i++ )
        {
            Paragraph p = text.paragraphs[i];

            int align = p.alignment;
            // Alignment 0 becomes 1, and at group level 0 in a right-aligned cross tab alignment 1
            // is forced as well.
            if( visibleGroups == 0 && renderedCrossTab.rightAligned )
            {
                align = 1;
            }
            else if( align == 0 )
            {
                align = 1;
            }

            // The paragraph's indents and spacing are applied before it is opened; paragraphs are
            // not closed here.
            applyParagraphProps( p );
            writeParagraphOpen( bw, align );

            for( int pi = 0; pi < p.parts.length; pi++ )
            {
                AbstractFontElement part = p.parts[pi];
                String txt = part.text;
                // Blank parts are skipped. The only exception is the last part of the last
                // paragraph, and only while nothing visible has been written, so a fully empty
                // text still gives one &nbsp;.
                if( txt.trim().length() == 0 )
                {
                    // only a trailing empty part of the last paragraph is written
                    if( ! allowEmptyParagraph || i != text.paragraphs.length - 1 || pi != p.parts.length - 1 )
                    {
                        continue;
                    }
                    txt = "&nbsp;";
                }
                else
                {
                    allowEmptyParagraph = false;
                }

                // The part's own background color is swapped for the text's while writing and
                // restored afterwards, so the span shows the text background.
                int pbc1 = BorderUtil.getBackColor( part );
                part.setBackColor( BorderUtil.getBackColor( text ) );

                writeFontText( bw, part, txt, 0 );

                part.setBackColor( pbc1 );
            }
        }
    }

    /**
     * writeFieldValue
     * 
     * @param bw {@link BinaryWriter}
     * @param el {@link FieldElement}
     * @param txt txt
     * @param visibleGroupCount visible group count
     * @param value value
     */
    private void writeFieldValue( BinaryWriter bw, FieldElement el, String txt, int visibleGroupCount, Object value )
    {
        // Alignment 0 with a numeric value becomes 3, which alignmentStyle writes as right.
        int textAlign = ScalingAttributes.getAlignment( el );
        // numbers are aligned right automatically
        if( textAlign == 0 && value instanceof Number )
        {
            textAlign = 3;
        }

        String rd = el.getHyperlink( this );
        // Blank text writes only &nbsp;, without a link or paragraph.
        if( txt.trim().length() == 0 )
        {
            bw.write( NBSP );
            return;
        }
        if( rd != null && rd.trim().length() != 0 )
        {
            bw.write( LINK_START );
            bw.write( BaseUtils.getBytes( escapeHtml( rd ) ) );
            bw.write( QUOTE_CLOSE_TAG );
        }

        // Indented group rows (visibleGroupCount > 0) are forced to left alignment, and the indent
        // is written as three &nbsp; per level.
        if( visibleGroupCount != 0 )
        {
            textAlign = 1;
        }

        // Indents and spacing come from the field itself; a linked field has the whole paragraph
        // wrapped in the anchor.
        applyParagraphProps( el );
        writeParagraphOpen( bw, textAlign );

        writeFontText( bw, el, txt, visibleGroupCount );

        bw.write( PARA_END );

        if( rd != null && rd.length() != 0 )
        {
            bw.write( LINK_END );
        }
    }

    /**
     * Returns the row border's horizontal width, or 0 without a row border; writeCrossTabRow skips
     * bordercolor when any of these widths is zero.
     */
    private int rowSpanOf( CellBase element2 )
    {
        if( element2.rowBorder == null )
        {
            return 0;
        }
        return element2.rowBorder.horizontalWidth;
    }

    private int colSpanOf( CellBase element2 )
    {
        if( element2.columnBorder == null )
        {
            return 0;
        }
        return element2.columnBorder.verticalWidth;
    }

    /**
     * writeAnchorIfAny
     * 
     * @param bw {@link BinaryWriter}
     * @param element {@link Element}
     * @return true, if an anchor was written
     */
    private boolean writeAnchorIfAny( BinaryWriter bw, Element element )
    {
        // Opens an anchor when the element has a non-blank link; the caller closes it when true is
        // returned. A null element writes nothing.
        if( element == null )
        {
            return false;
        }
        boolean result = false;
        String rd = element.getHyperlink( this );
        if( rd != null && rd.trim().length() != 0 )
        {
            bw.write( LINK_START );
            bw.write( BaseUtils.getBytes( escapeHtml( rd ) ) );
            bw.write( QUOTE_CLOSE_TAG );
            result = true;
        }
        return result;
    }

    /**
     * writeFontText
     * 
     * @param bw {@link BinaryWriter}
     * @param fe {@link AbstractFontElement}
     * @param txt text
     * @param spanOff number of indent blocks
     */
    private void writeFontText( BinaryWriter bw, AbstractFontElement fe, String txt, int spanOff )
    {
        // Color, size and font family come from the element; bold, italic and decorations come
        // from the current span fields. spanOff adds three non-breaking spaces per level before
        // the text.
        byte[] fontFamilyBytes = fontFamilyBytes( fe );

        int fontSize = fe.getFontSize( this );
        int fontColor = fe.getFontColor( this );
        int backColor = BorderUtil.getBackColor( fe );
        int color = toHtmlColor( fontColor );
        int htmlBackColor = toHtmlColor( backColor );

        writeFontSpan( bw, fontFamilyBytes, fontSize, color, bold, italic, underline, strikethrough, htmlBackColor );

        for( int i = 0; i < spanOff; i++ )
        {
            bw.write( NBSP );
            bw.write( NBSP );
            bw.write( NBSP );
        }

        for( int i = 0; i < txt.length(); i++ )
        {
            CharEncoder.encode( txt.charAt( i ), bw );
        }

        bw.write( SPAN_END );
    }

    /**
     * writeFontSpan
     * 
     * @param bw {@link BinaryWriter}
     * @param fontFamilyBytes font family
     * @param fontSize font size
     * @param color color
     * @param bold bold
     * @param italic italic
     * @param underline underline
     * @param strikethrough strikethrough
     * @param backColor background color
     */
    private void writeFontSpan( BinaryWriter bw, byte[] fontFamilyBytes, int fontSize, int color, boolean bold, boolean italic,
        boolean underline, boolean strikethrough, int backColor )
    {
        // The font size in points is written in pixels at a factor of 4/3: 12 points give 16px.
        bw.write( BaseUtils.getBytes( "<span style=\"font-family:" ) );
        bw.write( fontFamilyBytes );
        bw.write( BaseUtils.getBytes( "; font-size:" ) );
        bw.writeFloat( fontSize * 4 / 3.0F, 1, true );
        bw.write( BaseUtils.getBytes( "px" ) );
        if( bold )
        {
            bw.write( BaseUtils.getBytes( "; font-weight:bold" ) );
        }
        if( italic )
        {
            bw.write( BaseUtils.getBytes( "; font-style:italic" ) );
        }
        if( underline || strikethrough )
        {
            bw.write( BaseUtils.getBytes( "; text-decoration:" ) );
            if( underline )
            {
                bw.write( BaseUtils.getBytes( "underline" ) );
                if( strikethrough )
                {
                    bw.write( BaseUtils.getBytes( " " ) );
                }
            }
            if( strikethrough )
            {
                bw.write( BaseUtils.getBytes( "line-through" ) );
            }
        }
        // A background is written only when defined, and a text color only when above 0, so black
        // (0) and undefined colors leave the color to the surrounding style.
        if( backColor != COLOR_NOT_DEFINED )
        {
            bw.write( ';' );
            bw.write( ' ' );
            bw.write( BACKGROUND_COLOR_STYLE );
            writeColor( backColor, bw, true );
        }
        if( color > 0 )
        {
            bw.write( BaseUtils.getBytes( "; color:" ) );
            writeColor( color, bw, true );
        }
        bw.write( 34 );
        bw.write( TAG_CLOSE );
    }

    /**
     * Writes a number in quotes followed by a space, for colspan and rowspan values.
     */
    private void writeQuotedInt( int i, BinaryWriter bw )
    {
        bw.write( '"' );
        bw.writeNumber( i );
        bw.write( QUOTE_SPACE2 );
    }

    /**
     * returns the number of visible groups in the cross tab
     * @param group group index
     * @return number of visible groups
     */
    private int visibleGroupCount( int group )
    {
        // Counts the visible row groups before the given one; the first group's visibility comes
        // from isFirstGroupHidden. An index past the row count is only logged.
        if( group >= renderedCrossTab.rows.length )
        {
            BaseUtils.error( "group=" + group + " >= cr.rows.length=" + renderedCrossTab.rows.length );
        }
        int count = 0;
        for( int i = 0; i < group; i++ )
        {
            if( i > 0 )
            {
                if( ! renderedCrossTab.rows[i].isHidden( this ) )
                {
                    count++;
                }
            }
            else if( ! renderedCrossTab.isFirstGroupHidden( this ) )
            {
                count++;
            }
        }
        return count;
    }

    private boolean watermarkEnabled = false;

    private byte[] watermarkBytes = null;

    private static final int waterMarkImageWidth = 180;

    private static final int waterMarkImageHeight = 90;

    private static final int waterMarkImageStringX = 20;

    private static final int waterMarkImageStringY = 30;

    /**
     * Cell of the element being laid out; evaluateElement uses it as the placeholder for a
     * deferred value.
     */
    private transient HtmlCell currentCell;

    /**
     * Map from deferred value to cell, shared with the parent renderer.
     */
    private HashMap elementCells;

    /**
     * Builds the 180 by 90 watermark image once: a faint white fill with the watermark text in
     * faint blue. It is written as a cached PNG, and the name is kept for the body background.
     */
    private void buildWatermark()
    {
        if( watermarkBytes == null )
        {
            Image image = ImageRenderer.createImage( waterMarkImageWidth, waterMarkImageHeight );
            Graphics g = image.getGraphics();

            g.setColor( new Color( 1.0F, 1.0F, 1.0F, 0.1F ) );
            g.fillRect( 0, 0, waterMarkImageWidth - 1, waterMarkImageHeight - 1 );

            g.setColor( new Color( 0.0F, 0.0F, 1.0F, 0.1F ) );
            g.setFont( new Font( "Courier New", Font.BOLD, 14 ) );
            g.drawString( ConfigurationState.getWatermarkText(), waterMarkImageStringX, waterMarkImageStringY );
            watermarkBytes = writeImage( image, true );
        }
    }

    @Override
    protected void onBeginPage( BinaryWriter bw )
    {
        // Turns the watermark on; writeBodyOpen adds it to the body the next time it runs.
        watermarkEnabled = true;
    }

    @Override
    protected void renderWatermark( BinaryWriter bw )
    {
    }

    private void disablePaging()
    {
        getReportProperties().setPaperHeight( Integer.MAX_VALUE );
    }

    @Override
    protected boolean isLayoutFixed()
    {
        // Only OnePageLayout reports a fixed layout.
        return layoutMode == OnePageLayout;
    }

    /**
     * @param name image file name
     * @param data image data
     */
    private void addPageBytes( byte[] name, byte[] data )
    {
        // Stores a file name and its data as one pair; writePage writes the pairs after the page
        // table.
        byte[][] buf = new byte[2][];
        buf[0] = name;
        buf[1] = data;
        pageBuffers.addElement( buf );
    }

    /**
     * @param bw page data
     * @param lastPage true for the image data of the page
     * @throws ReportException if writing fails
     */
    private void writePageBuffer( BinaryWriter bw, boolean lastPage ) throws ReportException
    {
        // In AllPagesTogether mode, the page table goes to concatBuffer and image entries are
        // written out at once, and while the page count is 1 an empty page entry is written first.
        // Other modes write everything directly.
        if( concatBuffer == null )
        {
            concatBuffer = new PageDataStore();
        }

        if( layoutMode == AllPagesTogether )
        {
            if( pageCountValue() == 1 )
            {
                writePageData( new BinaryWriter(), 0 );
            }
            if( ! lastPage )
            {
                concatBuffer.setGroupTree2( bw.toByteArray() );
            }
            else
            {
                writePageData( bw, 0 );
            }
        }
        else
        {
            writePageData( bw, 0 );
        }
    }

    /**
     * Reads stored page bytes from concatBuffer in AllPagesTogether mode, and from the base class
     * store otherwise; writePageBytes writes them back to the same place.
     */
    private byte[] pageBytes( int pageNo )
    {
        if( layoutMode == AllPagesTogether )
        {
            return concatBuffer.getPageData( pageNo );
        }
        return getStoredPageData( pageNo );
    }

    private void writePageBytes( byte[] buff, int pageno )
    {
        if( layoutMode == AllPagesTogether )
        {
            concatBuffer.setPageData2( buff, pageno );
        }
        else
        {
            setPageData( pageno, buff );
        }
    }

    /**
     * @param prop value of the layout property
     */
    private void parseLayout( String prop )
    {
        // Case-insensitive. 'default' and null keep the current mode, and unknown values are
        // logged.
        if( prop != null )
        {
            String v = prop.toLowerCase();
            if( v.equals( "single" ) )
            {
                layoutMode = OnePageLayout;
                disablePaging();
            }
            else if( v.equals( "concat" ) )
            {
                layoutMode = AllPagesTogether;
                if( concatBuffer == null )
                {
                    concatBuffer = new PageDataStore();
                }
            }
            else if( ! v.equals( "default" ) )
            {
                BaseUtils.warning( "HTML Export: unknown layout " + prop );
            }
        }
    }

    private void setCurrentCell( HtmlCell cell )
    {
        this.currentCell = cell;
    }

    /**
     * The value-to-cell map is created lazily on the parent and shared with it, so lookups from
     * either renderer find cells registered in subreports.
     */
    void registerElement( EvalOutcome group, HtmlCell cell )
    {
        if( elementCells == null )
        {
            if( this.getParentRenderer() != null )
            {
                HtmlFormatContext parent = (HtmlFormatContext)this.getParentRenderer();
                if( parent.elementCells == null )
                {
                    parent.elementCells = new HashMap();
                }
                this.elementCells = parent.elementCells;
            }
            else
            {
                elementCells = new HashMap();
            }
        }
        elementCells.put( group, cell );
    }

    private HtmlCell lookupCell( Object group )
    {
        return (HtmlCell)elementCells.get( group );
    }

    @Override
    protected Object evaluateElement( Element element, EvalOutcome eo )
    {
        // A deferred value gets a placeholder: the current cell is marked, registered, given the
        // element's position and size and an empty buffer, and added to the table. writeTable then
        // records its insert position, and null is returned so nothing is written now.
        if( currentCell != null )
        {
            currentCell.setDeferred( eo );
            registerElement( eo, currentCell );

            int xTMP = getCurrentElement().x + currentX + subreportOffsetX;
            int yTMP = getCurrentElement().y + currentY + topMargin + subreportOffsetY;
            currentCell.setX( xTMP / 15 );
            currentCell.setY( yTMP / 15 );
            currentCell.setX2( currentCell.getX() + getCurrentElement().width / 15 );
            currentCell.setY2( currentCell.getY() + getCurrentElement().height / 15 );
            currentCell.setBuffer( new BinaryWriter() );

            addCell( currentCell );
        }
        return null;
    }

    @Override
    protected void recordRowIndex( Section section )
    {
        // Sets sectionOpen, which makes onPartRender return at once for this band.
        super.recordRowIndex( section );
        sectionOpen = true;
    }

    /**
     * truncatePages
     * 
     * @param pageCount count of page buffers to keep
     * @param imageCount count of images to keep
     */
    private void truncatePages( int pageCount, int imageCount )
    {
        // Cache entries are dropped first, since dropImageCache reads the names from the buffers
        // about to be cut. imageRefs is ascending, so counting the ids above imageCount and
        // cutting that many from the end keeps the rest: ids 3, 5, 8 with imageCount 5 keep 3 and
        // 5.
        dropImageCache( pageCount );

        pageBuffers.setSize( pageCount );

        int len = imageRefs.size();
        int cnt = len;
        for( int i = len - 1; i >= 0; i-- )
        {
            if( imageRefs.elementAt( i ) > imageCount )
            {
                cnt--;
            }
        }
        if( cnt < len )
        {
            imageRefs.setSize( cnt );
        }
    }

    /**
     * Removes the cache entries of the images that will be dropped.
     * @param pageCount count of page buffers to keep
     */
    private void dropImageCache( int pageCount )
    {
        // The name array of each buffer being removed is matched by identity against the cache
        // values, and the matching key is removed from both maps.
        for( int i = pageCount; i < pageBuffers.size(); i++ )
        {
            byte[] pageName = ( (byte[][])pageBuffers.elementAt( i ) )[0];
            int[] keys = imageBytesByHash.getKeys();
            for( int j = 0; j < keys.length; j++ )
            {
                if( pageName == (byte[])imageBytesByHash.get( keys[j] ) )
                {
                    imageBytesByHash.remove( keys[j] );
                    imageIds.remove( keys[j] );
                    break;
                }
            }
        }
    }

    /**
     * parseNavigation
     * 
     * @param nbp value of the navigation property
     */
    private void parseNavigation( String nbp )
    {
        // Case-insensitive; an invalid value is logged and the current placement stays.
        if( nbp != null )
        {
            String str = nbp.toLowerCase();
            if( "top".equals( str ) )
            {
                navTop = true;
                navBottom = false;
            }
            else if( "bottom".equals( str ) )
            {
                navTop = false;
                navBottom = true;
            }
            else if( "both".equals( str ) )
            {
                navTop = true;
                navBottom = true;
            }
            else if( "none".equals( str ) )
            {
                navTop = false;
                navBottom = false;
            }
            else
            {
                BaseUtils
                    .error( "HTML Export: navigation parameter is not valid: " + str
                        + "\npossible values are top, bottom, both or none" + " default value ('at the top') will be used" );
            }
        }
    }

    /**
     * Fills the section background color into the cells of each row.
     */
    private void fillCellValues()
    {
        // Main report rows use their section color, and subreport rows their range color. For a
        // hidden section only the detail column band is painted, in the row and in the rows its
        // rowspan covers; otherwise the whole row is painted. Only slots with page index 0 or less
        // are painted.
        for( int i = 0; i < numRows; i++ )
        {
            HtmlCell f = (HtmlCell)cellRows.elementAt( i );

            int backColor = f.getPageIndex() == 0 ? f.getSectionBgColor() : f.getRangeBgColor();
            if( backColor != -1 )
            {
                if( isSectionHidden( f.getSection() ) )
                {
                    int col = pageFColumn();
                    for( int k = columnStarts[col]; k < columnEnds[col]; k++ )
                    {
                        if( cellGrid[i][k].getPageIndex() <= 0 )
                        {
                            cellGrid[i][k].setSectionBgColor( backColor );
                        }
                    }

                    // setting color in the following rows if it's a rowspan
                    int rspan = f.getRowspan();
                    int nextRow = i + 1;
                    while( rspan > 0 && nextRow < numRows )
                    {
                        for( int k = columnStarts[col]; k < columnEnds[col]; k++ )
                        {
                            if( cellGrid[nextRow][k].getPageIndex() <= 0 )
                            {
                                cellGrid[nextRow][k].setSectionBgColor( backColor );
                            }
                        }
                        rspan--;
                        nextRow++;
                    }
                }
                else
                {
                    for( int k = 0; k < cellColumnCount; k++ )
                    {
                        if( cellGrid[i][k].getPageIndex() <= 0 )
                        {
                            cellGrid[i][k].setSectionBgColor( backColor );
                        }
                    }
                }
            }
        }
    }

    /**
     * Computes the bounds of the detail columns of a multi column layout.
     */
    private void initColumnBands()
    {
        // Runs until registerBands sets columnBandsReady, and does nothing without a detail width.
        // The band count is (paper width + gap) / (width + gap): paper 12240, gap 360 and width
        // 3600 give 3 bands starting at 0, 264 and 528 pixels, each 240 wide.
        if( columnBandsReady )
        {
            return;
        }

        if( getReportProperties().detailWidth == 0 )
        {
            return;
        }

        int columnWidth = getReportProperties().detailGap + getReportProperties().detailWidth;
        columnBandCount = ( getReportProperties().getPaperWidth() + getReportProperties().detailGap ) / columnWidth;
        int startStep = columnWidth / 15;
        int widthStep = getReportProperties().detailWidth / 15;

        columnStarts = new int[columnBandCount];
        columnEnds = new int[columnBandCount];

        for( int i = 0; i < columnBandCount; i++ )
        {
            columnStarts[i] = startStep * i;
            columnEnds[i] = columnStarts[i] + widthStep;
        }
    }

    /**
     * Adds the detail column bounds to the column positions.
     */
    private void registerBands()
    {
        // Each page adds the band bounds as column positions.
        if( getReportProperties().detailWidth == 0 )
        {
            return;
        }

        for( int i = 0; i < columnBandCount; i++ )
        {
            columnPositions.addPosition( columnStarts[i], CELL_TOLERANCE );
            columnPositions.addPosition( columnEnds[i], CELL_TOLERANCE );
        }

        columnBandsReady = true;
    }

    /**
     * Converts the detail column bounds into column indexes.
     */
    private void remapBands()
    {
        // Replaces each band's pixel bounds with their column indexes, -1 when not found;
        // fillCellValues reads them as indexes.
        if( columnBandsReady )
        {
            for( int i = 0; i < columnBandCount; i++ )
            {
                columnStarts[i] = columnPositions.indexOf( columnStarts[i] );
                columnEnds[i] = columnPositions.indexOf( columnEnds[i] );
            }
        }
    }

    @Override
    protected void onSubreportError( ReportRenderer eRenderer, Subreport band )
    {
        // A failed subreport restores the save point taken in afterSaveTransactionSubreport.
        restorePoint();
    }

    private void savePoint()
    {
        // The single save point object is created once and overwritten on each save.
        if( savePoint == null )
        {
            savePoint = (SavePoint)createRenderState();
        }
        afterSaveTransaction( savePoint );
    }

    private void restorePoint()
    {
        if( savePoint != null )
        {
            afterRestoreTransaction( savePoint );
        }
        else
        {
            BaseUtils.warning( "html export: save point not found" );
        }
    }

    /**
     * Writes the text escaped, multiple spaces are written as non breaking spaces.
     * 
     * @param bw {@link BinaryWriter}
     * @param text the text
     */
    private void writeEscapedText2( BinaryWriter bw, String text )
    {
        // A single space is written unchanged. A run of two or more is written entirely as &nbsp;,
        // so the browser keeps the run's width. For example, "a  b" becomes "a&nbsp;&nbsp;b".
        boolean spaceFound = false;
        boolean written = false;
        int len = text.length();

        for( int i = 0; i < len; i++ )
        {
            char c = text.charAt( i );
            if( c == ' ' )
            {
                if( spaceFound )
                {
                    // The first space of a run was held back. It is emitted as &nbsp; here, once,
                    // when the second space shows the run is longer than one.
                    if( ! written )
                    {
                        writeNbsp( bw );
                        written = true;
                    }
                    writeNbsp( bw );
                }
                else
                {
                    spaceFound = true;
                }
                continue;
            }
            if( spaceFound && ! written )
            {
                bw.write( ' ' );
            }
            spaceFound = false;
            written = false;
            // &, <, > and " become numeric references; other characters go through CharEncoder.
            switch( c )
            {
                case '&' :
                    bw.write( '&' );
                    bw.write( '#' );
                    bw.write( '3' );
                    bw.write( '8' );
                    bw.write( ';' );
                    break;

                case '<' :
                    bw.write( '&' );
                    bw.write( '#' );
                    bw.write( '6' );
                    bw.write( '0' );
                    bw.write( ';' );
                    break;

                case '>' :
                    bw.write( '&' );
                    bw.write( '#' );
                    bw.write( '6' );
                    bw.write( '2' );
                    bw.write( ';' );
                    break;

                case '"' :
                    bw.write( '&' );
                    bw.write( '#' );
                    bw.write( '3' );
                    bw.write( '4' );
                    bw.write( ';' );
                    break;

                default :
                    CharEncoder.encode( c, bw );
                    break;
            }
        }

        // A single space held back at the end is written as a plain space; a longer trailing run
        // was already written as &nbsp;.
        if( spaceFound && ! written )
        {
            bw.write( ' ' );
        }
    }

    /**
     * Escapes the HTML special characters of a value for text or attribute content.
     * 
     * @param value the value
     * @return the escaped value
     */
    private static String escapeHtml( String value )
    {
        // Uses named references for &, <, > and " and a numeric one for the apostrophe; used for
        // links, titles and meta values.
        StringBuilder sb = new StringBuilder( value.length() );
        for( int i = 0; i < value.length(); i++ )
        {
            char c = value.charAt( i );
            switch( c )
            {
                case '&' :
                    sb.append( "&amp;" );
                    break;
                case '<' :
                    sb.append( "&lt;" );
                    break;
                case '>' :
                    sb.append( "&gt;" );
                    break;
                case '"' :
                    sb.append( "&quot;" );
                    break;
                case '\'' :
                    sb.append( "&#39;" );
                    break;
                default :
                    sb.append( c );
                    break;
            }
        }
        return sb.toString();
    }

    private void writeParagraphOpen( BinaryWriter bw, int paragraphAlign )
    {
        // A style attribute is written only when something differs from the default, and
        // alignments 0 and 1 need none. A left indent of 720 writes 'padding-left:36pt'.
        bw.write( PARA_START );

        if( firstLineIndent != 0 || leftIndent != 0 || rightIndent != 0 ||
            lineSpacingMode != LINE_SPACING_DEFAULT ||
            ( paragraphAlign != 0 && paragraphAlign != 1 ) )
        {
            bw.write( BaseUtils.getBytes( "style=\"" ) );

            if( paragraphAlign != 0 && paragraphAlign != 1 )
            {
                bw.write( alignmentStyle( paragraphAlign ) );
            }

            if( firstLineIndent != 0 )
            {
                bw.write( BaseUtils.getBytes( " text-indent:" ) );
                bw.writeNumber( firstLineIndent / 20 );
                bw.write( BaseUtils.getBytes( "pt;" ) );
            }
            if( leftIndent != 0 )
            {
                bw.write( BaseUtils.getBytes( " padding-left:" ) );
                bw.writeNumber( leftIndent / 20 );
                bw.write( BaseUtils.getBytes( "pt;" ) );
            }
            if( rightIndent != 0 )
            {
                bw.write( BaseUtils.getBytes( " padding-right:" ) );
                bw.writeNumber( rightIndent / 20 );
                bw.write( BaseUtils.getBytes( "pt;" ) );
            }
            if( lineSpacingMode != LINE_SPACING_DEFAULT )
            {
                bw.write( BaseUtils.getBytes( " line-height:" ) );

                switch( lineSpacingMode )
                {
                    case LINE_SPACING_RELATIVE :
                        // Relative spacing is written as a percentage. For example, 1.5
                        // becomes "150%".
                        bw.writeNumber( (int)( lineSpacingRelative * 100.0 ) );
                        bw.write( '%' );
                        break;

                    case LINE_SPACING_ABSOLUTE :
                        bw.writeNumber( lineSpacingAbsolute / 20 );
                        bw.write( BaseUtils.getBytes( "pt" ) );
                        break;

                    default :
                        break;
                }
            }

            bw.write( '"' );
        }
        bw.write( TAG_CLOSE ); // >
    }

    /**
     * 2 gives center, 3 right and 4 justify; anything else gives left.
     */
    private static byte[] alignmentStyle( int paragraphAlign )
    {
        switch( paragraphAlign )
        {
            case 2 :
                return ALIGN_CENTER;

            case 3 :
                return ALIGN_RIGHT;

            case 4 :
                return ALIGN_JUSTIFY;

            default :
                return ALIGN_LEFT;
        }
    }

    /**
     * Same mode rules as for the paragraph chunk in writeLayoutElement.
     */
    private void applyParagraphProps( ParagraphProperties p )
    {
        firstLineIndent = p.getFirstLineIndent();
        leftIndent = p.getLeftIndent();
        rightIndent = p.getRightIndent();
        lineSpacingAbsolute = p.getLineSpacingAbsolute();
        if( lineSpacingAbsolute == Integer.MIN_VALUE )
        {
            lineSpacingRelative = p.getLineSpacingRelative();
            if( lineSpacingRelative == DEFAULT_RELATIVE_LINE_SPACING )
            {
                lineSpacingMode = LINE_SPACING_DEFAULT;
            }
            else
            {
                lineSpacingMode = LINE_SPACING_RELATIVE;
            }
        }
        else
        {
            lineSpacingMode = LINE_SPACING_ABSOLUTE;
        }
    }

    /**
     * Transforms a color with alpha channel to a HTML color
     * 
     * @param bkColor color
     * @return HTML color or -1 if fully transparent
     */
    private int toHtmlColor( int bkColor )
    {
        // Alpha 0 gives -1, alpha 255 gives the low 24 bits, and anything in between is blended
        // with the current section's effective background.
        int alpha = ColorUtil.getAlpha( bkColor );
        int color;
        if( alpha == 0 )
        {
            color = -1;
        }
        else if( alpha != 255 )
        {
            // transparency blending with background color
            color = ColorUtil.blend( currentSection.getEffectiveBackColor( this ), bkColor );
        }
        else
        {
            // opaque color
            color = bkColor & 0xFFFFFF;
        }
        return color;
    }

    /**
     * Restores the back links of all cells.
     */
    private void linkCells()
    {
        // Walks each row chain from its head and sets every cell's back link to the cell before
        // it; the head's own back link is left as it is.
        for( int i = 0; i < cellRows.size(); i++ )
        {
            HtmlCell f = (HtmlCell)cellRows.elementAt( i );
            HtmlCell top = f;

            int p = 0;
            while( ( f = f.getLeftCell() ) != null )
            {
                p++;
                if( f.getTopCell() != top )
                {
                    f.setTopCell( top );
                }
                top = f;
            }
        }
    }

    @Override
    public LayoutFont createFont( String name, int style, int size, String cs ) throws ReportException
    {
        // Fonts come from the render session's font cache.
        return RenderSessionHolder.getSession().getFontCache().getFont( name, style, size, false, false );
    }

    /**
     * Pixel width between the first and last position; null or empty input gives 0.
     */
    private int tableWidth( int[] widths2 )
    {
        int width = 0;
        if( widths2 != null && widths2.length != 0 )
        {
            width = ( widths2[widths2.length - 1] - widths2[0] ) / 15;
        }
        return width;
    }

    /**
     * Pixel width of each column between adjacent positions.
     */
    private int[] columnWidths( int[] widths2 )
    {
        int[] standard = new int[widths2.length - 1];
        for( int k2 = 0; k2 < widths2.length - 1; k2++ )
        {
            standard[k2] = ( widths2[k2 + 1] - widths2[k2] ) / 15;
        }
        return standard;
    }

    private String formatFieldValue( FieldElement el )
    {
        // The raw value passes through the manual format formula. Strings are used as they are,
        // null gives null so nothing is written, and a null from formatting becomes 'No Data'.
        Object val = el.rawValue;
        Object objVal = FormulaEvaluator.evaluateObjectStrict( el.getManualFormatFormula(), val, el.dataField );

        String txt;
        if( objVal instanceof String )
        {
            txt = (String)objVal;
        }
        else
        {
            if( objVal == null )
            {
                return null;
            }
            txt = el.format( this, objVal );
        }

        if( txt == null )
        {
            txt = "No Data";
        }

        return txt;
    }
}
