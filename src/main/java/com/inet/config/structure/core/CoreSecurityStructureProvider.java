/*
 * Builds the security part of the configuration structure: a security group with a login category
 * and a users-and-groups category, their icons, property groups and properties. The login category
 * shows the authentication settings, a JSON list of entries each naming a provider, as an item
 * list; buildAuthenticationProperty turns stored entries into their display form and uses
 * createProviderAction to offer row actions for providers found through DynamicExtensionManager.
 * action() runs the two-step add for providers without storage, validate() checks the login list
 * and guards switching on system permissions, and save() maps the edited list back to stored
 * settings.
 */
package com.inet.config.structure.core;

import com.inet.authentication.ActiveAuthenticationProvider;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.SystemAuthenticationProvider;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.provider.DefaultConfigurationProvider;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.permissions.AnonymousLoginProcessor;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Structure for the security group: login and users and groups.
 */
public class CoreSecurityStructureProvider extends AbstractStructureProvider
{
    /**
     * Instance of this provider.
     */
    public static final CoreSecurityStructureProvider INSTANCE = new CoreSecurityStructureProvider();

    /**
     * Key of the login category; it is also its translation key and is matched again in
     * getCategoryIcon, addPropertyGroupsTo and validate.
     */
    private static final String CATEGORY_LOGIN = "category.login";

    /**
     * Key of the users-and-groups category; addConditionsTo and validate react to this key as
     * well.
     */
    private static final String CATEGORY_USERS_AND_GROUPS = "category.usersandgroups";

    /**
     * Property group of the login category, the one addPropertiesTo fills with the authentication
     * list.
     */
    private static final String GROUP_LOGIN = "group.login";

    /**
     * Property group of the users-and-groups category, holding the system permission switch and
     * its attention label.
     */
    private static final String GROUP_USERS_AND_GROUPS = "group.usersandgroups";

    /**
     * Prefix of action keys for providers whose storage flag is false in createProviderAction;
     * action() only handles keys starting with it.
     */
    private static final String ACTION_PREFIX = "login-provider-action.";

    /**
     * Help key of the login category and the fallback help key of each provider row action when no
     * provider-specific help page exists.
     */
    private static final String LOGIN_HELP = "security-login";

    /**
     * {@inheritDoc}
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings configurationPart )
    {
        // Outside the designer only; the categories added by addCategoriesTo hang below this group
        // key.
        if( !isDesigner() )
        {
            // Weight 200; the group key doubles as the translation key and is the key
            // addCategoriesTo reacts to.
            groups.add( new ConfigGroup( 200, "categorygroup.security", translate( configurationPart, "categorygroup.security" ) ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced, @Nonnull ConfigStructureSettings configurationPart )
    {
        switch( groupKey )
        {
            case "categorygroup.security" :
                // Login comes first with weight 100 and LOGIN_HELP as help key; users and groups
                // follows with weight 200.
                categories.add( new ConfigCategory( 100, CATEGORY_LOGIN, translate( configurationPart, CATEGORY_LOGIN ), LOGIN_HELP ) );
                categories.add( new ConfigCategory( 200, CATEGORY_USERS_AND_GROUPS, translate( configurationPart, CATEGORY_USERS_AND_GROUPS ), "security-users-and-groups" ) );
                break;
            default :
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        switch( categoryKey )
        {
            case CATEGORY_LOGIN :
                // Icons are looked up relative to this class's package; any other key has no icon.
                return getClass().getResource( "login_48.png" );
            case CATEGORY_USERS_AND_GROUPS :
                return getClass().getResource( "usersandgroups_48.png" );
            default :
                return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String categoryKey, boolean advanced, @Nonnull ConfigStructureSettings configurationPart )
    {
        switch( categoryKey )
        {
            case CATEGORY_LOGIN :
                // Only the login group gets a translated title; the users-and-groups group is
                // created with key and weight alone.
                propertyGroups.add( new ConfigPropertyGroup( 100, GROUP_LOGIN, translate( configurationPart, "authentication.logintypes" ) ) );
                break;
            case CATEGORY_USERS_AND_GROUPS :
                propertyGroups.add( new ConfigPropertyGroup( 100, GROUP_USERS_AND_GROUPS ) );
                break;
            default :
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> result, @Nonnull String propertyGroup, boolean advanced, @Nonnull ConfigStructureSettings configurationPart )
    {
        switch( propertyGroup )
        {
            case GROUP_LOGIN :
                // The item list is built from the current values (originalValue false), so unsaved
                // edits show; the two following keys are plain properties added via addTo.
                result.add( buildAuthenticationProperty( advanced, configurationPart, false ) );
                addTo( result, ConfigKey.AUTHENTICATION_ALLOW_NEW_USER, configurationPart );
                addTo( result, ConfigKey.AUTHENTICATION_STAY_LOGGED_IN, configurationPart );
                break;
            case GROUP_USERS_AND_GROUPS :
                // Weight 0 keeps the switch ahead of the attention label; its value is the
                // current, possibly unsaved, setting.
                result.add( new BooleanConfigProperty( 0, ConfigKey.SYSTEMPERMISSION_ENABLED.getKey(), "Boolean",
                                                       translate( configurationPart, ConfigKey.SYSTEMPERMISSION_ENABLED.getKey() + ".description" ),
                                                       translate( configurationPart, ConfigKey.SYSTEMPERMISSION_ENABLED.getKey() ),
                                                       null, configurationPart.getValue( ConfigKey.SYSTEMPERMISSION_ENABLED ) ) );
                // The label's weight comes from the set's size after the switch was added: with an
                // empty set beforehand it is 1 * 100 = 100. Its key ending in .attention is the
                // one addConditionsTo targets.
                result.add( new ConfigProperty( result.size() * 100, ConfigKey.SYSTEMPERMISSION_ENABLED.getKey() + ".attention", "KeyLabel",
                                                translate( configurationPart, ConfigKey.SYSTEMPERMISSION_ENABLED.getKey() + ".attention.label" ),
                                                translate( configurationPart, ConfigKey.SYSTEMPERMISSION_ENABLED.getKey() + ".attention.description" ),
                                                null, null ) );
                break;
            default :
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addConditionsTo( List<ConfigConditionAction> enableConditions, String category, boolean advanced, ConfigStructureSettings configurationPart )
    {
        switch( category )
        {
            case CATEGORY_USERS_AND_GROUPS :
                ConditionGenerator generator = new ConditionGenerator();
                // The attention label is shown only while the system permission switch equals
                // false.
                enableConditions.add( generator.visibleActionFor( generator.createCondition().property( ConfigKey.SYSTEMPERMISSION_ENABLED ).equals().value( Boolean.FALSE ),
                                                                  ConfigKey.SYSTEMPERMISSION_ENABLED.getKey() + ".attention" ) );
                break;
            default :
                break;
        }
    }

    @Nonnull
    private ItemListConfigProperty buildAuthenticationProperty( boolean advanced, @Nonnull ConfigStructureSettings configurationPart, boolean originalValue )
    {
        // Providers are sorted by ascending getPriority(), so row actions and the system login
        // type choices follow that order and the first system provider becomes the default login
        // type.
        List<AuthenticationProvider> providerList =
            DynamicExtensionManager.getInstance().get( AuthenticationProvider.class );

        Collections.sort( providerList, new Comparator<AuthenticationProvider>()
        {
            @Override
            public int compare( AuthenticationProvider o1, AuthenticationProvider o2 )
            {
                return Integer.compare( o1.getPriority(), o2.getPriority() );
            }
        } );

        // providers maps each name to its provider for the entry lookup below; systemLoginTypes
        // gathers system providers, which share one row action; providerActions collects the row
        // actions handed to the item list.
        HashMap<String, AuthenticationProvider> providers = new HashMap<>();
        ArrayList<LocalizedKey> systemLoginTypes = new ArrayList<>();
        ArrayList<ConfigRowAction> providerActions = new ArrayList<>();

        for( AuthenticationProvider provider : providerList )
        {
            String name = provider.name();
            providers.put( name, provider );
            // Active providers are still put into the map, so their existing entries get
            // descriptions, but they get no row action.
            if( provider instanceof ActiveAuthenticationProvider )
            {
                // active providers get no row action
            }
            else if( provider instanceof SystemAuthenticationProvider )
            {
                // System providers become choices of the shared login type select rather than
                // separate actions.
                systemLoginTypes.add( new LocalizedKey( name, provider.getDisplayName( null ) ) );
            }
            else
            {
                // Each remaining provider gets its own row action; its storage flag is
                // hasAdditionalConfigurationAction(), which decides whether the action carries a
                // property form.
                providerActions.add( createProviderAction( null, name, provider.getDisplayName( null ), provider.isMultipleDescriptionSupported(),
                                                           provider.hasAdditionalConfigurationAction(),
                                                           advanced, configurationPart ) );
            }
        }
        // With at least one system provider, one shared system action is added whose extra
        // property selects the login type, defaulting to the first in priority order: with system
        // types A then B the default is A.
        if( !systemLoginTypes.isEmpty() )
        {
            String defaultSystemLoginType = systemLoginTypes.get( 0 ).getKey();
            ConfigProperty systemLoginTypeProperty = new SelectConfigProperty( -1, "logintype", "SimpleText",
                                                                               translate( configurationPart, "authentication.system.logintype" ),
                                                                               defaultSystemLoginType,
                                                                               translate( configurationPart, "authentication.system.logintype.tooltip" ),
                                                                               systemLoginTypes );
            // Storage is true here, so the system action always carries a property form and its
            // key is system.action without ACTION_PREFIX.
            providerActions.add( createProviderAction( systemLoginTypeProperty, "system", translate( configurationPart, "authentication.system" ), false, true, advanced,
                                                       configurationPart ) );
        }

        List<Map<String, String>> settings;
        // save() passes true to rebuild the display form of the stored settings for comparison;
        // the property shown for editing passes false.
        if( originalValue )
        {
            settings = parseAuthenticationSettings( configurationPart.getOriginalValue( ConfigKey.AUTHENTICATION_SETTINGS ) );
        }
        else
        {
            settings = parseAuthenticationSettings( configurationPart.getValue( ConfigKey.AUTHENTICATION_SETTINGS ) );
        }
        // Each parsed entry is changed in place, so the returned list holds the display form of
        // every entry in the original order.
        for( Map<String, String> entry : settings )
        {
            // copy the values of the provider's action properties into the entry where the entry has none
            String entryProvider = entry.get( "provider" );
            for( ConfigRowAction action : providerActions )
            {
                // Only actions with a property form qualify; an entry matches when its provider
                // equals the second parameter of the action's enable condition, and only the first
                // matching action is used.
                if( action.getEnableCondition() != null && action.getProperties() != null
                    && Objects.equals( entryProvider, action.getEnableCondition().getParams()[1] ) )
                {
                    for( List<ConfigProperty> actionProperties : action.getProperties().values() )
                    {
                        for( ConfigProperty actionProperty : actionProperties )
                        {
                            String key = actionProperty.getKey();
                            Object value = actionProperty.getValue();
                            // Values already in the entry win; only non-null defaults for missing
                            // keys are copied, e.g. an entry without key k takes the action
                            // property's value for k.
                            if( value != null && !entry.containsKey( key ) )
                            {
                                ((Map)entry).put( key, value );
                            }
                        }
                    }
                    break;
                }
            }
            AuthenticationProvider authenticationProvider = providers.get( entryProvider );
            AuthenticationDescription authenticationDescription = null;
            boolean system = false;
            if( authenticationProvider != null )
            {
                // The description from the first call is preferred and the call with true as
                // second argument is the fallback when it returns null; the HashMap cast for
                // transformGuiProperties relies on parseAuthenticationSettings producing HashMap
                // entries.
                authenticationDescription = authenticationProvider.getAuthenticationDescription( entry, false, false );
                if( authenticationDescription == null )
                {
                    authenticationDescription = authenticationProvider.getAuthenticationDescription( entry, true, false );
                }
                authenticationProvider.transformGuiProperties( (HashMap<String, String>)entry );
            }
            else if( "system".equals( entryProvider ) )
            {
                // A system entry is described by the system provider named in its logintype; a
                // missing logintype is filled with the first system login type and written into
                // the entry.
                system = true;
                String loginType = entry.get( "logintype" );
                if( loginType == null && !systemLoginTypes.isEmpty() )
                {
                    loginType = systemLoginTypes.get( 0 ).getKey();
                    entry.put( "logintype", loginType );
                }
                if( loginType != null )
                {
                    // entryProvider now holds the login type, so the raw fallback name below shows
                    // it instead of system.
                    entryProvider = loginType;
                }
                for( AuthenticationProvider prov : providerList )
                {
                    // Every system provider may transform the entry, but when
                    // configurationPart.isFilter() is true none does, and then no system provider
                    // or description is chosen.
                    if( prov instanceof SystemAuthenticationProvider && !configurationPart.isFilter() )
                    {
                        prov.transformGuiProperties( (HashMap<String, String>)entry );
                        if( Objects.equals( prov.name(), loginType ) )
                        {
                            authenticationProvider = prov;
                            authenticationDescription = prov.getAuthenticationDescription( entry, false, false );
                        }
                    }
                }
            }

            String displayName;
            // Display name precedence: the description's name, which also sets the entry's color,
            // then the provider's name for this entry, then the raw provider or login type key.
            if( authenticationDescription != null )
            {
                displayName = authenticationDescription.getDisplayName();
                entry.put( "color", authenticationDescription.getColor() );
            }
            else if( authenticationProvider != null )
            {
                displayName = authenticationProvider.getDisplayName( entry );
            }
            else
            {
                displayName = entryProvider;
            }
            String details = null;
            // System entries show the translated system label as their name and move the specific
            // name into details.
            if( system )
            {
                details = displayName;
                displayName = translate( configurationPart, "authentication.system" );
            }
            entry.put( "displayname", displayName );
            if( details != null )
            {
                entry.put( "details", details );
            }
        }
        // The settings list becomes the property's value; save() casts that value back to a list
        // of maps.
        return new ItemListConfigProperty( 0, ConfigKey.AUTHENTICATION_SETTINGS.getKey(), "ItemListAuthentication", settings,
                translate( configurationPart, "authentication.add" ), providerActions.toArray( new ConfigRowAction[0] ) );
    }

    @Nonnull
    private static ConfigRowAction createProviderAction( ConfigProperty additionalProperty, @Nonnull String provider, @Nonnull String displayName,
                                                  boolean multipleDescription, boolean storage,
                                                  boolean advanced, @Nonnull ConfigStructureSettings configurationPart )
    {
        // Builds the action key from the provider name: with storage false provider x gives
        // login-provider-action.x.action, with storage true x.action.
        String actionKey = provider + ".action";
        if( !storage )
        {
            actionKey = ACTION_PREFIX + actionKey;
        }
        // Every structure provider of a new DefaultConfigurationProvider is asked for properties
        // and conditions under the action key, which is used as property group and category name
        // for the action's form.
        DefaultConfigurationProvider configurationProvider = new DefaultConfigurationProvider();
        Set<ConfigProperty> properties = new HashSet<>();
        for( ConfigStructureProvider structureProvider : configurationProvider.getStructureProviders() )
        {
            structureProvider.addPropertiesTo( properties, actionKey, advanced, configurationPart );
        }
        List<ConfigProperty> propertyList = new ArrayList<>( properties );

        // The additional property, the system login type select, is sorted together with the
        // collected properties.
        if( additionalProperty != null )
        {
            propertyList.add( additionalProperty );
        }
        Collections.sort( propertyList );
        ArrayList<ConfigConditionAction> enableConditions = new ArrayList<>();
        for( ConfigStructureProvider structureProvider : configurationProvider.getStructureProviders() )
        {
            structureProvider.addConditionsTo( enableConditions, actionKey, advanced, configurationPart );
        }

        ConfigAction action = new ConfigAction( actionKey, displayName );
        ConfigCondition enableCondition = new ConfigCondition( ConfigCondition.Operation.Equals, "provider", provider );

        // The help key stays LOGIN_HELP unless the help plugin is present and has a page for
        // login-<provider> in the configuration's locale.
        String categoryKey = LOGIN_HELP;
        HelpAdminBackdoor helpAdmin = ServerPluginManager.getInstance().getOptionalInstance( HelpAdminBackdoor.class );
        if( helpAdmin != null )
        {
            String key = "login-" + provider;
            if( helpAdmin.getHelpPageForKey( configurationPart.getLocale(), key ) != null )
            {
                categoryKey = key;
            }
        }

        ConfigCategory category = new ConfigCategory( 0, actionKey, displayName, categoryKey );
        ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<>();
        propertyGroups.add( new ConfigPropertyGroup( 0,  actionKey ) );
        HashMap<String, List<ConfigProperty>> propertiesMap = new HashMap<>();
        propertiesMap.put( actionKey, propertyList );
        // The hidden provider property is added after sorting, so it sits at the end of the same
        // list stored in propertiesMap and records which provider a new entry belongs to.
        propertyList.add( new ConfigProperty( 0, "provider", "Hidden", null, provider, null, null ) );

        ConfigRowAction rowAction;
        // Without storage the row action carries only the action and its condition, no form; such
        // actions are completed through action().
        if( !storage )
        {
            rowAction = new ConfigRowAction( action, enableCondition, null, null, null, null );
        }
        else
        {
            rowAction = new ConfigRowAction( action, enableCondition, category, propertyGroups, propertiesMap, enableConditions );
        }
        // Whether several entries of this provider may be added comes from
        // isMultipleDescriptionSupported().
        rowAction.setAddMultipleEntriesAllowed( multipleDescription );
        return rowAction;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void action( @Nonnull String action, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings configurationPart )
    {
        // Only prefixed keys, i.e. actions of providers without storage, are handled here; other
        // keys, and prefixed keys matching no such provider, go to super.action.
        if( action.startsWith( ACTION_PREFIX ) )
        {
            List<AuthenticationProvider> providerList = DynamicExtensionManager.getInstance().get( AuthenticationProvider.class );

            for( AuthenticationProvider provider : providerList )
            {
                // Providers with their own configuration action use unprefixed keys, so they are
                // skipped.
                if( provider.hasAdditionalConfigurationAction() )
                {
                    continue;
                }
                // Second step: prefix + name + .action.ok appends an entry holding only the
                // provider name to the current settings and writes the JSON back into the values.
                if( action.equals( ACTION_PREFIX + provider.name() + ".action.ok" ) )
                {
                    List<Map<String, String>> entries =
                        parseAuthenticationSettings( configurationPart.getValue( ConfigKey.AUTHENTICATION_SETTINGS ) );

                    Map<String, String> entry = new HashMap<>();
                    entry.put( "provider", provider.name() );
                    entries.add( entry );
                    configurationPart.getValues().put( ConfigKey.AUTHENTICATION_SETTINGS.getKey(), new Json().toJson( entries ) );

                    return;
                }
                else if( action.equals( ACTION_PREFIX + provider.name() + ".action" ) )
                {
                    // First step: the plain action answers with a Reload message whose third
                    // argument is the follow-up key ending in .ok, which the branch above handles.
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Reload, "", action + ".ok" ) );
                    return;
                }
            }
        }
        super.action( action, messages, configurationPart );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nullable String category, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ArrayList<ConfigConditionAction> enableConditions,
                          @Nonnull ConfigStructureSettings configurationPart )
    {
        // For the login category an empty list is invalid; otherwise a confirmation is requested
        // only when a guest entry is present now but was not in the original value.
        if( CATEGORY_LOGIN.equals( category ) )
        {
            List<Map<String, String>> entries =
                parseAuthenticationSettings( configurationPart.getValue( ConfigKey.AUTHENTICATION_SETTINGS ) );
            if( entries.isEmpty() )
            {
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                       translate( configurationPart, ConfigKey.AUTHENTICATION_SETTINGS.getKey() + ".empty" ),
                                                       ConfigKey.AUTHENTICATION_SETTINGS ) );
            }
            else if( hasGuestProvider( entries )
                    && !hasGuestProvider( parseAuthenticationSettings( configurationPart.getOriginalValue( ConfigKey.AUTHENTICATION_SETTINGS ) ) ) )
            {
                Permission permission = Permission.CONFIGURATION;
                // The confirmation is added when system permissions are off in the current values
                // or the all-users group already holds the CONFIGURATION permission.
                if( !Boolean.parseBoolean( configurationPart.getValue( ConfigKey.SYSTEMPERMISSION_ENABLED ) )
                          || UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUP_ALLUSERS ).getPermissions().contains( permission ) )
                {
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Confirmation,
                                                           translate( configurationPart, "guest.config.access" ),
                                                           ConfigKey.AUTHENTICATION_SETTINGS ) );
                }
            }

        }
        if( CATEGORY_USERS_AND_GROUPS.equals( category ) )
        {
            String systemPermissionsKey = ConfigKey.SYSTEMPERMISSION_ENABLED.getKey();
            // getChangedValue is null when the switch was not changed, so the check runs only when
            // it goes from off to on, and only for the currently selected configuration.
            String newSystemPermissions = configurationPart.getChangedValue( systemPermissionsKey );
            String oldSystemPermissions = configurationPart.getOriginalValue( ConfigKey.SYSTEMPERMISSION_ENABLED );
            if( newSystemPermissions != null && Boolean.parseBoolean( newSystemPermissions )
                    && !Boolean.parseBoolean( oldSystemPermissions ) && configurationPart.isCurrentConfigurationSelected() )
            {
                // The new value is placed in the configuration just for the checkAccess call and
                // the old one is put back right after, so validation leaves the saved state as it
                // was; if the current user would then lack CONFIGURATION, they are added to the
                // admin group and keep configuration access.
                configurationPart.getConfiguration().put( systemPermissionsKey, newSystemPermissions );
                boolean access = SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
                configurationPart.getConfiguration().put( systemPermissionsKey, oldSystemPermissions );

                if( !access )
                {
                    UserGroupManager.getInstance().addUserToGroup( UsersAndGroups.GROUPID_ADMIN,
                            UserManager.getInstance().getCurrentUserAccountID() );
                }
            }
        }
    }

    /**
     * True as soon as any entry's provider is guest; false for an empty list.
     */
    private boolean hasGuestProvider( List<Map<String, String>> entries )
    {
        boolean result = false;
        for( Map<String, String> entry : entries )
        {
            if( "guest".equals( entry.get( "provider" ) ) )
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings configurationPart )
    {
        // Only the authentication settings key is handled; every other key returns NONE.
        switch( key )
        {
            case "authentication.settings" :
                // oldValuesList holds the stored entries; propertiesValuesList is their display
                // form built from the original value in the same order, so one index points to the
                // same entry in both.
                List<Map<String, String>> oldValuesList =
                    Collections.unmodifiableList( parseAuthenticationSettings( configurationPart.getOriginalValue( ConfigKey.AUTHENTICATION_SETTINGS ) ) );

                List<Map<String, String>> propertiesValuesList =
                    (ArrayList<Map<String, String>>)buildAuthenticationProperty( true, configurationPart, true ).getValue();

                List<Map<String, String>> newValuesList = parseAuthenticationSettings( value );

                List<AuthenticationProvider> providers = DynamicExtensionManager.getInstance().get( AuthenticationProvider.class );

                Configuration configuration = configurationPart.getConfiguration();

                boolean guestProviderEnabled = false;
                boolean masterProviderEnabled = false;
                for( int i = 0; i < newValuesList.size(); i++ )
                {
                    Map<String, String> newValue = newValuesList.get( i );
                    Map<String, String> saveToMap;
                    // An edited entry equal to a display-form original is unchanged and its stored
                    // form is reused: if new entry 0 equals display entry 2, stored entry 2 is
                    // kept. With duplicate equal entries indexOf returns the first match.
                    int index = propertiesValuesList.indexOf( newValue );
                    if( index >= 0 )
                    {
                        saveToMap = oldValuesList.get( index );
                    }
                    else
                    {
                        // New or changed entries are converted by providers: the first provider
                        // with the same name for ordinary entries, every system provider merged
                        // into one map for system entries; an unknown provider name leaves only
                        // the provider key.
                        saveToMap = new HashMap<>();
                        String newProvider = newValue.get( "provider" );
                        if( !"system".equals( newProvider ) )
                        {
                            for( AuthenticationProvider provider : providers )
                            {
                                if( Objects.equals( provider.name(), newProvider ) )
                                {
                                    saveToMap.putAll( provider.applySettings( newValue, configuration, oldValuesList ) );
                                    break;
                                }
                            }
                        }
                        else
                        {
                            for( AuthenticationProvider provider : providers )
                            {
                                if( provider instanceof SystemAuthenticationProvider )
                                {
                                    saveToMap.putAll( provider.applySettings( newValue, configuration, oldValuesList ) );
                                }
                            }
                            saveToMap.put( "logintype", newValue.get( "logintype" ) );
                        }
                        // Only new or changed guest and master entries set these flags, so
                        // accounts are created only when such an entry was added or edited.
                        guestProviderEnabled |= Objects.equals( newProvider, "guest" );
                        masterProviderEnabled |= Objects.equals( newProvider, "master" );

                        saveToMap.put( "provider", newValue.get( "provider" ) );
                    }
                    newValuesList.set( i, saveToMap );
                }

                // The converted list replaces the stored value before any account is created.
                value = new Json().toJson( newValuesList );
                configurationPart.save( ConfigKey.AUTHENTICATION_SETTINGS, value );

                if( guestProviderEnabled )
                {
                    // The instance initializer runs getOrCreateUserAccount when the anonymous
                    // processor is constructed; the guest account uses the processor's own login
                    // ID.
                    new AnonymousLoginProcessor()
                    {
                        {
                            getOrCreateUserAccount( getLoginID() );
                        }
                    };
                }
                if( masterProviderEnabled )
                {
                    // The master account is created under the name Master, with login source
                    // master and the Administrator account type from the overrides.
                    new AnonymousLoginProcessor()
                    {
                        {
                            getOrCreateUserAccount( "Master" );
                        }

                        @Override
                        public String getLoginSource()
                        {
                            return "master";
                        }

                        @Override
                        public UserAccountType getUserAccountType()
                        {
                            return UserAccountType.Administrator;
                        }
                    };
                }
                return ConfigStructure.SaveState.SAVE;
            default :
                return ConfigStructure.SaveState.NONE;
        }
    }

    @Nonnull
    private static List<Map<String, String>> parseAuthenticationSettings( String value )
    {
        // Missing or empty settings yield a new mutable empty list, which action() can append to.
        if( value == null || value.isEmpty() )
        {
            return new ArrayList<>(); // the default of the key: no authentication configured yet
        }
        // Entries are parsed as HashMaps inside an ArrayList, which the HashMap and ArrayList
        // casts elsewhere in this class rely on.
        return (List<Map<String, String>>)new Json().fromJson( value, new JsonParameterizedType( ArrayList.class, HashMap.class ) );
    }
}
