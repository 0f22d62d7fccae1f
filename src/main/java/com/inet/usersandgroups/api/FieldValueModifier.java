package com.inet.usersandgroups.api;

import com.inet.annotations.InternalApi;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.Map;

/**
 * Modifies field values of a {@link UserAccount} or {@link UserGroupInfo} object.
 *
 *
 */
@InternalApi
public interface FieldValueModifier
{

    /**
     * Checks the field values and possibly change them according to the set field values of the provided
     * {@link UserAccount}.
     *
     * @param user whose data (including the user account field values) will be edited and filtered
     * @param instanceFieldValuesByKey the field values by field key
     */
    void modifyUserFieldValues( UserAccount user, Map<String, FieldValue> instanceFieldValuesByKey );

    /**
     * Checks the field values and possibly change them according to the set field values of the provided
     * {@link UserGroupInfo}.
     *
     * @param group which data (including the user group field values) will be edited and filtered
     * @param instanceFieldValuesByKey the field values by field key
     */
    void modifyGroupFieldValues( UserGroupInfo group, Map<String, FieldValue> instanceFieldValuesByKey );
}
