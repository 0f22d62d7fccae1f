package com.inet.usersandgroups.api.groups.persistence;

import com.inet.annotations.JsonData;
import com.inet.error.PersistenceException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.usersandgroups.api.FileSystemPersistenceHelper;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupMembership;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Represents the data that is stored for a group in the file system persistence. This is mostly interesting for the
 * conversion of the persistence unit into a JSON file.
 * 
 */
@JsonData
public class UserGroupPersistenceUnit
{

    /**
     * property for the ID of the parent group
     */
    public static final String PROPERTY_PARENTID = "parentID";

    /**
     * property for the name of the group
     */
    public static final String PROPERTY_GROUPNAME = "groupName";

    /**
     * property for the type of the group
     */
    public static final String PROPERTY_GROUPTYPE = "groupType";

    /**
     * last modified property name
     */
    public static final String PROPERTY_LASTMODIFIED = "lastModified";

    /**
     * active property name
     */
    public static final String PROPERTY_ACTIVE = "active";

    /**
     * property for the users that are members of this group
     */
    public static final String PROPERTY_MEMBERS = "members";

    /**
     * property for all permissions that this group has
     */
    public static final String PROPERTY_PERMISSIONS = "permissions";

    /**
     * Metadata is kept as strings, with members and permissions stored as nested JSON text, so
     * they are decoded on every getter call.
     */
    private HashMap<String, String> properties;

    private HashMap<String, String> fields;

    /**
     * Used by the JSON reader and by createReplacementForCorruptedData; leaves properties and
     * fields null, which the getters handle.
     */
    private UserGroupPersistenceUnit()
    {

    }

    /**
     * create a persistence unit out of the given data
     * 
     * @param parentID the ID of the parent of this group. May be null if the group has no parent.
     * @param groupName the name of the group
     * @param groupType the key of the group type
     * @param lastModified last modified time stamp
     * @param isActive the active state of the group
     * @param membershipData the membership information containing also the MembershipTypes to be stored
     * @param groupData the data of the group
     * @param permissions the permissions of the group
     * @return byte array containing the JSONized persistence unit
     */
    public static byte[] toJsonizedPersistenceUnit( @Nullable GUID parentID, String groupName, String groupType,
                                                    long lastModified, boolean isActive,
                                                    UserGroupMembership membershipData,
                                                    MutableUserGroupData groupData, Set<String> permissions )
    {
        try
        {
            Set<UserGroupField<Object>> includedFields = groupData.getIncludedFields();
            HashMap<String, String> fields = new HashMap<>( includedFields.size() );
            for( UserGroupField<?> field : includedFields )
            {
                Object value = groupData.get( field );
                String jsonizedValue = new Json().toJson( value );
                fields.put( field.getKey(), jsonizedValue );
            }

            // Membership types are stored by key, e.g. a member with two types becomes one GUID
            // mapped to a set of two key strings.
            HashMap<GUID, Set<String>> members = convertToMembersMap( membershipData );

            UserGroupPersistenceUnit persistenceUnit =
                new UserGroupPersistenceUnit( parentID, groupName, groupType, lastModified, isActive, members, fields,
                                              permissions );
            return FileSystemPersistenceHelper.toEncodedJsonized( persistenceUnit );
        }
        catch( Exception e )
        {
            throw new PersistenceException( e );
        }
    }

    private static HashMap<GUID, Set<String>> convertToMembersMap( UserGroupMembership membershipData )
    {
        HashMap<GUID, Set<String>> members = new HashMap<>();
        for( GUID member : membershipData.getMemberIDs() )
        {
            members.put( member,
                         membershipData.getMembershipTypes( member ).stream().map( m -> m.getKey() ).collect( Collectors.toSet() ) );
        }
        return members;
    }

    /**
     * create a new persistence unit
     * 
     * @param parentID the id of the parent group
     * @param groupName the name of the group
     * @param groupType the type of the group
     * @param lastModified time of last change
     * @param active true of unit is active
     * @param members mapping from node id to membership
     * @param fields mapping to fields containing the relevant data
     * @param permissions map containing the user group permissions as keys that the group has
     */
    public UserGroupPersistenceUnit( @Nullable GUID parentID, String groupName, String groupType, long lastModified,
                                     boolean active, HashMap<GUID, Set<String>> members, HashMap<String, String> fields,
                                     Set<String> permissions )
    {
        properties = new HashMap<>();
        if( parentID != null )
        {
            // A missing parent is stored as no entry at all; getParentID turns the absent key back
            // into null.
            properties.put( PROPERTY_PARENTID, parentID.toString() );
        }
        properties.put( PROPERTY_GROUPNAME, groupName );
        properties.put( PROPERTY_GROUPTYPE, groupType );
        properties.put( PROPERTY_LASTMODIFIED, String.valueOf( lastModified ) );
        properties.put( PROPERTY_ACTIVE, String.valueOf( active ) );
        properties.put( PROPERTY_MEMBERS, new Json().toJson( members ) );
        properties.put( PROPERTY_PERMISSIONS, new Json().toJson( permissions ) );

        this.fields = fields;
    }

    /**
     * create a persistence unit that will be the replacement for the corrupted unit
     * 
     * @return the new persistence unit
     */
    public static UserGroupPersistenceUnit createReplacementForCorruptedData()
    {
        UserGroupPersistenceUnit ret = new UserGroupPersistenceUnit();
        ret.properties = new HashMap<>();
        // Only the active flag is set, so this unit has no name or type and readUnit rejects it if
        // it is ever written and read again.
        ret.properties.put( PROPERTY_ACTIVE, String.valueOf( false ) );
        return ret;
    }

    /**
     * returns the ID of the parent group. May return null if the group has no parent.
     * 
     * @return the ID of the parent group
     */
    public GUID getParentID()
    {
        String parentID = getProperty( PROPERTY_PARENTID );
        try
        {
            // Any failure, including a null or malformed string, becomes "no parent", so a corrupt
            // parent id cannot be told apart from a root group.
            return new GUID( parentID );
        }
        catch( Throwable e )
        {
            // if the property is not in storage then no parentID exists
            return null;
        }
    }

    /**
     * returns the name of the group
     * 
     * @return the name of the group
     */
    public String getGroupName()
    {
        return getProperty( PROPERTY_GROUPNAME );
    }

    /**
     * returns the type of this group
     * 
     * @return the key of the group type
     */
    public String getGroupType()
    {
        return getProperty( PROPERTY_GROUPTYPE );
    }

    /**
     * Returns the last modified time stamp or the current time stamp if the property is not in storage.
     * 
     * @return the last modified time stamp or the current time stamp if the property is not in storage.
     */
    public long getLastModified()
    {
        try
        {
            return Long.parseLong( getProperty( PROPERTY_LASTMODIFIED ) );
        }
        catch( NumberFormatException e )
        {
            // A missing or non-numeric timestamp yields the current time, so repeated reads of
            // such a unit return different values.
            return System.currentTimeMillis();
        }
    }

    /**
     * returns whether the group is active. If the property is not in storage it will returns true.
     * 
     * @return whether the group is active
     */
    public boolean isActive()
    {
        String activeKey = getProperty( PROPERTY_ACTIVE );
        if( activeKey == null )
        {
            // Units written before the flag existed count as active; only an explicit value other
            // than "true" deactivates.
            return true;
        }
        else
        {
            return Boolean.parseBoolean( activeKey );
        }
    }

    /**
     * returns the members of this group
     * 
     * @return the members
     */
    public HashMap<GUID, Set<String>> getMembers()
    {
        try
        {
            String propertyStringValue = getProperty( PROPERTY_MEMBERS );
            // Uses a parameterized type so keys become GUIDs and values sets of strings instead of
            // generic JSON maps.
            return (HashMap<GUID, Set<String>>)new Json().fromJson( propertyStringValue, new JsonParameterizedType(Map.class, GUID.class, new JsonParameterizedType(Set.class, String.class)) );
        }
        catch( JsonException e )
        {
            // if the property is not in storage then no members exists
            return new HashMap<GUID, Set<String>>();
        }
    }

    /**
     * returns the fields. Should never return null.
     * 
     * @return the fields.
     */
    public HashMap<String, String> getFields()
    {
        // A fresh empty map is returned when none is stored, so writing into it does not change
        // this unit.
        return fields == null ? new HashMap<>() : fields;
    }

    /**
     * returns all the permissions
     * 
     * @return the permissions
     */
    public Set<String> getPermissions()
    {
        try
        {
            String propertyStringValue = getProperty( PROPERTY_PERMISSIONS );
            return (Set<String>)new Json().fromJson( propertyStringValue, new JsonParameterizedType(Set.class, String.class) );
        }
        catch( JsonException e )
        {
            // if the property is not in storage then we return an empty set
            return new HashSet<>();
        }
    }

    private String getProperty( String key )
    {
        return properties == null ? null : properties.get( key );
    }

}
