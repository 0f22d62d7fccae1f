/*
 * Adapts Java2D drawing calls to a report's output buffer: shapes, clips, text and images are
 * turned into transformed path segments, matrices and RGB bytes and written through FontContext
 * write methods into the shared PdfBuffer. Each coordinate written out is multiplied by 15 and
 * shifted by the page margins; the margins are read at scale 1 by setting scaleX and scaleY to 1
 * around each markClipDirty and markClipStale call. The clip methods pair report.beginState with
 * report.endState via popClip, tracked by saveDepth, clipActive and idle, and dispose unwinds what
 * they opened. The scaleX and scaleY fields follow transform, setTransform and scale.
 */
package com.inet.report;

import com.inet.report.list.PathSegmentList;
import com.inet.report.pool.FontPool;
import com.inet.report.util.ImageLoader;
import com.inet.report.util.PdfBuffer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Panel;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;

/**
 * Graphics2D implementation that forwards its drawing operations to the output buffer of the report.
 */
class ReportGraphics extends BaseGraphics2D {
    
    /**
     * Shared AWT component used only as the ImageObserver when drawPixelImage asks an image for
     * its width and height.
     */
    private static transient Component observerComponent = new Panel();
    
    /**
     * The current report context.
     */
    private FontContext report;
    
    /**
     * Set in the constructor to the report's pdfBuffer, which the drawing methods reach through
     * report.pdfBuffer.
     */
    private PdfBuffer drawContext;
    
    /**
     * Current X scale
     */
    private double scaleX = (1.00d / 20.00d);
    
    /**
     * Current Y scale
     */
    private double scaleY = (1.00d / 20.00d);
    
    /**
     * X offset of the last translation.
     */
    private double offsetX = 0;
    
    /**
     * Y offset of the last translation.
     */
    private double offsetY = 0;
    
    /**
     * Nesting level of saved graphic states.
     */
    private int saveDepth = 0;
    
    /**
     * Initialize.
     * @param report The current primary context.
     */
    ReportGraphics( FontContext report ) {
        // Scale is forced to 1 here, so markClipDirty and markClipStale below return the unscaled
        // margins.
        this.report = report;
        this.scaleX = (1.00d / 1.00d);
        this.scaleY = (1.00d / 1.00d);
        this.offsetX = 0;
        this.offsetY = 0;

        saveDepth = 0;
        // Clip width is the paper width minus left and right margins; for example 12240 paper, 720
        // and 720 margins gives 10800.
        double clipW = report.pageSetup.getPaperWidth() - markClipDirty()
                - report.pageSetup.getMarginRight();
        // Clip height also subtracts the report footer, so drawing is clipped above the footer
        // area.
        double clipH = report.pageSetup.getPaperHeight() - markClipStale()
                - report.pageSetup.getMarginBottom() - report.getFooterHeight();
        // Calls the base setUserClip directly, so no clip path or graphic state is written into
        // the buffer yet and idle stays true.
        super.setUserClip(new Rectangle2D.Double(0, 0, clipW, clipH));

        // The buffer is created lazily and stored on the report, so later graphics objects for the
        // same report share it.
        if (report.pdfBuffer == null) {
            report.pdfBuffer = new PdfBuffer();
        }
        drawContext = report.pdfBuffer;
        // Pushes the initial font to the report, since setFont also converts and forwards it.
        setFont(getFont());
    }

    /**
     * The current X margin offset, scaled.
     */
    private final int markClipDirty() {
        // Divides the left margin by the current X scale, truncating to int; a 720 margin at scale
        // 0.5 gives 1440, at scale 1 gives 720.
        return (int) (report.pageSetup.getMarginLeft() / scaleX);
    }

    /**
     * The current Y margin offset, scaled.
     */
    private final int markClipStale() {
        // Same as markClipDirty for the top margin and the Y scale.
        return (int) (report.pageSetup.getMarginTop() / scaleY);
    }

    /**
     * Draw the outline of a Shape object as a line.
     * @param s The shape.
     */
    @Override
    public void draw( Shape s ) {
        // Scale is set to 1 only while the path is built, so the margin offsets handed to
        // fromShape are unscaled; it is restored right after.
        double saveSX = scaleX;
        double saveSY = scaleY;
        scaleX = 1;
        scaleY = 1;

        // The shape is first mapped through the current transform, then converted to an open path
        // (last argument false) offset by the margins.
        PathSegmentList path = PathSegment.fromShape(getTransform()
                .createTransformedShape(s), markClipDirty(), markClipStale(),
                false);
        scaleX = saveSX;
        scaleY = saveSY;
        
        // line width used when no stroke is set
        final double outlineWeight = 10.0;
        
        // With a stroke set, the outline is drawn by filling the stroked shape rather than writing
        // a stroke command.
        Stroke stroke = getStroke();
        if (stroke != null) {
            Shape outline = stroke.createStrokedShape(s);

            // The stroked outline is copied into a GeneralPath so its winding rule can be set to
            // non-zero, making self-overlapping parts of the outline fill solid.
            GeneralPath mutableOutline = new GeneralPath(outline);
            mutableOutline.setWindingRule(Path2D.WIND_NON_ZERO);
            fill(mutableOutline);

        } else {
            // Paint is read only to derive lineColor_rgb; a color of -1 from RDC.toCcColor is
            // mapped to 0.
            Paint fillColor_rgb = getPaint();
            int lineColor_rgb = 0;
            if (fillColor_rgb != null && fillColor_rgb instanceof Color) {
                lineColor_rgb = RDC.toCcColor((Color) fillColor_rgb);
                if (lineColor_rgb == -1) {
                    lineColor_rgb = 0;
                }
            }
            if (stroke instanceof BasicStroke || stroke == null) {
                if (stroke == null) {
                    // No stroke means a solid line with the fixed weight of 10.
                    float[] dash = null;
                    if (getColor() == null) {
                        // Without a graphics color the line is written in black; otherwise null is
                        // passed as the color.
                        report.writeStroke(report.pdfBuffer, path,
                                           Color.black, outlineWeight, dash, 1);
                    } else {
                        report.writeStroke(report.pdfBuffer, path,
                                           null, outlineWeight, dash, 1);
                    }
                } else {
                    BasicStroke basicStroke = (BasicStroke) stroke;
                    double width = basicStroke.getLineWidth() * 15.0F
                                   - 10.0F;
                    if (width <= 0) {
                        width = 5;
                    }
                    if (getColor() == null) {
                        report.writeStroke(report.pdfBuffer, path, Color.black, width,
                                           basicStroke.getDashArray(),
                                           basicStroke.getDashPhase());
                    } else {
                        report.writeStroke(report.pdfBuffer, path, null, width,
                                           basicStroke.getDashArray(),
                                           basicStroke.getDashPhase());
                    }
                }
            } else {
                report.writeColoredStroke(report.pdfBuffer, path, lineColor_rgb, report.renderGroupHeaderRange(1,
                                                              1));

            }
        }
    }

    /**
     * Fill a Shape path.
     * @param s The shape.
     */
    @Override
    public void fill( Shape s ) {
        // As in draw, the scale is reset to 1 only while the margin-offset path is built from the
        // transformed shape.
        double saveSX = scaleX;
        double saveSY = scaleY;
        scaleX = 1;
        scaleY = 1;
        AffineTransform txf = getTransform();
        Shape tmp = txf.createTransformedShape( s );
        // The path is built closed (last argument true) so it can be filled.
        PathSegmentList path = PathSegment.fromShape( tmp, markClipDirty(), markClipStale(), true );
        scaleX = saveSX;
        scaleY = saveSY;
        // The winding rule comes from the untransformed shape, since an affine transform does not
        // change it.
        int rule = s.getPathIterator( null ).getWindingRule();

        Paint fillColor_rgb = getPaint();
        // Stays 0 for paint types other than Color, TexturePaint and GradientPaint, and when
        // getColor fails below.
        int color_rgb = 0;
        if (fillColor_rgb != null) {
            if (fillColor_rgb instanceof Color) {
                color_rgb = RDC.toCcColor((Color) fillColor_rgb);
            } else if (fillColor_rgb instanceof TexturePaint) {
                TexturePaint txPaint = (TexturePaint) fillColor_rgb;
                BufferedImage image = txPaint.getImage();
                // The texture origin defaults to the anchor rectangle, but is replaced by the
                // path's first point when the path starts with a move.
                Rectangle2D anchor = txPaint.getAnchorRect();
                double x = anchor.getX();
                double y = anchor.getY();
                PathSegment segment = path.get(0);
                if (segment.type == PathIterator.SEG_MOVETO) {
                    x = segment.x;
                    y = segment.y;
                }
                // Texture and gradient paints are written as a paint setup followed by
                // writeFillPath, and the method returns before the plain writeFill at the end.
                report.writeTexture(image,
                                    x,
                                    y,
                                    anchor.getWidth(),
                                    anchor.getHeight(),
                                    true);

                report.writeFillPath(report.pdfBuffer, path, rule);
                return;
            } else if (fillColor_rgb instanceof java.awt.GradientPaint) {
                GradientPaint gradient = (GradientPaint) fillColor_rgb;
                boolean cyclic = gradient.isCyclic();

                float[] startColor = gradient.getColor1().getRGBColorComponents(null);
                float[] endColor = gradient.getColor2().getRGBColorComponents(null);

                // Both gradient end points go through the current transform, then are multiplied
                // by 15 and shifted by the margins; a point at x 10 with a 720 left margin lands
                // at 870.
                Point2D point1 = getTransform().transform(gradient.getPoint1(),
                                                          null);
                Point2D point2 = getTransform().transform(gradient.getPoint2(),
                                                          null);
                double x1 = (point1.getX()) * (15.0) + markClipDirty();
                double y1 = (point1.getY()) * (15.0) + markClipStale();
                double x2 = (point2.getX()) * (15.0) + markClipDirty();
                double y2 = (point2.getY()) * (15.0) + markClipStale();
                // Cyclic gradients are passed to throwUnsupported instead of being written.
                if (cyclic) {
                    throwUnsupported("PS: GradientPaint Cyclic");
                } else {
                    report.writeGradient(startColor, endColor, x1, y1, x2, y2,
                                         cyclic);
                }

                report.writeFillPath(report.pdfBuffer, path, rule);

                return;

            }
        } else {
            // With no paint set, the graphics color is used; any exception from the conversion is
            // swallowed and the fill color stays 0.
            try {
                color_rgb = RDC.toCcColor(getColor());
            } catch (Exception e) {
            }
        }

        report.writeFill(report.pdfBuffer, path, rule, color_rgb);

    }

    /**
     * Sets the user clip and writes it as a new clip path.
     * @param s The clipping shape.
     */
    @Override
    public void setUserClip( Shape s ) {
        super.setUserClip( s );
        // Marks that a state has been opened, so dispose will unwind it.
        idle = false;

        // An open clip state is ended first, so a new user clip replaces the old one instead of
        // nesting inside it.
        if (!clipActive) {
        } else {
            popClip(report.pdfBuffer);
        }
        clipActive = true;

        // Every clip opens its own graphic state and raises saveDepth, which popClip later lowers.
        report.beginState(report.pdfBuffer);
        saveDepth++;
        double saveSX = scaleX;
        double saveSY = scaleY;
        scaleX = 1;
        scaleY = 1;
        // The user clip shape is written as given, without the current transform.
        PathSegmentList path = PathSegment.fromShape(s, markClipDirty(),
                                                     markClipStale(), true);
        scaleX = saveSX;
        scaleY = saveSY;
        report.writeClip(report.pdfBuffer, path, Path2D.WIND_NON_ZERO);

    }

    /**
     * Clipping is intersection only.
     * @param s The clipping shape.
     * @see     BaseGraphics2D#setUserClip
     */
    @Override
    public void clip( Shape s ) {
        // The base class intersects the new shape with the current clip; the effective clip is
        // then written as one path.
        super.clip( s );

        if (!clipActive) {
        } else {
            // saveDepth is raised to at least 1 so popClip does not return early and really ends
            // the open state.
            if (saveDepth <= 0) {
                saveDepth = 1;
            }
            popClip(report.pdfBuffer);
        }
        clipActive = true;

        report.beginState(report.pdfBuffer);
        saveDepth++;
        // Unlike setClip, the scale is not reset here, so the margin offsets are divided by the
        // current scale.
        PathSegmentList path = PathSegment.fromShape( getEffectiveClip(),
                                                      markClipDirty(), markClipStale(),
                                                      true );
        report.writeClip(report.pdfBuffer, path, Path2D.WIND_NON_ZERO);

    }

    /**
     * @see BaseGraphics2D#clip(Shape)
     * @param s The clipping to set.
     */
    @Override
    public void setClip( Shape s ) {
        // Replaces the clip in the base class, then writes the effective clip after ending any
        // clip state this object opened.
        super.setClip( s );
        
        if (!clipActive) {
        }
        else {
            // Same guard as in clip, so the following popClip reaches endState.
            if (saveDepth <= 0) {
                saveDepth = 1;
            }
            popClip(report.pdfBuffer);
        }
        clipActive = true;

        report.beginState(report.pdfBuffer);
        saveDepth++;
        double saveSX = scaleX;
        double saveSY = scaleY;
        scaleX = 1;
        scaleY = 1;
        PathSegmentList path = PathSegment.fromShape( getEffectiveClip(),
                                                      markClipDirty(), markClipStale(),
                                                      true );
        scaleX = saveSX;
        scaleY = saveSY;
        report.writeClip(report.pdfBuffer, path, Path2D.WIND_NON_ZERO);

    }
    
    /**
     * True while a graphic state opened by one of the clip methods has not been ended.
     */
    private boolean clipActive = false;

    /**
     * Restores the previously saved graphics state if a clip is active.
     */
    private void popClip( PdfBuffer drawContext ) {
        // With nothing saved, neither the depth nor clipActive is touched.
        if (saveDepth <= 0) {
            return;
        }
        saveDepth--;
        
        if( !clipActive ) {
            return;
        }
        // Cleared before ending the state, so a second popClip in a row only lowers saveDepth.
        clipActive = false;

        report.endState(report.pdfBuffer);

    }
    
    /**
     * Sets the color.
     * @param c  The color.
     */
    @Override
    public void setColor( Color c ) {
        super.setColor( c );

        // The color is also handed to the report as its back color, which drawString uses as a
        // fallback.
        report.setBackColor( c );
    }


    /**
     * @see java.awt.Graphics2D#drawImage(java.awt.Image, java.awt.geom.AffineTransform, java.awt.image.ImageObserver)
     */ 
    /* INHERITDOC */
    @Override
    public boolean drawImage( Image img, AffineTransform xform, ImageObserver op ) {
        // Opens a graphic state for the image matrix written below.
        report.beginState(report.pdfBuffer);

        // The graphics transform is concatenated onto the passed AffineTransform, which changes
        // the caller's object.
        xform.concatenate(getTransform());

        // Only the transformed origin is used for the translation part; scale and shear come from
        // the combined matrix.
        Point2D pt = xform.transform(new Point2D.Double(0, 0), null);
        double[] imageMatrix = new double[6];
        imageMatrix[0] = imageMatrix[3] = 1; // unity
        imageMatrix[1] = imageMatrix[2] = 0;
        imageMatrix[4] = imageMatrix[5] = 0;

        xform.getMatrix(imageMatrix);
        double saveSX = scaleX;
        double saveSY = scaleY;
        scaleX = 1;
        scaleY = 1;
        // Translation is replaced by the origin times 15 plus the margins, computed at scale 1.
        imageMatrix[4] =
                (pt.getX()) * (15.0) + markClipDirty();
        imageMatrix[5] =
                (pt.getY()) * (15.0) + markClipStale();
        scaleX = saveSX;
        scaleY = saveSY;
        report.writeMatrix(report.pdfBuffer, imageMatrix);

        // The pixels are written at 0,0 because the position is already in the matrix; the size is
        // the image's own size times 15.
        return drawPixelImage(img,
                              0,
                              0,
                              img.getWidth(op) * (15),
                              img.getHeight(op) *
                              (15),
                              null);
    }

    /* INHERITDOC */
    @Override
    public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y ) {
        // The filter output is a new image, drawn through the matrix overload with a pure
        // translation to x, y.
        this.drawImage(op.filter(img, null),
                       new AffineTransform(1.0F, 0.0F, 0.0F, 1.0F, x, y), null);
    }

    /* INHERITDOC */
    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform xform ) {
        // not supported
    }


    /* INHERITDOC */
    @Override
    public void drawRenderableImage( RenderableImage img, AffineTransform xform ) {
        // not supported
    }

    /* INHERITDOC */
    @Override
    public void setFont( Font f ) {
        super.setFont( f );

        // A null font only clears the base font; the report keeps its current font.
        if (f == null) {
            return;
        }
        Object cf = null;
        String fontName = f.getName();
        Font tmp;
        // Fonts whose names start with one of these three prefixes come from FontPool; any other
        // name is loaded through the report.
        if (fontName.startsWith("fHelvetica") || fontName.startsWith("fTimes") ||
            fontName.startsWith("fCourier")) {
            // Size is multiplied by 15, so a 12 point font is created at 180.
            tmp = FontPool.createFont(fontName, f.getStyle(),
                                      (f.getSize() * (15)));
        } else {
            tmp = report.loadFont(fontName, f.getStyle(), (f.getSize() * (15)));
        }
        report.setFont(tmp);
    }

    /* INHERITDOC */
    @Override
    public void drawString( String str, int x, int y ) {
        // Delegates to the float overload so both share one code path.
        drawString(str,(float) x,(float) y);
    }


    /* INHERITDOC */
    @Override
    public void drawString( String str, float x, float y ) {
        // Opens a graphic state for the text matrix.
        report.beginState(report.pdfBuffer);
        // Falls back to the report's font when none is set here, which also pushes it back to the
        // report.
        if( getFont() == null ) {
            setFont( report.getFont() );
        }
        // Text needs a back color; if the report has none, the graphics color is used.
        if( report.getBackColor() == null ) {
            report.setBackColor( getColor() );
        }
        Point2D.Double pt = new Point2D.Double( x, y );
        Point2D transformed = getTransform().transform( pt, null );

        double[] stringMatrix = new double[6];
        stringMatrix[0] = stringMatrix[3] = 1; // unity
        stringMatrix[1] = stringMatrix[2] = 0;
        stringMatrix[4] = stringMatrix[5] = 0;

        // Scale and shear come from the current transform, while the translation slots are
        // overwritten with the transformed text origin times 15 plus the margins.
        getTransform().getMatrix( stringMatrix );
        double saveSX = scaleX;
        double saveSY = scaleY;
        scaleX = 1;
        scaleY = 1;
        stringMatrix[4] = ( transformed.getX() ) * ( 15.0 ) + markClipDirty();
        stringMatrix[5] = ( transformed.getY() ) * ( 15.0 ) + markClipStale();
        scaleX = saveSX;
        scaleY = saveSY;
        report.writeMatrix(report.pdfBuffer, stringMatrix);

        // Text is written at 0,0 because its position is already in the matrix.
        report.writeText( str, 0, 0, true );

    }
    
    /**
     * Delegates to the float overload, which writes nothing.
     */
    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y ) {
        drawString(iterator,(float ) x,(float) y);
    }

    /**
     * Attributed text is ignored and nothing is written.
     */
    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y ) {
    	// not supported
    }

    /**
     * Glyphs are emitted as filled outline shapes, so they go through fill and its paint handling
     * rather than writeText.
     */
    @Override
    public void drawGlyphVector( GlyphVector g, float x, float y ) {
    	
    	// fill the outline of the glyphs
    	fill( g.getOutline( x, y ) );
    }

    /* INHERITDOC */
    @Override
    public void transform( AffineTransform transform ) {
        // The scale fields take the scale factors of the passed transform itself, not the product
        // with the current one.
        double sx = transform.getScaleX();
        double sy = transform.getScaleY();
        if( sx != scaleX || sy != scaleY ) {
            scaleX = sx;
            scaleY = sy;
        }
        super.transform( transform );
    }

    /* INHERITDOC */
    @Override
    public void setTransform( AffineTransform transform ) {
        // The scale fields are taken from the new transform before it is installed, so
        // markClipDirty and markClipStale divide by its scale.
        double sx = transform.getScaleX();
        double sy = transform.getScaleY();

        scaleX = sx;
        scaleY = sy;

        super.setTransform( transform );
    }

    /* INHERITDOC */
    @Override
    protected void onConcatenateTransform( AffineTransform transform ) {
        // Reads the matrix into a scratch array and discards it; no state changes.
        transform.getMatrix( new double[6] );
    }

    /* INHERITDOC */
    @Override
    protected void onSetTransform( AffineTransform transform ) {
    }

    /* INHERITDOC */
    @Override
    public void translate( int x, int y ) {
        // Stores the translation times 15 divided by the current scale; x 2 at scale 0.5 gives 60.
        offsetX = (x*(15))/scaleX;
        offsetY = (y*(15))/scaleY;
        super.translate( x, y );
    }

    /* INHERITDOC */
    @Override
    public void translate( double x, double y ) {
        offsetX = (x*(15.0))/scaleX;
        offsetY = (x*(15.0))/scaleY;
        super.translate( x, y );
    }

    /* INHERITDOC */
    @Override
    public void rotate( double theta ) {
        super.rotate( theta );
    }

    /* INHERITDOC */
    @Override
    public void rotate( double theta, double x, double y ) {
        super.rotate( theta, x, y );
    }

    /* INHERITDOC */
    @Override
    public void scale( double sx, double sy ) {
        // The scale fields are overwritten with the factors of this call, not multiplied by the
        // previous ones.
        scaleX = sx;
        scaleY = sy;
        super.scale( sx, sy );
    }

    /* INHERITDOC */
    @Override
    public void shear( double shx, double shy ) {
        super.shear( shx, shy );
    }

    /* INHERITDOC */
    @Override
    public Graphics create() {
        try {

            // A shallow clone shares the report and buffer with this object.
            ReportGraphics newGraph = (ReportGraphics) this.clone();
            // Cleared so the copy's clip starts a new state instead of ending the parent's one.
            newGraph.clipActive = false;
            // Re-applies the user clip so the copy opens its own state and marks itself as not
            // idle.
            newGraph.setUserClip(getUserClip());
            return newGraph;
        } catch (Exception ex) {
            // Any failure is rethrown unchecked with only the message of the cause.
            throw new RuntimeException(ex.toString());
        }
    }

    /* INHERITDOC */
    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, Color bgcolor,
            ImageObserver op ) {
        // The background rectangle is filled in bgcolor, then the image is blended against the
        // same color, and the old color is restored.
        Color saveColor = getColor();
        setColor( bgcolor );
        fillRect( x, y, width, height );
        boolean result = drawScaledImage( img, x, y, width, height, op, bgcolor );
        // Restoring via setColor also resets the report's back color that setColor changed.
        setColor( saveColor );
        return result;
    }

    /* INHERITDOC */
    @Override
    public void copyArea( int x, int y, int width, int height, int dx, int dy ) {
        // Logs a warning and draws nothing.
        BaseUtils.logWarn("JavaBean: Unsupported Graphics function: copyArea(int x, int y, int width, int height, int dx, int dy)");
    }

    /* INHERITDOC */
    @Override
    public void drawLine( int x1, int y1, int x2, int y2 ) {
        // Lines, rectangles, ovals and arcs are all built as Java2D shapes and sent through draw
        // or fill.
        draw( new Line2D.Double( x1, y1, x2, y2 ) );
    }

    /* INHERITDOC */
    @Override
    public void drawRect( int x, int y, int width, int height ) {
        draw( new Rectangle2D.Double( x, y, width, height ) );
    }

    /* INHERITDOC */
    @Override
    public void fillRect( int x, int y, int width, int height ) {
        fill( new Rectangle2D.Double( x, y, width, height ) );
    }

    /* INHERITDOC */
    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        // The OR is positive only if at least one arc is positive and neither is negative; 0 and 8
        // gives 8 (rounded), -1 and 8 gives -1 (plain rectangle).
        if( ( arcWidth | arcHeight ) > 0 ) {
            draw( new RoundRectangle2D.Double( x,
                                               y,
                                               width,
                                               height,
                                               arcWidth,
                                               arcHeight ) );
        } else {
            drawRect( x, y, width, height );
        }
    }

    /* INHERITDOC */
    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        if( ( arcWidth | arcHeight ) > 0 ) {
            fill( new RoundRectangle2D.Double( x,
                                               y,
                                               width,
                                               height,
                                               arcWidth,
                                               arcHeight ) );
        } else {
            fillRect( x, y, width, height );
        }
    }

    /* INHERITDOC */
    @Override
    public void drawOval( int x, int y, int width, int height ) {
        // Ovals are drawn through draw, like the other outline shapes.
        draw( new Ellipse2D.Double( x, y, width, height ) );
    }

    /* INHERITDOC */
    @Override
    public void fillOval( int x, int y, int width, int height ) {
        fill( new Ellipse2D.Double( x, y, width, height ) );
    }

    /* INHERITDOC */
    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        // Drawn arcs stay open, while fillArc below uses a pie so the filled area reaches the
        // center.
        draw( new Arc2D.Double( x, y, width, height, startAngle, arcAngle, Arc2D.OPEN ) );
    }

    /* INHERITDOC */
    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        fill( new Arc2D.Double( x, y, width, height, startAngle, arcAngle, Arc2D.PIE ) );
    }

    /**
     * Construct a path out of points.
     * @param vertices_x The x coordinates of the points.
     * @param vertices_y The y coordinates of the points.
     * @param nvertices Number of points.
     * @param closed Closed path?
     * @return GeneralPath
     */
    private Shape buildPolyPath( int[] vertices_x, int[] vertices_y, int nvertices, boolean closed ) {
        Line2D.Double line;
        GeneralPath polyPath;
        int px0;
        int py0;
        int px1;
        int py1;
        polyPath = new GeneralPath();

        // A single point yields a path with only a move and nothing visible.
        if( nvertices == 1 ) {
            polyPath.moveTo( vertices_x[ 0 ], vertices_y[ 0 ] );
        } else {
            for( int i = 0; i < nvertices; i++ ) {
                px0 = vertices_x[ i ];
                py0 = vertices_y[ i ];
                if( i < nvertices - 1 ) {
                    px1 = vertices_x[ i + 1 ];
                    py1 = vertices_y[ i + 1 ];
                    line = new Line2D.Double( px0, py0, px1, py1 );
                } else {
                    // On the last point the path is closed back to the first point if requested,
                    // and the loop ends.
                    if( closed ) {
                        polyPath.closePath();
                    }
                    break;
                }
                polyPath.append( line, true );
            }
        }
        return polyPath;
    }

    /* INHERITDOC */
    @Override
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints ) {
        // Zero or negative counts, or arrays shorter than the count, draw nothing rather than
        // failing.
        if( nPoints < 1 ) {
            return;
        }
        if( xPoints.length < nPoints || yPoints.length < nPoints ) {
            return;
        }
        draw( buildPolyPath( xPoints, yPoints, nPoints, false ) );
    }

    /* INHERITDOC */
    @Override
    public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        // Same guards as drawPolyline; the path is closed so the last point connects to the first.
        if( nPoints < 1 ) {
            return;
        }
        if( xPoints.length < nPoints || yPoints.length < nPoints ) {
            return;
        }
        draw( buildPolyPath( xPoints, yPoints, nPoints, true ) );
    }

    /* INHERITDOC */
    @Override
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        // Same guards; the closed path is filled.
        if( nPoints < 1 ) {
            return;
        }
        if( xPoints.length < nPoints || yPoints.length < nPoints ) {
            return;
        }
        fill( buildPolyPath( xPoints, yPoints, nPoints, true ) );
    }

    /* INHERITDOC */
    @Override
    public boolean drawImage( Image img, int x, int y, ImageObserver op ) {
        // Uses the image's own width and height as reported to the observer.
        return drawImage( img, x, y, img.getWidth( op ), img.getHeight( op ), op );
    }

    /* INHERITDOC */
    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver op ) {
        // No background color is passed, so drawPixelImage keeps the separate alpha path.
        return drawScaledImage( img, x, y, width, height, op, null );
    }
    
    /**
     * Shared by the sized drawImage overloads; the transformed x, y go into the matrix and the
     * position and size are multiplied by 15.
     */
    private boolean drawScaledImage( Image img, int x, int y, int width, int height,
                                     ImageObserver op, Color alphaColor ) {
        report.beginState(report.pdfBuffer);
        Point2D.Double pt = new Point2D.Double( x, y );
        Point2D transformed = getTransform().transform( pt, null );
        double[] imageMatrix = new double[6];
        imageMatrix[0] = imageMatrix[3] = 1; // unity
        imageMatrix[1] = imageMatrix[2] = 0;
        imageMatrix[4] = imageMatrix[5] = 0;
        // Scale and shear come from the current transform; the translation slots are replaced
        // below.
        getTransform().getMatrix( imageMatrix );
        double saveSX = scaleX;
        double saveSY = scaleY;
        scaleX = 1;
        scaleY = 1;
        imageMatrix[4] = ( transformed.getX() ) * ( 15.0 ) + markClipDirty();
        imageMatrix[5] = ( transformed.getY() ) * ( 15.0 ) + markClipStale();
        scaleX = saveSX;
        scaleY = saveSY;
        report.writeMatrix(report.pdfBuffer, imageMatrix);
        
        // x 4 and width 10 become 60 and 150.
        return drawPixelImage( img, x * ( 15 ), y * ( 15 ), width * ( 15 ),
                               height * ( 15 ), alphaColor );
    }

    /* INHERITDOC */
    @Override
    public boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver op ) {
        return drawImage( img, x, y, img.getWidth( op ), img.getHeight( op ), bgcolor, op );
    }


    /* INHERITDOC */
    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2,
            int sy2, ImageObserver op ) {

        // Crops with the source origin and the distances from the right and bottom edges; a 100
        // wide image with sx2 80 passes 20.
        img = ImageLoader.cropImage( img,
                               sx1,
                               sy1,
                               img.getWidth( op ) - sx2,
                               img.getHeight( op ) - sy2 );
        // Destination size is the corner difference, so dx1 10 and dx2 50 give width 40.
        return drawImage( img, dx1, dy1, dx2 - dx1, dy2 - dy1, op );

    }

    /* INHERITDOC */
    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1,
                              int sy1, int sx2, int sy2,
                              Color bgcolor, ImageObserver op ) {
        // As the other background overload: fill the destination in bgcolor, draw the cropped
        // image blended against it, then restore the color.
        Color saveColor = getColor();
        setColor( bgcolor );
        fillRect( dx1,
                  dy1,
                  dx2 - dx1,
                  dy2 - dy1 );
        boolean result = drawScaledImage( ImageLoader.cropImage( img,
                                                     sx1,
                                                     sy1,
                                                     img.getWidth( op ) - sx2,
                                                     img.getHeight( op ) - sy2 ),
                                          dx1,
                                          dy1,
                                          dx2 - dx1,
                                          dy2 - dy1,
                                          op,
                                          bgcolor );

        setColor( saveColor );
        return result;
    }

    /**
     * Converts the image into RGB bytes, blended with the given background color if any, and writes it.
     */
    private boolean drawPixelImage( Image img, int x, int y, int width, int height, Color alphaColor ) {
        int sx = 0;
        int sy = 0;
        int w = img.getWidth( observerComponent );
        int h = img.getHeight( observerComponent );
        int[] pixels;
        // The grabber is asked for default RGB, so each int holds alpha, red, green and blue in
        // its four bytes.
        PixelGrabber pg = new PixelGrabber( img, sx, sy, w, h, true );
        try {
            // An interrupt or abort is only logged; conversion goes on with whatever pixels were
            // grabbed.
            pg.grabPixels();
        } catch( InterruptedException e ) {
            BaseUtils.logError( "interrupted waiting for pixels!" );
        }
        if( ( pg.getStatus() & ImageObserver.ABORT ) != 0 ) {
            BaseUtils.logError( "image fetch aborted or errored" );
        }
        // A negative size from the observer means the size is not known yet, so the grabber's size
        // is used.
        if( w < 0 || h < 0 ) {
            w = pg.getWidth();
            h = pg.getHeight();
        }

        pixels = (int[]) pg.getPixels();
        // A mismatch between pixel count and w*h is only logged.
        if( pixels.length != w * h ) {
            BaseUtils.logError( "invalid image size " + pixels.length );
        }

        // r, g and b primary component
        int r;
        int g;
        int b;

        // alpha value
        int alpha;

        // run time helper and counter
        int byteIdx = 0;
        int pixIdx = 0;
        int bgRed = 0xff;
        int bgGreen = 0xff;
        int bgBlue = 0xff;

        byte[] pixelData;
        byte[] imageAlphaData = null;

        boolean hasAlpha = false;

        // Three bytes per pixel, red, green and blue in that order.
        pixelData = new byte[ w * h * 3 ];
        // With a background color every pixel is merged into it, so no alpha data is kept.
        if( alphaColor != null ) {
            // merge the image with its background color
            bgRed = alphaColor.getRed();
            bgGreen = alphaColor.getGreen();
            bgBlue = alphaColor.getBlue();
            for( pixIdx = 0; pixIdx < pixels.length; pixIdx++ ) {
                // get the alpha value first
                alpha = ( pixels[ pixIdx ] >> 24 ) & 0xff;

                // Nearly transparent pixels (alpha below 20) take the background color outright.
                if( alpha < 20 ) {
                    pixelData[ byteIdx++ ] = (byte) bgRed;
                    pixelData[ byteIdx++ ] = (byte) bgGreen;
                    pixelData[ byteIdx++ ] = (byte) bgBlue;
                    continue;
                }
                r = ( pixels[ pixIdx ] >> 16 ) & 0xff;
                g = ( pixels[ pixIdx ] >> 8 ) & 0xff;
                b = pixels[ pixIdx ] & 0xff;
                // Alpha from 20 to 249 is blended; 250 and above is copied as opaque.
                if( alpha < 250 ) {
                    // blend partly transparent pixels with the background
                    pixelData[ byteIdx++ ]
                            = blendChannel( bgRed, r, alpha );
                    pixelData[ byteIdx++ ]
                            = blendChannel( bgGreen, g, alpha );
                    pixelData[ byteIdx++ ]
                            = blendChannel( bgBlue, b, alpha );
                } else {
                    pixelData[ byteIdx++ ] = (byte) r;
                    pixelData[ byteIdx++ ] = (byte) g;
                    pixelData[ byteIdx++ ] = (byte) b;
                }
            }
        } else {
            // image data with fully transparent pixels set to white,
            // and a separate array of the alpha values
            imageAlphaData = new byte[ w * h ];
            hasAlpha = false;
            for( pixIdx = 0; pixIdx < pixels.length; pixIdx++ ) {
                // get the alpha value first
                alpha = imageAlphaData[ pixIdx ] = (byte) ( ( pixels[ pixIdx ] >> 24 )
                                                            & 0xff );
                if( alpha == 0 ) {
                    // Fully transparent pixels are set to -1, so their RGB bytes all become 0xff
                    // (white).
                    pixels[ pixIdx ] = -1;
                }
                // Any alpha other than 0 and 0xff marks the image as partly transparent.
                if( !hasAlpha && alpha != 0 && alpha != (byte) 0xff ) {
                    hasAlpha = true;
                }

                pixelData[ byteIdx++ ] = (byte) ( ( pixels[ pixIdx ] >> 16 ) & 0xff );
                pixelData[ byteIdx++ ] = (byte) ( ( pixels[ pixIdx ] >> 8 ) & 0xff );
                pixelData[ byteIdx++ ] = (byte) ( pixels[ pixIdx ] & 0xff );
            }
            // If every pixel was fully transparent or fully opaque, the alpha array is dropped.
            if( !hasAlpha ) {
                imageAlphaData = null;
            }
        }

        // Only the RGB bytes are handed to the report together with the position and size.
        return report.writeImageBytes(img, x, y, width, height, pixelData);
    }

    /**
     * Merge picture and background color <br>
     * backg * (fullval - trans ) + clr * trans
     * @param bpColor the background color component
     * @param imageColor the image color component
     * @param alpha the alpha value of the image pixel
     * @return The blended color value
     */
    private byte blendChannel( int bpColor, int imageColor, int alpha ) {
        // Weighted average by alpha: background 255, image 0, alpha 128 gives (255*127)/255 = 127.
        return (byte) ( ( bpColor * ( ( 255 ) - alpha ) + ( imageColor * alpha ) ) / 255 );
    }

    /**
     * Resets the dispose flag.
     */
    @Override
    public void finalize() {
        // Clears the flag that makes dispose skip its popClip calls.
        skipNextDispose = false;
    }

    /**
     * Prevent re-popping clip when not necessary.
     */
    private boolean idle = true;

    /**
     * Exit the graphics object, restore clipping, various state.
     */
    @Override
    public void dispose() {

        // The transform is reset to identity on every dispose, even when nothing else is unwound.
        super.setTransform( new AffineTransform() );
        // A graphics object that never set a user clip opened no state through it, so there is
        // nothing to end.
        if (idle) {
            return;
        }
        if (skipNextDispose) {
            skipNextDispose = false;
        } else {
            // Two pops: the first ends the open clip state and clears clipActive, the second only
            // lowers saveDepth.
            popClip(report.pdfBuffer);
            popClip(report.pdfBuffer);
        }
        clipActive = false;
        // Back to idle with zero offsets, so a second dispose only resets the transform.
        idle = true;
        offsetX = 0;
        offsetY = 0;

    }

    /**
     * Try to ensure evenly saved/restored graphic state.
     */
    private boolean skipNextDispose = false;

}
