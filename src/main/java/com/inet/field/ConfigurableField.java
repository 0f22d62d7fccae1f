package com.inet.field;

import com.inet.classloader.translations.TranslationKey;

/**
 * Interface for ConfigDialog and PermissionDialog dialog components.
 * 
 */
public interface ConfigurableField
{

    /**
     * A key to discover fields. This key should refer to an method.
     * @return the unique key of the field
     */
    public String getFieldKey();

    /**
     * A ConfigurableField specifies a priority. Larger numbers will be sorted above Fields with
     * lower numbers.
     * Just leaf fields with priority set are sorted. If you like to sort a GroupField then set a
     * priority on all childs.
     * @param prio the priority
     */
    public void setSortPrio( int prio );

    /**
     * Get the priority of a ConfigurableField
     * @see #setSortPrio(int)
     * @return the priority this field, or 0 if not set
     */
    public int getPriority();

    /**
     * A name for the kind of the field.
     * <p>
     * This is use internal as GUID to map additional informations to the client.
     * @return the unique key of the kind
     */
    public String getFieldKind();

    /**
     * A optional description of this field.
     * @return the description or null
     */
    public String getDescription();

    /**
     * Returns a translation key for the description of this field. This key is based on the
     * the translation key of the label.
     * @return The translation key for translating the label.
     */
    default TranslationKey getDescriptionBaseTranslationKey()
    {
        // The description key is derived from the label key, so a field without a label
        // translation key fails here with a NullPointerException.
        TranslationKey labelTranslationKey = getLabelTranslationKey();
        // Plugin, bundle and language are kept and only ".description" is appended, e.g.
        // "field.name" becomes "field.name.description" in the same bundle.
        return new TranslationKey( labelTranslationKey.pluginId, labelTranslationKey.bundleName,
                                   labelTranslationKey.language, labelTranslationKey.key + ".description" );
    }

    /**
     * A label for the field.
     * @return the label for the field
     */
    public String getLabel();

    /**
     * Returns a translation key for the label of this field.
     * @return The translation key for translating the field label.
     */
    public TranslationKey getLabelTranslationKey();
}
