/*
 * Builds localized, visibility-filtered views of the configuration structure for an editor and
 * writes edited values back to a stored Configuration. getConfigGroups labels and filters copies
 * of the shared group list; getCategory and save each build a structure from a new StructureAdmin
 * instance and fill its properties from the stored configuration through the
 * initProperties/initProperty recursion. save then overlays the submitted values by key, validates
 * the properties that are active, and writes and flushes only when no error was collected. A
 * static, synchronized set of PropertyInitializers is applied to each property as it is
 * initialized.
 */
package com.inet.report.config;

import com.inet.report.BaseUtils;
import com.inet.report.config.structure.LicenseInfo;
import com.inet.report.config.structure.LicenseManager;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.StructureAdmin;
import com.inet.report.config.structure.init.PropertyInitializer;
import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.report.config.structure.model.ConfigGroup;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.config.structure.model.ConfigLink;
import com.inet.report.config.structure.model.action.ActionResult;
import com.inet.report.config.structure.model.action.ConfigAction;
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
import java.util.prefs.BackingStoreException;

public class ConfigurationEditHandler
{

    /**
     * Shared by all callers for the lifetime of the class and guarded by synchronizing on the set
     * itself; being a HashSet, registering an equal initializer twice keeps a single entry.
     */
    private static Collection<PropertyInitializer<?>> propertyInitializers = new HashSet<PropertyInitializer<?>>();

    /**
     * Visibility is a bit mask: a category stays when its visibility shares a bit with the
     * requested mask, e.g. category 0b0110 with mask 0b0010 gives 2 and is kept, with mask 0b1000
     * gives 0 and is removed. Labels and descriptions are set on the group copies; the returned
     * list is not tied to a particular configuration's values.
     */
    public static List<ConfigGroup> getConfigGroups( int scope, String name, Locale locale, int visibility )
    {
        List<ConfigGroup> groups = StructureAdmin.getInstance().getGroups();
        // A null locale falls back to the JVM default locale, so message lookups below never get a
        // null locale.
        if( locale == null )
        {
            locale = Locale.getDefault();
        }

        List<ConfigGroup> copy = new ArrayList<ConfigGroup>( groups.size() );
        for( ConfigGroup group : groups )
        {
            ConfigGroup copyOfGroup = group.copy();
            copyOfGroup.setLabel( MsgAdmin.getInstance().getMsg( group.getKey(), locale ) );
            copy.add( copyOfGroup );

            Iterator<ConfigCategory> iterator = copyOfGroup.getCategories().iterator();
            while( iterator.hasNext() )
            {
                ConfigCategory category = iterator.next();
                if( ( category.getVisibility() & visibility ) > 0 )
                {
                    category.setLabel( MsgAdmin.getInstance().getMsg( category.getKey(), locale ) );
                    category.setDescription( MsgAdmin.getInstance().getMsg( category.getKey() + ".description", locale ) );
                }
                else
                {
                    iterator.remove();
                }
            }
        }

        // Runs after all filtering so a group whose categories were all removed by the visibility
        // mask is dropped rather than shown empty.
        Iterator<ConfigGroup> groupIter = copy.iterator();
        while( groupIter.hasNext() )
        {
            if( groupIter.next().getCategories().isEmpty() )
            {
                groupIter.remove();
            }
        }

        // The license check is a side effect only; a missing configuration still returns the
        // groups.
        Configuration configuration = ConfigurationManager.getInstance().get( scope, name );
        if( configuration != null )
        {
            LicenseManager.getInstance().checkLicense( name, scope, configuration.get( ConfigKey.LICENSEKEY.getKey() ) );
        }
        return copy;
    }

    /**
     * Returns null, after logging a warning, when either the configuration or the category key is
     * unknown. Properties are initialized on every category of a newly created StructureAdmin, not
     * just the requested one, so that plus-license state and read-only flags are consistent across
     * the structure.
     */
    public static ConfigCategory getCategory( int scope, String name, String catKey, Locale locale, int visibility )
    {
        Configuration configuration = ConfigurationManager.getInstance().get( scope, name );
        if( configuration == null )
        {
            BaseUtils.warning( "Config " + name + " in scope " + scope + " not found." );
            return null;
        }

        StructureAdmin admin = StructureAdmin.createNewInstance();
        ConfigCategory category = admin.getConfigCategory( catKey );

        if( category == null )
        {
            BaseUtils.warning( "Category " + catKey + " not found." );
            return null;
        }
        category.setLabel( MsgAdmin.getInstance().getMsg( catKey, locale ) );
        category.setDescription( MsgAdmin.getInstance().getMsg( catKey + ".description", locale ) );

        // The "category.other" key is served from the raw configuration entries instead, skipping
        // property initialization and plus-license handling entirely.
        if( catKey.equals( "category.other" ) )
        {
            return addOtherOptions( configuration, category );
        }

        // have is taken only from the category equal to the requested one, while every category
        // still gets initialized and marked read-only when the configuration's scope is not
        // writeable.
        boolean have = false;
        boolean readonly = !ConfigurationManager.isWriteable( configuration.getScope() );
        List<ConfigGroup> groups = admin.getGroups();
        for( ConfigGroup group : groups )
        {
            for( ConfigCategory cat : group.getCategories() )
            {
                boolean catHave = initProperties( configuration, cat.getProperties(), visibility, locale );
                if( cat.equals( category ) )
                    have = catHave;
                cat.setReadonly( readonly );
            }
        }

        // License info is only looked up when the requested category contains something
        // plus-license related; the license text uses the thread locale rather than the locale
        // parameter.
        if( have )
        {
            LicenseInfo licenseInfo = LicenseManager.getInstance().getLicenseInfo( name, scope, configuration.get( ConfigKey.LICENSEKEY.getKey() ) );
            for( ConfigGroup group : groups )
            {
                for( ConfigCategory cat : group.getCategories() )
                {
                    cat.setHavePlusLicense( licenseInfo.isPlus() );
                    if( cat.getPlusLicenseTextKey() != null )
                    {
                        cat.setPlusLicenseText( MsgAdmin.getInstance().getMsg( cat.getPlusLicenseTextKey(), Msg.getThreadLocale() ) );
                    }
                }
            }
        }

        return category;
    }

    /**
     * Removes, through the iterator, each property whose visibility shares no bit with the mask,
     * so the iterable must support removal. It initializes the rest and returns true if any kept
     * property or its descendants is plus-license related. The |= keeps initializing the remaining
     * properties after the first true.
     */
    private static boolean initProperties( Configuration configuration, Iterable<ConfigProperty<?>> props, int visibility, Locale locale )
    {
        boolean have = false;
        Iterator<ConfigProperty<?>> iterator = props.iterator();
        while( iterator.hasNext() )
        {
            ConfigProperty<?> prop = iterator.next();
            if( ( prop.getVisibility() & visibility ) == 0 )
            {
                iterator.remove();
            }
            else
            {
                have |= initProperty( configuration, prop, visibility, locale );
            }
        }
        return have;
    }

    /**
     * Loads the stored value, labels, tooltip, link and custom initialization for one property,
     * then recurses into linked and child properties; returns true when the property needs a plus
     * license, implements HasPlusSettings, has an option needing one, or a linked or child
     * property reports so.
     */
    private static boolean initProperty( Configuration configuration, ConfigProperty<?> prop, int visibility,
                                         Locale locale )
    {
        boolean have = false;
        if( prop.isNeedPlusLicense() )
        {
            have = true;
        }
        if( prop instanceof HasPlusSettings )
        {
            have = true;
        }

        if( prop instanceof SelectConfigProperty<?> )
        {
            for( SelectOption option : ( (SelectConfigProperty<?>)prop ).getOptions() )
            {
                // Option labels are looked up under the property key plus the option's label key,
                // e.g. key "a" and label key "b" give "a.b".
                option.setLabel( MsgAdmin.getInstance().getMsg( prop.getKey() + "." + option.getLabelKey(), locale ) );
                if( option.isNeedPlusLicense() )
                {
                    have = true;
                }
            }
        }
        String key = prop.getKey();
        if( key != null )
        {
            String value = configuration.get( key );
            // For select properties the stored value is applied first so the original value
            // records what is stored; if parsing fails, the original value is whatever value the
            // property already held.
            if( prop instanceof SelectConfigProperty<?> )
            {
                try
                {
                    ( (SelectConfigProperty<?>)prop ).setStringValue( value );
                }
                catch( InvalidTypeException e )
                {
                    // ignored, the current value is kept
                }
                ( (SelectConfigProperty<?>)prop ).setOriginalValue( ( (SelectConfigProperty<?>)prop ).getValue() );
            }
            // Applies the stored string to every property, including select properties a second
            // time; a value that fails to parse leaves the previous value in place.
            try
            {
                prop.setStringValue( value );
            }
            catch( InvalidTypeException e )
            {
                // ignored, the current value is kept
            }
        }
        // Covers properties without a stored entry, without a key, or whose value stayed null
        // after parsing.
        if( prop.getValue() == null )
        {
            prop.setValue( prop.getDefaultValue() );
        }
        // Keyless properties use their label as the message key for both label and tooltip.
        if( key == null )
        {
            key = prop.getLabel();
        }
        prop.setLabel( MsgAdmin.getInstance().getMsg( key, locale ) );
        String tooltipKey = key + ".tooltip";
        String msg = MsgAdmin.getInstance().getMsg( tooltipKey, locale );
        // A lookup that comes back as the key wrapped in dollar signs is treated as missing, e.g.
        // "x.tooltip" returning "$x.tooltip$" leaves the tooltip unset.
        if( !( "$" + tooltipKey + "$" ).equals( msg ) )
        {
            prop.setTooltip( msg );
        }

        ConfigLink linkTo = prop.getLinkTo();
        if( linkTo != null )
        {
            // Link texts use the thread locale, not the locale parameter; an empty description key
            // leaves the description unset.
            linkTo.setLabel( MsgAdmin.getInstance().getMsg( linkTo.getLabelKey(), Msg.getThreadLocale() ) );
            if( linkTo.getDescriptionKey() != null && !linkTo.getDescriptionKey().isEmpty() )
            {
                linkTo.setDescription( MsgAdmin.getInstance().getMsg( linkTo.getDescriptionKey(), Msg.getThreadLocale() ) );
            }
            have |= initProperties( configuration, linkTo.getProperties(), visibility, locale );
        }

        // Custom initializers see the property with its value, labels and linked properties
        // already set, but before its child properties are initialized.
        performCustomInitialization( prop, configuration );

        have |= initProperties( configuration, prop.getChildProperties(), visibility, locale );
        return have;
    }

    /**
     * n must be a valid index into the property's action list; the unchecked cast assumes the
     * action accepts this property's value type.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> ActionResult executeAction( ConfigProperty<T> property, int n )
    {
        return ( (ConfigAction<T>)property.getActions().get( n ) ).run( property );
    }

    /**
     * Runs the async validators in their list order and collects each non-null message; an empty
     * list means every validator passed.
     */
    public static <T extends Serializable> List<String> validateAsync( ConfigProperty<T> property )
    {
        List<String> errors = new ArrayList<String>();
        for( ConfigValidator cv : property.getAsyncValidators() )
        {
            String err = cv.check( property );
            if( err != null )
            {
                errors.add( err );
            }
        }

        return errors;
    }

    /**
     * Returns null when the configuration is not found, otherwise the error messages; an empty
     * list means the submitted values were stored and flushed. A null name selects the current
     * configuration and overrides the scope argument.
     */
    public static List<String> save( int scope, String name, final List<ConfigProperty<?>> properties, int visibility )
    {
        if( name == null )
        {
            Configuration config = ConfigurationManager.getInstance().getCurrent();
            name = config.getName();
            scope = config.getScope();
        }
        final Configuration configuration = ConfigurationManager.getInstance().get( scope, name );
        if( configuration == null )
        {
            BaseUtils.warning( "Config " + name + " in scope " + scope + " not found." );
            return null;
        }

        final List<String> errors = new ArrayList<String>();

        // The groups are used only to decide which category keys are visible; the categories
        // themselves come from a new StructureAdmin so stored values are loaded first and then
        // overwritten by the submitted ones.
        final List<ConfigGroup> configGroups = getConfigGroups( scope, name, Msg.getThreadLocale(), visibility );
        final HashMap<String, ConfigCategory> categoriesKKeys = new HashMap<String, ConfigCategory>();
        // A working copy, so the caller's list is not changed; entries are removed as they match,
        // leaving the submitted properties no visible category knows.
        final List<ConfigProperty<?>> remaining = new ArrayList<ConfigProperty<?>>( properties );

        boolean checkPlusLicense = false;
        StructureAdmin structureAdmin = StructureAdmin.createNewInstance();
        for( ConfigGroup group : configGroups )
        {
            for( ConfigCategory cat : group.getCategories() )
            {
                final ConfigCategory category = structureAdmin.getConfigCategory( cat.getKey() );
                if( category == null )
                {
                    continue;
                }
                category.setLabel( MsgAdmin.getInstance().getMsg( category.getKey(), Msg.getThreadLocale() ) );
                checkPlusLicense |= initProperties( configuration, category.getProperties(), visibility,
                                                    Msg.getThreadLocale() );

                categoriesKKeys.put( category.getKey(), category );

                ConfigUtils.runThroughProperties( category.getProperties(), new Runner()
                {

                    @Override
                    public void run( ConfigProperty<?> property )
                    {
                        Iterator<ConfigProperty<?>> iterator = remaining.iterator();
                        while( iterator.hasNext() )
                        {
                            ConfigProperty<?> newProp = iterator.next();
                            // Matching is by key, so submitted properties need non-null keys. The
                            // scan continues after a match, so two entries with the same key are
                            // both applied in order and the later value stays.
                            if( newProp.getKey().equals( property.getKey() ) )
                            {
                                try
                                {
                                    property.setStringValue( newProp.getValueAsString() );
                                    if( property instanceof OtherOptionsProperty
                                        && newProp instanceof OtherOptionsProperty )
                                    {
                                        ( (OtherOptionsProperty)property )
                                                .setDeleted( ( (OtherOptionsProperty)newProp ).isDeleted() );
                                    }
                                }
                                catch( InvalidTypeException e )
                                {
                                    // A value that cannot be parsed becomes a localized error and
                                    // the entry is still removed from remaining.
                                    errors.add( MsgAdmin.getInstance().getMsg( e.getErrorMessageKey(),
                                                                               Msg.getThreadLocale() ) );
                                }
                                iterator.remove();
                            }
                        }
                    }
                } );
            }
        }

        // Validation is skipped once any submitted value failed to parse.
        if( errors.isEmpty() )
        {
            // Unmatched submitted properties join the other category so they are validated with
            // it; if that category is not visible they are not validated.
            ConfigCategory otherCategory = categoriesKKeys.get( "category.other" );
            if( otherCategory != null )
            {
                for( ConfigProperty<?> prop : remaining )
                {
                    otherCategory.addProperty( prop );
                }
            }

            // Plus-license flags must be set before validation because isPropertyActive reads
            // isHavePlusLicense from the parent category.
            if( checkPlusLicense )
            {
                LicenseInfo licenseInfo = LicenseManager.getInstance().getLicenseInfo( name, scope,
                                                                 configuration.get( ConfigKey.LICENSEKEY.getKey() ) );
                for( ConfigCategory cat : categoriesKKeys.values() )
                {
                    cat.setHavePlusLicense( licenseInfo.isPlus() );
                    if( cat.getPlusLicenseTextKey() != null )
                    {
                        cat.setPlusLicenseText( MsgAdmin.getInstance().getMsg( cat.getPlusLicenseTextKey(),
                                                                               Msg.getThreadLocale() ) );
                    }
                }
            }

            for( ConfigCategory category : categoriesKKeys.values() )
            {
                ConfigUtils.runThroughProperties( category.getProperties(), new Runner()
                {

                    @Override
                    public void run( ConfigProperty<?> property )
                    {
                        // Inactive properties are not validated. The validator list is copied so
                        // adding a KeyValidator does not change the property's own list, and
                        // deleted other options skip validation.
                        if( isPropertyActive( property ) )
                        {
                            List<ConfigValidator> validators = new ArrayList<ConfigValidator>(
                                                                                               property.getServerValidators() );
                            if( property instanceof OtherOptionsProperty )
                            {
                                if( ( (OtherOptionsProperty)property ).isDeleted() )
                                {
                                    return;
                                }
                                validators.add( new KeyValidator() );
                            }
                            for( ConfigValidator validator : validators )
                            {
                                String validate = validator.check( property );
                                if( validate != null )
                                {
                                    // The error names the property and its category, not the
                                    // validator's message; each failing validator adds one entry,
                                    // so a property can appear more than once.
                                    errors.add( property.getLabel() + " (" + property.getParentCategory().getLabel()
                                                + ")" );
                                }
                            }
                        }
                    }
                } );
            }
        }

        // Writes the caller's submitted properties, not the structure copies; a changed license
        // key resets the cached license and rechecks it with the newly stored key.
        if( errors.isEmpty() )
        {
            for( ConfigProperty<?> current : properties )
            {
                String newValue = current.getValueAsString();
                configuration.put( current.getKey(), newValue );
                if( current instanceof SelectConfigProperty<?> )
                {
                    ( (SelectConfigProperty<?>)current ).setOriginalValue( ( (SelectConfigProperty<?>)current )
                            .getValue() );
                }

                if( current.getKey().equals( ConfigKey.LICENSEKEY.getKey() ) )
                {
                    LicenseManager.getInstance().resetLicense( name, scope );
                    LicenseManager.getInstance().checkLicense( name, scope, configuration.get( ConfigKey.LICENSEKEY.getKey() ) );
                }
            }
            // A failed flush is only logged; the caller still receives an empty error list.
            try
            {
                configuration.flush();
            }
            catch( BackingStoreException e )
            {
                BaseUtils.error( e );
            }
        }
        return errors;
    }

    /**
     * Adds the configuration entries whose key is not a known ConfigKey to the given category
     */
    private static ConfigCategory addOtherOptions( Configuration configuration, ConfigCategory cat )
    {
        // Each remaining entry becomes an OtherOptionsProperty labeled with its raw key and
        // carrying a KeyValidator, and the category is marked read-only when the scope is not
        // writeable.
        for( Object current : configuration.getProperties().keySet() )
        {
            String key = current.toString();
            // Keys for which ConfigKey.valueOf returns a non-null key are treated as known and
            // skipped.
            if( ConfigKey.valueOf( key ) != null )
            {
                continue;
            }
            OtherOptionsProperty property = new OtherOptionsProperty( new ConfigKey( key ) );
            property.setValue( configuration.get( key ) );
            property.setLabel( key );
            property.getServerValidators().add( new KeyValidator() );
            cat.addProperty( property );
        }
        cat.setReadonly( !ConfigurationManager.isWriteable( configuration.getScope() ) );
        return cat;
    }

    /**
     * Every registered initializer whose type is the property's class or a supertype of it runs,
     * in HashSet iteration order; the lock is held while the initializers execute.
     */
    @SuppressWarnings("unchecked")
    public static void performCustomInitialization( ConfigProperty<?> property, Configuration configuration )
    {
        synchronized( propertyInitializers )
        {
            for( PropertyInitializer<?> init : propertyInitializers )
            {
                if( init.getType().isAssignableFrom( property.getClass() ) )
                {
                    ( (PropertyInitializer<ConfigProperty<?>>)init ).initializeProperty( property, configuration );
                }
            }
        }
    }

    /**
     * Registration is global and permanent: the initializer applies to every property initialized
     * afterwards in any configuration.
     */
    public static void addPropertyInitializer( PropertyInitializer<?> initializer )
    {
        synchronized( propertyInitializers )
        {
            propertyInitializers.add( initializer );
        }
    }

    /**
     * A property counts as active only when each ancestor is active, its condition, if any,
     * passes, and a plus-license property's parent category has a plus license; the recursion
     * walks up the parent chain.
     */
    private static boolean isPropertyActive( ConfigProperty<?> property )
    {
        if( property.getParentProperty() != null && !isPropertyActive( property.getParentProperty() ) )
        {
            return false;
        }
        if( property.getCondition() != null && !property.getCondition().check() )
        {
            return false;
        }
        if( property.isNeedPlusLicense() && !property.getParentCategory().isHavePlusLicense() )
        {
            return false;
        }
        return true;
    }
}
