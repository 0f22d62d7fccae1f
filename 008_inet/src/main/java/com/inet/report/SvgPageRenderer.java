/*
 * Renders report pages as SVG markup by appending fragments, through SvgExporter, to the inherited
 * PdfBuffer held in buffer. The section hooks record the buffer length where a section starts, so
 * applyClip can insert a background rectangle there and endSection can cut the buffer back to it.
 * Save points hold only a buffer length, and restoring one truncates to it. Text and field
 * elements are laid out by a TextElementLayouter, which calls back into renderLayoutElement. List
 * bullets are queued during that callback and drawn before the element's clip is closed. Clip path
 * IDs come from a counter that nested SVG renderers share through the main context.
 */
package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.encode.DecodedImage;
import com.inet.report.encode.ImageDecoder;
import com.inet.report.encode.ImageEncoder;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.BulletPosition;
import com.inet.report.layout.FontKey;
import com.inet.report.layout.ImageBox;
import com.inet.report.layout.LayoutElement;
import com.inet.report.layout.TextChunk;
import com.inet.report.permissions.PathPermissionException;
import com.inet.report.svg.SvgExporter;
import com.inet.report.util.ImageLoader;
import com.inet.report.util.PdfBuffer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps the renderer state that the base context lacks: the section start offset, the clip path
 * counter, queued bullets, and the text layouter that initialize() creates.
 */
class SvgPageRenderer extends ReportContext
{

    /**
     * Lays out the text elements.
     */
    private transient TextElementLayouter textLayouter;

    /**
     * The buffer position where the current section starts.
     */
    private transient int sectionStart;

    /**
     * Counter for unique clip path IDs. The counter of the main renderer is used if the main renderer is an SVG
     * renderer (see {@link #getMainContext()}).
     */
    private int clipPathCounter;

    /**
     * List of bullets that are drawn after the text of the element.
     */
    private ArrayList pendingBullets = null;

    /**
     * Text written since the last new line.
     */
    private String partText = "";

    /**
     * Used by createCopy. Apart from super(rc), this constructor assigns none of this class's
     * fields, so the copy starts with field initializer values: no pending bullets, an empty
     * partText and a clip path counter of zero.
     */
    private SvgPageRenderer( SvgPageRenderer rc )
    {
        super( rc );
    }

    /**
     * Create a new SVG renderer for the given engine.
     * 
     * @param eb the engine for this renderer.
     */
    SvgPageRenderer( Engine eb )
    {
        // textLayouter stays null until initialize() runs, and renderText, renderField and the
        // subreport message text all depend on it.
        setEngine( eb );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object createGraphics()
    {
        // The graphics writes into whatever buffer is current at call time, so renderChart's
        // output lands in the page or section buffer in effect then.
        return new SvgGraphics2D( buffer );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void initialize() throws ReportException
    {
        // Must run before any text or field is rendered, because renderPaginatedElement calls
        // layoutElement and writeText on this layouter.
        this.textLayouter = TextElementLayouter.create( this );
    }

    /**
     * Create an instance for the save of all current values.
     * 
     * @return save point
     */
    @Override
    ReportContext2.RendererSavePoint createSavePoint()
    {
        return new BufferSavePoint();
    }

    /**
     * Save all current values with this transaction.
     * 
     * @param savePoint the save point to fill with data
     */
    @Override
    void saveState( ReportContext2.RendererSavePoint savePoint )
    {
        // The whole state is the buffer length. For example, a save at length 500 followed by
        // output up to 820 can be rolled back to 500.
        BufferSavePoint transaction = (BufferSavePoint)savePoint;
        transaction.position = this.buffer.getLength();
    }

    /**
     * Recover all saved values from this transaction.
     * 
     * @param savePoint the save point to read the data from
     */
    @Override
    void restoreState( ReportContext2.RendererSavePoint savePoint )
    {
        // remove data from the buffer
        BufferSavePoint transaction = (BufferSavePoint)savePoint;
        // A saved position beyond the current length means the bytes it covered were already
        // truncated away, for example by endSection or by an earlier restore, so they cannot be
        // rebuilt and the restore fails.
        if( transaction.position <= this.buffer.getLength() )
        {
            this.buffer.truncate( transaction.position );
        }
        else
        {
            throw new RuntimeException( "restore impossible, data lost" );
        }
    }

    /**
     * Return true if the save is a recoverable save.
     * 
     * @return true if the save is a recoverable save.
     */
    @Override
    boolean isSavePointSupported()
    {
        // Saving costs only an int because output is append-only until truncated, so a save point
        // is available in every state.
        return true;
    }

    /**
     * Overrides the {@link ReportContext#beginSection} and start the rendering of a section in the report.
     * 
     * @param section Section object to be started.
     * @param pos position of the section.
     */
    @Override
    void beginSection( Section section, int pos )
    {
        super.beginSection( section, pos );
        // This is recorded after super.beginSection, so the offset marks where this section's own
        // output begins. applyClip inserts the background at this offset and endSection truncates
        // back to it.
        this.sectionStart = this.buffer.getLength();
    }

    /**
     * Overrides the {@link ReportContext#endSection} and end the rendering of a section in the report.
     * 
     * @param sec Section to be ended.
     * @param secEnd Section end signal.
     * @throws ReportException
     */
    @Override
    void endSection( Section sec, boolean secEnd ) throws ReportException
    {
        super.endSection( sec, secEnd );
        // Runs after super.endSection has handled the section. Any bytes past sectionStart are
        // then dropped from the page buffer; if nothing was appended, the buffer is left
        // untouched.
        if( this.sectionStart < this.buffer.getLength() )
        {
            this.buffer.truncate( this.sectionStart );
        }
    }

    @Override
    void startSection( Section sec )
    {
        super.startSection( sec );
        // Mirrors beginSection so a section started this way also gets a fresh start offset for
        // applyClip and endSection.
        this.sectionStart = this.buffer.getLength();
    }

    @Override
    ReportContext2 createCopy()
    {
        return new SvgPageRenderer( this );
    }

    @Override
    protected void beginPage() throws PathPermissionException
    {
        // Grouped elements are written into their stored sections before the new page starts. The
        // counter is reset only at top level, so a subreport page does not restart IDs already
        // used in the enclosing page.
        renderGroupedElements();
        if( this.subreportLevel == 0 )
        {
            this.clipPathCounter = 0;
        }
    }

    /**
     * Buckets grouped elements that have content by section number, then rebuilds each section's
     * stored data. It copies all but the trailing 13 bytes into a fresh buffer, lets each element
     * relocate itself into that buffer, appends the 13 bytes and stores the result. This assumes
     * every stored section holds at least 13 bytes. Group mode is switched on for the duration.
     */
    private void renderGroupedElements() throws PathPermissionException
    {
        ObjectList grouped = getGroupedElements();
        // With nothing grouped, the method returns before group mode is touched.
        if( grouped == null || grouped.isEmpty() )
        {
            return;
        }
        setGroupMode( true );
        // alle Gruppenelemente holen
        Hashtable sectionSorted = new Hashtable();
        for( int i = 0; i < grouped.size(); i++ )
        {
            // Elements without content are skipped. Each section's list keeps the order of the
            // grouped list, so relocation happens in that order.
            GroupedElement o = (GroupedElement)grouped.getObjectAt( i );
            if( o.content != null )
            {
                Integer key = new Integer( o.sectionNumber );
                ArrayList e = (ArrayList)sectionSorted.get( key );
                if( e == null )
                {
                    e = new ArrayList();
                    sectionSorted.put( key, e );
                }
                e.add( o );
            }
        }
        // die jeweilige Section holen und neu in die VDR eintragen.
        int relocatePos = this.pageOffset - this.groupOffset;
        // The loop swaps this.buffer for each section, so the page buffer is kept here and put
        // back after the loop.
        final PdfBuffer pageBuf = this.buffer;

        // Hashtable enumeration order is unspecified, so sections are rebuilt in no fixed order.
        // Each section is handled independently, so the order does not affect its bytes.
        Enumeration secNums = sectionSorted.keys();
        while( secNums.hasMoreElements() )
        {
            Integer sectionNumber = (Integer)secNums.nextElement();
            ArrayList list = (ArrayList)sectionSorted.get( sectionNumber );
            final byte[] data = getSectionData( sectionNumber.intValue() );
            // A fresh buffer replaces the renderer's buffer so that relocate() writes into this
            // section's copy; the renderer's buffer is restored once the loop ends.
            this.buffer = new PdfBuffer();
            // Section ohne ENDE Tag schreiben
            buffer.write( data, 0, data.length - 13 );
            // Gruppeelemente schreiben
            for( int k = 0; k < list.size(); k++ )
            {
                GroupedElement gElem = (GroupedElement)list.get( k );
                // relocatePos is pageOffset minus groupOffset, for example 12000 - 9000 = 3000.
                // relocate writes through this.buffer, which is why the temporary buffer was
                // installed above.
                gElem.relocate( relocatePos );
            }
            // ENDE Tag schreiben
            buffer.write( data, data.length - 13, 13 );
            // The rebuilt buffer replaces the section's stored data; the next iteration creates a
            // new buffer rather than reusing this one.
            setSectionData( sectionNumber.intValue(), this.buffer );
        }
        this.buffer = pageBuf;
        setGroupMode( false );
    }

    /**
     * Renders the SVG header information for the beginning of the page.
     */
    @Override
    void renderPageBackground()
    {
        PdfBuffer bf = this.buffer;
        PdfBuffer pb = this.pageBuffer;
        // The header is written differently for the top-level page than for a subreport, and only
        // the top level applies the margin shift.
        boolean flag = subreportLevel == 0 ? true : false;
        SvgExporter.writePageHeader( bf, pb, flag, this.pageProperties.getPaperWidth(),
            this.pageProperties.getPaperHeight(), this.pageOffset );
        if( flag )
        {
            // Later coordinates become relative to the printable area. For example, margins of 720
            // left and 1080 top yield translate(720, 1080).
            final AffineTransform at = AffineTransform.getTranslateInstance( this.pageProperties.getMarginLeft(),
                this.pageProperties.getMarginTop() );
            applyTransform( at );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void renderPage( boolean isNewPage ) throws ReportException
    {
        // At top level a group is opened and the page end written before the buffer is flushed;
        // subreport renderers only flush, at their offsetY.
        if( subreportLevel == 0 )
        {
            beginPageGroup();
            SvgExporter.writePageEnd( this.buffer );
        }
        flushBuffer( this.buffer, this.offsetY );
    }

    /**
     * Renders the clipping information for a section.
     * 
     * @param section the section to be clipped.
     * @param sectionOffset section starting position.
     * @param zoom
     */
    @Override
    void applyClip( Section section, int sectionOffset, int zoom )
    {
        // A rotation of -1 is passed unchanged to writeRect.
        int rotation = -1;
        int clipp = section.getBackColor( this );
        // A back color of -1 means no background, so nothing is inserted.
        if( clipp != -1 )
        {
            // Neuen Puffer anhaengen
            PdfBuffer out = this.buffer;
            // The rectangle is written into a scratch buffer so it can be inserted at
            // sectionStart, ahead of the section's already rendered content. SVG paints in
            // document order, so the background ends up beneath that content.
            this.buffer = new PdfBuffer();
            int x = section.getX();
            int y = section.getY();
            SvgExporter.writeRect( this.buffer, x, y, sectionOffset, zoom, rotation, clipp );
            out.insert( this.sectionStart, this.buffer );
            this.buffer = out;
        }
    }

    /**
     * SVG output draws no section boundaries.
     */
    @Override
    void renderSectionBoundary( Section section, int sectionOffset )
    {
        // nothing
    }

    /**
     * Renders a text element.
     * 
     * @param t Text element to render.
     * @param textStart Text position.
     * @return the new text position.
     * @throws PathPermissionException
     */
    @Override
    int renderText( Text t, int textStart ) throws PathPermissionException
    {
        // Texts and fields share one path: layout, clip, background, border, text and bullets.
        return renderPaginatedElement( t, textStart );
    }

    @Override
    int renderField( FieldElement fe, int fieldStart ) throws PathPermissionException
    {
        return renderPaginatedElement( fe, fieldStart );
    }

    @Override
    int renderLine( int startX, int startY, int endX, int endY, Line li, boolean drawingBorderRequired )
    {
        // A line is treated as vertical when both x values match; otherwise it is horizontal. The
        // shift below is applied across the line's direction.
        final boolean flag = startX == endX ? true : false;
        final int lineStyle = li.getLineStyle();
        int lineWith = li.getLineWidth();
        if( lineWith < 1 )
        {
            lineWith = 1;
        }
        // lineWith / 2 is integer division before widening to float: width 3 gives 1, not 1.5, and
        // width 1 gives 0, so no shift. Style 2 triples it, so width 3 becomes a shift of 3.
        float seperator = lineWith / 2;
        if( lineStyle == 2 )
        {
            seperator *= 3;
        }
        if( flag )
        {
            startX = (int)( startX + seperator );
            endX = (int)( endX + seperator );
        }
        else
        {
            startY = (int)( startY + seperator );
            endY = (int)( endY + seperator );
        }
        // Only the x coordinates receive offsetX; y values are passed without offsetY.
        SvgExporter.writeLine( this.buffer, startX + offsetX, startY, endX + offsetX, endY, lineStyle, lineWith,
            li.getForeColor() );
        return 0;
    }

    @Override
    int renderElement( int startX, int startY, int endX, int endY, Element elem, boolean border )
    {
        PdfBuffer w = buffer;
        final int x = startX + offsetX;
        int endX2 = endX + offsetX;

        if( elem instanceof Box )
        {
            Box box = (Box)elem;
            int lineWidth = box.getLineWidth();
            // The box is inset by half the stroke so the stroke stays inside the element. For
            // example, startX 100, offsetX 50, endX 1100 and lineWidth 20 give x2 = 160 and width
            // endX2 = 1150 - 160 - 10 = 980. From here on, endX2 and endY hold width and height,
            // not end coordinates.
            int borderHalf = lineWidth / 2;
            final int x2 = x + borderHalf;
            final int y2 = startY + borderHalf;
            endX2 = endX2 - x2 - borderHalf;
            endY = endY - y2 - borderHalf;
            int foreColor = box.getLineColor( this );
            int backColor = box.getDrawColor( this );
            int shadowColor = foreColor;

            // The shadow uses the line color's RGB at alpha 128. With no line color (-1) the
            // shadow color stays -1.
            if( foreColor != -1 )
            {
                Color awtColor = RDC.toJavaColor( foreColor );
                Color transparentColor = new Color( awtColor.getRed(), awtColor.getGreen(), awtColor.getBlue(), 128 );
                shadowColor = RDC.toCcColor( transparentColor );
            }
            final int cornerWidth = box.getCornerEllipseWidth() / 2;
            final int cornerHeight = box.getCornerEllipseHeight() / 2;
            final int lineStyle = box.getLineStyle();
            // Line style 0 suppresses the stroke color, after the shadow color has already been
            // derived from it.
            if( lineStyle == 0 )
            {
                foreColor = -1;
            }
            if( box.isDropShadow() )
            {
                // The drop shadow corresponds to the element.
                final int elemWidth = endX2 + lineWidth;
                final int elemHeight = endY + lineWidth;
                // beginShadow returns the bytes that close the shadow definition; they are written
                // after the shadow box.
                final byte[] defEnd = SvgExporter.beginShadow( w, nextClipPathId(), x, startY, elemWidth, elemHeight,
                    box.getCornerEllipseWidth(), box.getCornerEllipseHeight() );
                SvgExporter.writeShadowBox( w, x, startY, elemWidth, elemHeight, shadowColor, cornerWidth, cornerHeight );
                // Endtag
                w.write( defEnd );
            }
            // Style 2 draws a double border. The outer box uses style 1 and no fill. The inner box
            // is inset by outerorder (2 × lineWidth) on each side and carries the fill: with
            // lineWidth 20 the inset is 40 and the width shrinks from 980 to 900. Corner radii
            // shrink by the same 40 and are clamped at 0.
            if( lineStyle == 2 )
            {
                final int outerorder = lineWidth * 2;

                SvgExporter.writeBox( w, x2, y2, endX2, endY, lineWidth, 1, foreColor, -1, cornerHeight, cornerWidth );
                endX2 -= 2 * outerorder;
                endY -= 2 * outerorder;

                int cornerWidth2 = cornerWidth - outerorder;
                if( cornerWidth2 < 0 )
                {
                    cornerWidth2 = 0;
                }
                int cornerHeight2 = cornerHeight - outerorder;
                if( cornerHeight2 < 0 )
                {
                    cornerHeight2 = 0;
                }

                SvgExporter.writeBox( w, x2 + outerorder, y2 + outerorder, endX2, endY, lineWidth, 1, foreColor,
                    backColor, cornerHeight2, cornerWidth2 );
            }
            else
            {
                SvgExporter.writeBox( w, x2, y2, endX2, endY, lineWidth, lineStyle, foreColor, backColor, cornerHeight,
                    cornerWidth );
            }
        }
        else if( elem instanceof BlankElement )
        {
            // Width and height are end minus start, both in offset-shifted x but unshifted y.
            SvgExporter.writeBlank( w, x, startY, endX2 - x, endY - startY, elem, false );
            // the draw color is used for the frame drawn below
            drawColor = elem.getDrawColor( this );
            drawShape( x, startY, endX2 - x, endY - startY );
        }
        return 0;
    }

    /**
     * Renders a picture element.
     * 
     * @param p Picture element to render.
     * @return the new vertical position after the picture is rendered.
     */
    @Override
    int renderPicture( Picture p )
    {
        // loadImage runs against this context, and the shared image path handles clipping, scaling
        // and encoding.
        return renderImage( p, p.loadImage( this ) );
    }

    /**
     * Records the buffer length so any failure can cut all of this element's output, frame
     * included. The image bounds are computed and the image clipped in element coordinates; then
     * both rectangles are shifted by the offsets, and a clip frame 15 larger on each side is
     * written. Returns the element bottom relative to the section: y 600, height 1200, sectionY 0
     * and any offsetY give 1800.
     */
    private int renderImage( AbstractPictureElement p, Image image )
    {
        PdfBuffer w = buffer;
        // Sicherung
        final int startpos = w.getLength();

        image = ImageLoader.prepareImage( image, p );

        Rectangle outerClip = new Rectangle( p.getX(), p.getY(), p.getWidth(), p.getHeight() );
        Rectangle iclip = getImageBounds( p, image, outerClip );
        // limit the clip to the outer element bounds
        iclip.setBounds( Math.max( iclip.x, outerClip.x ), Math.max( iclip.y, outerClip.y ),
            Math.min( iclip.width, outerClip.width ), Math.min( iclip.height, outerClip.height ) );
        // Clipping happens before the offsets are added, so clipImage sees unshifted coordinates.
        Image iImage = clipImage( image, outerClip, iclip );
        iclip.x += offsetX;
        iclip.y += offsetY;
        int x = (int)outerClip.getX();
        int y = (int)outerClip.getY();
        int width = (int)outerClip.getWidth();
        int height = (int)outerClip.getHeight();
        outerClip.x = x + offsetX;
        outerClip.y = y + offsetY;
        // A negative width or height is clamped to 0, which also suppresses image output below.
        outerClip.width = width < 0 ? 0 : width;
        outerClip.height = height < 0 ? 0 : height;

        // extend the frame by 15 on each side
        final int xx = outerClip.x - 15;
        final int yy = outerClip.y - 15;
        final int widthExtended = outerClip.width + 30;
        final int heightExtended = outerClip.height + 30;
        try
        {
            final String objectId = nextClipPathId();
            SvgExporter.writeClipFrame( w, p, xx, yy, widthExtended, heightExtended, p.getFrameColor( this ), objectId );
            // Scaling is skipped for areas smaller than 15 in either direction and for scaling
            // options 0 and 6. Otherwise the target size is the area divided by the rendering
            // factor and by 15: width 3000 with factor 1 gives 200.
            if( iImage != null && outerClip.width >= 15 && outerClip.height >= 15 )
            {
                boolean nodeloading = p.getScalingOption() == 0;
                boolean usecrop = p.getScalingOption() == 6;
                if( !nodeloading && !usecrop )
                {
                    iImage = ImageLoader.scaleImage( iImage,
                        (int)( outerClip.getWidth() / p.getWidthRenderingFactor() / 15 ),
                        (int)( outerClip.getHeight() / p.getHeightRenderingFactor() / 15 ), p.getScaleMode( this ),
                        p.getScaleQuality( this ) );
                }
            }
            if( outerClip.getWidth() > 0 && outerClip.getHeight() > 0 && iImage != null )
            {
                Panel comp = new Panel();
                int imageWidth = (int)iclip.getWidth();
                int imageHeight = (int)iclip.getHeight();
                final String hyperLink = p.getHyperlinkUrl();
                try
                {
                    byte[] data;
                    data = ImageEncoder.encode( iImage );
                    // When encoding yields no data, an error image of the clipped size is encoded
                    // instead and placed in the whole element area rather than the clipped area.
                    if( data != null )
                    {
                        SvgExporter.writeImage( w, data, hyperLink, iclip );
                    }
                    else
                    {
                        // create alternate picture
                        iImage = ImageDecoder.createErrorImage( "Encoding Error", imageWidth, imageHeight );
                        // convert image
                        data = ImageEncoder.encodeScaled( iImage, imageWidth, imageHeight, comp );
                        SvgExporter.writeImage( w, data, hyperLink, outerClip );
                    }
                }
                catch( Throwable e1 )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( e1 );
                    }
                    // Any failure while encoding or writing falls back to an image entry with null
                    // data at the element's unshifted position and clipped size.
                    SvgExporter.writeImageAt( w, null, hyperLink, p.getX(), p.getY(), imageWidth, imageHeight );
                }
            }
        }
        catch( Throwable e )
        {
            // do not render
            getEngine().setErrorMsg( e.getMessage() );
            BaseUtils.error( e );
            // Output written since startpos, including the clip frame, is removed, so a failed
            // picture leaves nothing in the buffer.
            w.truncate( startpos );
        }
        return (int)( outerClip.getY() + outerClip.getHeight() ) - offsetY - sectionY;
    }

    /**
     * When the main context is an SVG renderer, its counter is used, so copies and nested
     * renderers draw from one sequence and IDs do not repeat within a page. With counter 4 this
     * returns "clippath_ID_4" and leaves the counter at 5.
     */
    private String nextClipPathId() {
        int zahl = 0;
        if( getMainContext() instanceof SvgPageRenderer )
        {
            final SvgPageRenderer rc = (SvgPageRenderer)getMainContext();
            zahl = rc.clipPathCounter++;
        }
        else
        {
            zahl = this.clipPathCounter++;
        }
        final String objectId = "clippath_ID_" + zahl;
        return objectId;
    }

    /**
     * Renders a chart element.
     * 
     * @param chart Chart or Chart2 element to render.
     * @return the new vertical position.
     */
    @Override
    int renderChart( Element chart )
    {
        PdfBuffer w = buffer;
        // Sicherung
        final int startpos = w.getLength();

        final int x = chart.getX() + offsetX;
        final int y = chart.getY() + offsetY;
        final int savedSectionX = sectionX;
        final int savedSectionY = sectionY;
        // sectionX and sectionY are zeroed while the chart paints and restored afterwards, whether
        // painting succeeds or fails.
        sectionX = 0;
        sectionY = 0;
        renderElementBounds( chart );
        try
        {
            if( chart instanceof Chart2 )
            {
                Chart2 chart2 = (Chart2)chart;
                // Each chart gets a fresh graphics writing into the current buffer.
                chart2.paint( (Graphics2D)createGraphics() );
            }
            else
            {
                Chart chart12 = (Chart)chart;
                chart12.render( this, createGraphics() );
            }
        }
        catch( Throwable e )
        {
            // drop the chart output on error
            getEngine().setErrorMsg( e.getMessage() );
            BaseUtils.error( e );
            w.truncate( startpos );
        }
        sectionX = savedSectionX;
        sectionY = savedSectionY;

        // The returned value is the unshifted bottom edge, independent of offsetY and of whether
        // painting succeeded.
        return chart.getY() + chart.getHeight();
    }

    /**
     * Renders a Database Picture element.
     * 
     * @param p2 Database Picture element to render.
     * @return the new vertical position after the database picture element is rendered.
     */
    @Override
    int renderDatabasePicture( DatabasePicture p2 )
    {
        Object obj = null;
        try
        {
            obj = getFieldValue( false, p2.valueField );
        }
        catch( ReportException e )
        {
            // ignored, treated as no value
        }
        // A failed or null field lookup produces no output and returns 0.
        if( obj == null )
        {
            return 0;
        }
        Image ai = null;
        DecodedImage imageSource = null;
        if( obj instanceof byte[] )
        {
            // An undecodable byte array renders nothing and returns the element's bottom edge,
            // unlike the Blob branch, which returns 0.
            imageSource = ImageDecoder.createDecoder( (byte[])obj, 0, ( (byte[])obj ).length );
            if( imageSource == null )
            {
                BaseUtils.warning( "decoder is not created" );
                // render only as empty element
                return p2.y + p2.height;
            }
            ai = imageSource.getImage();
        }
        else if( obj instanceof Blob )
        {
            Blob d = (Blob)obj;
            try
            {
                // JDBC Blob positions start at 1; the whole length, cast to int, is read in one
                // call.
                byte[] data = d.getBytes( 1, (int)d.length() );
                imageSource = ImageDecoder.createDecoder( data, 0, data.length );
                if( imageSource == null )
                {
                    return 0;
                }
                // The Blob image is decoded directly at the element size divided by 15, for
                // example 3000 × 1500 gives 200 × 100.
                ai = imageSource.getScaledImage( p2.width / 15, p2.height / 15 );
            }
            catch( SQLException sqex )
            {
                // A database read failure becomes an error image carrying the exception message,
                // so the element area still shows something.
                ai = ImageDecoder.createErrorImage( sqex.getMessage(), p2.width / 15, p2.height / 15 );
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( sqex.getMessage() );
                }
            }
        }
        // The decoder is stored even when it is null, which happens for values other than byte
        // arrays and Blobs.
        p2.setDecodedPicture( imageSource );
        // A value of any other type, or a decoder that returned no image, falls back to an error
        // image with the engine's "UnknownBlobData" message.
        if( ai == null )
        {
            String msg = getEngine().getMsg( "UnknownBlobData" );
            ai = ImageDecoder.createErrorImage( msg, p2.width / 15, p2.height / 15 );
            BaseUtils.warning( msg );
        }
        return renderImage( p2, ai );
    }

    /**
     * Renders the SVG information for a subreport.
     * 
     * @param sr
     * @param subreport the subreport element.
     * @param groupfooterheight
     * @param lastpart
     * @param holdForNewPage
     * @throws ReportException
     */
    @Override
    void renderSubreport( ReportContext2 sr, Subreport subreport, int groupfooterheight, boolean lastpart,
            byte[] holdForNewPage ) throws ReportException
    {
        // The frame and outline use groupfooterheight as the height, not the element height. The
        // outline color comes from the subreport's draw color set just before drawShape.
        PdfBuffer w = buffer;
        final int x = subreport.getX();
        final int y = subreport.getY();
        final int width = subreport.getWidth();
        renderElementFrame( x, y, width, groupfooterheight, subreport );
        drawColor = subreport.getDrawColor( this );
        drawShape( x, y, width, groupfooterheight );
        // Inline subreports are wrapped in a group at the shifted position. A null holdForNewPage
        // still produces the opening and closing bytes, just with nothing between them.
        if( !subreport.onDemand )
        {
            byte[] end = SvgExporter.beginSubreport( w, subreport.x + offsetX, subreport.y + offsetY );
            if( holdForNewPage != null )
            {
                w.write( holdForNewPage );
            }
            else
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "Subreport data is null" );
                }
            }
            w.write( end );
        }
        else
        {
            // This renders a message inside the Subreport area.
            Text text = createMessageText( subreport );
            // On-demand subreports show a message text instead; groupfooterheight is passed as the
            // text start.
            text.textProperties = createMessageProperties( "svg", subreport );
            renderText( text, groupfooterheight );
        }
    }

    private void renderElementBounds( Element drawSpec )
    {
        // Each frame consumes one clip path ID from nextClipPathId.
        renderElementFrame( drawSpec.x, drawSpec.y, drawSpec.width, drawSpec.height, drawSpec );
    }

    /**
     * Rendering of an enclosure of the Report object.
     * 
     * @param x
     * @param y
     * @param width
     * @param height
     * @param drawSpec
     */
    @Override
    void renderElementFrame( int x, int y, int width, int height, Element drawSpec )
    {
        // The frame is shifted by the offsets and grown by 15 on every side: x 1000 with offsetX
        // 200 becomes 1185, and width 2000 becomes 2030.
        x = x + offsetX;
        y = y + offsetY;
        x = x - 15;
        y = y - 15;
        width = width + 30;
        height = height + 30;
        final String objectId = nextClipPathId();
        final int u = drawSpec.getFrameColor( this );
        SvgExporter.writeClipFrame( this.buffer, drawSpec, x, y, width, height, u, objectId );
    }

    /**
     * Renders the specified layout element.
     * 
     * @param li the layout element to print
     * @param starty top coordinate of the containing Text element
     * @param baseline baseline of the current line
     * @param textWidth width of the text
     */
    @Override
    public final void renderLayoutElement( LayoutElement li, int starty, int baseline, int textWidth )
    {
        PdfBuffer out = buffer;
        // Type 6 is an image, 3 a bullet, 1 a text run and 2 a line break; any other type writes
        // nothing.
        switch( li.getType() )
        {
            case 6:// Image
                renderImageLayout( li, starty, baseline, out );
                return;
            case 3:// regular text
                renderFormattedText( li, starty, baseline );
                return;
            case 1:// Run
                renderTextRun( li, starty, baseline, textWidth, out );
                return;
            case 2:// new line
                resetText( li );
                return;
            default:
                return;
        }
    }

    private void renderImageLayout( LayoutElement li, int starty, int baseline, PdfBuffer out )
    {
        ImageBox il = (ImageBox)li;
        final Image image = il.getImage();
        // ImageBox sizes are multiplied by 15 before encoding and placement.
        final int height = il.getHeight() * 15;
        final int width = il.getWidth() * 15;
        // render the ImageLayout
        byte[] data = null;
        try
        {
            final Panel comp = null;
            // An encoding failure leaves data null, and writeImageAt is still called with it.
            data = ImageEncoder.encodeScaled( image, width, height, comp );
        }
        catch( Throwable e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
        }

        final String hyperLink = null;
        // starty is used as the horizontal position (plus offsetX) and baseline as the vertical
        // one (plus offsetY).
        SvgExporter.writeImageAt( out, data, hyperLink, starty + offsetX, baseline + offsetY, width, height );
    }

    private void renderFormattedText( LayoutElement li, int starty, int baseline )
    {
        // Only type 3 elements reach here, so the cast relies on the layouter emitting BulletChunk
        // for that type.
        BulletChunk bc = (BulletChunk)li;
        renderTextByType( bc, starty, baseline );
    }

    private void resetText( LayoutElement li )
    {
        // partText is reset at each line break and collects the runs written since then.
        partText = "";

    }

    private void renderTextRun( LayoutElement li, int x, int y, int width, PdfBuffer out )
    {
        int textX = x + offsetX;
        y = y + offsetY;

        final TextProperties tp = (TextProperties)getCurrentProperties();
        final int rotation = TextOrientation.getRotation( this, tp );
        // At 180 degrees the text is anchored at the right end of the run: x 100, offsetX 50 and
        // width 400 give 550.
        if( rotation == 180 )
        {
            textX = x + offsetX + li.getWidth();
        }

        final TextChunk tc = (TextChunk)li;
        final FontKey fk = tc.getFont();
        final String text = tc.getText();
        // Text an den SvgExporter uebergeben
        SvgExporter.writeText( out, text, textX, y, rotation, fk );
        partText = partText + text;
    }

    /**
     * Draws each queued bullet and clears the queue. The current color is set to black for the
     * loop and restored afterwards. Subtracting the ascent moves from the baseline to the bullet's
     * top. Type 1 uses a 75-square outline via drawShape, type 2 a filled 90-square marker and any
     * other type a stroked 90-square marker; all three helpers use drawColor and add the offsets.
     */
    private void flushRotatedTexts()
    {
        if( pendingBullets != null )
        {
            Color color = getCurrentColor();
            setCurrentColor( new Color( 0, 0, 0 ) ); // set black as color
            for( BulletPosition container : (ArrayList<BulletPosition>)pendingBullets )
            {
                int x = container.getX();
                int y = container.getY();
                BulletChunk bc = container.getBullet();
                switch( container.getListType() )
                {
                    case 1: // Dezimal
                        drawShape( x, y - bc.getAscent(), 75, 75 );
                        break;
                    case 2: // rhomb
                        drawFilledRect( x, y - bc.getAscent(), 90, 90 );
                        break;
                    default: // circle
                        drawRect( x, y - bc.getAscent(), 90, 90 );
                }
            }
            // Clearing the list means the next element starts with no queued bullets.
            pendingBullets = null;
            setCurrentColor( color );
        }
    }

    private void deferRotatedText( BulletChunk bc, int x, int y, int deg )
    {
        // The list is created on first use, so null means nothing is queued.
        if( pendingBullets == null )
        {
            pendingBullets = new ArrayList();
        }
        pendingBullets.add( new BulletPosition( bc, x, y, deg ) );
    }

    /**
     * Render the {@link BulletChunk bullet layout element}.
     * 
     * @param bc
     * @param x
     * @param y
     */
    private void renderTextByType( BulletChunk bc, int x, int y )
    {
        // List types 5 to 9 are written at once as their formatted number followed by ". ". Every
        // other type is queued and drawn by flushRotatedTexts before the element's clip closes.
        switch( bc.getListType() )
        {
            default:
                // drawn later by flushRotatedTexts
                deferRotatedText( bc, x, y, bc.getListType() );
                break;

            case 5:// Smallcases
            case 6:// UpperCases
            case 7: // SmallRoman
            case 8: // UpperRoman
            case 9: // dezimal
                FontKey f = bc.getFont();
                String symbol = ListNumberFormat.format( bc.getNumber(), bc.getListType() );
                symbol += ". ";

                // The text orientation is passed to writeText as its rotation argument, matching
                // how text runs are written.
                final int scaleY = TextOrientation.getRotation( this, (TextProperties)getCurrentProperties() );
                if( f != null )
                {
                    SvgExporter.writeText( buffer, symbol, x, y, scaleY, f );
                }
                else
                {
                    // there should be a font context
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "There should be a font context." );
                    }
                    // Without a font, the number is written in SANSSERIF at size 180, not bold.
                    String fontsym = "SANSSERIF";
                    int fontSize = 180;
                    int bold = 0;
                    SvgExporter.writeTextWithFont( buffer, symbol, x, y, scaleY, fontsym, bold, fontSize, 0 );
                }
                break;
        }
    }

    /**
     * Draws an outline only, with fill -1 and stroke drawColor, so callers set drawColor first, as
     * renderElement and renderSubreport do.
     */
    public void drawShape( int rx, int ry, int rw, int rh )
    {
        PdfBuffer w = buffer;
        final int backColor = -1;
        final int foreColor = drawColor;
        SvgExporter.writeRect( w, rx + offsetX, ry + offsetY, rw, rh, backColor, foreColor );
    }

    /**
     * Writes a marker filled with drawColor and no stroke.
     */
    public void drawFilledRect( int rx, int ry, int rw, int rh )
    {
        PdfBuffer w = buffer;
        final int strokeColor = -1;
        final int fillColor = drawColor;
        SvgExporter.writeMarker( w, rx + offsetX, ry + offsetY, rw, rh, fillColor, strokeColor );
    }

    /**
     * Writes a marker stroked with drawColor and no fill.
     */
    public void drawRect( int rx, int ry, int rw, int rh )
    {
        PdfBuffer w = buffer;
        final int fillColor = -1;
        final int strokeColor = drawColor;
        SvgExporter.writeMarker( w, rx + offsetX, ry + offsetY, rw, rh, fillColor, strokeColor );
    }

    private int renderPaginatedElement( Element be, int dimends ) throws PathPermissionException
    {
        PdfBuffer w = buffer;
        final int x = be.getX();
        final int y = be.getY();
        final int width = be.getWidth();

        // layoutElement returns the laid-out height; a height of 0 or less renders nothing and
        // returns 0.
        final int height = textLayouter.layoutElement( be, dimends, true );

        if( height > 0 )
        {
            // The order matters: background, then the clip opening, then border and text inside
            // the clip. The queued bullets are flushed before endClip so they fall inside the same
            // clip. For example, y 600 with height 240 returns 840.
            renderElementBackground( x, y, width, height, be, w );
            byte[][] saveInfo = encodeElementSvg( w, be, height );
            prepareElement( be );
            renderElementBorder( 0, 0, width, height, be, w );
            // writeText drives renderLayoutElement for each layout element, which writes runs and
            // queues bullets.
            textLayouter.writeText( be );
            flushRotatedTexts();
            SvgExporter.endClip( w, saveInfo );
            return y + height;
        }
        return 0;
    }

    /** Starts a clipped element; the returned data closes it. */
    private byte[][] encodeElementSvg( PdfBuffer w, Element drawSpec, int height)
    {
        final int x = drawSpec.getX() + offsetX;
        final int y = drawSpec.getY() + offsetY;
        final int width = drawSpec.getWidth();
        final String hyperLink = drawSpec.getHyperlinkUrl();
        final String objectId = nextClipPathId();
        // beginClip returns the bytes that close the clip; callers must pass them to endClip after
        // writing the element's content.
        return SvgExporter.beginClip( w, objectId, hyperLink, x, y, width, height );
    }

    /**
     * Renders an bean.
     * 
     * @param bean JavaBean element to render.
     */
    @Override
    void renderBean( JavaBean bean )
    {
        PdfBuffer w = buffer;
        byte[][] saveInfo = encodeElementSvg( w, bean, bean.getHeight() );
        AffineTransform matrix = null;
        // Inside subreports, the bean's graphics gets a scale of 15 and a translation by the
        // negated section position of the bean's render context: sectionX 300 gives -300. At top
        // level the matrix stays null.
        if( subreportLevel != 0 )
        {
            // calculate offset for correct positioning of beans
            final double matrixX = -bean.renderContext.sectionX;
            final double matrixY = -bean.renderContext.sectionY;
            matrix = new AffineTransform( 15, 0, 0, 15, matrixX, matrixY );
        }
        boolean transparentback = false;
        // JMathComponent gets a graphics whose create() returns the graphics itself
        if( bean.getBeanClassName().endsWith( "JMathComponent" ) )
        {
            transparentback = true;
        }
        final SvgGraphics2D graphics;
        if( transparentback )
        {
            graphics = new SvgGraphics2D( buffer, matrix )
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
            graphics = new SvgGraphics2D( buffer, matrix );
        }
        try
        {
            bean.paintBackground( graphics );
        }
        finally
        {
            // dispose runs even if paintBackground throws; the clip is closed only after painting
            // completes normally.
            graphics.dispose();
        }
        SvgExporter.endClip( w, saveInfo );
    }

    /**
     * Apply the transformation to the current output context.
     * 
     * @param matrix the transformation to apply
     */
    public void applyTransform( final AffineTransform matrix )
    {
        // The transform is written into the current buffer and applies to content written after
        // it.
        SvgExporter.writeTransform( this.buffer, matrix );
    }

    public void beginPageGroup()
    {
        // Opens a group in the current buffer; renderPage calls it at top level just before the
        // page end is written.
        SvgExporter.beginGroup( this.buffer );
    }
}
