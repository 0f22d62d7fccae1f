/*
 * Turns Java2D drawing calls into RTF by forwarding paths, text, images and clips to the layout's
 * PathEncoder. A transform set on this graphics is not sent when it is set. Instead, each draw
 * call maps its shape through the current transform, or pushes a matrix to the encoder for text
 * and images. Every coordinate sent is shifted by the origin, so it is relative to the graphics'
 * place on the page. Paint, stroke and font are written only when the base class marks them dirty.
 * dispose tells the layout the graphics has ended, once for each instance built with a context.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.BaseGraphics2D;
import com.inet.report.encode.PathEncoder;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;

/**
 * Graphics implementation that writes its drawing operations as RTF.
 */
public class RtfGraphics extends BaseGraphics2D implements Cloneable {
    private RtfContext context;
    private RtfLayout layout;
    private PathEncoder rtfWriter;

    // Graphics position on page, important for translate the graphics coordinates
    private float originX, originY;

    /**
     * Starts true, so an instance built without a context never reaches the layout in dispose.
     */
    private boolean disposed = true;

    /**
     * Clip last written to the encoder, held before the origin shift that writePath applies.
     */
    private Shape clipShape;

    /**
     * Position and size arrive in units 15 times larger than drawing units. originX = x / 15 is
     * integer division, so x = 1507 gives 100. The transform starts as a translation to that
     * origin, and the user clip covers width/15 by height/15 from there. A null context leaves the
     * instance without a writer and marked disposed.
     */
    RtfGraphics( int x, int y, int width, int height, RtfContext context ) {
        if (context == null) {
            return;
        }

        this.context = context;
        layout = (RtfLayout) context.getLayout();

        rtfWriter = layout.getPathEncoder();
        rtfWriter.setStandalone(false);
        disposed = false;

        originX = x / 15;
        originY = y / 15;
        AffineTransform ctm = new AffineTransform();
        ctm.translate( originX, originY );
        super.setTransform( ctm );

        Rectangle2D.Double clip = new Rectangle2D.Double(originX,originY,width/15.0,height/15.0);
        super.setUserClip( clip );
    }

    @Override
    public Graphics create() {
        // A cloning failure is rethrown as a RuntimeException that carries only the exception's
        // text.
        try {
            RtfGraphics g = (RtfGraphics) this.clone();
            return g;
        } catch( Exception e ) {
            throw new RuntimeException( e.toString() );
        }
    }

    @Override
    public void dispose() {
        // The transform is reset even on a repeated dispose. Only the first dispose of a set-up
        // instance passes the origin to the layout.
        super.setTransform( new AffineTransform() );
        if( disposed ) {
            return;
        }

        disposed = true;
        layout.endGraphics( originX, originY );
    }

    @Override
    public void setClip( Shape s ) {
        // The base class records the clip first. applyClip then writes it to the encoder as a
        // replacing clip.
        super.setClip( s );
        clipShape = applyClip( s, true, false );
    }

    @Override
    public void clip( Shape s ) {
        super.clip( s );
        clipShape = applyClip( s, false, false );
    }

    /**
     * Nothing is sent here. Draw calls read the current transform when they run, through
     * transformShape or a pushed matrix.
     */
    @Override
    protected void onSetTransform( AffineTransform st ) {
    }

    @Override
    protected void onConcatenateTransform( AffineTransform at ) {
    }

    @Override
    public void drawGlyphVector( GlyphVector g, float x, float y ) {
        // Text given as a glyph vector reaches the encoder as filled outlines in the current
        // paint, not as text.
        Shape s = g.getOutline( x, y );
        fill( s );
    }

    @Override
    public void drawString( String str, int x, int y ) {
        drawString( str, (float) x, (float) y );
    }

    @Override
    public void drawString( String str, float x, float y ) {
        // lowering is the font ascent and liftUp is a twentieth of it by integer division, so
        // ascent 40 gives liftUp 2. Without metrics, both stay 0 and no shift is applied.
        int lowering = 0, liftUp = 0;

        FontMetrics currFontM = getFontMetrics();
        if( currFontM != null ) {
            lowering = currFontM.getAscent();
            liftUp = lowering / 20;
        }

        AffineTransform ctm = getTransform();
        boolean isTransformed = !ctm.isIdentity();
        if( isTransformed ) {
            double[] matrix = new double[6];
            ctm.getMatrix( matrix );

            // getMatrix fills m00, m10, m01, m11, m02, m12, so the shifts are the ascent offsets
            // run through the linear part. The added translation removes the origin and these
            // shifts, subtracting shiftY from x and shiftX from y. The result goes to the encoder
            // as the matrix for this text.
            float shiftX = (float) (matrix[0] * lowering + matrix[1] * liftUp);
            float shiftY = (float) (matrix[2] * lowering + matrix[3] * liftUp);

            ctm.preConcatenate( AffineTransform.getTranslateInstance( -originX - shiftY, -originY - shiftX ) );
            ctm.getMatrix( matrix );
            rtfWriter.pushTransform( matrix );
        }

        // Task 2 refreshes both the stroke and the fill side, because text takes the current
        // paint.
        applyPaint( 2 );

        if( isFontDirty() ) {
            applyFont( getFont() );
        }

        int startOffset = 0;
        int pozX, pozY;

        // With a pushed matrix, the position is only truncated and scaled by 15. Otherwise the
        // origin and shifts are subtracted first. For example, x = 110.7, originX = 100 and liftUp
        // = 2 give (int) 8.7 = 8, then 8 * 15 = 120.
        if( isTransformed ) {
            pozX = ((int) x) * 15;
            pozY = ((int) y) * 15;

        } else {
            pozX = (int) (x - originX - liftUp) * 15;
            pozY = (int) (y - originY - lowering) * 15;
        }

        rtfWriter.drawText( startOffset, str, pozX, pozY );

        if( !ctm.isIdentity() ) {
            rtfWriter.popTransform();
        }
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y ) {
        drawString( iterator, (float) x, (float) y );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y ) {
        unsupportedOperation("drawString with AttributedCharacterIterator");
    }

    @Override
    public void draw( Shape s ) {
        // The shape is mapped into page coordinates here, and writePath then subtracts the origin.
        s = transformShape( s );
        applyPaint( 0 );
        writePath(s);
        strokePath();
    }

    @Override
    public void fill( Shape s ) {
        // A Color paint with alpha 0 skips the fill entirely, including the winding setup.
        if( isFullyTransparent() ) {
            return;
        }
        // The winding rule is read from the untransformed shape. Non-zero shapes switch the
        // encoder to non-zero winding for this fill.
        int fillRule = s.getPathIterator(null).getWindingRule();
        if (fillRule == PathIterator.WIND_NON_ZERO) {
            rtfWriter.setNonZeroWinding(true);
        }

        // applyPaint returns 0 when nothing is dirty, so an unchanged paint still fills. Status 2
        // is reported as gradient paint and not drawn, and any status other than 0, 1, 2, 3 or 5
        // draws nothing.
        switch (applyPaint( 1 )) {
            case 0:
            case 1:
            case 3:
            case 5:
                s = transformShape( s );
                writePath(s);
                fillPath();

                if (fillRule == PathIterator.WIND_NON_ZERO) {
                    rtfWriter.setNonZeroWinding(false);
                }
                return;
            case 2:
                unsupportedOperation("Gradient paint in this version");
                return;
            default:
                return;
        }
    }

    @Override
    public void copyArea( int x, int y, int width, int height, int dx, int dy ) {
        unsupportedOperation( "copyArea(int x, int y, int width, int height, int dx, int dy)" );
    }

    @Override
    public boolean drawImage( Image img, AffineTransform xform, ImageObserver obs ) {
        AffineTransform ctm = getTransform();
        AffineTransform antm = null;
        // The current transform is combined with xform. If the product is the identity, nothing is
        // set. Otherwise it is set while the image is drawn at 0,0, and the earlier transform is
        // put back afterwards. The result is always false.
        boolean applied = ctm.isIdentity() && xform.isIdentity();

        if( !applied ) {
            ctm.concatenate( xform );
            if( ctm.isIdentity() ) {
                applied = true;	// in this case no need to transform again
            } else {
                antm = getTransform();
                setTransform( ctm );
            }
        }

        drawImage( img, 0, 0, null, obs );

        if( !applied ) {
            setTransform( antm );
        }

        return false;
    }

    @Override
    public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y ) {
        if( op != null ) {
            // The op filters into a compatible destination image, and that filtered image is drawn
            // instead of the original.
            BufferedImage filteredImg = op.createCompatibleDestImage( img, img.getColorModel() );
            filteredImg = op.filter( img, filteredImg );
            drawImage( filteredImg, x, y, null );

        } else {
            drawImage( img, x, y, null );
        }
    }

    @Override
    public boolean drawImage( Image img, int x, int y, ImageObserver observer ) {
        return drawImage( img, x, y, null, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer ) {
        // The image's own size is used. Image.getWidth and getHeight return -1 while the size is
        // unknown, and those values are passed on as is.
        return drawImage( img, x, y, img.getWidth( observer ), img.getHeight( observer ), bgcolor, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer ) {
        return drawImage( img, x, y, width, height, null, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer ) {
        // The destination becomes x,y to x+width,y+height. The source corners 0,0,-1,-1 reach the
        // encoder unchanged.
        return drawImage( img, x, y, x + width, y + height, 0, 0, -1, -1, bgcolor, observer );
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            ImageObserver observer ) {
        return drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null,
                observer );
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor,
            ImageObserver observer ) {
        unsupportedOperation("drawImage in this version");

        //Apply bgcolor
        if( bgcolor != null ) {
            // The background colour is set only for this fill, and the previous colour is restored
            // right after.
            Color backup = getColor();
            setColor( bgcolor );

            // The background is filled through fill(), which applies the transform and the origin
            // shift itself, so it takes the coordinates before they are adjusted below.
            fillRect( dx1, dy1, dx2 - dx1, dy2 - dy1 );

            setColor( backup );
        }

        AffineTransform ctm = getTransform();
        // When transformed, the origin is removed through a pushed matrix. Otherwise the
        // destination corners are shifted directly. The compound subtraction narrows back to int,
        // so dx1 = 150 with originX = 100 gives 50.
        boolean isTransformed = ctm != null && !ctm.isIdentity();

        if( isTransformed ) {
            double[] matrix = new double[6];
            ctm.getMatrix( matrix );
            ctm.preConcatenate( AffineTransform.getTranslateInstance( -originX, -originY ) );

            ctm.getMatrix( matrix );
            rtfWriter.pushTransform( matrix );
        } else {
            dx1 -= originX;
            dy1 -= originY;
            dx2 -= originX;
            dy2 -= originY;
        }

        rtfWriter.drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer, false, false );

        if( isTransformed ) {
            rtfWriter.popTransform();
        }

        return false;
    }

    @Override
    public void drawRenderableImage( RenderableImage img, AffineTransform xform ) {
        // The renderable image is rendered at its default size and then handled like any rendered
        // image.
        RenderedImage buffImg = img.createDefaultRendering();

        drawRenderedImage( buffImg, xform );
    }

    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform xform ) {
        // The raster is copied into an ARGB image so the BufferedImage and transform path can draw
        // it.
        BufferedImage buffImg = new BufferedImage( img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB );
        buffImg.setData( img.getData() );

        drawImage( buffImg, xform, null );
    }

    @Override
    public void drawLine( int x1, int y1, int x2, int y2 ) {
        // Paint and stroke are refreshed for stroking here. draw calls applyPaint(0) again, which
        // writes nothing if both were cleared.
        applyPaint( 0 );
        Line2D.Float line = new Line2D.Float( x1, y1, x2, y2 );
        draw( line );
    }

    @Override
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints ) {
        // Fewer than two points draws nothing, so the arrays are never read in that case.
        if( nPoints < 2 ) {
            return;
        }

        GeneralPath polyline = new GeneralPath();
        polyline.moveTo( xPoints[0], yPoints[0] );
        for( int i = 1; i < nPoints; i++ ) {
            polyline.lineTo( xPoints[i], yPoints[i] );
        }

        polyline = (GeneralPath) polyline.clone();
        draw( polyline );
    }

    @Override
    public void drawPolygon( Polygon p ) {
        draw( p );
    }

    @Override
    public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        // The Polygon closes the outline, so its SEG_CLOSE adds the last edge back to the first
        // point.
        drawPolygon( new Polygon( xPoints, yPoints, nPoints ) );
    }

    @Override
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        fill( new Polygon( xPoints, yPoints, nPoints ) );
    }

    @Override
    public void fillPolygon( Polygon p ) {
        fill( p );
    }

    @Override
    public void drawRect( int x, int y, int width, int height ) {
        Rectangle2D rect = new Rectangle2D.Float( x, y, width, height );
        draw( rect );
    }

    @Override
    public void fillRect( int x, int y, int width, int height ) {
        fill( new Rectangle2D.Double( x, y, width, height ) );
    }

    /**
     * The float variant accepts fractional sizes and radii; fillRoundRect widens its ints and
     * calls it.
     */
    public void fillRoundRectFloat( float x, float y, float width, float height, float arcWidth, float arcHeight ) {
        fill( new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight ) );
    }

    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        fillRoundRectFloat( x, y, width, height, arcWidth, arcHeight );
    }

    public void drawRoundRectFloat( float x, float y, float width, float height, float arcWidth, float arcHeight ) {
        RoundRectangle2D rect = new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight );
        draw( rect );
    }

    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        drawRoundRectFloat( x, y, width, height, arcWidth, arcHeight );
    }

    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        // An OPEN arc strokes only the curve, with no chord or radii.
        Arc2D arc = new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.OPEN );
        draw( arc );
    }

    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        // This is a PIE arc, so filling covers the wedge back to the centre.
        Arc2D arc = new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.PIE );
        fill( arc );
    }

    @Override
    public void drawOval( int x, int y, int width, int height ) {
        applyPaint( 0 );
        Ellipse2D ecc = new Ellipse2D.Float( x, y, width, height );
        draw( ecc );
    }

    @Override
    public void fillOval( int x, int y, int width, int height ) {
        // fill calls applyPaint(1) again. If the paint was just cleared, that call returns 0, and
        // status 0 still fills.
        applyPaint( 1 );
        Ellipse2D ecc = new Ellipse2D.Float( x, y, width, height );
        fill( ecc );
    }

    /**
     * Sends one path to the encoder between beginPath and endPath, subtracting the origin from
     * each point. Callers must pass the shape already transformed.
     */
    private void writePath( Shape s ) {
        PathIterator pi = s.getPathIterator( null );
        float[] coords = new float[6];
        float lastX = -1;
        float lastY = -1;
        float moveToX = -1;
        float moveToY = -1;

        beginPath();

        while( !pi.isDone() ) {
            switch( pi.currentSegment( coords ) ) {
            case PathIterator.SEG_MOVETO:
                moveTo( coords[0] - originX, coords[1] - originY );
                // lastX/lastY and moveToX/moveToY keep page coordinates, not shifted ones. The
                // quad conversion and the close check compare against these values.
                lastX = moveToX = coords[0];
                lastY = moveToY = coords[1];
                break;

            case PathIterator.SEG_LINETO:
                lineTo( coords[0] - originX, coords[1] - originY );
                lastX = coords[0];
                lastY = coords[1];
                break;

            // The cubic control points lie two thirds of the way from each end toward the
            // quadratic control point. From (0,0) with control (3,3) to (6,0), they are (2,2) and
            // (4,2).
            case PathIterator.SEG_QUADTO: {
                // Convert quadratic bezier to cubic bezier
                float x1 = (lastX + coords[0] * 2) / 3f;
                float y1 = (lastY + coords[1] * 2) / 3f;
                float x2 = (coords[2] + coords[0] * 2) / 3f;
                float y2 = (coords[3] + coords[1] * 2) / 3f;
                cubicTo( x1 - originX, y1 - originY, x2 - originX, y2 - originY, coords[2] - originX, coords[3] - originY );
                lastX = coords[2];
                lastY = coords[3];
                break;
            }
            case PathIterator.SEG_CUBICTO:
                cubicTo( coords[0] - originX, coords[1] - originY, coords[2] - originX, coords[3] - originY, coords[4] - originX, coords[5] - originY );
                lastX = coords[4];
                lastY = coords[5];
                break;

            case PathIterator.SEG_CLOSE:
                // A close adds an explicit line back to the subpath start only when the pen is
                // elsewhere. The last point is not moved to the start afterwards.
                if( lastX != moveToX || lastY != moveToY ) {
                    lineTo( moveToX - originX, moveToY - originY );
                }
                break;
            }

            pi.next();
        }

        endPath();
    }

    private void beginPath() {
        rtfWriter.beginPath();
    }

    private void moveTo( float x, float y ) {
        rtfWriter.moveTo( x, y );
    }

    private void lineTo( float x, float y ) {
        rtfWriter.lineTo( x, y );
    }

    private void cubicTo( float x1, float y1, float x2, float y2, float x3, float y3 ) {
        rtfWriter.curveTo( x1, y1, x2, y2, x3, y3 );
    }

    private void endPath() {
        rtfWriter.endPath();
    }

    private void strokePath() {
        rtfWriter.strokePath();
    }

    private void fillPath() {
        // The transparency check repeats here because fillPath is also reached after applyPaint
        // may have changed the paint state.
        if (isFullyTransparent()) {
            return;
        }

        rtfWriter.fillPath();
    }

    private boolean isFullyTransparent() {
        Paint paint = getPaint();

        // Only a Color paint can count as fully transparent. Other paint types are always drawn.
        return (paint instanceof Color) && (((Color) paint).getAlpha() == 0);
    }

    // target task: 0 = stroke, 1 = fill, 2 = both
    private int applyPaint( int tagetPaintTask ) {
        // Returns 0 without writing when neither paint nor stroke is dirty. Otherwise it returns
        // the encoder's paint status, or 5 once a BasicStroke is written. A stroke that is not a
        // BasicStroke stays dirty. With task 2 and dirty paint, the paint is written twice and the
        // second status replaces 5. With task 1, a dirty stroke alone returns 0 and stays dirty.
        int paintedStatus = 0;

        Composite composite = getComposite();
        AlphaComposite compository = null;
        if( composite instanceof AlphaComposite ) {
            compository = (AlphaComposite) composite;
        }

        boolean toRefreshPaint = isPaintDirty();
        boolean toRefreshStroke = isStrokeDirty();

        if( !(toRefreshPaint || toRefreshStroke) ) {
            return paintedStatus;
        }

        Paint paint = getPaint();
        if( (tagetPaintTask == 2 || tagetPaintTask == 0)) {
            if( toRefreshPaint ) {
                paintedStatus = rtfWriter.applyPaint( paint, compository );
                clearPaintDirty();
            }

            if( toRefreshStroke ) {
                Stroke stroke = getStroke();
                if( stroke instanceof BasicStroke ) {
                    rtfWriter.applyStroke( stroke, compository );
                    paintedStatus = 5;
                    clearStrokeDirty();
                }
            }
        }

        if( (tagetPaintTask == 2 || tagetPaintTask == 1)) {
            if( toRefreshPaint ) {
                paintedStatus = rtfWriter.applyPaint( paint, compository );
                clearPaintDirty();
            }
        }
        return paintedStatus;
    }

    private Shape transformShape( Shape s ) {
        AffineTransform ctm = getTransform();
        // An identity transform returns the same shape object, with no copy.
        if( !ctm.isIdentity() ) {
            s = ctm.createTransformedShape( s );
        }
        return s;
    }

    /**
     * With reset, a null clip means the user clip or the whole page, and any other shape is mapped
     * by the transform. Without reset, the current clip is intersected with the new shape,
     * transformed and written as a replacing clip. Both branches clear the clip-changed flag.
     */
    private Shape applyClip( Shape clip, boolean reset, boolean restore ) {
        Shape newClip = null;

        if( reset ) {
            if( clip == null ) {
                clip = getClipOrPage();
            } else {
                // new area-clip based on own user-clip, so apply ctm's transformations here.
                clip = getTransform().createTransformedShape( clip );
            }
            writePath(clip);
            newClip = clip;
            rtfWriter.clipPath( reset );
        } else {
            Shape userClip = getClip();
            if( userClip == null ) {
                userClip = clip;
            } else {
                userClip = intersectShapes( userClip, clip );
            }

            newClip = getTransform().createTransformedShape( userClip );
            if( newClip != null ) {
                writePath(newClip);
                rtfWriter.clipPath( true );
            }
        }
        clearClipChanged();
        return newClip;
    }

    private Shape getClipOrPage() {
        // Default clip is whole page
        Shape clip = getUserClip();
        if( clip == null ) {
            // The page size divided by 15 is in the same units as the origin and the drawn shapes.
            clip = new Rectangle2D.Float( 0, 0, context.getPageWidth()/15, context.getPageAreaHeight()/15 );
        }
        return clip;
    }

    /**
     * The intersection is built as an Area from shape1, so neither argument is modified, and the
     * result may be empty.
     */
    static Area intersectShapes( Shape shape1, Shape shape2 ) {
        Area area1 = new Area( shape1 );
        area1.intersect( new Area( shape2 ) );
        return area1;
    }

    private void applyFont( Font font ) {
        // drawString calls this only when the base class reports the font as dirty.
        rtfWriter.setFont( font );
    }
}
