/*
 * Turns Java 2D drawing calls into PDF content-stream operators on a PdfDocument, covering shapes,
 * text, images, gradients, textures and clip regions. Most drawing calls end in drawShape,
 * drawText or encodeImage. Each of these first calls activate so the writer knows which graphics
 * object is writing, then flushes clip commands collected in clipBuffer ahead of its own
 * operators. Paint and stroke go through paintPath and writePaint, which check the writer's paint
 * cache and this object's modified flags so that unchanged state is not written again. Path
 * coordinates are mapped to PDF points with the factor 0.75 from the page origin, with y flipped,
 * while text and image positions use twips, 15 per user unit.
 */
package com.inet.report;

import com.inet.report.layout.FontMetricsBase;
import com.inet.report.util.PdfBuffer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;

/**
 * Graphics2D-Implementierung für die PDF-Ausgabe.
 */
class PdfGraphics extends BaseGraphics2D implements Cloneable {

    /**
     * Identitätstransformation.
     */
    private static final AffineTransform IDENTITY_TRANSFORM = new AffineTransform();

    /**
     * Document, das die Seite ausgibt
     */
    private PdfDocument writer;

    /**
     * Aktueller Ausgabestrom
     */
    private PdfBuffer contentStream;

    /**
     * Puffer für die Clipping-Anweisungen
     */
    private PdfBuffer clipBuffer = new PdfBuffer();

    /**
     * Verschiebung der Ausgabe auf der Seite, weil innerhalb der Graphics Koordinaten ab 0 verwendet werden.
     */
    private float originX, originY;

    /**
     * Guards dispose so that writer.endGraphics runs at most once for the beginGraphics call made
     * in the constructor.
     */
    private boolean disposed = false;
    /** Puffer für die Textausgabe */
    private PdfBuffer textBuffer = new PdfBuffer();

    /** Puffer für die Matrixwerte bei der Textausgabe. */
    private double[] matrixValues = new double[6];

    /**
     * Current clip in transformed coordinates, as returned by applyClipShape; getClip maps it back
     * through the inverse transform, and null means no clip shape is set.
     */
    private Shape clipShape;

    /**
     * Wird gesetzt, wenn ein zyklisches GradientPaint ausgegeben wurde, und vom nächsten drawImage zurückgesetzt.
     */
    private boolean cyclicPaint = false;

    /**
     * Wird bei Ausgabe einer Farbe oder eines Gradienten zurückgesetzt.
     */
    private boolean inPattern = false;

    /**
     * erzeugt ein Graphics2D Objekt für die Pdf Ausgabe.
     *
     * @param writer Pdf-Document
     */
    PdfGraphics( PdfDocument writer ) {
        // beginGraphics here is paired with endGraphics in dispose.
        super();
        this.writer = writer;
        writer.beginGraphics();
        // Page origin used by writePath, writeMatrix and the gradient coordinates: x values are
        // added to it and scaled y values are subtracted from it, because PDF's y axis points
        // upward.
        originX = writer.getOriginX();
        originY = writer.getOriginY();
    }

    /**
     * Schreibt Farbe und Linienstil des aktuellen Zustands in den Stream, soweit nötig.
     *
     * @param out Ausgabe fuer die Operatorenfolge
     * @param operation gewaehlter Operator (fillPath,drawPath etc)
     */
    private void paintPath( PdfBuffer out, int operation ) {
        // Here fillPath means the paint must be written and drawPath means the stroke must be
        // written; both start false and are set from the writer state and this object's modified
        // flags.
        boolean fillPath = false;
        boolean drawPath = false;
        // An invalid writer state forces both paint and stroke to be written again, whatever the
        // cache holds.
        boolean stateInvalid = writer.isStateInvalid();
        if( stateInvalid || isPaintModified() ) {
            fillPath = true;
        }
        // Even an unmodified paint is written when the writer's cache does not hold it for this
        // role (the flag is true for draw operations) and composite, for example after another
        // graphics object has written.
        if( !fillPath && !writer.isPaintCached( getPaint(), operation == FILL_AND_DRAW || operation == DRAW_ONLY, getComposite() ) ) {
            fillPath = true;
        }
        if( stateInvalid || isStrokeModified() ) {
            drawPath = true;
        }
        // For FILL_AND_DRAW the paint is written twice, once with the flag true and once with
        // false, so both the stroking and the non-stroking colour are set.
        if( fillPath || drawPath ) {
            Paint paint = getPaint();
            if( operation == FILL_AND_DRAW || operation == DRAW_ONLY ) {
                if( fillPath ) {
                    writePaint( paint, true, out );
                    clearPaintModified();
                }
                if( drawPath ) {
                    Stroke stroke = getStroke();
                    // Only a BasicStroke is passed to writeStroke; for any other Stroke nothing is
                    // written, but the stroke-modified flag is cleared all the same.
                    if( stroke instanceof BasicStroke ) {
                        writer.writeStroke( (BasicStroke)stroke, out );
                    }
                    clearStrokeModified();
                }
            }
            if( operation == FILL_AND_DRAW || operation == FILL_ONLY ) {
                if( fillPath ) {
                    writePaint( paint, false, out );
                    clearPaintModified();
                }
            }
        }
        // Marks the writer state valid, so later calls rely only on the modified flags and the
        // cache.
        writer.validateState();
    }

    /**
     * Setzt das PaintObjekt im Document Stream (PdfBuffer).
     *
     * @param paint
     * @param isFillGraphics FillGraphics oder Strokegraphics
     * @param out
     */
    private void writePaint( Paint paint, boolean isFillGraphics, PdfBuffer out ) {
        Composite composite = getComposite();
        // Cache verwenden
        if( writer.isPaintCached( paint, isFillGraphics, composite ) ) {
            // On a cache hit nothing is written; the lookup key is the paint, the role flag and
            // the composite.
            return;
        }
        if( paint instanceof Color ) {
            // Colour output is delegated to the writer together with the composite, and inPattern
            // is cleared.
            writer.writeColor( paint, isFillGraphics, out, composite );
            inPattern = false;
        } else if( paint instanceof GradientPaint ) {
            PdfObject obj = createGradientPattern( (GradientPaint)paint ); // Shading erzeugen und zurückgeben
            // With the flag true, the uppercase operators CS and SCN set the stroking colour space
            // and pattern; otherwise the lowercase cs and scn set the non-stroking ones. Extra 0
            // of the pattern object holds the name bytes that are written between them.
            if( isFillGraphics ) {
                out.write( BaseUtils.toBytes( " /Pattern CS " ) );
                out.write( (byte[])obj.getExtra( 0 ) );
                out.write( BaseUtils.toBytes( " SCN\n" ) );
            } else {
                // A cyclic gradient is reported as unsupported and written like a non-cyclic one;
                // cyclicPaint then makes the next drawImage(img, x, y, observer) place its image
                // at 0,0.
                if( ((GradientPaint)paint).isCyclic() ) {
                    cyclicPaint = true;
                    reportUnsupported( "pdf export: cyclic gradient paint" );
                }
                out.write( BaseUtils.toBytes( " /Pattern cs " ) );
                out.write( (byte[])obj.getExtra( 0 ) );
                out.write( BaseUtils.toBytes( " scn\n" ) );
            }
            // Im Cache vermerken
            writer.cachePaint( paint, isFillGraphics );
            inPattern = false;
        } else if( paint instanceof TexturePaint ) {
            PdfObject obj = createTexturePattern( (TexturePaint)paint );
            // A texture is written with cs and scn in every case, and with CS and SCN as well when
            // the flag is true; inPattern is left untouched in this branch.
            if( isFillGraphics ) {
                out.write( BaseUtils.toBytes( " /Pattern CS " ) );
                out.write( (byte[])obj.getExtra( 0 ) );
                out.write( BaseUtils.toBytes( " SCN\n" ) );
            }
            out.write( BaseUtils.toBytes( " /Pattern cs " ) );
            out.write( (byte[])obj.getExtra( 0 ) );
            out.write( BaseUtils.toBytes( " scn\n" ) );
            // Im Cache vermerken
            writer.cachePaint( paint, isFillGraphics );
        }
    }

    /**
     * Zeichnet Shape Objekt
     */
    @Override
    public void draw( Shape s ) {
        // Draws the outline only, but drawShape may still turn it into a fill when the transform
        // scales.
        drawShape( s, DRAW_ONLY );
    }

    /**
     * Fuellt das Shape Objekt
     */
    @Override
    public void fill( Shape s ) {
        drawShape( s, FILL_ONLY );
    }

    /**
     * Zeichnet und/oder füllt eine ShapeFigur
     *
     * @param s Figur
     * @param op Operation, mögliche Werte: {@link #DRAW_ONLY}, {@link #FILL_AND_DRAW}, {@link #FILL_ONLY}
     */
    private void drawShape( Shape s, int op ) {
        // Becomes the writer's active graphics first, which re-applies this object's clip if
        // another graphics object was active.
        activate();

        Paint paint = getPaint();
        // When the writer reports the paint as not visible, nothing is written, and pending clip
        // commands stay in clipBuffer for a later call.
        if( !writer.isVisible( paint ) ) {
            return;
        }

        Shape strokedShape = null;
        // clipBuffer is handed to getStream and then emptied, so clip commands collected by
        // setClip or clip reach the stream once, ahead of this path.
        contentStream = writer.getStream( 3, clipBuffer );
        clipBuffer.setLength( 0 );

        AffineTransform transform = getTransform();

        // Bei skalierender Transformation wird die Linie über den Stroke in eine Fläche umgewandelt
        if( ((op == DRAW_ONLY) || (op == FILL_AND_DRAW) ) && (Math.abs( transform.getDeterminant() - 1d ) > 1e-6) ) {
            Stroke stroke = getStroke();
            if( stroke != null ) {
                strokedShape = stroke.createStrokedShape( s );
                // For DRAW_ONLY the stroke outline replaces the shape and is filled; for
                // FILL_AND_DRAW the original shape is filled and the outline is kept for a second
                // fill below.
                if( op == DRAW_ONLY ) {
                    s = strokedShape;
                    strokedShape = null;
                    op = FILL_ONLY;
                }
            }
        }
        // Paint and stroke settings are written before the path, because PDF allows only path
        // operators between the start of a path and its painting operator.
        paintPath( contentStream, op );
        // Das Shape wird mit Hilfe der Transformationsmatrix als Zeichenbefehl in den Stream geschrieben.
        Shape newShape = transform.createTransformedShape( s );

        PdfBuffer out = contentStream;
        writePath( newShape, out );
        if( op == FILL_AND_DRAW || op == FILL_ONLY ) {
            fillOperator( out );
        }
        if( op == FILL_AND_DRAW || op == DRAW_ONLY ) {
            // The recursive call fills the stroke outline as a separate path, with its own
            // activate, paint and clip steps, and applies the same transform to the outline.
            if( strokedShape != null ) {
                drawShape( strokedShape, FILL_ONLY );
            } else {
                strokeOperator( out );
            }
        }
        // Any op other than the three constants writes the path without a painting operator and is
        // only reported through BaseUtils.error.
        if( !(op == FILL_AND_DRAW || op == DRAW_ONLY || op == FILL_ONLY) ) {
            BaseUtils.error( "PDF GRAPHICS : unknown operation " + op );
        }
    }

    /**
     * Internal Flag für "Fuellen und Zeichnen" (Umrisszeichnen mit Flächenfarbe)
     */
    private static final int FILL_AND_DRAW = 2;

    /**
     * Internal Flag für nur "Flaeche fuellen"
     */
    private static final int FILL_ONLY = 0;

    /**
     * Internal Flag für bloß "Linienzeichnen"
     */
    private static final int DRAW_ONLY = 1;

    /**
     * Drawing a text defined by a GlyphVector
     *
     * @param glyphvector text
     * @param x x-pos
     * @param y y-pos
     */
    @Override
    public void drawGlyphVector( GlyphVector glyphvector, float x, float y ) {
        // Glyphs are filled as vector outlines at (x, y) instead of being written as PDF text, so
        // they use the current paint and transform like any other shape.
        Shape outline = glyphvector.getOutline( x, y );
        fill( outline );
    }

    /**
     * Text ausgeben.
     *
     * @param str kein null Parameter!
     * @param x X-Koordinate
     * @param y Y-Koordinate
     */
    @Override
    public void drawString( String str, float x, float y ) {
        // die gesetzte Uebersetzung beruecksichtigen
        int twipsX = writer.getTranslateX();
        // User coordinates become twips at 15 per unit plus the writer's translation; rounding
        // maps 10.4 to 156 and 10.5 to 158, whereas truncating 157.5 would give 157.
        int twipsY = writer.getTranslateY();
        // Koordinaten per 'round' und nicht truncate abbilden !
        drawText( str, twipsX + Math.round( x * 15 ), twipsY + Math.round( y * 15 ) );
    }

    /**
     * Text ausgeben.
     *
     * @param str kein null Parameter!
     * @param x X-Koordinate
     * @param y Y-Koordinate
     */
    @Override
    public void drawString( String str, int x, int y ) {
        // die gesetzte Uebersetzung beruecksichtigen
        int twipsX = writer.getTranslateX() + x * 15;
        // Integer positions scale exactly; for example, x = 7 becomes 105 twips plus the
        // translation.
        int twipsY = writer.getTranslateY() + y * 15;
        drawText( str, twipsX, twipsY );
    }

    /**
     * Gibt den Text an der Position (in Twips) aus.
     *
     * @param txt
     * @param dx
     * @param dy
     * @return Breite des Textes
     */
    private int drawText( String txt, int dx, int dy ) {
        activate();

        // textBuffer is reused by every call and emptied before getTextStream receives it.
        textBuffer.setLength( 0 );
        // Clip commands gathered since the last drawing are flushed through a normal stream first
        // and the buffer is emptied, so they come before the text.
        if( clipBuffer.length() > 0 ) {
            contentStream = writer.getStream( 3, clipBuffer );
            clipBuffer.setLength( 0 );
        }
        contentStream = writer.getTextStream( 1, textBuffer, false );
        // FILL_AND_DRAW makes paintPath set the current paint for both stroking and non-stroking
        // operators before the text is written.
        paintPath( contentStream, FILL_AND_DRAW );
        FontLayout fl = null;
        Font font = getFont();
        // Without a font, plain Times New Roman at size 16 is used; the font size is multiplied by
        // 15, like coordinates, before it goes to the metrics and writeText.
        if( font == null ) {
            font = new Font( "Times New Roman", Font.PLAIN, 16 );
        }
        String fontName = font.getName();
        FontMetricsBase metrics = writer.getFont( fontName, font.getStyle(), txt, fl ).getMetrics( font.getSize() * 15, fontName );
        AffineTransform transform = null;
        // The current transform is written to the stream through writeMatrix, converted to PDF
        // points, and is also passed to writeText.
        transform = getTransform();
        transform.getMatrix( matrixValues );
        writeMatrix( contentStream, matrixValues );

        // The width is measured with the same metrics used for output and returned, so the
        // attributed drawString can place the next run directly after this one.
        int textWidth = metrics.measureString( txt );
        writer.writeText( txt, dx, dy, contentStream, 0, font.getSize() * 15, 0, false, 0, textWidth, false, transform, 4, metrics );

        return textWidth;
    }

    /**
     * einen Attrbut String ausgeben
     */
    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y ) {
        // Characters are collected in str until the next run starts, and each finished run is
        // drawn after the previous one; with runs "ab" and "cd", "ab" is drawn at the start x and
        // "cd" at the start x plus the width of "ab".
        StringBuffer str = new StringBuffer( iterator.getEndIndex() );
        int xT = writer.getTranslateX() + Math.round( x * 15 );
        int yT = writer.getTranslateY() + Math.round( y * 15 );
        int lastTextLength = 0;
        for( char c = iterator.first(); c != CharacterIterator.DONE; c = iterator.next() ) {
            // A run start flushes the text collected so far; at the first character str is still
            // empty, so nothing is drawn yet.
            if( iterator.getIndex() == iterator.getRunStart() ) {
                if( str.length() > 0 ) {
                    // xT collects the widths of all earlier runs; the width of the previous run is
                    // added just before the run that follows it is drawn.
                    xT += lastTextLength;
                    lastTextLength = drawText( str.toString(), xT, yT );
                    str.setLength( 0 );
                }
                startRun( iterator );
            }
            str.append( c );
        }
        // The last run is drawn after the loop, offset by the width of the run before it; for an
        // empty iterator this draws an empty string at the start position.
        drawText( str.toString(), xT + lastTextLength, yT );
    }

    /**
     * Called at each run start with the iterator positioned there; its body is empty, so run
     * attributes such as font or colour do not change the output.
     */
    private void startRun( AttributedCharacterIterator iterator ) {
    }

    /**
     * einen Attrbut String ausgeben
     */
    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y ) {
        // The int position is widened to float and goes through the same twip conversion.
        drawString( iterator, x, (float)y );
    }

    /**
     * Zeichnet ein gerendertes Image mit übergebener Affine Transformation. <br>
     * Bisher wird dies nicht untersützt. Ausgegeben wird nichts.
     */
    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform xform ) {
    }

    /**
     * Zeichnet ein renderbares Image mit übergebener Affine Transformation. Bisher
     * wird dies nicht untersützt. Ausgegeben wird nichts.
     */
    @Override
    public void drawRenderableImage( RenderableImage img, AffineTransform xform ) {
    }

    /**
     * Zeichnet das mit dem Operator gefilterte Bild.
     */
    @Override
    public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y ) {
        // The filter writes into a new destination image created for the source's colour model,
        // and the result is drawn at (x, y); with a null op the source is drawn unchanged.
        if( op != null ) {
            BufferedImage newImage = op.createCompatibleDestImage( img, img.getColorModel() );
            newImage = op.filter( img, newImage );
            drawImage( newImage, x, y, null );
        } else {
            drawImage( img, x, y, null );
        }
    }

    /**
     * Bitmapobjekt ausgeben. <br>
     * Die Ausrichtung ergibt sich aus dem gesetzten Transform innerhalb des Graphics2D und dem übergebenen Transform.
     */
    @Override
    public boolean drawImage( Image img, AffineTransform xform, ImageObserver obs ) {
        // Passing -1 for the source and display sizes makes encodeImage use the grabbed image size
        // at 15 twips per pixel; xform is concatenated after the current graphics transform.
        encodeImage( img, 0, 0, -1, -1, null, 0, 0, -1, -1, true, xform );

        return false;
    }

    @Override
    public void dispose() {
        // After the first call the flag stays set, so later calls do nothing and endGraphics runs
        // only once.
        if( !disposed ) {
            writer.endGraphics();
            disposed = true;
        }
    }

    /**
     * This and the other int primitives below build the matching java.awt.geom shape and pass it
     * to draw or fill, so they share drawShape's stroke conversion, paint cache and clip handling.
     */
    @Override
    @SuppressWarnings("javadoc")
    public void drawLine( int x1, int y1, int x2, int y2 ) {
        draw( new Line2D.Float( x1, y1, x2, y2 ) );
    }

    @Override
    @SuppressWarnings("javadoc")
    public void drawOval( int x, int y, int width, int height ) {
        draw( new Ellipse2D.Float( x, y, width, height ) );
    }

    @Override
    @SuppressWarnings("javadoc")
    public void fillOval( int x, int y, int width, int height ) {
        fill( new Ellipse2D.Float( x, y, width, height ) );
    }

    @Override
    @SuppressWarnings("javadoc")
    public void fillRect( int x, int y, int width, int height ) {
        fill( new Rectangle2D.Float( x, y, width, height ) );
    }

    @Override
    @SuppressWarnings("javadoc")
    public void copyArea( int x, int y, int width, int height, int dx, int dy ) {
    }

    @Override
    @SuppressWarnings("javadoc")
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        // OPEN leaves the arc as a curve without chord or radii, whereas fillArc uses PIE so that
        // the filled area reaches the centre.
        draw( new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.OPEN ) );
    }

    @Override
    @SuppressWarnings("javadoc")
    public void drawRect( int x, int y, int width, int height ) {
        draw( new Rectangle2D.Float( x, y, width, height ) );
    }

    @Override
    @SuppressWarnings("javadoc")
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        draw( new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight ) );
    }

    @Override
    @SuppressWarnings("javadoc")
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        fill( new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.PIE ) );
    }

    @Override
    @SuppressWarnings("javadoc")
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        fill( new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight ) );
    }

    @Override
    @SuppressWarnings("javadoc")
    public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        // Polygon closes the outline, so drawPolygon strokes back to the first point, unlike
        // drawPolyline.
        draw( createPolygon( xPoints, yPoints, nPoints ) );
    }

    @Override
    @SuppressWarnings("javadoc")
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints ) {
        // Fewer than two points give no segment, so nothing is drawn; with exactly two points the
        // path is a single line.
        if( nPoints < 2 ) {
            return;
        }
        GeneralPath path = new GeneralPath();
        path.moveTo( xPoints[0], yPoints[0] );
        for( int i = 1; i < nPoints; i++ ) {
            path.lineTo( xPoints[i], yPoints[i] );
        }
        path.clone();
        draw( path );
    }

    /**
     * Uses the first nPoints entries of both arrays, so each array must hold at least that many
     * values.
     */
    private static Polygon createPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        Polygon path = new Polygon();
        for( int i = 0; i < nPoints; i++ ) {
            path.addPoint( xPoints[i], yPoints[i] );
        }
        return path;
    }

    @Override
    @SuppressWarnings("javadoc")
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        fill( createPolygon( xPoints, yPoints, nPoints ) );
    }

    @Override
    public Graphics create() {
        try {
            // Object.clone copies fields shallowly, so the copy shares the writer and takes over
            // clipShape, origin and flags; clipBuffer and textBuffer are replaced so that pending
            // clip commands and text of the two objects stay apart.
            PdfGraphics clone = (PdfGraphics)clone();
            clone.clipBuffer = new PdfBuffer();
            clone.textBuffer = new PdfBuffer();
            return clone;
        } catch( Exception e ) {
            // eigentlich dürfte diese Exception nie auftreten, da dieses Objekt Cloneable ist
            throw new RuntimeException( e.toString() );
        }
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer ) {
        // Forwards with a null background colour, so transparency is kept through a soft mask
        // rather than blended into a colour.
        return drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer ) {
        return drawImage( img, x, y, width, height, (Color)null, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, ImageObserver observer ) {
        // Pixels become twips at 15 each; a 40x20 image at (2, 3) covers 600x300 twips at (30,
        // 45).
        int imageX = 15 * x;
        int imageY = 15 * y;
        int imageWidth = img.getWidth( ImageUtils.OBSERVER ) * 15;
        int imageHeight = img.getHeight( ImageUtils.OBSERVER ) * 15;

        // Directly after a cyclic GradientPaint was written, the position is replaced by 0,0; only
        // this method resets the flag, in the line below.
        if( cyclicPaint ) { //wenn drawImage direkt nach Ausgabe eines zyklischen Gradient Paint ausgefuehrt wird.
            imageX = 0;
            imageY = 0;
        }

        encodeImageArea( img, 0, 0, imageX, imageY, imageWidth, imageHeight, null, true );

        cyclicPaint = false;

        return false;
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color color, ImageObserver observer ) {
        // The source rectangle is given as origin plus size in pixels and the destination in
        // twips; dx1 10 and dx2 60 give a display width of 750 twips whatever the source width, so
        // the image is scaled to fit.
        encodeImageScaled( img, sx1, sy1, sx2 - sx1, sy2 - sy1, color, 15 * dx1, 15 * dy1, 15 * (dx2 - dx1), 15 * (dy2 - dy1), true );
        return false;
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, Color color, ImageObserver observer ) {
        // Width and height set the display size only; encodeImageArea passes -1 source sizes, so
        // the whole image is grabbed.
        encodeImageArea( img, 0, 0, 15 * x, 15 * y, 15 * width, 15 * height, color, true );
        return false;
    }

    @Override
    public boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer ) {
        // Draws at natural size by passing the image's own width and height as the display size,
        // blended onto bgcolor when one is given.
        return drawImage( img, x, y, img.getWidth( ImageUtils.OBSERVER ), img.getHeight( ImageUtils.OBSERVER ), bgcolor, observer );
    }

    @Override
    public void setClip( Shape clip ) {
        // The superclass is updated first; the clip is then normalised and written into
        // clipBuffer, where the next drawing call picks it up.
        super.setClip( clip );

        // An empty Area or a Rectangle with a negative size counts as an empty clip. A zero-size
        // rectangle is written as the path then, so later drawing is not visible.
        if( clip instanceof java.awt.geom.Area ) {
            java.awt.geom.Area area = (java.awt.geom.Area)clip;
            if( area.isEmpty() ) {
                clip = new Rectangle();
            }
        } else if( clip instanceof Rectangle && (((Rectangle)clip).width < 0 || ((Rectangle)clip).height < 0 ) ) {
            clip = new Rectangle();
        }

        // Replaces the clip instead of intersecting it: with set true, applyClipShape resets the
        // writer's clip first, and a null clip only resets and leaves clipShape null.
        clipShape = applyClipShape( clip, clipBuffer, true );
    }

    @Override
    public void clip( Shape clip ) {
        super.clip( clip );
        // activate runs before the new clip is written, so if the active graphics changes, the
        // previous clip is re-applied before the intersection is added on top of it.
        activate();
        clipShape = applyClipShape( clip, clipBuffer, false );
    }

    /**
     * Gibt den Bereich des aktuellen Clippings zurück
     *
     * @return ein (konstruiertes) {@link Shape}. null, wenn keine Operation gesetzt wurde
     */
    @Override
    public Shape getClip() {
        Shape shape = null;
        if( clipShape != null ) {
            AffineTransform transform = getTransform();
            // clipShape is stored in transformed coordinates and is mapped back with the inverse
            // transform; with a scale of 2, a stored rectangle 0,0,200,100 is returned as
            // 0,0,100,50.
            if( !transform.isIdentity() ) {
                try {
                    shape = transform.createInverse().createTransformedShape( clipShape );
                } catch( Throwable thr ) {
                    // A transform that cannot be inverted has its stack trace printed and returns
                    // null, as if no clip were set.
                    BaseUtils.printStackTrace( thr );
                }
            } else {
                shape = clipShape;
            }
        }
        return shape;
    }

    /**
     * Wendet ein Clippingshape an oder konstruiert eine Intersection aus dem bestehenden und dem neuen Clipping.
     *
     * @param clip Kann null sein (nur wenn set true ist). Bei null wird kein neues Shape definiert.
     * @param out Ausgabepuffer für den Befehl.
     * @param set Wenn {@code true}, wird das neue Clipping gesetzt, wird false, wird ein Schnitt aus dem bestehenden
     *        und dem neuen Clipping gelegt.
     *
     * @return das neu erzeugte Clipping Shape
     */
    private Shape applyClipShape( Shape clip, PdfBuffer out, boolean set ) {
        Shape origClipShape = null;
        if( set ) {
            // The new clip is transformed once, then written after the reset, so it replaces the
            // old PDF clip instead of narrowing it.
            if( clip != null ) {
                origClipShape = (getTransform()).createTransformedShape( clip );
            }
            // When resetClip reports true, paint and stroke are marked modified, so paintPath
            // writes them again before the next drawing.
            if( writer.resetClip( out ) ) {
                markPaintModified();
                markStrokeModified();
            }
            if( origClipShape != null ) {
                writePath( origClipShape, out );
                clipOperator( out );
            }
        } else {
            // getClip returns the current clip in user coordinates; it is intersected with the new
            // user-space clip and the result is transformed as a whole; with no current clip the
            // new one is used alone.
            Shape curClip = getClip();
            if( curClip == null ) {
                curClip = clip;
            } else {
                curClip = intersectShapes( curClip, clip );
            }
            origClipShape = (getTransform()).createTransformedShape( curClip );

            // No reset is written here; in PDF, W intersects the new path with the existing clip,
            // so the clip can only become smaller.
            if( origClipShape != null ) {
                writePath( origClipShape, out );
                clipOperator( out );
            }
        }
        // Returns the transformed shape, which setClip and clip store in clipShape.
        return origClipShape;
    }

    /**
     * Schreibt die Koordinaten des übergebenen Shapes in den Stream.
     */
    private void writePath( Shape shape, PdfBuffer out ) {
        // With a null transform the iterator returns the shape's own coordinates; the caller has
        // already transformed them, so each point only gets the page mapping originX + 0.75x and
        // originY - 0.75y.
        PathIterator pathIter = shape.getPathIterator( null );
        float[] vals = new float[6];

        // lastX and lastY hold the current point for the quadratic conversion; -1 is only a
        // starting value, because a path begins with a move.
        float xOff = originX, yOff = originY, x, y, lastX = -1, lastY = -1;

        while( !pathIter.isDone() ) {
            int type = pathIter.currentSegment( vals );
            switch( type ) {
                case PathIterator.SEG_MOVETO:
                    moveTo( xOff + vals[0] * 0.75f, yOff - vals[1] * 0.75f, out );
                    lastX = vals[0];
                    lastY = vals[1];
                    break;
                case PathIterator.SEG_LINETO:
                    lineTo( xOff + vals[0] * 0.75f, yOff - vals[1] * 0.75f, out );
                    lastX = vals[0];
                    lastY = vals[1];
                    break;
                case PathIterator.SEG_QUADTO: {
                    // PDF kennt keine quadratischen Bezier-Segmente, daher wird es in ein kubisches Segment
                    // konvertiert. Mit Startpunkt p1, Kontrollpunkt c und Endpunkt p4 gilt:
                    // neuer Punkt 1 = 1/3 (p1 + 2*c)
                    // neuer Punkt 2 = 1/3 (p4 + 2*c)
                    x = (lastX + 2 * vals[0]) / 3;
                    y = (lastY + 2 * vals[1]) / 3;
                    // Example: from (0,0) with control point (3,6) to (6,0), the cubic control
                    // points are (2,4) and (4,4), which are then mapped like any other point.
                    curveTo(
                        xOff + x * 0.75f, yOff - y * 0.75f,
                        xOff + (vals[2] + 2 * vals[0]) / 3 * 0.75f, yOff - (vals[3] + 2 * vals[1]) / 3 * 0.75f,
                        xOff + vals[2] * 0.75f, yOff - vals[3] * 0.75f, out );
                    lastX = vals[2];
                    lastY = vals[3];
                    break;
                }
                case PathIterator.SEG_CUBICTO:
                    curveTo(
                        xOff + vals[0] * 0.75f, yOff - vals[1] * 0.75f,
                        xOff + vals[2] * 0.75f, yOff - vals[3] * 0.75f,
                        xOff + vals[4] * 0.75f, yOff - vals[5] * 0.75f, out );
                    lastX = vals[4];
                    lastY = vals[5];
                    break;
                case PathIterator.SEG_CLOSE:
                    closePath( out );
                    break;
            }
            pathIter.next();
        }
    }

    /**
     * Setzt ClippingPath über den Operator W ein.<br>
     *
     * @param out Ausgabe fuer die Operatorenfolge:
     */
    private void clipOperator( PdfBuffer out ) {
        // W makes the current path the clipping path under the nonzero winding rule, and n ends
        // the path without painting it, so the clip outline is neither filled nor stroked.
        out.write( BaseUtils.toBytes( " W n " ) );
    }

    /**
     * Erzeugt den MoveTo-Befehl
     */
    private void moveTo( float x, float y, PdfBuffer out ) {
        out.writeFloat( x );
        out.write( ' ' );
        out.writeFloat( y );
        out.write( PdfConstants.moveTo );
    }

    /**
     * Erzeugt den LineTo-Befehl
     */
    private void lineTo( float x, float y, PdfBuffer out ) {
        out.writeFloat( x );
        out.write( ' ' );
        out.writeFloat( y );
        out.write( PdfConstants.lineTo );
    }

    private void curveTo( float x1, float y1, float x2, float y2, float x3, float y3, PdfBuffer out ) {
        // Writes the three point pairs separated by spaces, then the curve operator, in the order
        // PDF expects for a cubic Bezier segment: two control points, then the end point.
        out.writeFloat( x1 );
        out.write( ' ' );
        out.writeFloat( y1 );
        out.write( ' ' );

        out.writeFloat( x2 );
        out.write( ' ' );
        out.writeFloat( y2 );
        out.write( ' ' );

        out.writeFloat( x3 );
        out.write( ' ' );
        out.writeFloat( y3 );
        out.write( PdfConstants.curveTo );
    }

    /**
     * Erzeugt den ClosePath-Befehl
     */
    private void closePath( PdfBuffer out ) {
        out.write( PdfConstants.closePath );
    }

    /**
     * Schreibt den Füll-Operator einer Graphic Ausgabe.
     */
    private void fillOperator( PdfBuffer out ) {
        out.write( PdfConstants.fill );
    }

    /**
     * Schreibt den Stroke-Operator einer Graphic Ausgabe.
     */
    private void strokeOperator( PdfBuffer out ) {
        out.write( PdfConstants.stroke );
    }

    /**
     * liefert den gepackten Integer einer Farbe
     */
    static int packRgb( Color c ) {
        // Red goes into the low byte, then green, then blue; Color(255, 0, 0) gives 0x0000FF and
        // Color(0, 0, 255) gives 0xFF0000.
        return c.getBlue() << 16 | c.getGreen() << 8 | c.getRed();
    }

    /**
     * Hilfsroutine zum Schreiben der Matrix, umgerechnet in PDF-Koordinaten (verschoben um den Ursprung, Faktor 0.75).
     */
    private void writeMatrix( PdfBuffer out, double[] matrixVals ) {
        // toPdfMatrix combines the page origin and the factor 0.75 with the Java 2D matrix, so the
        // written matrix maps user units directly to page points.
        matrixVals = writer.toPdfMatrix( matrixVals, originX, originY, 0.75 );
        PdfDocument.writeMatrix( out, matrixVals, true );
    }

    /**
     * Transform changes are not written when they happen; drawShape, drawText and encodeImage read
     * the transform each time they draw instead.
     */
    @Override
    protected void transformChanged( AffineTransform newTransform ) {
    }

    @Override
    protected void transformRestored( AffineTransform newTransform ) {
    }

    /**
     *
     * @param img
     * @param sx1 source.x1
     * @param sy1 source.y1
     * @param dx1 destination.x1
     * @param dy1 destination.y1
     * @param dispWidth
     * @param dispHeight
     * @param bgcolor
     * @param setClip
     *
     * @return Ergebnis der Bildausgabe oder null bei Fehlern
     */
    private byte[] encodeImageArea( Image img, int sx1, int sy1, int dx1, int dy1, int dispWidth, int dispHeight, Color bgcolor, boolean setClip ) {
        // The -1 source sizes make encodeImage grab the whole image and use its pixel size.
        return encodeImageScaled( img, sx1, sy1, -1, -1, bgcolor, dx1, dy1, dispWidth, dispHeight, setClip );
    }

    private byte[] encodeImageScaled( Image img, int sx1, int sy1, int sourceWidth, int sourceHeight, Color bgcolor, int dx1, int dy1, int dispWidth, int dispHeight, boolean setClip ) {
        // No extra transform is passed, so only the current graphics transform applies.
        return encodeImage( img, sx1, sy1, sourceWidth, sourceHeight, bgcolor, dx1, dy1, dispWidth, dispHeight, setClip, null );
    }

    private byte[] encodeImage( Image img, int sx1, int sy1, int sourceWidth, int sourceHeight, Color bgcolor, int dx1, int dy1, int dispWidth, int dispHeight, boolean setClip,
        AffineTransform xformMatrix ) {
        // Activation comes before grabbing, so a change of active graphics can put this object's
        // clip into clipBuffer, which writeImage receives below.
        activate();
        // With forceRGB true, PixelGrabber delivers pixels in the default ARGB int layout, which
        // the code below splits into alpha, red, green and blue.
        PixelGrabber pg = new PixelGrabber( img, sx1, sy1, sourceWidth, sourceHeight, true );
        try {
            // An interrupt, or a fetch that aborted or failed, returns null with a warning and
            // writes no image.
            pg.grabPixels();
        } catch( InterruptedException e ) {
            BaseUtils.warning( "interrupted waiting for pixels!" );
            return null;
        }
        if( (pg.getStatus() & ImageObserver.ABORT) != 0 ) {
            BaseUtils.warning( "image fetch aborted or errored" );
            return null;
        }
        // Negative source sizes are replaced by the size the grabber reports; negative display
        // sizes become 15 twips per source pixel, so 80 pixels give 1200.
        if( sourceWidth < 0 || sourceHeight < 0 ) {
            sourceWidth = pg.getWidth();
            sourceHeight = pg.getHeight();
        }
        if( dispWidth < 0 ) {
            dispWidth = sourceWidth * 15;
        }
        if( dispHeight < 0 ) {
            dispHeight = sourceHeight * 15;
        }
        int[] pixels = (int[])pg.getPixels();
        // The pixel count must match the source area exactly, because rgbs below is sized from it
        // at three bytes per pixel.
        if( pixels.length != sourceWidth * sourceHeight ) {
            BaseUtils.warning( "invalid image size " + pixels.length );
            return null;
        }
        ColorModel colorModel = pg.getColorModel();
        byte[] rgbs = new byte[sourceWidth * sourceHeight * 3];
        byte[] smask = null;
        ColorModel indexedColorModel = null;
        int smaskLtt = 0;
        // With a background colour, transparency is blended into the RGB bytes and no mask is
        // made; otherwise createSoftMask fills rgbs and may return a separate mask, which also
        // marks the document as using transparency.
        if( bgcolor != null ) {
            convertPixels( bgcolor, pixels, rgbs );
        } else {
            smask = PdfDocument.createSoftMask( sourceWidth, sourceHeight, pixels, colorModel, rgbs );
            if( smask != null ) {
                writer.setTransparency( true );
            }
        }
        int imageLength = pixels.length * 3; // unkomprimierte Größe
        double[] matrixVals = new double[6];
        // oben links
        int pdfX1 = dx1 + writer.getTranslateX();
        // Placement is in twips: the lower left y is the paper height minus the top offset and the
        // display height, since PDF measures y from the bottom; for paper height 16000,
        // translation 0, dy1 1500 and height 3000 this gives 11500. Sub-documents use the main
        // document's paper height.
        int pdfY1 = (writer.subLevel == 0 ? writer.pageLayout.getPaperHeight() : writer.getMainDocument().pageLayout.getPaperHeight()) - (writer.getTranslateY() + dy1 + dispHeight);

        // Anordnung der Matrixwerte :
        matrixVals[0] = dispWidth / 20.0;
        matrixVals[1] = 0;
        matrixVals[2] = 0;
        matrixVals[3] = dispHeight / 20.0;
        matrixVals[4] = pdfX1 / 20.0;
        matrixVals[5] = pdfY1 / 20.0;

        // The graphics transform, with any drawImage transform concatenated after it, is converted
        // separately and passed to writeImage as pdfMatrix alongside the placement matrix.
        AffineTransform xform = getTransform();
        if( xformMatrix != null ) {
            xform.concatenate( xformMatrix );
        } //Transform aus der drawImage() Methode
        double[] matrix = new double[6];
        xform.getMatrix( matrix ); // Matrix für die Transformation ermitteln
        double[] pdfMatrix = writer.toPdfMatrix( matrix, originX, originY, 0.75 ); // als PDF Matrix umrechnen

        byte[] result = writer.writeImage( sourceWidth, sourceHeight, matrixVals, pdfMatrix, indexedColorModel, smaskLtt, rgbs, imageLength, smask, clipBuffer, setClip );
        // The clip commands have been handed to writeImage, so the buffer is emptied to stop them
        // from being written a second time.
        if( clipBuffer != null ) {
            clipBuffer.setLength( 0 );
        }
        return result;
    }

    /**
     * Wandelt die Pixel in rgb-Werte um und verrechnet dabei die Transparenz mit der Hintergrundfarbe.
     *
     * @param pixels Pixelarray
     * @param rgbs Ergebnis
     */
    private static void convertPixels( Color bgcolor, int[] pixels, byte[] rgbs ) {
        // Each pixel becomes three bytes R, G, B: alpha below 20 takes the background colour,
        // alpha of 250 and above keeps the pixel colour, and values in between are mixed by alpha.
        int bgcolorRGB = bgcolor.getRed();
        int bgcolorGRN = bgcolor.getGreen();
        int bgcolorBLU = bgcolor.getBlue();
        int iR = 0;
        for( int i = 0; i < pixels.length; i++ ) {
            int alpha = (pixels[i] >> 24) & 0xff;
            if( alpha < 20 ) {
                rgbs[iR++] = (byte)bgcolorRGB;
                rgbs[iR++] = (byte)bgcolorGRN;
                rgbs[iR++] = (byte)bgcolorBLU;
            } else {
                int r = (pixels[i] >> 16) & 0xff;
                int g = (pixels[i] >> 8) & 0xff;
                int b = pixels[i] & 0xff;
                if( alpha < 250 ) { // more or less transparent
                    rgbs[iR++] = blendChannel( bgcolorRGB, r, alpha );
                    rgbs[iR++] = blendChannel( bgcolorGRN, g, alpha );
                    rgbs[iR++] = blendChannel( bgcolorBLU, b, alpha );
                } else {
                    rgbs[iR++] = (byte)r;
                    rgbs[iR++] = (byte)g;
                    rgbs[iR++] = (byte)b;
                }
            }
        }
    }

    private static byte blendChannel( int bgChannel, int fgChannel, int alpha ) {
        // Linear mix weighted by alpha out of 255; background 255, foreground 0 and alpha 128 give
        // 255 * 127 / 255 = 127. Values above 127 become negative bytes that still carry the right
        // bits.
        return (byte)((bgChannel * (255 - alpha) + fgChannel * alpha) / 255);
    }

    /**
     * Liefert die Schnittmenge der beiden geometrischen Objekte.
     *
     * @param newClip
     * @param oldClip
     *
     * @return Ueberschneidung der beiden Objekte
     */
    static Shape intersectShapes( Shape newClip, Shape oldClip ) {
        // Area handles any outline, curves included; the result is an Area even when both inputs
        // are rectangles, and the order of the arguments does not change it.
        java.awt.geom.Area newArea = new java.awt.geom.Area( newClip );
        newArea.intersect( new java.awt.geom.Area( oldClip ) );
        return newArea;
    }

    @Override
    public void applyClip( Shape clip ) {
        // Unlike setClip and clip, the path is written at once into a writer buffer and passed to
        // writeBuffer, without transforming the shape, using clipBuffer or updating clipShape.
        super.applyClip( clip );
        PdfBuffer out = writer.getBuffer( 7 );
        writePath( clip, out );
        clipOperator( out );
        writer.writeBuffer( out );
    }

    /**
     * Setzt die Zeichenfarbe
     */
    @Override
    public void setColor( Color c ) {
        super.setColor( c );
    }

    /**
     * Erzeugt ein Pattern Objekt und gibt es als PdfObject zurück.
     *
     * @param pattern
     * @return neuen PdfMusterObjekt.
     */
    private PdfObject createGradientPattern( GradientPaint pattern ) {
        //ShadingType 2 = Axial shading
        Point2D point1 = pattern.getPoint1();
        Point2D point2 = pattern.getPoint2();

        AffineTransform xform = getTransform();
        // Both gradient points are moved into transformed coordinates in place before the lookup,
        // so the same paint under a different transform leads to a different pattern.
        xform.transform( point1, point1 );
        xform.transform( point2, point2 );

        PdfObject pdfPattern = null;
        // findPattern returns a pattern already made for this paint and these transformed points,
        // so repeated fills with one gradient share one PDF object.
        if( (pdfPattern = writer.findPattern( pattern, point1, point2 )) != null ) {
            return pdfPattern;
        }
        Color color[] = new Color[2];
        color[0] = pattern.getColor1();
        color[1] = pattern.getColor2();
        // The pattern dictionary refers to the shading object only by reference; the shading
        // content is written after the pattern has been registered with addPattern.
        pdfPattern = writer.createObject( 27, null, false, 5 );
        PdfBuffer buffer = pdfPattern.buffer;
        buffer.write( BaseUtils.toBytes( "<< /PatternType " ) );
        buffer.writeInt( 2 ); // 2: Shading Pattern Dictionary
        PdfObject shadingObj = writer.createObject( 29, null, false, 5 );
        buffer.write( BaseUtils.toBytes( " /Shading " ) );
        buffer.write( shadingObj.reference );
        buffer.write( PdfConstants.dictEndObj );
        writer.addPattern( pdfPattern );
        // Extras 1 to 4 hold color1, color2, point1 and point2 on both the pattern and the shading
        // object.
        pdfPattern.setExtra( 1, color[0] );
        pdfPattern.setExtra( 2, color[1] );
        pdfPattern.setExtra( 3, point1 );
        pdfPattern.setExtra( 4, point2 );
        buffer = shadingObj.buffer;
        // The function object is created before the shading text, so its object number can be
        // written after /Function below.
        int functionObj = createShadingFunction( color );
        buffer.write( BaseUtils.toBytes( " << /ShadingType " ) );
        buffer.write( BaseUtils.toBytes( "2" ) );
        buffer.write( BaseUtils.toBytes( " /ColorSpace " ) );
        buffer.write( BaseUtils.toBytes( "/DeviceRGB\n" ) );
        shadingObj.setExtra( 1, color[0] );
        shadingObj.setExtra( 2, color[1] );
        shadingObj.setExtra( 3, point1 );
        shadingObj.setExtra( 4, point2 );

        double xoffs = originX;
        double yoffs = originY;

        // Points get the same page mapping as paths; origin (40, 600) and point (20, 100) give
        // coordinates (55, 525).
        double x1 = ((xoffs + 0.75 * point1.getX()));
        double y1 = ((yoffs) - 0.75 * point1.getY());

        double x2 = ((xoffs + 0.75 * point2.getX()));
        double y2 = ((yoffs) - 0.75 * point2.getY());

        buffer.write( BaseUtils.toBytes( "/Coords [" ) );

        buffer.writeFloat( (float)x1 );
        buffer.write( (byte)' ' );
        buffer.writeFloat( (float)y1 );

        buffer.write( (byte)' ' );
        buffer.writeFloat( (float)x2 );
        buffer.write( (byte)' ' );
        buffer.writeFloat( (float)y2 );

        buffer.write( BaseUtils.toBytes( " ]\n" ) );

        buffer.write( BaseUtils.toBytes( "/Function " ) );
        buffer.writeInt( functionObj );
        // Written as an indirect reference: object number, generation 0 and R.
        buffer.write( BaseUtils.toBytes( " 0 R\n" ) );

        buffer.write( BaseUtils.toBytes( "/Domain [0.0 1.0]" ) );
        buffer.write( BaseUtils.toBytes( " /Extend [true true]" ) ); // dadurch wird der Verlauf erweitert
        buffer.write( PdfConstants.dictEndObj );
        return pdfPattern;
    }

    private int createShadingFunction( Color[] color ) {
        // A type 2 function with N 1 interpolates linearly from C0 at 0 to C1 at 1, which gives
        // the axial shading its colour ramp.
        PdfObject functionObject = writer.createObject( 25, null, false, 0 );
        PdfBuffer buffer = functionObject.buffer;
        buffer.write( BaseUtils.toBytes( "<< /FunctionType " ) );
        buffer.write( BaseUtils.toBytes( "2" ) );
        buffer.write( BaseUtils.toBytes( " /Domain [0.0 1.0]" ) );
        buffer.write( BaseUtils.toBytes( " /N 1\n" ) );
        String C[] = new String[] { " /C0 [", " /C1 [" };
        for( int i = 0; i < C.length; i++ ) {
            buffer.write( BaseUtils.toBytes( C[i] ) );
            // Components are scaled from 0..255 to 0..1, so 128 becomes about 0.502; alpha is not
            // written.
            float red = color[i].getRed() / 255f;
            float green = color[i].getGreen() / 255f;
            float blue = color[i].getBlue() / 255f;

            buffer.writeFloat( red );
            buffer.write( ' ' );
            buffer.writeFloat( green );
            buffer.write( ' ' );
            buffer.writeFloat( blue );
            buffer.write( ']' );
        }
        buffer.write( PdfConstants.dictEndObj );
        // Returns the object number, which createGradientPattern writes as a reference.
        return functionObject.objNum;
    }

    // Erzeugt ein Texturemuster und gibt es als Resource zurück.
    private PdfObject createTexturePattern( TexturePaint texturePaint ) {
        //PatternType 1 = tiling Pattern
        Point2D.Float anchor = new Point2D.Float( 0, 0 );
        // The lookup uses a fixed (0,0) point for both points, so reuse depends only on the paint,
        // not on the current transform.
        PdfObject pdfPattern = writer.findPattern( texturePaint, anchor, anchor );
        if( pdfPattern != null ) {
            return pdfPattern;
        }
        BufferedImage image = texturePaint.getImage();
        Rectangle2D anchorRect = texturePaint.getAnchorRect();
        int colorModel = texturePaint.getTransparency();

        float x1 = (float)anchorRect.getX();
        float y1 = (float)anchorRect.getY();
        float width = (float)anchorRect.getWidth();
        float height = (float)anchorRect.getHeight();

        Color bgcolor = null;
        // Anchor values are truncated to int before the twip conversion, so x 10.7 becomes 10 and
        // then 150 twips.
        int dx1 = ((int)x1) * 15;
        int dy1 = ((int)y1) * 15;
        int widthImage = ((int)width) * 15;
        int heightImage = ((int)height) * 15;
        boolean debugging = false;
        int bufferSize = 4;

        pdfPattern = writer.createObject( 28, null, debugging, bufferSize );
        // beginResources and endResources enclose the image encoding so the image becomes a
        // resource of the pattern; the bytes returned here are written after /Resources.
        byte[] extGStateResource = writer.beginResources( pdfPattern );

        // Erzeugt das Image Objekt für das Muster
        byte[] resourceImage = encodeImageScaled( image, 0, 0, image.getWidth(), image.getHeight(), bgcolor, dx1, dy1, widthImage, heightImage, false );

        writer.endResources();
        PdfBuffer buffer = pdfPattern.buffer;
        buffer.write( BaseUtils.toBytes( "<< /PatternType " ) );
        buffer.writeInt( 1 ); // 1 : Tiling Pattern Dictionary
        buffer.write( BaseUtils.toBytes( " /PaintType " ) );
        buffer.writeInt( 1 ); // 1 = colored tiling pattern, 2 = uncolored tiling pattern
        buffer.write( BaseUtils.toBytes( " /TilingType " ) );
        buffer.writeInt( 1 ); // 1 = konstanter Abstand

        buffer.write( BaseUtils.toBytes( " /BBox [" ) );
        // BBox and steps are in points, at 0.75 per unit; XStep and YStep equal the tile size so
        // tiles meet edge to edge, and a 40x20 anchor gives steps 30 and 15.
        buffer.writeFloat( 0.75f * (x1) );
        buffer.write( ' ' );
        buffer.writeFloat( 0.75f * (y1) );
        buffer.write( ' ' );
        buffer.writeFloat( 0.75f * (x1 + width) );
        buffer.write( ' ' );
        buffer.writeFloat( 0.75f * (y1 + height) );
        buffer.write( BaseUtils.toBytes( "] /XStep " ) );
        buffer.writeFloat( 0.75f * (width) ); // Schrittweite entspricht der Breite der BBox
        buffer.write( BaseUtils.toBytes( " /YStep " ) );
        buffer.writeFloat( 0.75f * (height) );

        buffer.write( BaseUtils.toBytes( " /Resources " ) );
        buffer.write( extGStateResource );

        double outputWidth = width * 0.75f;
        double outputHeight = height * 0.75f;

        // Das Muster wird als Inhaltsstrom des Pattern-Objekts geschrieben
        PdfBuffer formBuffer = new PdfBuffer();
        // The form matrix scales the unit image to the tile size in points and moves it to the
        // anchor corner.
        writeImageForm( formBuffer, new double[] { outputWidth, 0, 0, outputHeight, x1 * 0.75f, y1 * 0.75f }, resourceImage );

        // For compressed documents the writer adds the length and the stream; otherwise /Length is
        // the byte count of formBuffer, written before the stream data.
        if( writer.isCompressed() ) {
            writer.writeCompressedStream( buffer, formBuffer, pdfPattern.objNum, 0, false );
        } else {
            buffer.write( BaseUtils.toBytes( " /Length " ) ); // Länge des Streams
            buffer.writeInt( formBuffer.length() );

            buffer.write( PdfConstants.streamStart ); // Start des Streams
            formBuffer.writeTo( buffer ); // Inhalt der Textur ausgeben
            buffer.write( PdfConstants.endStreamObj ); // Ende des Streams
        }
        writer.addPattern( pdfPattern );
        // Extras 1 to 3 hold the texture image, the anchor rectangle and its transparency value.
        pdfPattern.setExtra( 1, image );
        pdfPattern.setExtra( 2, anchorRect );
        pdfPattern.setExtra( 3, colorModel );
        return pdfPattern;
    }

    private void writeImageForm( PdfBuffer formBuffer, double[] matrix, byte[] resourceImage ) {
        // beginForm and endForm enclose the matrix and the Do operator that paints the named image
        // inside the pattern cell.
        writer.beginForm( formBuffer );
        PdfDocument.writeMatrix( formBuffer, matrix, false ); // Muster mittels Matrixangabe skalieren
        formBuffer.write( resourceImage );
        formBuffer.write( PdfConstants.doXObject ); // XObject ausgeben
        writer.endForm( formBuffer );
    }

    /**
     * internal activate
     */
    private void activate() {
        PdfGraphics cpg = writer.getActiveGraphics();
        // When a different graphics object was active, this object's clip is re-applied through
        // setClip before it takes over; when none was active, no clip is re-applied and this
        // object only registers itself.
        if( this != cpg ) {
            if( cpg != null ) {
                setClip( getClip() ); // das aktuelle Clipping mitübertragen
            }
            writer.setActiveGraphics( this );
        }
    }
}
