package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.field.ConfigurableDefaultValue;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Abstract field definition for double values.
 */
public abstract class DoubleUserFieldDefinition extends UserFieldDefinition<Double> implements ConfigurableDefaultValue {

    /**
     * Creates a new instance.
     *
     * @param userField as user field of this definition
     * @param prio as order priority of a field
     */
    public DoubleUserFieldDefinition(String groupKey, UserField<Double> userField, int prio) {
        super(groupKey, "fieldtype_double", prio, userField);
    }

    /**
     * Creates a new instance.
     *
     * @param userField as user field of this definition
     * @param userFieldType as field type
     * @param prio as order priority of a field
     */
    public DoubleUserFieldDefinition(String groupKey, UserField<Double> userField, String userFieldType, int prio) {
        super(groupKey, userFieldType, prio, userField);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldValue getFieldValue(UserAccount userAccount) {

        // The initial 0.0 is always overwritten, so a missing value stays null and is hidden from
        // the preview.
        Double value = 0.0;

        if (userAccount != null) {
            UserField<Double> field = UserManager.getRecoveryEnabledInstance().getField(getFieldKey());
            value = userAccount.getValue(field);
        } else {
            value = getDefaultValue();
        }

        FieldValue fieldValue = new FieldValue(value == null ? null : value.toString());
        fieldValue.setVisibleInPreview(value != null);
        fieldValue.setEnabled(isEnabled());
        return fieldValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Double convertFromString(String value) {
        try {
            return Double.valueOf(value);
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

}
