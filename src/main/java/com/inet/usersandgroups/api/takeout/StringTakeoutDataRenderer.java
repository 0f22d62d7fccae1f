/*
 * Renders string field values as their stored text without any conversion, so null stays null and
 * empty stays empty.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * {@link TakeoutDataRenderer} for fieldtype_string
 *
 */
@InternalApi
public class StringTakeoutDataRenderer implements TakeoutDataRenderer
{

    @Override
    public String getExtensionName()
    {
        return "fieldtype_string";
    }

    @Override
    public String render( FieldValue value )
    {
        return value.getValue();
    }

}
