package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Definition of a String list, e.g. for emails.
 *
 */
public abstract class StringListUserFieldDefinition extends UserFieldDefinition<List<String>>
{
    /**
     * @param groupKey the key of the group this definition belongs to.
     * @param relatedUserField the related user field.
     * @param prio the priority
     */
    public StringListUserFieldDefinition( String groupKey, UserField<List<String>> relatedUserField, int prio )
    {
        super( groupKey, "fieldtype_string_list", prio, relatedUserField );
    }

    /**
     *
     * @param groupKey the key of the group this definition belongs to.
     * @param userFieldKey key for the field before the fieldprovider
     * @param displayType the type of display (e.g. string, select,...)
     * @param prio the priority.
     */
    public StringListUserFieldDefinition( String groupKey, String userFieldKey, String displayType, int prio )
    {
        super( groupKey, userFieldKey, displayType, prio );
    }

    @Override
    public FieldValue getFieldValue( UserAccount account )
    {
        // With no account, "[]" is parsed, which gives an empty list.
        String value = "[]";
        if( account != null )
        {
            UserManager um = UserManager.getRecoveryEnabledInstance();
            // This may return null for an account with no stored value. What convertFromString
            // then produces depends on Json.fromJson.
            value = account.getValue( um.getField( getFieldKey() ) );
        }
        List<String> list = convertFromString( value );
        FieldValue fieldValue = new FieldValue( new Json().toJson( list ) );
        // The preview is shown only if the list has at least one entry.
        fieldValue.setVisibleInPreview(list != null && list.size() > 0);
        fieldValue.setEnabled( isEnabled() );
        return fieldValue;
    }

    @Override
    public List<String> convertFromString( String value )
    {
        return new Json().fromJson( value, ArrayList.class, String.class );
    }
}
