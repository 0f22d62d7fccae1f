package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.values.BooleanFieldValue;

/**
 * Basic implementation of a field showing a boolean value.
 */
public abstract class BooleanGroupFieldDefinition extends GroupFieldDefinition<Boolean>
{

    /**
     * Create a new instance of the field.
     *
     * @param group group wherein the field is located
     * @param fieldKey the key of the field
     * @param priority the priority to sort the field in its panel
     */
    public BooleanGroupFieldDefinition( String group, String fieldKey, int priority )
    {
        super( group, fieldKey, "fieldtype_boolean", priority );
    }

    /**
     * Create a new instance of the field.
     *
     * @param group group wherein the field is located
     * @param fieldKey the key of the field
     * @param fieldtype the field type
     * @param priority the priority to sort the field in its panel
     */
    public BooleanGroupFieldDefinition( String group, String fieldKey, String fieldtype, int priority )
    {
        super( group, fieldKey, fieldtype, priority );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BooleanFieldValue getFieldValue( UserGroupInfo userGroupInfo )
    {
        Boolean value = null;
        if( userGroupInfo != null )
        {
            // A missing or unset value is shown as false rather than empty.
            value = userGroupInfo.getValue( UserGroupManager.getRecoveryEnabledInstance().getField( getFieldKey() ) );
        }
        if( value == null )
        {
            value = false;
        }
        return new BooleanFieldValue( value.toString(), getLabel() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean convertFromString( String editorValue )
    {
        // Any text other than "true" (case-insensitive), including null, converts to false.
        return Boolean.valueOf( editorValue );
    }
}
