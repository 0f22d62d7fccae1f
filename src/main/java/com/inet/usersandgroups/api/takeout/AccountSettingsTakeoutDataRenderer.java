/*
 * Renders account-settings field values for the takeout export by passing the stored string
 * through unchanged, so a null stored value yields null.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * {@link TakeoutDataRenderer} for fieldtype_accountsettings
 *
 */
@InternalApi
public class AccountSettingsTakeoutDataRenderer implements TakeoutDataRenderer
{

    @Override
    public String getExtensionName()
    {
        return "fieldtype_accountsettings";
    }

    @Override
    public String render( FieldValue value )
    {
        return value.getValue();
    }

}
