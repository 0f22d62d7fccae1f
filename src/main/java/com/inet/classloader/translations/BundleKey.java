package com.inet.classloader.translations;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * The ultimate identifier that determines which bundle is affected.
 */
public class BundleKey
{
    /**
     * The plugin that bundles the file.
     */
    @Nonnull
    public final String pluginId;

    /**
     * The full name of the bundle without the ending ".properties". For the last part as well as for the
     * package/directory name dots ('.') can be used when slashes ('/') didn't work.
     */
    @Nonnull
    public final String bundleName;

    /**
     * The 2-digit code of the language that defines how to translate the key.
     */
    @Nonnull
    public final String language;

    /**
     * Create a new instance from the given values.
     *
     * @param pluginId see {@link #pluginId}.
     * @param bundleName see {@link #bundleName}.
     * @param language see {@link #language}.
     */
    public BundleKey( @Nonnull String pluginId, @Nonnull String bundleName, @Nonnull String language )
    {
        // Null components fail fast, so hashCode and equalsOrSub can dereference the fields
        // without checks.
        this.pluginId = Objects.requireNonNull( pluginId );
        this.bundleName = Objects.requireNonNull( bundleName );
        this.language = Objects.requireNonNull( language );
    }

    /**
     * Create a new instance with the plugin, bundle and language of the given translation key.
     *
     * @param translationKey the object that provides the data for the instance.
     */
    public BundleKey( @Nonnull TranslationKey translationKey )
    {
        // Lets a TranslationKey, which itself extends BundleKey, be reduced to its bundle
        // identity.
        this( translationKey.pluginId, translationKey.bundleName, translationKey.language );
    }

    /**
     * Get the name of the properties file for this bundle key.
     *
     * @return path and filename inside the plugin.
     */
    @Nonnull
    public String getResourceFilename()
    {
        // English is the base file without a suffix; for example bundle "a.b.Labels" with language
        // "de" gives "a/b/Labels_de.properties", and with "en" gives "a/b/Labels.properties".
        String urlPostfix = "en".equals( language ) ? "" : "_" + language;
        return bundleName.replace( '.', '/' ) + urlPostfix + ".properties";
    }

    /**
     * Uses the same three fields as equalsOrSub, so equal keys hash alike.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 0;
        result = prime * result + bundleName.hashCode();
        result = prime * result + language.hashCode();
        result = prime * result + pluginId.hashCode();
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        // An exact class match keeps equals symmetric between BundleKey and its subclasses; use
        // equalsOrSub for a cross-class comparison.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        return equalsOrSub( (BundleKey)obj );
    }

    /**
     * Check if the given object describes the same bundle as this object. In difference to {@link #equals(Object)} the
     * class of the given object does not need to match.
     *
     * @param other the object to check against.
     * @return true if the objects have the same plugin, bundle and language.
     */
    public boolean equalsOrSub( BundleKey other )
    {
        return Objects.equals( bundleName, other.bundleName )
            && Objects.equals( language, other.language )
            && Objects.equals( pluginId, other.pluginId );
    }

}
