/*
 * Stores a user's email addresses in one string field but shows and edits them as a JSON list.
 * getFieldValue reads the stored string, or the field default when it is null, and keeps only the
 * addresses the helper finds valid. save and validate take the edited List<String>, join it back
 * into a string, and pass it to the string-list base class. The default value is parsed from the
 * core email field's default in the same way.
 */
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Email entry definition.
 * 
 * Since we need more email addresses within a core field, we need to use the {@link StringListUserFieldDefinition}
 * within the effect, that we need to handle some things ourself.
 */
public class EmailUserFieldDefinition extends StringListUserFieldDefinition implements CoreUserFieldDefinition {

    /**
     * Creates a new instance.
     * 
     * @param groupKey the fields group key
     * @param userFieldKey the field key
     * @param prio the order priority of the field
     */
    public EmailUserFieldDefinition(String groupKey, String userFieldKey, int prio) {
        super(groupKey, userFieldKey, "fieldtype_string_list", prio);
    }

    @Override
    public FieldValue getFieldValue(UserAccount userAccount) {
        // The field's default applies only when the stored value is null, not when it is empty.
        String value = "";

        UserField<String> field = UserManager.getRecoveryEnabledInstance().getField(getFieldKey());
        if (userAccount != null) {
            value = userAccount.getValue(field);
        }
        if (value == null) {
            value = field.getDefaultValue();
        }

        List<String> emailAddresses = new ArrayList<>();
        // Invalid entries in the stored string are dropped from what the editor shows.
        emailAddresses.addAll(EmailAddressHelper.get().getValidEmailAddressesFrom(value));
        final FieldValue fieldValue = new FieldValue(new Json().toJson(emailAddresses));
        // Hidden from the preview when no valid address remains.
        fieldValue.setVisibleInPreview(emailAddresses.size() > 0);
        fieldValue.setEnabled(this.isEnabled());
        return fieldValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save(UserAccount userAccount, UserUpdateData updateData, Object value) {
        // The value must be a List<String>; the helper joins it into the stored string before the
        // base class saves it.
        super.save(userAccount, updateData, convertEmailListToString(value));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate(Object value) throws ClientMessageException {
        // Validation runs on the joined string, the same form that save stores.
        super.validate(convertEmailListToString(value));
    }

    @SuppressWarnings("unchecked")
    private String convertEmailListToString( Object value ){
        List<String> emailAddresses = (List<String>)value;
        return EmailAddressHelper.get().convertEmailAddressesToString(emailAddresses, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBatchEditable() {
        return true;
    }

    @Override
    public String getLabel() {
        return UsersAndGroups.FIELD_EMAIL.getLabel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getDefaultValue() {
        // A null default gives an empty list, and a non-null one is reduced to its valid
        // addresses.
        String emailAddresses = UsersAndGroups.FIELD_EMAIL.getDefaultValue();
        if (emailAddresses != null) {
            return EmailAddressHelper.get().getValidEmailAddressesFrom(emailAddresses);
        }
        return Collections.emptyList();
    }

}
