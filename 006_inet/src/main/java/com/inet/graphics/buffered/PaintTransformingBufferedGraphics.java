/*
 * Records drawing commands while swapping every custom paint for a white placeholder, then turns
 * each custom paint into a texture once drawing ends. A paint counts as custom when it is not a
 * Color or TexturePaint, knownPaintClasses is non-null and its class is not in that set. setPaint
 * notes where the next command will land in the command list and points the shared bounds field at
 * that paint's PaintEntry. Every later fill or draw then grows that rectangle until a paint that
 * is not tracked clears it. dispose must run after all drawing: it renders each tracked paint over
 * its collected bounds and rewrites the noted commands to use the result.
 */
package com.inet.graphics.buffered;

import com.inet.annotations.InternalApi;
import com.inet.graphics.buffered.GraphicsCommand.CommandType;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * BufferedGraphics that keeps track of painted areas and performs the flattening of custom paints into textures.
 */
@InternalApi
public class PaintTransformingBufferedGraphics extends BufferedGraphics2D {

    /**
     * Per-paint record: the union of user-space areas drawn with the paint, the command indices to
     * rewrite, and the largest axis scale seen while filling shapes.
     */
    static class PaintEntry {
        /**
         * Negative width and height make the rectangle non-existent, so the first add replaces it
         * instead of joining it with the origin; if nothing is ever added, isEmpty stays true for
         * dispose.
         */
        private Rectangle bounds = new Rectangle(0, 0, -1, -1);
        /**
         * One index per setPaint call with this paint, so switching back to a paint several times
         * adds several indices.
         */
        private ArrayList<Integer> paintIndices = new ArrayList<Integer>();
        /**
         * Starts at 1.0 and only grows, so a shrinking transform never lowers the texture
         * resolution.
         */
        private double scale = 1.0;

        /**
         * Keeps the larger of the current scale X and scale Y if it exceeds the stored value; for
         * example, a transform of scale(2, 3) raises 1.0 to 3.0.
         */
        void updateScale(BufferedGraphics2D g) {
            AffineTransform t = g.getTransform();
            if (t.getScaleX() > scale) {
                scale = t.getScaleX();
            }
            if (t.getScaleY() > scale) {
                scale = t.getScaleY();
            }
        }
    }

    /**
     * Upper limit in pixels for the longer side of a generated texture.
     */
    private int maxTextureSize = 512;
    private double scaleFactor = 4;

    /**
     * When positive, dispose widens each paint's bounds by this many units on every side before
     * rendering.
     */
    private int padding = 0;

    /**
     * Identity keys mean two distinct but equal paint objects get separate entries and separate
     * textures.
     */
    private Map<Paint, PaintEntry> paintEntries = new IdentityHashMap<Paint, PaintEntry>();

    /**
     * Null turns off conversion completely, as with the no-argument constructor.
     */
    private Set<Class<? extends Paint>> knownPaintClasses;

    private PaintEntry currentEntry;
    /**
     * Alias of currentEntry.bounds, so the draw methods grow the entry's rectangle directly; null
     * while the current paint is not tracked.
     */
    private Rectangle bounds;
    private Paint currentPaint;

    /**
     * Creates a new instance without known paint classes; no paints are converted into texture paints.
     */
    public PaintTransformingBufferedGraphics() {
        // do nothing
    }

    /**
     * Creates a new instance.
     * 
     * @param fontMetricsProvider the {@link FontMetricsProvider}
     * @param knownPaintClasses paint classes that are not to be converted into texture paints
     */
    public PaintTransformingBufferedGraphics( FontMetricsProvider fontMetricsProvider,
                                              Set<Class<? extends Paint>> knownPaintClasses ) {
        super( fontMetricsProvider );
        this.knownPaintClasses = knownPaintClasses;
    }

    /**
     * Set the factor by which custom paints areas are scaled up (depth detail) before being converted into textures.
     * 
     * @param scaleFactor the scale factor, default is 4.
     */
    public void setScaleFactor( double scaleFactor ) {
        this.scaleFactor = scaleFactor;
    }

    /**
     * Set the maximum size (height and width) of created texture images. Larger areas are scaled down.
     * 
     * @param maxTextureSize the max size for height and width of created images
     */
    public void setMaxTextureSize( int maxTextureSize ) {
        this.maxTextureSize = maxTextureSize;
    }

    /**
     * Uses the outline the current stroke would produce, so line width and caps count; for
     * example, a line from (0,0) to (10,0) with a 4-unit-wide stroke adds about y = -2 to 2.
     */
    private void addStrokedBounds( Shape shape ) {
        Stroke stroke = getStroke();
        if (stroke != null && bounds != null) {
            bounds.add( stroke.createStrokedShape( shape ).getBounds() );
        }
    }

    /**
     * {@inheritDoc}<br>
     * This specialized implementation remembers the paint object and the drawing context. On {@link #dispose()} this
     * information is used to replace the dummy color.
     * 
     * @see GraphicsCommand.CommandType#SET_TEXTURE_PAINT
     * @see #setMaxTextureSize(int)
     * @see #setScaleFactor(double)
     */
    @Override
    public void setPaint( Paint paint ) {
        if (paint != null && !(paint instanceof Color) && !(paint instanceof TexturePaint) && knownPaintClasses != null
                && !knownPaintClasses.contains( paint.getClass() )) {
            PaintEntry entry = paintEntries.get( paint );
            if (entry == null) {
                entry = new PaintEntry();
                paintEntries.put( paint, entry );
            }
            // The current command count is the index the next appended command gets; dispose later
            // rewrites the command at that position.
            int nextIndex = getGraphicsProvider().getCommands().size();
            entry.paintIndices.add( nextIndex );
            bounds = entry.bounds;
            currentEntry = entry;
            currentPaint = paint;
            // The placeholder keeps a paint command in the recorded stream until dispose supplies
            // the real replacement.
            super.setPaint( new WhitePaint() );
        } else {
            // Clearing bounds stops the draw methods from adding area to the previous tracked
            // paint.
            bounds = null;
            currentPaint = null;
            super.setPaint( paint );
        }
    }

    @Override
    public Paint getPaint() {
        // Hides the placeholder, so callers get back the paint they set.
        if (bounds == null || currentPaint == null) {
            return super.getPaint();
        }
        return currentPaint;
    }

    @Override
    public void fillRect( int x, int y, int width, int height ) {
        super.fillRect( x, y, width, height );
        // Bounds are collected in user-space coordinates, the same space the TexturePaint anchor
        // uses later.
        if (bounds != null) {
            bounds.add( x, y );
            bounds.add( x + width, y + height );
        }
    }

    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        super.fillRoundRect( x, y, width, height, arcWidth, arcHeight );
        if (bounds != null) {
            bounds.add( x, y );
            bounds.add( x + width, y + height );
        }
    }

    @Override
    public void fillOval( int x, int y, int width, int height ) {
        super.fillOval( x, y, width, height );
        if (bounds != null) {
            bounds.add( x, y );
            bounds.add( x + width, y + height );
        }
    }

    @Override
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        super.fillPolygon( xPoints, yPoints, nPoints );
        if (bounds != null) {
            for (int i = 0; i < nPoints; i++) {
                bounds.add( xPoints[i], yPoints[i] );
            }
        }
    }

    @Override
    public void fillPolygon( Polygon p ) {
        super.fillPolygon( p );
        if (bounds != null) {
            bounds.add( p.getBounds() );
        }
    }

    @Override
    public void fill( Shape s ) {
        super.fill( s );
        if (bounds != null) {
            bounds.add( s.getBounds() );
            // Only this method records the transform scale; the integer fill and draw methods grow
            // the bounds but leave the scale unchanged.
            currentEntry.updateScale( this );
        }
    }

    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        super.fillArc( x, y, width, height, startAngle, arcAngle );
        if (bounds != null) {
            // PIE matches the filled wedge, while drawArc uses OPEN for the stroked curve only.
            bounds.add( new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.PIE ).getBounds() );
        }
    }

    @Override
    public void draw( Shape s ) {
        super.draw( s );
        if (bounds != null) {
            addStrokedBounds( s );
        }
    }

    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        super.drawArc( x, y, width, height, startAngle, arcAngle );
        if (bounds != null) {
            addStrokedBounds( new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.OPEN ) );
        }
    }

    @Override
    public void drawLine( int x1, int y1, int x2, int y2 ) {
        super.drawLine( x1, y1, x2, y2 );
        if (bounds != null) {
            addStrokedBounds( new Line2D.Float( x1, y1, x2, y2 ) );
        }
    }

    @Override
    public void drawGlyphVector( GlyphVector g, float x, float y ) {
        super.drawGlyphVector( g, x, y );
        if (bounds != null) {
            // The visual bounds are relative to the glyph vector origin, so x and y are added.
            Rectangle2D vb = g.getVisualBounds();
            bounds.add( new Rectangle2D.Double( vb.getX() + x, vb.getY() + y, vb.getWidth(), vb.getHeight() ) );
        }
    }

    @Override
    public void drawOval( int x, int y, int width, int height ) {
        super.drawOval( x, y, width, height );
        if (bounds != null) {
            addStrokedBounds( new Ellipse2D.Double( x, y, width, height ) );
        }
    }

    @Override
    public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        super.drawPolygon( xPoints, yPoints, nPoints );
        if (bounds != null) {
            addStrokedBounds( new Polygon( xPoints, yPoints, nPoints ) );
        }
    }

    @Override
    public void drawPolygon( Polygon p ) {
        super.drawPolygon( p );
        if (bounds != null) {
            addStrokedBounds( p );
        }
    }

    @Override
    public void drawRect( int x, int y, int width, int height ) {
        super.drawRect( x, y, width, height );
        if (bounds != null) {
            addStrokedBounds( new Rectangle( x, y, width, height ) );
        }
    }

    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        super.drawRoundRect( x, y, width, height, arcWidth, arcHeight );
        if (bounds != null) {
            // The plain rectangle encloses the rounded one, so its stroked bounds can only be
            // equal or larger.
            addStrokedBounds( new Rectangle( x, y, width, height ) );
        }
    }

    @Override
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints ) {
        super.drawPolyline( xPoints, yPoints, nPoints );
        if (bounds != null) {
            // A Polygon closes the path, and the stroked bounds of the closed shape contain those
            // of the open polyline.
            addStrokedBounds( new Polygon( xPoints, yPoints, nPoints ) );
        }
    }

    @Override
    public void dispose() {
        super.dispose();

        // A 32-bit ARGB model with an alpha mask, requesting pixels that keep the paint's
        // transparency.
        DirectColorModel rgbModel = new DirectColorModel( 32, 0x00ff0000, 0x0000ff00, 0x000000ff, 0xff000000 );
        List<GraphicsCommand> commands = getGraphicsProvider().getCommands();
        for (Map.Entry<Paint, PaintEntry> entry : paintEntries.entrySet()) {
            Paint paint = entry.getKey();
            PaintEntry entryInfo = entry.getValue();

            Paint paintReplacement;
            CommandType commandType;
            Rectangle clip = entryInfo.bounds;
            // Area never grew, for example zero-width fills only: the commands become a plain
            // black color instead of a texture.
            if (clip.isEmpty()) {
                paintReplacement = Color.BLACK;
                commandType = CommandType.SET_COLOR;
            } else {
                if (padding > 0) {
                    clip = new Rectangle( clip.x - padding, clip.y - padding, clip.width + 2 * padding,
                                          clip.height + 2 * padding );
                }
                AffineTransform matrix;

                // the scale of the painted area is used to determine the texture size, so that shapes drawn with a
                // scale, like via Graphics.scale(2, 2), do not get a blurry texture
                double usedScaleFactor = entryInfo.scale * scaleFactor;

                // limit the scale factor to the max texture size
                double size = Math.max( usedScaleFactor * clip.width, usedScaleFactor * clip.height );
                // Example: scale 1 and scaleFactor 4 on a 300x100 clip give size 1200; since 1200
                // > 512, the factor becomes 4 × 512 / 1200 ≈ 1.71, giving a texture of about
                // 512x171.
                if (size > maxTextureSize) {
                    usedScaleFactor = usedScaleFactor * (maxTextureSize / size);
                }
                matrix = AffineTransform.getScaleInstance( usedScaleFactor, usedScaleFactor );
                // Pixel rectangle of the scaled clip, used both as the device bounds for the
                // context and as the area to read.
                Rectangle imgBounds = matrix.createTransformedShape( clip ).getBounds();
                PaintContext paintContext = paint.createContext( rgbModel, imgBounds, clip, matrix, getRenderingHints() );
                Raster data = paintContext.getRaster( imgBounds.x, imgBounds.y, imgBounds.width, imgBounds.height );
                WritableRaster raster = data.createCompatibleWritableRaster();
                // The paint's raster may start at a nonzero origin; offsetting by the negated
                // minimum moves its pixels to (0,0), where the compatible raster and BufferedImage
                // start.
                raster.setDataElements( -data.getMinX(), -data.getMinY(), data );
                BufferedImage image = new BufferedImage( paintContext.getColorModel(), raster, false, null );
                // Anchoring the image to the unscaled clip stretches the high-resolution texture
                // back over the original user-space area.
                paintReplacement = new TexturePaint( image, clip );
                commandType = CommandType.SET_TEXTURE_PAINT;
            }

            // Every command recorded for this paint gets the same type and replacement in
            // parameter 0.
            for (Integer paintIndex : entryInfo.paintIndices) {
                GraphicsCommand command = commands.get( paintIndex );
                command.setType( commandType );
                command.setParam( 0, paintReplacement );
            }
        }
    }

    /**
     * A dummy color that is the replacement for real paint objects.
     */
    private static class WhitePaint implements Paint, Serializable {

        @Override
        public int getTransparency() {
            return 0;
        }

        @Override
        public PaintContext createContext( ColorModel arg0, Rectangle arg1, Rectangle2D arg2, AffineTransform arg3,
                                           RenderingHints arg4 ) {
            // Delegates to white's own context, so the placeholder renders as solid white.
            return Color.WHITE.createContext( arg0, arg1, arg2, arg3, arg4 );
        }
    }

}
