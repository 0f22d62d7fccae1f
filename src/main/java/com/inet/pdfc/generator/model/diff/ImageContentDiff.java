/*
 * Signals that image contents differ without carrying values: both values are null, so the
 * descriptors are "null" and getMessage uses only the message key.
 */
package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;
import com.inet.pdfc.i18n.Msg;

import java.io.Serializable;

/**
 * Diff between 2 image contents
 */
@JsonData
public class ImageContentDiff extends AttributeDifference<Serializable>
{

    /**
     * A new ImageContentDiff
     */
    public ImageContentDiff()
    {
        super( TYPE.IMG_CONTENT, null, null, "module.image.diff.Content" );
    }

    @Override
    public String getMessage()
    {
        return Msg.getMsg( getMessageKey() );
    }

}
