/*
 * Builds one RenderedPage per report page from the layout callbacks of the report renderer, as a
 * list of RenderedElements plus CSS-like RenderedElementStyles. Callers run setPageLayout, then
 * startPage, and finish with endPage, which hands over the collected lists. Before each component,
 * startReportComponent sets the rendererId that the later start and draw calls pass to the
 * builders. Open builders are kept in fields: a container holds boxes, lines, images, tables and
 * text boxes, and while a table is open, draw calls go to it instead. A PageContent per page or
 * subreport tracks underlays, whose child elements are held back and emitted later. Positions
 * arrive in twips and are converted to pixels before reaching the builders.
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
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * This class implements the com.inet.report.renderer.doc.Layout interfaces in order to render a report into a RenderedPage object.
 */
public class RenderedPageLayouter implements ComponentLayout, HtmlLayout, StyledLayout
{

    // page settings
    private int topMarginPx = 0;

    /**
     * Page margins and size in whole pixels, set by setPageLayout and written into the page
     * element's style by startPage.
     */
    private int leftMarginPx = 0;

    private int bottomMarginPx = 0;

    private int rightMarginPx = 0;

    private int pageWidthPx = 0;

    private int pageHeightPx = 0;

    /**
     * Elements of the page being built: created in startPage, handed to the RenderedPage and set
     * to null in endPage, so adding to it outside a started page fails.
     */
    private List<@Nonnull RenderedElement> elements;

    /**
     * Styles of the page being built, with the same lifetime as elements.
     */
    private List<@Nonnull RenderedElementStyle> styles;

    /**
     * Counts the pages started; it starts at 0, so the first page gets number 1.
     */
    private int pageNumber = 0;

    /**
     * rendererId of the page element, used to key the page style and the PageContent of the page.
     */
    private String pageRendererId;

    /**
     * For each component, this is the assigned rendererId.
     */
    private String rendererId;

    /**
     * Container that boxes, lines, images, tables and text boxes are added to; it is null after
     * endContainer, and while a subreport is open it is parked in the SubreportLayout and restored
     * by endSubreport.
     */
    private ContainerLayout containerLayout;

    /**
     * Text box or table cell that drawChunk and drawHtml write into; it is set by startTextBox or
     * startCell and cleared by endTextBox or endCell.
     */
    private HtmlBoxBuilder textBoxLayout;

    /**
     * Non-null only between startTable and endTable; while set, text boxes, boxes, lines and
     * images go to the table instead of the container.
     */
    private TableLayout tableLayout;

    /**
     * Non-null only between startSubreport and endSubreport; it decides which PageContent
     * startContainer and endGroup use and how rendererIds are built.
     */
    private SubreportLayout subreportLayout;

    /**
     * Per-page state for underlays, pending elements and the content bottom; it is replaced on
     * each startPage.
     */
    private PageContent pageContent;

    /**
     * Number of groups currently open; only its sign is read, by isInGroup.
     */
    private int groupDepth = 0;

    /**
     * List levels opened in the current text box or cell; it is reset to 0 by startTextBox and
     * startCell.
     */
    private int listDepth = 0;

    /**
     * Non-tab indent chunks handled since the last line break; drawChunk uses it with listDepth to
     * turn leading indents into list levels.
     */
    private int bulletCount = 0;

    /**
     * Only stores the margins and page size in pixels; the landscape flag is not used.
     */
    @Override
    public void setPageLayout( int pageWidthInTwips, int pageHeightInTwips, boolean landscape, int pageTopMarginInTwips,
                               int pageLeftMarginInTwips, int pageBottomMarginInTwips, int pageRightMarginInTwips )
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "setPageLayout" );
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "pageTopMarginInTwips: " + pageTopMarginInTwips );
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "pageLeftMarginInTwips: " + pageLeftMarginInTwips );
        // floorDiv by 15 turns twips into whole pixels and rounds down, e.g. 1440 twips gives 96
        // px and 1450 twips also gives 96 px; a negative value such as -1 gives -1 rather than 0.
        topMarginPx = Math.floorDiv( pageTopMarginInTwips, 15 );
        leftMarginPx = Math.floorDiv( pageLeftMarginInTwips, 15 );
        bottomMarginPx = Math.floorDiv( pageBottomMarginInTwips, 15 );
        rightMarginPx = Math.floorDiv( pageRightMarginInTwips, 15 );
        pageWidthPx = Math.floorDiv( pageWidthInTwips, 15 );
        pageHeightPx = Math.floorDiv( pageHeightInTwips, 15 );
    }

    /**
     * Opens a new page: it resets the element and style lists, adds the page element first and
     * adds the style rules that every page carries.
     */
    @Override
    public void startPage()
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "startPage" );

        // Fresh lists per page, because endPage gives the previous ones to its RenderedPage and
        // sets the fields to null.
        elements = new ArrayList<>();
        styles = new ArrayList<>();

        pageNumber++;
        // The page element is always the first element of the list, ahead of every container
        // element.
        RenderedElement pageElement = RenderedElement.forPage( pageNumber );
        elements.add( pageElement );
        pageRendererId = pageElement.getRendererID();
        pageContent = new PageContent( pageRendererId );

        // Because of border-box sizing, the width and height are the full page size and the
        // margins become inner padding; e.g. a 12240-twip wide page is 816px wide whatever its
        // left and right margins are.
        Map<String, String> pageStyles = new HashMap<>();
        pageStyles.put( "width", pageWidthPx + "px" );
        pageStyles.put( "height", pageHeightPx + "px" );
        pageStyles.put( "position", "relative" );
        pageStyles.put( "box-sizing", "border-box" );
        pageStyles.put( "padding-top",   topMarginPx    + "px" );
        pageStyles.put( "padding-left",  leftMarginPx   + "px" );
        pageStyles.put( "padding-bottom", bottomMarginPx + "px" );
        pageStyles.put( "padding-right", rightMarginPx  + "px" );
        RenderedElementStyle pageStyle = RenderedElementStyle.forElement( pageRendererId, pageStyles );
        styles.add( pageStyle );


        // Global rule for ol/ul that removes their top and bottom margins.
        Map<String, String> listEntityStyles = new HashMap<>();
        listEntityStyles.put( "margin-top", "0px" );
        listEntityStyles.put( "margin-bottom", "0px" );
        RenderedElementStyle listStyle = RenderedElementStyle.forGlobalRule( "ul, ol", listEntityStyles );
        styles.add( listStyle );

        // Font elements inside list items are displayed as blocks.
        styles.add( RenderedElementStyle.forGlobalRule( "li font", Map.of( "display", "block" ) ) );

        // Zero-width, left floating "loc" elements whose content stays visible.
        Map<String, String> locStyles = new HashMap<>();
        locStyles.put( "position", "relative" );
        locStyles.put( "float", "left" );
        locStyles.put( "width", "0px" );
        locStyles.put( "max-width", "0px" );
        locStyles.put( "overflow", "visible" );
        RenderedElementStyle liStyleThree = RenderedElementStyle.forElement( "loc", locStyles );
        styles.add( liStyleThree );

        // Clears the floats at the end of each section.
        Map<String, String> secSafeStrutStyles = new HashMap<>();
        secSafeStrutStyles.put( "content", "''" );
        secSafeStrutStyles.put( "clear", "both" );
        secSafeStrutStyles.put( "display", "block" );
        RenderedElementStyle secSafeStrutStyle = RenderedElementStyle.forElement( "sec::after", secSafeStrutStyles );
        styles.add( secSafeStrutStyle );
    }

    /**
     * Closes the page and returns its elements and styles; startPage must run again before more
     * content is added.
     */
    public @Nonnull RenderedPage endPage()
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "endPage" );

        // An underlay still open at the end of the page has its held-back child elements added
        // now, after every container element.
        if( pageContent.getUnderlayId() != null ) {
            elements.addAll( pageContent.getPendingElements() );
        }

        RenderedPage page = new RenderedPage( elements, styles );
        elements = null;
        styles = null;
        return page;
    }

    /**
     * Sets the rendererId that all following start and draw calls of this component use; the id
     * combines the component's string form, its row and its page.
     */
    @Override
    public void startReportComponent( Object componentOn, int currentRow, int currentPage )
    {
        assert componentOn != null;
        String javaID = String.valueOf( componentOn );
        // Inside a subreport the parent container's rendererId goes into the id too, so the same
        // component gets different ids in different subreport places.
        if( isInSubreport() ) {
            rendererId = RenderedElement.createRendererID( subreportLayout.getParentContainer().getRendererID(), javaID, currentRow, currentPage );
        } else {
            rendererId = RenderedElement.createRendererID( javaID, currentRow, currentPage );
        }
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "startReportComponent: " + rendererId );
    }

    /**
     * Check if a subreport is being handled
     *
     * @return true if a subreport is currently open
     */
    private boolean isInSubreport()
    {
        return subreportLayout != null;
    }

    /**
     * Opens a container in the current PageContent, either the subreport's or the page's. When an
     * underlay is open and the container starts above the body height, it is placed on that
     * underlay and the method returns early. Otherwise any open underlay is closed first, and a
     * container with underlyFollow set starts a new underlay at its own y.
     */
    @Override
    public void startContainer( int x, int y, int width, int height, int backgroundColor, boolean underlyFollow ) throws ReportException
    {
        AdHocServerPlugin.DESIGNER_LOGGER
                .debug( String.format( "startContainer: x=%d, y=%d, w=%d, h=%d, underlayFollow=%b", x, y, width, height, underlyFollow ) );

        x = HtmlUtils.twipsToPixel( x );
        y = HtmlUtils.twipsToPixel( y );
        width = HtmlUtils.twipsToPixel( width );
        height = HtmlUtils.twipsToPixel( height );

        PageContent currentContent = isInSubreport() ? subreportLayout.getContent() : pageContent;
        String underlayId = currentContent.getUnderlayId();
        int bodyHeight = currentContent.getBodyHeight();

        // An underlay is open: either it ends here or this container is laid over it.
        if( underlayId != null ) {
            // A container starting at or below the body height is past the underlay, so the
            // held-back elements are emitted now, the underlay is dropped, and control falls
            // through to create a plain container or a new underlay.
            if( y >= bodyHeight ) {
                elements.addAll( currentContent.getPendingElements() );
                currentContent.clearPendingElements();
                currentContent.clearUnderlay();
                currentContent.setUnderlayFollow( false );
            } else {

                /* Outside of groups and subreports, the first container on the page starts at 0;
                 * otherwise the group header offset is subtracted. */
                if( isInGroup() || isInSubreport() || !currentContent.isPageStart() ) {
                    int groupHeaderOffset = currentContent.getGroupHeaderOffset();
                    y -= groupHeaderOffset;
                } else {
                    y = 0;
                }

                // Both branches lay the container over the existing underlay and keep its id and
                // the body height; underlyFollow only chooses which of the two factory methods
                // builds it.
                if( underlyFollow ) {
                    containerLayout =
                            ContainerLayout.createFollowingUnderlay( rendererId, underlayId, bodyHeight, x, y, width, height, backgroundColor );
                } else {
                    containerLayout =
                            ContainerLayout.createOnUnderlay( rendererId, underlayId, bodyHeight, x, y, width, height, backgroundColor );
                }
                // Records the flag for the content, which endGroup sets back to false; the early
                // return skips starting a new underlay, so the open one is kept.
                currentContent.setUnderlayFollow( underlyFollow );
                return;
            }
        }

        // With no underlay open, underlyFollow makes this container the underlay: its rendererId
        // and its y are stored in the content so the following containers can be laid over it.
        if( underlyFollow ) {
            containerLayout = ContainerLayout.createUnderlay( rendererId, bodyHeight, x, y, width, height, backgroundColor );
            currentContent.startUnderlay( rendererId, y );
        } else {
            containerLayout = ContainerLayout.create( rendererId, bodyHeight, x, y, width, height, backgroundColor );
        }
        currentContent.setUnderlayFollow( underlyFollow );
    }

    /**
     * Finishes the open container. Inside a subreport it only goes to the SubreportLayout; on the
     * page its element, styles and child elements are written, and the content bottom is updated.
     */
    @Override
    public void endContainer() throws ReportException
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "endContainer" );

        containerLayout.finish();

        if( isInSubreport() ) {
            subreportLayout.addContainer( containerLayout );
        } else {
            // The container's HTML is compressed by the PageContent under the container's
            // rendererId before the element is created from it.
            String compressedContainerHTML = pageContent.compressContainerHtml( containerLayout.getRendererID() );
            elements.add( containerLayout.createElement( compressedContainerHTML, false ) );

            styles.addAll( containerLayout.getStyles() );
            // While an underlay is open, child elements are held back in the PageContent and
            // emitted after it, either when startContainer closes the underlay or in endPage.
            if( pageContent.getUnderlayId() == null ) {
                elements.addAll( containerLayout.getElements() );
            } else {
                pageContent.addPendingElements( containerLayout.getElements() );
            }
            pageContent.updateBottom( containerLayout.getBottom() );
        }
        containerLayout = null;
    }

    /**
     * Opens a subreport inside the current container. That container is stored as the subreport's
     * parent and the field is cleared, so containers inside the subreport start fresh and take the
     * parent into their rendererIds.
     */
    @Override
    public void startSubreport( int x, int y, int width, int height, Adornment adornment, String hint ) throws ReportException
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( String.format( "startSubreport: x=%d, y=%d, w=%d, h=%d", x, y, width, height ) );

        x = HtmlUtils.twipsToPixel( x );
        y = HtmlUtils.twipsToPixel( y );
        width = HtmlUtils.twipsToPixel( width );
        height = HtmlUtils.twipsToPixel( height );
        hint = StringFunctions.encodeHTML( hint );

        subreportLayout = SubreportLayout.create( rendererId, x, y, width, height, adornment, hint, containerLayout );
        containerLayout = null;
    }

    /**
     * Finishes the subreport, restores its parent as the current container and adds the subreport
     * to it, so later drawing continues in the parent.
     */
    @Override
    public void endSubreport() throws ReportException
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "endSubreport" );
        subreportLayout.finish();
        containerLayout = subreportLayout.getParentContainer();
        containerLayout.addSubreport( subreportLayout );
        subreportLayout = null;
    }

    /**
     * Only the nesting depth is tracked; level, info and anchor are not used.
     */
    @Override
    public void startGroup( int groupLevel, String groupInfo, String anchor ) throws ReportException
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "startGroup" );
        groupDepth++;
    }

    /**
     * Leaving a group turns off the underlay-follow flag of the current content and lowers the
     * depth that startContainer reads through isInGroup.
     */
    @Override
    public void endGroup()
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "endGroup" );
        PageContent currentContent = isInSubreport() ? subreportLayout.getContent() : pageContent;
        currentContent.setUnderlayFollow( false );
        groupDepth--;
    }

    private boolean isInGroup()
    {
        return groupDepth > 0;
    }

    /**
     * Starts a free-standing text box in the current container; drawChunk and drawHtml then write
     * into it until endTextBox.
     */
    @Override
    public void startTextBox( int x, int y, int width, int height, boolean canGrow, Adornment adornment, int verticalAlignment, int rotation,
                              int lineDirection, String hyperlinkUrl, String tooltip, boolean isRTF ) throws ReportException
    {
        x = HtmlUtils.twipsToPixel( x );
        y = HtmlUtils.twipsToPixel( y );
        width = HtmlUtils.twipsToPixel( width );
        height = HtmlUtils.twipsToPixel( height );
        hyperlinkUrl = StringFunctions.encodeHTML( hyperlinkUrl );
        tooltip = StringFunctions.encodeHTML( tooltip );

        listDepth = 0;
        // Dynamic height is used only for growing boxes that are neither RTF nor rotated; e.g. a
        // growing box with rotation 90 keeps its fixed height.
        boolean useDynamicHeightWhenGrowing = canGrow && !isRTF && rotation == 0;
        AdHocServerPlugin.DESIGNER_LOGGER.debug( String.format( "startTextBox: x=%d y=%d w=%d h=%d (pixels)", x, y, width, height ) );
        boolean inTable = tableLayout != null;
        // The container's y offset is added after the pixel conversion, so the text box is placed
        // relative to how the container was laid out.
        y += containerLayout.getYOffset();
        textBoxLayout = HtmlBoxBuilder.create( rendererId, x, y, width, height, useDynamicHeightWhenGrowing, adornment, verticalAlignment, rotation,
                lineDirection, hyperlinkUrl, tooltip, inTable, isRTF );
    }

    /**
     * Turns one layout chunk into content of the current text box or cell, chosen by its numeric
     * chunk type. Types other than 1 to 7 are ignored, and x and y are converted but not used.
     */
    @Override
    public void drawChunk( Chunk chunk, int x, int y, int verticalAlignment ) throws ReportException
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "drawChunk: " + chunk );
        x = HtmlUtils.twipsToPixel( x );
        y = HtmlUtils.twipsToPixel( y );

        switch( chunk.getChunkType() ) {
            case 1 -> { // text
                TextChunk textChunk = ( TextChunk )chunk;
                textBoxLayout.appendAligned( textChunk.getText(), textChunk.getFontContext(), verticalAlignment );
            }
            case 2 -> { // line break
                LineBreakChunk lineBreakChunk = ( LineBreakChunk )chunk;
                // Line spacing is applied on every line break chunk, before the break itself is
                // appended.
                textBoxLayout.setLineSpacing( lineBreakChunk.getLineSpacingAbsolute(), lineBreakChunk.getLineSpacingRelative() );

                // A word-wrap break appends the wrapped text difference instead of a break, a
                // plain break appends one break, and any other break appends two.
                if( lineBreakChunk.isWordWrapLineBreak() ) {
                    textBoxLayout.appendText( lineBreakChunk.getWordWrapDiff(), lineBreakChunk.getWordWrapDiffFontContext() );
                } else if( lineBreakChunk.isOnlyLineBreak() ) {
                    textBoxLayout.appendLineBreak();
                } else {
                    textBoxLayout.appendLineBreak();
                    textBoxLayout.appendLineBreak();
                }

                // A new line starts the indent count again, so its leading indents are checked
                // against listDepth afresh.
                bulletCount = 0;
            }
            case 3 -> { // bullet
                BulletChunk bulletChunk = ( BulletChunk )chunk;
                // An unknown bullet or list type falls back to DISK.
                BulletType bulletType = BulletType.fromType( bulletChunk.getBulletType(), BulletType.DISK );
                textBoxLayout.appendBullet( bulletChunk.getValue(), bulletType, verticalAlignment );
            }
            case 4 -> { // list
                ListChunk listChunk = ( ListChunk )chunk;
                BulletType bulletType = BulletType.fromType( listChunk.getListType(), BulletType.DISK );
                if( listChunk.isBeginningTag() ) {
                    textBoxLayout.beginList( bulletType, verticalAlignment );
                    listDepth++;
                } else {
                    textBoxLayout.endList( bulletType );
                    listDepth--;
                }
            }
            case 5 -> { // indent
                IndentChunk indentChunk = ( IndentChunk )chunk;
                if( indentChunk.isTab() ) {
                    textBoxLayout.appendIndent();
                } else {
                    // Indents act only while listDepth does not exceed bulletCount, and
                    // bulletCount only grows in this branch. Starting from 0 and 0, the first
                    // indent opens a list (depth 1, count 1), the second adds an item (count 2),
                    // the third opens a nested list (depth 2, count 3) and the fourth adds an item
                    // there.
                    if( listDepth <= bulletCount ) {
                        // An even indent count opens a new list level, an odd one adds a list item to the current level
                        if( bulletCount % 2 == 0 ) {
                            textBoxLayout.beginList( BulletType.DISK, verticalAlignment );
                            listDepth++;
                        } else {
                            textBoxLayout.beginListItem( 0, BulletType.DISK, verticalAlignment );
                        }
                        bulletCount++;
                    }
                }
            }
            case 6 -> { // image
                ImageChunk imageChunk = ( ImageChunk )chunk;
                BufferedImage image = ( BufferedImage )imageChunk.getImage();
                if( image != null ) {
                    // The chunk size is multiplied by 15 to pass twips, e.g. a 40 by 20 image is
                    // passed as 600 by 300.
                    int w = imageChunk.getWidth() * 15; // in twips
                    int h = imageChunk.getHeight() * 15; // in twips
                    textBoxLayout.drawImage( image, w, h, verticalAlignment );
                }
            }
            case 7 -> { // hyperlink
                HyperlinkChunk hyperlinkChunk = ( HyperlinkChunk )chunk;
                if( hyperlinkChunk.isBeginningTag() ) {
                    // A beginning tag opens the link with its URL and colour; an ending tag calls
                    // splitHyperlink.
                    textBoxLayout.openHyperlink( hyperlinkChunk.getURL(), hyperlinkChunk.getColor() );
                } else {
                    textBoxLayout.splitHyperlink();
                }
            }
        }
    }

    /**
     * Finishes the text box and hands it to the open table, or else to the container, then clears
     * the field.
     */
    @Override
    public void endTextBox() throws ReportException
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "endTextBox" );

        textBoxLayout.finish();
        if( tableLayout != null ) {
            tableLayout.addTextBox( textBoxLayout );
        } else {
            containerLayout.addTextBox( textBoxLayout );
        }
        textBoxLayout = null;
    }

    /**
     * Adds a rectangle to the table or the container. The border is thickened and the rounding
     * corrected while the sizes are still in twips, then all values are converted to pixels and
     * the link and tooltip are HTML-encoded.
     */
    @Override
    public void drawBox( int x, int y, int width, int height, Adornment adornment, String hyperlinkUrl, String tooltip, boolean roundBox )
            throws ReportException
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "drawBox: mso=" + roundBox );
        adornment = thickenBorder( adornment );
        adornment = HtmlUtils.correctBoxRoundingIfNecessary( width, height, roundBox, adornment );
        x = HtmlUtils.twipsToPixel( x );
        y = HtmlUtils.twipsToPixel( y );
        width = HtmlUtils.twipsToPixel( width );
        height = HtmlUtils.twipsToPixel( height );
        hyperlinkUrl = StringFunctions.encodeHTML( hyperlinkUrl );
        tooltip = StringFunctions.encodeHTML( tooltip );

        if( tableLayout != null ) {
            tableLayout.addBox( rendererId, x, y, width, height, adornment, hyperlinkUrl, tooltip );
        } else {
            // Only boxes outside a table are shifted by the container's y offset.
            y += containerLayout.getYOffset();
            containerLayout.addBox( rendererId, x, y, width, height, adornment, hyperlinkUrl, tooltip );
        }
    }

    /**
     * Adds a line to the table or the container. Negative sizes are turned positive by moving the
     * origin, a zero width or height marks a vertical or horizontal line, and a line with both
     * zero is dropped.
     */
    @Override
    public void drawLine( int x, int y, int width, int height, Adornment adornment, boolean joinBorders ) throws ReportException
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( String.format( "drawLine: x=%d y=%d w=%d h=%d mso=%b", x, y, width, height, joinBorders ) );
        // A line with neither width nor height is not drawn
        boolean onlyVerticalLine = false;
        boolean onlyHorizontalLine = false;
        if( width == 0 ) {
            onlyVerticalLine = true;
        } else if( width < 0 ) {
            x += width;
            width = -width;
        }
        if( height == 0 ) {
            onlyHorizontalLine = true;
        } else if( height < 0 ) {
            y += height;
            height = -height;
        }
        if( onlyVerticalLine && onlyHorizontalLine ) {
            return;
        }

        // The line styles are corrected before the pixel conversion and before the border is
        // thickened.
        HtmlUtils.correctLineStyles( onlyHorizontalLine, adornment );

        x = HtmlUtils.twipsToPixel( x );
        y = HtmlUtils.twipsToPixel( y );
        width = HtmlUtils.twipsToPixel( width );
        height = HtmlUtils.twipsToPixel( height );
        adornment = thickenBorder( adornment );

        if( tableLayout != null ) {
            tableLayout.addLine( rendererId, x, y, width, height, adornment );
        } else {
            y += containerLayout.getYOffset();
            containerLayout.addLine( rendererId, x, y, width, height, adornment );
        }
    }

    /**
     * Returns an adornment whose border is at least 15 twips wide when any side has a non-zero
     * style; an adornment with no visible side, or with a line width of 15 or more, is returned as
     * it was passed.
     */
    private @Nonnull Adornment thickenBorder( @Nonnull Adornment adornment )
    {
        // Visible borders thinner than 15 twips are drawn 15 twips wide with a minimum transparency.
        if( adornment.getLineWidth() < 15 &&
                ( adornment.getLeftStyle() != 0 || adornment.getTopStyle() != 0 || adornment.getRightStyle() != 0 || adornment.getBottomStyle() != 0 ) ) {

            int lineWidth = 15;
            // The colour is given a minimum transparency level of 0.3 through ColorUtils, applied
            // together with the new width.
            int lineColor = ColorUtils.setMinTransparenceLevel( adornment.getBorderColor(), 0.3f );
            return adornment.createAdornmentwithModifiedLineColorAndLineWidth( lineColor, lineWidth );
        }
        return adornment;
    }

    /**
     * Signatures, form fields and sorting controls only log their call and add nothing to the
     * page.
     */
    @Override
    public void startSignature( int x, int y, int width, int height, Adornment adornment, CertificateInfo signCertificate ) throws ReportException
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "startSignature" );
        // Not supported.
    }

    @Override
    public void endSignature() throws ReportException
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "endSignature" );
        // Not supported.
    }

    @Override
    public void drawFormField( int x, int y, int width, int height, Adornment adornment, int type, String[] values, FontContext font,
                               String defaultText ) throws ReportException
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "drawFormField" );
        // Not supported.
    }

    @Override
    public void drawSorting( int x, int y, int width, int height, Adornment adornment, String hyperlinkUrl, String tooltip, boolean ascending,
                             boolean readonly ) throws ReportException
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "drawSorting" );
        // Not supported.
    }

    /**
     * Adds an image to the table or the container, placed and cut by the crop rectangle within the
     * available rectangle. It returns the raw data, which is the data URL built here when none was
     * passed and the image is set, so the caller can reuse it.
     */
    @Override
    public byte[] drawImage( Image image, byte[] rawData, String imageKey, Rectangle crop, Rectangle available, Adornment adornment,
                             String hyperlinkUrl, String tooltip ) throws ReportException
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "drawImage" );

        // Only the crop's y gets the container offset, and only outside a table; the available
        // rectangle is just converted to pixels.
        int y = HtmlUtils.twipsToPixel( crop.y );
        if( tableLayout == null ) {
            y += containerLayout.getYOffset();
        }
        crop =
                new Rectangle( HtmlUtils.twipsToPixel( crop.x ), y, HtmlUtils.twipsToPixel( crop.width ), HtmlUtils.twipsToPixel( crop.height ) );
        available = new Rectangle( HtmlUtils.twipsToPixel( available.x ), HtmlUtils.twipsToPixel( available.y ),
                HtmlUtils.twipsToPixel( available.width ), HtmlUtils.twipsToPixel( available.height ) );
        hyperlinkUrl = StringFunctions.encodeHTML( hyperlinkUrl );
        tooltip = StringFunctions.encodeHTML( tooltip );

        // When no raw data was passed, a data URL is built from the image; if that fails the
        // exception is printed and rawData stays null.
        if( rawData == null && image != null ) {
            try {
                rawData = IOFunctions.getDataURL( ( BufferedImage )image );
            } catch( IOException e ) {
                BaseUtils.printStackTrace( e );
            }
        }

        ImageLayout imageLayout =
                new ImageLayout( rendererId, ( BufferedImage )image, rawData, crop, available, adornment, hyperlinkUrl, tooltip );

        if( tableLayout != null ) {
            tableLayout.addImage( imageLayout );
        } else {
            containerLayout.addImage( imageLayout );
        }

        return rawData;
    }

    /**
     * Returns null, so callers get no Graphics2D to draw on for this output.
     */
    @Override
    public Graphics2D createGraphics( int x, int y, int width, int height, Adornment adornment, String hyperlinkUrl,
                                      String tooltip ) throws ReportException
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "createGraphics" );
        // Not needed in HTML format.
        return null;
    }

    @Override
    public void removeGraphics( Graphics2D graphics, Exception exception )
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "removeGraphics" );
        // Not needed in HTML format.
    }

    /**
     * Opens a table placed in the current container; every following row, cell, box, line, image
     * and text box call goes to it until endTable.
     */
    @Override
    public void startTable( int x, int y, int[] gridX, int[] gridY, Adornment tableAdornment, String hyperlinkUrl, String tooltip,
                            Insets margin ) throws ReportException
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "startTable" );
        // The container offset and the negated top border size are added before the pixel
        // conversion, which lifts the table by the size of its top border.
        y += containerLayout.getYOffset();
        y -= tableAdornment.getTopBorderSize();
        x = HtmlUtils.twipsToPixel( x );
        y = HtmlUtils.twipsToPixel( y );
        // Both grid arrays are converted to pixels in one call each.
        gridX = HtmlUtils.twipsToPixel( gridX );
        gridY = HtmlUtils.twipsToPixel( gridY );
        hyperlinkUrl = StringFunctions.encodeHTML( hyperlinkUrl );
        tooltip = StringFunctions.encodeHTML( tooltip );

        tableLayout = TableLayout.create( rendererId, x, y, gridX, gridY, tableAdornment, hyperlinkUrl, tooltip );
    }

    @Override
    public void startRow() throws ReportException
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "startRow" );
        tableLayout.startRow();
    }

    /**
     * The cell's text box is created by the table and then filled by drawChunk and drawHtml like a
     * free text box, with the list depth reset the same way.
     */
    @Override
    public void startCell( int col, int row, int colSpan, int rowSpan, CellAdornment cellLines,
                           Adornment cellContents, Insets margins, int verticalAlignment, int rotation, int lineDirection,
                           String hyperlinkUrl, String tooltip ) throws ReportException
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "startCell" );
        hyperlinkUrl = StringFunctions.encodeHTML( hyperlinkUrl );
        tooltip = StringFunctions.encodeHTML( tooltip );
        listDepth = 0;
        textBoxLayout =
                tableLayout.createCell( rendererId, col, row, colSpan, rowSpan, verticalAlignment, rotation, lineDirection, cellLines, cellContents,
                        margins, hyperlinkUrl, tooltip );
    }

    /**
     * Finishes the current cell; tableLayout.endCell runs even when no cell text box is open.
     */
    @Override
    public void endCell() throws ReportException
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "endCell" );
        if( textBoxLayout != null ) {
            // Empty cells are dropped without being finished when the table skips empty cells; any
            // other cell is finished and added.
            boolean isOptimized = tableLayout.skipsEmptyCells() && textBoxLayout.isEmpty();
            if( !isOptimized ) {
                textBoxLayout.finish();
                tableLayout.addTextBox( textBoxLayout );
            }
            textBoxLayout = null;
        }
        tableLayout.endCell();
    }

    @Override
    public void endRow() throws ReportException
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "endRow" );
        tableLayout.endRow();
    }

    /**
     * Finishes the table, adds it to the current container and clears the field, so later draw
     * calls go to the container again.
     */
    @Override
    public void endTable() throws ReportException
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "endTable" );
        tableLayout.finish();
        containerLayout.addTable( tableLayout );
        tableLayout = null;
    }

    @Override
    public void startMulticolumnRegion( int[] columnStarts, boolean rowPrimary )
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "startMulticolumnRegion" );
        // Not needed in HTML format.
    }

    @Override
    public void endMulticolumnRegion()
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "endMulticolumnRegion" );
        // Not needed in HTML format.
    }

    @Override
    public void repeatGroupHeaders()
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "repeatGroupHeaders" );
        // Not needed in HTML format.
    }

    @Override
    public void startBand( int y, int[] heights ) throws ReportException
    {
        // Not needed in HTML format.
    }

    @Override
    public void endBand() throws ReportException
    {
        // Not needed in HTML format.
    }

    /**
     * Wraps rich HTML in a clipping div and appends it to the current text box or cell. Double
     * quotes become single quotes, logical fonts are replaced, and newlines and carriage returns
     * become backslash escapes. When the session has pending downloaded images, their localized
     * references are inlined, and the div gets a style only for a non-zero y, a crop height or a
     * bottom margin.
     */
    @Override
    public void drawHtml( String htmlContent, FontContext rootFont, int absoluteY, int offsetToCropText, int bottomMargin )
    {
        AdHocServerPlugin.DESIGNER_LOGGER.debug( "drawHtml" );

        // Convert any double quotes in the HTML to single quotes.
        htmlContent = htmlContent.replace( '"', '\'' );
        htmlContent = HtmlFontMapper.replaceLogicalFontsInHtmlFormula( htmlContent );

        // Convert newlines and carriage returns to escape sequences.
        htmlContent = htmlContent.replace( "\n", "\\n" ).replace( "\r", "\\r" );

        // Image references are processed only when the current session has pending images; the alt
        // attributes are stripped first, so inlining only replaces the references that remain.
        List<ImageDownloader.ImageRefData> pendingImages = ImageDownloader.getPendingImagesForCurrentSession();
        if( pendingImages != null ) {
            htmlContent = stripImageAlt( htmlContent );
            htmlContent = inlineLocalizedImages( htmlContent, pendingImages );
        }

        MemoryStream html = new MemoryStream();
        html.writeASCII( "<div class='hclip no-scaling'" );

        if( absoluteY != 0 || ( offsetToCropText != 0 && offsetToCropText < Integer.MAX_VALUE ) || bottomMargin > 0 ) {

            html.writeASCII( "style='" ); // must be written inside of the <div> element
            if( absoluteY != 0 ) {
                // We make the top position negative here in order to cut off the
                // leading space to make a text box start where it is expected
                html.writeASCII( "margin-top:-" );
                // Twips are divided by 15 with integer division, e.g. absoluteY=300 gives
                // margin-top:-20px.
                html.writeIntAsString( absoluteY / 15 );
                html.writeASCII( "px;" );
            }

            // Height and bottom padding are only written from compatibility level 21 on.
            if( RichTextLayouter.COMPATIBILITY_LEVEL.get() >= 21 ) {
                // Integer.MAX_VALUE means no crop height; e.g. absoluteY=300 and
                // offsetToCropText=1200 give a height of 100px.
                if( offsetToCropText < Integer.MAX_VALUE ) {
                    html.writeASCII( " height:" );
                    html.writeIntAsString( (absoluteY + offsetToCropText) / 15 );
                    html.writeASCII("px;");
                }

                if( bottomMargin > 0 ) {
                    // Padding below the rich text.
                    html.writeASCII( " padding-bottom:" );
                    html.writeIntAsString( bottomMargin / 15 );
                    html.writeASCII( "px;" );
                }
            }

            html.write( '\'' ); // end the 'style' attribute
        }

        html.write( '>' ); // end the '<div>' element
        html.writeUTF8( htmlContent );
        html.writeASCII( "</div>" );

        textBoxLayout.appendContent( html );
    }

    /**
     * Removes the <code>alt</code> attributes whose value is a localized image reference.
     *
     * @param richTextHTML The rich text content as HTML (possibly not the last version)
     * @return The HTML in which references have been removed.
     */
    private @Nonnull String stripImageAlt( @Nonnull String richTextHTML )
    {
        // Copies the HTML and drops each span from the prefix through the suffix. A prefix with no
        // suffix after it stops the scan, and the text from that prefix on is copied unchanged.
        // For example, the alt part of img alt='LOCALIZED_IMAGE_x_REFERENCE' src='a' is removed,
        // which leaves img src='a'.
        MemoryStream result = new MemoryStream();

        String prefix = " alt='LOCALIZED_IMAGE_";
        String suffix = "_REFERENCE'";
        int pos = 0;
        int posPrefix = richTextHTML.indexOf( prefix );
        while( posPrefix >= 0 ) {
            // Text between the previous match and this prefix is copied before the match is
            // skipped.
            if( posPrefix > pos ) {
                result.writeUTF8( richTextHTML.substring( pos, posPrefix ) );
                pos = posPrefix;
            }
            int posSuffix = richTextHTML.indexOf( suffix, posPrefix );
            if( posSuffix < 0 ) {
                break;
            }
            pos = posSuffix + suffix.length();
            posPrefix = richTextHTML.indexOf( prefix, pos );
        }
        if( pos < richTextHTML.length() ) {
            result.writeUTF8( richTextHTML.substring( pos, richTextHTML.length() ) );
        }
        return result.toString();
    }

    /**
     * Replaces references to localized images in the rich text content by their base64 data.
     *
     * @param richTextHTML The rich text content as HTML (possibly not the last version)
     * @param pendingImages The list of images that were downloaded and which should be inlined as base64 data.
     * @return The HTML in which references will have been replaced by base64 data.
     */
    private @Nonnull String inlineLocalizedImages( @Nonnull String richTextHTML, @Nonnull List<ImageDownloader.ImageRefData> pendingImages )
    {
        // Each image with data makes its own pass over the HTML; images without data, and HTML
        // without any token, are skipped without copying.
        for( ImageDownloader.ImageRefData imageRef : pendingImages ) {
            byte[] raw = imageRef.getDataToExport();
            if( raw == null ) {
                continue;
            }

            int posPrefix = richTextHTML.indexOf( "LOCALIZED_IMAGE_" );
            if( posPrefix < 0 ) {
                continue;
            }

            MemoryStream result = new MemoryStream();
            int pos = 0;
            // Each token from LOCALIZED_IMAGE_ through _REFERENCE is compared with the image's
            // store name. A match is written as a base64 data URL, while a token that does not
            // match leaves pos at its start, so it is copied unchanged with the next piece.
            while( posPrefix >= 0 ) {
                if( posPrefix > pos ) {
                    result.writeUTF8( richTextHTML.substring( pos, posPrefix ) );
                    pos = posPrefix;
                }
                int posSuffix = richTextHTML.indexOf( "_REFERENCE", posPrefix );
                if( posSuffix < 0 ) {
                    break;
                }
                int end = posSuffix + "_REFERENCE".length();
                String ref = richTextHTML.substring( posPrefix, end );
                if( imageRef.getStoreName().equals( ref ) ) {
                    result.writeASCII( "data:" );
                    String dataType = MimeTypes.getMimeTypeFromData( raw );
                    // Only known image MIME types are written.
                    switch( dataType ) {
                        case "image/png", "image/jpeg", "image/gif", "image/svg+xml", "image/webp" -> result.writeASCII( dataType );
                        default -> {
                        }
                    }
                    result.writeASCII( ";base64," );
                    result.write( Base64.getEncoder().encode( raw ) );
                    pos = end;
                }
                posPrefix = richTextHTML.indexOf( "LOCALIZED_IMAGE_", end );
            }
            // The rest after the last replaced token is copied, and the result becomes the input
            // for the next image's pass.
            if( pos < richTextHTML.length() ) {
                result.writeUTF8( richTextHTML.substring( pos, richTextHTML.length() ) );
            }
            richTextHTML = result.toString();
        }
        return richTextHTML;
    }
}
