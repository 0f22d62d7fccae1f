/*
 * Presents a user account's time value as a plain string field: getFieldValue reads it from the
 * account through the recovery-enabled UserManager, or uses the backing UserField's default when
 * there is no account, and convertFromString passes strings through unchanged.
 */
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Definition of a Time field.
 */
public abstract class TimeUserFieldDefinition extends UserFieldDefinition<String>
{

    /**
     * @param groupKey the key of the group this definition belongs to.
     * @param prio the priority.
     * @param relatedUserField the related user field.
     */
    public TimeUserFieldDefinition( String groupKey, int prio,
                                            UserField<String> relatedUserField )
    {
        // Fixes the display type to fieldtype_time and takes the field key from the related user
        // field.
        super( groupKey, "fieldtype_time", prio, relatedUserField );
    }

    @Override
    public FieldValue getFieldValue( UserAccount account )
    {
        String value = null;

        if( account != null )
        {
            UserManager um = UserManager.getRecoveryEnabledInstance();
            value = account.getValue( um.getField( getFieldKey() ) );
        }
        else
        {
            value = getDefaultValue();
        }

        // A null value stays null rather than becoming an empty string.
        FieldValue fieldValue = new FieldValue( value != null ? value.toString() : null );
        // isBlank keeps whitespace-only values out of the preview, e.g. "  " is still sent as the
        // value but not previewed.
        fieldValue.setVisibleInPreview( value != null && !value.isBlank() );
        fieldValue.setEnabled( isEnabled() );
        return fieldValue;
    }

    @Override
    public String convertFromString( String value )
    {
        return value;
    }
}
