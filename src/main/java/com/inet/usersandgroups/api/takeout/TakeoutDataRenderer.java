package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;
import com.inet.plugin.NamedExtension;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * A {@link TakeoutDataRenderer} can be registered to format field values.
 *
 */
@InternalApi
public interface TakeoutDataRenderer extends NamedExtension
{

    /**
     * Render the given field value.
     *
     * @param value to be rendered
     * @return the rendered output
     */
    String render( FieldValue value );

}
