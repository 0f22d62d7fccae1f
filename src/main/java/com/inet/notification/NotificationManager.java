package com.inet.notification;

import com.inet.classloader.I18nMessages;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;

/**
 * This is the main entry point for creating and sending notifications. Each server has only one Instance.
 */
public class NotificationManager {
    /** I18n messages of the notification framework */
    public static final I18nMessages I18N;
    /**
     * Created lazily by getInstance() and never reset, so every caller in the server shares one
     * manager and one timer.
     */
    private static NotificationManager instance;
    static
    {
        I18N = new I18nMessages( "com.inet.notification.i18n.Notification", NotificationManager.class );
    }
    private ConcurrentHashMap<GUID, NotificationGenerator> generators = new ConcurrentHashMap<>();
    private NotificationTimer timer = new NotificationTimer();
    private NotificationGeneratorCache generatorCache = new NotificationGeneratorCache();

    private NotificationManager()
    {
    }

    /**
     * Get the instance of the manager. There can only be one instance simultaneously.
     * 
     * @return the instance.
     */
    public static NotificationManager getInstance()
    {
        // Double-checked locking: the unsynchronized test skips the lock once the instance exists.
        // The field is not volatile, so publication relies on the constructor doing nothing but
        // initialize fields.
        if (instance == null)
        {
            synchronized (NotificationManager.class)
            {
                if (instance == null)
                {
                    instance = new NotificationManager();
                }
            }
        }
        return instance;
    }
    /**
     * Send a notification to the given user by using a reasonable dispatcher.
     * 
     * @param userId the id of the user who should get the notification
     * @param notification the notification to send
     */
    public void sendNotification( GUID userId, Notification notification )
    {
        dispatchToDispatchers( userId, notification, false );
    }
    /**
     * Delivers one notification to every dispatcher the user has enabled. It silently does nothing
     * when no dispatcher is installed or the user is missing or inactive. fromGenerator is passed
     * through unchanged so dispatchers can tell generator output from direct sends.
     */
    private void dispatchToDispatchers( GUID userId, Notification notification, boolean fromGenerator )
    {
        // Get all NotificationDispatcher from the different client implementations (web/mobile/etc)
        List<NotificationDispatcher> dispatchers = ServerPluginManager.getInstance().get( NotificationDispatcher.class );
        if( dispatchers.isEmpty() )
        {
            return;
        }
        UserAccount account = UserManager.getInstance().getUserAccount( userId );
        // If user does not exist or is not active
        if( account == null || !account.isActive() )
        {
            return;
        }
        // Read notification settings
        NotificationSettings settings;
        String notificationSettings = account.getValue( UsersAndGroups.FIELD_NOTIFICATIONSETTINGS );
        // read values in settings
        settings = new NotificationSettings( null, true );
        if( !StringFunctions.isEmpty( notificationSettings ) )
        {
            try
            {
                // Unparseable settings are ignored and the defaults above stay in place, so a bad
                // stored value never blocks delivery.
                settings = new Json().fromJson( notificationSettings, NotificationSettings.class );
            }
            catch( JsonException ex )
            {
                // are not important
            }
        }

        // Get all generators from the group key
        Map<String, Map<String, Boolean>> activeStates = settings.getActiveStatesMap();
        for( NotificationDispatcher dispatcher : dispatchers )
        {
            // Lookup order: explicit user choice for this grouping key and dispatcher name first,
            // then the defaults below. A stored false always wins over a default true.
            Boolean enabled = null;
            if( notification.getGroupingKey() != null && activeStates != null )
            {
                Map<String, Boolean> keyMap = activeStates.get( notification.getGroupingKey() );
                if( keyMap != null )
                {
                    enabled = keyMap.get( dispatcher.getExtensionName() );
                }
            }
            if( enabled == null )
            {
                // Without a user choice, only web dispatchers are on by default; every other
                // dispatcher needs an explicit opt-in.
                if( dispatcher.isForWebNotifications() )
                {
                    if( notification.getGroupingKey() != null )
                    {
                        NotificationGroup group = null;
                        try
                        {
                            // The last argument is false, and an IllegalStateException is treated
                            // as "no group". Either way the notification falls through to enabled
                            // = true.
                            group = ServerPluginManager.getInstance().getSingleInstanceByName( NotificationGroup.class,
                                                                                               notification.getGroupingKey(),
                                                                                               false );
                        }
                        catch( IllegalStateException ill )
                        {
                            // We are ok with this
                        }
                        if( group != null )
                        {
                            enabled = group.isDefaultActiveForWebnotifications();
                        }
                        else
                        {
                            enabled = true;
                        }
                    }
                    else
                    {
                        enabled = true;
                    }
                }
                else
                {
                    enabled = false;
                }
            }
            if( !enabled )
            {
                continue;
            }
            // Each dispatcher is isolated, so one failing dispatcher (any Throwable) is logged and
            // the remaining dispatchers still run.
            try
            {
                dispatcher.dispatchNotification( userId, notification, fromGenerator );
            }
            catch( Throwable e )
            {
                LogManager.getApplicationLogger().error( e );
            }
        }
    }

    public Set<GUID> getActiveGeneratorIds()
    {
        // Returns a copy, so callers can iterate or modify it while generators are registered or
        // removed concurrently.
        return new HashSet<>( generators.keySet() );
    }

    /**
     * Get the generator with a specific id.
     * 
     * @param generatorId the generator id
     * @return the generator or null if no generator with the specified id exists
     */
    public NotificationGenerator getGenerator( GUID generatorId )
    {
        return generators.get( generatorId );
    }

    /**
     * The cache for send {@link Notification}.
     * 
     * @return the cache
     */
    public NotificationGeneratorCache getNotificationGeneratorCache()
    {
        return generatorCache;
    }

    /**
     * Register a {@link NotificationGenerator} for sending notification to users.
     * 
     * @param generator the generator
     */
    public void registerGenerator( @Nonnull NotificationGenerator generator )
    {
        // Registering the same id again with an equal period key is a no-op. A different key
        // replaces the old registration, cancelling its timers and clearing its cache first.
        NotificationGenerator existingGenerator = generators.get( generator.getId() );

        if( existingGenerator != null )
        {
            // Do not restart the timer if the period is the same
            if( Objects.equals( existingGenerator.getPeriodKey(), generator.getPeriodKey() ) )
            {
                return;
            }
            unregisterGenerator( generator.getId() );
        }

        // Timed generators are not activated here; the timer activates them when their start time
        // arrives. All others are activated at once.
        if( generator instanceof TimedGenerator )
        {
            timer.scheduleGenerator( (NotificationGenerator & TimedGenerator)generator );
        }
        else
        {
            activateGenerator( generator );
        }
    }

    /**
     * Clears any cached notifications sent by a {@link Notification} and deactivates the {@link NotificationGenerator}.
     * Has no effect if the generator is not registered.
     * 
     * @param generatorId the id of the generator
     */
    public void unregisterGenerator( @Nonnull GUID generatorId )
    {
        // Timers are cancelled before removal, so a pending start task cannot reactivate the
        // generator after it has been removed.
        timer.unregisterTimedGenerator( generatorId );
        removeGenerator( generatorId );
    }

    /**
     * Clears any cached notification sent by a {@link NotificationGenerator}.
     * 
     * @param generatorId the id of the generator
     */
    public void clearGeneratorState( @Nonnull GUID generatorId )
    {
        generatorCache.clearGeneratorCache( generatorId );
    }

    void activateGenerator( @Nonnull NotificationGenerator generator )
    {
        // The generator is put into the map before the task is submitted, so the containsKey check
        // inside the task sees the registration.
        generators.put( generator.getId(), generator );

        ForkJoinPool.commonPool().execute( () -> {
            // It may happen that the generator gets deactivated before the task runs
            if( !generators.containsKey( generator.getId() ) )
            {
                return;
            }

            // Runs on the common pool, off the caller's thread, so a slow user lookup or dispatch
            // does not delay registration.
            Set<GUID> users = generator.getTargetUserIds( generator.filterUserIdsByGroupingKey() );
            Set<GUID> evaluatedUserIds = new HashSet<>();

            if( users != null )
            {
                for( GUID uid : users )
                {
                    // Users already evaluated for the external dispatcher type are skipped, so
                    // re-activation does not notify them twice.
                    if( generatorCache.isEvaluated( generator,
                                                    uid,
                                                    NotificationGeneratorCache.DispatcherType.external ) )
                    {
                        continue;
                    }
                    evaluatedUserIds.add( uid );
                    // Each notification is built inside the target user's account scope, so
                    // createNotification sees that user as current.
                    try (UserAccountScope scope = UserAccountScope.create( uid ))
                    {
                        Notification notification = generator.createNotification();
                        notification.setFromGenerator( true );
                        // The notification id is the generator id, so dispatchers can match and
                        // withdraw it in generatorDeactivated.
                        notification.setId( generator.getId() );
                        notification.setGroupingKey( generator.getGroupingKey() );
                        dispatchToDispatchers( uid, notification, true );
                    }
                }
            }
            // Only newly evaluated users are recorded, and nothing is written when there are none.
            if( !evaluatedUserIds.isEmpty() )
            {
                generatorCache.setGeneratorEvaluated( generator.getId(),
                                                      evaluatedUserIds,
                                                      NotificationGeneratorCache.DispatcherType.external );
            }
        } );
    }

    void removeGenerator( @Nonnull GUID generatorId )
    {
        // Only the caller that actually removes the entry clears the cache and notifies
        // dispatchers, so a repeated removal does nothing further.
        NotificationGenerator removedGenerator = generators.remove( generatorId );

        if( removedGenerator == null )
        {
            return;
        }

        clearGeneratorState( generatorId );

        List<NotificationDispatcher> dispatchers = ServerPluginManager.getInstance().get( NotificationDispatcher.class );
        if( !dispatchers.isEmpty() ) {
            for( NotificationDispatcher dispatcher : dispatchers )
            {
                dispatcher.generatorDeactivated( removedGenerator );
            }
        }
    }

    /**
     * Sends a notification to all active users which are administrators. This is a helper function to send notifications
     * in case there are problems/notifications for the administration.
     * 
     * @param notification the notification that should be send.
     */
    public void sendNotificationToAllAdministrators( @Nonnull Notification notification )
    {
        UserGroupManager groupManager = UserGroupManager.getInstance();
        UserGroupInfo allUsers = groupManager.getGroup( UsersAndGroups.GROUP_ALLUSERS );
        // If system permissions are off, or the All Users group itself holds CONFIGURATION, the
        // method returns without sending anything. allUsers must not be null when permissions are
        // enabled.
        boolean test = SystemPermissionChecker.SYSTEMPERMISSION_ENABLED.get() ? allUsers.getPermissions()
                                                                                         .contains( Permission.CONFIGURATION )
                                                                               : true;
        if( test )
        {
            return;
        }

        // search for all administrator users and groups
        Set<GUID> result = new HashSet<>();
        // add all users of the administrator groups
        for( GUID guid : groupManager.getSearchEngine().simpleSearch( createAdminSearchCommand( true ) ) )
        {
            UserGroupInfo group = groupManager.getGroup( guid );
            if( group != null && group.isActive() )
            {
                // Collected into a set, so a user who is both a group member and a direct
                // administrator gets only one notification.
                result.addAll( group.getMemberIDs() );
            }
        }
        // add all direkt administrator users
        UserManager userM = UserManager.getInstance();
        SearchCommand command = createAdminSearchCommand( false );
        result.addAll( userM.getSearchEngine().simpleSearch( command ) );
        // now send notification
        for( GUID guid : result )
        {
            sendNotification( guid, notification );
        }
    }

    /**
     * Builds an OR query: holding CONFIGURATION or being of the admin group type or account type.
     */
    private SearchCommand createAdminSearchCommand( boolean forGroups )
    {
        OrSearchExpression exp = new OrSearchExpression();
        if( forGroups )
        {
            // search term for the groups that are configured by permission CONFIGURATION
            exp.add( new SearchCondition( "permissions",
                                          SearchCondition.SearchTermOperator.Equals,
                                          Permission.CONFIGURATION.getKey() ) );
            // search term for the groups that are configured by grouptype
            exp.add( new SearchCondition( "grouptype",
                                          SearchCondition.SearchTermOperator.Equals,
                                          UsersAndGroups.GROUPTYPE_ADMIN.getName() ) );
        }
        else
        {
            // search term for admin permission
            exp.add( new SearchCondition( "permissions",
                                          SearchCondition.SearchTermOperator.Equals,
                                          Permission.CONFIGURATION.getKey() ) );
            // search term for the users that are configured by account type
            exp.add( new SearchCondition( "useraccounttype",
                                          SearchCondition.SearchTermOperator.Equals,
                                          UserAccountType.Administrator.name() ) );
        }
        return new SearchCommand( exp );
    }
}
