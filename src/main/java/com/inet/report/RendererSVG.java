package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.lib.util.ColorUtils;
import com.inet.report.encode.Decoder;
import com.inet.report.encode.DecoderFactory;
import com.inet.graphics.encode.PNGEncoder;
import com.inet.report.i18n.Msg;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.BulletCommand;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.BorderPropertiesUtils;
import com.inet.report.renderer.GeneralPropertiesUtils;
import com.inet.report.renderer.base.CrossTabState;
import com.inet.report.renderer.base.PictureState;
import com.inet.report.renderer.base.RendererSavePoint;
import com.inet.report.renderer.base.RendererStreamedSavePoint;
import com.inet.report.renderer.base.SectionState;
import com.inet.report.renderer.crosstab.AdornmentProperties;
import com.inet.report.renderer.crosstab.CrosstabModel;
import com.inet.report.renderer.crosstab.CrosstabModelDrawer;
import com.inet.report.renderer.crosstab.CrosstabModelIterator;
import com.inet.report.renderer.crosstab.CrosstabModelIteratorFactory;
import com.inet.report.renderer.crosstab.CrosstabPageWriter;
import com.inet.report.svg.SVGUtils;
import com.inet.report.util.MemoryStream;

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
import java.util.Iterator;

class RendererSVG extends RendererBase<RendererSVG> implements CrosstabModelIteratorFactory
{

    private static final String BULLET_POSTFIX = ". ";

    /**
     * Helper for rich text elements.
     */
    private transient RichTextLayouter textElementLayouter;

    /**
     * Stream-Position at which the data for the current section start.
     */
    private transient int sectionStreamPos;

    /**
     * The current number for clip paths
     */
    private int clippathID;

    /**
     * Bullet draw commands that are drawn after the text of the current element.
     */
    private ArrayList commandsForLater = null;

    /**
     * Store the current graph color
     */
    private int graphColorVal;

    /**
     * Copy constructor
     */
    private RendererSVG( RendererSVG parent )
    {
        super( parent );
    }

    /**
     * Constructor
     *
     * @param engine
     */
    RendererSVG( Engine engine )
    {
        setEngine( engine );
    }

    /**
     * Get a new Graphics object for the current renderer.
     *
     * @return the Graphics object
     */
    @Override
    protected Graphics2D getGraphics()
    {
        return new GraphicsSVG( outSec );
    }

    /**
     * Get a new Graphics object for the current renderer.
     *
     * @param transform the AffineTransform of the Graphics object
     * @return the Graphics object
     */
    protected Graphics2D getGraphics( AffineTransform transform )
    {
        return new GraphicsSVG( outSec, transform );
    }

    /**
     * @throws ReportException
     */
    @Override
    protected final void rendererInit() throws ReportException
    {
        textElementLayouter = RichTextLayouter.create( this );
    }

    /**
     * @return new RendererSavePoint instance
     */
    @Override
    protected RendererSavePoint getSavePointInstance()
    {
        return new RendererStreamedSavePoint();
    }

    /**
     * Updates the 'savePoint'. The current stream position is stored and can be later restored.
     *
     * @param dest the SavePoint to write to
     */
    @Override
    protected void updateSavePointImpl( RendererSavePoint dest )
    {
        ( (RendererStreamedSavePoint) dest ).streamPos = outSec.size();
    }

    /**
     * Restores a previously saved 'savePoint'. The stream is resetted in size to the savePoint position.
     *
     * @param src the SavePoint to read from
     */
    @Override
    protected void restoreSavePointImpl( RendererSavePoint src )
    {
        RendererStreamedSavePoint savePoint = (RendererStreamedSavePoint) src;
        // A save point can only truncate the stream. When the stream is already shorter than the
        // saved position, the bytes in between are gone and cannot be restored.
        if( savePoint.streamPos > outSec.size() )
        {
            throw new RuntimeException( "restore impossible, data lost" );
        }
        outSec.setLength( savePoint.streamPos );
    }

    /**
     * Some dynamic renderers doesnt support it.
     *
     * @return true if supported
     */
    @Override
    protected boolean restoreSavePointAllowed()
    {
        return true;
    }

    /**
     * Write the section data into pages.
     *
     * @param state the section state for the section to print.
     * @param height the height of the section.
     */
    @Override
    protected void writeSectionImpl( SectionState state, int height )
    {
        super.writeSectionImpl( state, height );
        // Remembers where the next section starts so that a reset or a background insert can refer
        // to this position.
        sectionStreamPos = outSec.size();
    }

    /**
     * @param state
     * @param onPageEntry
     * @throws ReportException
     */
    @Override
    protected void resetSectionImpl( SectionState state, boolean onPageEntry ) throws ReportException
    {
        // Truncates only when output was written after the section start; a stream that is already
        // shorter is left unchanged.
        if( sectionStreamPos < outSec.size() )
        {
            outSec.setLength( sectionStreamPos );
        }
    }

    /**
     * After writing the report (and all pages) restores the default state.
     *
     * @param section
     */
    @Override
    protected void writeSectionFinish( Section section )
    {
        super.writeSectionFinish( section );
        // Moves the section start past the finished section, so a later reset cannot truncate it.
        sectionStreamPos = outSec.size();
    }

    /**
     * Create a separate Renderer object, which uses the current renderer for getting data.
     *
     * @return the new Renderer object
     */
    @Override
    protected RendererBase createSubRenderer()
    {
        return new RendererSVG( this );
    }

    @Override
    protected void rendererFinish() throws ReportException
    {
        renderTotalPageElements();

        if( isMain() )
        {
            // The clip path counter is reset only on the main renderer; sub-renderers never use
            // their own counter (see getClipPathID).
            clippathID = 0;
        }
    }

    /**
     * Render all TotalPage elements and store them in the correct page.
     *
     * @throws ReportException
     */
    private void renderTotalPageElements() throws ReportException
    {
        final ObjectList pageElements = getTotalPageElements();
        if( pageElements == null || pageElements.isEmpty() )
        {
            return;
        }

        // The flag stays set only while the stored pages are being rewritten and is cleared at the
        // end of this method.
        setRenderTotalPage( true );

        // get all TotalPage Elements and sort it relatively the page where they are located
        final Hashtable pageArrays = new Hashtable();
        for( int i = 0; i < pageElements.size(); i++ )
        {
            final TotalPageException totalPage = (TotalPageException)pageElements.getObjectAt( i );
            // Entries without an element are ignored and never rendered.
            if( totalPage.getElement() == null )
            {
                continue;
            }
            else
            {
                final Integer pageNumber = new Integer( totalPage.getPage() );
                ArrayList list = (ArrayList)pageArrays.get( pageNumber );
                if( list == null )
                {
                    list = new ArrayList();
                    pageArrays.put( pageNumber, list );
                }
                list.add( totalPage );
            }
        }

        // render elements into the pages
        final int totalPageCount = currentPage - pageOffset;

        // write the data
        final Enumeration keys = pageArrays.keys();
        while( keys.hasMoreElements() )
        {
            final Integer key = (Integer)keys.nextElement();
            // Pages at or beyond pageCount() are skipped, so total-page entries recorded for a
            // page that was never added are dropped silently.
            if( pageCount() <= key.intValue() )
            {
                continue;
            }
            final ArrayList list = (ArrayList)pageArrays.get( key );
            final byte[] page = getPage( key );
            // outSec is replaced by a fresh stream for each page so that
            // TotalPageException.write() emits into the rebuilt page; afterwards outSec still
            // points at the last rebuilt page.
            outSec = new MemoryStream();
            // SVG has the footer (last 13 bytes) at end point, so exclude that before inserting our text
            outSec.write( page, 0, page.length - 13 );

            // add the data to the this page
            for( int i = 0; i < list.size(); i++ )
            {
                final TotalPageException totalPage = (TotalPageException)list.get( i );
                totalPage.write( totalPageCount ); // the real work
            }
            outSec.write( page, page.length - 13, 13 ); // add to the footer

            setPage( key.intValue(), outSec );
        }

        // reset flag
        setRenderTotalPage( false );
    }

    /**
     * Create a new page. The page-data should be initialized at this point.
     */
    @Override
    protected void createPageImpl()
    {
        final MemoryStream stream = outSec;
        SVGUtils.writePage( stream, outPage, isMain(), getReportProperties().getPaperWidth(), getReportProperties().getPaperHeight(),
                currentPage );

        if( isMain() )
        {
            // add left, top offset
            writeTransformStart( AffineTransform.getTranslateInstance( getReportProperties().getMarginLeft(), getReportProperties().getMarginTop() ) );
        }
    }

    /**
     * Called, when the page-generation is completed.
     *
     * @param includeEndSection if true, all accumulated data and reports end sections are generated.
     * @throws ReportException
     */
    @Override
    protected void finishPageImpl( boolean includeEndSection ) throws ReportException
    {
        if( isMain() )
        {
            // Closes the margin transform that createPageImpl opened, before the page footer; the
            // order must mirror the opening.
            writeTransformEnd();
            SVGUtils.writePageFooter( outSec );
        }

        addPage( outSec, getYOffset() );
    }

    /**
     * Write the background color of the section.
     *
     * @param state the state of the Section
     * @param width the width of the section
     * @param height the height of the section
     */
    @Override
    protected void writeSectionHeader( SectionState state, int width, int height )
    {
        final Section section = state.getModel();
        final int backColor = state.evalColor();
        // -1 means no background color; nothing is inserted in that case.
        if( backColor == -1 )
        {
            return;
        }
        final int foreColor = -1;

        // store the current outSec and replace it with a temp stream
        final MemoryStream oldOutSec = outSec;
        // The rectangle is built in a temporary stream first because it has to be spliced into the
        // middle of the section's data.
        outSec = new MemoryStream();
        final int offsetX = section.getX();
        final int offsetY = section.getY();
        SVGUtils.writeRect( outSec, offsetX, offsetY, width, height, foreColor, backColor );
        // now insert the data
        oldOutSec.insertBytes( sectionStreamPos, outSec );
        outSec = oldOutSec;
    }

    /**
     * Write the background color and border of the section.
     *
     * @param state the state of the Section
     * @param height the height of the section
     */
    @Override
    protected void writeSectionFooter( SectionState state, int height )
    {
        // Nothing to do for SVG
    }

    /**
     * Calculates the size of a label and draws it.
     *
     * @param text the label object
     * @param maxHeight the maximum height that should not be exceeded by the label. If the label is to big it must be split.
     * @return the size of the BandObject that is has been rendered (the size of the written data).
     * @throws com.inet.report.ReportException
     */
    @Override
    protected int writeLabel( Text text, int maxHeight ) throws ReportException
    {
        return writeFieldOrText( text, maxHeight );
    }

    /**
     * Draw a database field. The size of the field is calculated and write the field.
     *
     * @param field the field object
     * @param maxHeight the maximum height that should not be exceeded by the field output. If the label is to big it must be
     *            split.
     * @return the size of the BandObject that is has been rendered (the size of the written data).
     * @throws com.inet.report.ReportException
     */
    @Override
    protected int writeField( FieldElement field, int maxHeight ) throws ReportException
    {
        return writeFieldOrText( field, maxHeight );
    }

    /**
     * Use SVG drawings to draw a line.
     *
     * @param fromX begin x offset
     * @param fromY begin y offset
     * @param toX end x offset
     * @param toY end y offset
     * @param formData the Line object stores the format and style information.
     * @param evenPage if this is the current page even or odd
     */
    @Override
    protected void writeLine( int fromX, int fromY, int toX, int toY, Line formData, boolean evenPage )
    {
        boolean verticalLine = fromX == toX; // vertical line

        // draw line with position and size from AbstractLineElement
        int style = formData.getLineStyle();
        int lineWidth = formData.getLineWidth();
        // Widths below 1, including 0, are drawn as 1.
        if( lineWidth < 1 )
        {
            lineWidth = 1;
        }
        // Integer division: a width of 3 gives an offset of 1, not 1.5. Only vertical lines shift
        // in x and only other lines shift in y, so the stroke lies beside the geometric line
        // instead of being centered on it.
        float offset = lineWidth / 2;
        if( style == 2 ) // double line
        {
            // Double lines are shifted three times as far; for example, a width of 4 gives 2 * 3 =
            // 6.
            offset = ( offset / 1 ) * 3;
        }
        if( verticalLine )
        {
            fromX = (int)( fromX + offset );
            toX = (int)( toX + offset );
        }
        else
        {
            fromY = (int)( fromY + offset );
            toY = (int)( toY + offset );
        }
        fromX += getXOffset();
        toX += getXOffset();
        final int lineColor = formData.getForeColor();
        SVGUtils.writeLine( outSec, fromX, fromY, toX, toY, style, lineWidth, lineColor );
    }

    /**
     * Use SVG-function to draw a box.
     *
     * @param fromX begin x offset
     * @param fromY begin y offset
     * @param toX end x offset
     * @param toY end y offset
     * @param gFormatData the BorderProperties stores the format and style information.
     * @param evenPage if this is the current page even or odd
     */
    @Override
    protected void writeBox( int fromX, int fromY, int toX, int toY, AbstractLineElement gFormatData, boolean evenPage )
    {

        final MemoryStream outSec = this.outSec;

        int posX = fromX + getXOffset(); // relativ to Parent
        int posY = fromY;
        int width = toX + getXOffset();
        int height = toY;
        // adjust size for SVG
        if( gFormatData instanceof Box )
        {
            final Box box = (Box)gFormatData;
            final int borderWidth = box.getLineWidth();
            final int borderWidthHalf = borderWidth / 2;
            posX = posX + borderWidthHalf;
            posY = posY + borderWidthHalf;

            // After the shift, toX/toY become a width/height: end minus the shifted start, less
            // another half border, so the stroke stays inside the original box.
            width = width - posX - borderWidthHalf;

            height = height - posY - borderWidthHalf;

            // The fore color evaluation is stored in backColor and the back color evaluation in
            // foreColor; they are passed on to SVGUtils in that order.
            int backColor = BorderPropertiesUtils.evalForeColor( box );
            int foreColor = BorderPropertiesUtils.evalBackColor( box );
            int shadowColor = backColor;
            if( backColor != -1 )
            {
                final Color c = ColorUtils.toJavaColor( backColor );
                // The shadow uses the same RGB at alpha 128, i.e. about half opacity.
                final Color shadow = new Color( c.getRed(), c.getGreen(), c.getBlue(), 128 );
                shadowColor = ColorUtils.toCcColor( shadow );
            }
            int elliW = box.getCornerEllipseWidth() / 2;
            int elliH = box.getCornerEllipseHeight() / 2;
            final int style = box.getLineStyle();
            // Line style 0 disables the stroke by setting its color to -1.
            if( style == 0 ) // no line
            {
                backColor = -1;
            }
            if( box.isDropShadow() )
            {
                final int shadWidth = width + borderWidth;
                final int shadHeight = height + borderWidth;
                // The shadow is wrapped in a clip path; postCommands closes it and must be written
                // after the shadow.
                final byte[] postCommands = SVGUtils.writeShadowClip( outSec, getClipPathID(), posX, posY, shadWidth, shadHeight,
                        box.getCornerEllipseWidth(), box.getCornerEllipseHeight() );
                SVGUtils.writeDropShadow( outSec, posX, posY, shadWidth, shadHeight, shadowColor, elliW, elliH );
                outSec.write( postCommands );
            }

            if( style == 2 ) // double line
            {
                // For a double border, the inner rectangle is inset by twice the border width on
                // each side, and its corner radii are reduced by the same amount, with a minimum
                // of 0.
                final int adder = borderWidth * 2;
                SVGUtils.writeRect( outSec, posX, posY, width, height, borderWidth, 1, backColor, -1, elliH, elliW );
                final int widthDec = width - 2 * adder;
                final int heightDec = height - 2 * adder;
                elliW = elliW - adder;
                if( elliW < 0 )
                {
                    elliW = 0;
                }
                elliH = elliH - adder;
                if( elliH < 0 )
                {
                    elliH = 0;
                }
                SVGUtils.writeRect( outSec, posX + adder, posY + adder, widthDec, heightDec, borderWidth, 1, backColor, foreColor,
                        elliH, elliW );
            }
            else
            {
                SVGUtils.writeRect( outSec, posX, posY, width, height, borderWidth, style, backColor, foreColor, elliH, elliW );
            }
        }
    }

    /**
     * Write a picture
     *
     * @param pictureElement a state that contains the Picture element
     * @param height no use
     * @return actual rendered height
     */
    @Override
    protected int writePicture( PictureState pictureElement, int height )
    {
        final Picture pictureData = (Picture)pictureElement.getModel();
        final Image image = PicturePropertiesUtils.getImage( pictureData );
        pictureElement.setDecoder( PicturePropertiesUtils.getDecoder( pictureData ) );
        return writeAbstractPictureElement( pictureElement, image );
    }

    /**
     * Generic write of two dimensional pictures.
     * <p/>
     *
     * @param pictureElement a state that contains the Picture element
     * @param image the image that should be used.
     *            <p/>
     * @return actual rendered height
     */
    private int writeAbstractPictureElement( PictureState pictureElement, Image image )
    {
        final AbstractPictureElement model = pictureElement.getModel();
        final MemoryStream stream = outSec;
        final int oldStreamSize = stream.size();

        image = PicturePropertiesUtils.cropImage( image, model );

        final Rectangle elementBounds = new Rectangle( model.getX(), model.getY(), model.getWidth(), model.getHeight() );
        final Rectangle viewBounds = PicturePropertiesUtils.prepareImage( pictureElement, image, elementBounds );
        // after the prepareImage rect must not be greater than elementBounds
        viewBounds.setBounds( Math.max( viewBounds.x, elementBounds.x ),
                Math.max( viewBounds.y, elementBounds.y ),
                Math.min( viewBounds.width, elementBounds.width ),
                Math.min( viewBounds.height, elementBounds.height ) );

        image = clipPageOverhang( image, elementBounds, viewBounds );

        viewBounds.x += getXOffset();
        viewBounds.y += getYOffset();

        // position and size
        int offsetX = (int)elementBounds.getX();
        int offsetY = (int)elementBounds.getY();
        int width = (int)elementBounds.getWidth();
        int height = (int)elementBounds.getHeight();
        offsetX += getXOffset(); // relativ to Parent
        offsetY += getYOffset();
        if( width < 0 )
        {
            width = 0;
        }
        if( height < 0 )
        {
            height = 0;
        }
        elementBounds.setBounds( offsetX, offsetY, width, height );

        // The border and shadow area is widened by 15 units on every side around the element.
        offsetX = offsetX - 15;
        offsetY = offsetY - 15;
        width = width + 2 * 15;
        height = height + 2 * 15;
        try
        {
            final String clippathname = getClipPathID();

            SVGUtils.writeBorderAndShadow( outSec, model, offsetX, offsetY, width, height, BorderPropertiesUtils.getLineWidth( model ),
                    clippathname );
            // write the picture
            if( image != null && elementBounds.width >= 15 && elementBounds.height >= 15 )
            {
                final boolean scaleNone = model.getScalingOption() == 0;
                final boolean scaleClip = model.getScalingOption() == 6;
                // Scaling options 0 and 6 keep the image uncropped.
                if( !scaleNone && !scaleClip )
                {
                    // crop the image to the view port
                    int viewWidth = (int)Math.round( elementBounds.getWidth() / pictureElement.getWidthRenderingFactor() / 15 );
                    int viewHeight = (int)Math.round( elementBounds.getHeight() / pictureElement.getHeightRenderingFactor() / 15 );
                    image = PicturePropertiesUtils.cropImageToViewPort( image, viewWidth, viewHeight, GeneralPropertiesUtils.evalHorAlign(
                            model ), PicturePropertiesUtils.evalVerticalAlign( model ) );
                }
            }

            if( elementBounds.getWidth() > 0 && elementBounds.getHeight() > 0 && image != null )
            {
                final Panel panel = new Panel(); // produce error messages for broken images
                int widthPix = (int)viewBounds.getWidth();
                int heightPix = (int)viewBounds.getHeight();

                String hyperlink = model.getHyperlinkUrl();
                byte[] data;
                try
                {
                    data = PNGEncoder.getPNGImageData( image );

                    // write it
                    if( data != null )
                    {
                        SVGUtils.writeImage( outSec, data, hyperlink, viewBounds );
                    }
                    else
                    {
                        data = PNGEncoder.getPNGImageData( DecoderFactory.getErrorImage( "Encoding Error", widthPix, heightPix ),
                                widthPix, heightPix, panel );
                        SVGUtils.writeImage( outSec, data, hyperlink, elementBounds );
                    }
                }
                catch( Throwable exc )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( exc );
                    }
                    // On an encoding exception, an image with null data is written using the model
                    // position and the view size.
                    SVGUtils.writeImage( outSec, null, hyperlink, model.getX(), model.getY(), widthPix, heightPix );
                }
            }
        }
        catch( Throwable ex )
        {
            getEngine().setErrorMsg( ex.getMessage() );
            BaseUtils.printStackTrace( ex );
            // Any failure discards everything this element wrote, so no half-written markup is
            // left in the stream.
            stream.setLength( oldStreamSize );
        }
        // Returns the bottom edge relative to the current offsets.
        return (int)elementBounds.getY() + (int)elementBounds.getHeight() - getYOffset() - getSubY();
    }

    private String getClipPathID()
    {
        int id = 0;
        // Sub-renderers draw IDs from their parent's counter, so clip path names stay unique
        // within the output the subreport is embedded in. Only one level is followed: the ID is
        // taken from the direct parent's counter.
        if( getParent() != null )
        {
            RendererSVG parentRenderer = getParent();
            id = parentRenderer.clippathID;
            parentRenderer.clippathID++;
        }
        else
        {
            id = clippathID;
            clippathID++;
        }
        return "clippath_ID_" + id;
    }

    /**
     * @param chart the chart to print
     */
    @Override
    protected int writeChart( Chart2 chart )
    {
        final MemoryStream stream = outSec;
        final int oldStreamSize = stream.size();

        final int oldSubX = getSubX();
        final int oldSubY = getSubY();
        // compute absolute position
        setSubX( 0 );
        setSubY( 0 );
        // draw background and border
        writeBoxBackground( chart );
        // draw the chart
        try
        {
            chart.draw( getGraphics() );
        }
        catch( Throwable ex )
        {
            getEngine().setErrorMsg( ex.getMessage() );
            BaseUtils.printStackTrace( ex );
            // On failure the chart's output is discarded; the background and border written before
            // the try are discarded as well because oldStreamSize was taken before them.
            stream.setLength( oldStreamSize );
        }
        setSubX( oldSubX );
        setSubY( oldSubY );

        return ( chart.getY() + chart.getHeight() );
    }

    /**
     * Handle binary large objects (BLOB) from the database backend.
     *
     * @param pictureElement a state that contains the Picture element
     * @param height no use
     * @return actual rendered height
     * @throws ReportException
     */
    @Override
    protected int writeBlob( PictureState pictureElement, int height ) throws ReportException
    {
        final AbstractPictureElement pictureData = pictureElement.getModel();

        // get the data object
        Object data = null;
        try
        {
            // A failed field lookup leaves data null, which is then handled by the decoder lookup.
            data = getDataProvider().getFieldValueByField( false, pictureData.getField() );
        }
        catch( ReportException e )
        {
            // ignore
        }

        // decode
        final Decoder decoder = DecoderFactory.getDecoder( data );
        if( decoder == null )
        {
            // With no decoder for the data, nothing is drawn and the height is 0.
            return 0; // nothing to do
        }

        // eval pixel size for cropping
        Image image = decoder.getImage( pictureData.getWidth() / 15, pictureData.getHeight() / 15 );
        pictureElement.setDecoder( decoder );
        if( image == null ) // decoding failed
        {
            String errorText = Msg.getMsg( "UnknownBlobData" );
            image = DecoderFactory.getErrorImage( errorText, pictureData.getWidth() / 15, pictureData.getHeight() / 15 );
            BaseUtils.error( errorText );
        }

        return writeAbstractPictureElement( pictureElement, image );
    }

    /**
     * Write a SubReport into the page.
     *
     * @param parentRenderer parents renderer
     * @param subReport the Subreport object
     * @param maxHeight the height of the Subreport
     * @param evenPage if this is the current page even or odd
     * @param data the rendered data of the Subreport
     * @throws ReportException
     */
    @Override
    protected void writeSubReportImpl( RendererBase parentRenderer, Subreport subReport, int maxHeight, boolean evenPage, byte[] data )
            throws ReportException
    {
        final MemoryStream stream = outSec;
        // get the dimension
        int dimX = subReport.getX();
        int dimY = subReport.getY();
        int width = subReport.getWidth();
        int height = maxHeight;

        writeBoxBackground( dimX, dimY, width, height, subReport );

        // graphColorVal holds the subreport's back color, which fillRect then reads.
        graphColorVal = BorderPropertiesUtils.evalBackColor( subReport );

        fillRect( dimX, dimY, width, height );

        if( !subReport.onDemand )
        {
            // Embedded subreport data is wrapped in a group shifted to the subreport's position;
            // postCommands closes the group and is written even if data is null.
            final byte[] postCommands = SVGUtils.beginGrouping( stream, subReport.x + getXOffset(), subReport.y + getYOffset() );
            if( data != null )
            {
                stream.write( data );
            }
            else if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Subreport data is null" );
            }
            stream.write( postCommands );
        }
        else
        { // draw the button for starting the subreport
            writeLabel( getSubreportOnDemandLabel( subReport ), height );
        }
    }

    private void writeBoxBackground( Element element )
    {
        writeBoxBackground( element.x, element.y, element.getWidth(), element.getHeight(), (BorderProperties)element );
    }

    /**
     * Write box-background
     *
     * @param fromX begin x offset
     * @param fromY begin y offset
     * @param width the width of the rect
     * @param height the height of the rect
     * @param formdata the BorderProperties stores the format-data
     */
    @Override
    protected void writeBoxBackground( int fromX, int fromY, int width, int height, BorderProperties formdata )
    {
        fromX += getXOffset();
        fromY += getYOffset();

        // The background area is widened by 15 units on every side, matching the border area in
        // writeAbstractPictureElement.
        fromX -= 15;
        fromY -= 15;
        width += 2 * 15;
        height += 2 * 15;

        final String clippathname = getClipPathID();
        final int line_width = BorderPropertiesUtils.getLineWidth( formdata );
        SVGUtils.writeBorderAndShadow( outSec, formdata, fromX, fromY, width, height, line_width, clippathname );
    }

    /**
     * Writes a Chunk from the rich text layouter.
     *
     * @param chunk The chunk to draw
     * @param offX The x offset rel. to the left margins
     * @param offY The y offset rel. to the top margins
     * @param maxHeight The maximum height to draw
     */
    @Override
    public final void drawChunk( Chunk chunk, int offX, int offY, int maxHeight )
    {
        final MemoryStream stream = outSec;

        switch( chunk.getChunkType() )
        {
            case 6: // image
                handleImageChunk( chunk, offX, offY, stream );
                break;
            case 2: // line break
                handleLineBreakChunk( chunk );
                break;
            case 1: // text
                handleTextChunk( chunk, offX, offY, maxHeight, stream );
                break;
            case 3: // bullet
                handleBulletChunk( chunk, offX, offY );
                break;
        }
    }

    /**
     * @param chunk
     * @param offX
     * @param offY
     * @param stream
     */
    private void handleImageChunk( Chunk chunk, int offX, int offY, final MemoryStream stream )
    {
        final ImageChunk ich = (ImageChunk)chunk;
        final Image image = ich.getImage();
        final int height = ich.getHeight() * 15;
        final int width = ich.getWidth() * 15;
        byte[] data;
        try
        {
            data = PNGEncoder.getPNGImageData( image, width, height, null );
        }
        catch( Throwable exc )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( exc );
            }
            data = null;
        }
        SVGUtils.writeImage( stream, data, null, offX + getXOffset(), offY + getYOffset(), width, height );
    }

    /**
     * @param chunk the BulletChunk
     * @param offX rel. pos x
     * @param offY rel. pos y
     */
    private void handleBulletChunk( Chunk chunk, int offX, int offY )
    {
        final BulletChunk bchunk = (BulletChunk)chunk;
        drawBullet( bchunk, offX, offY );
    }

    /**
     * @param chunk the LineBreakChunk
     */
    private void handleLineBreakChunk( Chunk chunk )
    {
        // nothing to do on SVG
    }

    /**
     * Render a text chunk.
     *
     * @param chunk
     * @param offX
     * @param offY
     * @param maxHeight
     * @param stream
     */
    private void handleTextChunk( Chunk chunk, int offX, int offY, int maxHeight, final MemoryStream stream )
    {
        offX += getXOffset(); // external offset (rel. to parent)
        offY += getYOffset();
        final int rotate = TextPropertiesUtils.evalTextRotation( (TextProperties)getCurrentElement() );
        if( rotate == 180 )
        {
            // For a 180-degree rotation the anchor moves to the chunk's right edge, because the
            // text runs backwards from there.
            offX = offX + chunk.getWidth();
        }
        final TextChunk textChunk = (TextChunk)chunk;
        final FontContext fc = textChunk.getFontContext();
        SVGUtils.writeRotateString( stream, textChunk.getText(), offX, offY, rotate, fc );
    }

    /**
     * Draw the bullets delayed if the given bullet-type is not usable in SVG.
     */
    private void drawBulletsAfter()
    {
        if( commandsForLater != null )
        {
            for( Iterator iter = commandsForLater.iterator(); iter.hasNext(); )
            {
                final BulletCommand cmd = (BulletCommand)iter.next();
                final int offX = cmd.getX();
                final int offY = cmd.getY();
                final BulletChunk bullet = cmd.getBullet();
                switch( cmd.getDrawType() )
                {
                    case 1:
                        // Type 1 is drawn as a 75x75 rectangle, type 2 as a 90x90 oval, and all
                        // other types as a 90x90 oval with the color arguments reversed; bullets
                        // are raised by their height offset.
                        SVGUtils.writeRect( outSec, offX + getXOffset(), offY - bullet.getHeightOffset() + getYOffset(), 75, 75, -1,
                                0 );
                        break;
                    case 2:
                        SVGUtils.writeOval( outSec, offX + getXOffset(), offY - bullet.getHeightOffset() + getYOffset(), 90, 90, 0, -1 );
                        break;
                    default:
                        SVGUtils.writeOval( outSec, offX + getXOffset(), offY - bullet.getHeightOffset() + getYOffset(), 90, 90, -1, 0 );
                        break;
                }
            }
            // Clearing the queue keeps bullets from one element from being redrawn with the next.
            commandsForLater = null;
        }
    }

    /**
     * @param bullet
     * @param offX
     * @param offY
     * @param type
     */
    private void addBulletDrawCommandForLater( BulletChunk bullet, final int offX, final int offY, final int type )
    {
        if( commandsForLater == null )
        {
            commandsForLater = new ArrayList();
        }
        commandsForLater.add( new BulletCommand( bullet, offX, offY, type ) );
    }

    /**
     * @param bullet
     * @param offX
     * @param offY
     */
    private void drawBullet( BulletChunk bullet, final int offX, final int offY )
    {
        switch( bullet.getBulletType() )
        {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // numbered bullets are written as text
                final FontContext fc = bullet.getFontContext();
                String number = ListChunk.convertNumber( bullet.getValue(), bullet.getBulletType() ) + BULLET_POSTFIX;
                final int rotate = TextPropertiesUtils.evalTextRotation( (TextProperties)getCurrentElement() );
                if( fc != null )
                {
                    SVGUtils.writeRotateString( outSec, number, offX + getXOffset(), offY + getYOffset(), rotate, fc );
                }
                else
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "There should be a font context." ); //$NON-NLS-1$
                    }
                    // Without a font context, the number is written with a fixed fallback font.
                    SVGUtils.writeRotateString( outSec, number, offX + getXOffset(), offY + getYOffset(), rotate, "SANSSERIF", 0, 180, 0 );
                }
                break;
            default:
                // Non-numbered bullet types are queued and drawn only after the element's text, by
                // drawBulletsAfter.
                addBulletDrawCommandForLater( bullet, offX, offY, bullet.getBulletType() );
                break;
        }
    }

    /**
     * Render a rectangle with the given x,y position and width / height. The color is taken from graphColorVal.
     *
     * @param x the x position of the rectangle
     * @param y the y position of the rectangle
     * @param width the width of the rectangle
     * @param height the height of the rectangle
     */
    private void fillRect( int x, int y, int width, int height )
    {
        final MemoryStream stream = outSec;
        final int backgroundColor = graphColorVal;
        SVGUtils.writeRect( stream, x + getXOffset(), y + getYOffset(), width, height, -1, backgroundColor );
    }

    /**
     * Tries to layout a complete text.
     *
     * @param data the data object, can be any element (TextElement, FieldObject, TotalCountObject).
     * @param maxHeight the maximum height that should not be exceeded by the text output. If the label is to big it must be
     *            split.
     * @return the height of the printed text (<= maxHeight.)
     * @throws ReportException
     */
    int writeFieldOrText( Element data, int maxHeight ) throws ReportException
    {
        final MemoryStream stream = outSec;

        int x = data.getX();
        int y = data.getY();
        int width = data.getWidth();
        int height = textElementLayouter.computeHeight( data, maxHeight, true );
        // A height of 0 or less writes nothing, not even the background or clip.
        if( height > 0 )
        {
            final int writtenHeight = writeBackBox( x, y, width, height, (BorderProperties)data, stream );

            final byte[][] postCommands = writeClip( stream, data, height );
            setCurrentElement( data );
            // After the clip is written, text positions are relative to the margins; the layouter
            // adds the offsets itself.
            x = 0; // pos relativ to margins
            y = 0;
            setHyperlinkClip( x, y, width, height, data, stream );
            textElementLayouter.writeTextElement( data ); // now write the text into a clipable area
            // Queued bullets are drawn inside the clip, before it is closed.
            drawBulletsAfter();
            // close the clip and hyperlink processing
            SVGUtils.writeBytes( stream, postCommands );
            return writtenHeight;
        }

        return 0;
    }

    /**
     * Write clip for field objects.
     *
     * @param stream the MemoryStream for the command
     * @param data the data element
     * @param height the height of the element itself
     * @return the commands that close the clip
     */
    private byte[][] writeClip( final MemoryStream stream, Element data, int height )
    {
        final String clippathname = getClipPathID();
        int offsetX = data.getX() + getXOffset();
        int offsetY = data.getY() + getYOffset();
        int width = data.getWidth();
        final String url = data.getHyperlinkUrl();
        return SVGUtils.writeClip( stream, clippathname, url, offsetX, offsetY, width, height );
    }

    /**
     * Write a JavaBean.
     */
    @Override
    protected void writeJavaBeanImpl( JavaBean javaBean )
    {
        final MemoryStream stream = outSec;

        final byte[][] postCommands = writeClip( stream, javaBean, javaBean.getHeight() );

        AffineTransform transform = null;
        if( !isMain() )
        {
            // compute a tranform for subreports by calculating the absolute offset from the page
            final double tx = -getSubX();
            final double ty = -getSubY();
            transform = new AffineTransform( 15.0, 0, 0, 15.0, tx, ty );
        }

        GraphicsSVG gr;
        // This bean type gets a graphics whose create() returns itself, so drawing stays on the
        // same stream and transform.
        if( javaBean.getBeanClassName().endsWith( "JMathComponent" ) )
        {
            // use a wrapper for the graphics so print() does not call create()
            gr = new GraphicsSVG( outSec, transform )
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
            gr = new GraphicsSVG( outSec, transform );
        }

        try
        {
            javaBean.draw( gr );
        }
        finally
        {
            // Disposed even when draw throws; the clip is still left open in that case, because
            // writeBytes after the finally block is skipped.
            gr.dispose();
        }

        // close the clip and hyperlink processing
        SVGUtils.writeBytes( stream, postCommands );
    }

    /**
     * Write Instruction for an offset to a transform.
     */
    private void writeTransformStart( AffineTransform tr )
    {
        SVGUtils.writeStartTransform( outSec, tr );
    }

    /**
     * Write End Instruction for transform.
     */
    private void writeTransformEnd()
    {
        SVGUtils.writeEndTransform( outSec );
    }

    @Override
    public boolean isSupportsGroupTree()
    {
        return true;
    }

    /**
     * @return true if supported
     */
    @Override
    protected boolean isFixedCurrencySupported()
    {
        return true;
    }

    /**
     * Fetch the current x offset
     *
     * @return the offset
     */
    @Override
    protected int getXOffset()
    {
        return super.getXOffset();
    }

    /**
     * Fetch the current y offset
     *
     * @return the offset
     */
    @Override
    protected int getYOffset()
    {
        return super.getYOffset();
    }

    /**
     * Render the crosstab.
     *
     * @param state the position and content for this crosstab
     * @param maxHeight the maximal height for the crosstab
     * @return the height which was really needed to draw the crosstab elements. It is possible that not all crosstab elements could
     *         be draw in this area.
     * @throws ReportException
     */
    @Override
    protected int writeCrossTab( CrossTabState state, int maxHeight ) throws ReportException
    {
        return new CrosstabPageWriter().writeCrossTab( state, maxHeight, this, this, new AdornmentProperties()
        {
            @Override
            public int getBorderThickness( int type, boolean start )
            {
                return BorderUtils.getBottomBorderHeight( type, start );
            }

            @Override
            public boolean isMixBackgroundColor()
            {
                return false;
            }

            @Override
            public boolean isIgnoreCrosstabGridLineWidth()
            {
                return false;
            }
        } );
    }

    /**
     * Create an iterator for the cross tab model.
     *
     * @param crosstab the page element which is based on the model
     * @param model the generated model
     * @param adornmentProperties the properties of the rendering
     * @return the iterator over the model
     */
    @Override
    public CrosstabModelIterator createCrosstabModelIterator( CrossTab crosstab, CrosstabModel model,
            AdornmentProperties adornmentProperties )
    {
        return new CrosstabModelDrawer( crosstab, model, new SVGCrosstabDrawer( this ) );
    }
}
