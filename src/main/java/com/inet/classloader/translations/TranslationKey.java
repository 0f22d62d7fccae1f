package com.inet.classloader.translations;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Identifies one translated label: the bundle of a plugin in a language and the key inside it.
 */
public class TranslationKey extends BundleKey
{
    /**
     * The key of the label inside the bundle.
     */
    @Nonnull
    public final String key;

    /**
     * Create a new instance from the given values.
     *
     * @param pluginId the plugin that bundles the file
     * @param bundleName the full name of the bundle
     * @param language the 2-digit code of the language
     * @param key the key of the label
     */
    public TranslationKey( @Nonnull String pluginId, @Nonnull String bundleName, @Nonnull String language, @Nonnull String key )
    {
        super( pluginId, bundleName, language );
        this.key = Objects.requireNonNull( key );
    }

    @Override
    public int hashCode()
    {
        return 31 * super.hashCode() + key.hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        return super.equals( obj ) && key.equals( ( (TranslationKey)obj ).key );
    }

    @Override
    public String toString()
    {
        return pluginId + "|" + bundleName + "|" + language + "|" + key;
    }
}
