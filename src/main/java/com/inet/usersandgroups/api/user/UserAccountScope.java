package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.id.GUID;

import java.io.Closeable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A scope class for using a specific thread account and login processor provider while the scope is active.
 */
@InternalApi
public class UserAccountScope implements Closeable {

    /**
     * The values from before this scope, restored in close so scopes can be nested. Scopes must be
     * closed in reverse order of creation.
     */
    private GUID previousAccountID;

    private LoginProcessor previousLoginProcessor;

    /**
     * Create a new account scope for the given account id and login processor.
     *
     * @param accountID the account id
     * @param login the login processor for given account
     */
    public UserAccountScope( GUID accountID, LoginProcessor login ) {
        UserManager userManager = UserManager.getInstance();
        // The current values are saved before they are replaced, so close can restore exactly the
        // state from before this scope.
        previousLoginProcessor = LoginProcessor.getCurrent();
        previousAccountID = userManager.replaceThreadAccountID( accountID );
        LoginProcessor.setCurrent( login );
    }

    /**
     * Create a scope for the given account id
     *
     * @param accountID the account id.
     * @return the new scope
     */
    @Nonnull
    public static UserAccountScope create( GUID accountID ) {
        // The privileged id gets its own processor that grants every role instead of a lookup
        // through the manager.
        if( UserManager.PRIVILEGED_ACCOUNT_ID.equals( accountID ) ) {
            return createPrivileged();
        }
        LoginProcessor login = UserManager.getInstance().getNonSessionLoginProcessor( accountID );

        return new UserAccountScope( accountID, login );
    }

    /**
     * Create a scope for a privileged admin account.
     *
     * @return the new scope
     */
    @Nonnull
    public static UserAccountScope createPrivileged() {
        PrivilegedLoginProcessor login = new PrivilegedLoginProcessor();
        return new UserAccountScope( login.getUserAccountID(), login );
    }

    /**
     * Whether the current thread runs inside a user account scope.
     * @return true if a scope with an account is active on this thread
     */
    public static boolean isInScope() {
        return UserManager.getInstance().getThreadAccountID() != null;
    }

    /**
     * Create a scope for a standard user account with the given login id.
     *
     * @param loginID the login id
     * @return the new scope
     */
    @Nonnull
    public static UserAccountScope createUser( @Nonnull String loginID) {
        UserLoginProcessor login = new UserLoginProcessor(loginID);
        return new UserAccountScope( login.getUserAccountID(), login );
    }

    @Override
    public void close() {
        // Restores the previous values even when they were null, which clears the thread account
        // again.
        UserManager.getInstance().replaceThreadAccountID( previousAccountID );
        LoginProcessor.setCurrent( previousLoginProcessor );
    }

    private static class PrivilegedLoginProcessor extends LoginProcessor {

        private PrivilegedLoginProcessor() {
            super( null );
        }

        @Override
        public boolean isWebUserInRole( String role ) {
            // Grants every role; used only for the privileged account id.
            return true;
        }

        @Override
        @Nullable
        public String getLoginID() {
            return "privileged";
        }

        @Override
        @Nonnull
        public String getLoginSource() {
            return "privileged";
        }

        @Override
        public UserAccountType getUserAccountType() {
            return UserAccountType.Administrator;
        }

        @Override
        @Nullable
        public GUID getUserAccountID() {
            return UserManager.PRIVILEGED_ACCOUNT_ID;
        }
    }

    private static class UserLoginProcessor extends LoginProcessor {

        private String loginID;

        UserLoginProcessor( @Nonnull String loginID) {
            super( null );
            this.loginID = loginID;
        }

        @Override
        @Nonnull
        public String getLoginSource() {
            return "system";
        }

        @Override
        public boolean isWebUserInRole( String role ) {
            return false;
        }

        @Override
        @Nullable
        public String getLoginID() {
            return loginID;
        }

        @Override
        public UserAccountType getUserAccountType() {
            return UserAccountType.Standard;
        }

        @Override
        @Nullable
        public GUID getUserAccountID() {
            // Each call resolves the account from the login id, creating the account when none
            // exists yet.
            return getOrCreateUserAccount( getLoginID() ).getID();
        }
    }
}
