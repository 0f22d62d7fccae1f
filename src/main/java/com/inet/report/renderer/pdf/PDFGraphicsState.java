/*
 * Keeps the drawing state of one PDF page (matrix, clip, paint, composite, alpha and line style)
 * and writes PDF operators to a PDFStream only for the parts that differ from a requested state.
 * Setters and clip methods only change fields; mergeTo and mergePaint compare this state with
 * another and emit the changes. A changed matrix or clip forces a pop/push of the PDF graphics
 * state and a reset to preState, because a PDF clip can only be narrowed. Paints become
 * fill/stroke colors, shading patterns, tiling patterns or generic pattern handling, and alpha
 * goes through the page's ExtGState unless the output is PDF/A.
 */
package com.inet.report.renderer.pdf;

import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFFunction;
import com.inet.report.renderer.pdf.model.PDFFunctionGradient;
import com.inet.report.renderer.pdf.model.PDFFunctionRepeat;
import com.inet.report.renderer.pdf.model.PDFFunctionStitching;
import com.inet.report.renderer.pdf.model.PDFImage;
import com.inet.report.renderer.pdf.model.PDFPage;
import com.inet.report.renderer.pdf.model.PDFPatternShading;
import com.inet.report.renderer.pdf.model.PDFPatternTiling;
import com.inet.report.renderer.pdf.model.PDFShadingLinear;
import com.inet.report.renderer.pdf.model.PDFShadingRadial;
import com.inet.report.renderer.pdf.model.PDFStream;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Image;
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
 * PDF graphics state like page {@link PDFStream.LineCap linecap}, {@link PDFStream.LineJoin joins},
 * {@link #colorAlpha color alpha}
 */
public class PDFGraphicsState {

    /**
     * Bit flags for the attrMask argument of mergeTo; they may be combined, e.g. ATTRMASK_PAINT |
     * ATTRMASK_LINESTYLE = 3 merges both groups.
     */
    public static final int ATTRMASK_PAINT = 0x01;
    public static final int ATTRMASK_LINESTYLE = 0x02;

    /**
     * Max allowed repeats by cyclic patterns
     */
    private static final int MAX_CYCLICGRADIENT_REPEATS = 32;

    // PDF related
    /** The initial start state of this page. */
    private PDFGraphicsState preState;
    /**
     * Set only by the three-argument constructor; mergePaint dereferences context whenever it does
     * not return early, and page for any non-Color paint.
     */
    private PDFContext context;
    private PDFPage page;
    /** Transformation matrix. */
    private AffineTransform transformMatrix = new AffineTransform();
    /**
     * Clip. The whole clip-Area.
     */
    private Area clip;
    /**
     * Line style values that mergeTo compares one by one, writing an operator only for those that
     * differ.
     */
    private PDFStream.LineCap lineCap;
    private PDFStream.LineJoin lineJoin;
    private double lineWidth;
    /**
     * Stored by reference from setLineDash and shared by copyFrom, so later changes to the
     * caller's array show up here.
     */
    private float[] lineDash;
    private float lineDashPhase;
    /**
     * <code>Paint</code> object to draw lines and fill areas.
     */
    private Paint paint;
    /**
     * <code>Composite</code> object to draw lines and fill areas.
     */
    private Composite composite;
    /** The {@link AffineTransform} for {@link #paint} if the paint supports transformations. */
    private Object paintTransformMatrix;
    /**
     * The alpha component of the paint. If correctly determinated alpha is component based and not alpha from AlphaComposite.
     */
    private int colorAlpha = 255;
    /** Indicates that {@link #paint} is realized via {@link PDFGenericPaint}. */
    private boolean genericPaint;

    /**
     * Leaves page, context and preState null, with no clip and an identity matrix.
     */
    public PDFGraphicsState() {
        super();
    }

    /**
     * forState must be non-null because its values are copied at once; preState is kept as the
     * state that mergeTo falls back to after it pops the PDF graphics state.
     */
    public PDFGraphicsState(PDFPage page, PDFGraphicsState preState, PDFGraphicsState forState) {
        this.page = page;
        this.context = page.getContext();
        this.preState = preState;
        copyFrom(forState);
    }

    /**
     * Set the form graphics state to another form.
     *
     * @param newState
     * @param stream
     * @param attrMask
     * @param bounds
     * @param shape the {@link java.awt.Shape}
     */
    public void mergeTo( PDFGraphicsState newState, PDFStream stream, int attrMask, Rectangle2D bounds, Shape shape) {
        // AffineTransform.equals compares the six matrix values, not identity.
        boolean isMatrixChanged = !transformMatrix.equals(newState.transformMatrix);
        // Two null clips count as unchanged; a non-null clip against a null new clip counts as
        // changed, because Area.equals returns false for null.
        boolean isClipChanged = clip == null && newState.clip != null || clip != null && !clip.equals(newState.clip);

        // The pop assumes a matching push was written earlier; preState must be non-null here
        // since copyFrom reads it.
        if( isMatrixChanged || isClipChanged) {
            // must pop/push because a clip can't be stored in a form but has to cover the forms content
            stream.writePopGraphicsState();
            stream.writePushGraphicsState();
            // After the pop the PDF state is back at its saved values, so both matrix and clip
            // must be written again even if only one of them differed.
            isClipChanged = true;
            isMatrixChanged = true;
            // set the values of form to 'pre post' because the form itself has standard value and the values after
            // form are now lost
            copyFrom(preState);
        }

        // Writes the new state's full matrix, which this state now copies by value.
        if (isMatrixChanged) {
            transformMatrix.setTransform(newState.transformMatrix);
            stream.writeMatrix(transformMatrix);
        }

        if( isClipChanged) {
            // Takes the new state's Area by reference; a null clip writes nothing and so leaves
            // the area unclipped after the pop.
            clip = newState.clip;
            if( clip != null ) {
                // The clip is written as a path followed by the clip operator and an end-path
                // operator, so the path itself is never painted.
                stream.writePath(clip);
                stream.writePathClip();
                stream.writePathEnd();
            }
        }

        // E.g. attrMask = ATTRMASK_LINESTYLE gives 2 & 1 = 0, so the paint is not touched and only
        // line style is merged.
        if ((attrMask & ATTRMASK_PAINT) != 0) {
            mergePaint(newState.paint, newState.composite, bounds, stream, shape);
        }

        if ((attrMask & ATTRMASK_LINESTYLE) != 0) {
            if (lineWidth != newState.lineWidth) {
                lineWidth = newState.lineWidth;
                stream.writeLineWidth(lineWidth);
            }
            if (lineCap != newState.lineCap) {
                lineCap = newState.lineCap;
                stream.writeLineCap(lineCap);
            }
            if (lineJoin != newState.lineJoin) {
                lineJoin = newState.lineJoin;
                stream.writeLineJoin(lineJoin);
            }

            // Dash arrays are compared by content; a change of only the phase still rewrites both
            // values.
            if (!Arrays.equals(lineDash, newState.lineDash) || lineDashPhase != newState.lineDashPhase) {
                lineDash = newState.lineDash;
                lineDashPhase = newState.lineDashPhase;
                stream.writeLineDash(lineDashPhase, lineDash);
            }
        }
    }

    /**
     * Emits the color or pattern and the alpha needed so the stream paints with newPaint under
     * newComposite; bounds and shape are used only by the generic paint path.
     */
    public void mergePaint( Paint newPaint, Composite newComposite, Rectangle2D bounds, PDFStream stream, Shape shape ) {

        // The skip needs identical paint and composite instances. Non-Color paints are also
        // rebuilt when the matrix differs from the one captured when their pattern was made,
        // because each pattern carries that matrix. A generic paint is never skipped because its
        // pattern depends on bounds and shape.
        if( paint == newPaint && composite == newComposite && !genericPaint && (newPaint instanceof Color || transformMatrix.equals( paintTransformMatrix )) ) {
            return;
        }

        // Only an AlphaComposite contributes alpha; e.g. getAlpha() 0.5 gives (int)127.5 = 127,
        // and any other composite gives 255.
        int newPaintAlpha = newComposite instanceof AlphaComposite ? (int)(255 * ((AlphaComposite)newComposite).getAlpha()) : 255;
        genericPaint = false;
        if( newPaint instanceof Color ) {
            Color c = (Color)newPaint;
            // The paint is always fill and stroke color
            newPaintAlpha = c.getAlpha() * newPaintAlpha / 255;
            // Packs the color with red in the lowest byte; e.g. pure red (255,0,0) becomes
            // 0x0000FF. The color's own alpha is handled separately through newPaintAlpha.
            int fillStrokeColor = (c.getBlue() << 16) | (c.getGreen() << 8) | c.getRed();
            stream.writeFillColor( fillStrokeColor );
            stream.writeStrokeColor( fillStrokeColor );
        } else {
            String pattern = null;
            // Snapshot compared by the early-return test; the Color branch leaves it unchanged.
            paintTransformMatrix = new AffineTransform(transformMatrix);
            if( newPaint instanceof GradientPaint ) {
                GradientPaint gradient = (GradientPaint)newPaint;
                PDFFunctionGradient function = new PDFFunctionGradient(context, gradient.getColor1(), gradient.getColor2());
                Point2D color1Point = gradient.getPoint1();
                Point2D color2Point = gradient.getPoint2();

                // Each color that is not fully opaque is reported through
                // GraphicsPDF.notSupported.
                checkForSupportedGradientColors(gradient.getColor1(), gradient.getColor2());
                if( gradient.isCyclic() ) {
                    PDFFunctionRepeat functionRepeat = new PDFFunctionRepeat( context, function, MAX_CYCLICGRADIENT_REPEATS );
                    // The axis is stretched by 32 periods each way and shifted by half a period.
                    // E.g. p1=(0,0), p2=(10,0) gives addX1=320 and addX2=5, so the shading runs
                    // from x=-315 to x=335.
                    double addX1 = MAX_CYCLICGRADIENT_REPEATS * (color2Point.getX() - color1Point.getX());
                    double addY1 = MAX_CYCLICGRADIENT_REPEATS * (color2Point.getY() - color1Point.getY());
                    double addX2 = (color2Point.getX() - color1Point.getX()) * 0.5;
                    double addY2 = (color2Point.getY() - color1Point.getY()) * 0.5;
                    PDFShadingLinear shading = new PDFShadingLinear(context,
                            color1Point.getX() - addX1 + addX2,
                            color1Point.getY() - addY1 + addY2,
                            color2Point.getX() + addX1 + addX2,
                            color2Point.getY() + addY1 + addY2, 
                            functionRepeat );
                    // The domain -32..32 matches the 32 repetitions on each side of the original
                    // segment.
                    shading.setDomain(-MAX_CYCLICGRADIENT_REPEATS, MAX_CYCLICGRADIENT_REPEATS);
                    // The pattern is built with the current matrix, so gradient points are read in
                    // this state's user space.
                    PDFPatternShading patternGradient = new PDFPatternShading(context, transformMatrix, shading);
                    // The returned name is written to the stream further down.
                    pattern = page.registerPattern(patternGradient);
                } else {
                    PDFShadingLinear shading = new PDFShadingLinear(context,
                            color1Point.getX(),
                            color1Point.getY(),
                            color2Point.getX(),
                            color2Point.getY(), 
                            function );
                    PDFPatternShading patternGradient = new PDFPatternShading(context, transformMatrix, shading);
                    pattern = page.registerPattern(patternGradient);
                }
            }else if( newPaint instanceof LinearGradientPaint ) {
                LinearGradientPaint gradientPaint = (LinearGradientPaint)newPaint;
                float[] fractions = gradientPaint.getFractions();
                Point2D startPoint = gradientPaint.getStartPoint();
                Point2D endPoint = gradientPaint.getEndPoint();
                Color[] colors = gradientPaint.getColors();
                checkForSupportedGradientColors(colors);
                // For n fractions this builds n-1 two-color functions and n-2 inner boundaries.
                // E.g. fractions {0, 0.3, 1} give functions [c0→c1, c1→c2] and chunk {0.3}; with
                // two fractions chunk is empty.
                PDFFunction[] functions = new PDFFunction[fractions.length-1];
                float[] chunk = new float[fractions.length-2];
                for( int i=1; i<fractions.length; i++ ) {
                    if( i!=fractions.length-1 ) {
                        chunk[i-1] = fractions[i];
                    }
                    functions[i-1] = new PDFFunctionGradient(context, colors[i-1], colors[i]);
                }
                PDFFunctionStitching fd = new PDFFunctionStitching( context, functions, chunk );
                PDFShadingLinear shading = new PDFShadingLinear(context,
                        startPoint.getX(),
                        startPoint.getY(),
                        endPoint.getX(),
                        endPoint.getY(), 
                        fd );
                PDFPatternShading patternGradient = new PDFPatternShading(context, transformMatrix, shading);
                pattern = page.registerPattern(patternGradient);

            }else if( newPaint instanceof RadialGradientPaint ) {

                RadialGradientPaint gradientPaint = (RadialGradientPaint)newPaint;
                float[] fractions = gradientPaint.getFractions();
                Color[] colors = gradientPaint.getColors();
                checkForSupportedGradientColors(colors);
                PDFFunction[] functions = new PDFFunction[fractions.length-1];
                float[] chunk = new float[fractions.length-2];
                for( int i=1; i<fractions.length; i++ ) {
                    if( i!=fractions.length-1 ) {
                        chunk[i-1] = fractions[i];
                    }
                    functions[i-1] = new PDFFunctionGradient(context, colors[i-1],colors[i]);
                }
                PDFFunctionStitching fd = new PDFFunctionStitching( context, functions, chunk );
                Point2D center = gradientPaint.getCenterPoint();
                // A focus point that differs from the center is reported; the shading below uses
                // only the center point.
                if( !gradientPaint.getCenterPoint().equals( gradientPaint.getFocusPoint() ) ) {
                    GraphicsPDF.notSupported( "Radial gradient with centerPoint != focusPaint are not supported" );
                }
                // Start and end circles share the center; the start radius is 0 and the end radius
                // is getRadius(), so fractions grow outward from the center.
                PDFShadingRadial shading = new PDFShadingRadial( context, center.getX(), center.getY(), 0.0,
                        center.getX(), center.getY(),
                        gradientPaint.getRadius(), fd );
                PDFPatternShading patternGradient = new PDFPatternShading( context, transformMatrix, shading );
                pattern = page.registerPattern(patternGradient);
            }else if( newPaint instanceof TexturePaint ) {
                // convert texture paint to a tiling pattern
                TexturePaint texturePaint = (TexturePaint) newPaint;

                // The texture image is registered as a page resource so the tiling pattern can
                // reference it.
                PDFImage img = new PDFImage(context, (Image)texturePaint.getImage());
                page.registerImage(img);

                Rectangle2D anchorRect = texturePaint.getAnchorRect();
                // The anchor rectangle is mapped through the current matrix, and only its bounding
                // box is kept. E.g. anchor (0,0,10,10) under scale 2 gives a 20x20 tile placed at
                // (0,0).
                Rectangle2D bounds2 = transformMatrix.createTransformedShape( anchorRect ).getBounds2D();
                AffineTransform m2 = AffineTransform.getTranslateInstance(bounds2.getX(), bounds2.getY());
                     
                PDFPatternTiling paintTiling = new PDFPatternTiling( context,
                        img, bounds2.getWidth(), bounds2.getHeight(), m2);
                pattern = page.registerPattern(paintTiling);
            }else {
                // TODO support special paints
                PDFGenericPaint genericPaintHandling = new PDFGenericPaint(newPaint, page, context);
                // The result depends on the shape being drawn; setting genericPaint makes the next
                // call rebuild it even for the same paint.
                pattern = genericPaintHandling.apply(bounds, transformMatrix, shape);
                genericPaint = true;
            }

            // No pattern operator is written when no pattern name was returned.
            if( pattern != null ) {
                stream.writePattern(pattern);
            }
        }

        // For PDF/A no alpha parameter is written and colorAlpha keeps its old value.
        if (!context.getConfig().isPDFA()) {
            // colorAlpha holds the last alpha written, starting at 255, so opaque drawing on a
            // fresh state writes no ExtGState reference.
            if( newPaintAlpha != colorAlpha ) {
                colorAlpha = newPaintAlpha;
                stream.writeGraphicStateParameter(page.getExtGState().getAlphaKey(newPaintAlpha));
            } 
        }
        // Only paint is recorded here; composite keeps the value from setPaint or copyFrom, and
        // the early-return test compares that value.
        paint = newPaint;
    }

    /**
     * Set the clip area of a shape
     * @param clip
     */
    public void setClip( @Nullable Shape clip ) {
        // A null clip means unclipped; any other shape is copied into a new Area, so later edits
        // to the caller's shape do not affect this state.
        if( clip == null ) {
            this.clip = null;
        } else {
            this.clip = new Area(clip);
        }
    }

    /**
     * This methods perform the clip operation to a new shape. The current clip shape and the specified shape will be
     * intersected so that the result will be updated.
     *
     * @param s the new shape of this clip.
     */
    public void clip( Shape s ) {
        // With no existing clip the shape itself becomes the clip. E.g. clip (0,0,100,100)
        // intersected with (50,50,100,100) leaves (50,50,50,50).
        Area actualClip = new Area(s);
        if (clip != null) {
            actualClip.intersect(clip);
        }
        clip = actualClip;
    }

    /**
     * Set the transformation matrix.
     * @param m
     */
    public void setTransformMatrix( AffineTransform m ) {
        // The clip is held in the space of the current matrix, so it is mapped by the old matrix
        // and then by the inverse of the new one. E.g. going from identity to scale 2 turns clip
        // (0,0,100,100) into (0,0,50,50). A new Area is used, so clips shared through copyFrom are
        // not altered. A non-invertible m fails only when a clip exists.
        if( clip != null ) {
            try {
                Area c = new Area(clip);
                AffineTransform inverseTransform = m.createInverse();
                inverseTransform.concatenate(transformMatrix);
                c.transform(inverseTransform);
                this.clip = c;
            } catch (NoninvertibleTransformException e) {
                throw new RuntimeException("Transformation matrix is non-invertable: "+m ); //$NON-NLS-1$
            }
        }
        // Copies the values, so later changes to m do not affect this state.
        transformMatrix.setTransform(m);
    }

    /**
     * Set the {@link Paint} and {@link Composite}. This method does not add the changes to the stream, for this the
     * method {@link #mergePaint(Paint, Composite, Rectangle2D, PDFStream, Shape)} has to be called.
     *
     * @param newPaint
     * @param newComposite
     */
    public void setPaint( Paint newPaint, Composite newComposite ) {
        // Nothing is written here; the difference is emitted on the next mergeTo or mergePaint.
        this.paint = newPaint;
        this.composite = newComposite;
    }

    /**
     * Check if all colors of the {@link GradientPaint} are fully opaque. If not {@link GraphicsPDF#notSupported(String)}
     * will called.
     *
     * @param newColors the gradient colors
     */
    private void checkForSupportedGradientColors(Color... newColors) {
        // Each non-opaque color is reported on its own.
        for (Color curColor : newColors) {
            if (curColor.getAlpha() != 255) {
                GraphicsPDF.notSupported( "Gradients with alpha transparency are not supported "+curColor ); //$NON-NLS-1$
            }
        }
    }

    /**
     * Setters only record values; mergeTo writes them when ATTRMASK_LINESTYLE is set.
     */
    public void setLineCap( PDFStream.LineCap newLineCap ) {
        this.lineCap = newLineCap;
    }

    public void setLineJoin(PDFStream.LineJoin newLineJoin ) {
        this.lineJoin = newLineJoin;
    }

    public void setLineWidth( double newLineWidth ) {
        this.lineWidth = newLineWidth;
    }

    public void setLineDash( float[] newLineDash, float newLineDashPhase ) {
        this.lineDash = newLineDash;
        this.lineDashPhase = newLineDashPhase;
    }

    /**
     * Copy the paint, line style, clip and transformation from another state.
     * @param state
     */
    private void copyFrom(PDFGraphicsState state ) {
        // Clip and lineDash are shared by reference, while the matrix is copied by value;
        // lineDashPhase, genericPaint and the paint matrix snapshot keep their previous values.
        paint = state.paint;
        composite = state.composite;
        colorAlpha = state.colorAlpha;
        lineCap = state.lineCap;
        lineDash = state.lineDash;
        lineJoin = state.lineJoin;
        lineWidth = state.lineWidth;
        clip = state.clip;
        transformMatrix.setTransform(state.transformMatrix);
    }
}
