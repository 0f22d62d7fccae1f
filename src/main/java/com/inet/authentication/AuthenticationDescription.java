package com.inet.authentication;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One configured authentication: the provider with the settings of one entry of the authentication settings.
 */
public class AuthenticationDescription
{
    /**
     * How a login via basic authentication (Authorization header) is supported.
     */
    public enum BasicSupport
    {
        /** no basic authentication */
        No,
        /** basic authentication besides the normal login */
        Also,
        /** only basic authentication */
        Only
    }

    private final AuthenticationProvider provider;

    private final Map<String, String> settings;

    private final String name;

    private final BasicSupport basicSupport;

    /**
     * Create a description.
     *
     * @param provider the provider
     * @param settings the settings of the configuration entry
     * @param name the name of the login, normally the provider name
     * @param basicSupport the support of basic authentication
     */
    public AuthenticationDescription( @Nonnull AuthenticationProvider provider, @Nullable Map<String, String> settings, @Nonnull String name,
                                      @Nonnull BasicSupport basicSupport )
    {
        this.provider = provider;
        this.settings = settings == null ? Collections.emptyMap() : settings;
        this.name = name;
        this.basicSupport = basicSupport;
    }

    /**
     * @return the provider
     */
    @Nonnull
    public AuthenticationProvider getProvider()
    {
        return provider;
    }

    /**
     * @return the settings of the configuration entry
     */
    @Nonnull
    public Map<String, String> getSettings()
    {
        return settings;
    }

    /**
     * @return the name of this login
     */
    @Nonnull
    public String getName()
    {
        return name;
    }

    /**
     * @return the support of basic authentication
     */
    @Nonnull
    public BasicSupport getBasicSupport()
    {
        return basicSupport;
    }

    /**
     * @return the display name from the settings, else the display name of the provider
     */
    @Nonnull
    public String getDisplayName()
    {
        String displayName = settings.get( "displayname" );
        if( displayName == null || displayName.isEmpty() )
        {
            displayName = provider.getDisplayName( settings );
        }
        return displayName;
    }

    /**
     * @return the color of the login button or null
     */
    @Nullable
    public String getColor()
    {
        return settings.get( "color" );
    }
}
