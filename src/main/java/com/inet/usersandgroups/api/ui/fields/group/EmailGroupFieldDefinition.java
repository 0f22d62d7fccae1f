package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic implementation of a field showing one or more email addresses.
 */
public abstract class EmailGroupFieldDefinition extends StringListGroupFieldDefinition
{
    /**
     * Create a new instance of the field.
     *
     * @param group group wherein the field is located
     * @param fieldKey the key of the field
     * @param priority the priority to sort the field in its panel
     */
    public EmailGroupFieldDefinition( String group, String fieldKey, int priority )
    {
        super( group, fieldKey, "fieldtype_string_list", priority );
    }

    /**
     * Create a new instance of the field.
     *
     * @param group group wherein the field is located
     * @param fieldKey the key of the field
     * @param fieldtype the field type
     * @param priority the priority to sort the field in its panel
     */
    public EmailGroupFieldDefinition( String group, String fieldKey, String fieldtype, int priority )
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
        UserGroupField field = UserGroupManager.getRecoveryEnabledInstance().getField( getFieldKey() );
        if( userGroupInfo != null )
        {
            value = (String) userGroupInfo.getValue( field );
        }
        // Without a stored value the field's default is used. When there is no group at all, the
        // empty string is replaced by the default as well.
        if ( value == null )
        {
            value = (String) field.getDefaultValue();
        }

        List<String> emailAddresses = new ArrayList<>();
        // Only addresses that pass the helper's validity check are shown. Invalid entries in the
        // stored string are dropped from the display.
        emailAddresses.addAll( EmailAddressHelper.get().getValidEmailAddressesFrom( value ) );

        FieldValue fieldValue = new FieldValue( new Json().toJson( emailAddresses ) );
        fieldValue.setVisibleInPreview( emailAddresses.size() > 0 );
        return fieldValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save( UserGroupInfo userGroupInfo, UserGroupUpdateData userGroupUpdateData, Object value )
    {
        // The editor supplies a list. It is joined into the single string form before storing, so
        // validation and storage both see the same representation.
        super.save( userGroupInfo, userGroupUpdateData, toEmailString( value ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( Object val ) throws ClientMessageException
    {
        super.validate( toEmailString( val ) );
    }

    private String toEmailString( Object editorValue )
    {
        // Requires the editor value to be a List of strings. Any other type fails with a
        // ClassCastException.
        final List<String> emails = (List<String>) editorValue;
        return EmailAddressHelper.get().convertEmailAddressesToString( emails, false );
    }
}
