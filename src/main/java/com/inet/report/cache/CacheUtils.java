package com.inet.report.cache;

import com.inet.config.ConfigValue;
import com.inet.config.ConfigValues;
import com.inet.report.LicenseKeyChecker;
import com.inet.report.ReportGenerator;
import com.inet.report.ReportKeyFactory;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.config.ConfigKey;
import com.inet.report.util.ClearReportsUtils;

import javax.annotation.Nullable;

public class CacheUtils {

  /**
   * The timeout of the engine pool in minutes.
   */
  private static final ConfigValue<Integer> ENGINE_CACHE_TIMEOUT = new ConfigValue( ConfigKey.ENGINE_CACHE_TIMEOUT );

  /**
   * True, when every report request should reload the report engine and render the report new.
   */
  private static final ConfigValue<Boolean> RELOAD_ON_NEW_REQUEST = new ConfigValue<Boolean>( ConfigKey.RELOAD_ON_NEW_REQUEST ) {
    // Each time the value is set, it is also passed on to ReportKeyFactory so the "vgen" key
    // parameter follows the current setting.
    @Override
    protected void setValue( String value ) throws IllegalArgumentException {
      super.setValue( value );
      ReportKeyFactory.addAllowedKeyParameter( "vgen", get() );
    }
  };

  /** if the report cache is a shared cache for more than one jvm */
  private static boolean cacheShared;

  private static final ConfigValues VALUES = new ConfigValues() {
    // Runs when any of the cache keys listed in the static block changes. Without a plus license
    // the cache type is forced to 0. Cache.init() is called only after the type has been handed to
    // ClearReportsUtils.
    protected void changed() {
      int cacheType = getCacheType();
      new LicenseKeyInfo( null );
      if (!LicenseKeyChecker.getInstance().isPlusVersion()) {
         cacheType = 0;
      }
      ClearReportsUtils.setCacheType( cacheType );
      Cache.init();
    }
  };

  static {
    // Only these keys are watched by VALUES, and only these can be read through VALUES.get.
    VALUES.init( new ConfigKey[]{ ConfigKey.CACHE_DB_DRIVERCLASS, ConfigKey.CACHE_DB_PASSWORD, ConfigKey.CACHE_DB_URL,
        ConfigKey.CACHE_DB_USERNAME, ConfigKey.CACHE_HD_ROOT_DIRECTORY, ConfigKey.CACHE_HD_SUB_DIRECTORY,
        ConfigKey.CACHE_TYPE
     } );
  }

  /**
   * only static Functions
   */
  private CacheUtils() {
  }

  public static boolean getReloadOnNewRequest() {
    return RELOAD_ON_NEW_REQUEST.get();
  }

  /**
   * @return the timeout of the engine pool in milliseconds
   */
  public static int getEnginePoolTimeout() {
    // The config value is in minutes and is converted to milliseconds, e.g. 5 becomes 300000.
    // Negative values are clamped to 0.
    return Math.max( 0, 60000 * ENGINE_CACHE_TIMEOUT.get() );
  }

  /**
   * @return Returns the DBDriverClassName.
   */
  public static String getCacheDBClassName() {
    return (String)VALUES.get( ConfigKey.CACHE_DB_DRIVERCLASS );
  }

  /**
   * @return Returns the DBUrl.
   */
  public static String getCacheDBURL() {
    return (String)VALUES.get( ConfigKey.CACHE_DB_URL );
  }

  /**
   * @return Returns the DBUserName.
   */
  public static String getCacheDBUserName() {
    return (String)VALUES.get( ConfigKey.CACHE_DB_USERNAME );
  }

  /**
   * @return Returns the DBPassword.
   */
  public static String getCacheDBPassword() {
    return (String)VALUES.get( ConfigKey.CACHE_DB_PASSWORD );
  }

  /**
   * @return the type of the current cache implementation
   */
  public static int getCacheType() {
    return (Integer)VALUES.get( ConfigKey.CACHE_TYPE );
  }

  /**
   * Nothing shown here ever assigns cacheShared, so this returns false unless it is set elsewhere.
   */
  public static boolean isCacheShared() {
    return cacheShared;
  }

  /**
   * Get the Engine for the cache entry.
   *
   * @param cache the cache
   * @param rck the cache entry key
   * @return the Engine, if available
   */
  @Nullable
  public static ReportGenerator getEngine(Cache cache, ReportCacheKey rck) {
    CacheEntry ce = cache.getCacheEntry( rck );
    return ce == null ? null : ce.getEngine();
  }
}
