package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.classloader.translations.TranslationKey;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Abstract field definition for hint only values.
 */
public abstract class HintUserFieldDefinition extends UserFieldDefinition<String> {

    /**
     * Creates a new instance.
     *
     * @param prio as order priority of a field
     */
    public HintUserFieldDefinition( String groupKey, int prio ) {
        // A null field key: hints store nothing and only show getHint.
        super( groupKey, null, "fieldtype_hint", prio );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldValue getFieldValue(UserAccount userAccount) {
        String value = getHint();
        FieldValue fieldValue = new FieldValue(value);
        // Hints are never shown in the preview.
        fieldValue.setVisibleInPreview(false);
        fieldValue.setEnabled(isEnabled());
        return fieldValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertFromString(String value) {
        return value;
    }

    /**
     * @return the hint to show
     */
    abstract public String getHint();

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public TranslationKey getLabelTranslationKey() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

}
