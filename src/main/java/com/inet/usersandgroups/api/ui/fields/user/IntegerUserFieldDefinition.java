/*
 * Shows an integer user field as a string FieldValue and parses edited text back into an Integer.
 * The value comes from the account, or from the configured default when there is no account. Text
 * that does not parse gives null rather than an error.
 */
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.field.ConfigurableDefaultValue;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Abstract field definition for integer values.
 */
public abstract class IntegerUserFieldDefinition extends UserFieldDefinition<Integer> implements ConfigurableDefaultValue {

    /**
     * Creates a new instance.
     *
     * @param userField as user field of this definition
     * @param prio as order priority of a field
     */
    public IntegerUserFieldDefinition( String groupKey, UserField<Integer> userField, int prio ) {
        super( groupKey, "fieldtype_integer", prio, userField );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldValue getFieldValue(UserAccount userAccount) {

        // The 0 is overwritten in both branches below, so a missing value stays null.
        Integer value = 0;

        if (userAccount != null) {
            UserField<Integer> field = UserManager.getRecoveryEnabledInstance().getField(getFieldKey());
            value = userAccount.getValue(field);
        } else {
            value = getDefaultValue();
        }

        // A null value is sent as null and kept out of the preview.
        FieldValue fieldValue = new FieldValue(value != null ? value.toString() : null);
        fieldValue.setVisibleInPreview(value != null);
        fieldValue.setEnabled(isEnabled());
        return fieldValue;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Integer convertFromString(String value) {
        try {
            // "12" gives 12, while "1.5", "3000000000" or null throw NumberFormatException and so
            // return null.
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
