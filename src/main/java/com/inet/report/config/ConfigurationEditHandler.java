package com.inet.report.config;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.logging.LogManager;
import com.inet.report.config.structure.LicenseKeyEvaluator;
import com.inet.report.config.structure.LicenseKeyHint;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.StructureAdmin;
import com.inet.report.config.structure.init.PropertyInitializer;
import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.report.config.structure.model.ConfigGroup;
import com.inet.report.config.structure.model.ConfigLink;
import com.inet.config.ConfigKey;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.model.properties.HasPlusSettings;
import com.inet.report.config.structure.model.properties.InvalidTypeException;
import com.inet.report.config.structure.model.properties.OtherOptionsProperty;
import com.inet.report.config.structure.model.properties.SelectConfigProperty;
import com.inet.report.config.structure.model.properties.SelectOption;
import com.inet.report.config.structure.model.validator.async.ConfigValidator;
import com.inet.report.config.structure.model.validator.async.KeyValidator;
import com.inet.report.config.structure.util.ConfigUtils;
import com.inet.report.config.structure.util.Runner;
import com.inet.report.i18n.Msg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.BackingStoreException;

/**
 * Use this class to manage the configuration with the admin settings.
 */
public class ConfigurationEditHandler {

    /**
     * Shared by all threads; every read and write synchronizes on this set itself, since a HashSet
     * is not thread-safe.
     */
    private static Collection<PropertyInitializer<?>> propertyInitializer = new HashSet<>();

    /**
     * Get all ConfigGroups to this configuration.
     *
     * @param scope scope of configuration
     * @param configName name of configuration
     * @param locale locale to request messages for name and description
     * @param visibility mask bitfield that must match with the all visibilities
     * @return List of ConfigGroups to this config. See {@link ConfigGroup}
     */
    public static List<ConfigGroup> getConfigGroups( int scope, String configName, Locale locale, int visibility ) {
        // Works on copies of the groups, so labels set and categories removed below are applied to
        // the copy.
        List<ConfigGroup> groups = StructureAdmin.getInstance().getGroups();
        if( locale == null ) {
            locale = Locale.getDefault();
        }
        List<ConfigGroup> result = new ArrayList<>( groups.size() );
        for( ConfigGroup oldGroup : groups ) {
            ConfigGroup group = oldGroup.copy();
            group.setLabel( MsgAdmin.getInstance().getMsg( oldGroup.getKey(), locale ) );
            result.add( group );
            for( Iterator<ConfigCategory> it = group.getCategories().iterator(); it.hasNext(); ) {
                ConfigCategory category = it.next();
                // A category stays if it shares at least one bit with the requested mask; it need
                // not match all bits.
                if( (category.getVisibility() & visibility) > 0 ) {
                    category.setLabel( MsgAdmin.getInstance().getMsg( category.getKey(), locale ) );
                    category.setDescription( MsgAdmin.getInstance().getMsg( category.getKey() + ".description", locale ) );
                } else {
                    it.remove();
                }
            }
        }
        // Drop groups left with no visible category, so the caller never gets an empty group.
        for( Iterator<ConfigGroup> it = result.iterator(); it.hasNext(); ) {
            if( it.next().getCategories().isEmpty() ) {
                it.remove();
            }
        }
        // When the config exists, the license key check is started for it; the groups are returned
        // either way.
        Configuration config = com.inet.config.ConfigurationManager.getInstance().get( scope, configName );
        if( config != null ) {
            LicenseKeyEvaluator.getInstance().check( configName, scope, config.get( ConfigKey.LICENSEKEY.getKey() ) );
        }
        return result;
    }

    /**
     * Returns a ConfigCategory to this configuration
     *
     * @param scope scope of configuration
     * @param configName name of configuration
     * @param categoryName name of the category
     * @param locale locale of the configuration
     * @param visibility mask bitfield that must match with the category visibility
     * @return new ConfigCategory to this config or existing category, null if the configuration or category was not found
     */
    public static ConfigCategory getCategory( int scope, String configName, String categoryName, Locale locale, int visibility ) {
        // Returns null and only logs a warning when the config is missing, so callers must check
        // for null.
        Configuration config = ConfigurationManager.getInstance().get( scope, configName );
        if( config == null ) {
            LogManager.getConfigLogger().warn( "Config " + configName + " in scope " + scope + " not found." );
            return null;
        }
        // A fresh structure per call, because initializeEachProperty removes invisible properties
        // and fills in values, which must not leak into other requests.
        StructureAdmin structureAdmin = StructureAdmin.createNewInstance();
        ConfigCategory category = structureAdmin.getConfigCategory( categoryName );
        if( category == null ) {
            LogManager.getConfigLogger().warn( "Category " + categoryName + " not found." );
            return null;
        }
        category.setLabel( MsgAdmin.getInstance().getMsg( categoryName, locale ) );
        category.setDescription( MsgAdmin.getInstance().getMsg( categoryName + ".description", locale ) );
        // The other options category holds user defined keys that are not part of the structure,
        // so it is built from the config entries instead.
        if( categoryName.equals( "category.other" ) ) {
            return getOtherOptionsCategory( config, category );
        }

        boolean havePlusProperty = false;
        boolean editable = ConfigurationManager.isWriteable( config.getScope() );
        // Every category is initialized, not only the requested one, but only the requested one
        // decides whether the license must be checked.
        List<ConfigGroup> allGroups = structureAdmin.getGroups();
        for( ConfigGroup group : allGroups ) {
            for( ConfigCategory cat : group.getCategories() ) {
                boolean havePlus = initializeEachProperty( config, cat.getProperties(), visibility, locale );
                if( cat.equals( category ) ) {
                    havePlusProperty = havePlus;
                }
                // All categories become read-only when the scope of the config cannot be written.
                cat.setReadonly( !editable );
            }
        }

        // The license check waits for its result, so it is only done when the requested category
        // has plus dependent content.
        if( havePlusProperty ) {
            LicenseKeyHint licenseKeyHint = LicenseKeyEvaluator.getInstance().checkAndWait( configName, scope, config.get( ConfigKey.LICENSEKEY.getKey() ) );
            for( ConfigGroup group : allGroups ) {
                for( ConfigCategory cat : group.getCategories() ) {
                    cat.setHavePlusLicense( licenseKeyHint.isPlus() );
                    if( cat.getPlusLicenseTextKey() != null ) {
                        // The plus text uses the thread locale, not the locale passed in.
                        cat.setPlusLicenseText( MsgAdmin.getInstance().getMsg( cat.getPlusLicenseTextKey(), Msg.getThreadLocale() ) );
                    }
                }
            }
        }

        return category;
    }

    /**
     * Set the label, restriction and value to all ConfigProperty objects. Remove the ConfigProperty if the visibility of the property is not valid.
     *
     * @param config config with the settings
     * @param properties this list contains the ConfigProperty objects
     * @param visibility mask bitfield that must match with the property visibility
     * @param locale Locale
     * @return true if group or category has plus restricted fields
     */
    private static boolean initializeEachProperty( Configuration config, Iterable<ConfigProperty<?>> properties, int visibility, Locale locale ) {
        // Walks the list in place and removes invisible properties through the iterator, so the
        // list must support removal.
        Iterator<ConfigProperty<?>> properiesItr = properties.iterator();

        boolean havePlusProperty = false;

        while( properiesItr.hasNext() ) {
            ConfigProperty<?> property = properiesItr.next();
            // A property is kept if it shares any bit with the mask; a zero mask removes every
            // property.
            if( (property.getVisibility() & visibility) == 0 ) {
                properiesItr.remove();
                continue;
            }
            // Accumulated with OR, so one plus property anywhere in the list or its children makes
            // the result true.
            havePlusProperty |= forEachProperty( config, property, visibility, locale );
        }
        return havePlusProperty;
    }

    /**
     * Set the label, restriction and value to all ConfigProperty objects. Remove the ConfigProperty if the visibility of the property is not valid.
     *
     * @param config config with the settings
     * @param property the property to initialize
     * @param visibility mask bitfield that must match with the property visibility
     * @param locale Locale
     * @return true if group or category has plus restricted fields
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static boolean forEachProperty( Configuration config, ConfigProperty property, int visibility, Locale locale ) {
        // A property counts as plus when it needs the license itself, carries plus settings, or
        // has a select option that needs it.
        boolean havePlusProperty = false;
        if( property.isNeedPlusLicense() ) {
            havePlusProperty = true;
        }
        if( property instanceof HasPlusSettings ) {
            havePlusProperty = true;
        }
        if( property instanceof SelectConfigProperty<?> ) {
            for( SelectOption<?> selectOption : ((SelectConfigProperty<?>)property).getOptions() ) {
                // Option labels are looked up under the property key as prefix, for example key
                // "a" and option label key "b" give "a.b"; without a key the option label key is
                // used alone.
                String labelKey = property.getKey() == null ? selectOption.getLabelKey() : property.getKey() + "." + selectOption.getLabelKey();
                selectOption.setLabel( MsgAdmin.getInstance().getMsg( labelKey, locale ) );
                if( selectOption.isNeedPlusLicense() ) {
                    havePlusProperty = true;
                }
            }
        }
        String configKey = property.getKey();
        if( configKey != null ) {
            String value = config.get( configKey );
            // Select properties get the stored value twice: once here to capture the original
            // value, and once below with all other properties.
            if( property instanceof SelectConfigProperty<?> ) {
                // read the value first to initialize the selected property
                SelectConfigProperty<?> p = (SelectConfigProperty<?>)property;
                try {
                    // An invalid stored value is ignored, so the property keeps its previous value
                    // or falls back to the default.
                    p.setStringValue( value );
                } catch( InvalidTypeException ex ) {
                    // invalid values are ignored
                }
                // read original value
                ((SelectConfigProperty)property).setOriginalValue( ((SelectConfigProperty)property).getValue() );
            }
            try {
                property.setStringValue( value );
            } catch( InvalidTypeException ex ) {
                // invalid values are ignored
            }
        }
        // A missing or rejected value falls back to the default value.
        if( property.getValue() == null ) {
            property.setValue( property.getDefaultValue() );
        }
        // Properties without a config key use their current label as message key.
        String labelKey = configKey != null ? configKey : property.getLabel();
        property.setLabel( MsgAdmin.getInstance().getMsg( labelKey, locale ) );
        String tooltipKey = labelKey + ".tooltip";
        String tooltip = MsgAdmin.getInstance().getMsg( tooltipKey, locale );
        // The message lookup returns the key wrapped in dollar signs when no text exists, so a
        // missing tooltip is not shown as that placeholder.
        if( !("$" + tooltipKey + "$").equals( tooltip ) ) {
            property.setTooltip( tooltip );
        }

        ConfigLink link = property.getLinkTo();
        if( link != null ) {
            // Link texts use the thread locale, not the locale passed in.
            link.setLabel( MsgAdmin.getInstance().getMsg( link.getLabelKey(), Msg.getThreadLocale() ) );
            if( link.getDescriptionKey() != null && !link.getDescriptionKey().isEmpty() ) {
                link.setDescription( MsgAdmin.getInstance().getMsg( link.getDescriptionKey(), Msg.getThreadLocale() ) );
            }
            // Properties behind a link are filtered and initialized like normal ones, and their
            // plus state counts for this property.
            havePlusProperty |= initializeEachProperty( config, link.getProperties(), visibility, locale );
        }
        // Custom initializers run after the value is set, so they see the stored or default value;
        // children are handled after their parent.
        performCustomInitialization( property, config );
        havePlusProperty |= initializeEachProperty( config, property.getChildProperties(), visibility, locale );
        return havePlusProperty;
    }


    /**
     * Read the value of the property of the parent (include all childs) from the config. If the config has not this property the value of the property is
     * the default value.
     * Only update the value of the ConfigProperty and its sub ConfigProperty objects.
     *
     * @param <T> the type of the property
     * @param parent the configProperty to init
     * @param config config file with the settings
     */
    private static <T extends Serializable> void readProperty( ConfigProperty<T> parent, Configuration config ) {
        // Sets this property and, recursively, all its children from the config; invalid stored
        // values are ignored and a null value is replaced by the default.
        String value = config.get( parent.getKey() );
        try {
            parent.setStringValue( value );
        } catch( InvalidTypeException ex ) {
            // invalid values are ignored
        }
        if( parent.getValue() == null ) {
            parent.setValue( parent.getDefaultValue() );
        }

        for( ConfigProperty<?> child : parent.getChildProperties() ) {
            readProperty( child, config );
        }
    }

    /**
     * Check every async validator of the ConfigProperty object.
     *
     * @param <T> the type of the property
     * @param property the property with the user settings and the validators
     * @return List of errors. NOT NULL
     */
    public static <T extends Serializable> List<String> validateAsync( ConfigProperty<T> property ) {
        // Runs every async validator and collects only the non-null error texts; an empty list
        // means the property is valid.
        List<String> errors = new ArrayList<>();
        for( ConfigValidator validator : property.getAsyncValidators() ) {
            String error = validator.check( property );
            if( error != null ) {
                errors.add( error );
            }
        }
        return errors;
    }

    /**
     * Save Settings in property.
     *
     * @param scope scope of configuration. The scope of the current configuration is used if name is null.
     * @param configName name of configuration. The current name is used if name is null.
     * @param properties List of properties which should be stored
     * @param visibility mask bitfield that must match with the all visibilities
     * @return List of error messages of the invalid properties, null if the configuration was not found
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public static List<String> save( int scope, String configName, List<ConfigProperty<?>> properties, int visibility ) {
        // Without a config name the current config is used, and its scope replaces the scope
        // argument.
        if( configName == null ) {
            Configuration config = com.inet.config.ConfigurationManager.getInstance().getCurrent();
            configName = config.getName();
            scope = config.getScope();
        }
        Configuration config = com.inet.config.ConfigurationManager.getInstance().get( scope, configName );
        // Returns null only when the config is missing; an empty list means the save succeeded.
        if( config == null ) {
            LogManager.getConfigLogger().warn( "Config " + configName + " in scope " + scope + " not found." );
            return null;
        }

        final List<String> errors = new ArrayList<>();
        // Only categories visible for this mask take part, so submitted properties of hidden
        // categories are not matched here.
        List<ConfigGroup> groups = getConfigGroups( scope, configName, Msg.getThreadLocale(), visibility );
        final Map<String, ConfigCategory> categories = new HashMap<>();
        // A working copy of the submitted properties: each matched entry is removed, so what
        // remains are keys the structure does not know.
        final List<ConfigProperty<?>> localProperties = new ArrayList<>( properties );
        // A fresh structure gets the submitted values, so validation works on the new values with
        // the stored values filled in elsewhere.
        StructureAdmin structureAdmin = StructureAdmin.createNewInstance();
        boolean needLicenseCheck = false;
        for( ConfigGroup configGroup : groups ) {
            for( ConfigCategory configCategory : configGroup.getCategories() ) {
                ConfigCategory category = structureAdmin.getConfigCategory( configCategory.getKey() );
                if( category == null ) {
                    continue;
                }
                category.setLabel( MsgAdmin.getInstance().getMsg( category.getKey(), Msg.getThreadLocale() ) );
                needLicenseCheck |= initializeEachProperty( config, category.getProperties(), visibility, Msg.getThreadLocale() );
                categories.put( category.getKey(), category );
                ConfigUtils.runThroughProperties( category.getProperties(), new Runner() {

                    @Override
                    public void run( ConfigProperty<?> property ) {
                        for( Iterator<ConfigProperty<?>> it = localProperties.iterator(); it.hasNext(); ) {
                            ConfigProperty<?> p = it.next();
                            // Matching is by key only; a submitted property with a null key fails
                            // here.
                            if( p.getKey().equals( property.getKey() ) ) {
                                try {
                                    property.setStringValue( p.getValueAsString() );
                                    if( property instanceof OtherOptionsProperty && p instanceof OtherOptionsProperty ) {
                                        // set 'deleted' flag
                                        ((OtherOptionsProperty)property).setDeleted( ((OtherOptionsProperty)p).isDeleted() );
                                    }
                                } catch( InvalidTypeException ex ) {
                                    // A value that cannot be converted is reported with its
                                    // translated message, and the entry is still consumed.
                                    errors.add( MsgAdmin.getInstance().getMsg( ex.getErrorMessageKey(), Msg.getThreadLocale() ) );
                                }
                                it.remove();
                            }
                        }
                    }
                } );
            }
        }

        // Conversion errors stop all further steps, so nothing is validated or written.
        if( errors.isEmpty() ) {
            ConfigCategory otherCat = categories.get( "category.other" );
            if( otherCat != null ) {
                // Unknown keys are added to the other options category so that they are validated
                // with the key validator there.
                for( ConfigProperty<?> property : localProperties ) {
                    otherCat.addProperty( property );
                }
            }
            // The plus flags must be set before validation, because isPropertyEnabled skips plus
            // properties without a plus license.
            if( needLicenseCheck ) {
                LicenseKeyHint licenseKeyHint = LicenseKeyEvaluator.getInstance().checkAndWait( configName, scope, config.get( ConfigKey.LICENSEKEY.getKey() ) );
                for( ConfigCategory category : categories.values() ) {
                    category.setHavePlusLicense( licenseKeyHint.isPlus() );
                    if( category.getPlusLicenseTextKey() != null ) {
                        category.setPlusLicenseText( MsgAdmin.getInstance().getMsg( category.getPlusLicenseTextKey(), Msg.getThreadLocale() ) );
                    }
                }
            }
            for( final ConfigCategory category : categories.values() ) {
                ConfigUtils.runThroughProperties( category.getProperties(), new Runner() {

                    @Override
                    public void run( ConfigProperty<?> property ) {
                        if( !isPropertyEnabled( property ) ) {
                            // do not validate if property is disabled
                            return;
                        }

                        List<ConfigValidator> validators = new ArrayList<>( property.getServerValidators() );
                        if( property instanceof OtherOptionsProperty ) {
                            // enable/disable key validation
                            OtherOptionsProperty option = (OtherOptionsProperty)property;
                            if( option.isDeleted() ) {
                                // do not validate deleted properties
                                return;
                            }
                            // User defined options also get their key checked, in addition to
                            // their server validators.
                            validators.add( new KeyValidator() );
                        }
                        for( ConfigValidator validator : validators ) {
                            if( validator.check( property ) != null ) {
                                // Only the label and category of a failing property are reported,
                                // not the message of the validator.
                                errors.add( property.getLabel() + " (" + property.getParentCategory().getLabel() + ")" );
                            }
                        }
                    }
                } );
            }
        }
        // Values are written only when all conversions and validations passed; nothing is partly
        // saved after an error.
        if( errors.isEmpty() ) {
            // The submitted list is written, not the structure copies, so unknown keys are stored
            // as sent.
            for( ConfigProperty<?> property : properties ) {
                @SuppressWarnings("rawtypes")
                String value = property.getValueAsString();
                config.put( property.getKey(), value );
                if( property instanceof SelectConfigProperty<?> ) {
                    ((SelectConfigProperty)property).setOriginalValue( ((SelectConfigProperty)property).getValue() );
                }
                // A changed license key drops the cached result and starts a new check for the new
                // key.
                if( property.getKey().equals( ConfigKey.LICENSEKEY.getKey() ) ) {
                    LicenseKeyEvaluator.getInstance().removeFromCache( configName, scope );
                    LicenseKeyEvaluator.getInstance().check( configName, scope, config.get( ConfigKey.LICENSEKEY.getKey() ) );
                }
            }
            try {
                // A failed flush is only logged; the caller still gets an empty error list.
                config.flush();
            } catch( BackingStoreException ex ) {
                LogManager.getConfigLogger().error( ex );
            }
        }
        return errors;
    }

    /**
     * Create a {@link ConfigCategory} which contains user defined properties.
     *
     * @param config the config which may contain user defined properties
     * @param emptyCategory the category for other options
     * @return a filled other options category
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static ConfigCategory getOtherOptionsCategory( Configuration config, ConfigCategory emptyCategory ) {
        Collection<?> keys = config.getProperties().keySet();

        for( Object key : keys ) {
            String keyString = key.toString();
            // Keys unknown to ConfigKey are treated as user defined and each becomes an editable
            // option.
            ConfigKey configKey = ConfigKey.valueOf( keyString );
            if( configKey == null ) {
                // add a other options property for all user defined options
                OtherOptionsProperty option = new OtherOptionsProperty( new ConfigKey( keyString ) );
                option.setValue( config.get( keyString ) );
                option.setLabel( keyString );
                option.getServerValidators().add( new KeyValidator() );
                emptyCategory.addProperty( option );
            }
        }
        // The category is read-only when the scope of the config cannot be written.
        emptyCategory.setReadonly( !ConfigurationManager.isWriteable( config.getScope() ) );
        return emptyCategory;
    }

    /**
     * Custom initialization for property. This method should be called for each initalized property.
     *
     * @param property the property which should be modified.
     * @param config the contextual configuration object
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public static void performCustomInitialization( ConfigProperty<?> property, Configuration config ) {
        // Holds the lock while the initializers run, so an initializer that registers another one
        // from another thread waits until this call ends.
        synchronized( propertyInitializer ) {
            for( PropertyInitializer initializer : propertyInitializer ) {
                // Matches by type, so an initializer for a base type also runs for every subclass
                // of it.
                if( initializer.getType().isAssignableFrom( property.getClass() ) ) {
                    initializer.initializeProperty( property, config );
                }
            }
        }
    }

    /**
     * Add a new PropertyInitializer. If a initializer is registered it will be called for {@link #performCustomInitialization(ConfigProperty, Configuration)}
     *
     * @param initializer the initializer
     */
    public static void addPropertyInitializer( PropertyInitializer<?> initializer ) {
        synchronized( propertyInitializer ) {
            propertyInitializer.add( initializer );
        }
    }

    /**
     * Check the condition of of parent properties and the properties condition.
     *
     * @param property the property to check
     * @return false if property or any parent is disabled by a condition
     */
    private static boolean isPropertyEnabled( ConfigProperty<?> property ) {
        // validate every parent property
        if( property.getParentProperty() != null && !isPropertyEnabled( property.getParentProperty() ) ) {
            return false;
        }
        // validate condition
        if( property.getCondition() != null && !property.getCondition().check() ) {
            return false;
        }

        // A plus property is disabled unless its category has been marked with a plus license
        // first.
        if( property.isNeedPlusLicense() && !property.getParentCategory().isHavePlusLicense() ) {
            return false;
        }
        return true;
    }

}
