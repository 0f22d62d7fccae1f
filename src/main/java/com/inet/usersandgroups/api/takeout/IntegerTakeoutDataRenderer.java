/*
 * Renders an integer field by parsing and reprinting the stored text, which normalizes it. Empty,
 * non-numeric or out-of-range values yield null.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * {@link TakeoutDataRenderer} for fieldtype_integer
 *
 */
@InternalApi
public class IntegerTakeoutDataRenderer implements TakeoutDataRenderer
{

    @Override
    public String getExtensionName()
    {
        return "fieldtype_integer";
    }

    @Override
    public String render( FieldValue fieldValue )
    {
        try
        {
            if( StringFunctions.isEmpty( fieldValue.getValue() ) )
            {
                return null;
            }
            // Example: "+007" renders as "7". "3000000000" exceeds the int range, so it throws
            // NumberFormatException and gives null.
            int integerValue = Integer.parseInt( fieldValue.getValue() );
            return Integer.toString( integerValue );
        }
        catch( NumberFormatException e )
        {
            return null;
        }
    }

}
