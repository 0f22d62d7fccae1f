/*
 * Collects, page by page, the HTML elements and CSS styles the designer shows, by receiving the
 * renderer's layout callbacks and converting twip coordinates to pixels. setPageLayout stores
 * margins and page size. startPage opens fresh element and style lists headed by a page element,
 * and finishPage hands them out as a RenderedPage and drops them. startReportComponent sets the
 * renderer ID that later containers, text boxes, tables and drawn elements are created with. The
 * fields container, textBox, table and subreport each hold one open layout, and drawing goes into
 * the open table if there is one, else into the open container.
 */
package com.inet.report.adhoc.designer.layouter;

import static com.inet.report.adhoc.AdHocServerPlugin.DESIGNER_LOGGER;

import com.inet.font.layout.FontContext;
import com.inet.lib.util.ColorUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.adhoc.designer.RenderedElement;
import com.inet.report.adhoc.designer.RenderedElementStyle;
import com.inet.report.adhoc.designer.RenderedPage;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.HyperlinkChunk;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.IndentChunk;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.ComponentLayout;
import com.inet.report.renderer.doc.StyledLayout;
import com.inet.report.renderer.html.HtmlUtils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Layout that collects the rendered elements and styles of a page for the designer's rendering.
 *
 */
public class DesignerLayout implements ComponentLayout, StyledLayout {

    /**
     * Top page margin in twips, kept unconverted because startContainer adds it to twip
     * coordinates before converting the sum to pixels.
     */
    private int topMargin = 0;

    /**
     * Left page margin in twips; like topMargin it is added only to containers outside a
     * subreport.
     */
    private int leftMargin = 0;

    /**
     * Page width in pixels, written into the page element's CSS width by startPage; 0 until
     * setPageLayout has run.
     */
    private int pageWidth = 0;

    /**
     * Page height in pixels, used the same way as pageWidth for the CSS height.
     */
    private int pageHeight = 0;

    /**
     * Elements of the page being built; created by startPage and set to null by finishPage, so
     * anything that adds to it needs an open page.
     */
    private List<@Nonnull RenderedElement> renderedElements;

    /**
     * CSS styles belonging to renderedElements, with the same lifetime.
     */
    private List<@Nonnull RenderedElementStyle> renderedStyles;

    /**
     * Counts pages over this layout's lifetime; it starts at 0, so the first startPage produces
     * page 1.
     */
    private int pageNumber = 0;

    /**
     * Renderer ID of the current page element, used as the parent ID when a finished top-level
     * container is turned into an element.
     */
    private String pageRendererId;

    /**
     * Renderer ID of the current report component, passed to each container, subreport, text box,
     * table, cell and drawn element created until the next startReportComponent.
     */
    private String containerRendererId;

    /**
     * Container currently open; null after endContainer and after startSubreport, which moves it
     * into the subreport as its parent.
     */
    private DivLayout container;

    /**
     * Writer of the open text box or table cell that chunks are drawn into; while it is null,
     * drawChunk returns without output.
     */
    private HtmlElementWriter textBox;

    /**
     * Open table, if any; while it is set, text boxes, boxes, lines and images go into the table
     * instead of the container.
     */
    private TableLayout table;

    /**
     * Open subreport frame; being non-null is what isInSubreport tests, and that changes how
     * renderer IDs and container positions are computed.
     */
    private BorderedDivLayout subreport;

    /**
     * @see com.inet.report.renderer.doc.DocumentWriter#setPageLayout
     */
    public void setPageLayout( int width, int height, boolean landscape, int pageTopMarginInTwips,
                               int pageLeftMarginInTwips, int pageBottomMarginInTwips, int pageRightMarginInTwips ) {
        DESIGNER_LOGGER.debug( "setPageLayout" );
        DESIGNER_LOGGER.debug( "pageTopMarginInTwips: " + pageTopMarginInTwips );
        DESIGNER_LOGGER.debug( "pageLeftMarginInTwips: " + pageLeftMarginInTwips );
        // Margins stay in twips; only the page width and height are converted here.
        topMargin = pageTopMarginInTwips;
        leftMargin = pageLeftMarginInTwips;
        pageWidth = HtmlUtils.twipsToPixel( width );
        pageHeight = HtmlUtils.twipsToPixel( height );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startPage() {
        DESIGNER_LOGGER.debug( "startPage" );
        // Each page starts with new empty lists, so nothing from the previous page is carried
        // over.
        renderedElements = new ArrayList<>();
        renderedStyles = new ArrayList<>();

        pageNumber++;

        // The page element is the first entry, and its renderer ID becomes the parent of each
        // top-level container added later.
        RenderedElement page = RenderedElement.forPage( pageNumber );
        renderedElements.add( page );
        pageRendererId = page.getRendererID();

        // The page style is its pixel size plus relative positioning, e.g. a page of 800 by 1100
        // pixels gets width '800px' and height '1100px'.
        Map<String, String> styleAttributes = new HashMap<>();
        styleAttributes.put( "width", pageWidth + "px" );
        styleAttributes.put( "height", pageHeight + "px" );
        styleAttributes.put( "position", "relative" );
        RenderedElementStyle pageStyle = RenderedElementStyle.forElement( pageRendererId, styleAttributes );
        renderedStyles.add( pageStyle );
    }

    /**
     * Finishes the current page.
     *
     * @return the rendered elements and styles of the page
     */
    @Nonnull
    public RenderedPage finishPage() {
        DESIGNER_LOGGER.debug( "endPage" );
        // The current lists are wrapped and the fields cleared, so the next page must begin with
        // startPage before anything is added.
        RenderedPage page = new RenderedPage( renderedElements, renderedStyles );
        renderedElements = null;
        renderedStyles = null;
        return page;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startReportComponent( Object componentId, int currentRow, int currentPage ) {
        assert componentId != null;
        String id = String.valueOf( componentId );
        // Inside a subreport the ID is built with the renderer ID of the container that was open
        // when the subreport started, so the ID also depends on that parent.
        if( isInSubreport() ) {
            containerRendererId = RenderedElement.createRendererID( subreport.getParentLayout().getRendererID(), id, currentRow, currentPage );
        } else {
            containerRendererId = RenderedElement.createRendererID( id, currentRow, currentPage );
        }
        DESIGNER_LOGGER.debug( "startReportComponent: " + containerRendererId );
    }

    /**
     * True only between startSubreport and endSubreport.
     */
    private boolean isInSubreport() {
        return subreport != null;
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#startContainer
     */
    @Override
    public void startContainer( int xInTwips, int yInTwips, int wInTwips, int hInTwips, int backColor,
                                boolean bSCALECONTENT ) throws ReportException {
        DESIGNER_LOGGER.debug( String.format( "startContainer: x=%d, y=%d, w=%d, h=%d", xInTwips, yInTwips, wInTwips, hInTwips ) );
        int xInPixels;
        int yInPixels;
        // Subreport containers keep their coordinates as given; only top-level containers are
        // shifted by the page margins, e.g. x=200 twips with leftMargin 720 becomes 920 twips
        // before conversion.
        if( isInSubreport() ) {
            xInPixels = xInTwips;
            yInPixels = yInTwips;
        } else {
            xInPixels = xInTwips + leftMargin;
            yInPixels = yInTwips + topMargin;
        }

        // Conversion comes after the margin is added, so the whole sum is converted at once.
        xInPixels = HtmlUtils.twipsToPixel( xInPixels );
        yInPixels = HtmlUtils.twipsToPixel( yInPixels );
        wInTwips = HtmlUtils.twipsToPixel( wInTwips );
        hInTwips = HtmlUtils.twipsToPixel( hInTwips );

        // The new container replaces the field; endContainer or startSubreport sets it back to
        // null.
        container = DivLayout.create( containerRendererId, xInPixels, yInPixels, wInTwips, hInTwips, backColor );
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#endContainer
     */
    @Override
    public void endContainer() throws ReportException {
        DESIGNER_LOGGER.debug( "endContainer" );
        // The container is finished before its elements and styles are read or it is handed on.
        container.finish();

        if( isInSubreport() ) {
            // Containers inside a subreport go to the subreport frame instead of the page lists.
            subreport.addChildLayout( container );
        } else {
            // A top-level container becomes a child of the page element, followed by its own
            // elements and styles.
            renderedElements.add( container.toElement( pageRendererId ) );
            renderedElements.addAll( container.getElements() );
            renderedStyles.addAll( container.getStyles() );
        }
        container = null;
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#startSubreport
     */
    @Override
    public void startSubreport( int xInTwips, int yInTwips, int wInTwips, int hInTwips, Adornment adornment,
                                String altText ) throws ReportException {
        DESIGNER_LOGGER.debug( String.format( "startSubreport: x=%d, y=%d, w=%d, h=%d", xInTwips, yInTwips, wInTwips, hInTwips ) );
        xInTwips = HtmlUtils.twipsToPixel( xInTwips );
        yInTwips = HtmlUtils.twipsToPixel( yInTwips );
        wInTwips = HtmlUtils.twipsToPixel( wInTwips );
        hInTwips = HtmlUtils.twipsToPixel( hInTwips );

        // Alt text is HTML-encoded before it goes into the frame.
        altText = StringFunctions.encodeHTML( altText );

        // The container open at this point becomes the subreport's parent layout, which
        // startReportComponent uses for IDs and endSubreport restores; clearing container means
        // content inside the subreport must open its own containers.
        subreport = BorderedDivLayout.create( containerRendererId, xInTwips, yInTwips, wInTwips, hInTwips, adornment,
                                              altText, container );
        container = null;
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#endSubreport
     */
    @Override
    public void endSubreport() throws ReportException {
        DESIGNER_LOGGER.debug( "endSubreport" );
        subreport.finish();
        // Restoring the parent container lets the enclosing component continue, and the finished
        // frame is added to it as a bordered div.
        container = subreport.getParentLayout();
        container.addBorderedDiv( subreport );
        // Clearing the field ends subreport mode for IDs, positions and endContainer.
        subreport = null;
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#startGroup
     */
    @Override
    public void startGroup( int index, String id, String javaScript ) throws ReportException {
        // Groups are only logged; no element is produced for them.
        DESIGNER_LOGGER.debug( "startGroup" );
        // nothing yet...
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#endGroup
     */
    @Override
    public void endGroup() {
        DESIGNER_LOGGER.debug( "endGroup" );
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#startTextBox
     */
    @Override
    public void startTextBox( int xInTwips, int yInTwips, int wInTwips, int hInTwips, boolean canGrow,
                              Adornment adornment, int vAlign, int rotation, int glyphOrientation,
                              String qName, String altText, boolean isHTML ) throws ReportException {
        DESIGNER_LOGGER.debug( "startTextBox" );

        // Unlike startContainer, no page margin is added to text box coordinates.
        xInTwips = HtmlUtils.twipsToPixel( xInTwips );
        yInTwips = HtmlUtils.twipsToPixel( yInTwips );
        wInTwips = HtmlUtils.twipsToPixel( wInTwips );
        hInTwips = HtmlUtils.twipsToPixel( hInTwips );

        // Name and alt text are HTML-encoded here, so the writer receives them ready for markup.
        qName = StringFunctions.encodeHTML( qName );
        altText = StringFunctions.encodeHTML( altText );

        // The writer is told whether it belongs to a table, matching where endTextBox later hands
        // it.
        boolean inTable = table != null;
        textBox = HtmlElementWriter.create( containerRendererId, xInTwips, yInTwips, wInTwips, hInTwips, adornment,
                                            vAlign, qName, altText, inTable );
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#drawChunk
     */
    @Override
    public void drawChunk( Chunk chunk, int xInTwips, int yInTwips, int hAlign ) throws ReportException {
        DESIGNER_LOGGER.debug( "drawChunk: " + chunk );

        if( textBox == null ) {
            // no open text box to draw into
            return;
        }

        xInTwips = HtmlUtils.twipsToPixel( xInTwips );
        yInTwips = HtmlUtils.twipsToPixel( yInTwips );

        // Each type code is matched to the chunk subclass it is cast to; codes without a case are
        // ignored.
        switch( chunk.getChunkType() ) {
            case 1: {
                TextChunk textChunk = (TextChunk)chunk;
                // Text is HTML-encoded before it is appended with its font context and alignment.
                String txt = StringFunctions.encodeHTML( textChunk.getText() );
                textBox.appendText( txt, textChunk.getFontContext(), hAlign );
                break;
            }

            case 2: {
                LineBreakChunk lineBreakChunk = (LineBreakChunk)chunk;
                // Line spacing is applied before the break itself is written.
                textBox.setLineSpacing( lineBreakChunk.getLineSpacingAbsolute(), lineBreakChunk.getLineSpacingRelative() );
                // A word-wrap break appends the encoded wrap difference text instead of a break;
                // an explicit line break adds one break, and any other break adds two.
                if( lineBreakChunk.isWordWrapLineBreak() ) {
                    String wwSt = StringFunctions.encodeHTML( lineBreakChunk.getWordWrapDiff() );
                    textBox.appendSafeText( wwSt );
                } else if( lineBreakChunk.isOnlyLineBreak() ) {
                    textBox.appendLineBreak();
                } else {
                    textBox.appendLineBreak();
                    textBox.appendLineBreak();
                }
                break;
            }

            case 3: {
                BulletChunk bulletChunk = (BulletChunk)chunk;
                // An unmatched bullet type falls back to DISK, so addListItem never gets a null
                // style.
                ListStyleType type = ListStyleType.fromValue( bulletChunk.getBulletType(), ListStyleType.DISK );
                textBox.addListItem( bulletChunk.getValue(), type, hAlign );
                break;
            }

            case 4: {
                ListChunk listChunk = (ListChunk)chunk;
                // Beginning and end chunks of a list are mapped to beginList and endList calls on
                // the writer.
                if( listChunk.isBeginningTag() ) {
                    ListStyleType type = ListStyleType.fromValue( listChunk.getListType(), ListStyleType.DISK );
                    textBox.beginList( type, hAlign );
                } else {
                    textBox.endList();
                }
                break;
            }

            case 5: {
                IndentChunk indentChunk = (IndentChunk)chunk;
                // Only tab indents produce output; other indent chunks leave nothing in the text.
                if( indentChunk.isTab() ) {
                    textBox.appendSpaces();
                }
                break;
            }

            case 6: {
                ImageChunk imageChunk = (ImageChunk)chunk;
                // Chunk width and height are multiplied by 15 before being passed on, e.g. 20 by
                // 10 becomes 300 by 150.
                int imageWidth = imageChunk.getWidth() * 15;
                int imageHeight = imageChunk.getHeight() * 15;
                // The image is cast to BufferedImage, so the chunk is expected to hold one.
                textBox.appendImage( (BufferedImage)imageChunk.getImage(), imageWidth, imageHeight, hAlign );
                break;
            }

            case 7: {
                HyperlinkChunk hyperlinkChunk = (HyperlinkChunk)chunk;
                // A link is opened with its URL and color on the beginning chunk and closed on the
                // end chunk.
                if( hyperlinkChunk.isBeginningTag() ) {
                    textBox.openLink( hyperlinkChunk.getURL(), hyperlinkChunk.getColor() );
                } else {
                    textBox.closeLink();
                }
                break;
            }
        }
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#endTextBox
     */
    @Override
    public void endTextBox() throws ReportException {
        DESIGNER_LOGGER.debug( "endTextBox" );
        // The writer is finished first, then goes to the table if one is open, else to the
        // container, and the field is cleared.
        textBox.finish();
        if( table != null ) {
            table.addCellLayout(textBox);
        } else {
            container.addCell( textBox );
        }
        textBox = null;
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#drawBox
     */
    @Override
    public void drawBox( int xInTwips, int yInTwips, int wInTwips, int hInTwips, Adornment adornment, String qName,
                         String altText, boolean mso ) throws ReportException {
        DESIGNER_LOGGER.debug( "drawBox" );

        // Rounding is corrected with the width and height in twips, before they are converted.
        adornment = HtmlUtils.correctBoxRoundingIfNecessary( wInTwips, hInTwips, mso, adornment );
        xInTwips = HtmlUtils.twipsToPixel( xInTwips );
        yInTwips = HtmlUtils.twipsToPixel( yInTwips );
        wInTwips = HtmlUtils.twipsToPixel( wInTwips );
        hInTwips = HtmlUtils.twipsToPixel( hInTwips );

        qName = StringFunctions.encodeHTML( qName );
        altText = StringFunctions.encodeHTML( altText );

        // Boxes go into the open table, otherwise into the container, with the current component's
        // renderer ID.
        if( table != null ) {
            table.addBorderedElement( containerRendererId, xInTwips, yInTwips, wInTwips, hInTwips, adornment, qName, altText );
        } else {
            container.addBorderedDivElement( containerRendererId, xInTwips, yInTwips, wInTwips, hInTwips, adornment, qName, altText );
        }
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#drawLine
     */
    @Override
    public void drawLine( int xInTwips, int yInTwips, int wInTwips, int hInTwips, Adornment adornment ) throws ReportException {
        DESIGNER_LOGGER.debug( "drawLine" );

        // A zero width marks a vertical line and a zero height a horizontal one.
        boolean horizontal = false;
        boolean vertical = false;
        if( wInTwips == 0 ) {
            vertical = true;
        } else if( wInTwips < 0 ) {
            // Negative sizes are flipped so the start is the smaller coordinate, e.g. x=100, w=-40
            // gives x=60, w=40.
            xInTwips = xInTwips + wInTwips;
            wInTwips = -wInTwips;
        }
        if( hInTwips == 0 ) {
            horizontal = true;
        } else if( hInTwips < 0 ) {
            yInTwips = yInTwips + hInTwips;
            hInTwips = -hInTwips;
        }
        // With both width and height zero, nothing is drawn.
        if( vertical && horizontal ) {
            return;
        }

        // Line styles are adjusted by orientation before the width check reads them.
        HtmlUtils.correctLineStyles( horizontal, adornment );

        if( adornment.getLineWidth() < 15 && (adornment.getLeftStyle() != 0 || adornment.getTopStyle() != 0
                || adornment.getRightStyle() != 0 || adornment.getBottomStyle() != 0) ) {
            // thin visible lines are drawn with the minimum width and a lighter color
            int minLineWidth = 15;
            int color = ColorUtils.setMinTransparenceLevel( adornment.getBorderColor(), 0.3f );
            adornment = adornment.createAdornmentwithModifiedLineColorAndLineWidth( color, minLineWidth );
        }
        xInTwips = HtmlUtils.twipsToPixel( xInTwips );
        yInTwips = HtmlUtils.twipsToPixel( yInTwips );
        wInTwips = HtmlUtils.twipsToPixel( wInTwips );
        hInTwips = HtmlUtils.twipsToPixel( hInTwips );

        // Lines go into the open table, otherwise into the container.
        if( table != null ) {
            table.addElement( containerRendererId, xInTwips, yInTwips, wInTwips, hInTwips, adornment );
        } else {
            container.addDiv( containerRendererId, xInTwips, yInTwips, wInTwips, hInTwips, adornment );
        }
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#startSignature
     */
    @Override
    public void startSignature( int xInTwips, int yInTwips, int wInTwips, int hInTwips, Adornment adornment,
                                CertificateInfo ci ) throws ReportException {
        // Signatures, form fields and sorting controls are only logged and produce no element.
        DESIGNER_LOGGER.debug( "startSignature" );
        // nothing yet...
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#endSignature
     */
    @Override
    public void endSignature() throws ReportException {
        DESIGNER_LOGGER.debug( "endSignature" );
        // nothing yet...
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#drawFormField
     */
    @Override
    public void drawFormField( int xInTwips, int yInTwips, int wInTwips, int hInTwips, Adornment adornment, int type,
                               String[] values, FontContext fontContext, String formFieldComponentName ) throws ReportException {
        DESIGNER_LOGGER.debug( "drawFormField" );
        // nothing yet...
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#drawSorting
     */
    @Override
    public void drawSorting( int xInTwips, int yInTwips, int wInTwips, int hInTwips, Adornment adornment, String id,
                             String prompt, boolean bOn, boolean bAllowEmpty ) throws ReportException {
        DESIGNER_LOGGER.debug( "drawSorting" );
        // nothing yet...
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#drawImage
     */
    @Override
    public byte[] drawImage( Image image, byte[] imageData, String qName, Rectangle textBoxBounds,
                             Rectangle imageBounds, Adornment adornment, String href, String altText ) throws ReportException {
        DESIGNER_LOGGER.debug( "drawImage" );

        // Convert to pixel
        textBoxBounds = new Rectangle( HtmlUtils.twipsToPixel( textBoxBounds.x ), //
                                       HtmlUtils.twipsToPixel( textBoxBounds.y ), //
                                       HtmlUtils.twipsToPixel( textBoxBounds.width ), //
                                       HtmlUtils.twipsToPixel( textBoxBounds.height ) );
        // Both rectangles are rebuilt as new objects in pixels, so the rectangles the caller
        // passed keep their twip values.
        imageBounds = new Rectangle( HtmlUtils.twipsToPixel( imageBounds.x ), //
                                     HtmlUtils.twipsToPixel( imageBounds.y ), //
                                     HtmlUtils.twipsToPixel( imageBounds.width ), //
                                     HtmlUtils.twipsToPixel( imageBounds.height ) );
        // Link target and alt text are HTML-encoded before they reach the image element.
        href = StringFunctions.encodeHTML( href );
        altText = StringFunctions.encodeHTML( altText );

        // When only an image is given, its data URL is built here; on IOException the stack trace
        // is printed and imageData stays null.
        if( imageData == null && image != null ) {
            try {
                imageData = IOFunctions.getDataURL( (BufferedImage)image );
            } catch( IOException e ) {
                BaseUtils.printStackTrace( e );
            }
        }

        // The image element keeps both the image, cast to BufferedImage, and any data for writing
        // its source later.
        ImageElement imageElement = new ImageElement( containerRendererId, (BufferedImage)image, imageData,
                                                      textBoxBounds, imageBounds, adornment, href, altText );
        if( table != null ) {
            table.addPlainElement( imageElement );
        } else {
            container.addPlainElement( imageElement );
        }
        // The returned data is either what the caller passed or the data URL built above.
        return imageData;
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#createGraphics
     */
    @Override
    public Graphics2D createGraphics( int xInTwips, int yInTwips, int wInTwips, int hInTwips, Adornment adornment,
                                      String qName, String altText ) throws ReportException {
        // No graphics are provided, so callers get null.
        DESIGNER_LOGGER.debug( "createGraphics" );
        // nothing yet...
        return null;
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#removeGraphics
     */
    @Override
    public void removeGraphics( Graphics2D g2d, Exception e ) {
        DESIGNER_LOGGER.debug( "removeGraphics" );
        // nothing yet...
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#startTable
     */
    @Override
    public void startTable( int xInTwips, int yInTwips, int[] columnWidths, int[] rowHeights, Adornment adornment,
                            String qName, String altText, Insets defaultCellPaddings ) throws ReportException {
        DESIGNER_LOGGER.debug( "startTable" );

        // The table's top is raised by its top border size before conversion, e.g. y=300 with a 30
        // twip border gives 270.
        int tableContPosY = yInTwips - adornment.getTopBorderSize();

        xInTwips = HtmlUtils.twipsToPixel( xInTwips );
        tableContPosY = HtmlUtils.twipsToPixel( tableContPosY );
        // Column widths and row heights are converted to pixels as whole arrays.
        columnWidths = HtmlUtils.twipsToPixel( columnWidths );
        rowHeights = HtmlUtils.twipsToPixel( rowHeights );

        qName = StringFunctions.encodeHTML( qName );
        altText = StringFunctions.encodeHTML( altText );

        // Only one table is held; it collects rows and cells until endTable adds it to the
        // container.
        table = TableLayout.create( containerRendererId, xInTwips, tableContPosY, columnWidths, rowHeights, adornment,
                                    qName, altText );
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#startRow
     */
    @Override
    public void startRow() throws ReportException {
        DESIGNER_LOGGER.debug( "startRow" );

        // Rows and cells are delegated to the open table, so startTable must have run first.
        table.startRow();
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#startCell
     */
    @Override
    public void startCell( int col, int row, int colSpan, int rowSpan, CellAdornment cellAdornment,
                           Adornment msoAdornment, Insets cellPad, int vAlign, int rotation, int glyphOrientation,
                           String qName, String altText ) throws ReportException {
        DESIGNER_LOGGER.debug( "startCell" );

        qName = StringFunctions.encodeHTML( qName );
        altText = StringFunctions.encodeHTML( altText );

        // The cell's writer becomes textBox, so the chunks drawn next go into this cell.
        textBox = table.addCell( containerRendererId, col, row, colSpan, rowSpan, vAlign, cellAdornment,
                                 msoAdornment, cellPad, qName, altText );
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#endCell
     */
    @Override
    public void endCell() throws ReportException {
        DESIGNER_LOGGER.debug( "endCell" );

        // The writer is finished and added only when present; table.endCell runs in either case.
        if( textBox != null ) {
            textBox.finish();
            table.addCellLayout( textBox );
            textBox = null;
        }
        table.endCell();
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#endRow
     */
    @Override
    public void endRow() throws ReportException {
        DESIGNER_LOGGER.debug( "endRow" );

        table.endRow();
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#endTable
     */
    @Override
    public void endTable() throws ReportException {
        DESIGNER_LOGGER.debug( "endTable" );

        table.finish();
        // The finished table is added to the open container, not to the page lists directly.
        container.addTable( table );
        table = null;
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#startMulticolumnRegion
     */
    @Override
    public void startMulticolumnRegion( int[] columnStarts, boolean acrossThenDown ) {
        // Multicolumn regions are only logged; their column starts do not change placement.
        DESIGNER_LOGGER.debug( "startMulticolumnRegion" );
        // nothing yet...
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#endMulticolumnRegion
     */
    @Override
    public void endMulticolumnRegion() {
        DESIGNER_LOGGER.debug( "endMulticolumnRegion" );
        // nothing yet...
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#repeatGroupHeaders
     */
    @Override
    public void repeatGroupHeaders() {
        DESIGNER_LOGGER.debug( "repeatGroupHeaders" );
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#startBand
     */
    @Override
    public void startBand( int top, int[] sectionHeights ) throws ReportException {
        // not used by designer rendering
    }

    /**
     * @see com.inet.report.renderer.doc.ComponentLayout#endBand
     */
    @Override
    public void endBand() throws ReportException {
        // not used by designer rendering
    }

}
