package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.field.ConfigurableDefaultValue;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.values.BooleanFieldValue;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Abstract field definition for boolean values.
 */
public abstract class BooleanUserFieldDefinition extends UserFieldDefinition<Boolean> implements ConfigurableDefaultValue {

    /**
     * Creates a new instance.
     *
     * @param userFieldKey as field key
     * @param prio as order priority of a field
     */
    public BooleanUserFieldDefinition(String groupKey, String userFieldKey, int prio) {
        super(groupKey, userFieldKey, "fieldtype_boolean", prio);
    }

    /**
     * Creates a new instance.
     *
     * @param userField as user field of this definition
     * @param prio as order priority of a field
     */
    public BooleanUserFieldDefinition(String groupKey, UserField<Boolean> userField, int prio) {
        super(groupKey, "fieldtype_boolean", prio, userField);
    }

    /**
     * Creates a new instance.
     *
     * @param userFieldKey as field key
     * @param userFieldType as field type
     * @param prio as order priority of a field
     */
    public BooleanUserFieldDefinition(String groupKey, String userFieldKey, String userFieldType, int prio) {
        super(groupKey, userFieldKey, userFieldType, prio);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldValue getFieldValue(UserAccount userAccount) {

        // A missing stored value and a missing default both end up as false, so the returned field
        // value is never empty.
        Boolean value = null;

        if (userAccount != null) {
            // The field is resolved by key from the user manager, so a key with no registered
            // field depends on what getField returns.
            UserField<Boolean> field = UserManager.getRecoveryEnabledInstance().getField(getFieldKey());
            value = userAccount.getValue(field);
        } else {
            value = getDefaultValue();
        }

        // Both an unset account value and an unset default land here; false keeps value.toString()
        // from failing.
        if (value == null) {
            value = false;
        }

        FieldValue fieldValue = new BooleanFieldValue(value.toString(), getLabel());
        fieldValue.setEnabled(isEnabled());
        return fieldValue;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean convertFromString(String value) {
        // Boolean.valueOf gives true only for "true" in any case; null, empty or any other text
        // gives false, never null.
        return Boolean.valueOf(value);
    }
}
