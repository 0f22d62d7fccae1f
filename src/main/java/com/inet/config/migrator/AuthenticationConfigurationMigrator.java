/*
 * Rewrites legacy authentication keys into one JSON list of provider maps stored under the
 * authentication settings key, and turns a bit of the old client start options into the
 * allow-new-user flag. migrate runs both steps in order. Each step returns early when its target
 * key already holds a value, so running the migration again leaves earlier results untouched. The
 * migrated chain begins with one entry for the system or named provider, optionally followed by a
 * product entry and a guest entry.
 */
package com.inet.config.migrator;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationMigrator;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Migrates existing authentications.
 * 
 */
public class AuthenticationConfigurationMigrator implements ConfigurationMigrator
{

  /**
   * {@inheritDoc}
   */
  @Override
  public void migrate( Configuration config )
  {
    migrateAuthentication( config );
    migrateNewUserOption( config );
  }

  /**
   * Migrates the old authentication options into a new config key to support complex authentication chains.
   * 
   * @param config the config to use as input for the migration.
   */
  private static void migrateAuthentication( Configuration config )
  {
    if( !StringFunctions.isEmpty( config.get( ConfigKey.AUTHENTICATION_SETTINGS.getKey() ) ) )
    {
      // There is already a new authentication configuration, don't downgrade this
      return;
    }

    String permissionLoginType = config.get( ConfigKey.PERMISSION_LOGINTYPE.getKey() );
    String loginURL = config.get( ConfigKey.PERMISSION_LOGINURL.getKey() );
    String internalAuthentication = config.get( "DB_Auth" );
    Boolean guest = (Boolean)config.getValue( ConfigKey.PERMISSION_GUEST_ACTIVATED );
    if( permissionLoginType == null )
    {
      if( loginURL != null || !StringFunctions.isEmpty( internalAuthentication ) || guest )
      {
        // An empty type marks that some legacy setting exists but no login type was chosen; unless
        // the login URL below selects an authenticator, the switch then takes the empty case and
        // writes only the system provider.
        permissionLoginType = "";
      }
      else
      {
        // old authentication not configured
        return;
      }
    }

    // migrate login url based authentication to the correct authenticator
    if( loginURL != null && (StringFunctions.isEmpty( permissionLoginType ) || "automatic".equals( permissionLoginType )) )
    {
      ServerPluginManager pluginmanager = ServerPluginManager.getInstance();
      if( loginURL.startsWith( "jdbc" ) && pluginmanager.isPluginLoaded( "authentication.database" ) )
      {
        permissionLoginType = "database";
      }
      else if( loginURL.startsWith( "ldap" ) && pluginmanager.isPluginLoaded( "authentication.ldap" ) )
      {
        permissionLoginType = "ldap";
      }
      else if( loginURL.startsWith( "http" ) && pluginmanager.isPluginLoaded( "authentication.script" ) )
      {
        permissionLoginType = "external";
      }
    }

    // Create migrated configuration
    Map<String, String> firstConfiguration = new HashMap<>();

    // The type is never null here, since the null case either returned or became empty. The cases
    // fall through, so "ldap" gathers the default domain, trustall, login URL, provider and login
    // type, while "database" gathers only the login URL, provider and login type.
    switch( permissionLoginType )
    {
      case "ldap":
        String ldapDomain = config.get( "permission.default_domain" );
        if( ldapDomain != null )
        {
          firstConfiguration.put( permissionLoginType + ".default_domain", ldapDomain );
        }
        // Plugin activation is only edited when the LDAP plugin is not loaded and this config is
        // the current configuration.
        if( !ServerPluginManager.getInstance().isPluginLoaded( "authentication.ldap" )
            && config.equals( ConfigurationManager.getInstance().getCurrent() ) )
        {
          Map<String, Object> plugins = (Map<String, Object>)config.getValue( ConfigKey.PLUGINS_ACTIVATED );
          plugins.put( "authentication.ldap", Boolean.TRUE );
          config.put( ConfigKey.PLUGINS_ACTIVATED, new Json().toJson( plugins ) );
        }
        //$FALL-THROUGH$
      case "external":
        String trustall = config.get( ConfigKey.PERMISSION_LOGINURL_TRUSTALL.getKey() );
        if( trustall != null )
        {
          firstConfiguration.put( permissionLoginType + ".trustall", trustall );
        }
        //$FALL-THROUGH$
      case "database":
        firstConfiguration.put( permissionLoginType + ".loginurl", loginURL );
        //$FALL-THROUGH$
      case "windows":
      case "pam":
      case "internal":
        firstConfiguration.put( "provider", "system" );
        firstConfiguration.put( "logintype", permissionLoginType );
        break;
      case "automatic":
      case "":
        firstConfiguration.put( "provider", "system" );
        break;
      // "master" and any unlisted type become their own provider name, with no login type entry.
      case "master":
      default:
        firstConfiguration.put( "provider", permissionLoginType );
        break;
    }

    List<Map<String, String>> newConfiguration = new ArrayList<>();
    newConfiguration.add( firstConfiguration );

    if( !StringFunctions.isEmpty( internalAuthentication ) )
    {
      try
      {
        // Only values 1 and 2 add the product provider, and only 2 lets users register. Other
        // numbers add nothing, and an unparsable value is logged while the rest of the chain is
        // still written.
        int dbAuth = Integer.parseInt( internalAuthentication );
        switch( dbAuth )
        {
          case 1:
          case 2:
            // Enable internal authentication
            Map<String, String> internalConfiguration = new HashMap<>();
            internalConfiguration.put( "provider", "product" );
            internalConfiguration.put( "userCanRegister", Boolean.toString( dbAuth == 2 ) );
            newConfiguration.add( internalConfiguration );
            break;
        }
      }
      catch( Throwable e )
      {
        LogManager.getConfigLogger().error( e );
      }

    }

    if( guest )
    {
      Map<String, String> guestConfiguration = new HashMap<>();
      guestConfiguration.put( "provider", "guest" );
      newConfiguration.add( guestConfiguration );
    }

    config.put( ConfigKey.AUTHENTICATION_SETTINGS.getKey(), new Json().toJson( newConfiguration ) );
  }

  private static void migrateNewUserOption( Configuration config )
  {
    if( !StringFunctions.isEmpty( config.get( ConfigKey.AUTHENTICATION_ALLOW_NEW_USER.getKey() ) ) )
    {
      return;
    }

    String clientstartoption = config.get( "clientstartoption" );
    if( StringFunctions.isEmpty( clientstartoption ) )
    {
      return;
    }

    try
    {
      int options = Integer.parseInt( clientstartoption );
      // A set 2048 bit means new users are not allowed: for example 2050 & 2048 gives 2048, so the
      // flag becomes false, while 2 & 2048 gives 0, so it becomes true.
      boolean allowNewUser = (options & 2048) == 0;
      config.put( ConfigKey.AUTHENTICATION_ALLOW_NEW_USER.getKey(), Boolean.toString( allowNewUser ) );
    }
    catch( Exception e )
    {
      LogManager.getConfigLogger().error( e );
    }

  }

}
