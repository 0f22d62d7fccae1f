package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.usersandgroups.api.UserField;

/**
 * Definition of a core string field.
 */
public class CoreStringUserFieldDefinition extends StringUserFieldDefinition implements CoreUserFieldDefinition {

    /**
     * 
     * Creates a new instance.
     *
     * @param groupKey the field group
     * @param prio the order priority of the field
     * @param userField the user field of this definition
     */
    public CoreStringUserFieldDefinition(String groupKey, int prio, UserField<String> userField)
    {
        // Label and description come from CoreUserFieldDefinition, which looks them up by field
        // key.
        super(groupKey, prio, userField);
    }

}
