package com.inet.authentication;

import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.SessionLocal;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A login processor holds the login of one user: the login id, the source of the login and the user account that belongs
 * to it. The processor of the current thread or session is available via {@link #getCurrent()}.
 */
public abstract class LoginProcessor
{
    /**
     * The logger for all authentication messages.
     */
    public static final Logger LOGGER = LogManager.getLogger( "Authentication" );

    private static final SessionLocal<LoginProcessor> current = new SessionLocal<>();

    /** the processor of all threads that have none of their own */
    @Nullable
    private static volatile LoginProcessor forAllThreads;

    @Nullable
    private final AuthenticationDescription description;

    /**
     * Create a login processor.
     *
     * @param description the description of the authentication that created this processor, null if none belongs to it
     */
    protected LoginProcessor( @Nullable AuthenticationDescription description )
    {
        this.description = description;
    }

    /**
     * @return the description of the authentication that created this processor or null
     */
    @Nullable
    public AuthenticationDescription getAuthenticationDescription()
    {
        return description;
    }

    /**
     * @return the login processor of the current thread or session, or null if nobody is logged in
     */
    @Nullable
    public static LoginProcessor getCurrent()
    {
        LoginProcessor processor = current.get();
        return processor != null ? processor : forAllThreads;
    }

    /**
     * Set the login processor of the current thread and the threads that share its session values.
     *
     * @param loginProcessor the processor or null to remove it
     */
    public static void setCurrent( @Nullable LoginProcessor loginProcessor )
    {
        current.set( loginProcessor );
    }

    /**
     * Set the login processor of all threads that have none of their own, e.g. for a program on the command line that
     * runs as one user.
     *
     * @param loginProcessor the processor or null to remove it
     */
    public static void setCurrentForAllThreads( @Nullable LoginProcessor loginProcessor )
    {
        forAllThreads = loginProcessor;
    }

    /**
     * Set the login processor for a session that runs in other threads.
     *
     * @param session the session
     * @param loginProcessor the processor or null
     */
    public static void setCurrent( @Nonnull BaseRunnableSession session, @Nullable LoginProcessor loginProcessor )
    {
        session.setSessionValue( current, loginProcessor );
    }

    /**
     * Get this processor or the processor that it wraps as the given class. Wrapping processors override this method.
     *
     * @param clazz the requested class
     * @param <T> the type of the processor
     * @return the processor of the class or null if it is not of this class
     */
    @Nullable
    public <T extends LoginProcessor> T unwrap( @Nonnull Class<T> clazz )
    {
        return clazz.isInstance( this ) ? clazz.cast( this ) : null;
    }

    /**
     * @return the login source, the name of the user store the login id belongs to
     */
    @Nonnull
    public abstract String getLoginSource();

    /**
     * @return the login id of the user or null if the user is not (yet) known
     */
    @Nullable
    public abstract String getLoginID();

    /**
     * Check if the user holds a role of the web container.
     *
     * @param role the role name
     * @return true, if the user holds the role
     */
    public abstract boolean isWebUserInRole( String role );

    /**
     * @return true, if the login source knows roles
     */
    public boolean supportsRoles()
    {
        return true;
    }

    /**
     * @return the type of the account that is created for a new user of this login
     */
    public UserAccountType getUserAccountType()
    {
        return UserAccountType.Standard;
    }

    /**
     * @return true, if a missing user account may be created on login: for the login of a system (for example a
     *         database) that knows its users itself
     */
    protected boolean isCreateUserAccountSupported()
    {
        return description != null && description.getProvider() instanceof SystemAuthenticationProvider;
    }

    /**
     * The id of the user account for this login. A missing account is created if {@link #isCreateUserAccountSupported()}.
     *
     * @return the account id or null if nobody is logged in or no account exists
     */
    @Nullable
    public GUID getUserAccountID()
    {
        String loginID = getLoginID();
        if( loginID == null )
        {
            return null;
        }
        UserAccount account = UserManager.getInstance().findActiveUserAccount( loginID, getLoginSource() );
        if( account == null && isCreateUserAccountSupported() )
        {
            account = getOrCreateUserAccount( loginID );
        }
        return account == null ? null : account.getID();
    }

    /**
     * Find the active user account for the login id with the login source of this processor, create it if none exists.
     *
     * @param loginID the login id
     * @return the account
     */
    @Nonnull
    protected UserAccount getOrCreateUserAccount( @Nonnull String loginID )
    {
        UserManager userManager = UserManager.getInstance();
        String loginSource = getLoginSource();
        synchronized( LoginProcessor.class )
        {
            UserAccount account = userManager.findActiveUserAccount( loginID, loginSource );
            if( account == null )
            {
                LOGGER.info( "Create user account for " + loginSource + "/" + loginID );
                account = userManager.createUserAccount( getUserAccountType(), new MutableUserData(), new LoginSettings( loginSource, loginID, null ) );
            }
            return account;
        }
    }
}
