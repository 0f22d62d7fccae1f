package com.inet.report.renderer.pdf;

import com.inet.report.renderer.pdf.model.AxialShading;
import com.inet.report.renderer.pdf.model.ColorFunction;
import com.inet.report.renderer.pdf.model.ContentStream;
import com.inet.report.renderer.pdf.model.ImageObject;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfFunction;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.report.renderer.pdf.model.RadialShading;
import com.inet.report.renderer.pdf.model.RepeatedStitchFunction;
import com.inet.report.renderer.pdf.model.ShadingPattern;
import com.inet.report.renderer.pdf.model.StitchFunction;
import com.inet.report.renderer.pdf.model.TilingPattern;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * Saves the current state of the renderer.
 * <p>
 * The graphics state can be applied on the pages content stream.
 */
public class PdfGraphicsState
{
    /**
     * State of the enclosing element; applyState resets this object to it whenever the content
     * stream is restored to drop a clip or transform.
     */
    private PdfGraphicsState parentState;

    private PdfDocument pdfDocument;

    private PdfPage pageContext;

    /**
     * Only ever overwritten in place with setTransform, never reassigned, so each state owns its
     * own matrix.
     */
    private AffineTransform transform = new AffineTransform();

    /**
     * Held in the user space of transform; null means no clip. Shared by reference with copies, so
     * it is replaced with a new Area rather than modified.
     */
    private Area clipArea;

    private ContentStream.LineCap lineCap;

    private ContentStream.LineJoin lineJoin;

    private double lineWidth;

    private float[] dashArray;

    private float dashPhase;

    private Paint paint;

    private Composite composite;

    /**
     * Transform in effect when the last non-colour pattern was emitted. Patterns are created with
     * the current transform, so a different transform needs a new pattern. Null until the first
     * pattern.
     */
    private Object paintTransform;

    /**
     * Last alpha sent as an ExtGState, 0 to 255; it starts opaque, so fully opaque paints never
     * emit one.
     */
    private int alphaValue = 0xFF;

    /**
     * True after a paint was rasterised by PaintPatternRenderer. That result depends on the bounds
     * and shape passed in, so the next applyPaint always renders it again.
     */
    private boolean usesFallbackPaint;

    /**
     * Create a basic GraphicsState for rendering a root element of the PdfVisualTree
     */
    public PdfGraphicsState()
    {

    }

    /**
     * Create a new Graphics state that is applied on parentState with relative changes in state.
     * 
     * @param pageContext the PdfPage this graphics state is rendering on
     * @param parentState the graphicsState for the parent PdfVisualElement
     * @param state the graphicsState with relative changes
     */
    public PdfGraphicsState( PdfPage pageContext, PdfGraphicsState parentState, PdfGraphicsState state )
    {
        // pageContext must not be null; the document is read from it at once.
        this.pageContext = pageContext;
        pdfDocument = pageContext.getDocument();
        this.parentState = parentState;
        // Copies field values; the clip Area and the dash array are shared with state, not
        // duplicated.
        copyFrom( state );
    }

    /**
     * Apply the relative graphics state onto the current state, renders changes to the content stream
     * 
     * @param other the relative state to apply
     * @param contentStream the content stream to render to
     * @param flags bit map: 1 to apply the paint, 2 to apply the line settings
     * @param bounds the bounds of the element with unaltered state
     * @param childShape the shape of the element with relative graphicsState
     */
    public void applyState( PdfGraphicsState other, ContentStream contentStream, int flags, Rectangle2D bounds, Shape childShape )
    {
        // check if transform or clip changed
        boolean transformChanged = !transform.equals( other.transform );
        // A change from no clip to a clip counts, and so does clip to no clip, because
        // equals(null) is false; two nulls count as unchanged.
        boolean clipChanged = clipArea == null && other.clipArea != null ||
            clipArea != null && !clipArea.equals( other.clipArea );
        boolean clearClips = transformChanged || clipChanged;
        // A PDF clip can only be removed by restoring a saved state. The restore drops every clip
        // and transform set since the last save, so the fields are reset to the parent's values
        // and both must be emitted again. A saveState must already be open on the stream.
        if( clearClips )
        {
            // clear all clipPaths and transform
            contentStream.restoreState();
            contentStream.saveState();
            clipChanged = true;
            transformChanged = true;
            // This also resets paint and line settings, so the checks below compare against the
            // parent's values, matching the restored stream.
            copyFrom( parentState );
        }

        // set transform
        if( transformChanged )
        {
            // Only reached after the restore above, so the matrix is concatenated onto the saved
            // state and never onto an earlier child transform.
            transform.setTransform( other.transform );
            contentStream.concatTransform( transform );
        }

        // set clipping
        if( clipChanged )
        {
            clipArea = other.clipArea;
            if( clipArea != null )
            {
                // PDF needs a path-ending operator after the clip operator; endPath ends the path
                // without painting it.
                contentStream.appendShape( clipArea );
                contentStream.clipPath();
                contentStream.endPath();
            }
        }

        // check if paint or composite changed
        if( ( flags & 1 ) != 0 )
            applyPaint( other.paint, other.composite, bounds, contentStream, childShape );
        // Bit 2 of flags: only line settings that differ from the current ones are written.
        if( ( flags & 2 ) != 0 )
        {
            if( lineWidth != other.lineWidth )
            {
                lineWidth = other.lineWidth;
                contentStream.setLineWidth( lineWidth );
            }
            if( lineCap != other.lineCap )
            {
                lineCap = other.lineCap;
                contentStream.setLineCap( lineCap );
            }
            if( lineJoin != other.lineJoin )
            {
                lineJoin = other.lineJoin;
                contentStream.setLineJoin( lineJoin );
            }
            // Arrays.equals treats two null arrays as equal, so a missing dash pattern is not
            // written again.
            if( !Arrays.equals( dashArray, other.dashArray ) || dashPhase != other.dashPhase )
            {
                dashArray = other.dashArray;
                dashPhase = other.dashPhase;
                contentStream.setDash( dashPhase, dashArray );
            }
        }
    }

    /**
     * Sets the paint and composite matching the PDF writers paint and composite
     * 
     * @param paint the paint for all rendering operations
     * @param composite the composite for alpha blending etc
     * @param bounds the bounds of the element with unaltered state
     * @param contentStream the content stream to render to
     * @param childShape the shape of the element with relative graphicsState
     */
    public void applyPaint( Paint paint, Composite composite, Rectangle2D bounds, ContentStream contentStream,
            Shape childShape )
    {
        // A non-colour paint is emitted again when the transform changes, because its pattern was
        // built with the old transform. paintTransform starts null, so the first gradient always
        // differs.
        if( this.paint != paint || this.composite != composite || usesFallbackPaint ||
            ( !( paint instanceof Color ) && !transform.equals( paintTransform ) ) )
        {
            int newAlphaValue = 0xFF;
            if( composite instanceof AlphaComposite )
                newAlphaValue = (int)( ((AlphaComposite)composite).getAlpha() * 255 );
            usesFallbackPaint = false;
            if( paint instanceof Color )
            {
                Color c = (Color)paint;
                // Integer arithmetic: composite alpha 127 with colour alpha 128 gives 127 * 128 /
                // 255 = 63.
                newAlphaValue = newAlphaValue * c.getAlpha() / 255;
                // Packs red into the low byte: red 0xFF, green 0x80, blue 0x00 gives 0x0080FF.
                int color = ( c.getBlue() << 16 ) | ( c.getGreen() << 8 ) | c.getRed();
                contentStream.setFillColor( color );
                contentStream.setStrokeColor( color );
            }
            else
            {
                String pattern = null;
                // A copy, so later setTransform calls on transform do not change the recorded
                // value.
                paintTransform = new AffineTransform( transform );
                if( paint instanceof GradientPaint )
                {
                    GradientPaint gradient = (GradientPaint)paint;
                    ColorFunction fk = new ColorFunction( pdfDocument, gradient.getColor1(), gradient.getColor2() );
                    Point2D startPoint = gradient.getPoint1();
                    Point2D endPoint = gradient.getPoint2();
                    checkGradientColors( gradient.getColor1(), gradient.getColor2() );
                    if( gradient.isCyclic() )
                    {
                        // A cyclic gradient is approximated by 32 repetitions on each side of the
                        // axis. It is not infinite.
                        int stitches = 32;
                        RepeatedStitchFunction sf = new RepeatedStitchFunction( pdfDocument, fk, stitches );
                        // With start (0,0) and end (10,0): dx = 320 and dx2 = 5, so the axis runs
                        // from -315 to 335, with domain -32 to 32.
                        double dx = 32 * ( endPoint.getX() - startPoint.getX() );
                        double dy = 32 * ( endPoint.getY() - startPoint.getY() );
                        double dx2 = ( endPoint.getX() - startPoint.getX() ) * 0.5;
                        double dy2 = ( endPoint.getY() - startPoint.getY() ) * 0.5;
                        AxialShading shading = new AxialShading( pdfDocument, startPoint.getX() - dx + dx2, startPoint.getY() - dy
                            + dy2, endPoint.getX() + dx + dx2, endPoint.getY() + dy + dy2, sf );
                        shading.setDomain( -32, 32 );
                        pattern = pageContext.addPattern( new ShadingPattern( pdfDocument, transform, shading ) );
                    }
                    else
                    {
                        AxialShading shading = new AxialShading( pdfDocument, startPoint.getX(), startPoint.getY(),
                            endPoint.getX(), endPoint.getY(), fk );
                        pattern = pageContext.addPattern( new ShadingPattern( pdfDocument, transform, shading ) );
                    }
                }
                else if( paint instanceof LinearGradientPaint )
                {
                    final LinearGradientPaint linGradient = (LinearGradientPaint)paint;
                    float[] fractions = linGradient.getFractions();
                    Point2D startPoint = linGradient.getStartPoint();
                    Point2D endPoint = linGradient.getEndPoint();
                    Color[] colors = linGradient.getColors();
                    checkGradientColors( colors );
                    // n fractions give n - 1 colour transitions and n - 2 inner boundaries. For
                    // example, {0, 0.3, 1} gives 2 functions and the boundary {0.3}.
                    PdfFunction[] functions = new PdfFunction[fractions.length - 1];
                    float[] boundaries = new float[fractions.length - 2];
                    // create a ColorFunction for each color transition
                    for( int i = 1; i < fractions.length; i++ )
                    {
                        // The last fraction is the end of the domain, not a boundary between
                        // functions.
                        if( i != fractions.length - 1 )
                            boundaries[i - 1] = fractions[i];
                        functions[i - 1] = new ColorFunction( pdfDocument, colors[i - 1], colors[i] );
                    }
                    StitchFunction stitchFunction = new StitchFunction( pdfDocument, functions, boundaries );
                    AxialShading shading = new AxialShading( pdfDocument, startPoint.getX(), startPoint.getY(),
                        endPoint.getX(), endPoint.getY(), stitchFunction );
                    pattern = pageContext.addPattern( new ShadingPattern( pdfDocument, transform, shading ) );
                }
                else if( paint instanceof RadialGradientPaint )
                {
                    final RadialGradientPaint radialGradient = (RadialGradientPaint)paint;
                    float[] fractions = radialGradient.getFractions();
                    Color[] colors = radialGradient.getColors();
                    checkGradientColors( colors );
                    PdfFunction[] functions = new PdfFunction[fractions.length - 1];
                    float[] boundaries = new float[fractions.length - 2];
                    // create a ColorFunction for each color transition
                    for( int i = 1; i < fractions.length; i++ )
                    {
                        if( i != fractions.length - 1 )
                            boundaries[i - 1] = fractions[i];
                        functions[i - 1] = new ColorFunction( pdfDocument, colors[i - 1], colors[i] );
                    }
                    StitchFunction stitchFunction = new StitchFunction( pdfDocument, functions, boundaries );
                    Point2D center = radialGradient.getCenterPoint();
                    // Only a warning is given; the focus point is ignored and the centre is used.
                    if( !radialGradient.getCenterPoint().equals( radialGradient.getFocusPoint() ) )
                        PdfWarnings.warn( "Radial gradient with centerPoint != focusPaint are not supported" );
                    // use center of the gradient as start and ends, keep start radius untouched at 0, end is radius
                    final RadialShading shading = new RadialShading( pdfDocument, center.getX(), center.getY(), 0.,
                        center.getX(), center.getY(), radialGradient.getRadius(), stitchFunction );
                    pattern = pageContext.addPattern( new ShadingPattern( pdfDocument, transform, shading ) );
                }
                else if( paint instanceof TexturePaint )
                {
                    TexturePaint texturePaint = (TexturePaint)paint;
                    ImageObject image = new ImageObject( pdfDocument, texturePaint.getImage() );
                    pageContext.addXObject( image );

                    Rectangle2D anchor = texturePaint.getAnchorRect();
                    // The tile is the bounding box of the transformed anchor. For example, an 8x8
                    // anchor at the origin under a scale of 2 gives a 16x16 tile at (0,0).
                    Shape transformedShape = transform.createTransformedShape( anchor );
                    Rectangle2D bounds2D = transformedShape.getBounds2D();
                    AffineTransform patternTransform =
                        AffineTransform.getTranslateInstance( bounds2D.getX(), bounds2D.getY() );
                    TilingPattern tilingPattern = new TilingPattern( pdfDocument, image, // xobject image
                        bounds2D.getWidth(), bounds2D.getHeight(), // width, height
                        patternTransform );

                    pattern = pageContext.addPattern( tilingPattern );
                }
                else
                {
                    // We don't know the paint or composite type, so try to get a pattern stream from raster conversion.
                    PaintPatternRenderer paintPatternRenderer =
                        new PaintPatternRenderer( paint, pageContext, pdfDocument );
                    // May return null; then no pattern is set and the previous fill stays.
                    pattern = paintPatternRenderer.renderPattern( bounds, transform, childShape );
                    // Forces this paint to be rendered again on the next call.
                    usesFallbackPaint = true;
                }
                if( pattern != null )
                    contentStream.setPattern( pattern );
            }
            // The alpha ExtGState is never written for PDF/A, and alphaValue is only updated when
            // one is written.
            if( !pdfDocument.getDocument().isPdfA() && newAlphaValue != alphaValue )
            {
                alphaValue = newAlphaValue;
                contentStream.setGraphicsState( pageContext.getExtGStateDict().getAlphaState( newAlphaValue ) );
            }
        }
        this.paint = paint;
    }

    /**
     * Replaces the current clip with the given shape.
     *
     * @param clip the new clip, null removes the clip
     */
    public void setClip( @Nullable Shape clip )
    {
        // The shape is copied into a new Area, so later changes to clip do not affect this state.
        clipArea = clip == null ? null : new Area( clip );
    }

    /**
     * Creates a normalized clipPath and combines it with the current clipPath
     *
     * @param clip the shape to intersect with the current clip
     */
    public void clip( Shape clip )
    {
        // The result is a fresh Area; the existing clip is read but never modified.
        Area newClip = new Area( clip );
        if( clipArea != null )
            // intersect the new clip with the existing clip:
            newClip.intersect( clipArea );
        //set new clip
        clipArea = newClip;
    }

    /**
     * Transforms the clip area to the new coordinate system and sets the new transform.
     *
     * @param newTransform the new transform
     */
    public void applyTransform( AffineTransform newTransform )
    {
        if( clipArea != null )
        {
            try
            {
                // Maps the clip from the old user space to the new one with inverse(new) * old.
                // For example, an old scale of 2 and a new scale of 4 halve the clip coordinates.
                Area shape = new Area( clipArea );
                AffineTransform inverse = newTransform.createInverse();
                inverse.concatenate( transform );
                shape.transform( inverse );
                clipArea = shape;
            }
            catch( NoninvertibleTransformException e )
            {
                // A singular matrix, such as one with a zero scale, cannot carry the clip across,
                // so it stops rendering.
                throw new RuntimeException( "Transformation matrix is non-invertable: " + newTransform );
            }
        }

        transform.setTransform( newTransform );
    }

    /**
     * Update the states paint and composite, the rendering happens in apply state.
     *
     * @param paint the new paint
     * @param composite the new composite
     */
    public void setPaintAndComposite( Paint paint, Composite composite )
    {
        // Only stored here; nothing is written until applyState or applyPaint.
        this.paint = paint;
        this.composite = composite;
    }

    /**
     * Checks if a gradient transition has alpha to warn the user of unsupported PDF features, where needed.
     * 
     * @param colors the colors of the gradient
     */
    private void checkGradientColors( Color... colors )
    {
        for( Color color : colors )
        {
            // Only a warning; gradient functions are built from the colours regardless.
            if( color.getAlpha() != 255 )
                PdfWarnings.warn( "Gradients with alpha transparency are not supported " + color );
        }
    }

    public void setLineCap( ContentStream.LineCap lineCap )
    {
        this.lineCap = lineCap;
    }

    public void setLineJoin( ContentStream.LineJoin lineJoin )
    {
        this.lineJoin = lineJoin;
    }

    public void setLineWidth( double lineWidth )
    {
        this.lineWidth = lineWidth;
    }

    public void setDashPattern( float[] dashArray, float dashPhase )
    {
        this.dashArray = dashArray;
        this.dashPhase = dashPhase;
    }

    /**
     * Copy the values from another state to a new state which has the other one as parent.
     * <p>
     * Used in the constructor and when resetting the state
     * 
     * @param other the state to copy from
     */
    private void copyFrom( PdfGraphicsState other )
    {
        // Used both in the constructor and to mirror a content stream restore in applyState.
        paint = other.paint;
        composite = other.composite;
        alphaValue = other.alphaValue;

        lineCap = other.lineCap;
        dashArray = other.dashArray;
        lineJoin = other.lineJoin;
        lineWidth = other.lineWidth;

        clipArea = other.clipArea;
        transform.setTransform( other.transform );
    }

}
