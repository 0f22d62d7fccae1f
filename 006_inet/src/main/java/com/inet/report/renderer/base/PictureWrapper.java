/*
 * Holds per-element picture state for rendering: a decoder supplied from outside, a flag telling
 * whether embedded data was found, and rendering scale factors. createImageDecoder builds a
 * decoder but does not store it. Callers pass it to setImageDecoder, and only then do the factor
 * methods use its resolution.
 */
package com.inet.report.renderer.base;

import com.inet.report.AbstractPictureElement;
import com.inet.report.Picture;
import com.inet.report.PictureUtils;
import com.inet.report.ReportServerSetup;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.ImageDecoder;

/**
 * Stores cached information for pictures
 */
public class PictureWrapper extends ElementState<AbstractPictureElement>
{

    /**
     * Null until setImageDecoder is called. While null, both rendering factors fall back to a
     * resolution scale of 1.
     */
    private ImageDecoder imageDecoder;

    private boolean embeddedData;

    public PictureWrapper( Renderer parent, AbstractPictureElement parentElement )
    {
        super( parent, parentElement );
    }

    public ImageDecoder getImageDecoder()
    {
        return imageDecoder;
    }

    public void setImageDecoder( ImageDecoder imageDecoder )
    {
        this.imageDecoder = imageDecoder;
    }

    public ImageDecoder createImageDecoder()
    {
        AbstractPictureElement element = getElement();
        if( element instanceof Picture )
        {
            Picture picture = (Picture)element;
            String embeded = PictureUtils.getEmbeddedData( picture );
            // Recomputed on every call for Picture elements. For any other element type the
            // previous value stays.
            embeddedData = embeded != null && !embeded.isEmpty();
            if( embeddedData )
            {
                byte[] data = PictureUtils.decodeData( embeded );
                // If the embedded text could not be decoded into bytes, the picture's own decoder
                // is used instead.
                if( data == null )
                {
                    return PictureUtils.getDecoder( picture );
                }
                ImageDecoder decoder = DecoderFactory.getDecoder( data, 0, data.length );
                // If the factory cannot build a decoder from the embedded bytes, control falls
                // through to the picture's own decoder below.
                if( decoder != null )
                {
                    return decoder;
                }
            }
            return PictureUtils.getDecoder( picture );
        }
        // Element types other than Picture get no decoder.
        return null;
    }

    /**
     * @return if the image data is embedded
     */
    public boolean isEmbeddedData()
    {
        return embeddedData;
    }

    public double getWidthRenderingFactor()
    {
        double factor = 1;
        // The decoder's resolution scale applies only with a decoder and custom paper. For
        // example, a scale of 0.5 and an element width factor of 2 give 1.0.
        if( imageDecoder != null && ReportServerSetup.getElementContext( getElement() ).hasCustomPaper() )
        {
            factor = imageDecoder.getResolutionScaleX();
        }

        return factor * getElement().getWidthScalingFactor();
    }

    public double getHeightRenderingFactor()
    {
        double factor = 1;
        // Same rule as the width factor, using the vertical resolution scale and the height
        // scaling factor.
        if( imageDecoder != null && ReportServerSetup.getElementContext( getElement() ).hasCustomPaper() )
        {
            factor = imageDecoder.getResolutionScaleY();
        }

        return factor * getElement().getHeightScalingFactor();
    }
}
