package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.annotations.JsonData;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Describes the different possibilities to make a {@link UserField} visible or not.
 */
@JsonData
public abstract class UF_Visibility
{

    /**
     * This list is shared by all instances. Every constructor call adds to it, and nothing ever
     * removes an entry.
     */
    private static List<UF_Visibility> ALL = new ArrayList<>();

    private String key;

    /**
     * Fields with this Visibility will never be displayed.
     */
    public static final UF_Visibility COMPLETELY_HIDDEN = new UF_Visibility( "completelyHidden" )
    {
        @Override
        public boolean isVisibleFor(UserAccount account )
        {
            return false;
        }

        @Override
        public String getLabel()
        {
            return UsersAndGroups.MSG.getMsg( "visibility.completelyHidden" );
        }
    };

    /**
     * Fields with this visibility are displayed for all users, as well as the user manager / administrator itself.
     */
    public static final UF_Visibility VISIBLE_FOR_ALL = new UF_Visibility( "visibleForAll" )
    {
        @Override
        public boolean isVisibleFor(UserAccount account )
        {
            return true;
        }

        @Override
        public String getLabel()
        {
            return UsersAndGroups.MSG.getMsg( "visibility.visibleForAll" );
        }

    };

    /**
     * Fields with this visibility are visible for the user manager / administrator, but all the other users cannot see
     * them.
     */
    public static final UF_Visibility VISIBLE_ONLY_FOR_USER_MANAGER =
        new UF_Visibility( "visibleForUserManager" )
        {
            @Override
            public boolean isVisibleFor( UserAccount account )
            {
                // The given account is ignored. Visibility is decided only by the current user's
                // manager permission.
                if( SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
                {
                    return true;
                }
                return false;
            }

            @Override
            public String getLabel()
            {
                return UsersAndGroups.MSG.getMsg( "visibility.onlyForUserManager" );
            }
        };

    /**
     * Creates a new {@link UF_Visibility} and adds this {@link UF_Visibility} to the pool of available
     * {@link UF_Visibility UF_Visibilities}.
     *
     * <p>
     * Do note that the key of the new visibility will need to match the {@link #toString()} of another visibility if
     * this visibility is send from the server to the core client.
     * </p>
     *
     * @param key The unique key of this {@link UF_Visibility}
     */
    public UF_Visibility( String key )
    {
        this.key = key;
        // Keys must be unique. A duplicate key throws an exception, but only after this.key has
        // already been assigned.
        if( ALL.stream().anyMatch( setting -> setting.key.equals( key ) ) )
        {
            throw new IllegalArgumentException( "Key already exists: " + key );
        }

        // After this line the instance can be found through valueOf and values.
        ALL.add( this );
    }

    /**
     * Returns {@code true} if the given account is allowed to see the field.
     *
     * @param account The account that wants to see the field.
     * @return {@code true} if the given account is allowed to see the field.
     */
    public abstract boolean isVisibleFor(UserAccount account );

    /**
     * Returns the user facing name of this {@link UF_Visibility}. The label can be an empty string if this
     * {@link UF_Visibility} is not user facing.
     *
     * @return the user facing name of this {@link UF_Visibility}.
     */
    public abstract String getLabel();

    /**
     * Returns a string representation of the {@link UF_Visibility}
     */
    @Override
    public String toString()
    {
        return key;
    }

    /**
     * Returns the {@link UF_Visibility} which has a matching key.
     *
     * @param key the key to match
     * @return the {@link UF_Visibility} which has a key that matches the given string
     */
    public static UF_Visibility valueOf( String key )
    {
        // Keys are compared exactly, including case. An unknown key throws an exception instead of
        // returning null.
        Optional<UF_Visibility> found = ALL.stream()
                                           .filter( visibility -> visibility.key.equals( key ) )
                                           .findFirst();
        if( !found.isPresent() )
        {
            throw new IllegalArgumentException( "No such key: " + key );
        }
        return found.get();
    }

    /**
     * A {@link List} of all possible {@link UF_Visibility UF_Visibilities}.
     *
     * @return A {@link List} of all possible {@link UF_Visibility UF_Visibilities}.
     */
    public static List<UF_Visibility> values()
    {
        // Returns a copy, so callers cannot change the pool.
        return new ArrayList<>( ALL );
    }
}
