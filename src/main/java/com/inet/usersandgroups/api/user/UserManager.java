package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtension;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.search.veto.SearchIndexVetoPower;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.SessionLocal;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.BaseUserManagerFactory;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserManagerFactory;
import com.inet.usersandgroups.user.search.SearchTagActive;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface for accessing and modifying user account objects.
 *
 */
@InternalApi
public abstract class UserManager implements AuthGroupMembersProvider {

    /**
     * Not synchronized. Concurrent first calls may call getOptionalInstance more than once, which
     * is harmless because the call only asks for the instance.
     */
    private static boolean pluginsInitialized = false;

    /**
     * Holder idiom: both managers are built on the first access to this class, after
     * initializePlugins has run in getInstance.
     */
    private static class UserManagerHolder {

        /**
         * Initialization order matters: instance must be assigned before recoveryInstance, because
         * selectManager(true) can return instance.
         */
        private static UserManager instance = selectManager( false );

        private static UserManager recoveryInstance = selectManager( true );

        private static UserManager selectManager( boolean enableRecoveryMode ) {
            if( ConfigurationManager.isHelpCenterMode() ) {
                if( enableRecoveryMode ) {
                    // In help center mode both accessors return the same base manager.
                    return instance; // For help Center we only provide base users and groups
                }
                return createBaseManager(); // For help Center we only provide base users and groups
            }
            if( ConfigurationManager.isRecoveryMode() ) {
                if( enableRecoveryMode ) {
                    // In recovery mode the normal instance is the base manager, and only the
                    // recovery instance uses the plugin factory.
                    return createPluginManager( enableRecoveryMode );
                }
                return createBaseManager();
            }
            // In normal mode both accessors share one plugin manager.
            return enableRecoveryMode ? instance : createPluginManager( enableRecoveryMode );
        }

        private static UserManager createBaseManager() {
            return new BaseUserManagerFactory().createManager( false, null );
        }

        private static UserManager createPluginManager( boolean enableRecoveryMode ) {
            UserManagerFactory userManagerFactory = ServerPluginManager.getInstance().getOptionalInstance( UserManagerFactory.class );
            // If no plugin provides a factory, the base factory is used and still receives the
            // search index veto.
            if( userManagerFactory == null ) {
                userManagerFactory = new BaseUserManagerFactory();
            }
            return userManagerFactory.createManager( enableRecoveryMode, searchIndexVeto );
        }
    }

    /**
     * Special account that contains all permissions.
     */
    public static final GUID PRIVILEGED_ACCOUNT_ID = new GUID( "privilegedxdp8fp4k2oym5pv" );

    /**
     * Special master account.
     */
    public static final GUID MASTER_ACCOUNT_ID = new GUID( "sys06h5v2a7d2o4ca4vgxwj2l" );

    private static final SessionLocal<GUID> sessionAccountID = new SessionLocal<>();

    private static final ThreadLocal<GUID> threadAccountID = new ThreadLocal<>();

    private static GUID allThreadsAccountID;

    /**
     * Must be initialized before the holder runs, since createPluginManager passes it to the
     * factory.
     */
    private static SearchIndexVeto searchIndexVeto = new SearchIndexVeto( "User Account Search Index" );

    private static SearchIndexVetoPower vetoPower = new SearchIndexVetoPower( searchIndexVeto, () -> {
        // Accessing both instances builds the managers, which register their vetoes on the search
        // index.
        getInstance(); // must be called, so the search index veto is filled with vetos of plugins
        getRecoveryEnabledInstance();
    } );

    private static final DynamicExtension<UserField> fieldExtension = new DynamicExtension<>( UserField.class );

    /**
     * @return The veto power for the user search index.<br>
     *         This also triggers the set up of the {@link UserManager} instance for the search index.
     */
    public static SearchIndexVetoPower getVetoPower() {
        return vetoPower;
    }

    private static void initializePlugins() {
        if( pluginsInitialized ) {
            return;
        }
        ServerPluginManager.getInstance().getOptionalInstance( UserManagerFactory.class );
        pluginsInitialized = true;
    }

    /**
     * @return The instance of the UserManager. This call also fills the plugin
     * manager with the optional suppliers of the {@link UserManagerFactory}.
     */
    @Nonnull
    public static UserManager getInstance() {
        initializePlugins();
        return UserManagerHolder.instance;
    }

    /**
     * @return The instance of the UserManager which is able to recover from
     *         errors from the factory supplier. This is used for all system
     *         reports and system checks.
     */
    @Nonnull
    public static UserManager getRecoveryEnabledInstance() {
        initializePlugins();
        return UserManagerHolder.recoveryInstance;
    }

    /**
     * Create a new user account. If the user is not active, no permissions and
     * settings are set.
     *
     * @param type the user account type
     * @param userData a user data object to create the account.
     * @return the new user.
     */
    public abstract UserAccount createUserAccount( UserAccountType type, MutableUserData userData );

    /**
     * Create a new user account with the given login settings. If created user is not active, no login settings were set.
     * Also no permissions and settings are set.
     *
     * @param type the user account type
     * @param userData a user data object to create the account.
     * @param loginSettings the login settings data
     * @return the new user.
     */
    public UserAccount createUserAccount( @Nonnull UserAccountType type, @Nonnull MutableUserData userData, @Nonnull LoginSettings loginSettings ) {
        UserAccount newUser = createUserAccount( type, userData );
        try {
            List<LoginSettings> added = new ArrayList<>();
            added.add( loginSettings );
            updateLoginSettings( newUser.getID(), added, Collections.emptyList() );
        } catch( RuntimeException e ) {
            try {
                deleteUserAccount( newUser.getID() );
            } catch( Exception ex ) {
                // The same exception can come back from the delete; a Throwable cannot suppress
                // itself, so that case is skipped.
                if( e != ex ) {
                    e.addSuppressed( ex );
                }
            }
            // The account is deleted so a failed login setting does not leave an account without
            // login data; the first error is rethrown.
            throw e;
        }
        // Read again so the returned account contains the added login settings.
        return getUserAccount( newUser.getID() );
    }

    /**
     * Overwrite the data for an account.
     *
     * @param userAccountID the id of the user account.
     * @param user the user data that should overwrite the existing data for the
     *        given account id.
     */
    public abstract void updateUserData( GUID userAccountID, MutableUserData user );

    /**
     * If changes on a user, the {@link UserManager} informs the {@link UserEventListener}s by a
     * {@link UserEventListener#userAccountUpdated(UserAccount, UserAccount)} event.
     *
     * Update data of a user account field for one user account
     *
     * @param userAccountID the user id
     * @param fieldToUpdate The field of the {@link UserAccount} that should be updated
     * @param updateFunction A function that gets the current value of the field and returns the new one.
     *        If you override a field that has an index, you must handle the update in a way that the
     *        index search engine will receive a delete and update event if the value property will be changed.
     *        For e.g. you can use patterns like:<br>
     *        {@code
     *        backup all index relevant data;
     *        UserManager.getSearchEngine().delete( userAccountID );
     *        make changes in fieldToUpdate and produce the backup file;
     *        restore backup;
     *        UserManager.getSearchEngine().update( userAccountID );
     *        }
     * @param <VALUE> the type of the field value
     */
    public abstract <VALUE> void updateUserData( GUID userAccountID, UserField<VALUE> fieldToUpdate, Function<VALUE, VALUE> updateFunction );

    /**
     * Add and remove alias login IDs for one user account. The main login ID
     * cannot be added or removed here.
     *
     * @param userAccountID id of the user
     * @param add a list of login settings to add to the user data.
     * @param remove a list of login settings identifiers to remove from the
     *        user data.
     */
    public void updateLoginSettings( GUID userAccountID, List<LoginSettings> add, List<LoginSettings> remove ) {
        updateLoginSettings( userAccountID, add, remove, true );
    }

    /**
     * Add and remove alias login IDs for one user account. The main login ID
     * cannot be added or removed here.
     *
     * @param userAccountID id of the user
     * @param add a list of login settings to add to the user data.
     * @param remove a list of login settings identifiers to remove from the
     *        user data.
     * @param allowAliasFromSystemForSystemUsers if true, system users can get new alias login settings from the system.
     */
    public abstract void updateLoginSettings( GUID userAccountID, List<LoginSettings> add, List<LoginSettings> remove, boolean allowAliasFromSystemForSystemUsers );

    /**
     * Add and remove permissions for one user account.
     *
     * @param userAccountID id of the user
     * @param permissionsAdd a list of permission strings to add
     * @param permissionsRemove a list of permission strings to remove
     */
    public abstract void updateUserPermissions( GUID userAccountID, Set<Permission> permissionsAdd, Set<Permission> permissionsRemove );

    /**
     * Delete all values of the given removed custom fields.
     *
     * @param removedCustomFields a list of custom user fields that has been removed and needs to be deleted.
     */
    public abstract void deleteValuesOfRemovedCustomFields( List<UserField<?>> removedCustomFields );

    /**
     * Deletes a user account. Delete events are send to all plugins or other
     * listeners.
     *
     * @param userAccountID the user which account data should be removed.
     */
    public abstract void deleteUserAccount( GUID userAccountID );

    /**
     * Activates a user account. Update events are send to all plugins or other
     * listeners.
     *
     * @param userAccountID the user account which should be activated.
     */
    public abstract void setUserAccountActive( GUID userAccountID );

    /**
     * Activates a user account. Event is send to all plugins or other
     * listeners.
     *
     * @param userAccountID the user account which should be activated.
     */
    public void activateUserAccount( GUID userAccountID ) {
        setUserAccountActive( userAccountID );
    }

    /**
     * Deactivate a user account. Update events are send to all plugins or other
     * listeners.
     *
     * @param userAccountID the user account which should be deactivated.
     */
    public abstract void setUserAccountInactive( GUID userAccountID );

    /**
     * Deactivate a user account. Event is send to all plugins or other
     * listeners.
     *
     * @param userAccountID the user account which should be deactivated.
     */
    public void deactivateUserAccount( GUID userAccountID ) {
        setUserAccountInactive( userAccountID );
    }

    /**
     * Provides an {@link InputStream} for the user account binary data for the given key.
     *
     * @param userAccountID the user account {@link GUID}
     * @param key the {@link BinaryDataKey}
     * @return the {@link InputStream} for the binary data or null.
     */
    public abstract InputStream getBinaryData( GUID userAccountID, BinaryDataKey key );

    /**
     * Store binary data to a user account.
     *
     * @param userAccountID user account id
     * @param key the {@link BinaryDataKey} for which the binary data is stored
     * @param stream a stream of the data
     * @param userFileHashcode hashcode of stream or -1
     */
    public abstract void storeBinaryData( GUID userAccountID, BinaryDataKey key, InputStream stream, int userFileHashcode );

    /**
     * Delete binary data for one user account.
     *
     * @param userAccountID user account id
     * @param key the {@link BinaryDataKey} for which the binary data should be deleted
     */
    public abstract void deleteBinaryData( GUID userAccountID, BinaryDataKey key );

    /**
     * Return a login processor for the user but without a session. This
     * {@link LoginProcessor} is also not stored and can be garbage collected.
     *
     * @param userAccountID the id of the user for this account.
     * @return a non session {@link LoginProcessor}
     */
    public abstract LoginProcessor getNonSessionLoginProcessor( GUID userAccountID );

    /**
     * Gets a user account by its account id
     *
     * @param userAccountID the id
     * @return the user account or null
     */
    public abstract UserAccount getUserAccount( GUID userAccountID );

    /**
     * Gets a user account by its account id
     *
     * @param userAccountID the id
     * @param fromSessionCache ignored
     * @return the user account or null
     * @deprecated Use {@link #getUserAccount(GUID)} instead.
     */
    @Deprecated
    public UserAccount getUserAccount( GUID userAccountID, boolean fromSessionCache ) {
        return getUserAccount( userAccountID );
    }

    /**
     * Gets user accounts from a list of IDs in an optimized way. Can be used
     * by plugins, to get the accounts for ids that have been returned by the
     * search interface.<br>
     * This is an optimized way to replace <code>idList.stream().map(id -&gt;
     * UserManager.getInstance().getUserAccount(id)).collect(Collectors.toList())</code>.
     *
     * @param idList the IDs to search for in the order that the returned list should have.
     * @return a list of user accounts. The order is identical to the order of idList. The entry
     *         is null for any ID that is not known.
     */
    public abstract List<UserAccount> getUserAccounts( List<GUID> idList );

    /**
     * Gets an iterator over all user account ids. This method is optimized to be used in loops
     * with several thousands of iterations.
     *
     * @return the iterator
     */
    public Iterator<GUID> getIteratorOverUserAccountIDs() {
        return getIteratorOverUserAccountIDs( null );
    }

    /**
     * Gets an iterator over all user account ids that contain binary data with the given key.
     * This method is optimized to be used in loops with several thousands of iterations.
     *
     * @param key the {@link BinaryDataKey} of the binary data that every ID should have or null
     * @return the iterator
     */
    public abstract Iterator<GUID> getIteratorOverUserAccountIDs( BinaryDataKey key );


    /**
     * Gets an iterator over all data with the given user account ID.
     * This method is optimized to be used in loops with several thousands of iterations.
     *
     * @param userAccountID the not null {@link GUID} of the binary data
     * @return the iterator
     */
    public abstract Iterator<Map.Entry<String, InputStream>> getBinaryDataIterator( GUID userAccountID );

    /**
     * Registers a listener that will be informed about user events like
     * activation. Also the listener is informed, if an someone creates an new
     * user.
     *
     * @param listener the listener
     */
    public abstract void registerListener( UserEventListener listener );

    /**
     * Back out the effect of {@link #registerListener(UserEventListener)}
     *
     * @param listener the listener
     */
    public abstract void unregisterListener( UserEventListener listener );

    /**
     * Gets a list of all registered fields
     *
     * @return a list of all fields
     * @param <VALUE> the value of the user fields (usually Object)
     */
    public static <VALUE> List<UserField<VALUE>> getAllFields() {
        // A raw cast, so the VALUE type is not checked.
        return (List)fieldExtension.get();
    }

    /**
     * Gets a field from its key.
     *
     * @param key the key of the user field
     * @return the field or null
     * @param <T> the value of the user field
     */
    public abstract <T> UserField<T> getField( String key );

    /**
     * Searches for users that matches the condition list.
     *
     * @param command The search command string
     * @param conditions A list of the conditions that users should match.
     * @param orderBy the order of the returned users.
     * @param limit Limits the returned results. -1 means no limit.
     * @param startID The first result that should be included or null for the first one.
     * @return a list of user account ids
     */
    public abstract SearchResult<GUID> search( String command, List<SearchExpression> conditions, List<SearchExpression> orderBy, int limit, @Nullable SearchID startID );

    /**
     * Searches the user accounts that the current user may see: every matching account for a user with the right to
     * administrate users ({@link UsersAndGroups#PERMISSION_USERS_AND_GROUPS_MANAGER}), only the own account for other
     * users.
     *
     * @param command the search command, it is not changed
     * @return the matching user account ids
     */
    public SearchResult<GUID> searchAsUser( @Nonnull SearchCommand command )
    {
        if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
        {
            GUID currentUserID = getCurrentUserAccountID();
            command = command.clone();
            command.addFilter( (Predicate<GUID>)id -> id.equals( currentUserID ) );
        }
        return getSearchEngine().search( command );
    }

    /**
     * Find a active user with this login settings. If user is not active, it
     * will not be found.
     *
     * @param loginID id of the user
     * @param loginSource login source of the id
     * @return the active user or null.
     */
    public abstract UserAccount findActiveUserAccount( String loginID, String loginSource );

    /**
     * Get the search engine for {@link UserAccount}
     *
     * @return the search engine
     */
    public abstract IndexSearchEngine<GUID> getSearchEngine();

    /**
     * Check all {@link LoginSettings} with the same {@link LoginSettings#getLoginID()} and
     * {@link LoginSettings#getLoginSource()}. If the {@link LoginSettings} that already exist in the
     * system config but also in another user account or {@link LoginSettings}s on doubles in the given
     * list, they will be in the returned list of conflicting {@link LoginSettings}.
     *
     * @param guid that should be ignored in the check.
     * @return a List of {@link LoginSettings} that conflicts with an existing {@link LoginSettings} or null if no
     *         conflict was found.
     *
     */
    public abstract List<LoginSettings> findConflictingLoginSettings( GUID guid );

    /**
     * @return the count of all user accounts in the search engine
     */
    public int getIndexCount() {
        IndexSearchEngine<GUID> searchEngine = getSearchEngine();
        return searchEngine.getIndexCountOfIDs( searchEngine.getTag( "useraccountid" ) );
    }

    /**
     * @return the count of all active user accounts in the search engine
     */
    public int getActiveIndexCount() {
        return getSearchEngine().simpleSearch( new SearchCommand( "active", SearchCondition.SearchTermOperator.Equals, SearchTagActive.valueAsString( true ) ) ).size();
    }

    /**
     * Set the account id for the current session.
     *
     * @param accountID the id
     * @throws IllegalStateException if called inside of a {@link UserAccountScope}
     */
    public void setCurrentUserAccountID( @Nullable GUID accountID ) {
        // A session login while a scope is active would be hidden by the thread id; this is
        // refused.
        if( threadAccountID.get() != null ) {
            throw new IllegalStateException( "Login inside of an UserAcountScope block is forbidden." );
        }
        sessionAccountID.set( accountID );
    }

    /**
     * Returns the account ID set for the current thread by a {@link UserAccountScope}.
     * @return the account ID or null if the thread runs in no scope
     */
    @Nullable
    GUID getThreadAccountID() {
        return threadAccountID.get();
    }

    /**
     * Sets the account id for the current thread.
     *
     * @param accountID the new thread account id or null
     * @return the previous thread account id or null
     */
    @Nullable
    GUID replaceThreadAccountID( @Nullable GUID accountID ) {
        GUID old = threadAccountID.get();

        threadAccountID.set( accountID );

        return old;
    }

    /**
     * gets the account id for the current thread or session or null
     *
     * @return the account id of the current user.
     */
    @Nullable
    public GUID getCurrentUserAccountID() {
        GUID accountID;
        // Precedence: the thread account from a scope, then the session, then the id set for all
        // threads.
        if( ( accountID = threadAccountID.get() ) == null && ( accountID = sessionAccountID.get() ) == null ) {
            accountID = allThreadsAccountID;
        }
        return accountID;
    }

    /**
     * Get the account id form session tracker.
     *
     * @param session the session
     * @return the account id of the user or null.
     */
    public GUID getCurrentUserAccountID( BaseRunnableSession session ) {
        // Here the id for all threads comes before the session value, which is the reverse of the
        // precedence in the method without arguments.
        if( allThreadsAccountID != null ) {
            return allThreadsAccountID;
        }
        return session.getSessionValue( sessionAccountID );
    }

    /**
     * Set the account id for the session.
     *
     * @param session the session
     * @param accountID the account id or null
     */
    public void setCurrentUserAccountID( BaseRunnableSession session, @Nullable GUID accountID ) {
        session.setSessionValue( sessionAccountID, accountID );
    }

    /**
     * gets the {@link UserAccount} for the current session or null
     *
     * @return the user account or null.
     */
    @Nullable
    public UserAccount getCurrentUserAccount() {
        GUID accountID = getCurrentUserAccountID();
        if( accountID != null ) {
            UserAccount account = getUserAccount( accountID );
            if( account != null ) {
                if( account.isActive() ) {
                    return account;
                }
                // Inactive accounts are still returned inside a scope.
                if( threadAccountID.get() != null ) {
                    // the thread account is set for administration, so the user is not logged out
                    return account;
                }
            }
            // This is also reached when the account no longer exists. Outside a scope the session
            // is then logged out, so a missing or inactive user does not stay logged in.
            if( threadAccountID.get() == null ) {
                // if we are in account administration, we do not log out implicitly
                setCurrentUserAccountID( null );
                LoginManager.userLoggedOut( null, null );
            }
        }
        return null;
    }

    /**
     * Set the current account id for all threads
     *
     * @param accountID the account id or null
     */
    public void setCurrentUserAccountIDForAllThreads( @Nullable GUID accountID ) {
        allThreadsAccountID = accountID;
    }

    /**
     * Reset the server or remove users and groups from the server
     *
     * @throws IOException thrown, if the removal to a backup folder fails.
     */
    public void hardReset() throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * gets the size of raw account data used to store the value of values and settings
     *
     * @param accountID id of the user account
     * @return the size
     */
    public abstract long getAccountFileSize( GUID accountID );
}
