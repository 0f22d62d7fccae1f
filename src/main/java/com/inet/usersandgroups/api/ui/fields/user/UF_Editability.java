package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.annotations.JsonData;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Describes the different possibilities to make a {@link UserField} editable or not.
 */
@JsonData
public abstract class UF_Editability
{
    /**
     * This list is shared by all instances. Every constructor call adds to it, and nothing ever
     * removes an entry.
     */
    private static List<UF_Editability> ALL = new ArrayList<>();

    private String key;

    /**
     * Fields with this editability can be edited by the users themselves. If not, then only by the user manager /
     * administrator
     */
    public static final UF_Editability USERS_CAN_CHANGE = new UF_Editability( "usersCanChange" )
    {
        @Override
        public boolean isEditable()
        {
            return true;
        }

        @Override
        public String getLabel()
        {
            return UsersAndGroups.MSG.getMsg( "editability.usersCanChange" );
        }

    };

    /**
     * Fields with this editability can only be edited by the "user manager" permission.
     */
    public static final UF_Editability ONLY_USER_MANAGER_CAN_CHANGE =
        new UF_Editability( "usermanagerCanChange" )
        {
            @Override
            public boolean isEditable()
            {
                // Editability is decided by the current user's permission, not by which account is
                // being edited.
                return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
            }

            @Override
            public String getLabel()
            {
                return UsersAndGroups.MSG.getMsg( "editability.userManagerCanChange" );
            }
        };

    /**
     * Fields with this editability are read only for everyone.
     */
    public static final UF_Editability READ_ONLY_FOR_ALL = new UF_Editability( "readOnly" )
    {
        @Override
        public boolean isEditable()
        {
            return false;
        }

        @Override
        public String getLabel()
        {
            return UsersAndGroups.MSG.getMsg( "editability.readOnly" );
        }
    };

    /**
     * Create a new {@link UF_Editability} and add it to the pool of available {@link UF_Editability UF_Editabilities}.
     * 
     * <p>
     * Do note that the key of the new editability will need to match the {@link #toString()} of another editability if
     * this editability is send from the server to the core client.
     * </p>
     *
     * @param key The unique key of this {@link UF_Editability}
     */
    public UF_Editability( String key )
    {
        this.key = key;
        // Keys must be unique. A duplicate key throws an exception, but only after this.key has
        // already been assigned.
        if( ALL.stream().anyMatch( setting -> setting.key.equals( key ) ) )
        {
            throw new IllegalArgumentException( "Key already exists: " + key );
        }

        // After this line the instance can be found through valueOf and values, even if it belongs
        // to a subclass.
        ALL.add( this );
    }

    /**
     * Returns if the current user can edit a field with this Editability.
     *
     * @return True if the current user can edit this field.
     */
    public abstract boolean isEditable();

    /**
     * Returns the user facing name of this {@link UF_Editability}. The label can be an empty string if this
     * {@link UF_Editability} is not user facing.
     *
     * @return the user facing name of this {@link UF_Editability} respectively an empty string
     */
    public abstract String getLabel();

    /**
     * Returns a string representation of this {@link UF_Editability}
     */
    @Override
    public String toString()
    {
        return key;
    }

    /**
     * Returns the {@link UF_Editability} which has a matching key.
     *
     * @param key the key to match
     * @return the {@link UF_Editability} which has a key that matches the given string
     */
    public static UF_Editability valueOf( String key )
    {
        // Keys are compared exactly, including case. An unknown key throws an exception instead of
        // returning null.
        Optional<UF_Editability> found = ALL.stream()
                                            .filter( editability -> editability.key.equals( key ) )
                                            .findFirst();
        if( !found.isPresent() )
        {
            throw new IllegalArgumentException( "No such key: " + key );
        }
        return found.get();
    }

    /**
     * A list of all possible {@link UF_Editability UF_Editabilities}
     *
     * @return a list of all possible {@link UF_Editability UF_Editabilities}
     */
    public static List<UF_Editability> values()
    {
        // Returns a copy, so callers cannot change the pool.
        return new ArrayList<>( ALL );
    }
}
