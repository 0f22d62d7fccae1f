package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * Implementation of the field to show the group name.
 */
public class GroupNameFieldDefinition extends GroupFieldDefinition<String>
{
    /**
     * Create a new instance of the field.
     * 
     * @param group group wherein the field is located
     * @param priority the priority to sort the field in its panel
     */
    public GroupNameFieldDefinition( String group, int priority )
    {
        // Uses the fixed key "groupname", unlike the other fields, where the key is passed in.
        super( group, "groupname", "fieldtype_string", priority );
    }

    /**
     * Create a new instance of the field.
     * 
     * @param group group wherein the field is located
     * @param fieldKey the key of the field
     * @param fieldtype the field type
     * @param priority the priority to sort the field in its panel
     */
    public GroupNameFieldDefinition( String group, String fieldKey, String fieldtype, int priority )
    {
        super( group, fieldKey, fieldtype, priority );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldValue getFieldValue( UserGroupInfo userGroupInfo )
    {
        String value = "";
        if( userGroupInfo != null )
        {
            value = userGroupInfo.getName();
        }
        FieldValue fieldValue = new FieldValue( value );
        // An empty or null name is hidden from the preview.
        fieldValue.setVisibleInPreview( value != null && !value.isEmpty() );
        return fieldValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertFromString( String editorValue )
    {
        // Trimming here means validation and storage see the name without surrounding whitespace.
        return editorValue == null ? null : editorValue.trim();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel()
    {
        return UsersAndGroups.getFieldDisplayName( "groupname" );
    }

    @Override
    public void validate( Object value ) throws ClientMessageException
    {
        super.validate( value );
        // Whitespace-only names count as not set.
        if( value == null || ((String)value).trim().isEmpty() )
        {
            throw new ClientMessageException( UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.validation.namenotset" ) );
        }
        try
        {
            // Same 100-character limit as the authentication group name field.
            BasicFieldValidation.throwIfLengthExceedsLimit( (String)value, 100 );
        }
        catch( Throwable e )
        {
            throw new ClientMessageException( e.getMessage() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save( UserGroupInfo userGroupInfo, UserGroupUpdateData userGroupUpdateData, Object value )
    {
        // The name is stored through setName instead of the generic field data.
        userGroupUpdateData.setName( (String)value );
    }
}
