package com.inet.usersandgroups.user.persistence;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.user.search.SearchTagLoginSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Model class to handle all general information that can be saved within a present provider to identify a single user
 * account.
 *
 */
@JsonData
public class UserPersistenceUnit
{

    private static final String PROPERTY_TYPE = "accountType";

    private static final String PROPERTY_LASTMODIFIED = "lastModified";

    private static final String PROPERTY_LASTACCESS = "lastAccess";

    private static final String PROPERTY_ACTIVE = "active";

    private static final String PROPERTY_LOGINSETTINGS = "loginSettings";

    private static final String PROPERTY_PERMISSIONS = "permissions";

    /**
     * A set of properties to persist the following information: <br>
     * <ul>
     * <li>The account type</li>
     * <li>The last modification time</li>
     * <li>The time of the last access to the account</li>
     * <li>The flag that indicates whether the account is active or inactive</li>
     * <li>The login settings as JSON</li>
     * <li>The permissions as JSON</li>
     * </ul>
     */
    private HashMap<String, String> properties;

    /**
     * Field to store all information that an user can enter himself within the profile of the user account.
     */
    private HashMap<String, String> fields;

    /**
     * Constructor for JSON
     */
    private UserPersistenceUnit()
    {
        // JSON
    }

    /**
     * Accessor that fills all information to the internal construct of a persistence unit.
     *
     * @param accountType The account typ of a user account
     * @param lastModified time for the last modification
     * @param lastAccess time of he last access
     * @param active true if account is active
     * @param fields All saved fields of a user account
     * @param validLoginSettings All valid combinations of the information loginSource and loginID that ca be assigned
     *            to this account.
     * @param permissions All saved permissions that are directly related to the user account.
     */
    public UserPersistenceUnit( UserAccountType accountType,
                                long lastModified,
                                long lastAccess,
                                boolean active,
                                HashMap<String, String> fields,
                                List<LoginSettings> validLoginSettings,
                                Set<String> permissions )
    {
        properties = new HashMap<>();
        properties.put( PROPERTY_TYPE, accountType.name() );
        properties.put( PROPERTY_LASTMODIFIED, String.valueOf( lastModified ) );
        properties.put( PROPERTY_LASTACCESS, String.valueOf( lastAccess ) );
        properties.put( PROPERTY_ACTIVE, String.valueOf( active ) );
        // Login settings and permissions are stored as JSON strings inside properties and are
        // parsed again by their getters.
        properties.put( PROPERTY_LOGINSETTINGS, new Json().toJson( validLoginSettings ) );
        properties.put( PROPERTY_PERMISSIONS, new Json().toJson( permissions ) );
        this.fields = fields;
    }

    /**
     * Creates an empty instance as replacement for corrupted data.
     *
     * @return new default instance
     */
    public static UserPersistenceUnit createReplacementForCorruptedData()
    {
        // Every property and the fields are left null, so each getter falls back to its default:
        // the Standard type, the current time, 0, inactive, empty fields and empty lists.
        return new UserPersistenceUnit();
    }

    /**
     * Getter for the {@link UserAccountType} of a user account.
     *
     * @return the type of a user account
     */
    public UserAccountType getAccountType()
    {
        try
        {
            // A missing or unknown type falls back to Standard instead of failing.
            return UserAccountType.valueOf( getProperty( PROPERTY_TYPE ) );
        }
        catch( NullPointerException | IllegalArgumentException e )
        {
            return UserAccountType.Standard;
        }
    }

    /**
     * Getter for the time of the last modification
     *
     * @return The last modification time
     */
    public long getLastModified()
    {
        try
        {
            return Long.parseLong( getProperty( PROPERTY_LASTMODIFIED ) );
        }
        catch( NumberFormatException e )
        {
            // Missing or corrupt data returns the current time, so each call may return a
            // different value.
            return System.currentTimeMillis();
        }
    }

    /**
     * Getter for the time of the last access
     *
     * @return The last access time
     */
    public long getLastAccess()
    {
        try
        {
            // Long.parseLong(null) throws NumberFormatException, so a missing value also returns
            // 0.
            return Long.parseLong( getProperty( PROPERTY_LASTACCESS ) );
        }
        catch( NumberFormatException e )
        {
            return 0;
        }
    }

    /**
     * Flag that displays the state of the users activity.
     *
     * @return true if the user is active
     */
    public boolean isActive()
    {
        // A missing or unparsable value reads as inactive, because parseBoolean returns false for
        // null and for anything but "true".
        return Boolean.parseBoolean( getProperty( PROPERTY_ACTIVE ) );
    }

    /**
     * A map that contains the key value pairs for all user relevant fields.
     *
     * @return All saved fields of a user account
     */
    public HashMap<String, String> getFields()
    {
        // If fields is null, a new empty map is returned and changes to it are not stored;
        // otherwise the caller receives the live internal map.
        return fields == null ? new HashMap<>() : fields;
    }

    /**
     * List that contains the saved combinations of a loginSource and a loginID.
     *
     * @return All valid combinations of the information loginSource and loginID that ca be assigned to this account.
     */
    @SuppressWarnings( "unchecked" )
    public List<LoginSettings> getLoginSettings()
    {
        try
        {
            String json = getProperty( PROPERTY_LOGINSETTINGS );
            // Only JsonException is caught; the result for a missing (null) property depends on
            // the Json library.
            return (List<LoginSettings>)new Json().fromJson( json,
                                                             new JsonParameterizedType( List.class,
                                                                                        LoginSettings.class ) );
        }
        catch( JsonException e )
        {
            return new ArrayList<>();
        }
    }
    
    /**
     * Set that contains the saved permission strings for the related user account.
     * @return set with the permission strings
     */
    @SuppressWarnings( "unchecked" )
    public Set<String> getPermissions()
    {
        try
        {
            String json = getProperty( PROPERTY_PERMISSIONS );
            return (Set<String>)new Json().fromJson( json,
                                                             new JsonParameterizedType( Set.class,
                                                                                        String.class ) );
        }
        catch( JsonException e )
        {
            return new HashSet<>();
        }

    }

    /**
     * Helper method for reading out property entries.
     *
     * @param pPropertyName Name of the property
     * @return String value of the property or null
     */
    private String getProperty( String pPropertyName )
    {
        return properties == null ? null : properties.get( pPropertyName );
    }

    /**
     * Computes the updated login settings. It removes all login settings that must be removed
     * and adds all login settings that must be added. Furthermore, if a login settings to add contains a login ID /
     * login source combination that already exists in the old list, this old setting is replaced.
     *
     * @param oldLoginSettings the login settings present in the union
     * @param loginSettingsToAdd list of {@link LoginSettings} to add
     * @param loginSettingsToRemove list of {@link LoginSettings} to remove
     * @return the new list of login settings
     */
    public static List<LoginSettings> updateLoginSettings( @Nonnull List<LoginSettings> oldLoginSettings,
                                                           @Nonnull List<LoginSettings> loginSettingsToAdd,
                                                           @Nonnull List<LoginSettings> loginSettingsToRemove )
    {
        List<LoginSettings> newLoginSettings = new ArrayList<>( oldLoginSettings );
        // Removal happens first and uses equals on LoginSettings; the additions below compare by
        // login source and login ID token instead.
        newLoginSettings.removeAll( loginSettingsToRemove );
        for( LoginSettings newLoginSetting : loginSettingsToAdd )
        {
            boolean add = true;
            String loginSettingsValueOfNew = SearchTagLoginSettings.settingsAsToken( newLoginSetting.getLoginSource(),
                                                                                     newLoginSetting.getLoginID() );
            for( int i = 0; i < newLoginSettings.size(); i++ )
            {
                String loginSettingsValueOfPersisted =
                    SearchTagLoginSettings.settingsAsToken( newLoginSettings.get( i ).getLoginSource(),
                                                            newLoginSettings.get( i ).getLoginID() );

                // A matching source and ID pair replaces the existing entry in place, keeping its
                // position, so that combination is never listed twice.
                if( loginSettingsValueOfNew.equals( loginSettingsValueOfPersisted ) )
                {
                    newLoginSettings.set( i, newLoginSetting );
                    add = false;
                    break;
                }
            }
            if( add )
            {
                // Entries that are added are checked against the growing list, so a later
                // duplicate in loginSettingsToAdd replaces the earlier one.
                newLoginSettings.add( newLoginSetting );
            }
        }

        return newLoginSettings;
    }


}
