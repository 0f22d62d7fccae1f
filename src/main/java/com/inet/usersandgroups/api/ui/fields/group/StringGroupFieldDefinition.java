package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * {@link GroupFieldDefinition} for a string field.
 */
public abstract class StringGroupFieldDefinition extends GroupFieldDefinition<String>
{

    /**
     * Creates a new group field definition for a string field.
     *
     * @param groupKey the group category the field is located in
     * @param fieldKey the key of the field to define
     * @param priority The order of the field in the group. Fields with a higher number will displayed first in the
     *            group. The {@link UserGroupField} defines the keys and order of the system-managed group fields.
     */
    public StringGroupFieldDefinition( String groupKey, String fieldKey, int priority )
    {
        super( groupKey, fieldKey, "fieldtype_string", priority );
    }

    /**
     * Creates a new group field definition for a string field.
     *
     * @param groupKey the group category the field is located in
     * @param fieldKey the key of the field to define
     * @param displayType the display type of the field. This can be the name of a string field definition in the client or a
     *            custom name.
     * @param priority The order of the field in the group. Fields with a higher number will displayed first in the
     *            group. The {@link UserGroupField} defines the keys and order of the system-managed group fields.
     */
    public StringGroupFieldDefinition( String groupKey, String fieldKey, String displayType, int priority )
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
            // The value is looked up through the field registered under this definition's key; a
            // new group (null) shows an empty string.
            value = userGroup.getValue( UserGroupManager.getRecoveryEnabledInstance().getField( getFieldKey() ) );
        }
        FieldValue ret = new FieldValue( value );
        // The preview hides this field when the value is null or empty.
        ret.setVisibleInPreview( value != null && !value.isEmpty() );
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertFromString( String jsonValue )
    {
        // String values are stored as is, so no JSON decoding is done here.
        return jsonValue;
    }
}
