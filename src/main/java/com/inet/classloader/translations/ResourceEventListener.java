/*
 * Callbacks through which ResourceManager reports per-plugin save progress, save errors and edited
 * labels.
 */
package com.inet.classloader.translations;

import javax.annotation.Nonnull;

public interface ResourceEventListener
{

    void sendTranslationsProgress( @Nonnull String pluginId );

    void sendError( @Nonnull String message );

    void updateTranslations( TranslationKey translationKey, String newText );

    void sendUnsavedTranslations( int change );

}
