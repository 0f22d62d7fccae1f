package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.annotations.InternalApi;
import com.inet.classloader.translations.TranslationKey;
import com.inet.field.ConfigurableField;
import com.inet.usersandgroups.UsersAndGroups;

/**
 * Core user field definition that takes the translation key for the label and the description from
 * {@link UsersAndGroups}.
 */

@InternalApi
public interface CoreUserFieldDefinition extends ConfigurableField {

    @Override
    default TranslationKey getLabelTranslationKey() {
        // Label key and description are derived only from getFieldKey, so a core field with a null
        // key depends on how UsersAndGroups handles it.
        return UsersAndGroups.getFieldDisplayNameKey(getFieldKey());
    }

    @Override
    default String getDescription() {
        return UsersAndGroups.getFieldDisplayDescription(getFieldKey());
    }
}
