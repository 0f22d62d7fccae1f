package com.inet.authentication.base;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginProcessor;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The login of the users that the users and groups keep themselves ("internal authentication"): user name and password
 * come with basic authentication and are checked against the login settings of the login source {@link #NAME}, whose
 * additional data hold the salted hash of the password ({@link com.inet.lib.util.PasswordHashing}). Configured as entry
 * with the provider {@link #NAME} in the authentication settings.
 */
public class ProductAuthenticationProvider extends BasicAuthenticationProvider
{
    /**
     * The name of the provider and the login source of its logins.
     */
    public static final String NAME = "product";

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String name()
    {
        return NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        // before the system logins and the guest
        return 100;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public LoginProcessor create( AuthenticationDescription description )
    {
        return new ProductLoginProcessor( description );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getDisplayName( @Nullable Map<String, String> settings )
    {
        return LoginApiAccessor.I18N.getMsg( name() );
    }
}
