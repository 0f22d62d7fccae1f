/*
 * Tracks the graphics state last written to a PDF content stream and, on each applyState call,
 * brings it in line with a FormulaFeatures source. It writes only the operators whose values
 * changed. Dirty flags, set by the mark methods or by a switch to another source, decide which
 * values are compared at all. A changed transform or clip restores and re-saves the stream's state
 * and resets the cached values, after which paint and stroke are written again. applyPaint turns
 * colors into stroke and fill colors and other paints into registered patterns, and sets alpha
 * through a graphics state resource.
 */
package com.inet.report.renderer.pdf;

import com.inet.report.renderer.pdf.model.ColorInterpolationFunction;
import com.inet.report.renderer.pdf.model.FunctionBase;
import com.inet.report.renderer.pdf.model.ImageXObject;
import com.inet.report.renderer.pdf.model.PdfContentWriter;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfImageXObject;
import com.inet.report.renderer.pdf.model.PdfLinearShading;
import com.inet.report.renderer.pdf.model.PdfPatternWrapper;
import com.inet.report.renderer.pdf.model.PdfRadialShading;
import com.inet.report.renderer.pdf.model.PdfReference;
import com.inet.report.renderer.pdf.model.RepeatingFunction;
import com.inet.report.renderer.pdf.model.StitchingFunction;
import com.inet.shared.utils.BlendComposite;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Objects;

class PdfGraphicsState
{
    private PdfDocument context;

    private PdfReference resources;

    private PdfContentWriter contentWriter;

    /**
     * Copy of the transform last written; it is compared with the source's transform to detect
     * changes.
     */
    private AffineTransform currentTransform = new AffineTransform();

    private Shape currentClip;

    private int endCapStyle;

    private int lineJoinStyle;

    private double lineWidth;

    private float[] dashArray;

    private float dashPhase;

    private Paint fillPaint;

    private Composite composite;

    /**
     * The transform in effect when the current non-color pattern was registered. Patterns are
     * built with it, so a different transform needs a new pattern.
     */
    private Object savedTransform;

    /**
     * Opacity from 0 to 255 last written through a graphics state resource.
     */
    private int alpha;

    /**
     * True while the fill is an image rasterized for one shape, which makes applyPaint rebuild it
     * for the next shape.
     */
    private boolean usesFallbackPaint;

    private boolean clipDirty;

    private boolean transformDirty;

    private boolean paintDirty;

    private boolean strokeDirty;

    private FormulaFeatures graphicsSource;

    PdfGraphicsState( PdfReference resources, PdfContentWriter contentWriter, FormulaFeatures graphicsSource )
    {
        this.resources = resources;
        this.context = resources.getPdfDocument();
        this.contentWriter = contentWriter;
        // Starting dirty makes the first applyState compare the source transform against the
        // identity, and the source clip and paint against the defaults.
        this.transformDirty = true;
        this.clipDirty = true;
        this.paintDirty = true;
        this.graphicsSource = graphicsSource;

        resetState();
    }

    /**
     * Sets the cached values that are assumed after the restore in applyState; dashPhase is left
     * unchanged.
     */
    private void resetState()
    {
        fillPaint = Color.BLACK;
        composite = AlphaComposite.SrcOver;
        alpha = 255;
        currentClip = null;
        endCapStyle = BasicStroke.CAP_BUTT;
        dashArray = new float[0];
        lineJoinStyle = BasicStroke.JOIN_MITER;
        lineWidth = 1.0;
    }

    /**
     * Bit 1 of mask applies the paint and bit 2 the stroke. shapeBounds and shape are used only by
     * the rasterized fallback paint.
     */
    void applyState(FormulaFeatures graphicsSource, int mask, Rectangle2D shapeBounds, Shape shape) {
        // Values cached for the previous source say nothing about this one, so every group is
        // compared again.
        if (this.graphicsSource != graphicsSource) {
            this.graphicsSource = graphicsSource;
            clipDirty = true;
            transformDirty = true;
            paintDirty = true;
            strokeDirty = true;
        }
        AffineTransform t = null;
        Shape clip = null;
        // A flag stays set only when the source value really differs, so marking without a real
        // change writes nothing.
        if (clipDirty) {
            clip = graphicsSource.getClip();
            clipDirty = !Objects.equals(currentClip, clip);
        }
        if (transformDirty) {
            t = graphicsSource.getCurrentTransform();
            transformDirty = !Objects.equals(currentTransform, t);
        }
        if (transformDirty || clipDirty) {
            if (clip == null) {
                clip = graphicsSource.getClip();
            }
            if (t == null) {
                t = graphicsSource.getCurrentTransform();
            }
            // A PDF clip can only be narrowed, so the old clip and transform are dropped by
            // restoring the saved state and saving again. The restore also drops the color, line
            // and alpha settings, hence resetState and the forced paint and stroke updates.
            contentWriter.restoreState();
            contentWriter.saveState();
            resetState();

            strokeDirty = true;
            paintDirty = true;

            // The copy keeps the written value even if the source's object changes afterwards.
            this.currentTransform = new AffineTransform(t);
            contentWriter.transform(t);

            currentClip = clip;
            // A null clip means no clipping. Otherwise the path is intersected with the clip and
            // ended without painting.
            if (currentClip != null) {
                contentWriter.addPath(currentClip);
                contentWriter.clip();
                contentWriter.endPath();
            }

            clipDirty = false;
            transformDirty = false;
        }
        if ((mask & 1) != 0) {
            applyPaint(graphicsSource, shapeBounds, shape);
        }
        // Only BasicStroke is mapped; other Stroke types leave the line settings as they are.
        if ((mask & 2) != 0 && strokeDirty) {
            Stroke s = graphicsSource.getStroke();
            if (s instanceof BasicStroke) {
                BasicStroke strokePaint = (BasicStroke)s;
                if (lineWidth != strokePaint.getLineWidth()) {
                    this.lineWidth = strokePaint.getLineWidth();
                    contentWriter.setLineWidth(this.lineWidth);
                }
                if (endCapStyle != strokePaint.getEndCap()) {
                    endCapStyle = strokePaint.getEndCap();
                    switch (endCapStyle) {
                    case BasicStroke.CAP_BUTT:
                        contentWriter.setLineCap(PdfContentWriter.LineCap.BUTT_CAP );
                        break;
                    case BasicStroke.CAP_ROUND:
                        contentWriter.setLineCap(PdfContentWriter.LineCap.ROUND_CAP );
                        break;
                    case BasicStroke.CAP_SQUARE:
                        contentWriter.setLineCap(PdfContentWriter.LineCap.SQUARE_CAP );
                        break;
                    default:
                        break;
                    }
                }
                if (lineJoinStyle != strokePaint.getLineJoin()) {
                    lineJoinStyle = strokePaint.getLineJoin();
                    switch (strokePaint.getLineJoin()) {
                    case BasicStroke.JOIN_MITER:
                        contentWriter.setLineJoin(PdfContentWriter.LineJoin.MITER);
                        break;
                    case BasicStroke.JOIN_ROUND:
                        contentWriter.setLineJoin(PdfContentWriter.LineJoin.ROUND);
                        break;
                    case BasicStroke.JOIN_BEVEL:
                        contentWriter.setLineJoin(PdfContentWriter.LineJoin.BEVEL);
                        break;
                    default:
                        break;
                    }
                }
                float[] dash = strokePaint.getDashArray();
                // Arrays.equals treats the null dash array of a solid stroke as different from the
                // empty array set by resetState, so the first stroke after a reset writes the dash
                // once.
                if (!Arrays.equals(dashArray, dash) || dashPhase != strokePaint.getDashPhase()) {
                    this.dashArray = dash;
                    this.dashPhase = strokePaint.getDashPhase();
                    contentWriter.setDash(dashPhase, dashArray );
                }
            }
        }
    }

    /**
     * Writes the fill when the paint or composite changed, when the last fill was a rasterized
     * fallback, or when a pattern is active and the transform has moved since it was registered.
     */
    void applyPaint(FormulaFeatures graphicsSource, Rectangle2D shapeBounds, Shape shape) {
        Paint paint = null;
        Composite composite = null;
        if (paintDirty) {
            paint = graphicsSource.getPaint();
            composite = graphicsSource.getComposite();
            paintDirty = !Objects.equals(fillPaint, paint) || !Objects.equals(this.composite, composite);
        }
        if (paintDirty || usesFallbackPaint || !(fillPaint instanceof Color) && !currentTransform.equals(savedTransform)) {
            if (paint == null) {
                paint = graphicsSource.getPaint();
            }
            if (composite == null) {
                composite = graphicsSource.getComposite();
            }
            int alphaValue;
            // The composite's alpha is scaled to 0..255 and truncated, so 0.5 gives 127. Other
            // composites count as opaque.
            if(composite instanceof AlphaComposite) {
                alphaValue = (int)(255 * ((AlphaComposite)composite).getAlpha());
            } else if(composite instanceof BlendComposite) {
                alphaValue = (int)(255 * ((BlendComposite)composite).getAlpha());
            } else {
                alphaValue = 255;
            }
            usesFallbackPaint = false;
            if (paint instanceof Color) {
                Color color = (Color)paint;
                // Combines this with the color's own alpha: alpha 128 under composite 0.5 gives
                // 128 * 127 / 255 = 63.
                alphaValue = color.getAlpha() * alphaValue / 255;
                // packed with red in the lowest byte
                int col = color.getBlue() << 16 | color.getGreen() << 8 | color.getRed();
                // Pure red (255, 0, 0) packs to 0x0000FF; both stroke and fill get it.
                contentWriter.setStrokeColor(col);
                contentWriter.setFillColor(col);
            } else {
                String ref = null;
                this.savedTransform = new AffineTransform(currentTransform);
                if( paint instanceof GradientPaint )
                {
                    GradientPaint gradient = (GradientPaint)paint;
                    ColorInterpolationFunction f0 = new ColorInterpolationFunction( context, gradient.getColor1(), gradient.getColor2() );
                    Point2D p1 = gradient.getPoint1();
                    Point2D p2 = gradient.getPoint2();
                    warnUnsupportedAlpha( gradient.getColor1(), gradient.getColor2() );
                    if( gradient.isCyclic() )
                    {
                        // The two-color ramp repeats over the domain -32 to 32, while the axis is
                        // stretched by 32 gradient lengths each way and shifted by half the
                        // gradient vector. For p1 (0,0) and p2 (10,0), the axis runs from (-315,0)
                        // to (335,0).
                        final int WEIGHT = 32;
                        RepeatingFunction repeating = new RepeatingFunction( context, f0, WEIGHT );
                        double dx = WEIGHT * (p2.getX() - p1.getX());
                        double dy = WEIGHT * (p2.getY() - p1.getY());
                        final double width2 = (p2.getX() - p1.getX()) * 0.5;
                        final double height2 = (p2.getY() - p1.getY()) * 0.5;
                        PdfLinearShading shading = new PdfLinearShading( context, p1.getX() - dx + width2, p1.getY() - dy + height2, p2.getX() + dx + width2, p2.getY() + dy + height2, repeating );
                        shading.setDomain( -WEIGHT, WEIGHT );
                        ref = resources.registerPattern( new PdfPatternWrapper( context, currentTransform, shading ) );
                    }
                    else
                    {
                        PdfLinearShading shading = new PdfLinearShading( context, p1.getX(), p1.getY(), p2.getX(), p2.getY(), f0 );
                        ref = resources.registerPattern( new PdfPatternWrapper( context, currentTransform, shading ) );
                    }
                }
                else if( paint instanceof LinearGradientPaint )
                {
                    LinearGradientPaint gradient = (LinearGradientPaint)paint;
                    float[] bounds = gradient.getFractions();

                    Point2D p1 = gradient.getStartPoint();
                    Point2D p2 = gradient.getEndPoint();

                    Color[] colors = gradient.getColors();
                    warnUnsupportedAlpha( colors );
                    // n fractions give n - 1 two-color segments and n - 2 inner bounds. Fractions
                    // 0, 0.3 and 1 give color0 to color1 and color1 to color2, split at 0.3.
                    FunctionBase[] functions = new FunctionBase[bounds.length - 1];
                    float[] bounds2 = new float[bounds.length - 2];
                    for( int i = 1; i < bounds.length; i++ )
                    {
                        if( i != bounds.length - 1 )
                        {
                            bounds2[i - 1] = bounds[i];
                        }
                        functions[i - 1] = new ColorInterpolationFunction( context, colors[i - 1], colors[i] );
                    }

                    StitchingFunction f = new StitchingFunction( context, functions, bounds2 );
                    PdfLinearShading shading = new PdfLinearShading( context, p1.getX(), p1.getY(), p2.getX(), p2.getY(), f );
                    ref = resources.registerPattern( new PdfPatternWrapper( context, currentTransform, shading ) );
                }
                else if( paint instanceof RadialGradientPaint )
                {
                    RadialGradientPaint gradient = (RadialGradientPaint)paint;
                    float[] bounds = gradient.getFractions();
                    Color[] colors = gradient.getColors();
                    warnUnsupportedAlpha( colors );
                    FunctionBase[] functions = new FunctionBase[bounds.length - 1];
                    float[] bounds2 = new float[bounds.length - 2];
                    for( int i = 1; i < bounds.length; i++ )
                    {
                        if( i != bounds.length - 1 )
                        {
                            bounds2[i - 1] = bounds[i];
                        }
                        functions[i - 1] = new ColorInterpolationFunction( context, colors[i - 1], colors[i] );
                    }
                    StitchingFunction f = new StitchingFunction( context, functions, bounds2 );
                    // focus holds the center point. Both circles of the shading are centered
                    // there, with radius 0 and the gradient radius, so a different focus point
                    // only produces a warning.
                    Point2D focus = gradient.getCenterPoint();
                    if( !gradient.getCenterPoint().equals( gradient.getFocusPoint() ) )
                    {
                        try
                        {
                            FormulaFeatures.warn( "Radial gradient with centerPoint != focusPaint are not supported" );
                        }
                        catch( Exception e )
                        {
                            //ignore
                        }
                    }
                    PdfRadialShading shading = new PdfRadialShading( context, focus.getX(), focus.getY(), 0, focus.getX(), focus.getY(), gradient.getRadius(), f );
                    ref = resources.registerPattern( new PdfPatternWrapper( context, currentTransform, shading ) );
                }
                else if( paint instanceof TexturePaint )
                {
                    TexturePaint texturePaint = (TexturePaint)paint;
                    ImageXObject imageXObject = new ImageXObject( context, texturePaint.getImage() );
                    resources.addImage( imageXObject );
                    Rectangle2D rectangle2D = texturePaint.getAnchorRect();
                    // The anchor rectangle is mapped to device space, and the image is placed at
                    // the top-left of its bounding box with that box's size.
                    Rectangle2D transformedRect = currentTransform.createTransformedShape( rectangle2D ).getBounds2D();
                    AffineTransform imageTransform = AffineTransform.getTranslateInstance( transformedRect.getX(), transformedRect.getY() );
                    PdfImageXObject pdfImageXObject = new PdfImageXObject( context, imageXObject, transformedRect.getWidth(), transformedRect.getHeight(), imageTransform );
                    ref = resources.registerPattern( pdfImageXObject );
                } else {
                    // When this returns null, no pattern operator is written and the previous fill
                    // stays in effect.
                    ref = new PaintImageRasterizer(paint, resources, context).createPatternImage(shapeBounds, currentTransform, shape);
                    usesFallbackPaint = true;
                }
                if( ref != null )
                {
                    contentWriter.setFillPattern( ref );
                }
            }
            // With transparency disabled, no alpha is written and the cached value stays as it
            // was.
            if( !context.getSettings().isTransparencyDisabled() && alphaValue != this.alpha )
            {
                this.alpha = alphaValue;
                contentWriter.setGraphicsState( resources.getGraphicsStates().getForAlpha( alphaValue ) );
            }
            this.fillPaint = paint;
            this.composite = composite;
            this.paintDirty = false;
        }
    }

    /**
     * Warns for each color whose alpha is below 255. Any exception from the warning is ignored so
     * drawing goes on.
     */
    private static void warnUnsupportedAlpha( Color... colors )
    {
        for( Color color : colors )
        {
            if( color.getAlpha() != 255 )
            {
                try
                {
                    FormulaFeatures.warn( "Gradients with alpha transparency are not supported " + color );
                }
                catch( Exception e )
                {
                    //ignore
                }
            }
        }
    }

    /**
     * The mark methods only set flags; the comparison and output happen on the next applyState.
     */
    void markClipDirty()
    {
        this.clipDirty = true;
    }

    void markTransformDirty()
    {
        this.transformDirty = true;
    }

    void markPaintDirty()
    {
        this.paintDirty = true;
    }

    void markStrokeDirty()
    {
        this.strokeDirty = true;
    }

}
