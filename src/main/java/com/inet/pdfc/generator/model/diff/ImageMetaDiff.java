package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.ImageMetaData;

/**
 * Diff for image meta data
 */
@JsonData
public class ImageMetaDiff extends AttributeDifference<Object>
{

    /**
     * A new ImageMetaDiff
     * 
     * @param key the key that have different meta data in the images
     * @param oldDesc description of the expected element
     * @param newDesc description of the actual element
     */
    public ImageMetaDiff( ImageMetaData.KEY key, Object oldDesc, Object newDesc )
    {
        // The key is built from the lower-cased meta key name.
        super( TYPE.IMG_META, oldDesc, newDesc, "module.image.diff.meta." + key.name().toLowerCase() );
    }

    @Override
    public String getMessage()
    {
        // Always passes the raw values, even when they are null after deserialization.
        return Msg.getMsg( getMessageKey(), getOldValue(), getNewValue() );
    }

}
