package com.inet.authentication.base;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides access to the user and group API for authentication method implementations.
 */
@InternalApi
public class LoginApiAccessor {

    /**
     * I18n for this class.
     */
    public static final I18nMessages I18N = new I18nMessages( "com.inet.authentication.i18n.Authentication",
            LoginApiAccessor.class );

    /**
     * Package-private code can replace this instance through setInstance.
     */
    @Nonnull
    private static LoginApiAccessor instance = new LoginApiAccessor();

    /**
     * For internal use only.
     */
    LoginApiAccessor()
    {
    }

    /**
     * Get the current instance.
     * 
     * @return the instance
     */
    @Nonnull
    public static LoginApiAccessor getInstance()
    {
        return instance;
    }

    /**
     * Set an own instance.
     * 
     * @param instance instance to use
     */
    static void setInstance( @Nonnull LoginApiAccessor instance )
    {
        // Null is rejected, so getInstance never returns null.
        Objects.requireNonNull( instance );
        LoginApiAccessor.instance = instance;
    }

    /**
     * Create a user account.
     * 
     * @param accountType the type of the account
     * @param loginSettings the login setting for the account
     * @return a UserAccount or null if the user could not be created
     * @throws IllegalArgumentException thrown if the account could not be created
     */
    @Nullable
    public UserAccount createUserAccount( @Nonnull UserAccountType accountType, @Nonnull LoginSettings loginSettings )
                                                                                                                throws IllegalArgumentException
    {
        // Each account starts from a new, empty MutableUserData. Only the type and login settings
        // are supplied by the caller.
        return UserManager.getInstance().createUserAccount( accountType, new MutableUserData(), loginSettings );
    }

    /** 
     * Whether the sign-up mode is enabled.
     * @return true if enabled
     */
    public boolean isAddSignUpMode()
    {
        // This class always reports false. Instances installed through setInstance can override
        // this.
        return false;
    }
}
