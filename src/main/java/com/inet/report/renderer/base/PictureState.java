package com.inet.report.renderer.base;

import com.inet.report.AbstractPictureElement;
import com.inet.report.Picture;
import com.inet.report.PicturePropertiesUtils;
import com.inet.report.Utils;
import com.inet.report.encode.Decoder;
import com.inet.report.encode.DecoderFactory;

/**
 * The state during rendering of a Picture.
 */
public class PictureState extends ElementState<AbstractPictureElement>
{

    private Decoder decoder;

    /**
     * Set only as a side effect of createDecoder, and stays false until that has run for a
     * Picture.
     */
    private boolean dynamicImageLocation;

    /**
     * Init the {@link PictureState}
     * 
     * @param parent the parent section state
     * @param model the picture model
     */
    public PictureState( SectionState parent, AbstractPictureElement model )
    {
        super( parent, model );
    }

    /**
     * get the decoder
     * 
     * @return Decoder
     */
    public Decoder getDecoder()
    {
        return decoder;
    }

    /**
     * Create a Decoder. If a decoder is created, the image should be decoded after this call. This decoder is return by
     * {@link #getDecoder()}.
     * 
     * @return the created Decoder.
     */
    public Decoder createDecoder()
    {
        AbstractPictureElement pic = getModel();
        if( pic instanceof Picture )
        {
            Picture field = (Picture)pic;

            // check for dynamic image
            String imageLocationFormula = PicturePropertiesUtils.evalImageLocation( field );
            // A null or empty location formula means a static image.
            dynamicImageLocation = imageLocationFormula != null && !imageLocationFormula.isEmpty();
            if( dynamicImageLocation )
            {
                byte[] addBinaryData = PicturePropertiesUtils.getImageDataFromLocation( imageLocationFormula );
                if( addBinaryData != null )
                {
                    Decoder dec =
                        DecoderFactory.getDecoder( addBinaryData, 0, addBinaryData.length );
                    // If the location data cannot be decoded, the field's own decoder is used.
                    if( dec != null )
                    {
                        return dec;
                    }
                }
                else
                {
                    // No data was found at the location, so the field's own decoder is used.
                    return PicturePropertiesUtils.getDecoder( field );
                }
            }

            return PicturePropertiesUtils.getDecoder( field );
        }
        // Non-Picture models get no decoder.
        return null;
    }

    /**
     * if dynamic Image is used
     * 
     * @return true if dynamic Image is used
     */
    public boolean isDynamicImageLocation()
    {
        return dynamicImageLocation;
    }

    /**
     * Set the a external Decoder
     * 
     * @param decoder the decoder
     */
    public void setDecoder( Decoder decoder )
    {
        this.decoder = decoder;
    }

    /**
     * The additional scaling factor to calculate the layout of the picture.
     * 
     * @return the factor.
     */
    public double getWidthRenderingFactor()
    {
        double f = 1d;
        // The decoder's resolution scale is applied only for reports where isCRReport is true, and
        // only after a decoder has been set.
        if( decoder != null && Utils.getRenderer( getModel() ).isCRReport() )
        {
            f *= decoder.getResolutionScaleX();
        }
        return getModel().getWidthScalingFactor() * f;
    }

    /**
     * The additional scaling factor to calculate the layout of the picture.
     * 
     * @return the factor.
     */
    public double getHeightRenderingFactor()
    {
        double f = 1d;
        if( decoder != null && Utils.getRenderer( getModel() ).isCRReport() )
        {
            f *= decoder.getResolutionScaleY();
        }
        return getModel().getHeightScalingFactor() * f;
    }

}
