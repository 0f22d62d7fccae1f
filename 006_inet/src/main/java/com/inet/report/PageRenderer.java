package com.inet.report;

import com.inet.font.layout.TextStyle;
import com.inet.graphics.encode.PNGEncoder;
import com.inet.lib.util.ColorUtils;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.ImageDecoder;
import com.inet.report.i18n.Msg;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.BulletPosition;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.ElementColors;
import com.inet.report.renderer.ImageRenderHints;
import com.inet.report.renderer.base.PageTransaction;
import com.inet.report.renderer.base.PictureWrapper;
import com.inet.report.renderer.base.RenderState;
import com.inet.report.renderer.base.SectionState;
import com.inet.report.renderer.base.StreamTransaction;
import com.inet.report.renderer.crosstab.CrossTabGridRenderer;
import com.inet.report.renderer.crosstab.CrossTabLayoutContext;
import com.inet.report.renderer.crosstab.CrossTabLayoutFactory;
import com.inet.report.renderer.crosstab.CrossTabPaginator;
import com.inet.report.renderer.crosstab.CrossTabRenderConfig;
import com.inet.report.renderer.crosstab.CrossTabRenderer;
import com.inet.report.svg.SVGUtils;
import com.inet.shared.utils.MemoryStream;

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
 * This page renderer produces output in SVG format.
 */
class PageRenderer extends AbstractReportEngine<PageRenderer>
                   implements CrossTabLayoutFactory
{

    /**Helper class for text rendering*/
    private transient TextLayouter elementHelper;

    /**Position in pageStream at the beginning of a section.*/
    private transient int      transientSectionOffset;

    /**
     * Sequence number for clip path ids.
     */
    private int                clipPathCounter;

    /**
     * Temporary list that contains the bullet shapes of the current element. They are
     * drawn after the text of the element.
     */
    private ArrayList<BulletPosition> pendingShapes = null;

    /**
     * current fill color for subreport backgrounds
     */
    private int fillColor;

    //====================================================================
    // Constructor
    //===================================================================+

    /**
     * Create a SVG page renderer for a sub report within another renderer.
     *
     * @param parentEngine the report engine that uses this one for subreports
     */
    private PageRenderer( PageRenderer parentEngine )
    {
        super( parentEngine );
    }

    /**
     * Create a SVG page renderer for the main report.
     *
     * @param engine a correctly initialized report engine
     */
    PageRenderer( Engine engine )
    {
        initEngine( engine );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Graphics2D createGraphics()
    {
        return new GraphicsSVG( pageStream );
    }

    protected Graphics2D createGraphics( AffineTransform transform )
    {
        return new GraphicsSVG( pageStream, transform );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void prepareRendering() throws ReportException
    {
        // Text layout in renderTextElement depends on this helper, so it must be created before
        // any element is rendered.
        elementHelper = TextLayouter.create( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PageTransaction createPageTransaction()
    {
        return new StreamTransaction();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeTransaction( PageTransaction transaction )
    {
        StreamTransaction trans = ( StreamTransaction ) transaction;
        // Recording the stream size is enough for a restore point, because applyTransaction only
        // needs to cut back to it.
        trans.streamSize = pageStream.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void applyTransaction( PageTransaction transaction )
    {
        StreamTransaction trans = ( StreamTransaction ) transaction;
        // A rollback only truncates the stream. If the stream is already shorter than the recorded
        // size, the missing bytes cannot be recovered, so the restore fails.
        if( trans.streamSize > pageStream.size() )
        {
            throw new RuntimeException( "restore impossible, data lost" );
        }
        pageStream.setLength( trans.streamSize );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean canRestore()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void beginSection( SectionState section, int groupLevel ) throws AccessDeniedException, ReportException
    {
        super.beginSection( section, groupLevel );
        transientSectionOffset = pageStream.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void endSection( SectionState section, boolean fitted, RenderContext renderContext ) throws ReportException
    {
        // Everything written since the offset recorded in beginSection or onSectionChanged is
        // dropped here when the section did not fit.
        if( !fitted && transientSectionOffset < pageStream.size() )
        {
            pageStream.setLength( transientSectionOffset );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSectionChanged( Section newSection )
    {
        super.onSectionChanged( newSection );
        transientSectionOffset = pageStream.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AbstractReportEngine createChildEngine()
    {
        // Subreports get a child engine built from this one, which also shares this engine's clip
        // path counter.
        return new PageRenderer( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void finishEngine() throws ReportException
    {
        writeElementsByPage();
        // For paged output the counter starts again at 0 when the engine finishes.
        if( isPagedOutput() )
        {
            // reset the clip path counter
            clipPathCounter = 0;
        }
    }

    /**
     * Writes the total page count elements into the already stored pages. The
     * elements are grouped by their page so each page is handled by itself.
     *
     * @throws ReportException can be thrown by writing into the stream.
     */
    private void writeElementsByPage() throws ReportException
    {
        ArrayList totalsPages = getTotalPageCountElements();
        if( totalsPages == null || totalsPages.isEmpty() )
        {
            return;
        }
        // Set output state on write
        setOutputState( true );
        // Store all totals per page
        Hashtable tops = new Hashtable();
        for( int i = 0; i < totalsPages.size(); i++ )
        {
            TotalPageCountException tpc = ( TotalPageCountException )totalsPages.get( i );
            // Entries without an element are dropped. The rest are grouped by page, so each stored
            // page is rewritten only once however many totals it holds.
            if( tpc.getElement() != null )
            {
                Integer pageNumber = Integer.valueOf( tpc.getPage() );
                ArrayList v = ( ArrayList )tops.get( pageNumber );
                if( v == null )
                {
                    v = new ArrayList();
                    tops.put( pageNumber, v );
                }
                v.add( tpc );
            }
        }
        // Every total page count element gets the same value, the page count minus the page offset
        // of this engine.
        int page = pageCount - pageOffset;
        byte[] b;
        // The page is rebuilt in a fresh stream: its body without the last l bytes, then the
        // totals, then those l closing bytes. The page's closing markup must be exactly l bytes
        // long, or the totals land in the wrong place.
        final int l = 13; // number of trailing bytes that close the page
        Enumeration e = tops.keys();
        while( e.hasMoreElements() )
        {
            // Reset the page statement
            Integer key = ( Integer )e.nextElement();
            // Pages that have not been stored yet are skipped, since getPageBytes can only return
            // a page that is already finished.
            if( getNextPageNumber() <= key.intValue() )
            {
                continue;
            }
            ArrayList vec = ( ArrayList )tops.get( key );
            b = getPageBytes( key );
            pageStream = new MemoryStream();

            // write the whole page without Totals
            pageStream.write( b, 0, b.length - l );
            // Write in all the totals.
            for( int k = 0; k < vec.size(); k++ )
            {
                ( ( TotalPageCountException )vec.get( k ) ).write( page );
            }
            // Finish the page
            pageStream.write( b, b.length - l, l );
            replacePage( key.intValue(), pageStream );
        }
        // Reset output state
        setOutputState( false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPageStart()
    {
        SVGUtils.writePage( pageStream, documentStream, isPagedOutput(), getReportProperties().getPaperWidth(), getReportProperties().getPaperHeight(),
                            pageCount );
        if( isPagedOutput() )
        {
            // Paged pages are shifted by the left and top margins in a group that writePage
            // closes.
            startTransformGroup( AffineTransform.getTranslateInstance( getReportProperties().getMarginLeft(),
                                                                       getReportProperties().getMarginTop() ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writePage( boolean b ) throws ReportException
    {
        if( isPagedOutput() )
        {
            // to allow margins - we have used transform=translate - end it here
            endTransformGroup();
            SVGUtils.writePageFooter( pageStream );
        }
        storePage( pageStream, getOffsetY() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void drawSectionBackground( SectionState sectionState, int width, int height )
    {
        Section section = sectionState.getSection();
        // Get the color
        int bgColor = sectionState.getBackColor();
        // A back color of -1 means no background, so nothing is written.
        if( bgColor == -1 ) // nothing to do?
        {
            return;
        }

        // Now create a rect over the background
        int lineStyle = -1;
        MemoryStream origOU = pageStream;
        pageStream = new MemoryStream();
        int x = section.getX();
        int y = section.getY();
        SVGUtils.writeRect( pageStream, x, y, width, height, lineStyle, bgColor );
        // fill the color into an open group
        origOU.insertBytes( transientSectionOffset, pageStream );
        pageStream = origOU;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void finishSection( SectionState section, int height )
    {
        // nothing to do for the SVG output
    }

    //=================================================================================
    // Rendering Text, Line, Box, Chart, Pictures, Bean, Subreports, PageBorders
    //=================================================================================

    @Override
    /**
     * {@inheritDoc}
     */
    protected int renderText( Text text, int heightToRender ) throws ReportException
    {
        return renderTextElement( text, heightToRender );
    }

    @Override
    /**
     * {@inheritDoc}
     */
    protected int renderField( FieldElement field, int heightToRender ) throws ReportException
    {
        return renderTextElement( field, heightToRender );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void drawLine( int x1, int y1, int x2, int y2, Line line, boolean hairlineStandard )
    {
        boolean vertical = ( x1 == x2 );
        int lineStyle = line.getLineStyle();
        int lineWidth = line.getLineWidth();
        // Widths below 1 are raised to 1 so the line still shows.
        if( lineWidth < 1 )
        {
            lineWidth = 1;
        }
        // The division is integer before it reaches the float, so lineWidth 15 gives an offset of
        // 7, not 7.5. Line style 2 triples it to 21.
        float offset = ( lineWidth ) / 2;
        if( lineStyle == 2 )
        {
            offset *= 3;
        }
        // The shift runs across the line: vertical lines move right and horizontal lines move
        // down.
        if( vertical )
        {
            x1 += offset;
            x2 += offset;
        }
        else
        {
            y1 += offset;
            y2 += offset;
        }
        x1 += getOffsetX();
        x2 += getOffsetX();
        int color = line.getForeColor();
        SVGUtils.writeLine( pageStream, x1, y1, x2, y2, lineStyle, lineWidth, color );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void drawBox( int x, int y, int width, int height, AbstractLineElement box, boolean hairlineStandard )
    {
        MemoryStream buffer = pageStream;
        x += getOffsetX();
        // From here on, width is handled like x: it gets the same horizontal offset, and the inset
        // below subtracts lineX from it.
        width += getOffsetX();
        // Elements that are not a Box produce no output here.
        if( box instanceof Box )
        {
            Box boxObj = ( Box )box;

            int lineWidth = boxObj.getLineWidth();
            // move the border into the width
            int borderOffset = ( lineWidth ) / 2;
            int lineX = x + borderOffset;
            int lineY = y + borderOffset;
            // This insets both sides by half the line width. For example, x=100, width=1100 and
            // lineWidth=30 give lineX=115 and width=970, so a stroke centred on the rect edge
            // covers 100 to 1100.
            width -= lineX + borderOffset;
            height -= lineY + borderOffset;
            int foreColor = ElementColors.getForeColor( boxObj );
            int backColor = ElementColors.getBackColor( boxObj );
            int shadowColor = foreColor;
            // The shadow is the fore color at alpha 128. A fore color of -1 stays -1.
            if( shadowColor != -1 )
            {
                // half transparent fore color
                java.awt.Color color = ColorUtils.toJavaColor( shadowColor );
                shadowColor = ColorUtils.toCcColor( new java.awt.Color( color.getRed(), color.getGreen(), color.getBlue(), 128 ) );
            }
            int cornerRadiusX = boxObj.getCornerEllipseWidth() / 2;
            int cornerRadiusY = boxObj.getCornerEllipseHeight() / 2;
            int lineStyle = boxObj.getLineStyle();
            // Line style 0 draws no border, so the stroke color is cleared.
            if( lineStyle == 0 )
            {
                foreColor = -1;
            }

            if( boxObj.isDropShadow() )
            {
                // The clip path limits the writing of the stuff that is required for writeDropShadow
                int clippedWidth = width + lineWidth; // it looks better if the line goes under the rect
                int clippedHeight = height + lineWidth;

                // The clip is opened before the shadow is written and its returned closing bytes
                // are appended after it, so only the shadow is clipped. Clipping uses the full
                // corner ellipse size, while the shadow takes the halved radii.
                byte[] clip = SVGUtils.writeShadowClip( buffer,
                                                        nextClipPathId(),
                                                        x,
                                                        y,
                                                        clippedWidth,
                                                        clippedHeight,
                                                        boxObj.getCornerEllipseWidth(),
                                                        boxObj.getCornerEllipseHeight() );
                SVGUtils.writeDropShadow( buffer, x, y, clippedWidth, clippedHeight, shadowColor, cornerRadiusX, cornerRadiusY );
                buffer.write( clip );
            }

            // A double line is two rects. The outer one has no fill, and the inner one is inset by
            // twice the line width on each side and carries the back color. For example, lineWidth
            // 15 makes the inner rect 60 narrower and 60 lower.
            if( lineStyle == 2 )
            {
                // write the outer line
                int lineStyleToWrite = 1;
                int backColorToWrite = -1;
                int externalLine = lineWidth;
                int doubleFactor = externalLine * 2;
                SVGUtils.writeRect( buffer, lineX, lineY, width, height, externalLine, lineStyleToWrite, foreColor, backColorToWrite,
                                    cornerRadiusY, cornerRadiusX );
                // write the inner line
                int innerX = lineX + doubleFactor;
                int innerY = lineY + doubleFactor;
                int innerWidth = width - 2 * doubleFactor;
                int innerHeight = height - 2 * doubleFactor;
                int innerCornerX = cornerRadiusX - doubleFactor;
                // Inner corner radii are reduced by the same inset and clamped at 0, so small
                // corners become square instead of negative.
                innerCornerX = innerCornerX < 0 ? 0 : innerCornerX;
                int innerCornerY = cornerRadiusY - doubleFactor;
                innerCornerY = innerCornerY < 0 ? 0 : innerCornerY;

                SVGUtils.writeRect( buffer, innerX, innerY, innerWidth, innerHeight, externalLine, lineStyleToWrite,
                                    foreColor, backColor, innerCornerY, innerCornerX );

            }
            else
            {
                // write normal line or no line
                SVGUtils.writeRect( buffer, lineX, lineY, width, height, lineWidth, lineStyle, foreColor, backColor, cornerRadiusY,
                                    cornerRadiusX );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int renderPicture( PictureWrapper pictureWrapper, int maxHeight )
    {
        Picture picture = ( Picture )pictureWrapper.getPictureElement();

        Image img = PictureUtils.getImage( picture );

        pictureWrapper.setDecoder( PictureUtils.getDecoder( picture ) );
        return drawPicture( pictureWrapper, img );
    }

    /**
     * Drawing the specified image into the report page.
     *
     * @param pictureWrapper The image wrapper object that will be printed into the report
     * @param img the picture that should be drawn
     * @return int the height of the drawn picture related to the top of the section
     */
    private int drawPicture( PictureWrapper pictureWrapper, Image img )
    {
        AbstractPictureElement pic = pictureWrapper.getPictureElement();

        MemoryStream oldStream = pageStream;
        // The stream size is kept so a failure in the try block can cut away any partial output
        // for this picture.
        int pos = oldStream.size();
        Image image = PictureUtils.transformImage( img, pic );
        // draw the Picture
        Rectangle rect = new Rectangle( pic.getX(), pic.getY(), pic.getWidth(), pic.getHeight() );

        Rectangle picBorderRect = PictureUtils.getImageBounds( pictureWrapper, image, rect );
        // Make sure the image is enframed within the image border
        picBorderRect.setBounds( Math.max( picBorderRect.x, rect.x ), Math.max( picBorderRect.y, rect.y ), Math.min( picBorderRect.width,
                                                                                                                    rect.width ),
                                 Math.min( picBorderRect.height, rect.height ) );

        image = getScaledImage( image, rect, picBorderRect );

        picBorderRect.x += getOffsetX();
        picBorderRect.y += getOffsetY();

        int rLeft = ( int )( rect.getX() );
        int rTop = ( int )( rect.getY() );
        int rWidth = ( int )( rect.getWidth() );
        int rHeight = ( int )( rect.getHeight() );

        rLeft += getOffsetX();
        rTop += getOffsetY();
        if( rWidth < 0 )
        {
            rWidth = 0;
        }
        if( rHeight < 0 )
        {
            rHeight = 0;
        }
        rect.setBounds( rLeft, rTop, rWidth, rHeight );

        // The border frame is grown by 15 on every side, the same unit used by the /15 pixel
        // conversions in this class.
        rLeft -= 1 * 15; // correct the position
        rTop -= 1 * 15;
        rWidth += 2 * 15;
        rHeight += 2 * 15;

        try
        {
            // Write a clip path for the current picture
            String clippedImageId = nextClipPathId();
            SVGUtils.writeBorderAndShadow( oldStream, pic, rLeft, rTop, rWidth, rHeight, ElementColors.getShadowColor( pic ), clippedImageId );

            // Images are only resampled when the target is at least 15 in both directions and the
            // scaling option is neither 0 nor 6. The target pixel size is the rect size divided by
            // the rendering factor and by 15, so width 1500 with factor 1 gives 100 pixels.
            if( image != null && rect.width >= 1 * 15 && rect.height >= 1 * 15 )
            {
                boolean scaleToLarge = pic.getScalingOption() == 0;
                boolean scaleSmall = pic.getScalingOption() == 6;
                if( !scaleToLarge && !scaleSmall )
                {
                    image = PictureUtils.optimizeImage( image, ( int )Math.round( rect.getWidth() / pictureWrapper.getWidthRenderingFactor() / 15.0 ),
                                            ( int )Math.round( rect.getHeight() / pictureWrapper.getHeightRenderingFactor() / 15.0 ),
                                            ImageRenderHints.getScaleHint( pic ), PictureUtils.getColorDepth( pic ) );
                }
            }

            // Render the picture
            if( rect.getWidth() > 0 && rect.getHeight() > 0 && image != null )
            {
                Panel dummy = new Panel();
                byte[] data = null;
                int height = ( int )picBorderRect.getHeight();
                int width = ( int )picBorderRect.getWidth();
                String link = pic.getHyperlinkUrl();
                try
                {
                    data = PNGEncoder.getPNGImageData( image );
                    if( data != null )
                    {
                        SVGUtils.writeImage( oldStream, data, link, picBorderRect );
                    }
                    else
                    {
                        // retry with alternative image
                        data = PNGEncoder.getPNGImageData( DecoderFactory.getErrorImage( "Encoding Error", width, height ), width, height,
                                                           dummy );
                        SVGUtils.writeImage( oldStream, data, link, rect );
                    }
                }
                catch( Throwable e )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( e );
                    }
                    // If encoding throws, writeImage still runs with null data at the element
                    // position, so the picture area is written anyway.
                    SVGUtils.writeImage( oldStream, null, link, pic.getX(), pic.getY(), width, height );
                }
            }
        }
        catch( Throwable e )
        {
            // make sure that a single illegal picture does not stop the complete report
            // output
            getEngine().setErrorMsg( e.getMessage() );
            BaseUtils.printStackTrace( e );
            // Truncating back to pos removes half-written markup for this picture, so the page
            // stays well-formed while the report goes on.
            oldStream.setLength( pos );
        }
        // The bottom edge is returned relative to the section. rect already contains getOffsetY,
        // so it is subtracted again together with the origin.
        return ( ( int )( rect.getY() + rect.getHeight() ) - getOffsetY() - getOriginY() );
    }

    /**
     * Get the next clip path in sequence.
     * 
     * @return the next number that has not been used as clip path id before.
     */
    private String nextClipPathId()
    {
        int number;
        // A subreport engine draws ids from its parent's counter so that clip path ids in the
        // shared output do not collide.
        if( getParent2() != null )
        {
            number = ( ( PageRenderer )getParent2() ).clipPathCounter++;
        }
        else
        {
            number = clipPathCounter++;
        }
        return "clippath_ID_" + number;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int renderChart( Chart2 chart2 )
    {
        MemoryStream oldStream = pageStream;
        int pos = oldStream.size();
        int olv = getOriginX();
        int olw = getOriginY();
        // The origin is zeroed while the chart draws and then restored. Because the catch takes
        // every Throwable, the restore always runs.
        setOriginX( 0 );
        setOriginY( 0 );
        drawElementBorder( chart2 );
        try
        {
            chart2.renderDirect( createGraphics() );
        }
        catch( Throwable e )
        {
            // make sure that a single illegal chart does not stop the complete report output
            getEngine().setErrorMsg( e.getMessage() );
            BaseUtils.printStackTrace( e );
            // A failing chart is cut back out of the stream, in the same way as pictures.
            oldStream.setLength( pos );
        }
        setOriginX( olv );
        setOriginY( olw );
        return chart2.getY() + chart2.getHeight();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int renderBlobImage( PictureWrapper pictureWrapper, int maxHeight ) throws ReportException
    {
        AbstractPictureElement picture = pictureWrapper.getPictureElement();
        Object data = null;
        try
        {
            // A field that cannot be read is treated the same as no data.
            data = getDataEngine().getFieldValue( false, picture.getField() );
        }
        catch( ReportException e )
        {
            data = null;
        }
        ImageDecoder decoder = DecoderFactory.getDecoder( data );
        // Without a decoder for the data, nothing is drawn and the height is 0.
        if( decoder == null )
        {
            return 0;
        }
        // Element sizes are divided by 15 to get the pixel size of the decoded image.
        Image img = decoder.getImage( picture.getWidth() / 15, picture.getHeight() / 15 );
        pictureWrapper.setDecoder( decoder );
        // Data that decodes to no image is replaced by an error image of the same size, and the
        // message is logged.
        if( img == null )
        {
            String error = Msg.getMsg( "UnknownBlobData" );
            img = DecoderFactory.getErrorImage( error, picture.getWidth() / 15, picture.getHeight() / 15 );
            BaseUtils.error( error );
        }
        return drawPicture( pictureWrapper, img );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void renderSubreport( AbstractReportEngine engine, Subreport subreport, int subReportHeight, boolean subreportAlwaysInNewPage, byte[] subreportData ) throws ReportException
    {
        MemoryStream buffer = pageStream;

        // Draw the frame into the background - draw the subreport data on top
        int subReportX = subreport.getX();
        int subReportY = subreport.getY();
        int subReportWidth = subreport.getWidth();
        // Border and background are written before the content so that the subreport draws on top
        // of them.
        drawBorder( subReportX, subReportY, subReportWidth, subReportHeight, subreport );
        fillColor = ElementColors.getBackColor( subreport );
        fillRect( subReportX, subReportY, subReportWidth, subReportHeight );

        if( !subreport.expandsPage )
        {
            // Cut off everything that's outside of the subreport
            byte[] end = SVGUtils.beginGrouping( buffer, subreport.renderX + getOffsetX(),
                                                 subreport.renderY + getOffsetY() );
            // the subreport data can be null
            if( subreportData != null )
            {
                buffer.write( subreportData );
            }
            else if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Subreport data is null" );
            }
            buffer.write( end );

        }
        else
        {
            // for maximal subreport, we must not clip - its length expands the page
            renderSubreportContent( getSubreportContent( subreport ), subReportHeight );
        }
    }

    //=================================================================================
    // Rendering PageBorders
    //=================================================================================

    /**
     * Render a frame around the drawing
     */
    private void drawElementBorder( Element chart )
    {
        BorderProperties element = ( BorderProperties )chart;
        drawBorder( chart.renderX, chart.renderY, chart.getWidth(), chart.getHeight(), element );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void drawBorder( int x, int y, int width, int height, BorderProperties element )
    {
        x += getOffsetX();
        y += getOffsetY();
        // move x,y left and up
        x -= 1 * 15;
        // The border is grown by 15 on each side. For example, (100,100,1500,300) becomes
        // (85,85,1530,330).
        y -= 1 * 15;
        width += 2 * 15;
        height += 2 * 15;
        String clippedImageId = nextClipPathId();
        int shadowColor = ElementColors.getShadowColor( element );
        SVGUtils.writeBorderAndShadow( pageStream, element, x, y, width, height, shadowColor, clippedImageId );
    }

    //=================================================================================
    // Rendering Chunks
    //=================================================================================

    /**
     * Render the LAYOUT CHUNK element for the PageRenderer.
     *
     * @param chunk The LayoutChunk Chunk to be rendered.
     * @param x the horizontal text position in 1/1000 inch.
     * @param y the vertical text position in 1/1000 inch.
     * @param preWidth previously counted width in the current line, needed to find
     *            specific outer texts.
     */
    @Override
    public final void renderChunk( LayoutChunk chunk, int x, int y, int preWidth )
    {
        MemoryStream oldStream = pageStream;
        switch( chunk.getType() )
        {
            // Only text, bullet and image chunks produce output. Item chunks and unlisted types
            // write nothing.
            case 1: // text
                renderTextChunk( chunk, x, y, preWidth, oldStream );
                break;
            case 2: // item
                renderItemChunk( chunk );
                break;
            case 3: // bullet
                renderBulletChunk( chunk, x, y );
                break;
            case 6: // image
                renderImageChunk( chunk, x, y, oldStream );
                break;
            default:
                break;
        }
    }

    /**
     * Draw an image chunk into the SVG stream.
     *
     * @param chunk the image chunk to render
     * @param x the horizontal chunk position in 1/1000 inch.
     * @param y the vertical chunk position in 1/1000 inch.
     * @param oldStream the buffer containing the created SVG document
     */
    private void renderImageChunk( LayoutChunk chunk, int x, int y, MemoryStream oldStream )
    {
        ImageChunk picChunk = ( ImageChunk )chunk;
        Image image = picChunk.getImage();
        // Chunk sizes are in pixels and are multiplied by 15 to get page units.
        int height = picChunk.getHeight() * 15;
        int width = picChunk.getWidth() * 15;
        // write the image
        byte[] data;
        try
        {
            // An encoding failure is not propagated: writeImage is still called, with null data.
            data = PNGEncoder.getPNGImageData( image, width, height, null );
        }
        catch( Throwable e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
            data = null;
        }
        SVGUtils.writeImage( oldStream, data, null, x + getOffsetX(), y + getOffsetY(),
                             width, height );
    }

    /**
     * Appends the bullet to the given position
     *
     * @param chunk the bullet (text) to render
     * @param x the LEFT position in 1/1000 inch.
     * @param y the bottom y position of the line in 1/1000 inch.
     */
    private void renderBulletChunk( LayoutChunk chunk, int x, int y )
    {
        renderBullet( ( BulletChunk )chunk, x, y );
    }

    /**
     * Renders an item chunk.
     */
    private void renderItemChunk( LayoutChunk chunk )
    {
        // nothing to do
    }

    /**
     * Print a text to the SVG document.
     *
     * @param chunk the text to render
     * @param x the LEFT position in 1/1000 inch.
     * @param y the bottom y position of the line in 1/1000 inch.
     * @param preWidth previously counted width in the current line, needed to find
     *            specific outer texts.
     * @param oldStream the buffer where the code will be written to.
     */
    private void renderTextChunk( LayoutChunk chunk, int x, int y, int preWidth, MemoryStream oldStream )
    {
        int textX = x + getOffsetX();
        y += getOffsetY();
        TextStyle font;
        int textRotation = RotationUtils.getTextRotation( ( TextProperties )getCurrentElement() );
        // Text rotated by 180 degrees is anchored at the chunk's right end, because it runs
        // leftwards from its anchor.
        if( textRotation == 180 )
        {
            textX += chunk.getWidth();
        }
        TextChunk textChunk = ( TextChunk )chunk;
        font = textChunk.getFont();
        SVGUtils.writeRotateString( oldStream, textChunk.getText(), textX, y, textRotation, font );
    }

    /**
     * Draw all bullet signs from the pendingShapes list.
     * Empty the list at the end of the method.
     */
    private void flushPendingShapes()
    {
        if( pendingShapes != null )
        {
            for( BulletPosition position : pendingShapes )
            {
                int x = position.getX();
                int y = position.getY();
                BulletChunk bullet = position.getBullet();
                // write the shape
                switch( position.getLevel() )
                {
                    case 1:
                        SVGUtils.writeRect( pageStream, x + getOffsetX(), y - bullet.getSize() + getOffsetY(), 75, 75, -1,
                                            0 );
                        break;
                    case 2:
                        SVGUtils.writeOval( pageStream, x + getOffsetX(), y - bullet.getSize() + getOffsetY(), 90, 90, 0,
                                            -1 );
                        break;
                    default:
                        SVGUtils.writeOval( pageStream, x + getOffsetX(), y - bullet.getSize() + getOffsetY(), 90, 90, -1,
                                            0 );
                }
            }
            // The list is cleared so that shapes never carry over to the next element.
            pendingShapes = null;
        }
    }

    /**
     * Bullets without a text sign are drawn as small ovals or rectangles. For those, this
     * method fills a list with the given bullet at the given position and the given list
     * level.
     *
     * @param bullet the current bullet
     * @param x the x coordinate
     * @param y the y coordinate
     * @param listLevel the level in the list
     */
    private void addPendingShape( BulletChunk bullet, int x, int y, int listLevel )
    {
        if( pendingShapes == null )
        {
            pendingShapes = new ArrayList<>();
        }
        pendingShapes.add( new BulletPosition( bullet, x, y, listLevel ) );
    }

    /**
     * Writes the bullet text for numbered bullets, other bullets are added to the
     * pending shapes.
     *
     * @param bullet the bullet to render
     * @param x the LEFT position in 1/1000 inch.
     * @param y the BOTTOM position in 1/1000 inch.
     */
    private void renderBullet( BulletChunk bullet, int x, int y )
    {
        String postfix = ". ";
        // Indents 5 to 9 are numbered bullets written as text. All other indents become pending
        // shapes, with the indent used as the level.
        switch( bullet.getIndent() )
        {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // get the corresponding font
                TextStyle formatFont = bullet.getFont();
                // format the bullet value
                String label = ListChunk.formatNumber( bullet.getValue(), bullet.getIndent() ) + postfix;
                int rotation = RotationUtils.getTextRotation( ( TextProperties )getCurrentElement() );
                if( formatFont != null )
                {
                    SVGUtils.writeRotateString( pageStream, label, x + getOffsetX(), y + getOffsetY(), rotation, formatFont );
                }
                else
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "There should be a font context." );
                    }
                    // Without a font the label is still written, using fixed font arguments.
                    SVGUtils.writeRotateString( pageStream, label, x + getOffsetX(), y + getOffsetY(), rotation, "SANSSERIF", 0,
                                                180, 0 );
                }
                break;
            default:
                addPendingShape( bullet, x, y, bullet.getIndent() );
        }
    }

    /**
     * Fill the background of a subreport with a color.
     *
     * @param x x-position of background in twips
     * @param y y-position of background in twips
     * @param width width of background in twips
     * @param height height of background in twips
     */
    private void fillRect( int x, int y, int width, int height )
    {
        MemoryStream oldStream = pageStream;
        // The fill color set by renderSubreport is passed in the pattern position, with -1 as the
        // color.
        int pattern = fillColor;
        int color = -1;
        x += getOffsetX();
        y += getOffsetY();
        SVGUtils.writeRect( oldStream, x, y, width, height, color, pattern );
    }

    //=================================================================================
    // Rendering Text
    //=================================================================================

    /**
     * Renders the text contents of a report element.
     *
     * @throws ReportException if the element data could not be formated
     */
    int renderTextElement( Element element, int heightToRender ) throws ReportException
    {
        MemoryStream oldStream = pageStream;
        int left = element.getX();
        int top = element.getY();
        int width = element.getWidth();
        // The layout height decides everything below: 0 or less writes nothing and returns 0.
        final int height = elementHelper.layout( element, heightToRender, true );
        if( height > 0 )
        {
            // The order is border, clip open, element content, text, bullet shapes, clip close.
            // The bullets must come after the text and before the clip is closed.
            int bpo = renderBorder( left, top, width, height, ( BorderProperties )element, oldStream );

            byte[][] bytes = writeElementClip( oldStream, element, height );
            prepareElement( element );

            // clipping is already done
            renderElementContent( 0, 0, width, height, element, oldStream );

            elementHelper.render( element );

            // write bullets
            flushPendingShapes();

            // These bytes close the clip opened by writeElementClip.
            SVGUtils.writeBytes( oldStream, bytes );

            return bpo;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Cuts out the text area of the element, that is the element's bounding box.
     *
     * @param oldStream Stream with old data, not to be changed.
     * @param element the element whose bounding box is to be cut out.
     * @param height the bounding box height currently used.
     * @return the SVG code that ends the clip.
     */
    private byte[][] writeElementClip( MemoryStream oldStream, Element element, int height )
    {
        int clipX = element.getX() + getOffsetX();
        int clipY = element.getY() + getOffsetY();
        int clipW = element.getWidth();
        String link = element.getHyperlinkUrl();
        // The clip covers the element's width and the given height, and it also carries the
        // element's hyperlink.
        return SVGUtils.writeClip( oldStream, nextClipPathId(), link, clipX, clipY, clipW, height );
    }

    //=================================================================================
    // Rendering Java Bean
    //=================================================================================

    /**
     * {@inheritDoc}
     */
    @Override
    protected void renderBean( JavaBean jBean )
    {
        MemoryStream buffer = pageStream;
        byte[][] clip = writeElementClip( buffer, jBean, jBean.getHeight() );
        GraphicsSVG svg = null;
        AffineTransform transform = null;
        // For non-paged output the bean draws with a scale of 15 and a translation by the negative
        // origin. Paged output uses no transform.
        if( !isPagedOutput() )
        {
            double transX = -( double )getOriginX();
            double transY = -( double )getOriginY();
            transform = new AffineTransform( 15, 0, 0, 15, transX, transY );
        }
        // JMathComponents get a Graphics object whose create() method returns the same instance
        if( jBean.getBeanClassName().endsWith( "JMathComponent" ) )
        {
            // Drawing done through a derived Graphics then stays on this instance, including its
            // stream and transform.
            svg = new GraphicsSVG( pageStream, transform )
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
            svg = new GraphicsSVG( pageStream, transform );
        }
        try
        {
            jBean.drawBean( svg );
        }
        finally
        {
            // The graphics is disposed even when the bean throws.
            svg.dispose();
        }
        // remove the clip
        SVGUtils.writeBytes( buffer, clip );
    }

    /**
     * Starts a group with the given transform.
     *
     * @param transform the transform of the group.
     */
    private void startTransformGroup( AffineTransform transform )
    {
        SVGUtils.writeStartTransform( pageStream, transform );
    }

    /**
     * End the grouping started by <code>startTransformGroup()</code>
     */
    private void endTransformGroup()
    {
        SVGUtils.writeEndTransform( pageStream );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSvgOutput()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean hasDataFields()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getOffsetX()
    {
        return super.getOffsetX();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getOffsetY()
    {
        return super.getOffsetY();
    }

    @Override
    protected int renderCrossTab( RenderState renderState, int maxHeight ) throws ReportException
    {
        // Cross tabs are paginated as neither print nor HTML output, and column widths come from
        // BaseProfile.
        return new CrossTabPaginator().paginate( renderState, maxHeight, this, this, new CrossTabRenderConfig()
        {
            @Override
            public boolean isPrintOutput()
            {
                return false;
            }

            @Override
            public boolean isHtmlOutput()
            {
                return false;
            }

            @Override
            public int getColumnWidth( int minMaxWidth, boolean paging )
            {
                return BaseProfile.getWidth( minMaxWidth, paging );
            }
        } );
    }

    @Override
    public CrossTabRenderer createCrossTabRenderer( CrossTab crossTab, CrossTabLayoutContext layoutContext,
                                                    CrossTabRenderConfig renderConfig )
    {
        // The render config is not passed to the grid renderer; it draws through an
        // SvgPageRenderer created for this engine.
        return new CrossTabGridRenderer( crossTab, layoutContext, new SvgPageRenderer( this ) );
    }

}
