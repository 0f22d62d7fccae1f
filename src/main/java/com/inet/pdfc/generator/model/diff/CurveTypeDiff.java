package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;
import com.inet.pdfc.i18n.Msg;

/**
 * Diff between 2 curve types
 */
@JsonData
public class CurveTypeDiff extends AttributeDifference<String>
{

    /**
     * A new CurveTypeDiff
     * 
     * @param cubicExpected whether the expected curve is cubic
     * @param cubicActual whether the actual curve is cubic
     */
    public CurveTypeDiff( boolean cubicExpected, boolean cubicActual )
    {
        // Both sides are stored as already localized words, either cubic or quad.
        super( TYPE.CURVE_TYPE, Msg.getMsg( "module.lines.curves." + ( cubicExpected ? "cubic" : "quad" ) ),
               Msg.getMsg( "module.lines.curves." + ( cubicActual ? "cubic" : "quad" ) ), "module.lines.curves.diff.type" );
    }

}
