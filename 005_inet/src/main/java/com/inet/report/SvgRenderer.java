/*
 * Writes a report as SVG markup into the page byte stream (pageStream) inherited from the report
 * context, one drawing method per element kind, each shifting coordinates by the context offsets
 * and handing them to SvgWriter. Text and field elements are laid out by layoutHelper, which calls
 * drawLayoutElement back for every text, bullet or image chunk. Rollback works through stream
 * lengths: saved sizes are used to truncate the stream after a discarded section, a failed picture
 * or a failed chart. Clip path ids come from a counter shared with the parent context and reset
 * per page in page layout mode. Deferred elements collected during the run are spliced into
 * already stored pages when a page ends.
 */
package com.inet.report;

import com.inet.font.layout.FontContext;
import com.inet.graphics.encode.PNGEncoder;
import com.inet.lib.util.ColorUtils;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.ImageDecoder;
import com.inet.report.i18n.ReportMessages;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.LayoutElement;
import com.inet.report.layout.ListBullet;
import com.inet.report.layout.ListNumbering;
import com.inet.report.layout.PendingBullet;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.ColorModeHelper;
import com.inet.report.renderer.RenderHelper;
import com.inet.report.renderer.base.CrosstabData;
import com.inet.report.renderer.base.PictureNode;
import com.inet.report.renderer.base.RenderState;
import com.inet.report.renderer.base.SectionState;
import com.inet.report.renderer.base.StreamRenderState;
import com.inet.report.renderer.crosstab.CrosstabDataSource;
import com.inet.report.renderer.crosstab.CrosstabDrawFactory;
import com.inet.report.renderer.crosstab.CrosstabGridRenderer;
import com.inet.report.renderer.crosstab.CrosstabPainter;
import com.inet.report.renderer.crosstab.CrosstabRenderer;
import com.inet.report.renderer.crosstab.CrosstabRendererProvider;
import com.inet.report.svg.SvgWriter;
import com.inet.shared.utils.MemoryStream;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Renders a report to SVG.
 *
 */
class SvgRenderer extends ReportContext2<SvgRenderer> implements CrosstabRendererProvider
{
    /**
     * used for layout element rendering
     */
    private transient LayoutEngineBase layoutHelper;

    /**
     * Byte length of pageStream when the current section began; set by markSectionStart and
     * onSectionStarted, used as the cut point in truncateToSectionStart and as the insertion point
     * in insertSectionClip.
     */
    private transient int sectionStartSize;

    /**
     * Current ClipPath-Id.
     */
    private int clipPathCounter;

    /**
     * Pending list bullets, drawn after the text of the element.
     */
    private ArrayList<PendingBullet> pendingRotatedText = null;

    /**
     * Current fill color.
     */
    private int fillColor;

    /**
    * Creates a copy of the given renderer.
    *
    */
    private SvgRenderer( SvgRenderer renderer )
    {
        // Used by createCopy so that copies of this context are again SvgRenderer instances.
        super( renderer );
    }

    /**
    * Creates a new SVG renderer.
    *
    * @param engine the report engine.
    */
    SvgRenderer( Engine engine )
    {
        // All setup is delegated to the inherited init with the given engine.
        init( engine );
    }

    /**
     * The returned Graphics writes SVG straight into the current page stream, so drawChart can let
     * a chart paint itself at the current position in the output.
     */
    @Override
    protected Graphics2D createGraphics()
    {
        return new GraphicsSVG( this.pageStream );
    }

    /**
     * Same as createGraphics, but the given transform applies to everything drawn through the
     * returned Graphics.
     */
    protected Graphics2D createTransformedGraphics( AffineTransform transform )
    {
        return new GraphicsSVG( this.pageStream, transform );
    }

    /**
     * drawElement relies on layoutHelper, so this has to run before any text or field is drawn.
     */
    @Override
    protected final void initLayoutHelper() throws ReportException
    {
        this.layoutHelper = LayoutEngineBase.create( this );
    }

    /**
     * The state only has to hold a stream size, because rollback here means cutting pageStream
     * back to an earlier length.
     */
    @Override
    protected RenderState createRenderState()
    {
        return new StreamRenderState();
    }

    /**
     * Records the current byte length so restoreRenderState can later drop everything written
     * after this point.
     */
    @Override
    protected void saveRenderState( RenderState generatorState )
    {
        ( (StreamRenderState)generatorState ).streamSize = pageStream.size();
    }

    /**
     * Restoring can only shrink the stream. With a saved size of 500 and a stream of 800 bytes the
     * stream is cut to 500, but with a stream of 420 the bytes written before the save are already
     * gone, so it throws.
     */
    @Override
    protected void restoreRenderState( RenderState generatorState )
    {
        StreamRenderState state = (StreamRenderState)generatorState;
        if( state.streamSize > pageStream.size() )
        {
            throw new RuntimeException( "restore impossible, data lost" );
        }
        pageStream.setLength( state.streamSize );
    }

    /**
     * Tells the inherited code that rollback works through the stream length (save/restore render
     * state above).
     */
    @Override
    protected boolean isStreamBacked()
    {
        return true;
    }

    /**
     * Runs the inherited handling first, so any bytes it appends lie before the mark and survive a
     * later truncateToSectionStart.
     */
    @Override
    protected void markSectionStart( SectionState sectionState, int sizeFromEnd ) throws AccessDeniedException
    {
        super.markSectionStart( sectionState, sizeFromEnd );

        this.sectionStartSize = pageStream.size();
    }

    /**
     * Drops everything the section wrote after its start mark; the other arguments are not used.
     * When the stream is not longer than the mark, nothing changes.
     */
    @Override
    protected void truncateToSectionStart( SectionState sectionState, boolean breakSection, RunState runState ) throws ReportException
    {
        if( this.sectionStartSize < pageStream.size() )
        {
            pageStream.setLength( this.sectionStartSize );
        }
    }

    /**
     * Moves the mark again once the section has started, so truncation and clip insertion refer to
     * the section's own first byte.
     */
    @Override
    protected void onSectionStarted( Section sec )
    {
        super.onSectionStarted( sec );

        this.sectionStartSize = pageStream.size();
    }

    /**
     * Returns a context of the same renderer type through the copy constructor.
     */
    @Override
    protected ReportContext2 createCopy()
    {
        return new SvgRenderer( this );
    }

    /**
     * called when the page ends
     * @throws ReportException
     */
    @Override
    protected void onPageEnd() throws ReportException
    {
        writeElementsToPages();

        if( usePageLayout() )
        {
            this.clipPathCounter = 0;
        }
    }

    /**
     * Groups the deferred entries by page number and skips entries without an element. For each
     * page already stored, the saved bytes are rebuilt in a fresh stream with the deferred output
     * placed just before the page's last posDiff bytes, and the result replaces the stored page.
     */
    private void writeElementsToPages() throws ReportException
    {
        ArrayList list = getDeferredElements();
        if( list == null || list.isEmpty() )
        {
            return;
        }

        // Deferred-writing mode stays on for the whole rewrite and is switched off only after the
        // original page stream is back in place.
        setDeferredWriting( true );

        Hashtable pages = new Hashtable();
        for( int i = 0; i < list.size(); i++ )
        {
            FormulaAbortException fae = (FormulaAbortException)list.get( i );
            if( fae.getElement() != null )
            {
                // Pages are keyed by number in a Hashtable, so the pages are rewritten in no fixed
                // order; each page is rebuilt on its own, so the order does not affect the result.
                Integer page = new Integer( fae.getPage() );
                ArrayList pageList = (ArrayList)pages.get( page );
                if( pageList == null )
                {
                    pageList = new ArrayList();
                    pages.put( page, pageList );
                }
                pageList.add( fae );
            }
        }

        // The free space is computed once from the current page and passed to every deferred
        // entry, whatever page it belongs to.
        int availSpace = totalHeight - usedHeight;
        // The last posDiff bytes of each stored page are held back. For a 1000-byte page, bytes 0
        // to 986 are copied, then the deferred output is written, then bytes 987 to 999 are
        // appended.
        int posDiff = 13;
        MemoryStream currentPageStream = pageStream;

        Enumeration keys = pages.keys();
        while( keys.hasMoreElements() )
        {
            Integer pageNumber = (Integer)keys.nextElement();
            // Entries for page numbers at or beyond the stored page count are not written in this
            // pass.
            if( getPageCount() <= pageNumber.intValue() )
            {
                continue;
            }

            ArrayList pageList = (ArrayList)pages.get( pageNumber );

            byte[] pageContent = getPageData( pageNumber );
            // The field itself is swapped rather than a local stream used, because the drawing
            // methods in this class write through pageStream.
            pageStream = new MemoryStream();
            pageStream.write( pageContent, 0, pageContent.length - posDiff );

            for( int idx = 0; idx < pageList.size(); idx++ )
            {
                FormulaAbortException fae = (FormulaAbortException)pageList.get( idx );
                fae.write( availSpace );
            }

            pageStream.write( pageContent, pageContent.length - posDiff, posDiff );
            replacePage( pageNumber.intValue(), pageStream );
        }
        // Puts the live page stream back so drawing continues where it left off.
        pageStream = currentPageStream;

        setDeferredWriting( false );
    }

    @Override
    protected void applyPageLayout()
    {
        // Writes the SVG header into pageStream and headerStream, sized from the paper dimensions
        // and totalHeight.
        boolean pageLayout = usePageLayout();
        SvgWriter.writeSvgHeader( pageStream, headerStream, pageLayout, getReportProperties().getPaperWidth(), getReportProperties().getPaperHeight(), totalHeight );

        if( pageLayout )
        {
            // In page layout, all following content goes into a group shifted by the left and top
            // margins; writeOutput closes that group before the footer.
            applyTransform( AffineTransform.getTranslateInstance( getReportProperties().getMarginLeft(), getReportProperties().getMarginTop() ) );
        }
    }

    /**
     * The group opened in applyPageLayout must be closed before the footer so the nesting in the
     * page stays balanced.
     */
    @Override
    protected void writeOutput( boolean asTblout ) throws ReportException
    {
        if( usePageLayout() )
        {
            // Despite its name, beginTransformGroup writes a group end, closing the margin
            // translation.
            beginTransformGroup();

            SvgWriter.writeSvgFooter( pageStream );
        }
        // The page is handed on together with the current vertical offset.
        writePage( pageStream, getOffsetY() );
    }

    /**
     * When the section has a clip id, a rectangle is written into a scratch stream and inserted
     * into the page at sectionStartSize, so it comes before everything the section has drawn.
     */
    @Override
    protected void insertSectionClip( SectionState s, int formattedHeight, int clipLevel )
    {
        Section section = s.getSection();
        int prevClipId = s.getClipId();
        // A clip id of -1 means there is no earlier clip to refer to, and nothing is inserted.
        if( prevClipId != -1 )
        {
            int currentClip = -1;
            MemoryStream prevStream = pageStream;
            // SvgWriter writes into the stream it is given, so a scratch stream collects the
            // rectangle bytes. The field is set back to the real page stream right after the
            // insert.
            pageStream = new MemoryStream();
            int x = section.getX();
            int y = section.getY();
            SvgWriter.writeRect( pageStream, x, y, formattedHeight, clipLevel, currentClip, prevClipId );
            // The insertion point is the current section mark, so this has to happen before the
            // next section moves sectionStartSize.
            prevStream.insertBytes( this.sectionStartSize, pageStream );
            pageStream = prevStream;
        }
    }

    @Override
    protected void onSectionEnded( SectionState s, int level )
    {
        // nothing to do
    }

    /**
     * draw formatted text line. The attributes for the text are defined inside the formatted text line.
     * @param text TextLine
     * @return int the text height
     * @throws ReportException
     */
    @Override
    protected int drawText( Text text, int y ) throws ReportException
    {
        // Text elements take the same path as fields: layout, frame, clip, content.
        return drawElement( text, y );
    }

    /**
     * draw formatted text line. The attributes for the text are defined inside the formatted text line.
     * @param element FieldElement
     * @param pageOffset int
     * @return int the text height
     * @throws ReportException
     */
    @Override
    protected int drawField( FieldElement element, int pageOffset ) throws ReportException
    {
        // Fields share drawElement with text; the result is the value drawElement returns for the
        // frame.
        return drawElement( element, pageOffset );
    }

    /**
     * draw a line
     * @param x1 int
     * @param y1 int
     * @param x2 int
     * @param y2 int
     * @param el Line
     * @param isLeader boolean
     */
    @Override
    protected void drawLine( int x1, int y1, int x2, int y2, Line el, boolean isLeader )
    {
        // A line with equal x values is vertical and is shifted sideways; any other line is
        // shifted down. The shift is half the width, so a width of 30 moves the line by 15.
        boolean isPointLine = x1 == x2;
        int lineStyle = el.getLineStyle();
        int lineWidth = el.getLineWidth();
        // A width below 1 is raised to 1, so the line is still written with a stroke width of 1.
        if( lineWidth < 1 )
        {
            lineWidth = 1;
        }
        // Integer division happens before the float conversion, so a width of 25 gives a shift of
        // 12. Style 2 triples it: a width of 20 gives 10 and then 30.
        float frac = lineWidth / 2;
        if( lineStyle == 2 )
        {
            frac *= 3;
        }
        if( isPointLine )
        {
            x1 += frac;
            x2 += frac;
        }
        else
        {
            y1 += frac;
            y2 += frac;
        }
        // Only the x coordinates get the context offset here; the y values are used as they were
        // received.
        x1 = x1 + getOffsetX();
        x2 = x2 + getOffsetX();

        int color = el.getForeColor();

        SvgWriter.writeStyledLine( pageStream, x1, y1, x2, y2, lineStyle, lineWidth, color );
    }

    /**
     * draw a box with corners and the defined shadowposition
     * @param x the x position
     * @param y the Y position
     * @param x2 the x2 position
     * @param y2 the y2 position
     */
    @Override
    protected void drawBox( int x, int y, int x2, int y2, AbstractLineElement el, boolean forTblEnd )
    {
        MemoryStream ms = pageStream;

        x = x + getOffsetX();
        x2 = x2 + getOffsetX();

        if( el instanceof Box )
        {
            Box box = (Box)el;
            int lineWidth = box.getLineWidth();
            // Insets by half the line width, then turns x2/y2 from right/bottom edges into width
            // and height. With x=0, x2=1000 and width 20: sp=10, x becomes 10, and x2 becomes
            // 1000-10-10=980.
            int sp = lineWidth / 2;
            x = x + sp;
            y = y + sp;
            x2 = x2 - x - sp;
            y2 = y2 - y - sp;

            int foreColor = RenderHelper.getLineColor( box );
            int bgColor = RenderHelper.getBackColor( box );

            int shadowColor = foreColor;

            // When a line color is set (not -1), the shadow uses the same RGB with alpha 128;
            // otherwise the shadow color stays -1.
            if( foreColor != -1 )
            {
                Color javaColor = ColorUtils.toJavaColor( foreColor );
                Color newJavaColor = new Color( javaColor.getRed(), javaColor.getGreen(), javaColor.getBlue(), 128 );
                shadowColor = ColorUtils.toCcColor( newJavaColor );
            }

            int ellipseX = box.getCornerEllipseWidth() / 2;
            int ellipseY = box.getCornerEllipseHeight() / 2;

            int lineStyle = box.getLineStyle();
            // Style 0 suppresses the outline by setting the color to -1. This happens after the
            // shadow color was taken, so the shadow still uses the line color.
            if( lineStyle == 0 )
            {
                foreColor = -1;
            }
            // The shadow covers the outer box edge, adding one line width to the inner size. The
            // bytes returned by beginRoundedClip are appended after the shadow, enclosing it.
            if( box.isDropShadow() )
            {
                int width = x2 + lineWidth;
                int height = y2 + lineWidth;
                // the shadow starts at the outer edge of the box
                byte[] begin = SvgWriter.beginRoundedClip( ms, nextClipPathId(), x - sp, y - sp, width, height, box.getCornerEllipseWidth(), box.getCornerEllipseHeight() );
                SvgWriter.writeShadow( ms, x - sp, y - sp, width, height, shadowColor, ellipseX, ellipseY );
                ms.write( begin );
            }
            // Style 2 draws an unfilled outer box with style 1 and a filled inner box inset by
            // twice the line width. The corner radii shrink by the same amount, but not below 0.
            // With width 20, space=40, an inner width of 980 becomes 900, and a radius of 30
            // becomes 0.
            if( lineStyle == 2 )
            {
                int space = lineWidth * 2;
                SvgWriter.writeBox( ms, x, y, x2, y2, lineWidth, 1, foreColor, -1, ellipseY, ellipseX );
                int doubleWidth = x2 - 2 * space;
                int doubleHeight = y2 - 2 * space;
                int doubleX = ellipseX - space;
                if( doubleX < 0 )
                {
                    doubleX = 0;
                }
                int doubleY = ellipseY - space;
                if( doubleY < 0 )
                {
                    doubleY = 0;
                }
                SvgWriter.writeBox( ms, x + space, y + space, doubleWidth, doubleHeight, lineWidth, 1, foreColor, bgColor, doubleY, doubleX );
            }
            else
            {
                SvgWriter.writeBox( ms, x, y, x2, y2, lineWidth, lineStyle, foreColor, bgColor, ellipseY, ellipseX );
            }
        }
    }

    /**
     * draw a picture to the document.
     *
     * @param node the current node.
     * @param height the image height.
     * @return the element height.
     */
    @Override
    protected int drawPicture( PictureNode node, int height )
    {
        // The decoder is stored on the node before drawing, so it stays attached to this picture
        // node.
        final Picture el = (Picture)node.getPictureElement();
        final Image image = PictureRegistry.getImage( el );
        node.setDecoder( PictureRegistry.getDecoder( el ) );
        return drawPictureImage( node, image );
    }

    /**
     * Draws a decoded image.
     * 
     * @param node the report node.
     * @param image the picture image.
     * @return the next line Y position.
     */
    private int drawPictureImage( PictureNode node, Image image )
    {
        // Crops and, if needed, rescales the image, writes the border lines and then a PNG image
        // element. Any failure truncates the stream back to its length on entry. Returns the
        // picture's bottom edge with the offsets removed.
        final AbstractPictureElement pictureElement = node.getPictureElement();
        // remember the current stream length to be able to reset it when something goes wrong
        final MemoryStream originMs = this.pageStream;
        int length = originMs.size();
        Image visibleImage = PictureRegistry.prepareImage( image, pictureElement );
        final Rectangle fullBounds = new Rectangle( pictureElement.getX(), pictureElement.getY(), pictureElement.getWidth(), pictureElement.getHeight() );
        final Rectangle imageBounds = PictureRegistry.getImageBounds( node, visibleImage, fullBounds );
        // the image bounds are clipped to the full bounds of the picture
        imageBounds.setBounds( Math.max( imageBounds.x, fullBounds.x ), Math.max( imageBounds.y, fullBounds.y ), Math.min( imageBounds.width, fullBounds.width ), Math.min( imageBounds.height, fullBounds.height ) );
        // Cropping compares against element-relative bounds, so the offsets are added only
        // afterwards.
        visibleImage = clipImage( visibleImage, fullBounds, imageBounds );

        // apply offsets at end!
        imageBounds.x = imageBounds.x + getOffsetX();
        imageBounds.y = imageBounds.y + getOffsetY();

        int x = (int)fullBounds.getX();
        int y = (int)fullBounds.getY();
        int width = (int)fullBounds.getWidth();
        int height = (int)fullBounds.getHeight();
        x = x + getOffsetX();
        y = y + getOffsetY();
        // Negative sizes are forced to 0, so such a picture skips the image block below and only
        // its border is written.
        if( width < 0 )
        {
            width = 0;
        }
        if( height < 0 )
        {
            height = 0;
        }
        fullBounds.setBounds( x, y, width, height );
        // The border clip area extends 15 beyond each side. For x=100 and width 1500: clipX=85 and
        // clipWidth=1530.
        int borderBuffer = 15;
        int clipX = x - borderBuffer;
        int clipY = y - borderBuffer;
        int clipWidth = width + 2 * borderBuffer;
        int clipHeight = height + 2 * borderBuffer;

        try
        {
            String clipPathId = nextClipPathId();
            SvgWriter.writeBorderLines( originMs, pictureElement, clipX, clipY, clipWidth, clipHeight, RenderHelper.getClipSpace( pictureElement ), clipPathId );

            // Resampling happens only when there is an image and both sides are at least 15.
            if( visibleImage != null && fullBounds.width >= 15 && fullBounds.height >= 15 )
            {
                // Scaling options 0 and 6 keep the image as it is. Every other option resamples it
                // to the box size divided by the rendering factor and by 15: a width of 3000 with
                // factor 1 gives 200.
                boolean scaleToFit = pictureElement.getScalingOption() == 0;
                boolean scaleToFitKeepRatio = pictureElement.getScalingOption() == 6;
                if( !scaleToFit && !scaleToFitKeepRatio )
                {
                    // scale the image to its visible size
                    int imageTargetWidth = (int)Math.round( (double)( fullBounds.getWidth() / node.getWidthRenderingFactor() ) / (double)15 );
                    int imageTargetHeight = (int)Math.round( (double)( fullBounds.getHeight() / node.getHeightRenderingFactor() ) / (double)15 );
                    int colorConversion = ColorModeHelper.getColorConversion( pictureElement );
                    visibleImage = PictureRegistry.scaleImage( visibleImage, imageTargetWidth, imageTargetHeight, colorConversion, PictureRegistry.getDecoder( pictureElement ) );
                }
            }

            // A zero-sized box writes no image element.
            if( fullBounds.getWidth() > 0 && fullBounds.getHeight() > 0 )
            {
                if( visibleImage != null )
                {
                    Panel imageObserver = new Panel();
                    byte[] colorImageData = null;
                    int origWidth = (int)imageBounds.getWidth();
                    int origHeight = (int)imageBounds.getHeight();
                    String linkTarget = pictureElement.getHyperlinkUrl();
                    try
                    {
                        // If PNG encoding returns null, an error image the size of imageBounds is
                        // encoded and placed over fullBounds instead.
                        colorImageData = PNGEncoder.getPNGImageData( visibleImage );
                        if( colorImageData != null )
                        {
                            SvgWriter.writeImage( originMs, colorImageData, linkTarget, imageBounds );
                        }
                        else
                        {
                            Image imageSVG = DecoderFactory.getErrorImage( "Encoding Error", origWidth, origHeight );
                            colorImageData = PNGEncoder.getPNGImageData( imageSVG, origWidth, origHeight, imageObserver ); // the target size must also be respected in the error image!
                            SvgWriter.writeImage( originMs, colorImageData, linkTarget, fullBounds );
                        }
                    }
                    catch( Throwable e )
                    {
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( e );
                        }
                        // An image element with no data is written at the element's own unshifted
                        // coordinates.
                        SvgWriter.writeImageAt( originMs, null, linkTarget, pictureElement.getX(), pictureElement.getY(), origWidth, origHeight );
                    }
                }
            }
        }
        catch( Throwable e )
        {
            // There was problem with this picture; ensure that no partly generated output is written and the encoding continues
            getEngine().setErrorMsg( e.getMessage() );
            BaseUtils.printStackTrace( e );
            originMs.setLength( length );
        }

        // With y=1000, height 500 and offsetY 200: fullBounds.y is 1200, the bottom is 1700, and
        // the result is 1700-200-baseOffsetY.
        return (int)( fullBounds.getY() + fullBounds.getHeight() ) - getOffsetY() - getBaseOffsetY();
    }

    /**
     * Generates a new clip path id. The counter of the parent context is used if there is one.
     *
     * @return Current ClipPath-Id.
     */
    private String nextClipPathId()
    {
        int newId;
        if( getParentContext() != null )
        {
            SvgRenderer parentContext = (SvgRenderer)getParentContext();
            newId = parentContext.clipPathCounter++;

        }
        else
        {
            newId = clipPathCounter++;
        }
        return "clippath_ID_" + newId;
    }

    /**
     * draw a chart.
     * @param ce ChartElement
     * @return int the y position after chart
     */
    @Override
    protected int drawChart( Chart2 ce )
    {
        // The base offsets are zeroed while the border and the chart are drawn, and restored
        // afterwards. The catch swallows every Throwable, so they are restored even after a failed
        // chart.
        MemoryStream originMs = pageStream;
        int length = originMs.size();
        int oldOffsetX = getBaseOffsetX();
        int oldOffsetY = getBaseOffsetY();
        setBaseOffsetX( 0 );
        setBaseOffsetY( 0 );

        drawElementBorder( ce );

        try
        {
            ce.paint( createGraphics() );
        }
        catch( Throwable e )
        {
            // There was problem with this chart; ensure that no partly generated output is written and the encoding continues
            getEngine().setErrorMsg( e.getMessage() );
            BaseUtils.printStackTrace( e );
            // A failed chart leaves no partial output; the stream returns to its length before the
            // border was drawn, so the border is dropped too.
            originMs.setLength( length );
        }

        setBaseOffsetX( oldOffsetX );
        setBaseOffsetY( oldOffsetY );

        // Returns the chart's bottom in element coordinates, without any offsets.
        return ce.getY() + ce.getHeight();
    }

    /**
     * draw a blobimage.
     * @param node the current node.
     * @return int the y position after image
     * @throws ReportException if e.g. field or height could not be read
     */
    @Override
    protected int drawBlobPicture( PictureNode node, int height ) throws ReportException
    {
        // Reads the field value for the blob. If reading fails with a ReportException, the value
        // stays null and the decoder factory decides what to do with null.
        AbstractPictureElement ae = node.getPictureElement();
        Object obj = null;
        try
        {
            obj = getValueProvider().getFieldValue( false, ae.getField() );
        }
        catch( ReportException e )
        {
            // the value stays null
        }
        ImageDecoder bp = DecoderFactory.getDecoder( obj );
        // With no decoder for the value, nothing is drawn and 0 is returned.
        if( bp == null )
        {
            return 0;
        }
        // The image is requested at the element size divided by 15: an element of 3000×1500 asks
        // for 200×100.
        Image bi = bp.getImage( ae.getWidth() / 15, ae.getHeight() / 15 );
        // Remember the decoder for this image
        node.setDecoder( bp );
        // When decoding gives no image, an error image of the same size is drawn instead, and the
        // error is logged.
        if( bi == null )
        {
            String errorMsg = ReportMessages.getMsg( "UnknownBlobData" );
            bi = DecoderFactory.getErrorImage( errorMsg, ae.getWidth() / 15, ae.getHeight() / 15 );
            BaseUtils.error( errorMsg );
        }
        return drawPictureImage( node, bi );
    }

    /**
     * draw a subreport
     * @param sr SubreportElement
     * @throws ReportException
     */
    @Override
    protected void drawSubreport( ReportContext2 context, Subreport sr, int height, boolean calculateIt, byte[] data ) throws ReportException
    {
        // Writes the border first, then a background rectangle. The fill color goes through the
        // fillColor field, which fillRect reads, so it must be set before fillRect is called.
        MemoryStream ms = pageStream;
        int srX = sr.getX();
        int srY = sr.getY();
        int srWidth = sr.getWidth();
        drawBorder( srX, srY, srWidth, height, sr );
        this.fillColor = RenderHelper.getBackColor( sr );
        fillRect( srX, srY, srWidth, height );
        // For subreports that are not on demand, the prepared data bytes are placed inside a group
        // translated to the subreport position plus offsets. The bytes returned by
        // beginTranslatedGroup follow the data, enclosing it. With null data the group stays
        // empty.
        if( !sr.onDemand )
        {
            byte[] begin = SvgWriter.beginTranslatedGroup( ms, sr.posX + getOffsetX(), sr.posY + getOffsetY() );
            if( data != null )
            {
                ms.write( data );
            }
            else if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Subreport data is null" );
            }
            ms.write( begin );
        }
        else
        {
            // On-demand subreports are drawn as a crosstab built from the subreport.
            CrosstabData crosstabElement = getCrosstabData( sr );
            drawCrosstab( crosstabElement, height );
        }
    }

    /**
     * draws a "rectangle" using the Element Positions
     * @param el Element
     */
    private void drawElementBorder( Element el )
    {
        // Uses the element's posX and posY fields as the position, not getX and getY.
        int borderWidth = el.posX;
        int borderHeight = el.posY;
        int width = el.getWidth();
        int height = el.getHeight();
        drawBorder( borderWidth, borderHeight, width, height, (BorderProperties)el );
    }

    /**
     * draw the "internal" borders
     * 
     * @param x the element x position
     * @param y the element y position
     * @param width the element width
     * @param height the element height
     * @param bp BorderDrawProperty
     */
    @Override
    protected void drawBorder( int x, int y, int width, int height, BorderProperties bp )
    {
        // After the offsets are applied, the border box grows by 15 on each side. For x=100 with
        // offset 0 it starts at 85, and a width of 1000 becomes 1030. Each call uses up one clip
        // path id.
        x = x + getOffsetX();
        y = y + getOffsetY();
        int sp = 2 * 15;
        x = x - sp / 2;
        y = y - sp / 2;
        width = width + sp;
        height = height + sp;

        String clipPathId = nextClipPathId();

        int clipPathSpace = RenderHelper.getClipSpace( bp );

        SvgWriter.writeBorderLines( pageStream, bp, x, y, width, height, clipPathSpace, clipPathId );
    }

    /**
     * draw a layout element
     * @param el AbstractLayoutElement
     * @param x the x position
     * @param y the y Position
     * @param currentHeight int
     */
    @Override
	public final void drawLayoutElement( LayoutElement el, int x, int y, int currentHeight )
    {
        MemoryStream ms = pageStream;
        // Called back by the layout helper for each chunk. Type 1 is cast to TextChunk, 3 to
        // ListBullet, 6 to ImageChunk; type 2 and any other type write nothing.
        switch( el.getType() )
        {
            case 1:
                drawLayoutText( el, x, y, currentHeight, ms );
                break;
            case 2:
                drawEmptyLayout( el );
                break;
            case 3:
                drawLayoutBlock( el, x, y );
                break;
            case 6:
                drawLayoutImage( el, x, y, ms );
                break;
            default:
                break;
        }
    }

    /**
     * Draws a layout image chunk as PNG.
     */
    private void drawLayoutImage( LayoutElement el, int x, int y, MemoryStream ms )
    {
        // The chunk size is multiplied by 15 for the output: a 20×10 chunk becomes 300×150. If
        // encoding fails, writeImageAt still receives null data at that size.
        ImageChunk imageChunk = (ImageChunk)el;
        Image image = imageChunk.getImage();

        int height = imageChunk.getHeight() * 15;
        int width = imageChunk.getWidth() * 15;

        byte[] colorImageData = null;
        try
        {
            colorImageData = PNGEncoder.getPNGImageData( image, width, height, null );
        }
        catch( Throwable e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
        }
        SvgWriter.writeImageAt( ms, colorImageData, null, x + getOffsetX(), y + getOffsetY(), width, height );
    }

    /**
     * Draws a layout block.
     */
    private void drawLayoutBlock( LayoutElement el, int x, int y )
    {
        // Block chunks are always list bullets or numbers here; the cast fails for anything else.
        drawListLabel( (ListBullet)el, x, y );
    }

    /**
     * Draws an empty layout; that is, one with no content.
     */
    private void drawEmptyLayout( LayoutElement el )
    {
        // Emtpy layouts need no drawing.
    }

    /**
     * Draws a layout text.
     */
    private void drawLayoutText( LayoutElement el, int x, int y, int currentHeight, MemoryStream ms )
    {
        // append offsets
        int textX = x + getOffsetX();
        int textY = y + getOffsetY();

        int rotation = TextRotation.getRotation( (TextProperties)getCurrentElement() );
        // At 180 degrees the anchor moves to the right end of the chunk: x=100 with width 400
        // becomes 500 plus the offset.
        if( rotation == 180 )
        {
            textX = textX + el.getWidth();
        }

        TextChunk textChunk = (TextChunk)el;
        com.inet.font.layout.FontContext context = textChunk.getContext();
        SvgWriter.writeTextWithContext( ms, textChunk.getText(), textX, textY, rotation, context );
    }

    /**
     * Writes the queued bullets after the element's text, still inside its clip. Level 1 is a
     * 75×75 rectangle, level 2 a 90×90 ellipse, and other levels an ellipse with the two color
     * arguments swapped. Each bullet is raised by its bullet size. The list is cleared afterwards,
     * so every element starts with no pending bullets.
     */
    private void flushRotatedText()
    {
        if( pendingRotatedText != null )
        {
            for( PendingBullet rtl : pendingRotatedText )
            {
                int x = rtl.getX();
                int y = rtl.getY();
                ListBullet listRenderer = rtl.getBullet();
                switch( rtl.getLevel() )
                {
                    case 1:
                        SvgWriter.writeRect( this.pageStream, x + getOffsetX(), y - listRenderer.getBulletSize() + getOffsetY(), 75, 75, -1, 0 );
                        break;
                    case 2:
                        SvgWriter.writeEllipse( this.pageStream, x + getOffsetX(), y - listRenderer.getBulletSize() + getOffsetY(), 90, 90, 0, -1 );
                        break;
                    default:
                        SvgWriter.writeEllipse( this.pageStream, x + getOffsetX(), y - listRenderer.getBulletSize() + getOffsetY(), 90, 90, -1, 0 );
                        break;
                }
            }
            pendingRotatedText = null;
        }
    }

    /**
     * The list is created only when the first bullet is queued, so elements without bullets
     * allocate nothing.
     */
    private void addRotatedText( ListBullet listRenderer, int x, int y, int level )
    {
        if( pendingRotatedText == null )
        {
            pendingRotatedText = new ArrayList<PendingBullet>();
        }
        pendingRotatedText.add( new PendingBullet( listRenderer, x, y, level ) );
    }

    /**
     * draw a bullet list element.
     * @param listRenderer BulletListRenderer
     * @param x
     * @param y
     */
    private void drawListLabel( ListBullet listRenderer, int x, int y )
    {
        // Levels 5 to 9 are numbered labels, written at once: a number formatted as "3" becomes
        // "3. ". All other levels are queued and drawn by flushRotatedText after the element
        // content.
        switch( listRenderer.getLevel() )
        {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                FontContext context = listRenderer.getContext();
                String label = ListNumbering.formatListLabel( listRenderer.getBulletNumber(), listRenderer.getLevel() );
                label = label + ". ";
                int rotation = TextRotation.getRotation( (TextProperties)getCurrentElement() );
                // Without a font context, the label is written with fixed font arguments instead.
                if( context != null )
                {
                    SvgWriter.writeTextWithContext( pageStream, label, x + getOffsetX(), y + getOffsetY(), rotation, context );
                }
                else
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "There should be a font context." );
                    }
                    SvgWriter.writeText( pageStream, label, x + getOffsetX(), y + getOffsetY(), rotation, "SANSSERIF", 0, 180, 0 );
                }
                break;
            default:
                addRotatedText( listRenderer, x, y, listRenderer.getLevel() );
                break;
        }
    }

    /**
     * Fills a filled rectangle.
     */
    private void fillRect( int x, int y, int w, int h )
    {
        // Fills with the fillColor field and no stroke. Only the position gets the offsets; the
        // width and height are used as given.
        MemoryStream ms = pageStream;
        int solidColor = this.fillColor;
        int strokeColor = -1; // no stroke color
        x = x + getOffsetX();
        y = y + getOffsetY();
        SvgWriter.writeRect( ms, x, y, w, h, strokeColor, solidColor );
    }

    /**
     * draws a "text" using the text or field properties
     * @param te as TextElement
     * @param y
     * @return int the height of the text line
     * @throws ReportException
     */
    int drawElement( Element te, int y ) throws ReportException
    {
        // If layout reports a height of 0 or less, nothing is written and 0 is returned. Otherwise
        // the steps run in a fixed order: frame, clip start (one clip id), current element,
        // content, finishing, bullets, clip end. The bullets are flushed before the clip closes,
        // so they stay inside it. The value returned is the one drawFrame gives, not the line
        // height.
        MemoryStream ms = pageStream;
        int x = te.getX();
        int elementY = te.getY();
        int width = te.getWidth();
        int lineHeight = layoutHelper.layoutElement( te, y, true );
        if( lineHeight > 0 )
        {
            int topBorderHeight = drawFrame( x, elementY, width, lineHeight, (BorderProperties)te, ms );
            byte[][] beforeChunks = beginElementClip( ms, te, lineHeight );
            // Must come before drawElementContent, because drawLayoutText and drawListLabel read
            // the rotation from the current element.
            setCurrentElement( te );
            drawElementContent( 0, 0, width, lineHeight, te, ms );
            layoutHelper.finishElement( te );
            flushRotatedText();
            SvgWriter.endClippedRect( ms, beforeChunks );
            return topBorderHeight;
        }

        return 0;
    }

    private byte[][] beginElementClip( MemoryStream ms, Element te, int h )
    {

        // The clip rectangle takes the element's position with offsets, its width and the given
        // height, and carries the element's hyperlink target.
        int x = te.getX() + getOffsetX();
        int y = te.getY() + getOffsetY();
        int w = te.getWidth();
        String linkTarget = te.getHyperlinkUrl();
        String clipPathId = nextClipPathId();
        return SvgWriter.beginClippedRect( ms, clipPathId, linkTarget, x, y, w, h );
    }

    /**
     * Draw a java bean.
     *
     * @param bean
     *            Java bean to draw
     */
    @Override
    protected void drawBean( JavaBean bean )
    {
        MemoryStream ms = pageStream;
        byte[][] beforeChunks = beginElementClip( ms, bean, bean.getHeight() );

        // Without page layout, the bean is drawn scaled by 15 and moved back by the base offsets.
        // With page layout no transform is used.
        AffineTransform at = null;
        if( !usePageLayout() )
        {
            double tx = -getBaseOffsetX();
            double ty = -getBaseOffsetY();
            at = new AffineTransform( 15, 0, 0, 15, tx, ty );
        }

        GraphicsSVG g = null;
        try
        {
            // For beans whose class name ends with JMathComponent, create() returns the same
            // Graphics, so derived Graphics share its stream and transform.
            if( bean.getBeanClassName().endsWith( "JMathComponent" ) )
            {
                g = new GraphicsSVG( this.pageStream, at )
                {
                    @Override
                    public Graphics create()
                    {
                        return this;
                    }
                };
            }
            else
            {
                g = new GraphicsSVG( this.pageStream, at );
            }
            bean.paint( g );
        }
        finally
        {
            // The Graphics is disposed even when paint throws.
            if( g != null )
            {
                g.dispose();
            }
        }

        SvgWriter.endClippedRect( ms, beforeChunks );
    }

    /**
     * Opens a group with the given transform; the matching end comes from beginTransformGroup.
     */
    private void applyTransform( AffineTransform transform )
    {
        SvgWriter.writeTransformGroup( this.pageStream, transform );
    }

    private void beginTransformGroup()
    {
        SvgWriter.writeGroupEnd( this.pageStream );
    }

    /**
     * returns true ifthe reportcreator is in paginated mode
     *
     * @return boolean true, if paginated
     */
    @Override
    public boolean isPaginated()
    {
        // Output is always paginated.
        return true;
    }

    /**
     * Layout is always fixed for this renderer.
     */
    @Override
    protected boolean isFixedLayout()
    {
        return true;
    }

    /**
     * Returns the x offset.
     *
     * @return the x offset.
     */
    @Override
    protected int getOffsetX()
    {
        return super.getOffsetX();
    }

    /**
     * Returns the y offset.
     *
     * @return the y offset.
     */
    @Override
    protected int getOffsetY()
    {
        return super.getOffsetY();
    }

    /**
     * draw the crosstab by using the crosstab Element Object
     */
    @Override
    protected int drawCrosstab( CrosstabData crosstabElement, int sectionHeight ) throws ReportException
    {
        // A static crosstab: not interactive, not editable, and values are converted through
        // ValueConverter. This context serves as both renderer and renderer provider for the
        // painter.
        CrosstabDrawFactory crosstabDrawFactory = new CrosstabDrawFactory()
        {
            @Override
            public boolean isInteractive()
            {
                return false;
            }

            @Override
            public boolean isEditable()
            {
                return false;
            }

            @Override
            public int convertValue( int value, boolean flag )
            {
                return ValueConverter.convert( value, flag );
            }
        };
        return new CrosstabPainter().render( crosstabElement, sectionHeight,
                                                                       this, this, crosstabDrawFactory );
    }

    @Override
    public CrosstabRenderer createCrosstabRenderer( CrossTab e,
                                                                                         CrosstabDataSource fds,
                                                                                         CrosstabDrawFactory crosstabDrawFactory )
    {
        // The grid renderer draws through a RendererBridge over this context; the given draw
        // factory is not passed on.
        return new CrosstabGridRenderer( e, fds, new RendererBridge( this ) );
    }

}
