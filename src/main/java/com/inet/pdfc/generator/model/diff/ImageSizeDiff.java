package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;
import com.inet.pdfc.i18n.Msg;

import java.awt.Dimension;

/**
 * Diff between the image size
 */
@JsonData
public class ImageSizeDiff extends AttributeDifference<Dimension>
{

    /**
     * A new ImageSizeDiff
     * 
     * @param oldDesc description of the expected element
     * @param newDesc description of the actual element
     */
    public ImageSizeDiff( Dimension oldDesc, Dimension newDesc )
    {
        super( TYPE.IMG_SIZE, oldDesc, newDesc, "module.image.diff.WrongImageSize" );
    }

    @Override
    public String getMessage()
    {
        if( getOldValue() == null && getNewValue() == null )
        {
            return super.getMessage();
        }
        // Passes width and height separately; a single null value throws.
        return Msg.getMsg( getMessageKey(), getOldValue().getWidth(), getOldValue().getHeight(),
                           getNewValue().getWidth(), getNewValue().getHeight() );
    }

}
