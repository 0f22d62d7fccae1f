package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;

/**
 * Diff between 2 miscellaneous attributes
 */
@JsonData
public class MiscAttributeDifference extends AttributeDifference<Object>
{

    /**
     * A new MiscAttributeDifference
     * 
     * @param oldDesc description of the expected element
     * @param newDesc description of the actual element
     * @param messageKey the key of the message describing the difference
     */
    public MiscAttributeDifference( Object oldDesc, Object newDesc, String messageKey )
    {
        // The caller supplies the message key, and the values are shown through String.valueOf.
        super( TYPE.MISC, oldDesc, newDesc, messageKey );
    }


}
