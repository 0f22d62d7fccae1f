package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigKeyParser;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.LicenseInfo;
import com.inet.config.internal.PrivateCloudLicenseTimerTask;
import com.inet.config.structure.core.license.LicenseConfigProperty;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.lib.json.Json;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Settings and data used within the context of configurations.
 */
public class ConfigStructureSettings {

    @Nonnull
    private final Configuration configuration;

    @Nonnull
    private final Locale locale;

    @Nullable
    private final Properties values;

    @Nonnull
    private LicenseInfo license;

    private boolean filter;

    /**
     * @param configuration the {@link Configuration} to get the current values from
     * @param locale the current locale
     * @param values the properties to read from first or null to read from the configuration
     */
    public ConfigStructureSettings( @Nonnull Configuration configuration, @Nonnull Locale locale, @Nullable Properties values ) {
        this( configuration, locale, values, false );
    }

    /**
     * @param configuration the {@link Configuration} to get the current values from
     * @param locale the current locale
     * @param values the properties to read from first or null to read from the configuration
     * @param isFilter true if this is only a filter configuration
     */
    public ConfigStructureSettings( @Nonnull Configuration configuration, @Nonnull Locale locale, @Nullable Properties values,
            boolean isFilter ) {
        this.configuration = configuration;
        this.locale = locale;
        this.values = values;
        // Must run after values and configuration are assigned, since the license key is read from
        // them.
        this.license = generateLicenseInfo();
        this.filter = isFilter;
    }

    /**
     * get the license info
     * 
     * @return the license info that is user for all condition on plus
     */
    @Nonnull
    protected LicenseInfo generateLicenseInfo() {
        return new ConfigKeyParser().getLicenseInfo( getLicenseKey() ).getCurrent();
    }

    /**
     * Gets the license key, preferring the changed values over the configuration.
     * 
     * @return {@link String} the license key or null, if no license key exists.
     */
    public String getLicenseKey() {
        // Changed values take precedence; only a license key present there triggers the server URL
        // wait.
        Properties values = getValues();
        if( values != null ) {
            String key = values.getProperty( ConfigKey.LICENSEKEY.getKey() );
            if( key != null ) {
                try {
                    // wait briefly while the server URL is not yet known
                    String absolutUrl = getValue( ConfigKey.SERVER_URL );
                    URL requestUrl = new URL( absolutUrl );
                    if( !PrivateCloudLicenseTimerTask.isKnown( requestUrl ) ) {
                        // Waits at most about 20 milliseconds, stopping early once
                        // externalUrlAssignable returns null.
                        for( int i = 0; i < 20; i++ ) {
                            if( PrivateCloudLicenseTimerTask.externalUrlAssignable( requestUrl ) == null ) {
                                break;
                            }
                            Thread.sleep( 1 );
                        }
                    }
                } catch( Throwable e ) {
                    // ignore
                }
                return LicenseConfigProperty.convertToLicenseList( key );
            }
        }
        return getOriginalValue( ConfigKey.LICENSEKEY );
    }

    /**
     * @param licenseKey the license key to set
     */
    public void setLicenseKey( String licenseKey ) {
        // Throws when the settings were created without changed values, since values is then null;
        // the license info is regenerated afterwards.
        values.setProperty( ConfigKey.LICENSEKEY.getKey(), licenseKey );
        license = generateLicenseInfo();
    }

    /**
     * Save a property.
     * 
     * @param configKey the {@link ConfigKey} of the property
     * @param value the value to save
     */
    public void save( ConfigKey configKey, String value ) {
        save( configKey.getKey(), value );
    }

    /**
     * Save a property.
     * 
     * @param key the key of the property
     * @param value the value to save
     */
    public void save( String key, String value ) {
        configuration.put( key, value );
    }

    /**
     * @param configKey the {@link ConfigKey} of the property
     * @return the current value or null if no such key exists
     */
    public String getOriginalValue( ConfigKey configKey ) {
        return configuration.get( configKey );
    }

    /**
     * @param key the {@link ConfigKey} of the property
     * @return the current value or the default if a value of length is not 0 is stored, or the default value
     */
    public String getValue( ConfigKey key ) {
        return resolveValue( key, key.getKey() );
    }

    /**
     * @param key the key of the property
     * @return the current value or the the default if a value of length is not 0 is stored, or the default value
     */
    public String getValue( String key ) {
        return resolveValue( null, key );
    }

    /**
     * Switch to general resolver for a value within the chain.
     * 
     * @param key an optional key that is used before the String key
     * @param name the name of the property
     * @return the value of the property
     */
    private String resolveValue( @Nullable ConfigKey key, @Nonnull String name ) {
        String configValue;
        // containsKey is used so a key explicitly present in the changed values overrides the
        // configuration even if it resolves to null.
        if( values != null && values.containsKey( name ) ) {
            configValue = values.getProperty( name );
        } else {
            configValue = configuration.get( name );
        }
        if( configValue == null ) {
            if( key == null ) {
                // valueOf may return null for keys that are not predefined; then the raw value,
                // possibly null, is returned.
                key = ConfigKey.valueOf( name );
            }
            if( key != null ) {
                return key.getDefault();
            }
        } else if( "".equals( configValue ) ) {
            // if an empty value exists, replace by default for non String values
            if( key == null ) {
                key = ConfigKey.valueOf( name );
            }
            // An empty string is kept for text properties but replaced by the default for number
            // and boolean keys, where it cannot be parsed.
            if( key != null && (Number.class.isAssignableFrom( key.getType() ) || Boolean.class.isAssignableFrom( key.getType() )) ) {
                return key.getDefault();
            }
        }
        return configValue;
    }

    /**
     * @param key the {@link ConfigKey} of the property
     * @param type the type of the property
     * @return the value that the user changes on the UI or null if the values are not changed by the user
     */
    public <T> T getChangedValue( ConfigKey key, Class<T> type ) {
        return getChangedValue( key.getKey(), type );
    }

    /**
     * @param key the key of the property
     * @param type the type of the property
     * @return the value that the user changes on the UI or null if the values are not changed by the user
     */
    public <T> T getChangedValue( String key, Class<T> type ) {
        if( values != null ) {
            String v = values.getProperty( key );
            if( v != null ) {
                // Changed values are stored as JSON text and parsed into the requested type.
                return new Json().fromJson( v, type );
            }
        }
        return null;
    }

    /**
     * @param key the key of the property
     * @return the value that the user changes on the UI or null if the values are not changed by the user
     */
    public String getChangedValue( String key ) {
        if( values != null ) {
            return values.getProperty( key );
        }
        return null;
    }

    /**
     * @return the keys of the properties of the configuration
     */
    public Set<String> keySet() {
        // The raw cast assumes all configuration property keys are strings.
        return (Set<String>)(Set)configuration.getProperties().keySet();
    }

    /**
     * @return the current configuration
     */
    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * @return the current locale
     */
    @Nonnull
    public Locale getLocale() {
        return locale;
    }

    /**
     * @return the current license info
     */
    public LicenseInfo getLicense() {
        return license;
    }

    /**
     * @return true if the current licence file use plus
     */
    public boolean isPlus() {
        return license.isValid() && Boolean.parseBoolean( (String)license.getAttributes().get( "crplus" ) );
    }

    /**
     * @return the set values or null if no changes
     */
    @Nullable
    public Properties getValues() {
        return values;
    }

    /**
     * @param key the key to check
     * @param actions the conditions and actions to check
     * @return true if neither enable nor visible is on false
     */
    public boolean isValidatable( ConfigKey key, @Nonnull List<ConfigConditionAction> actions ) {
        return isEnabled( key.getKey(), actions ) && isVisible( key.getKey(), actions );
    }

    /**
     * @param key the key to check
     * @param actions the conditions and actions to check
     * @return true if "visible" is on true
     */
    public boolean isVisible( String key, @Nonnull List<ConfigConditionAction> actions ) {
        boolean visible = true;
        if( actions != null ) {
            // The last matching Visible action in list order wins; earlier results for the same
            // key are overwritten.
            for( ConfigConditionAction action : actions ) {
                if( key.equals( action.getKey() ) ) {
                    switch( action.getAction() ) {
                        case Visible:
                            visible = evalCondition( action.getCondition() );
                            break;
                    }
                }
            }
        }
        return visible;
    }

    /**
     * @param key the key to check
     * @param actions the conditions and actions to check
     * @return true if "enable" is on true
     */
    public boolean isEnabled( String key, @Nonnull List<ConfigConditionAction> actions ) {
        boolean enable = true;
        if( actions != null ) {
            // The last matching Enable action in list order wins; with no match the property stays
            // enabled.
            for( ConfigConditionAction action : actions ) {
                if( key.equals( action.getKey() ) ) {
                    switch( action.getAction() ) {
                        case Enable:
                            enable = evalCondition( action.getCondition() );
                            break;
                    }
                }
            }
        }
        return enable;
    }

    /**
     * @param condition the recursive statement to evaluate
     * @return true the evaluation return true.
     */
    public boolean evalCondition( ConfigCondition condition ) {
        Object[] params = condition.getParams();
        switch( condition.getOp() ) {
            case Equals:
                // Throws a NullPointerException when the property resolves to null, for example an
                // unknown key with no stored value.
                return getValue( (String)params[0] ).equals( params[1] );
            case And:
                boolean and = true;
                for( Object cond : params ) {
                    // Non-short-circuit operators evaluate every child, so an error in any child
                    // propagates even after the result is decided.
                    and = and & evalCondition( (ConfigCondition)cond );
                }
                return and;
            case Or:
                boolean or = false;
                for( Object cond : params ) {
                    or = or | evalCondition( (ConfigCondition)cond );
                }
                return or;
            case Not:
                return !evalCondition( (ConfigCondition)params[0] );
            case GT:
                String valG = getValue( (String)params[0] );
                // Empty strings count as 0, for example "" GT "-1" compares 0 > -1 and yields
                // true.
                if( valG.length() == 0 ) {
                    valG = "0";
                }
                String constG = ((String)params[1]);
                if( constG.length() == 0 ) {
                    constG = "0";
                }
                try {
                    float floatValGT = Float.parseFloat( valG );
                    float floatGT = Float.parseFloat( constG );
                    return floatValGT > floatGT;
                } catch( NumberFormatException e ) {
                    // Non-numeric text on either side makes the comparison false rather than
                    // failing.
                    return false;
                }
            case LT:
                String valL = getValue( (String)params[0] );
                if( valL.length() == 0 ) {
                    valL = "0";
                }
                String constL = ((String)params[1]);
                if( constL.length() == 0 ) {
                    constL = "0";
                }
                try {
                    float floatValLT = Float.parseFloat( valL );
                    float floatLT = Float.parseFloat( constL );
                    return floatValLT < floatLT;
                } catch( NumberFormatException e ) {
                    return false;
                }
            case True:
                return true;
            case False:
                return false;
            case IsIn:
                String key = getValue( (String)params[0] );
                String json = ((String)params[1]);
                // The right value must be a JSON string array; the resolved property must equal
                // one element exactly.
                String[] list = new Json().fromJson( json, String[].class );
                return Arrays.asList( list ).contains( key );
        }
        // Reached only for an operation not handled by the switch above.
        throw new IllegalStateException( "Unknown operation: " + condition.getOp() );
    }

    /**
     * check that current Configuration is selected in the manager
     * @return true when selected
     */
    public boolean isCurrentConfigurationSelected() {
        Configuration managersConfig = ConfigurationManager.getInstance().getCurrent();
        Configuration configuration = getConfiguration();
        // Matches the manager's current configuration by scope and name rather than by identity.
        boolean selected = managersConfig != null && managersConfig.getScope() == configuration.getScope()
            && managersConfig.getName().equals( configuration.getName() );
        // For scope 4 the same instance is also required, because name and scope alone are not
        // enough there.
        if( configuration.getScope() == 4 ) {
            selected &= configuration == managersConfig;
        }
        return selected;
    }

    /**
     * check that current value only needed for filter
     * @return true when filter
     */
    public boolean isFilter() {
        return filter;
    }

}
