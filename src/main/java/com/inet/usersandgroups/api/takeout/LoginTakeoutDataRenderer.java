/*
 * Renderer for the logins field type that always returns null, so no text is produced for such
 * values.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

@InternalApi
public class LoginTakeoutDataRenderer implements TakeoutDataRenderer
{

    @Override
    public String getExtensionName()
    {
        return "fieldtype_logins";
    }

    @Override
    public String render( FieldValue value )
    {
        return null;
    }

}
