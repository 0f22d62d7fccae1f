/*
 * Describes the guest login method to the authentication framework under the name "guest". It
 * supplies a display name translated for the current client locale and an authentication
 * description carrying an icon resource and a color. Both factory methods return null, so this
 * provider creates no login processor. It stores no settings and offers no extra configuration
 * action.
 */
package com.inet.permissions;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;
import com.inet.config.Configuration;
import com.inet.config.structure.core.CoreSecurityStructureProvider;
import com.inet.http.servlet.ClientLocale;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * provider to create a guest account login
 */
public class AnonymousAuthenticationProvider implements AuthenticationProvider
{

    @Nonnull
    @Override
    public String name()
    {
        // Also passed as the type name into the AuthenticationDescription built in
        // getAuthenticationDescription.
        return "guest";
    }

    @Override
    public int getPriority()
    {
        return 655;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LoginProcessor create( AuthenticationDescription description )
    {
        // Returns null whatever the description.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public LoginProcessor createLoginProcessor( AuthenticationDescription description,
                                                @Nullable String authToken,
                                                HttpServletRequest request,
                                                boolean isApplication )
    {
        // Returns null for any token, request or application flag.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getDisplayName( @Nullable Map<String, String> settings )
    {
        // The settings are ignored; the text comes from the "guest.account" key for the thread's
        // client locale.
        return CoreSecurityStructureProvider.INSTANCE.translate( ClientLocale.getThreadLocale(),
                                                                 "guest.account" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public AuthenticationDescription getAuthenticationDescription( Map<String, String> settings,
                                                                   boolean isApplication,
                                                                   boolean isProxy )
    {
        // The given map is changed in place, so it must be mutable; the icon URL comes from a
        // resource on this class's classpath.
        settings.put( "icon", getClass().getResource( "/com/inet/permissions/guest.png" ).toString() );
        settings.put( "color", "#a4a6ad" );
        // The same map, now holding icon and color, travels inside the description, with basic
        // authentication marked as unsupported.
        return new AuthenticationDescription( this, settings, name(), AuthenticationDescription.BasicSupport.No );
    }

    @Nonnull
    @Override
    public Map<String, String> applySettings( Map<String, String> settings,
                                              Configuration authentication,
                                              @Nonnull List<Map<String, String>> listOldInstances )
    {
        // Ignores its input and keeps no configuration.
        return Collections.emptyMap();
    }

    @Override
    public boolean hasAdditionalConfigurationAction()
    {
        return false;
    }
}
