package com.inet.authentication;

import com.inet.config.Configuration;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * Extension for a kind of login. The configured entries of the authentication settings name the provider, which turns
 * them into {@link AuthenticationDescription}s and creates the {@link LoginProcessor}s.
 */
public interface AuthenticationProvider
{
    /**
     * @return the unique name of the provider, stored as "provider" in the settings
     */
    @Nonnull
    String name();

    /**
     * @return the sort order of the providers, lower first
     */
    int getPriority();

    /**
     * Create a login processor for an interactive login.
     *
     * @param description the configured description
     * @return the processor or null
     */
    @Nullable
    LoginProcessor create( AuthenticationDescription description );

    /**
     * Create a login processor from the authorization header of a request.
     *
     * @param description the configured description
     * @param authorization the value of the Authorization header or null
     * @param request the request
     * @param isApplication true, if the request comes from an application rather than a browser
     * @return the processor or null if this provider can not handle it
     */
    @Nullable
    LoginProcessor createLoginProcessor( AuthenticationDescription description, @Nullable String authorization, HttpServletRequest request,
                                         boolean isApplication );

    /**
     * @param settings the settings of a configuration entry or null
     * @return the display name
     */
    @Nonnull
    String getDisplayName( @Nullable Map<String, String> settings );

    /**
     * Create the description for a configuration entry.
     *
     * @param settings the settings of the entry
     * @param isApplication true, for a login of an application
     * @param isProxy true, for a login behind a proxy
     * @return the description or null if the entry can not be used
     */
    @Nullable
    AuthenticationDescription getAuthenticationDescription( Map<String, String> settings, boolean isApplication, boolean isProxy );

    /**
     * Convert the values edited in the GUI into the values to store.
     *
     * @param settings the edited values
     * @param authentication the configuration
     * @param listOldInstances the stored entries before the change
     * @return the values to store
     */
    @Nonnull
    default Map<String, String> applySettings( Map<String, String> settings, Configuration authentication,
                                               @Nonnull List<Map<String, String>> listOldInstances )
    {
        return settings;
    }

    /**
     * Convert stored values into the values shown in the GUI.
     *
     * @param settings the values, changed in place
     */
    default void transformGuiProperties( HashMap<String, String> settings )
    {
        // nothing to transform
    }

    /**
     * @return true, if more than one entry of this provider can be configured
     */
    default boolean isMultipleDescriptionSupported()
    {
        return false;
    }

    /**
     * @return true, if the provider has its own dialog to configure an entry
     */
    default boolean hasAdditionalConfigurationAction()
    {
        return true;
    }

    /**
     * @return true, if the login of this provider needs the URL of a login page, e.g. a form or redirect based login
     */
    default boolean needsUrl()
    {
        return false;
    }

    /**
     * Check the URL of the login page for this provider.
     *
     * @param url the entered URL
     * @param locale the locale of the message
     * @return the error message or null if the URL is valid
     */
    @Nullable
    default String checkUrl( String url, Locale locale )
    {
        return null;
    }
}
