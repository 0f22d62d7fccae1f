package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * Abstract implementation of a field.
 *
 * The class provides the default implementation for validation, update and availability checks.
 *
 * @param <T> The type of the value that is used for the field.
 */
public abstract class GroupFieldDefinition<T> extends FieldDefinition
{
    /**
     * Create a new instance of the field.
     *
     * @param group group wherein the field is located
     * @param fieldKey the key of the field
     * @param fieldtype the field type
     * @param priority the priority to sort the field in its panel
     */
    public GroupFieldDefinition( String group, String fieldKey, String fieldtype, int priority )
    {
        super( group, Type.group, fieldKey, fieldtype, priority );
    }

    /**
     * Returns the field value as {@link FieldValue} for the given user
     * 
     * @param userGroupInfo the user to get the value from it
     * @return the field value for the given user
     */
    public abstract FieldValue getFieldValue( UserGroupInfo userGroupInfo );

    /**
     * Convert the field value from String to the required type.
     *
     * @param editorValue the field value as String
     * @return the field converted value, either null or the required type
     */
    public abstract T convertFromString( String editorValue );

    /**
     * validates values during saving
     * 
     * @param value value to validate
     * @throws ClientMessageException - if the validation fails
     */
    public void validate( Object value ) throws ClientMessageException
    {
        // Fields without a registered UserGroupField skip this validation entirely.
        UserGroupField field = UserGroupManager.getRecoveryEnabledInstance().getField( getFieldKey() );
        if( field != null )
        {
            try
            {
                field.validate( value );
            }
            catch( Throwable e )
            {
                // The label is prefixed to the error so the user can see which field failed. Any
                // Throwable from the field is reported this way.
                throw new ClientMessageException( getLabel() + ": " + e.getMessage() );
            }
        }
    }

    /**
     * Store the value in the {@link UserGroupUpdateData}.
     *
     * @param userGroupInfo user/group entry to update
     * @param userGroupUpdateData save data to store the data
     * @param value new field value
     */
    public void save( UserGroupInfo userGroupInfo, UserGroupUpdateData userGroupUpdateData, Object value )
    {
        // Values are collected under the field key and applied later with the rest of the update
        // data.
        userGroupUpdateData.addUserGroupData( getFieldKey(), value );
    }

    /**
     * Whether the field is available for the given entry.
     *
     * @param userGroupInfo the user/group entry
     * @return true if the field is available
     */
    public boolean isAvailable( UserGroupInfo userGroupInfo )
    {
        return true;
    }
}
