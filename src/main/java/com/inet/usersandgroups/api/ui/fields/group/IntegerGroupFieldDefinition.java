package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * Basic implementation of a field showing an integer value.
 */
public abstract class IntegerGroupFieldDefinition extends GroupFieldDefinition<Integer>
{

    /**
     * Create a new instance of the field.
     *
     * @param group group wherein the field is located
     * @param fieldKey the key of the field
     * @param priority the priority to sort the field in its panel
     */
    public IntegerGroupFieldDefinition( String group, String fieldKey, int priority )
    {
        super( group, fieldKey, "fieldtype_integer", priority );
    }

    /**
     * Create a new instance of the field.
     *
     * @param group group wherein the field is located
     * @param fieldKey the key of the field
     * @param fieldtype the field type
     * @param priority the priority to sort the field in its panel
     */
    public IntegerGroupFieldDefinition( String group, String fieldKey, String fieldtype, int priority )
    {
        super( group, fieldKey, fieldtype, priority );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldValue getFieldValue( UserGroupInfo userGroupInfo )
    {
        Integer value = 0;
        if( userGroupInfo != null )
        {
            // The cast yields null when the group has no value. That null is then passed on as an
            // empty value instead of "0".
            value = (Integer) userGroupInfo.getValue( UserGroupManager.getRecoveryEnabledInstance().getField( getFieldKey() ) );
        }

        FieldValue fieldValue = new FieldValue( value != null ? value.toString() : null );
        // Only positive values appear in the preview.
        fieldValue.setVisibleInPreview( value != null && value.intValue() > 0 );
        return fieldValue;
    }
}
