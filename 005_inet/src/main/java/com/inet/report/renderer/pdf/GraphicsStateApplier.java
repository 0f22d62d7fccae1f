/*
 * Keeps a cached copy of what has already been written to a PDF page's content stream, and writes
 * only the operators needed to match a GraphicsState before each fill or stroke. applyState
 * compares the clip and transform with the cached copies. When either differs, it restores and
 * then re-saves the PDF graphics state, resets the cache to the PDF defaults, and concatenates the
 * transform and clip. That in turn forces the paint and stroke to be written again. applyPaint
 * maps solid colors, gradients, textures and any other paint to fill and stroke colors, shading
 * patterns or rasterized images, and sets an alpha ExtGState. Dirty flags, set by the mark and set
 * methods or by passing a different state object, tell the next call to re-read the state.
 */
package com.inet.report.renderer.pdf;

import com.inet.report.renderer.pdf.model.AxialShading;
import com.inet.report.renderer.pdf.model.ContentWriter;
import com.inet.report.renderer.pdf.model.ExponentialFunction;
import com.inet.report.renderer.pdf.model.FunctionBase;
import com.inet.report.renderer.pdf.model.ImageXObject;
import com.inet.report.renderer.pdf.model.PatternPaint;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfResources;
import com.inet.report.renderer.pdf.model.PlacedImage;
import com.inet.report.renderer.pdf.model.RadialShading;
import com.inet.report.renderer.pdf.model.StitchingFunction;
import com.inet.report.renderer.pdf.model.SymmetricStitchingFunction;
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

/**
 * GraphicsStateApplier class to set a GraphicsState in the PDF model.
 *
  */
class GraphicsStateApplier {
    /**
     * PDF model in which the state should be applied.
     */
    private PdfDocument pdfModel;

    /**
     * Resource collection that is used to store any created XObject.
     */
    private PdfResources resources;

    /**
     * Current page content to write to.
     */
    private ContentWriter contentWriter;

    /**
     * The current transform.
     */
    private AffineTransform currentTransform;

    /**
     * The current clip region.
     */
    private Shape currentClip;

    /**
     * Line cap style of the current stroke.
     */
    private int capStyle;

    /**
     * Line join style of the current stroke.
     */
    private int joinStyle;

    /**
     * Line width of the current stroke.
     */
    private double lineWidth;

    /**
     * Current dashing array.
     */
    private float[] dashArray;

    /**
     * Dahsing phase/offset.
     */
    private float dashPhase;

    /**
     * Current drawing paint.
     */
    private Paint currentPaint;

    /**
     * Current composite mode (drawing OP).
     */
    private Composite currentComposite;

    /**
     * transform to set a shader to the right position
     */
    private Object paintTransform;

    /**
     * Current drawing alpha (pdf xgs).
     */
    private int currentAlpha;

    /**
     * Flag set when paint is converted to a shape
     */
    private boolean paintIsShape;

    /**
     * Indicater property for applying an updated clip.
     */
    private boolean clipChanged;

    /**
     * Indicater property for applying an updated transform.
     */
    private boolean transformChanged;

    /**
     * Indicater property for applying an updated paint.
     */
    private boolean paintChanged;

    /**
     * Indicater property for applying an updated stroke.
     */
    private boolean strokeChanged;

    //contains transform, clip, paint, stroke and composite
    private GraphicsState graphicsState;

    /**
     * Constructs a new <code>GraphicsStateApplier</code> instance initialized from the given model.
     *
     * @param resources collection that is used to store any created XObject
     * @param contentWriter page content to write to
     * @param state initial GraphicsState
     */
    GraphicsStateApplier( PdfResources resources, ContentWriter contentWriter, GraphicsState state ) {
        this.resources = resources;
        // The document model is taken from the resources, so every pattern, function and image
        // created here belongs to the same document as the resources that name them.
        this.pdfModel = resources.getModel();
        this.contentWriter = contentWriter;
        // The cache starts at the identity transform, and transform, clip and paint are flagged as
        // changed, so the first applyState compares the given state with these starting values
        // instead of skipping the comparison.
        this.currentTransform = new AffineTransform();
        this.transformChanged = true; //required for init with null
        this.clipChanged = true;
        this.paintChanged = true;
        this.graphicsState = state;
        // The defaults match the initial PDF graphics state: black, fully opaque, no clip, butt
        // caps, miter joins, width 1 and no dash. A value is therefore only written once it
        // differs from what the page already holds.
        resetDefaults();
    }

    private void resetDefaults() {
        // Reset "current" model
        currentPaint = Color.BLACK;
        currentComposite = AlphaComposite.SrcOver;
        currentAlpha = 255;
        currentClip = null;

        capStyle = BasicStroke.CAP_BUTT;
        dashArray = new float[0];
        joinStyle = BasicStroke.JOIN_MITER;
        lineWidth = 1f;
    }

    /**
     * Set a graphics state, modfied by flags, bounds.
     * Any changed state property is applied to the PDF model.
     *
     * @param state the GraphicsState to apply
     * @param flags bit mask, 1 for fill and 2 for stroke
     * @param bounds bounds of shape/text
     * @param shape shape shape/text
     */
    void applyState( GraphicsState state, int flags, Rectangle2D bounds, Shape shape ) {
        // Only object identity is compared here, so passing a different GraphicsState instance
        // marks every category dirty, even if its contents are equal.
        if (graphicsState != state) {
            graphicsState = state;
            clipChanged = true;
            transformChanged = true;
            paintChanged = true;
            strokeChanged = true;
        }
        AffineTransform at = null;
        Shape clip = null;
        if (clipChanged) {
            clip = state.getClip();
            // The flag stays set only when the clip really differs, so an equal clip does not
            // trigger the restore and save below.
            clipChanged = !Objects.equals(currentClip, clip);
        }
        if (transformChanged) {
            at = state.getInternalTransform();
            transformChanged = !Objects.equals(currentTransform, at);
        }

        // At least one of the two changed, but only that one was fetched above, so the other is
        // read here because both must be written again.
        if (transformChanged || clipChanged) {
            // apply new region
            if (clip == null) {
                clip = state.getClip();
            }
            if (at == null) {
                at = state.getInternalTransform();
            }
            // restore all state from the graphics stack
            contentWriter.restoreState();
            contentWriter.saveState();
            // After the restore, the page is back at the PDF defaults, so the cache is reset to
            // match and paint and stroke are flagged so that they will be written again.
            resetDefaults();
            // ...and reapply stroke and paint
            strokeChanged = true;
            paintChanged = true;

            // A copy is cached so that a later change to the state's transform object cannot
            // silently alter the cached value.
            currentTransform = new AffineTransform(at);
            // The transform is concatenated before the clip path is appended, so the clip
            // coordinates are interpreted in the transformed space.
            contentWriter.concatTransform(at);
            currentClip = clip;
            if (currentClip != null) {
                // The clip operator takes effect with the following path end, which discards the
                // path without painting it.
                contentWriter.appendPath(currentClip);
                contentWriter.clip();
                contentWriter.endPath();
            }
            clipChanged = false;
            transformChanged = false;
        }

        // apply paint
        if ((flags & 1) != 0) {
            applyPaint(state, bounds, shape);
        }

        // apply stroke
        if ((flags & 2) != 0) {
            // An unchanged stroke returns early, and the cached width, cap, join and dash are
            // kept.
            if (!strokeChanged) {
                return;
            }

            Stroke strokeStroke = state.getStroke();
            // Strokes other than BasicStroke write no line attributes.
            if (strokeStroke instanceof BasicStroke) {
                BasicStroke s = (BasicStroke) strokeStroke;
                // Each attribute is compared with its cached value on its own, so only the
                // attributes that differ are written.
                if (lineWidth != s.getLineWidth()) {
                    lineWidth = s.getLineWidth();
                    contentWriter.setLineWidth(lineWidth);
                }

                if (capStyle != s.getEndCap()) {
                    capStyle = s.getEndCap();
                    switch (capStyle) {
                        case BasicStroke.CAP_BUTT:
                            contentWriter.setLineCap(ContentWriter.CapStyle.BUTT_CAP);
                            break;
                        case BasicStroke.CAP_ROUND:
                            contentWriter.setLineCap(ContentWriter.CapStyle.ROUND_CAP);
                            break;
                        case BasicStroke.CAP_SQUARE:
                            contentWriter.setLineCap(ContentWriter.CapStyle.SQUARE_CAP);
                            break;
                    }
                }

                if (joinStyle != s.getLineJoin()) {
                    joinStyle = s.getLineJoin();
                    switch (s.getLineJoin()) {
                        case BasicStroke.JOIN_MITER:
                            contentWriter.setLineJoin(ContentWriter.JoinStyle.MITER);
                            break;
                        case BasicStroke.JOIN_ROUND:
                            contentWriter.setLineJoin(ContentWriter.JoinStyle.ROUND);
                            break;
                        case BasicStroke.JOIN_BEVEL:
                            contentWriter.setLineJoin(ContentWriter.JoinStyle.BEVEL);
                            break;
                    }
                }

                float[] darray = s.getDashArray();
                // The dash pattern and phase are written together whenever either one differs from
                // the cache.
                if (!Arrays.equals(dashArray, darray) || (dashPhase != s.getDashPhase())) {
                    dashArray = darray;
                    dashPhase = s.getDashPhase();
                    contentWriter.setDash(dashPhase, dashArray);
                }
            }
        }
    }

    /**
     * Apply the paint property to the content-stream if it is changed.
     *
     * @param state the GraphicsState to apply
     * @param bounds bounds of shape/text
     * @param shape shape
     */
    void applyPaint( GraphicsState state, Rectangle2D bounds, Shape shape ) {

        Paint paint = null;
        Composite composite = null;
        // The paint and composite are fetched only when flagged. The flag then stays set only if
        // one of them differs from the cached value.
        if (paintChanged) {
            paint = state.getPaint();
            composite = state.getComposite();

            paintChanged = !(Objects.equals(currentPaint, paint) && Objects.equals(currentComposite, composite));
        }
        // Skips the work when nothing changed, the last paint was not rasterized for a particular
        // shape, and either the paint is a solid color or the pattern was built for the current
        // transform. Patterns embed the transform, so an unchanged gradient must still be rebuilt
        // after the transform changes.
        if (!paintChanged && !paintIsShape && (currentPaint instanceof Color || currentTransform.equals(paintTransform))) {
            paintChanged = false;
            return;
        }

        if (paint == null) {
            paint = state.getPaint();
        }
        if (composite == null) {
            composite = state.getComposite();
        }

        // Converts the composite's alpha to the range 0 to 255 with truncation, so 0.5 gives 127.
        // Other composites stay fully opaque.
        int alpha = 255;
        if (composite instanceof AlphaComposite) {
            alpha = (int) (255 * ((AlphaComposite) composite).getAlpha());
        } else if (composite instanceof BlendComposite) {
            alpha = (int) (255 * ((BlendComposite) composite).getAlpha());
        }
        paintIsShape = false;

        if (paint instanceof Color) {
            Color color = (Color) paint;
            // The color's own alpha is multiplied in. For example, a composite alpha of 127 with a
            // color alpha of 128 gives 127*128/255 = 63.
            alpha = (alpha * color.getAlpha()) / 255;
            // Packs the color as 0xBBGGRR with red in the low byte, so pure red becomes 0x0000FF.
            // The same value is set for fill and stroke so either operation uses it.
            int c = (color.getBlue() << 16) | (color.getGreen() << 8) | (color.getRed());
            contentWriter.setFillColor(c);
            contentWriter.setStrokeColor(c);
        } else {
            String pattern = null;
            // Records the transform this pattern is built for, which the early-return check above
            // compares against.
            paintTransform = new AffineTransform(currentTransform);
            if (paint instanceof GradientPaint) {
                GradientPaint gradient = (GradientPaint) paint;

                // A single two-color function covers the whole gradient axis from color 1 to color
                // 2.
                ExponentialFunction startEmptyColor = new ExponentialFunction(pdfModel, gradient.getColor1(), gradient.getColor2());
                Point2D point1 = gradient.getPoint1();
                Point2D point2 = gradient.getPoint2();

                warnAlphaGradient(gradient.getColor1(), gradient.getColor2());

                // A cyclic gradient becomes a stitching function over 32 repetitions, with the
                // axis stretched to cover them.
                if (gradient.isCyclic()) {
                    int z = 32;
                    SymmetricStitchingFunction stitchingFunction = new SymmetricStitchingFunction(pdfModel, startEmptyColor, z);

                    // The axis is extended 32 vector lengths each way and shifted by half a
                    // vector. For points (0,0) and (10,0), this gives an axis from -315 to 325,
                    // which is 64 vector lengths and matches the domain of -32 to 32.
                    double patternWidthX = z * (point2.getX() - point1.getX());
                    double patternWidthY = z * (point2.getY() - point1.getY());
                    double patternOffsetX = (point2.getX() - point1.getX()) * 0.50;
                    double patternOffsetY = (point2.getY() - point1.getY()) * 0.50;

                    AxialShading axialShading = new AxialShading(
                            pdfModel,
                            point1.getX() - patternWidthX + patternOffsetX, point1.getY() - patternWidthY + patternOffsetY,
                            point2.getX() + patternWidthX + patternOffsetX, point2.getY() + patternWidthY + patternOffsetY,
                            stitchingFunction);

                    axialShading.setDomain(-32.0, 32.0);

                    pattern = resources.addResource(new PatternPaint(pdfModel, currentTransform, axialShading));

                } else {
                    // A non-cyclic gradient maps directly onto an axis from point 1 to point 2.
                    AxialShading axialShading = new AxialShading(pdfModel, point1.getX(), point1.getY(), point2.getX(), point2.getY(), startEmptyColor);

                    pattern = resources.addResource(new PatternPaint(pdfModel, currentTransform, axialShading));
                }
            } else if (paint instanceof LinearGradientPaint) {
                LinearGradientPaint gradient = (LinearGradientPaint) paint;

                float[] fractions = gradient.getFractions();
                Point2D p1 = gradient.getStartPoint();
                Point2D p2 = gradient.getEndPoint();

                Color[] colors = gradient.getColors();

                warnAlphaGradient(colors);

                // N fractions give N-1 two-color functions, one for each adjacent color pair, and
                // N-2 inner boundaries. For example, fractions {0, 0.3, 1} with colors A, B and C
                // give the functions A to B and B to C and the single bound 0.3.
                FunctionBase[] functions = new FunctionBase[fractions.length - 1];
                float[] bounds_ = new float[fractions.length - 2];
                for (int i = 1; i < fractions.length; i++) {
                    if (i != (fractions.length - 1)) {
                        bounds_[i - 1] = fractions[i];
                    }
                    functions[i - 1] = new ExponentialFunction(pdfModel, colors[i - 1], colors[i]);
                }

                StitchingFunction stitchingFunction = new StitchingFunction(pdfModel, functions, bounds_);
                AxialShading axialShading = new AxialShading(pdfModel, p1.getX(), p1.getY(), p2.getX(), p2.getY(), stitchingFunction);
                pattern = resources.addResource(new PatternPaint(pdfModel, currentTransform, axialShading));
            } else if (paint instanceof RadialGradientPaint) {
                RadialGradientPaint gradient = (RadialGradientPaint) paint;
                float[] fractions = gradient.getFractions();
                Color[] colors = gradient.getColors();

                warnAlphaGradient(colors);

                // Uses the same split as the linear case: one function for each adjacent color
                // pair, and the inner fractions as the bounds.
                FunctionBase[] functions = new FunctionBase[fractions.length - 1];
                float[] bounds_ = new float[fractions.length - 2];
                for (int i = 1; i < fractions.length; i++) {
                    if (i != (fractions.length - 1)) {
                        bounds_[i - 1] = fractions[i];
                    }
                    functions[i - 1] = new ExponentialFunction(pdfModel, colors[i - 1], colors[i]);
                }
                StitchingFunction stitchingFunction = new StitchingFunction(pdfModel, functions, bounds_);
                Point2D c1 = gradient.getCenterPoint();

                // A focus point away from the center only produces a warning, and the shading
                // below still uses the center. Exceptions from the warning are swallowed so that
                // painting continues.
                if (!gradient.getCenterPoint().equals(gradient.getFocusPoint())) {
                    try {
                        GraphicsState.warn("Radial gradient with centerPoint != focusPaint are not supported");
                    } catch (Exception e) {
                        //ignore
                    }
                }

                // Shades from a circle of radius 0 at the center out to the full radius.
                RadialShading radialShading = new RadialShading(pdfModel,
                        c1.getX(), c1.getY(), 0,
                        c1.getX(), c1.getY(), gradient.getRadius(),
                        stitchingFunction
                );
                pattern = resources.addResource(new PatternPaint(pdfModel, currentTransform, radialShading));
            } else if (paint instanceof TexturePaint) {
                TexturePaint texPaint = (TexturePaint) paint;
                // The texture image is registered once in the resources, and then placed at the
                // anchor rectangle's transformed bounds, translated to their origin and sized to
                // their width and height.
                ImageXObject image = new ImageXObject(pdfModel, texPaint.getImage());
                resources.addImage(image);
                Rectangle2D rect = texPaint.getAnchorRect();
                rect = currentTransform.createTransformedShape(rect).getBounds2D();
                AffineTransform at = AffineTransform.getTranslateInstance(rect.getX(), rect.getY());

                PlacedImage img = new PlacedImage(pdfModel, image, rect.getWidth(), rect.getHeight(), at);
                pattern = resources.addResource(img);
            } else {
                //Unknown paint, draw as image
                pattern = new ShapePaintRenderer(paint, resources, pdfModel).renderToImage(bounds, currentTransform, shape);
                paintIsShape = true;
            }
            if (pattern != null) {
                contentWriter.setPattern(pattern);
            }
        }

        // Alpha is only written when transparency is enabled and the value differs from the cache.
        // It goes through a shared ExtGState for that alpha value.
        if (!pdfModel.getSettings().isTransparencyDisabled()) {
            if (alpha != currentAlpha) {
                currentAlpha = alpha;
                contentWriter.setExtGState(resources.getExtGStates().getAlphaState(currentAlpha));
            }
        }
        // The cache is updated only after everything has been written, so an exception part way
        // through leaves the paint flagged for the next call.
        currentPaint = paint;
        currentComposite = composite;
        paintChanged = false;
    }

    /**
     * PDF doesn't support alpha gradients. Create a warning
     */
    private static void warnAlphaGradient( Color... colors ) {
        // Each non-opaque color produces its own warning, and a failure while warning is ignored.
        for (Color color : colors) {
            if (color.getAlpha() != 255) {
                try {
                    GraphicsState.warn("Gradients with alpha transparency are not supported " + color);
                } catch (Exception ex) {
                    //ignore
                }
            }
        }
    }

    void markClipChanged() {
        // Makes the next applyState re-read the clip even when the same state object is passed.
        clipChanged = true;
    }

    void markTransformChanged() {
        // Makes the next applyState re-read the transform even when the same state object is
        // passed.
        transformChanged = true;
    }

    void setPaintChanged() {
        // Makes the next applyPaint re-read the paint and composite.
        paintChanged = true;
    }

    void setStrokeChanged() {
        // Makes the next stroke call compare the stroke attributes again instead of returning
        // early.
        strokeChanged = true;
    }

}
