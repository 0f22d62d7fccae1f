/*
 * Renderer that drops every field value by always returning null. Its extension name is its own
 * class name rather than a field type.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * {@link TakeoutDataRenderer} that always returns {@code null} when rendering.
 */
@InternalApi
public class EmptyTakeoutDataRenderer implements TakeoutDataRenderer
{

    @Override
    public String getExtensionName()
    {
        return "EmptyTakeoutDataRenderer";
    }

    @Override
    public String render( FieldValue value )
    {
        return null;
    }

}
