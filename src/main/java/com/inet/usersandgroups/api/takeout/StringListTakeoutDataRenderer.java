/*
 * Turns a stored string-list field value into display text for a takeout export. The value is
 * parsed as a Json array of strings, and its entries are joined with a comma and a space. Null is
 * returned when there is nothing to show.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link TakeoutDataRenderer} for fieldtype_string_list
 *
 */
@InternalApi
public class StringListTakeoutDataRenderer implements TakeoutDataRenderer
{

    @Override
    public String getExtensionName()
    {
        return FieldDefinition.FIELDTYPE_STRING_LIST;
    }

    /**
     * The value is a Json list of strings; the entries are joined with a comma.
     */
    @Override
    public String render( FieldValue fieldValue )
    {
        // A null or empty stored value yields null before the Json parser is reached.
        if( StringFunctions.isEmpty( fieldValue.getValue() ) )
        {
            return null;
        }
        List<String> list = new Json().fromJson( fieldValue.getValue(), ArrayList.class, String.class );
        if( list == null || list.isEmpty() )
        {
            return null;
        }
        // Example: the value ["a","b"] renders as "a, b", while a list with one entry gets no
        // separator.
        return String.join( ", ", list );
    }

}
