package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;
import com.inet.cache.MemorySize;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Holds all settings of a user account
 */
@InternalApi
public class UserAccount implements MemorySize {

    /**
     * This is used internally to create the account object.
     *
     * Create a user account instance.
     *
     * @param accountID the account id
     * @param accountType the account type
     * @param activationTime the activation time
     * @param lastAccess the last login time
     * @param userData the user data
     * @param settings the login settings
     * @param permissions the permisions
     * @param active true if the account is active or false if inactive
     * @return the new user data
     */
    public static UserAccount create( @Nonnull GUID accountID, UserAccountType accountType, long activationTime, long lastAccess, @Nonnull MutableUserData userData, @Nonnull List<LoginSettings> settings, @Nonnull Set<Permission> permissions, boolean active ) {
        // All factory methods share the private constructor, which copies userData, loginSettings
        // and permissions, so later changes by the caller do not reach the account.
        return new UserAccount( accountID, accountType, activationTime, lastAccess, userData, settings, permissions, active );
    }

    /**
     * Create a user account instance for an active user.
     *
     * @param accountID the account id
     * @param accountType the account type
     * @param activationTime the activation time
     * @param lastAccess the last login time or -1 if last login time is unknown
     * @param userData the user data
     * @param settings the login settings
     * @param permissions the permissions
     * @return the new user data
     */
    public static UserAccount createForActiveUser( @Nonnull GUID accountID, UserAccountType accountType, long activationTime, long lastAccess, @Nonnull MutableUserData userData, @Nonnull List<LoginSettings> settings, @Nonnull Set<Permission> permissions ) {
        return new UserAccount( accountID, accountType, activationTime, lastAccess, userData, settings, permissions, true );
    }

    /**
     * Create a user account instance for an inactive user.
     *
     * @param accountID the account id
     * @param accountType the account type
     * @param activationTime the activation time
     * @param lastAccess the last login time or -1 if last login time is unknown
     * @param userData the user data
     * @param settings the login settings
     * @param permissions the permissions
     * @return the new user data
     */
    public static UserAccount createForInactiveUser( @Nonnull GUID accountID, UserAccountType accountType, long activationTime, long lastAccess, @Nonnull MutableUserData userData, @Nonnull List<LoginSettings> settings, @Nonnull Set<Permission> permissions ) {
        return new UserAccount( accountID, accountType, activationTime, lastAccess, userData, settings, permissions, false );
    }

    private final GUID accountID;

    private final UserAccountType accountType;

    private final boolean active;

    /**
     * Filled from the activationTime parameter of the factory methods.
     */
    private final long lastModified;

    private final long lastAccess;

    private final MutableUserData userData;

    /**
     * Keeps permissions whose key no longer maps to a Permission constant, so copies of the
     * account do not lose them.
     */
    private final Set<Permission> permissionsIncludingInactive;

    /**
     * Only permissions whose key Permission.valueOf accepts. This is a subset of
     * permissionsIncludingInactive.
     */
    private final Set<Permission> permissions;

    private final List<LoginSettings> loginSettings;

    private UserAccount( @Nonnull GUID accountID, UserAccountType accountType, long lastModified, long lastAccess, @Nonnull MutableUserData userData, @Nonnull List<LoginSettings> loginSettings, @Nonnull Set<Permission> permissions, boolean active ) {
        this.accountID = accountID;
        this.accountType = accountType;
        this.lastModified = lastModified;
        this.lastAccess = lastAccess;
        // Copied so the caller's MutableUserData can be changed later without affecting this
        // account; lazy checks still run on first read here.
        this.userData = userData.copy();
        this.loginSettings = Collections.unmodifiableList( new ArrayList<>( loginSettings ) );
        this.permissionsIncludingInactive = Collections.unmodifiableSet( new HashSet<>( permissions ) );
        // valueOf throws IllegalArgumentException for keys without a matching constant; such
        // entries are dropped from this set.
        this.permissions = Collections.unmodifiableSet( permissions.stream().filter( p -> {
            try {
                Permission.valueOf( p.getKey() );
                return true;
            } catch( IllegalArgumentException e ) {
                return false;
            }
        } ).collect( Collectors.toSet() ) );
        this.active = active;
    }

    /**
     * Gets the best display name for this account.
     *
     * @return the display name
     */
    @Nonnull
    public String getDisplayName() {
        // Fallback order: first plus last name, last name, first name, first email, first login
        // setting, then the account id. Empty strings count as missing.
        String lastName = getValue( UsersAndGroups.FIELD_LASTNAME );
        String firstName = getValue( UsersAndGroups.FIELD_FIRSTNAME );
        boolean hasLastName = lastName != null && lastName.length() > 0;
        boolean hasFirstName = firstName != null && firstName.length() > 0;
        if( hasLastName ) {
            if( hasFirstName ) {
                final StringBuilder name = new StringBuilder();
                name.append( firstName ).append( ' ' ).append( lastName );
                // For example, a 30 character first name with a 25 character last name gives 56
                // characters, so only the last name is returned.
                if( name.length() > 50 ) {
                    return lastName;
                }
                return name.toString();
            }
            return lastName;
        } else if( hasFirstName ) {
            return firstName;
        }
        String email = getValue( UsersAndGroups.FIELD_EMAIL );
        String fmail = EmailAddressHelper.get().getFirstEmailAddress( email );
        if( fmail != null ) {
            return fmail;
        }
        if( !loginSettings.isEmpty() ) {
            // Only the first login setting in list order is used.
            return loginSettings.get( 0 ).getDisplayName();
        }
        return accountID.toString();
    }

    public GUID getID() {
        return accountID;
    }

    public UserAccountType getAccountType() {
        return accountType;
    }

    public boolean isActive() {
        return active;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getLastAccess() {
        return lastAccess;
    }

    public Set<Permission> getPermissions() {
        return permissions;
    }

    /**
     * @return all permissions like {@link #getPermissions()} but doesn't remove the permissions from plugins that are inactive or removed.
     */
    public Set<Permission> getPermissionsIncludingInactive() {
        return permissionsIncludingInactive;
    }

    public List<LoginSettings> getLoginSettings() {
        return loginSettings;
    }

    public List<LoginSettings> getLoginSettingsFor( String loginSource ) {
        return loginSettings.stream().filter( s -> s.getLoginSource().equals( loginSource ) ).collect( Collectors.toList() );
    }

    /**
     * Evaluate the value for a field in this user account.
     *
     * @param field the field to evaluate
     * @param <VALUE> the value type of the field
     * @return the value of the field for this user or null
     */
    @SuppressWarnings("unchecked")
    public <VALUE> VALUE getValue( UserField<VALUE> field ) {
        Object value = userData.get( field );
        // Each read returns a copy of the value, so callers cannot change the stored user data.
        // Null is returned directly without copying.
        return value == null ? null : field.copyValue( (VALUE)value );
    }

    public Set<UserField<?>> getIncludedFields() {
        return userData.getIncludedFields();
    }

    /**
     * Creates a copy of this object with another activation time.
     *
     * @param lastModified the new activation time stamp
     * @return a new user account object
     */
    public UserAccount copyWith( long lastModified ) {
        // permissionsIncludingInactive is passed instead of permissions, so permissions that are
        // filtered out now survive into the copy and may become active again.
        return UserAccount.create( accountID, accountType, lastModified, lastAccess, userData, loginSettings, permissionsIncludingInactive, active );
    }

    /**
     * A version of {@link #copyWith(long)} that also changes the activation state.
     *
     * @param active new activation state
     * @param lastModified the new activation time stamp
     * @return a new user account object
     */
    public UserAccount copyWith( boolean active, long lastModified ) {
        return UserAccount.create( accountID, accountType, lastModified, lastAccess, userData, loginSettings, permissionsIncludingInactive, active );
    }

    @Override
    public long getSizeInMemory() {
        // A fixed estimate for the account object plus its user data.
        return 328 + userData.getSizeInMemory();
    }
}
