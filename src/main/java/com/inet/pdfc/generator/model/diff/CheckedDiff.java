package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;

/**
 * Diff between 2 checked
 */
@JsonData
public class CheckedDiff extends AttributeDifference<Boolean>
{

    /**
     * A new CheckedDiff
     * 
     * @param oldDesc description of the expected element
     * @param newDesc description of the actual element
     */
    public CheckedDiff( Boolean oldDesc, Boolean newDesc )
    {
        // The key names the new state: an expected checked box gives the unchecked message. A null
        // oldDesc throws on unboxing.
        super( TYPE.CHECKED, oldDesc, newDesc, oldDesc ? "PostDiff.CheckBoxUnchecked" : "PostDiff.CheckBoxChecked" );
    }

}
