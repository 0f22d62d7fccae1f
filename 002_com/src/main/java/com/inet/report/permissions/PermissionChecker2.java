package com.inet.report.permissions;

import com.inet.report.config.ConfigValue;
import com.inet.report.config.structure.model.ConfigKey;

import javax.annotation.Nonnull;

/**
 * Provides the login settings from the configuration.
 *
 */
public class PermissionChecker2 implements LoginSettings
{
  /**
   * The config value of {@link LoginSettings#getLoginType()}
   */
  private static final ConfigValue<LoginType> loginTypeSetting = new ConfigValue<LoginType>( ConfigKey.PERMISSION_LOGINTYPE )
  {
    protected LoginType parseLoginType(@Nonnull String loginType) throws IllegalArgumentException
    {
      try
      {
        return LoginType.valueOf( loginType );
      }
      catch( RuntimeException exc )
      {
        // unknown names fall back to automatic
        return LoginType.automatic;
      }
    }
    
    @Override
    protected LoginType convert( String string ) throws IllegalArgumentException
    {
      return parseLoginType( string );
    }
  };

  /**
   * The config value of {@link LoginSettings#getLoginURL()}
   */
  private static final ConfigValue<String> loginUrlSetting = new ConfigValue<String>( ConfigKey.PERMISSION_LOGINURL );

  /**
   * The config value of {@link LoginSettings#getTrustAllHttps()}
   */
  private static final ConfigValue<Boolean> trustAllHttpsSetting = new ConfigValue<Boolean>( ConfigKey.PERMISSION_LOGINURL_TRUSTALL );

  /**
   * The config value of {@link LoginSettings#isAuthenticationActivated()}
   */
  private static final ConfigValue<Boolean> systemPermissionEnabledSetting = new ConfigValue<Boolean>( ConfigKey.SYSTEMPERMISSION_ENABLED );

  /**
   * The config value of {@link LoginSettings#isAuthenticationActivated()}
   */
  private static final ConfigValue<Boolean> permissionEnabledSetting = new ConfigValue<Boolean>( ConfigKey.PERMISSION_ENABLED );

  /**
   * {@inheritDoc}
   */
  @Override
  public LoginType getLoginType()
  {
    return loginTypeSetting.get();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getLoginURL()
  {
    return loginUrlSetting.get();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean getTrustAllHttps()
  {
    return trustAllHttpsSetting.get().booleanValue();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isAuthenticationActivated()
  {
    return systemPermissionEnabledSetting.get().booleanValue() || permissionEnabledSetting.get().booleanValue();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isLoginDelay()
  {
    //always enabled
    return true;
  }

}
