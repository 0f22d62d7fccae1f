/*
 * Offers the "database" login method, which checks a user by opening a JDBC connection to the URL
 * stored under the setting database.loginurl. create builds a DatabaseLoginProcessor only when the
 * structure provider accepts that value as a JDBC URL. getAuthenticationDescription decides
 * whether the login offers basic authentication only or NTLM as well, and applySettings keeps just
 * the URL from client input.
 */
package com.inet.report.authentication.database;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.SystemAuthenticationProvider;
import com.inet.authentication.base.BasicAuthenticationProvider;
import com.inet.authentication.base.LoginApiAccessor;
import com.inet.config.Configuration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Use a database to validate the data.
 */
public class DatabaseAuthenticationProvider extends BasicAuthenticationProvider implements SystemAuthenticationProvider
{

    @Override
    public @Nonnull String name()
    {
        return "database";
    }

    @Override
    public int getPriority()
    {
        return 450;
    }

    @Override
    public @Nullable LoginProcessor create( AuthenticationDescription authenticationDescription )
    {
        Map<String, String> settings = authenticationDescription.getSettings();
        String loginURL = settings.get( "database.loginurl" );
        // A missing or non-JDBC URL yields null, so no login processor exists for this
        // description.
        if( com.inet.report.authentication.database.structure.DatabaseLoginStructureProvider.isJdbcUrl( loginURL ) )
        {
            return new DatabaseLoginProcessor( authenticationDescription, loginURL );
        }
        return null;
    }

    @Override
    public @Nonnull String getDisplayName( @Nullable Map<String, String> settings )
    {
        return LoginApiAccessor.I18N.getMsg( name() );
    }

    @Override
    public @Nullable AuthenticationDescription getAuthenticationDescription( Map<String, String> settings, boolean isApplication, boolean isProxy )
    {
        // The icon and colour are written into the caller's map in place, so the returned
        // description carries them.
        settings.put( "icon", getClass().getResource( "/com/inet/report/authentication/database/database.png" ).toString() );
        settings.put( "color", "#862b80" );

        String loginURL = settings.get( "database.loginurl" );
        AuthenticationDescription.BasicSupport basicSupport = AuthenticationDescription.BasicSupport.Only;
        if( loginURL != null )
        {
            // A processor without a description is built only to ask isNtlmSupported; for a URL
            // starting with jdbc:inetdae the support becomes Also instead of Only.
            DatabaseLoginProcessor processor = new DatabaseLoginProcessor( null, loginURL );
            if( processor.isNtlmSupported() )
            {
                basicSupport = AuthenticationDescription.BasicSupport.Also;
            }
        }
        return new AuthenticationDescription( this, settings, name(), basicSupport );
    }

    @Override
    public @Nonnull Map<String, String> applySettings( @Nonnull Map<String, String> clientSettings, @Nonnull Configuration config, @Nonnull List<Map<String, String>> originalInConfig )
    {
        // A fresh map holds only the URL; every other client setting is dropped, and a missing URL
        // is stored as a null value.
        Map<String, String> settings = new HashMap<>();
        settings.put( "database.loginurl", clientSettings.get( "database.loginurl" ) );
        return settings;
    }

}
