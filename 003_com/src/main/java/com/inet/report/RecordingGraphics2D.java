/*
 * Turns Java2D drawing calls into a stream of binary commands on the shared writer of a
 * JavaFormatContext, so a report page can be replayed later. Most drawing methods follow the same
 * order: select this context's graphics id on the renderer, let the renderer provide a pen or
 * brush from the current colour and gradient, then write a command type followed by its data.
 * Framed commands go through beginCommand and endCommand, which back-fill the data length;
 * rectangles and polygons are framed by writeBounds and writePolygon instead. State changes such
 * as composite, stroke, transform and clip are recorded as commands of their own. Each context
 * made by create gets a new graphics id, and the first copy of the root context also gets the base
 * transform of scale 15 plus page margins.
 */
package com.inet.report;

import com.inet.report.config.font.FontUtil;
import com.inet.report.encode.PngEncoder;
import com.inet.report.util.BinaryWriter;
import com.inet.report.util.ImageUtil;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;

/**
 * Graphics2D context that records its drawing commands into the binary buffer of the renderer.
 */
final class RecordingGraphics2D extends AbstractGraphics2D {

    /**
     * Supplies the shared binary writer, graphics and font ids, pens, brushes and page margins;
     * every command this context writes goes through it.
     */
    private final JavaFormatContext renderer;
    /** The ColorCode value of the current paint. */
    private int ccColor;

    /** The GradientPaint value of the current paint. */
    private GradientPaint gradientPaint;

    /** The buffer the commands are written to. */
    private BinaryWriter buffer;

    /** The metrics value of the current font. */
    private FontMetrics fontMetrics;

    /**
     * commandStart is the buffer offset where the data of the open command begins, so commands
     * must not nest. graphicsId is 0 for the instance built by the constructor, positive for
     * contexts made by create, and -1 after dispose.
     */
    private int commandStart, graphicsId;

    /** The base transform: scale factor 15 and the page margins. */
    private AffineTransform baseTransform;

    /**
     * The buffer field points at the renderer's own writer, so a context and all its copies append
     * to one stream.
     */
    RecordingGraphics2D( JavaFormatContext renderer ) {
        this.renderer = renderer;
        this.buffer = renderer.binaryWriter;
    }

    /**
     * Writes the command type and remembers where the data of the command starts.
     */
    private final void beginCommand( int type ) {
        // The type is written first and the start is taken after it, so the length that endCommand
        // stores covers only the data, not the type.
        buffer.writeNumber( type );
        commandStart = buffer.size();
    }

    private final void endCommand() {
        // The length is the number of bytes written since beginCommand. For example, start 100 and
        // size 124 stores 24 at offset 100.
        buffer.insertLength( commandStart, buffer.size() - commandStart );
    }

    /**
     * Get the x offset for drawing
     * 
     * @return x offset
     */
    private final int getOffsetX() {
        // no shifting in x axis is needed
        return 0;
    }

    /**
     * Get the y offset for drawing
     * 
     * @return y offset
     */
    private final int getOffsetY() {
        // no shifting in y axis is needed
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics#setColor(java.awt.Color)
     */
    @Override
    public final void setColor( Color color ) {
        // The ColorCode value is cached here so each draw or fill call can pass it to providePen
        // or provideBrush without converting again.
        super.setColor( color );
        ccColor = RDC.toCcColor( color );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPaint( Paint paint ) {
        // Only GradientPaint and Color are accepted. A gradient is kept for later pen and brush
        // requests; a plain Color clears it, and any other Paint type goes to throwUnsupported.
        super.setPaint( paint );
        if( paint instanceof GradientPaint ) {
            gradientPaint = (GradientPaint)paint;
        } else {
            gradientPaint = null;
            if( paint instanceof Color ) {
                return;
            }
            throwUnsupported( "setPaint(" + paint.getClass().getName() + ")" );
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setComposite( Composite composite ) {
        // Setting an equal composite again writes nothing, which keeps repeated identical calls
        // out of the stream.
        if( composite.equals( getComposite() ) ) {
            return;
        }
        super.setComposite( composite );
        if( composite instanceof AlphaComposite ) {
            AlphaComposite comp = (AlphaComposite)composite;
            // The record holds the AlphaComposite rule as a number followed by the alpha as a
            // float; other Composite types are stored by the superclass but reported as
            // unsupported.
            beginCommand( 0x6D );
            buffer.writeNumber( comp.getRule() );
            buffer.writeFloat( comp.getAlpha() );
            endCommand();
        } else {
            this.throwUnsupported( "Composite class:" + composite.getClass().getName() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setStroke( Stroke stroke ) {
        super.setStroke( stroke );
        // Only a BasicStroke produces a command. Any other Stroke is still stored by the
        // superclass, but nothing reaches the stream.
        if( stroke instanceof BasicStroke ) {
            BasicStroke bs = (BasicStroke)stroke;
            renderer.selectGraphics( graphicsId, buffer );

            beginCommand( 0x6C );
            buffer.writeFloat( bs.getLineWidth() );
            buffer.writeNumber( bs.getEndCap() );
            buffer.writeNumber( bs.getLineJoin() );
            buffer.writeFloat( bs.getMiterLimit() );
            float[] dashes = bs.getDashArray();
            // A count of -1 marks a solid stroke with no dash array, which keeps it apart from an
            // empty array (count 0). For example, dashes {5, 3} write count 2 and then two floats.
            int count = dashes == null ? -1 : dashes.length;
            buffer.writeNumber( count );
            for( int i = 0; i < count; i++ ) {
                buffer.writeFloat( dashes[i] );
            }
            buffer.writeFloat( bs.getDashPhase() );
            endCommand();
        }

    }

    /**
     * Sets the current font for drawing to the given font.
     */
    @Override
    public final void setFont( Font font ) {
        final Font oldFont = getFont();
        // A null font or one equal to the current font changes nothing, so fontMetrics keeps
        // matching the font returned by getFont.
        if( font != null && !font.equals( oldFont ) ) {
            // Metrics come from the FontUtil font with the same name, style and size, not from the
            // Font object passed in.
            this.fontMetrics = FontUtil.getFontMetrics( FontUtil.getFont( font.getName(), font.getStyle(), font.getSize() ) );
            super.setFont( font );
        }
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics#getFontMetrics()
     */
    @Override
    public final FontMetrics getFontMetrics() {
        // Stays null until setFont has been called with a non-null font that differs from the
        // current one.
        return fontMetrics;
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics#drawLine(int, int, int, int)
     */
    @Override
    public final void drawLine( int x1, int y1, int x2, int y2 ) {
        // Selecting the graphics and providing the pen happen before beginCommand, so anything
        // they write to the buffer comes before this command's frame and not inside it.
        renderer.selectGraphics( graphicsId, buffer );
        renderer.providePen( ccColor, gradientPaint, buffer );
        beginCommand( 0x20 );

        // Translate the drawing into the drawable area
        int offsetX = getOffsetX();
        int offsetY = getOffsetY();

        // The line record holds four numbers, x1, y1, x2 and y2, each shifted by the offsets,
        // which are currently 0.
        buffer.writeNumber( x1 + offsetX );
        buffer.writeNumber( y1 + offsetY );
        buffer.writeNumber( x2 + offsetX );
        buffer.writeNumber( y2 + offsetY );
        endCommand();

    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics#fillRect(int, int, int, int)
     */
    @Override
    public final void fillRect( int x, int y, int width, int height ) {
        renderer.selectGraphics( graphicsId, buffer );
        renderer.provideBrush( ccColor, gradientPaint, buffer );
        // The type is written directly and not through beginCommand, because writeRectangle hands
        // the rest of the record to the renderer's writeBounds.
        buffer.writeNumber( 0x23 );
        writeRectangle( x, y, width, height );
    }

    /**
     * Records a GradientPaint under the given command type: both points as floats, each colour as
     * a packed RGB int after its point, then the cyclic flag.
     */
    final void writePaint( int paintType, GradientPaint gpaint ) {
        beginCommand( paintType );
        Point2D p = gpaint.getPoint1();
        buffer.writeFloat( (float)p.getX() );
        buffer.writeFloat( (float)p.getY() );
        buffer.writeInt( gpaint.getColor1().getRGB() );
        p = gpaint.getPoint2();
        buffer.writeFloat( (float)p.getX() );
        buffer.writeFloat( (float)p.getY() );
        buffer.writeInt( gpaint.getColor2().getRGB() );
        buffer.writeNumber( gpaint.isCyclic() ? 1 : 0 ); // cyclic ? 1 : 0
        endCommand();
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics#drawRect(int, int, int, int)
     */
    @Override
    public final void drawRect( int x, int y, int width, int height ) {
        renderer.selectGraphics( graphicsId, buffer );
        renderer.providePen( ccColor, gradientPaint, buffer );
        // Same layout as fillRect, only with the pen and the outline command type.
        buffer.writeNumber( 0x21 );
        writeRectangle( x, y, width, height );
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics#drawOval(int, int, int, int)
     */
    @Override
    public final void drawOval( int x, int y, int width, int height ) {
        renderer.selectGraphics( graphicsId, buffer );
        renderer.providePen( ccColor, gradientPaint, buffer );
        buffer.writeNumber( 0x29 );
        writeRectangle( x, y, width, height );
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics#fillOval(int, int, int, int)
     */
    @Override
    public final void fillOval( int x, int y, int width, int height ) {
        renderer.selectGraphics( graphicsId, buffer );
        renderer.provideBrush( ccColor, gradientPaint, buffer );
        buffer.writeNumber( 0x2A );
        writeRectangle( x, y, width, height );
    }

    /**
     * All four rectangle and oval commands share this, so their bounds layout is set by
     * renderer.writeBounds alone.
     */
    private final void writeRectangle( int x, int y, int width, int height ) {
        renderer.writeBounds( buffer, x + getOffsetX(), y + getOffsetY(), width, height );
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics#drawArc(int, int, int, int, int, int)
     */
    @Override
    public final void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        renderer.selectGraphics( graphicsId, buffer );
        renderer.providePen( ccColor, gradientPaint, buffer );
        writeArc( 0x2B, x, y, width, height, startAngle, arcAngle );
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics#fillArc(int, int, int, int, int, int)
     */
    @Override
    public final void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        renderer.selectGraphics( graphicsId, buffer );
        renderer.provideBrush( ccColor, gradientPaint, buffer );
        writeArc( 0x2C, x, y, width, height, startAngle, arcAngle );
    }

    /**
     * Arcs write x, y, width, height and both angles in the caller's units, with no conversion of
     * the angles.
     */
    private final void writeArc( int type, int x, int y, int width, int height, int startAngle, int arcAngle ) {
        beginCommand( type );
        buffer.writeNumber( x + getOffsetX() );
        buffer.writeNumber( y + getOffsetY() );
        buffer.writeNumber( width );
        buffer.writeNumber( height );
        buffer.writeNumber( startAngle );
        buffer.writeNumber( arcAngle );
        endCommand();
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics#drawPolygon(int[], int[], int)
     */
    @Override
    public final void drawPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        // The polygon command has no beginCommand frame; writePolygon frames its own point list.
        renderer.selectGraphics( graphicsId, buffer );
        renderer.providePen( ccColor, gradientPaint, buffer );
        buffer.writeNumber( 0x26 );
        writePolygon( xPoints, yPoints, nPoints );
    }

    private final void writePolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        // The length is back-filled at the position of the point count, so it covers the count and
        // all coordinate pairs. For example, 3 points write 1 count and 6 coordinates.
        int lengthPosition = buffer.size();
        buffer.writeNumber( nPoints );
        // Translate the drawing into the drawable area
        int offsetX = getOffsetX();
        int offsetY = getOffsetY();
        // Only the first nPoints entries are read, so the arrays may be longer than nPoints but
        // not shorter.
        for( int i = 0; i < nPoints; i++ ) {
            buffer.writeNumber( xPoints[i] + offsetX );
            buffer.writeNumber( yPoints[i] + offsetY );
        }
        buffer.insertLength( lengthPosition, buffer.size() - lengthPosition );
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics#drawPolygon(java.awt.Polygon)
     */
    @Override
    public final void drawPolygon( Polygon p ) {
        // Uses the polygon's npoints and not the array lengths, because Polygon arrays can hold
        // unused extra capacity.
        drawPolygon( p.xpoints, p.ypoints, p.npoints );
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics#fillPolygon(int[], int[], int)
     */
    @Override
    public final void fillPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        renderer.selectGraphics( graphicsId, buffer );
        renderer.provideBrush( ccColor, gradientPaint, buffer );
        buffer.writeNumber( 0x27 );
        writePolygon( xPoints, yPoints, nPoints );
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics#fillPolygon(java.awt.Polygon)
     */
    @Override
    public final void fillPolygon( Polygon p ) {
        // As in drawPolygon(Polygon), npoints limits how many points are written.
        fillPolygon( p.xpoints, p.ypoints, p.npoints );
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics#drawString(java.lang.String, int, int)
     */
    @Override
    public final void drawString( String s, int x, int y ) {
        final int fontID;
        final int width;
        try {
            Font font = getFont();
            fontID = renderer.getFontId( font.getName(), font.getStyle(), font.getSize() );
            // The width is measured on metrics at 15 times the font size and then divided by 15,
            // so it stays in drawing units. For example, size 10 measures at 150, and a width of
            // 600 becomes 40.
            width = renderer.getFontMetrics( font.getName(), font.getStyle(), font.getSize() * 15, null ).stringWidth( s ) / 15;
        } catch( ReportException e ) {
            // Graphics.drawString cannot throw the checked ReportException, so it is wrapped in a
            // RuntimeException.
            throw new RuntimeException( e );
        }
        renderer.selectGraphics( graphicsId, buffer );
        // The font is selected after the graphics id and before the pen, so the text command that
        // follows uses this context's font.
        renderer.selectFont( fontID, buffer );
        renderer.providePen( ccColor, gradientPaint, buffer );
        beginCommand( 0x1F );
        buffer.writeNumber( x );
        buffer.writeNumber( y );

        buffer.writeNumber( 1 ); // vertical alignment
        buffer.writeNumber( 0 ); // horizontal alignment

        // The measured width is written twice, as the string width and as the maximum width.
        buffer.writeNumber( width ); // width of the string
        buffer.writeNumber( width ); // maximum width of the string

        buffer.writeString( s );
        endCommand();
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics#dispose()
     */
    @Override
    public final void dispose() {
        // A context that never got an id from create, or was already disposed, writes nothing, so
        // calling dispose twice is harmless.
        if( graphicsId <= 0 ) {
            return;
        }
        renderer.selectGraphics( graphicsId, buffer );
        beginCommand( 0x65 );
        endCommand();
        // Setting -1 makes the next dispose call return at the check above.
        graphicsId = -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void finalize() {
        // nothing to release
    }

    private final void writeTransform( AffineTransform transform ) {
        // The six values go in the order m00, m10, m01, m11, m02, m12, the same order as
        // AffineTransform.getMatrix.
        buffer.writeDouble( transform.getScaleX() );
        buffer.writeDouble( transform.getShearY() );
        buffer.writeDouble( transform.getShearX() );
        buffer.writeDouble( transform.getScaleY() );
        buffer.writeDouble( transform.getTranslateX() );
        buffer.writeDouble( transform.getTranslateY() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void beforeSetTransform( AffineTransform transform ) {
        // Records the transform given to the set-transform hook under its own command type, so a
        // reader can tell it from one given to the concatenating hook below.
        renderer.selectGraphics( graphicsId, buffer );
        beginCommand( 0x68 );
        writeTransform( transform );
        endCommand();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void beforeTransform( AffineTransform transform ) {
        // Uses the same six-double layout as beforeSetTransform, under a different command type.
        renderer.selectGraphics( graphicsId, buffer );
        beginCommand( 0x67 );
        writeTransform( transform );
        endCommand();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setUserClip( Shape userClip ) {
        // Each of the three clip setters re-sends the full combined clip, not just the change.
        super.setUserClip( userClip );
        writeClip();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setClip( Shape clip ) {
        super.setClip( clip );
        writeClip();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void clip( Shape s ) {
        super.clip( s );
        writeClip();
    }

    /**
     * Returns the user clip in the current coordinate space, intersected with the current clip.
     * 
     * @return the clip area or null if the transform is not invertible
     */
    protected final Shape getClipArea() {

        Area userClipArea;

        // The user clip is kept in device space. It is mapped through baseTransform and then
        // through the inverse of the current transform, which brings it into the coordinates
        // drawing calls now use.
        userClipArea = new Area( getUserClip() );

        try {
            userClipArea.transform( baseTransform );
            userClipArea.transform( getInternalTransform().createInverse() );

        } catch( NoninvertibleTransformException e ) {
            // With no inverse the clip cannot be expressed in current coordinates, so null is
            // returned and writeClip writes no clip command.
            e.printStackTrace();
            return null;
        }

        // A null clip from getClip leaves the user clip unchanged rather than reducing it to
        // nothing.
        if( getClip() != null ) {
            Area clipArea = new Area( getClip() );
            userClipArea.intersect( clipArea );
        }

        return userClipArea;
    }

    private final void writeClip() {
        Shape clip = getClipArea();
        // A null result from getClipArea, caused by a non-invertible transform, skips the command,
        // so the last clip written stays in effect on the reader's side.
        if( clip != null ) {
            renderer.selectGraphics( graphicsId, buffer );
            beginCommand( 0x69 );
            writePath( clip );
            endCommand();
        }
    }

    private final void writePath( Shape clip ) {
        // A null transform makes the iterator return the shape's own coordinates; any mapping is
        // left to the transform commands already in the stream.
        PathIterator pathIt = clip.getPathIterator( null );
        int windingRule = pathIt.getWindingRule();
        // The path record is the winding rule, then for each segment its type and its coordinates,
        // then -1 as an end marker. For example, a closed triangle writes MOVETO, LINETO, LINETO
        // and CLOSE with 2, 2, 2 and 0 floats.
        buffer.writeNumber( windingRule );
        // Six floats is the most any segment fills (a cubic), so one array serves every segment.
        float[] coords = new float[6];
        while( !pathIt.isDone() ) {
            final int segment = pathIt.currentSegment( coords );
            buffer.writeNumber( segment );
            switch( segment ) {
                case PathIterator.SEG_CLOSE:
                    break;
                case PathIterator.SEG_CUBICTO:
                    for( int i = 0; i < 6; i++ ) {
                        buffer.writeFloat( coords[i] );
                    }
                    break;
                case PathIterator.SEG_MOVETO:
                case PathIterator.SEG_LINETO:
                    for( int i = 0; i < 2; i++ ) {
                        buffer.writeFloat( coords[i] );
                    }
                    break;
                case PathIterator.SEG_QUADTO:
                    for( int i = 0; i < 4; i++ ) {
                        buffer.writeFloat( coords[i] );
                    }
                    break;
                default:
                    // The five standard segment types cover every PathIterator, so any other value
                    // stops the write with an exception.
                    throw new RuntimeException( "Unknown Shape Segment type:" + segment );
            }
            pathIt.next();
        }
        buffer.writeNumber( -1 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void draw( Shape s ) {
        renderer.selectGraphics( graphicsId, buffer );
        renderer.providePen( ccColor, gradientPaint, buffer );
        // Outlines and fills share writePath and differ only in pen versus brush and in the
        // command type.
        beginCommand( 0x6A );
        writePath( s );
        endCommand();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void fill( Shape s ) {
        renderer.selectGraphics( graphicsId, buffer );
        renderer.provideBrush( ccColor, gradientPaint, buffer );
        beginCommand( 0x6B );
        writePath( s );
        endCommand();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void drawGlyphVector( GlyphVector g, float x, float y ) {
        // the glyphs are drawn as filled outlines
        fill( g.getOutline( x, y ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void drawString( String str, float x, float y ) {
        // The int cast truncates toward zero, so 3.7 becomes 3 and -0.5 becomes 0.
        drawString( str, (int)x, (int)y );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void drawString( AttributedCharacterIterator iterator, float x, float y ) {
        // Coordinates are truncated as in the float drawString, then reach the int version, which
        // is unsupported.
        drawString( iterator, (int)x, (int)y );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void drawString( AttributedCharacterIterator iterator, int x, int y ) {
        throwUnsupported( "drawString with AttributedCharacterIterator" );
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.Graphics2D#drawRenderedImage(java.awt.image.RenderedImage, java.awt.geom.AffineTransform)
     */
    @Override
    public final void drawRenderedImage( RenderedImage img, AffineTransform xform ) {
        // The previous transform is saved and restored, so xform applies only to this image and
        // later drawing is unaffected.
        AffineTransform prevTrans = getTransform();
        transform( xform );

        // The image is placed at the origin of the concatenated space at its own pixel size, so
        // xform alone decides its position and scale.
        writeImage( PngEncoder.encodeRenderedPng( img ), 0, 0, img.getWidth(), img.getHeight(), 1 );

        setTransform( prevTrans );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void drawRenderableImage( RenderableImage img, AffineTransform xform ) {
        // Renders the image at its default size and then takes the same path as a RenderedImage.
        drawRenderedImage( img.createDefaultRendering(), xform );
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.awt.Graphics2D#drawImage(java.awt.image.BufferedImage, java.awt.image.BufferedImageOp, int, int)
     */
    @Override
    public final void drawImage( BufferedImage img, BufferedImageOp op, int x, int y ) {
        // Written at its pixel size with the same mirror value as every other image call.
        writeImage( PngEncoder.encodeRenderedPng( img ), x, y, img.getWidth(), img.getHeight(), 1 );
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.Graphics2D#drawImage(java.awt.Image, java.awt.geom.AffineTransform,
     * java.awt.image.ImageObserver)
     */
    @Override
    public final boolean drawImage( Image img, AffineTransform xform, ImageObserver obs ) {
        // Same save, concatenate and restore pattern as drawRenderedImage; it always reports true
        // because the image is encoded at once.
        AffineTransform prevTrans = getTransform();
        transform( xform );
        drawImage( img, 0, 0, obs );
        setTransform( prevTrans );
        return true;
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics#copyArea(int, int, int, int, int, int)
     */
    @Override
    public final void copyArea( int x, int y, int width, int height, int dx, int dy ) {
        this.throwUnsupported( "copyArea" );
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics#drawRoundRect(int, int, int, int, int, int)
     */
    @Override
    public final void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        renderer.selectGraphics( graphicsId, buffer );
        renderer.providePen( ccColor, gradientPaint, buffer );
        // Round rectangles write their six numbers inside a framed command, unlike the plain
        // rectangles that use writeBounds.
        beginCommand( 0x2E );
        buffer.writeNumber( x );
        buffer.writeNumber( y );
        buffer.writeNumber( width );
        buffer.writeNumber( height );
        buffer.writeNumber( arcWidth );
        buffer.writeNumber( arcHeight );
        endCommand();
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics#fillRoundRect(int, int, int, int, int, int)
     */
    @Override
    public final void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        renderer.selectGraphics( graphicsId, buffer );
        renderer.provideBrush( ccColor, gradientPaint, buffer );
        beginCommand( 0x2F );
        buffer.writeNumber( x );
        buffer.writeNumber( y );
        buffer.writeNumber( width );
        buffer.writeNumber( height );
        buffer.writeNumber( arcWidth );
        buffer.writeNumber( arcHeight );
        endCommand();
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics#drawPolyline(int[], int[], int)
     */
    @Override
    public final void drawPolyline( int[] xPoints, int[] yPoints, int nPoints ) {
        this.throwUnsupported( "drawPolyline" );
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics#create()
     */
    @Override
    public final Graphics2D create() {

        try {

            // The source context is selected before cloning, so the stream is on this context when
            // the copy's creation command follows.
            renderer.selectGraphics( graphicsId, buffer );
            RecordingGraphics2D copyAwtGraphics = (RecordingGraphics2D)this.clone();
            // The source is passed in as newGraphics, and initCopy runs on the copy, so the copy
            // gets a fresh id while keeping the source's other fields.
            copyAwtGraphics.initCopy( this );
            return copyAwtGraphics;

        } catch( CloneNotSupportedException e ) {
            // On failure the stack trace is printed and null is returned instead of a context.
            e.printStackTrace();
        }
        return null;
    }

    private void initCopy( RecordingGraphics2D newGraphics ) {
        final int pageNo = renderer.nextGraphicsId();
        // The id is one more than the value nextGraphicsId returns, and it is registered and
        // activated before the creation command is written.
        graphicsId = pageNo + 1;
        renderer.registerGraphics( graphicsId );
        renderer.activateGraphics( graphicsId );
        // The creation command carries only the new id, and it lands in the shared buffer right
        // after the source was selected in create.
        beginCommand( 0x64 );
        buffer.writeNumber( graphicsId );
        endCommand();

        // Only a copy of the root context (id 0) builds the base transform. Copies of copies keep
        // the baseTransform value copied from their source, which getClipArea needs.
        if( newGraphics.graphicsId == 0 ) {
            // Scales by 15 and moves by the left and top margins. For example, with margins 500
            // and 300, the point (10, 20) maps to (650, 600).
            baseTransform = new AffineTransform( 15f, 0f, 0f, 15f, renderer.getReportProperties().getMarginLeft(),
                    renderer.getReportProperties().getMarginTop() );
            transform( baseTransform );
        }
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, java.awt.image.ImageObserver)
     */
    @Override
    public final boolean drawImage( Image img, int x, int y, ImageObserver observer ) {
        writeImage( PngEncoder.encodePng( img ), x, y, img.getWidth( observer ), img.getHeight( observer ), 1 );
        return true;
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, int, int, int, int, int, int, java.awt.image.ImageObserver)
     */
    @Override
    public final boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
                                    ImageObserver observer ) {
        // The source rectangle is sent to cropImage as offsets from each edge. For example, a
        // 100-pixel-wide image with sx1 = 10 and sx2 = 60 passes 10 and 40, and the result is
        // drawn into a box dx2 - dx1 wide.
        return drawImage( ImageUtil
                .cropImage( img, sx1, sy1, img.getWidth( observer ) - sx2, img.getHeight( observer ) - sy2 ),
                dx1, dy1, dx2 - dx1, dy2 - dy1, observer );
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, int, int,
     * java.awt.image.ImageObserver)
     */
    @Override
    public final boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer ) {
        // The image is encoded at its own size, and width and height only give the box it is drawn
        // in.
        writeImage( PngEncoder.encodePng( img ), x, y, width, height, 1 );
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, int, int, int, int, int, int, java.awt.Color,
     * java.awt.image.ImageObserver)
     */
    @Override
    public final boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
                                    Color bgcolor, ImageObserver observer ) {

        // The background is filled using bgcolor in place of the current colour, which is then
        // restored, so later drawing keeps the caller's colour.
        int backupCcColor = ccColor;
        ccColor = RDC.toCcColor( bgcolor );
        fill( new Rectangle( dx1, dy1, dx2 - dx1, dy2 - dy1 ) );
        ccColor = backupCcColor;
        return drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer );
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, int, int, java.awt.Color,
     * java.awt.image.ImageObserver)
     */
    @Override
    public final boolean drawImage( Image img, int x, int y, int width, int height, Color bgcolor,
                                    ImageObserver observer ) {

        // Clear background
        int backupCcColor = ccColor;
        // Same swap-and-restore as the cropping variant, filling the target box before the image
        // is written.
        ccColor = RDC.toCcColor( bgcolor );
        fill( new Rectangle( x, y, width, height ) );
        ccColor = backupCcColor;

        writeImage( PngEncoder.encodePng( img ), x, y, width, height, 1 );

        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, java.awt.Color,
     * java.awt.image.ImageObserver)
     */
    @Override
    public final boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer ) {
        // Uses the image's own size as the target box, which may be negative if the observer
        // cannot report it yet; writeImage then writes nothing.
        return drawImage( img, x, y, img.getWidth( observer ), img.getHeight( observer ), bgcolor, observer );
    }

    /**
     * Writes an image command; nothing is written if width or height is not positive.
     * 
     * @param data the encoded image data
     */
    final void writeImage( byte[] data, int x, int y, int width, int height, int mirror ) {
        // The graphics id is selected even when the image is then skipped for a non-positive size.
        renderer.selectGraphics( graphicsId, buffer );
        if( (width <= 0) || (height <= 0) ) {
            return;
        }
        beginCommand( 0x24 );
        buffer.writeNumber( x ); // first XPos
        buffer.writeNumber( y ); // first YPos
        buffer.writeNumber( width ); // width
        buffer.writeNumber( height ); // height

        // Four zero numbers follow the bounds in every image record written here.
        buffer.writeNumber( 0 );
        buffer.writeNumber( 0 );
        buffer.writeNumber( 0 );
        buffer.writeNumber( 0 );

        buffer.writeNumber( mirror ); // mirror
        // The byte count comes before the data, so a reader can skip the image without decoding
        // it.
        buffer.writeNumber( data.length ); // Image data length
        buffer.write( data ); // Image data

        endCommand();
    }
}
