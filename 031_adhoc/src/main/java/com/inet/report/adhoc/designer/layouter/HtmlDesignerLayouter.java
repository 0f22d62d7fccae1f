/*
 * Turns the report engine's layout callbacks into RenderedElement objects and RenderedElementStyle
 * CSS rules for one designer page at a time. The caller sets page size and margins, calls
 * startPage, streams component, container, subreport, text box, table and drawing callbacks, and
 * then collects the page with finishPage, which also drops the page state. Coordinates arrive in
 * twips. Containers (Section2), subreports (SectionRule), tables (TableBuilder) and text boxes
 * (HtmlBlockWriter) are built up in the current* fields, and each end callback hands the finished
 * builder to the builder that encloses it. One ZOrderManager and the page's style set are shared
 * with these builders, and image references in rich HTML are replaced by inline base64 data URLs.
 */
package com.inet.report.adhoc.designer.layouter;

import com.inet.font.layout.FontContext;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.util.ColorUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.RichTextLayouter;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.designer.RenderedElement;
import com.inet.report.adhoc.designer.RenderedElementStyle;
import com.inet.report.adhoc.designer.RenderedPage;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.CurrencyChunk;
import com.inet.report.layout.HyperlinkChunk;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.IndentChunk;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.layout.richhtml.ImageDownloader;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.ComponentLayout;
import com.inet.report.renderer.doc.HtmlLayout;
import com.inet.report.renderer.doc.StyledLayout;
import com.inet.report.renderer.doc.ZOrderManager;
import com.inet.report.renderer.html.HtmlFontMapper;
import com.inet.report.renderer.html.HtmlUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Layouter for the designer.
 */
@SuppressWarnings("UnusedParameters")
public class HtmlDesignerLayouter implements ComponentLayout, HtmlLayout, StyledLayout {

    /**
     * Page margins in twips as given by setPageLayout; startPage converts them into the pixel
     * padding of the page element.
     */
    private int pageTopMargin;
    private int pageLeftMargin;
    private int pageBottomMargin;

    private int pageRightMargin;

    /**
     * Page size, passed unchanged to RenderedElement.forPage for each page element.
     */
    private int pageWidth;
    private int pageHeight;
    /**
     * Elements and styles of the page being built. Both are created by startPage and set to null
     * by finishPage, so every drawing callback needs a preceding startPage. The LinkedHashSet
     * keeps styles in insertion order and keeps only one of several equal styles.
     */
    private List<@Nonnull RenderedElement> renderedElements;
    private Set<@Nonnull RenderedElementStyle> renderedStyles;

    /**
     * Incremented by each startPage and used to build the page renderer ID, so the first page's ID
     * is built from 1.
     */
    private int pageCount;
    @Nonnull
    private String pageRendererId;

    /**
     * Renderer ID from the latest startReportComponent. Every container, subreport, text box, box,
     * line, image, table and cell created afterwards is tagged with it.
     */
    private String componentRendererId;



    /**
     * Builders that are open at the moment; each end callback finishes its builder and clears the
     * field. The SectionRule keeps the container it was started in, and endSubreport restores that
     * container.
     */
    private Section2 currentContainer;
    private HtmlBlockWriter currentTextBox;
    private TableBuilder currentTable;
    private SectionRule currentSubreport;
    /**
     * groupDepth goes up in startGroup and down in endGroup. listDepth counts the lists opened in
     * the current text box or cell. bulletIndex counts the non-tab indents since the last line
     * break; drawChunk uses it with listDepth to emulate list indentation.
     */
    private int groupDepth;
    private int listDepth;
    private int bulletIndex;

    /**
     * Shared with every Section2, SectionRule and RenderedElement builder created here, and
     * notified by startPage, startSubreport and endSubreport.
     */
    @Nonnull
    private final ZOrderManager zOrderManager;

    /**
     * Creates a new instance of HtmlDesignerLayouter.
     */
    public HtmlDesignerLayouter() {
        // Created once for the layouter's lifetime; startPage notifies it at each new page instead
        // of replacing it.
        this.zOrderManager = new ZOrderManager();
    }

    @Override
    public void setPageLayout( int pageWidth, int pageHeight, boolean outputLandscape, int pageTopMarginInTwips, int pageLeftMarginInTwips,
                               int pageBottomMarginInTwips, int pageRightMarginInTwips ) {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "setPageLayout" );
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "pageTopMarginInTwips: " + pageTopMarginInTwips );
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "pageLeftMarginInTwips: " + pageLeftMarginInTwips );

        // Values are only stored here; startPage reads them, so each page uses the margins from
        // the most recent call.
        this.pageTopMargin = pageTopMarginInTwips;
        this.pageLeftMargin = pageLeftMarginInTwips;
        this.pageBottomMargin = pageBottomMarginInTwips;
        this.pageRightMargin = pageRightMarginInTwips;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
    }

    @Override
    public void startPage() {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "startPage" );
        // Fresh collections for each page, because finishPage passed the previous ones to its
        // RenderedPage.
        renderedElements = new ArrayList<>();
        renderedStyles = new LinkedHashSet<>();
        pageCount++;

        zOrderManager.startPage();

        // Page element style: with border-box sizing and the margins as padding, the page's outer
        // size stays at pageWidth by pageHeight and the margins are reserved inside it.
        Map<String, String> mapProps = new HashMap<String, String>();
        mapProps.put( "position", "relative" );
        mapProps.put( "box-sizing", "border-box" );
        mapProps.put( "padding-top", HtmlUtils.twipsToPixel( pageTopMargin ) + "px" );
        mapProps.put( "padding-left", HtmlUtils.twipsToPixel( pageLeftMargin ) + "px" );
        mapProps.put( "padding-bottom", HtmlUtils.twipsToPixel( pageBottomMargin ) + "px" );
        mapProps.put( "padding-right", HtmlUtils.twipsToPixel( pageRightMargin ) + "px" );

        pageRendererId = RenderedElement.createRendererID( pageCount );
        RenderedElementStyle pageStyle = RenderedElementStyle.forElement( mapProps );
        renderedStyles.add( pageStyle );

        RenderedElement pageRenderedElement = RenderedElement.forPage( pageRendererId, 0, 0, pageWidth, pageHeight, pageStyle.getClassName() );
        renderedElements.add( pageRenderedElement );

        // Global rules: lists get zero top and bottom margin, and font elements inside list items
        // are displayed as blocks.
        Map<String, String> mapProps2 = new HashMap<String, String>();
        mapProps2.put( "margin-top", "0px");
        mapProps2.put( "margin-bottom", "0px");
        RenderedElementStyle glColorStyle = RenderedElementStyle.forGlobalRule( "ul, ol", mapProps2 );
        renderedStyles.add( glColorStyle );

        renderedStyles.add( RenderedElementStyle.forGlobalRule("li font", Map.of("display", "block")));

        // The loc element is a zero-width left float whose content overflows visibly, so it takes
        // up no horizontal space next to its siblings.
        Map<String, String> mapProps3 = new HashMap<String, String>();
        mapProps3.put( "position", "relative");
        mapProps3.put( "float", "left");
        mapProps3.put( "width", "0px");
        mapProps3.put( "max-width", "0px");
        mapProps3.put( "overflow", "visible");
        RenderedElementStyle locStyle = RenderedElementStyle.forElement( "loc", mapProps3 );
        renderedStyles.add( locStyle );

        // The sec::after rule adds an empty block that clears both float sides after each sec, so
        // a section's height includes floated children such as loc.
        Map<String, String> mapProps4 = new HashMap<String, String>();
        mapProps4.put( "content", "''");
        mapProps4.put( "clear", "both");
        mapProps4.put( "display", "block");
        RenderedElementStyle secStyle = RenderedElementStyle.forElement( "sec::after", mapProps4 );
        renderedStyles.add( secStyle );

        // element styles without properties
        addElementStyle( "sec" );
        addElementStyle( "msobox" );
        addElementStyle( "msoln" );
        addElementStyle( "box" );
        addElementStyle( "ln" );
        addElementStyle( "tbox" );
        addElementStyle( "img" );
        addElementStyle( "sr" );
        addElementStyle( "tbl" );
    }

    /**
     * Registers a style with no properties for the element name id, so the element kind has a
     * style entry even though it needs no rules.
     */
    private void addElementStyle( @Nonnull String id )
    {
        RenderedElementStyle style = RenderedElementStyle.forElement( id, new HashMap<>() );
        renderedStyles.add( style );
    }

    /**
     * Wraps the page's elements and styles in a RenderedPage and drops the references, so the next
     * page must begin with startPage.
     */
    @Nonnull
    public RenderedPage finishPage() {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "endPage" );
        RenderedPage renderedPage = new RenderedPage( renderedElements, renderedStyles );
        renderedElements = null;
        renderedStyles = null;
        return renderedPage;
    }

    @Override
    public void startReportComponent( Object customId, int areaIndex, int pageIndex ) {
        // customId must not be null; String.valueOf gives the text used in the ID. Inside a
        // subreport, the parent container's renderer ID is added as the first part.
        assert customId != null;
        String customIdStr = String.valueOf( customId );
        if( isInSubreport() )
        {
            componentRendererId = RenderedElement.createRendererID( currentSubreport.getParentContainer().getRendererId(), customIdStr, areaIndex, pageIndex );
        }
        else
        {
            componentRendererId = RenderedElement.createRendererID( customIdStr, areaIndex, pageIndex );
        }

        AdHocServerPlugin.DESIGNER_LOGGER.debug( "startReportComponent: " + componentRendererId );
    }

    private boolean isInSubreport()
    {
        return currentSubreport != null;
    }

    @Override
    public void startContainer( int left, int top, int width, int height, int adornmentID, boolean containsChildrenWithMSO ) throws ReportException {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( String.format( "startContainer: x=%d, y=%d, w=%d, h=%d, underlayFollow=%b", left, top, width, height,
                                                                containsChildrenWithMSO ) );

        // Each call replaces currentContainer. The new Section2 gets the component ID, its bounds
        // in twips, the adornment ID, and the shared z-order manager and style set.
        // containsChildrenWithMSO is only logged.
        currentContainer = new Section2( componentRendererId, left, top, width, height, adornmentID, zOrderManager, renderedStyles );
    }

    @Override
    public void endContainer() throws ReportException {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "endContainer" );

        // The container is finished before it is handed on. Inside a subreport it goes to the
        // SectionRule. Otherwise the container element, placed under the page ID, is added to the
        // page list, followed by its child elements.
        currentContainer.finish();

        if( isInSubreport() )
        {
            currentSubreport.addContainer( currentContainer );
        }
        else
        {
            renderedElements.add( currentContainer.toRenderedElement( pageRendererId, false ) );
            renderedElements.addAll( currentContainer.getElements() );
        }

        // Cleared, so later drawing needs a new startContainer.
        currentContainer = null;
    }

    @Override
    public void startSubreport( int left, int top, int width, int height, @Nonnull Adornment subreportAdornment, String bookmark ) throws ReportException {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( String.format( "startSubreport: x=%d, y=%d, w=%d, h=%d", left, top, width, height ) );

        // The bookmark, like the hyperlinks and bookmarks in the other callbacks, is HTML-encoded
        // before it is embedded.
        bookmark = StringFunctions.encodeHTML( bookmark );

        // The current container becomes the subreport's parent and is then cleared. Containers
        // inside the subreport are therefore collected by the SectionRule in endContainer and are
        // not added to the page.
        currentSubreport = new SectionRule( componentRendererId, left, top, width, height, subreportAdornment, bookmark, currentContainer, zOrderManager, renderedStyles );
        currentContainer = null;

        zOrderManager.startSubreport();
    }

    @Override
    public void endSubreport() throws ReportException {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "endSubreport" );

        // The subreport is finished first. Then the parent container saved by startSubreport
        // becomes current again and receives the subreport.
        currentSubreport.finish();

        currentContainer = currentSubreport.getParentContainer();
        currentContainer.addSubreport( currentSubreport );
        currentSubreport = null;

        zOrderManager.endSubreport();
    }

    @Override
    public void startGroup( int groupLevel, String bookmark, String visibilityToggle ) throws ReportException {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "startGroup" );

        groupDepth++;
    }

    @Override
    public void endGroup() {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "endGroup" );

        groupDepth--;
    }

    @Override
    public void startTextBox( int left, int top, int width, int height, boolean canGrow, @Nonnull Adornment txtbxAdornment, int vAlign,
                              int rotationAngle, int rotationMode, String hyperlink, String bookmark, boolean isRichText ) throws ReportException {
        hyperlink = StringFunctions.encodeHTML( hyperlink );
        bookmark = StringFunctions.encodeHTML( bookmark );

        // Each text box starts with no open list; drawChunk raises listDepth for the lists its
        // chunks open.
        listDepth = 0;

        // Rich text and rotated boxes never grow: canGrow is forced to false for them before the
        // writer is created.
        if( isRichText || ( rotationAngle != 0 ) )
        {
            canGrow = false;
        }

        AdHocServerPlugin.DESIGNER_LOGGER.debug( String.format( "startTextBox: x=%d y=%d w=%d h=%d (twips)", left, top, width, height ) );
        // Chunks from drawChunk are added to this writer until endTextBox finishes it.
        currentTextBox = HtmlBlockWriter.create( componentRendererId, left, top, width, height, canGrow, txtbxAdornment, vAlign, rotationAngle,
                                            rotationMode, hyperlink, bookmark, isRichText );
    }

    @Override
    public void drawChunk( @Nonnull Chunk chunk, int textStyle, int top, int vAlign ) throws ReportException {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "drawChunk(type=" + chunk.getChunkType() + "): " + chunk );
        // Dispatches on the numeric chunk type. Each case casts the chunk to its matching class
        // and forwards the data to the current text box; types not listed here are ignored.
        switch( chunk.getChunkType() )
        {
            case 8: // currency
                final CurrencyChunk currencyChunk = (CurrencyChunk) chunk;
                currentTextBox.addCurrency( currencyChunk.getPrefix(), currencyChunk.getValue(), currencyChunk.getSuffix(), currencyChunk.getSuffixSize(),
                                  currencyChunk.getFontContext() );
                break;
            case 1: // text
                final TextChunk textChunk = (TextChunk) chunk;
                currentTextBox.addText( textChunk.getText(), textChunk.getFontContext(), vAlign );
                break;
            case 2: // line break
                final LineBreakChunk lineBreakChunk = (LineBreakChunk) chunk;
                // Line spacing is applied at every break. A word-wrap break passes the wrap
                // difference and its font. A plain line break writes one break, and any other
                // break writes two. The writer is told whether a list is open (listDepth > 0).
                currentTextBox.setLineSpacing( lineBreakChunk.getLineSpacingAbsolute(), lineBreakChunk.getLineSpacingRelative() );

                final boolean currentlyInList = listDepth > 0;

                if( lineBreakChunk.isWordWrapLineBreak() )
                {
                    currentTextBox.addWordWrap( lineBreakChunk.getWordWrapDiff(), lineBreakChunk.getWordWrapDiffFontContext() );
                }
                else if( lineBreakChunk.isOnlyLineBreak() )
                {
                    currentTextBox.addLineBreak( currentlyInList );
                }
                else
                {
                    currentTextBox.addLineBreak( currentlyInList );
                    currentTextBox.addLineBreak( currentlyInList );
                }
                // bulletIndex counts indents per line, so every break restarts the count.
                bulletIndex = 0;
                break;
            case 5: // indent
                // A tab indent is written as a tab. Other indents emulate list nesting: while
                // listDepth does not exceed bulletIndex, an even index opens a DISK list and an
                // odd index adds a bullet with value 0 and no type. Trace from 0/0: the first
                // indent opens a list (depth 1, index 1), the second adds a bullet (index 2), and
                // the third opens a nested list (depth 2, index 3). After a break the index is 0,
                // and 2 <= 0 fails, so indents add nothing while two lists stay open.
                final IndentChunk indentChunk = (IndentChunk) chunk;
                if( indentChunk.isTab() )
                {
                    currentTextBox.addTab();
                }
                else
                {
                    //enforce list indentation
                    if( listDepth <= bulletIndex )
                    {
                        if( bulletIndex % 2 == 0 )
                        {
                            currentTextBox.startList( ListStyleType.DISK, vAlign );
                            listDepth++;
                        }
                        else
                        {
                            currentTextBox.addBullet( 0, null, vAlign );
                        }
                        bulletIndex++;
                    }
                }
                break;
            case 3: // bullet
                final BulletChunk bulletChunk = (BulletChunk) chunk;
                // Unknown bullet or list types fall back to DISK.
                ListStyleType type = ListStyleType.fromValue( bulletChunk.getBulletType(), ListStyleType.DISK );
                currentTextBox.addBullet( bulletChunk.getValue(), type, vAlign );
                break;
            case 4: // list
                final ListChunk listChunk = (ListChunk) chunk;
                // A start tag opens a list and raises listDepth. An end tag passes the current
                // depth to endList before lowering it.
                type = ListStyleType.fromValue( listChunk.getListType(), ListStyleType.DISK );
                if( listChunk.isBeginningTag() )
                {
                    currentTextBox.startList( type, vAlign );
                    listDepth++;
                }
                else
                {
                    currentTextBox.endList( type, listDepth );
                    listDepth--;
                }
                break;
            case 6: // image
                final ImageChunk imageChunk = (ImageChunk) chunk;
                final BufferedImage img = imageChunk.getImage();
                if( img != null )
                {
                    // Width and height are multiplied by 15 to give twips, e.g. 40 by 20 becomes
                    // 600 by 300. Chunks without an image are skipped.
                    final int originalWidth = imageChunk.getWidth() * 15;
                    final int originalHeight = imageChunk.getHeight() * 15;
                    currentTextBox.addImage( img, originalWidth, originalHeight, vAlign );
                }
                break;
            case 7: // hyperlink
                final HyperlinkChunk hyperlinkChunk = (HyperlinkChunk) chunk;
                if( hyperlinkChunk.isBeginningTag() )
                {
                    // Start and end tags open and close a link in the writer; the start tag
                    // carries the URL and the colour.
                    currentTextBox.startHyperlink( hyperlinkChunk.getURL(), hyperlinkChunk.getColor() );
                }
                else
                {
                    currentTextBox.endHyperlink();
                }
                break;
        }
    }

    @Override
    public void endTextBox() throws ReportException {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "endTextBox" );

        // The finished text box goes into the open table if there is one, else into the current
        // container.
        currentTextBox.finish();

        if( currentTable != null )
        {
            currentTable.addTextBox( currentTextBox );
        }
        else
        {
            currentContainer.addTextBox( currentTextBox );
        }
        currentTextBox = null;
    }

    @Override
    public void drawBox( int left, int top, int width, int height, @Nonnull Adornment boxAdornment, @Nullable String hyperlink, String bookmark,
                         boolean isBelowMc ) throws ReportException {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "drawBox: mso=" + isBelowMc );

        // Thin borders are widened first, and box rounding is then corrected on the widened
        // adornment. The box goes to the open table, or else to the container together with
        // isBelowMc.
        boxAdornment = widenThinBorders( boxAdornment );

        boxAdornment = HtmlUtils.correctBoxRoundingIfNecessary( width, height, isBelowMc, boxAdornment );

        hyperlink = StringFunctions.encodeHTML( hyperlink );
        bookmark = StringFunctions.encodeHTML( bookmark );

        if( currentTable != null )
        {
            currentTable.addBox( componentRendererId, left, top, width, height, boxAdornment, hyperlink, bookmark );
        }
        else
        {
            currentContainer.addBox( componentRendererId, left, top, width, height, boxAdornment, hyperlink, bookmark, isBelowMc );
        }
    }

    @Override
    public void drawLine( int left, int rTop, int width, int height, @Nonnull Adornment lineAdornment, boolean isBelowMc ) throws ReportException {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( String.format( "drawLine: x=%d y=%d w=%d h=%d mso=%b", left, rTop, width, height, isBelowMc ) );

        boolean heightIsZero = false;
        boolean widthIsZero = false;

        // Negative extents are normalised by moving the origin, e.g. left 100 with width -40
        // becomes left 60 with width 40. A zero width or height marks a vertical or horizontal
        // line.
        if( width == 0 )
        {
            widthIsZero = true;
        }
        else if( width < 0 )
        {
            left += width;
            width = -width;
        }

        if( height == 0 )
        {
            heightIsZero = true;
        }
        else if( height < 0 )
        {
            rTop += height;
            height = -height;
        }

        // A line with only one zero extent is kept; only lines where both extents are zero are
        // dropped.
        if( widthIsZero && heightIsZero )
        {
            //ignore zero length lines
            return;
        }

        // heightIsZero, which is true for a horizontal line, is passed before the thin borders are
        // widened.
        HtmlUtils.correctLineStyles( heightIsZero, lineAdornment );

        lineAdornment = widenThinBorders( lineAdornment );

        if( currentTable != null )
        {
            currentTable.addLine( componentRendererId, left, rTop, width, height, lineAdornment );
        }
        else
        {
            currentContainer.addLine( componentRendererId, left, rTop, width, height, lineAdornment, isBelowMc );
        }
    }

    @Nonnull
    private Adornment widenThinBorders( @Nonnull Adornment adornment )
    {
        // If the line width is below 15 twips and at least one side style is non-zero, a copy is
        // returned with width 15 and the border colour passed through
        // ColorUtils.setMinTransparenceLevel at 0.3. E.g. width 5 with a top style set becomes 15.
        // Width 5 with all four styles 0 is returned unchanged.
        if( ( adornment.getLineWidth() < 15 ) && ( ( adornment.getLeftStyle() != 0 ) ||
                                                   ( adornment.getTopStyle() != 0 ) ||
                                                   ( adornment.getRightStyle() != 0 ) ||
                                                   ( adornment.getBottomStyle() != 0 ) ) )
        {
            adornment = adornment.createAdornmentwithModifiedLineColorAndLineWidth( ColorUtils.setMinTransparenceLevel( adornment.getBorderColor(), 0.3f ),
                                                                                    15 );
        }
        return adornment;
    }

    /**
     * Signatures, form fields and sorting controls are only logged; they add nothing to the page.
     */
    @Override
    public void startSignature( int left, int top, int width, int height, Adornment sigLineAdornment, CertificateInfo certificateInfo )
            throws ReportException {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "startSignature" );
    }

    @Override
    public void endSignature() throws ReportException {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "endSignature" );
    }

    @Override
    public void drawFormField( int left, int top, int width, int height, Adornment adornment, int fieldType, String[] values,
                               FontContext fontContext, String info ) throws ReportException {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "drawFormField" );
    }

    @Override
    public void drawSorting( int x, int y, int width, int height, Adornment styleProps, String bmName, String canvasText, boolean horizontal,
                             boolean numeric ) throws ReportException {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "drawSorting" );
    }

    @Override
    public byte[] drawImage( @Nullable Image image, byte @Nullable [] imageBytes, @Nullable String imageFormatHint, @Nonnull Rectangle frameRect,
                             @Nonnull Rectangle imageGardenRect, @Nonnull Adornment imageAdornment, String hyperlink,
                             String bookmark ) throws ReportException {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "drawImage" );

        Rectangle frameRectTentative =
                new Rectangle( frameRect.x, frameRect.y, frameRect.width, frameRect.height );//do not modify the original rectangle
        // The garden rectangle is made relative to the frame: a frame at x=1000 and a garden at
        // x=1200 give x=200.
        Rectangle imageGardenRectTentative = new Rectangle( imageGardenRect.x - frameRect.x, imageGardenRect.y - frameRect.y,
                                                            imageGardenRect.width, imageGardenRect.height );//do not modify the original rectangle

        hyperlink = StringFunctions.encodeHTML( hyperlink );
        bookmark = StringFunctions.encodeHTML( bookmark );

        // When no bytes are passed, the image, which must be a BufferedImage, is turned into bytes
        // with IOFunctions.getDataURL. On IOException the stack trace is printed and imageBytes
        // stays null.
        if( ( imageBytes == null ) && ( image != null ) )
        {
            try
            {
                imageBytes = IOFunctions.getDataURL( (BufferedImage) image );
            }
            catch( IOException e )
            {
                BaseUtils.printStackTrace( e );
            }
        }

        // The element goes to the open table if there is one, else to the current container.
        ImageElement imageElement = new ImageElement( componentRendererId, (BufferedImage) image, imageBytes, frameRectTentative, imageGardenRectTentative, imageAdornment, hyperlink, bookmark );

        if( currentTable != null )
        {
            currentTable.addImage( imageElement );
        }
        else
        {
            currentContainer.addImage( imageElement );
        }

        // Returns the bytes that were used, which are the generated ones when none were passed in.
        return imageBytes;
    }

    @Override
    public Graphics2D createGraphics( int x, int y, int width, int height, @Nonnull Adornment adornment, String hyperlink, String bookmark )
            throws ReportException {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "createGraphics" );
        // Returns null: this layouter offers no Graphics2D surface to draw on.
        return null;
    }

    @Override
    public void removeGraphics( Graphics2D g2d, Exception e ) {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "removeGraphics" );
    }

    @Override
    public void startTable( int left, int rTop, int[] columnWidth, int[] rowHeight, @Nonnull Adornment borders, String hyperlink, String bookmark,
                            @Nonnull Insets padding ) throws ReportException {
        // reduce table origin by top border size
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "startTable" );
        // E.g. rTop 2000 with a top border size of 30 gives 1970.
        rTop = rTop - borders.getTopBorderSize();

        hyperlink = StringFunctions.encodeHTML( hyperlink );
        bookmark = StringFunctions.encodeHTML( bookmark );

        // Until endTable, text boxes, boxes, lines and images are routed to this builder instead
        // of the container.
        currentTable = TableBuilder.create( componentRendererId, left, rTop, columnWidth, rowHeight, borders, hyperlink, bookmark, renderedStyles );
    }

    @Override
    public void startRow() throws ReportException {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "startRow" );
        currentTable.startRow();
    }

    @Override
    public void startCell( int columnIndex, int rowIndex, int colSpan, int rowSpan, @Nonnull CellAdornment cellAdornment,
                           @Nullable Adornment textboxAdornment, Insets padding, int vAlign, int rotationAngle, int rotationMode, String hyperlink,
                           String bookmark ) throws ReportException {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( String.format( "startCell: col=%d, row=%d", columnIndex, rowIndex ) );

        hyperlink = StringFunctions.encodeHTML( hyperlink );
        bookmark = StringFunctions.encodeHTML( bookmark );

        // Each cell starts with no open list, like a text box.
        listDepth = 0;

        // The cell's writer from the table builder becomes the current text box, so the following
        // chunks go into this cell.
        currentTextBox = currentTable.createCell( componentRendererId, columnIndex, rowIndex, colSpan, rowSpan, vAlign, rotationAngle, rotationMode,
                                                      cellAdornment, textboxAdornment, padding, hyperlink, bookmark );
    }

    @Override
    public void endCell() throws ReportException {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "endCell" );

        // When a writer is current, it is dropped without being finished if the table skips empty
        // cells and the writer is empty. Otherwise it is finished and added to the table.
        if( currentTextBox != null )
        {
            boolean emptyCell = currentTable.skipsEmptyCells() && currentTextBox.isEmpty();
            if( !emptyCell )
            {
                currentTextBox.finish();
                currentTable.addTextBox( currentTextBox );
            }
            currentTextBox = null;
        }
        // The table's endCell runs whether or not a writer existed.
        currentTable.endCell();
    }

    @Override
    public void endRow() throws ReportException {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "endRow" );
        currentTable.endRow();
    }

    @Override
    public void endTable() throws ReportException {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "endTable" );
        // The finished table goes into the current container. currentTable is then cleared, so
        // later drawing goes to the container again.
        currentTable.finish();
        currentContainer.addTable( currentTable );
        currentTable = null;
    }

    @Override
    public void startMulticolumnRegion( int[] columnPositions, boolean acrossThenDown ) {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "startMulticolumnRegion" );
    }

    @Override
    public void endMulticolumnRegion() {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "endMulticolumnRegion" );
    }

    @Override
    public void repeatGroupHeaders() {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "repeatGroupHeaders" );
    }

    @Override
    public void startBand( int height, int[] groupLevelHeights ) throws ReportException {

    }

    @Override
    public void endBand() throws ReportException {

    }


    /**
     * Wraps an HTML fragment in a div and adds it to the current text box, which must be open.
     * Double quotes become single quotes first, so the single-quoted alt and reference patterns
     * below can match. Logical font names are replaced after that.
     */
    public void drawHtml( String html, FontContext fontContext, int top, int height, int bottomPadding ) {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "drawHtml" );
        html = html.replace( '"', '\'' );
        html = HtmlFontMapper.replaceLogicalFontsInHtmlFormula( html );
        // Embedded images
        final List<ImageDownloader.ImageRefData> pendingImages = ImageDownloader.getPendingImagesForCurrentSession();
        // Alt texts are stripped and image data is embedded only when ImageDownloader reports
        // pending images for the current session.
        if (pendingImages != null)
        {
            html = stripImageAltText(html);
            html = embedImageData( html, pendingImages );
        }
        MemoryStream ms = new MemoryStream();
        ms.writeASCII( "<div class='hclip no-scaling'" );
        // A style attribute is written only for a top offset, a finite non-zero height or bottom
        // padding. Twips are divided by 15 to give pixels: top 300 and height 1500 give
        // margin-top:-20px and, from compatibility level 21 on, height:120px, because the height
        // covers top plus height.
        if( top != 0 || ( height != 0 && height < Integer.MAX_VALUE ) || bottomPadding > 0 )
        {
            ms.writeASCII( "style='" );
            if( top != 0 )
            {
                ms.writeASCII( "margin-top:-" );
                ms.writeIntAsString( top / 15 );
                ms.writeASCII( "px;" );
            }
            if( RichTextLayouter.COMPATIBILITY_LEVEL.get() >= 21 )
            {
                if( height < Integer.MAX_VALUE )
                {
                    ms.writeASCII( " height:" );
                    ms.writeIntAsString( ( top + height ) / 15 );
                    ms.writeASCII( "px;" );
                }
                if( bottomPadding > 0 )
                {
                    ms.writeASCII( " padding-bottom:" );
                    ms.writeIntAsString( bottomPadding / 15 );
                    ms.writeASCII( "px;" );
                }
            }
            ms.write( '\'' );
        }
        ms.write( '>' );
        ms.writeUTF8( html );
        ms.writeASCII( "</div>" );
        this.currentTextBox.addHtml( ms );
    }

    /**
     * strip the alt text
     *
     * @param html The raw html formula source
     * @return The formula source with the substring pair changed
     */
    @Nonnull
    private String stripImageAltText( @Nonnull String html) {
        // Copies html while leaving out each span from " alt='LOCALIZED_IMAGE_" through the next
        // "_REFERENCE'". E.g. "<img src='x' alt='LOCALIZED_IMAGE_a_REFERENCE'>" becomes "<img
        // src='x'>". If a start has no end, the loop stops and the rest is kept, the start
        // included.
        MemoryStream ms = new MemoryStream();
        String altBegin = " alt='LOCALIZED_IMAGE_";
        String altEnd = "_REFERENCE'";
        int lastIndex = 0;
        int altPos = html.indexOf(altBegin);
        while (altPos >= 0)
        {
            if (altPos > lastIndex)
            {
                ms.writeUTF8( html.substring( lastIndex, altPos ) );
                lastIndex = altPos;
            }
            int altEndPos = html.indexOf(altEnd, altPos);
            if (altEndPos < 0)
            {
                break;
            }
            altEndPos += altEnd.length();
            lastIndex = altEndPos;
            altPos = html.indexOf(altBegin, altEndPos);
        }
        if (lastIndex < html.length())
        {
            ms.writeUTF8( html.substring( lastIndex, html.length() ) );
        }
        return ms.toString();
    }

    /**
     * Replace image name references with the embedded image data in the html formula text
     *
     * @param html          The raw html formula source
     * @param pendingImages The (localized) image data to be embedded
     * @return The formula source with the substring "localized_image_imagename" replaced
     */
    @Nonnull
    private String embedImageData( @Nonnull String html, @Nonnull List<ImageDownloader.ImageRefData> pendingImages ) {
        // Each pending image with data makes its own pass over html and rebuilds it. A token runs
        // from LOCALIZED_IMAGE_ to the next _REFERENCE. Tokens equal to the image's store name are
        // replaced by a data URL, and other tokens are copied unchanged because lastIndex stays at
        // their start. Images without data, or html without any token, leave html as it is.
        for( ImageDownloader.ImageRefData pendingImage : pendingImages )
        {
            byte[] dataToExport = pendingImage.getDataToExport();
            if (dataToExport == null)
            {
                continue;
            }
            String searchStr = "LOCALIZED_IMAGE_";
            String searchEndStr = "_REFERENCE";
            int lastIndex = 0;
            int indexFound = html.indexOf( searchStr );
            if( indexFound < 0 )
            {
                continue;
            }
            MemoryStream ms = new MemoryStream();
            while( indexFound >= 0 )
            {
                if (indexFound > lastIndex)
                {
                    ms.writeUTF8( html.substring( lastIndex, indexFound ) );
                    lastIndex = indexFound;
                }
                int endIndex = html.indexOf( searchEndStr, indexFound );
                if (endIndex < 0)
                {
                    break;
                }
                endIndex += searchEndStr.length();
                String foundRef = html.substring( indexFound, endIndex );
                if( pendingImage.getStoreName().equals( foundRef ) )
                {
                    ms.writeASCII( "data:");
                    String mimeType = MimeTypes.getMimeTypeFromData( dataToExport );
                    // Only PNG, JPEG, GIF, SVG and WebP types are written. For any other type the
                    // URL reads data:;base64, followed by the encoded bytes.
                    switch( mimeType )
                    {
                        case "image/png":
                        case "image/jpeg":
                        case "image/gif":
                        case "image/svg+xml":
                        case "image/webp":
                            ms.writeASCII( mimeType );
                            break;
                        default:
                            // leave out the mime type
                            break;
                    }
                    ms.writeASCII( ";base64," );
                    ms.write( Base64.getEncoder().encode( dataToExport ) );
                    lastIndex = endIndex;
                }
                // Searching resumes after the token's end, whether or not the token matched.
                indexFound = html.indexOf( searchStr, endIndex );
            }
            // The text after the last replaced token is copied, and the result is the input for
            // the next image's pass.
            if (lastIndex < html.length())
            {
                ms.writeUTF8( html.substring( lastIndex, html.length() ) );
            }
            html = ms.toString();
        }
        return html;
    }
}
