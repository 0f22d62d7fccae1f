/*
 * Supplies login settings read lazily from a Configuration. Each getter reads its key on the first
 * call, caches the result in a field and returns the cached value afterwards, so later
 * configuration changes are not seen by this instance. A null field marks a value not yet read.
 */
package com.inet.report.permissions;

import com.inet.report.config.Configuration;

/**
 * WebUserInfo options from {@link Configuration}
 *
 */
public class WebUserInfoOptions implements LoginSettings
{
    private final Configuration configuration;

    private LoginType loginType;

    private String loginUrl;

    private Boolean trustAllHttps;

    private Boolean authenticationActivated;

    /**
     * @param configuration the configuration to read the options from
     */
    public WebUserInfoOptions( Configuration configuration )
    {
        this.configuration = configuration;
    }

    @Override
    public LoginType getLoginType()
    {
        if( loginType == null )
        {
            String loginTypeString = configuration.get( "permission.logintype" );
            try
            {
                // valueOf throws for a null or unrecognised name, so a missing or misspelled
                // setting falls back to automatic.
                loginType = LoginType.valueOf( loginTypeString );
            }
            catch( RuntimeException e )
            {
                // unknown login type. Use default login type.
                this.loginType = LoginType.automatic;
            }
        }
        return loginType;
    }

    @Override
    public String getLoginURL()
    {
        if( loginUrl == null )
        {
            // Defaults to an empty string and trims spaces, so a value of only spaces also becomes
            // empty.
            loginUrl = configuration.get( "permission.loginurl", "" ).trim();
        }
        return loginUrl;
    }

    @Override
    public boolean getTrustAllHttps()
    {
        if( trustAllHttps == null )
        {
            trustAllHttps = Boolean.valueOf( configuration.get( "permission.loginurl.trustall", "false" ) );
        }
        return trustAllHttps;
    }

    @Override
    public boolean isAuthenticationActivated()
    {
        if( authenticationActivated == null )
        {
            // True if either enabled key parses as true; an absent key parses as false.
            authenticationActivated =
                Boolean.parseBoolean( configuration.get( "systempermission.enabled" ) )
                    || Boolean.parseBoolean( configuration.get( "permission.enabled" ) );
        }
        return authenticationActivated;
    }
}
