package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link GroupFieldDefinition} for a string list field.
 */
public abstract class StringListGroupFieldDefinition extends GroupFieldDefinition<List<String>>
{

    /**
     * Creates a new group field definition for a string list field.
     *
     * @param groupKey the group category the field is located in
     * @param fieldKey the key of the field to define
     * @param priority The order of the field in the group. Fields with a higher number will displayed first in the
     *            group. The {@link UserGroupField} defines the keys and order of the system-managed group fields.
     */
    public StringListGroupFieldDefinition( String groupKey, String fieldKey, int priority )
    {
        super( groupKey, fieldKey, "fieldtype_string_list", priority );
    }

    /**
     * Creates a new group field definition for a string list field.
     *
     * @param groupKey the group category the field is located in
     * @param fieldKey the key of the field to define
     * @param displayType the display type of the field. This can be the name of a string field definition in the client or a
     *            custom name.
     * @param priority The order of the field in the group. Fields with a higher number will displayed first in the
     *            group. The {@link UserGroupField} defines the keys and order of the system-managed group fields.
     */
    public StringListGroupFieldDefinition( String groupKey, String fieldKey, String displayType, int priority )
    {
        super( groupKey, fieldKey, displayType, priority );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldValue getFieldValue( UserGroupInfo userGroup )
    {
        String value = "";
        if( userGroup != null )
        {
            // The stored value is a JSON array string; a new group (null) uses an empty string.
            value = userGroup.getValue( UserGroupManager.getRecoveryEnabledInstance().getField( getFieldKey() ) );
        }
        List<String> list = convertFromString( value );
        FieldValue ret = new FieldValue( new Json().toJson( list ) );
        // The preview shows the field only for a non-empty list, and a null result from parsing
        // also hides it.
        ret.setVisibleInPreview( list != null && list.size() > 0 );
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> convertFromString( String jsonValue )
    {
        // Parses a JSON array of strings; other input depends on how the Json library handles it.
        return new Json().fromJson( jsonValue, ArrayList.class, String.class );
    }
}
