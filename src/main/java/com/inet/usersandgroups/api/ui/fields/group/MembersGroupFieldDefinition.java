package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.MemberEntry;
import com.inet.usersandgroups.api.ui.fields.values.MembershipFieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Show a list of the members of the group, and of its parent group if the group type inherits the memberships
 * from the parent.
 */
public class MembersGroupFieldDefinition extends GroupFieldDefinition<List<MemberEntry>>
{

    private GroupType groupType;

    private boolean onlyShowMembers;

    /**
     * Create a new instance of the field.
     * 
     * @param group group wherein the field is located
     * @param groupType the type of the group
     * @param fieldKey the key of the field, the group is appended to it
     * @param priority the priority to sort the field in its panel
     */
    public MembersGroupFieldDefinition( String group, GroupType groupType, String fieldKey, int priority )
    {
        // The group is appended to the key, so each group type gets its own field key, for example
        // "members_admins".
        super( group, fieldKey + "_" + group, "fieldtype_members", priority );
        this.groupType = groupType;
    }

    /**
     * Create a new instance of the field.
     *
     * @param group group wherein the field is located
     * @param groupType the type of the group
     * @param fieldKey the key of the field, the group is appended to it
     * @param priority the priority to sort the field in its panel
     * @param onlyShowMembers true to only show members
     */
    public MembersGroupFieldDefinition( String group, GroupType groupType, String fieldKey, int priority, boolean onlyShowMembers )
    {
        super( group, fieldKey + "_" + group, "fieldtype_members", priority );
        this.groupType = groupType;
        this.onlyShowMembers = onlyShowMembers;
    }

    /**
     * set to true, to only show members, no parent, inherit members
     * 
     * @param onlyShowMembers true to only show members
     */
    public void setOnlyShowMembers( boolean onlyShowMembers )
    {
        this.onlyShowMembers = onlyShowMembers;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MembershipFieldValue getFieldValue( UserGroupInfo userGroupInfo )
    {
        ArrayList<MemberEntry> members = new ArrayList<>();
        ArrayList<MemberEntry> parentMembers = null;
        boolean allowsInheritMemberships = false;
        if( userGroupInfo != null )
        {
            members = buildMemberEntries( userGroupInfo );

            // Parent members are only looked up for groups that have a parent and whose type
            // inherits memberships from the parent.
            if( userGroupInfo.getParentID() != null )
            {
                for( GroupTypeDef groupType : ServerPluginManager.getInstance().get( GroupTypeDef.class ) )
                {
                    if( this.groupType.equals( groupType.getGroupType() ) )
                    {
                        allowsInheritMemberships = groupType.inheritsMembershipsFromParent();

                        if( allowsInheritMemberships )
                        {
                            // If the parent no longer exists, parentMembers stays null and only
                            // the group's own members are shown.
                            UserGroupInfo plainGroup = UserGroupManager.getRecoveryEnabledInstance().getGroup( userGroupInfo.getParentID() );
                            if( plainGroup != null )
                            {
                                parentMembers = buildMemberEntries( plainGroup );
                            }
                        }
                    }
                }
            }
        }

        MembershipFieldValue fieldValue = new MembershipFieldValue( members, "activeuseronly",
                                                                    Arrays.asList( new String[]{ this.groupType.getName() } ),
                                                                    allowsInheritMemberships, false, parentMembers );
        // The field is also shown when the group has no members but inheritance is allowed, since
        // parent members may still apply.
        fieldValue.setVisibleInPreview( !members.isEmpty() || allowsInheritMemberships );
        fieldValue.setOnlyShowMembers( onlyShowMembers );
        return fieldValue;
    }

    private ArrayList<MemberEntry> buildMemberEntries( UserGroupInfo groupInfo )
    {
        ArrayList<MemberEntry> members = new ArrayList<MemberEntry>();
        Set<GUID> usersIds = groupInfo.getMemberIDs();
        for( GUID uID : usersIds )
        {
            UserAccount userAccount = UserManager.getRecoveryEnabledInstance().getUserAccount( uID );
            // Member IDs without a resolvable account are skipped.
            if( userAccount == null )
            {
                continue;
            }
            Set<MembershipType> membershipTypes = groupInfo.getMembershipTypes( uID );
            if( membershipTypes != null && !membershipTypes.isEmpty() )
            {
                // A user with several membership types gets one entry per type. Users without
                // types get a single untyped entry.
                membershipTypes.stream().forEach( type -> members.add( MemberEntry.ofGroupMember( userAccount, groupType, type ) ) );
            }
            else
            {
                members.add( MemberEntry.ofGroupMember( userAccount, groupType ) );
            }
        }
        return members;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<MemberEntry> convertFromString( String editorValue )
    {
        return new Json().fromJson( editorValue, new JsonParameterizedType( ArrayList.class, MemberEntry.class ) );
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public void save( UserGroupInfo userGroupInfo, UserGroupUpdateData userGroupUpdateData, Object editorValue )
    {
        final List<MemberEntry> members = (List<MemberEntry>)editorValue;
        final Map<String, ArrayList<GUID>> addMembersByType = new HashMap<>();
        final Map<String, MembershipType> membershipTypes = new HashMap<>();
        // Collects the membership types of this field's group type from the first matching
        // definition.
        for( GroupTypeDef groupTypeDef : ServerPluginManager.getInstance().get( GroupTypeDef.class ) )
        {
            if( !groupType.equals( groupTypeDef.getGroupType() ) )
            {
                continue;
            }
            Set<MembershipType> types = groupTypeDef.getMembershipTypes();
            if( types != null )
            {
                for( MembershipType t : types )
                {
                    membershipTypes.put( t.getKey(), t );
                }
            }
            break;
        }
        for( String key : membershipTypes.keySet() )
        {
            addMembersByType.put( key, new ArrayList<>() );
        }
        // Group types without membership types keep all members in a single list under the empty
        // key.
        if( membershipTypes.isEmpty() )
        {
            addMembersByType.put( "", new ArrayList<>() );
        }

        // Each entry's membership type must be one of the keys prepared above, or "" when the type
        // defines none. Otherwise the lookup returns null.
        members.stream().forEach( entry -> addMembersByType.get( entry.getMembershipType() ).add( entry.getGuid() ) );
        for( Map.Entry<String, MembershipType> entry : membershipTypes.entrySet() )
        {
            // The diff is computed separately per membership type, so a user can be added under
            // one type and removed under another in the same save.
            updateMembership( userGroupInfo, userGroupUpdateData, addMembersByType.get( entry.getKey() ), entry.getValue() );
        }
        if( membershipTypes.isEmpty() )
        {
            updateMembership( userGroupInfo, userGroupUpdateData, addMembersByType.get( "" ), null );
        }
    }

    /**
     * Add the members in the group to the add or remove list of {@link UserGroupUpdateData} that only the
     * differences will be applied.
     *
     * @param userGroupInfo user/group entry to update
     * @param userGroupUpdateData data where to add the members to add/remove
     * @param addedMembers the new members of the group
     * @param membershipType the membership type
     */
    private void updateMembership( UserGroupInfo userGroupInfo,
                                   UserGroupUpdateData userGroupUpdateData,
                                   ArrayList<GUID> addedMembers,
                                   MembershipType membershipType )
    {
        Map<GUID, Set<MembershipType>> addMembers = userGroupUpdateData.getMembersToAdd();
        Map<GUID, Set<MembershipType>> removeMembers = userGroupUpdateData.getMembersToRemove();

        // For a new group (null info) there are no previous members, so every listed member is
        // added.
        Set<GUID> prevMembers = Collections.emptySet();
        if( userGroupInfo != null )
        {
            prevMembers = membershipType != null ? userGroupInfo.getMemberIDs( membershipType ) : userGroupInfo.getMemberIDs();
        }
        if( addedMembers != null )
        {
            for( GUID userId : addedMembers )
            {
                // Users who are already members are not added again. Only differences go into the
                // update data.
                if( prevMembers.contains( userId ) )
                {
                    continue;
                }

                Set<MembershipType> perUserSet = addMembers.get( userId );
                if( perUserSet == null )
                {
                    perUserSet = new HashSet<>();
                    addMembers.put( userId, perUserSet );
                }
                // With no membership type the user is still entered, with an empty type set.
                if( membershipType != null )
                {
                    perUserSet.add( membershipType );
                }
            }
        }

        // Previous members missing from the new list are scheduled for removal. A null list
        // removes all previous members.
        for( GUID userID : prevMembers )
        {
            if( addedMembers != null && addedMembers.contains( userID ) )
            {
                continue;
            }
            Set<MembershipType> perUserSet = removeMembers.get( userID );
            if( perUserSet == null )
            {
                perUserSet = new HashSet<>();
                removeMembers.put( userID, perUserSet );
            }
            if( membershipType != null )
            {
                perUserSet.add( membershipType );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel()
    {
        return null;
    }

}
