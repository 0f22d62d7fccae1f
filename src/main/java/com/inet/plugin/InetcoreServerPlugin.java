/*
 * Registers the core extensions with the plugin manager in registerExtension. These cover
 * permissions, user and group definitions, veto powers, login and user-event listeners,
 * authentication providers, takeout renderers and providers, a notification group, a configuration
 * migrator and a crypto factory. Servlet-specific extensions are added only when the manager
 * reports that the servlet API is present. The login listener keeps lastLoginUserId and
 * lastLoginTime between calls so that repeated logins by the same user within 2 seconds are not
 * logged twice. init, reset and restart do nothing, and the recovery and application description
 * getters return new objects on each call.
 */
package com.inet.plugin;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginListener;
import com.inet.authentication.base.ProductAuthenticationProvider;
import com.inet.authentication.stayloggedin.FieldStayLoggedIn;
import com.inet.authentication.stayloggedin.StayLoggedInTakeoutDataProvider;
import com.inet.config.ConfigurationManager;
import com.inet.config.internal.LicenseCallbackPluginServlet;
import com.inet.config.migrator.AuthenticationConfigurationMigrator;
import com.inet.config.recovery.RecoveryConfiguration;
import com.inet.http.PluginServlet;
import com.inet.http.error.JsonErrorHandlerProvider;
import com.inet.http.error.ServletErrorHandlerProvider;
import com.inet.http.websocket.WebSocketServlet;
import com.inet.id.GUID;
import com.inet.logging.SecurityEventLog;
import com.inet.notification.NotificationGroup;
import com.inet.notification.SystemNotificationGroup;
import com.inet.permissions.AnonymousAuthenticationProvider;
import com.inet.permissions.Permission;
import com.inet.permissions.PermissionCategory;
import com.inet.persistence.crypto.CryptoAlgorithmFactory;
import com.inet.persistence.crypto.aes.AESAlgorithmFactory;
import com.inet.plugin.veto.VetoPower;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.PredefinedUserGroup;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.takeout.CurrencyTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.DateTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.DoubleTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.EmptyTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.IntegerTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.LoginTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.MultilineTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.SelectTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.StringListTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.StringTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.takeout.TakeoutDataRenderer;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserEventAdapter;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Plugin class to register server extensions.
 * 
 */
@PluginInfo(
    id = InetcoreServerPlugin.PLUGIN_ID,
    version = ServerPlugin.CORE_VERSION,
    group = "system",
    flags = "core;designer" )
public class InetcoreServerPlugin implements CoreServerPlugin, ServerPlugin
{
    /** Plugin id */
    public static final String PLUGIN_ID = "inetcore";

    /**
     * Key of the permission category created at the start of registerExtension.
     */
    private static final String CATEGORY_ADMINISTRATION = "administration";

    /**
     * User of the last login. We protect the user for the next 2 seconds after the last login for logging.
     */
    private GUID lastLoginUserId;

    /**
     * Time of the last security log of a login. We protect the user for the next 2 seconds after the last login for 
     * logging.
     */
    private long lastLoginTime;

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {

        // Creates the administration category, with its labels read from the named translations
        // bundle.
        Permission.createCategory( CATEGORY_ADMINISTRATION, 6000, "com.inet.permissions.i18n.Translations", PermissionCategory.class );
        // Each user field, group type definition and predefined group supplied by UsersAndGroups
        // is registered individually under its own interface.
        UsersAndGroups.getFieldsForRegistration().forEach( field -> spm.register( UserField.class, field ) );
        UsersAndGroups.getGroupTypeDefinitionsForRegistration().forEach( def -> spm.register( GroupTypeDef.class, def ) );
        UsersAndGroups.getPredefinedUserGroupsForRegistration().forEach( grp -> spm.register( PredefinedUserGroup.class, grp ) );
        // Veto powers from both the user manager and the group manager are registered under the
        // same interface.
        spm.register( VetoPower.class, UserManager.getVetoPower() );
        spm.register( VetoPower.class, UserGroupManager.getVetoPower() );

        // Runs after each successful login: it forwards the event, then decides whether to write a
        // security log entry.
        spm.register( LoginListener.class, ( account, loginProcessor ) -> { // register listener if the user has successful logged in

            UserManager instance = UserManager.getInstance();
            // The login is forwarded only when the current user manager implementation also acts
            // as a LoginListener.
            if( instance instanceof LoginListener )
            {
                ( (LoginListener)instance ).userLoggedIn( account, loginProcessor );
            }
            // security log
            GUID userId = account.getID();
            // For the same user, the gap since the stored time decides. Example: stored 10000 ms
            // and now 11500 ms gives diff 1500, which is below 2000, so no entry is written. Now
            // 12500 ms instead gives 2500 and the login is logged. The stored time is updated even
            // when the entry is skipped, so logins spaced under 2 seconds apart keep extending the
            // window.
            if( userId.equals( this.lastLoginUserId ) )
            {
                long currentTime = System.currentTimeMillis();
                long diff = currentTime - this.lastLoginTime;
                this.lastLoginTime = currentTime;
                if( diff < 2000 )
                {
                    return; // the same user was logged in within the last 2 seconds
                }
            }
            else
            {
                // Only the id is replaced here, and lastLoginTime keeps its earlier value. The
                // next login of this user is therefore compared against that earlier timestamp.
                this.lastLoginUserId = userId;
            }
            // Reached for a different user, or for the same user after at least 2 seconds.
            SecurityEventLog.UserLogin.log();
        } );

        // The adapter overrides only the before-delete event and leaves all other user events to
        // its defaults.
        spm.register( UserEventListener.class, new UserEventAdapter()
        {
            // Removes the account from all its groups by id while the account still exists.
            @Override
            public void userAccountBeforeDeleted( UserAccount account )
            {
                // delete the user UserAccount from all groups the user is assigned to
                UserGroupManager.getInstance().removeUserFromAllGroups( account.getID() );
            }
        } );

        // Two providers share the interface: anonymous access and the product's own
        // authentication.
        spm.register( AuthenticationProvider.class, new AnonymousAuthenticationProvider() );
        spm.register( AuthenticationProvider.class, new ProductAuthenticationProvider() );
 
        // register Renderer 
        spm.register( TakeoutDataRenderer.class, new EmptyTakeoutDataRenderer() );
        // One renderer is registered for each kind of takeout data value, all under the same
        // interface.
        spm.register( TakeoutDataRenderer.class, new StringTakeoutDataRenderer() );
        spm.register( TakeoutDataRenderer.class, new LoginTakeoutDataRenderer() );
        spm.register( TakeoutDataRenderer.class, new SelectTakeoutDataRenderer() );
        spm.register( TakeoutDataRenderer.class, new StringListTakeoutDataRenderer() );
        spm.register( TakeoutDataRenderer.class, new CurrencyTakeoutDataRenderer() );
        spm.register( TakeoutDataRenderer.class, new MultilineTakeoutDataRenderer() );
        spm.register( TakeoutDataRenderer.class, new DoubleTakeoutDataRenderer() );
        spm.register( TakeoutDataRenderer.class, new IntegerTakeoutDataRenderer() );
        spm.register( TakeoutDataRenderer.class, new DateTakeoutDataRenderer() );
        
        // Registers the system group, through which notifications can be grouped.
        spm.register( NotificationGroup.class, new SystemNotificationGroup() );

        // Servlet error handling, the license callback servlet and WebSocket support are skipped
        // when no servlet API is available.
        if( ServerPluginManager.IS_SERVLET_API )
        {
            registerServletExtensions( spm );
        }

        // migrator
        ConfigurationManager.getInstance().addConfigurationMigrator( new AuthenticationConfigurationMigrator() );

        // The stay-logged-in field and its matching takeout provider are registered together, so
        // the field's data is included in takeouts.
        spm.register( UserField.class, FieldStayLoggedIn.INSTANCE );
        spm.register( TakeoutDataProvider.class, new StayLoggedInTakeoutDataProvider() );
        
        // Makes AES available through the crypto algorithm factory extension point.
        spm.register( CryptoAlgorithmFactory.class, new AESAlgorithmFactory());
    }

    /**
     * Called only when the servlet API is present, from registerExtension.
     */
    private static void registerServletExtensions( ServerPluginManager spm )
    {
        spm.register( ServletErrorHandlerProvider.class, new JsonErrorHandlerProvider() );

        spm.register( PluginServlet.class, new LicenseCallbackPluginServlet() );

        // The WebSocket servlet singleton registers its own extensions with the same manager.
        WebSocketServlet.INSTANCE.register( spm );
    }

    /**
     * All registration happens in registerExtension, so no further initialization step is needed
     * here.
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        // nothing todo here
    }

    @Override
    public void reset()
    {
        // nothing todo here
    }

    @Override
    public void restart()
    {
        // nothing todo here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RecoveryConfiguration getRecoveryLauncher()
    {
        // A new default recovery configuration is returned on every call.
        return new RecoveryConfiguration();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ApplicationDescription getApplicationDescription()
    {
        // Each call creates a new description; its values are constant, so every instance reports
        // the same data.
        return new InetApplicationDescription();
    }
}
