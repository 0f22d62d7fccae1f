/*
 * Keeps a drawing layer that paints into its own ARGB image and is later blended onto a parent
 * layer through a BlendComposite whose backdrop is the image behind it. The layer image and its
 * Graphics2D are created lazily by obtainGraphics, sized like the backdrop image, with settings
 * taken from baseGraphics. compositeLayer draws a child layer's image in device space onto this
 * layer and then restores transform, clip and composite. The knockout and isolate flags choose
 * which image serves as the blending backdrop.
 */
package com.inet.shared.utils;

import com.inet.logging.LogManager;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class GraphicLayer {

    private final Rectangle2D imgBounds;

    private final boolean knockout;

    private final boolean isolate;

    private BufferedImage backdropImage;
    private Graphics2D graphics;
    private BlendComposite composite;
    private Graphics2D baseGraphics; // needed to recreate the graphics2D object

    private BufferedImage layerImage;
    private BufferedImage compositeImage;

    AffineTransform previousTransform;

    /**
     *
     * @return the bounds of the image, the coordinates do not have to be 0
     */
    public Rectangle2D getImgBounds() {
        return imgBounds;
    }

    /**
     * Sets no backdrop, graphics or composite; copy relies on this and fills those fields itself.
     */
    GraphicLayer(Rectangle2D imgBounds, boolean knockout, boolean isolated) {
        previousTransform = new AffineTransform();
        this.imgBounds = imgBounds;
        this.knockout = knockout;
        isolate = isolated;
    }

    GraphicLayer(BufferedImage backDrop, BlendComposite blendComposite, Graphics2D g, Rectangle2D imgBounds,
            boolean knockout, boolean isolate, AffineTransform initialTransformation) {
        this(imgBounds, knockout, isolate);
        // An own context derived from g, later the settings source for the layer graphics in
        // obtainGraphics.
        this.baseGraphics = (Graphics2D)g.create();
        // Remembers the parent's transform; getPreviousLayerTransformation hands out copies of it.
        previousTransform = g.getTransform();

        this.backdropImage = backDrop;
        this.composite = blendComposite;
        this.composite.setBackdrop(backDrop);

        if (blendComposite.getMask() != null) {
            // With a mask, the composite is swapped for one whose mask is rendered into an
            // imgBounds-sized image.
            this.composite = applyMask(blendComposite, imgBounds, g, initialTransformation);
        }
    }

    public AffineTransform getPreviousLayerTransformation() {
        return new AffineTransform(previousTransform);
    }

    private static BlendComposite applyMask(BlendComposite blendComposite, Rectangle2D imgBounds,
            Graphics2D baseGraphics, AffineTransform initialTransformation) {
        BlendComposite updatedComposite = blendComposite;
        if (blendComposite.getMask() != null) {
            // Keeps mode and alpha of the given composite; the mask source is replaced by the
            // rendered mask image set below.
            updatedComposite = new BlendComposite(blendComposite.getMode(), blendComposite.getAlpha());

            // Size is rounded from the bounds, e.g. a width of 100.6 gives 101 pixels.
            BufferedImage mask =
                new BufferedImage((int)Math.round(imgBounds.getWidth()), (int)Math.round(imgBounds.getHeight()),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2dMask = mask.createGraphics();
            LayerGraphics2D.copyGraphicSettings(baseGraphics, g2dMask);
            // The mask is drawn under the initial transformation so it lines up with the layer
            // content.
            g2dMask.transform(initialTransformation);
            g2dMask.drawImage(blendComposite.getMask(), 0, 0, null);
            g2dMask.dispose();

            updatedComposite.setBackdrop(blendComposite.getBackdrop());
            updatedComposite.setMaskImage(mask);
        }
        return updatedComposite;
    }

    /**
     * @return the composite
     */
    public BlendComposite getComposite() {
        return composite;
    }

    void applyComposite(Composite composite) {
        // The backdrop is set first so this composite blends against this layer's backdrop image.
        if (composite instanceof BlendComposite) {
            ((BlendComposite)composite).setBackdrop(backdropImage);
        }

        obtainGraphics(false).setComposite(composite);
    }

    /**
     *
     * @return the image for this layer
     */
    BufferedImage getLayerImage() {
        // Resets the composite's backdrop to this layer's backdrop each time the image is fetched;
        // the image is null until obtainGraphics has run.
        this.composite.setBackdrop(backdropImage);
        return layerImage;
    }

    BufferedImage getCompositeBackdrop() {
        // Knockout blends against the backdrop alone and isolate against the layer's own image;
        // otherwise both are flattened into compositeImage.
        if (knockout) {
            return backdropImage;
        } else if (isolate) {
            return layerImage;
        }

        // Allocated once and reused, so each call overwrites the previous flattened result.
        if (compositeImage == null) {
            compositeImage =
                new BufferedImage(backdropImage.getWidth(), backdropImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
        }

        Graphics2D compositeGraphics = compositeImage.createGraphics();

        compositeGraphics.setColor(new Color(0, 0, 0, 0));
        compositeGraphics.fillRect(0, 0, backdropImage.getWidth(), backdropImage.getHeight());

        compositeGraphics.drawImage(backdropImage, 0, 0, null);
        compositeGraphics.drawImage(getLayerImage(), 0, 0, null);

        compositeGraphics.dispose();

        return compositeImage;
    }

    Graphics2D obtainGraphics(boolean refreshBackdrop) {
        if (graphics == null) {
            // Sized from backdropImage, so a backdrop must be present before the first call.
            layerImage =
                new BufferedImage(backdropImage.getWidth(), backdropImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
            graphics = layerImage.createGraphics();
            LayerGraphics2D.copyGraphicSettings(baseGraphics, graphics);
        }

        // Lets a BlendComposite see everything drawn so far, not only the original backdrop.
        if (refreshBackdrop) {
            if (graphics.getComposite() instanceof BlendComposite) {
                ((BlendComposite)graphics.getComposite()).setBackdrop(getCompositeBackdrop());
            }
        }

        return graphics;
    }

    void compositeLayer(GraphicLayer layer) {
        BufferedImage img = layer.getLayerImage();
        Graphics2D g = obtainGraphics(true);

        final Shape clip = g.getClip();
        final AffineTransform at = g.getTransform();
        try {
            // Undoing the current transform draws the child image at device pixel 0,0; the clip is
            // mapped into device space so the same region stays clipped.
            g.transform(at.createInverse());
            g.setClip(at.createTransformedShape(clip));
        } catch (NoninvertibleTransformException e) {
            // If the transform cannot be inverted, the error is logged and drawing continues under
            // the current transform.
            LogManager.getApplicationLogger().error(e);
        }

        Composite origComposite = g.getComposite();
        // The child's composite blends against this layer's backdrop as chosen by
        // getCompositeBackdrop.
        layer.getComposite().setBackdrop(this.getCompositeBackdrop());
        g.setComposite(layer.getComposite());
        g.drawImage(img, 0, 0, null);

        // restore the transformation first so the clip is set in the original user space
        g.transform(at);
        g.setClip(clip);
        g.setComposite(origComposite);
    }

    GraphicLayer copy() {
        // The copy shares images and composite with this layer but gets its own Graphics2D; its
        // previousTransform stays the identity.
        GraphicLayer copy = new GraphicLayer(this.imgBounds, this.knockout, this.isolate);
        copy.graphics = (Graphics2D)obtainGraphics(false).create();
        copy.backdropImage = backdropImage;
        copy.layerImage = layerImage;
        copy.composite = composite;
        return copy;
    }

    void recreateGraphics() {
        // Replaces the graphics with a new context derived from the current one, carrying over its
        // state.
        this.graphics = (Graphics2D)graphics.create();
    }

    @Override
    public String toString() {
        // Calls obtainGraphics, so printing a layer can create its image and graphics.
        return "GraphicLayer{"
            + "imgBounds=" + imgBounds
            + ", knockout=" + knockout
            + ", isolate=" + isolate
            + ", composite=" + composite
            + ", transformation=" + obtainGraphics(false).getTransform() + "}";
    }

}
