package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;
import com.inet.field.SelectOption;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * {@link TakeoutDataRenderer} for fieldtype_select
 *
 */
@InternalApi
public class SelectTakeoutDataRenderer implements TakeoutDataRenderer
{

    @Override
    public String getExtensionName()
    {
        return "fieldtype_select";
    }

    @Override
    public String render( FieldValue value )
    {
        // A set value is JSON for a SelectOption; only its label is exported, not the stored
        // key.
        String json = value.getValue();
        if( json == null || json.isEmpty() )
        {
            return null;
        }
        SelectOption option = new Json().fromJson( json, SelectOption.class );
        return option == null ? null : option.getLabel();
    }

}
