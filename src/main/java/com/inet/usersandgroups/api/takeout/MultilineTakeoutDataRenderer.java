/*
 * Renders multiline field values by returning the stored text unchanged, line breaks included. A
 * null stored value gives null.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * {@link TakeoutDataRenderer} for fieldtype_multiline
 *
 */
@InternalApi
public class MultilineTakeoutDataRenderer implements TakeoutDataRenderer
{

    @Override
    public String getExtensionName()
    {
        return "fieldtype_multiline";
    }

    @Override
    public String render( FieldValue value )
    {
        return value.getValue();
    }

}
