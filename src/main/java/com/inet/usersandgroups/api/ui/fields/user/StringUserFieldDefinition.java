package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.field.ConfigurableDefaultValue;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Definition of a string field.
 *
 */
public abstract class StringUserFieldDefinition extends UserFieldDefinition<String> implements ConfigurableDefaultValue
{

    /**
     * @param groupKey the key of the group this definition belongs to.
     * @param relatedUserField the related user field.
     * @param prio the priority
     */
    public StringUserFieldDefinition( String groupKey, int prio, UserField<String> relatedUserField )
    {
        super( groupKey, "fieldtype_string", prio, relatedUserField );
    }

    /**
     * @param groupKey the key of the group this definition belongs to.
     * @param displayType the type of display (e.g. string, select,...)
     * @param prio the priority.
     * @param relatedUserField the related user field.
     */
    public StringUserFieldDefinition( String groupKey, String displayType, int prio,
                                      UserField<String> relatedUserField )
    {
        super( groupKey, displayType, prio, relatedUserField );
    }

    @Override
    public FieldValue getFieldValue( UserAccount account )
    {
        // With an account, the stored value is used as is and may be null. Without an account, the
        // configured default is used.
        String value = "";
        if( account != null )
        {
            UserManager um = UserManager.getRecoveryEnabledInstance();
            value = account.getValue( um.getField( getFieldKey() ) );
        }
        else
        {
            value = getDefaultValue();
        }
        FieldValue fieldValue = new FieldValue( value );
        // Both null and empty values are hidden from the preview.
        fieldValue.setVisibleInPreview( value!= null && !value.isEmpty() );
        fieldValue.setEnabled( isEnabled() );
        return fieldValue;
    }

    @Override
    public String convertFromString( String value )
    {
        return value;
    }
}
