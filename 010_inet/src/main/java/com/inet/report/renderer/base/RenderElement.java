package com.inet.report.renderer.base;

import com.inet.report.AbstractPictureElement;
import com.inet.report.Picture;
import com.inet.report.PictureUtil;
import com.inet.report.ReportStartup;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.EncodedPicture;

/**
 * Represents the state and decoding data for rendering picture elements, including the decoder,
 * whether an image location is set, and scaling factors for width and height adjustments.
 */
public class RenderElement extends RenderItem<AbstractPictureElement> {

    /**
     * Decoder for this picture element.
     */
    private EncodedPicture decoder;

    /**
     * Flag indicating whether the last call of {@link #loadDecoder()} found an image location.
     */
    private boolean hasEmbeddedData;

    /**
     * Creates a new RenderElement for the given picture element.
     *
     * @param parent  the parent render cell in the layout hierarchy
     * @param element the picture element to render
     */
    public RenderElement(RenderCell parent, AbstractPictureElement element) {
        super(parent, element);
    }

    /**
     * Returns the decoder.
     *
     * @return the encoded picture decoder, or null if not set
     */
    public EncodedPicture getDecoder() {
        return this.decoder;
    }

    /**
     * Loads the decoder for the picture element.
     * <p>
     * If the picture has an image location, the image data is read from it and decoded.
     * Otherwise, or if that fails, the decoder is taken from {@link PictureUtil#getEmbeddedDecoder}.
     * </p>
     *
     * @return the loaded decoder, or null if the element is not a {@link Picture}
     */
    public EncodedPicture loadDecoder() {
        AbstractPictureElement element = getElement();
        if (element instanceof Picture) {
            Picture picture = (Picture) element;
            String imageLocation = PictureUtil.getImageLocation(picture);
            // Records only that a location exists, not that its data could be read or decoded. A
            // non-Picture element leaves the previous value in place.
            this.hasEmbeddedData = imageLocation != null && !imageLocation.isEmpty();
            if (this.hasEmbeddedData) {
                byte[] imageData = PictureUtil.readImageBytes(imageLocation);
                if (imageData == null) {
                    // Unreadable location data falls back to the embedded decoder.
                    return PictureUtil.getEmbeddedDecoder(picture);
                }

                // Bytes that no decoder accepts also fall back to the embedded decoder.
                EncodedPicture decoder = DecoderFactory.getDecoder(imageData, 0, imageData.length);
                if (decoder != null) {
                    // The decoder is returned, not stored. Call setDecoder so that getDecoder and
                    // the rendering factors use it.
                    return decoder;
                }
            }
            return PictureUtil.getEmbeddedDecoder(picture);
        }
        return null;
    }

    /**
     * Returns whether the last call of {@link #loadDecoder()} found an image location.
     *
     * @return true if the picture has an image location, false otherwise
     */
    public boolean isEmbeddedDataPresent() {
        return this.hasEmbeddedData;
    }

    /**
     * Sets the decoder.
     *
     * @param decoder the encoded picture decoder to use
     */
    public void setDecoder(EncodedPicture decoder) {
        this.decoder = decoder;
    }

    /**
     * Calculates the width rendering factor for this picture element.
     *
     * <p>The factor is derived from the decoder's resolution and the element's
     * width scaling factor.</p>
     *
     * @return the effective width scaling factor for rendering
     */
    public double getWidthRenderingFactor() {
        double factor = 1.0;
        // Only the decoder set through setDecoder counts. For example, width scaling 0.5 with
        // resolution scale 2.0 gives 1.0; without a decoder, or with resolution scaling off, it
        // stays 0.5.
        if (this.decoder != null && ReportStartup.getElementData(getElement()).isResolutionScalingUsed()) {
            factor = this.decoder.getResolutionScaleX();
        }
        return getElement().getWidthScalingFactor() * factor;
    }

    /**
     * Calculates the height rendering factor for this picture element.
     *
     * <p>The factor is derived from the decoder's resolution and the element's
     * height scaling factor.</p>
     *
     * @return the effective height scaling factor for rendering
     */
    public double getHeightRenderingFactor() {
        double factor = 1.0;
        // Same rule as the width factor, using the vertical resolution scale.
        if (this.decoder != null && ReportStartup.getElementData(getElement()).isResolutionScalingUsed()) {
            factor = this.decoder.getResolutionScaleY();
        }
        return getElement().getHeightScalingFactor() * factor;
    }
}
