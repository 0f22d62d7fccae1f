/*
 * Supplies the user-edit field that lists a user's group memberships for a chosen set of group
 * types, and turns the edited list back into add and remove requests. The group types are loaded
 * lazily by loadGroupTypes: either only the configured type or, when no type is given, every
 * registered group type that no other membership field with a specific filter has already taken.
 * getFieldValue reports groups from the direct membership query as editable entries, and groups
 * returned only by the wider query as effective members, each with its parent chain and child
 * tree. save sorts the submitted entries into buckets by group type and membership type key, then
 * calls updateMembership once per membership type to fill the update data's add and remove maps.
 * The inner filter, registered by the four-argument constructor, trims group search results to
 * active, editable groups of the loaded types.
 */
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.MemberChild;
import com.inet.usersandgroups.api.ui.fields.values.MemberEntry;
import com.inet.usersandgroups.api.ui.fields.values.MemberParent;
import com.inet.usersandgroups.api.ui.fields.values.MembershipFieldValue;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * The definition of the field that contains the group membership of the edited user.
 */
public class MembershipsUserFieldDefinition extends UserFieldDefinition<List<MemberEntry>> implements CoreUserFieldDefinition
{
    /**
     * Filter key of the catch-all field and also the extension name of MembershipFilter, which
     * links the two; loadGroupTypes ignores fields with this filter when collecting the types
     * already taken.
     */
    private static final String ALL_OTHER_GROUPS = "allOtherGroups";

    /**
     * Null means not loaded yet; every reader checks for null and calls loadGroupTypes first.
     */
    private ArrayList<GroupType> groupTypes;

    /**
     * When null, the field takes every registered group type that is not taken by another
     * membership field.
     */
    private GroupType groupType;

    /**
     * When it equals ALL_OTHER_GROUPS, getFieldValue also lists the all-users group.
     */
    private String filter;

    /**
     * The GroupTypeDefs left after filtering in loadGroupTypes, in the same order as groupTypes;
     * save builds its buckets from them and MembershipFilter reads their restrictions. Only
     * loadGroupTypes sets it.
     */
    private List<GroupTypeDef> effectiveGroupTypeDef;

    /**
     * {@link UserFieldDefinition} for all groups the user is not member of currently.
     * 
     * @param groupKey {@link GroupDefinition#getKey()}
     * @param fieldKey {@link FieldDefinition#getFieldKey()}
     * @param prio to apply, see definition of {@link CoreUserFieldDefinition}
     * @param spm {@link ServerPluginManager} to register our {@link UserOrGroupFilter}
     */
    public MembershipsUserFieldDefinition( String groupKey, String fieldKey, int prio, ServerPluginManager spm )
    {
        // groupType is passed as null, so loading later picks up the group types left over by
        // other membership fields.
        this( groupKey, fieldKey, null, ALL_OTHER_GROUPS, prio );
        // load groups only when actually requested
        groupTypes = null;

        // The filter's extension name equals this field's filter string, so group searches for
        // this field use it.
        spm.register( UserOrGroupFilter.class, new MembershipFilter() );
    }

    /**
     * {@link UserFieldDefinition} to the memberships of the edited user.
     *
     * @param groupKey {@link GroupDefinition#getKey()}
     * @param fieldKey {@link FieldDefinition#getFieldKey()}
     * @param groupType the type to filter for or null for all registered {@link DisplayedGroupDefinition}
     * @param filter The filter to find matching groups installed in {@link UserDefinitionField#getFilters()}
     * @param prio to apply, see definition of {@link CoreUserFieldDefinition}
     */
    public MembershipsUserFieldDefinition( String groupKey,
                                           String fieldKey,
                                           GroupType groupType,
                                           String filter,
                                           int prio )
    {
        // The field key gets the group key as a suffix; for example fieldKey "members" with
        // groupKey "general" gives "members_general".
        super( groupKey, fieldKey + "_" + groupKey, "fieldtype_members", prio );

        this.groupType = groupType;
        this.filter = filter;
    }

    /**
     * Collect {@link GroupType} based on {@link #groupType} or by all other already provided
     * {@link DisplayedGroupDefinition}s.
     */
    private synchronized void loadGroupTypes()
    {
        // Set to a non-null list before filling, so the null checks in other methods no longer
        // trigger a reload from here on.
        groupTypes = new ArrayList<>();

        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();

        // Of all field definitions, only membership fields with a specific filter remain; removing
        // the catch-all ones means their own derived types never exclude anything here.
        List<FieldDefinition> existingFieldDefinitions =
            DynamicExtensionManager.getInstance().get( FieldDefinition.class );
        existingFieldDefinitions.removeIf( t -> !( t instanceof MembershipsUserFieldDefinition ) );
        existingFieldDefinitions.removeIf( t -> ALL_OTHER_GROUPS.equals( ( (MembershipsUserFieldDefinition)t ) //
                                                                                                              .getFilter() ) );

        // Copied so that the removeIf calls below act on a local list.
        List<GroupTypeDef> groupTypeDefList = new ArrayList<>( serverPluginManager.get( GroupTypeDef.class ) );

        if( groupType != null )
        {
            // Only definitions whose type equals the configured type remain; if two definitions
            // share that type, both stay.
            groupTypeDefList.removeIf( gt -> !groupType.equals( gt.getGroupType() ) );
        }
        else
        {
            for( FieldDefinition existingFieldDefinition : existingFieldDefinitions )
            {
                // Each other field's getGroupTypes may run its own loadGroupTypes first. Every
                // type it reports is dropped here; for example, with registered types A, B and C
                // and another field holding A, this field keeps B and C.
                groupTypeDefList.removeIf( gt -> ( (MembershipsUserFieldDefinition)existingFieldDefinition )
                                                                                                            .getGroupTypes() //
                                                                                                            .contains( gt.getGroupType() ) );
            }
        }

        // The same filtered list is kept by reference, so effectiveGroupTypeDef and groupTypes
        // always describe the same definitions.
        effectiveGroupTypeDef = groupTypeDefList;

        for( GroupTypeDef gtd : groupTypeDefList )
        {
            groupTypes.add( gtd.getGroupType() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MembershipFieldValue getFieldValue( UserAccount account )
    {
        // Loads the group types on first use.
        if( groupTypes == null )
        {
            loadGroupTypes();
        }

        // Built from all registered definitions, not only the effective ones, because the
        // all-users group's type may lie outside the loaded types. If two definitions share a
        // type, the later one wins.
        Map<GroupType, GroupTypeDef> groupTypeDefMap = new HashMap<>();
        for( GroupTypeDef groupTypeDef : ServerPluginManager.getInstance().get( GroupTypeDef.class ) )
        {
            groupTypeDefMap.put( groupTypeDef.getGroupType(), groupTypeDef );
        }

        // members holds the groups found by the direct query; effectiveMembers holds the groups
        // that only the wider query returns.
        ArrayList<MemberEntry> members = new ArrayList<>();
        ArrayList<MemberEntry> effectiveMembers = new ArrayList<>();
        UserGroupManager manager = UserGroupManager.getRecoveryEnabledInstance();

        // Sets the preventEditing flag from the restriction on the group type's definition, looked
        // up in the map above.
        BiConsumer<MemberEntry, GroupType> preventEditingBiConsumer =
            ( userGroupInfo, groupType ) -> userGroupInfo.setPreventEditing( groupTypeDefMap.get( groupType )
                                                                                            .isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventMembershipEditing ) );

        // The catch-all field lists the all-users group first, even when there is no account.
        if( ALL_OTHER_GROUPS.equals( filter ) )
        {
            UserGroupInfo allUsersInfo = manager.getGroup( UsersAndGroups.GROUP_ALLUSERS );
            MemberEntry member = MemberEntry.ofUserGroup( allUsersInfo );
            preventEditingBiConsumer.accept( member, allUsersInfo.getType() );
            members.add( member );
        }
        // For a null account only the all-users entry, if any, is returned.
        if( account != null )
        {
            // The child map is built once per call and shared by every buildChildren call below.
            HashMap<GUID, List<GUID>> children = buildChildMap( manager );
            Set<UserGroupInfo> groupsD = manager.getGroupsForUser( account.getID(), false, false );
            for( UserGroupInfo g : groupsD )
            {
                // Groups of types outside this field are shown by another membership field.
                if( !groupTypes.contains( g.getType() ) )
                {
                    continue;
                }
                // All-users is skipped here because the catch-all field adds it on its own above.
                if( UsersAndGroups.GROUPTYPE_ALLUSERS.equals( g.getType() ) )
                {
                    continue;
                }

                ArrayList<MemberParent> parents = buildParents( manager, g );
                ArrayList<MemberChild> descendants = buildChildren( children, g );

                // Every entry for this group shares the same parents and children lists.
                Consumer<MembershipType> addEntry = t -> {
                    MemberEntry member = MemberEntry.ofUserGroup( g, t );
                    preventEditingBiConsumer.accept( member, g.getType() );
                    member.setParents( parents );
                    member.setChildren( descendants );
                    members.add( member );
                };

                Set<MembershipType> membershipTypes = g.getMembershipTypes( account.getID() );
                // A group without membership types for the user gives a single entry with a null
                // type; types {A, B} give two entries.
                if( membershipTypes == null || membershipTypes.isEmpty() )
                {
                    addEntry.accept( null );
                }
                else
                {
                    membershipTypes.stream().forEach( r -> addEntry.accept( r ) );
                }

            }

            // The second query differs only in its last flag; every group it returns beyond
            // groupsD goes into notMember.
            Set<UserGroupInfo> allGroups = manager.getGroupsForUser( account.getID(), false, true );
            Set<UserGroupInfo> notMember = new HashSet<>();
            for( UserGroupInfo g : allGroups )
            {
                if( !groupsD.contains( g ) )
                {
                    notMember.add( g );
                }
            }

            for( UserGroupInfo g : notMember )
            {
                if( !groupTypes.contains( g.getType() ) )
                {
                    continue;
                }
                if( UsersAndGroups.GROUPTYPE_ALLUSERS.equals( g.getType() ) )
                {
                    continue;
                }

                ArrayList<MemberParent> parents = buildParents( manager, g );
                ArrayList<MemberChild> descendants = buildChildren( children, g );

                Consumer<MembershipType> addEntry = membershipType -> {
                    MemberEntry member = MemberEntry.ofUserGroup( g, membershipType );
                    preventEditingBiConsumer.accept( member, g.getType() );
                    member.setParents( parents );
                    member.setChildren( descendants );
                    effectiveMembers.add( member );
                };

                // For each group in the parent chain, the user's membership types in that parent
                // decide the entries; two parents with no types for the user give two entries with
                // a null type for this group.
                for( MemberParent par : parents )
                {
                    Set<MembershipType> membershipTypes = manager.getGroup( par.getGUID() ).getMembershipTypes( account.getID() );

                    if( membershipTypes == null || membershipTypes.isEmpty() )
                    {
                        addEntry.accept( null );
                    }
                    else
                    {
                        membershipTypes.stream().forEach( membershipType -> addEntry.accept( membershipType ) );
                    }
                }
            }
        }
        // The names of the loaded types are sent as the group types from which groups may be
        // added.
        List<String> availabelGroups = groupTypes.stream().map( g -> g.getName() ).collect( Collectors.toList() );
        // Do not allow adding of stuff that is already explicitly stored in another MembershipField
        // Show the parent groups as non editable but still visible
        MembershipFieldValue membershipFieldValue =
            new MembershipFieldValue( members, filter, availabelGroups, false, true, effectiveMembers );
        // Effective-only entries do not count, so the field shows in preview only when it has at
        // least one entry in members.
        membershipFieldValue.setVisibleInPreview( !members.isEmpty() );
        return membershipFieldValue;
    }

    /**
     * Build the chain of groups that are parent of the given group.
     * 
     * @param manager {@link UserGroupManager} to use
     * @param info {@link UserGroupInfo} to build chain for
     * @return the chain of parents
     */
    private ArrayList<MemberParent> buildParents( UserGroupManager manager, UserGroupInfo info )
    {
        // Walks upward through parent IDs and stops at the first ID the manager does not know.
        // Because each parent is inserted at the front, the list runs root first: for group C with
        // parent B, whose parent is A, the result is [A, B].
        ArrayList<MemberParent> parents = new ArrayList<>();
        GUID parentID = info.getParentID();
        while( parentID != null )
        {
            UserGroupInfo parent = manager.getGroup( parentID );
            if( parent == null )
            {
                break;
            }
            parents.add( 0, new MemberParent( parentID, parent.getDisplayName() ) );
            parentID = parent.getParentID();
        }
        return parents;
    }

    /**
     * Build a map to access all child groups (first level groups) of a group.
     * 
     * @param manager {@link UserGroupManager} to use
     * @return the map with all groups as key and child groups as value
     */
    private HashMap<GUID, List<GUID>> buildChildMap( UserGroupManager manager )
    {
        // Maps each parent ID to the IDs of its direct children; groups without children get no
        // key.
        HashMap<GUID, List<GUID>> children = new HashMap<>();
        for( UserGroupInfo i : manager.getAllGroups() )
        {
            GUID parentID = i.getParentID();
            if( parentID != null )
            {
                List<GUID> list = children.get( parentID );
                if( list == null )
                {
                    list = new ArrayList<>();
                    children.put( parentID, list );
                }
                list.add( i.getID() );
            }
        }
        return children;
    }

    /**
     * Build the chain of groups that are descendant of the given group.
     * 
     * @param children the map of child groups
     * @param info {@link UserGroupInfo} to build chain for
     * @return the chain of descendants
     */
    private ArrayList<MemberChild> buildChildren( HashMap<GUID, List<GUID>> children, UserGroupInfo info )
    {
        // Returns an empty list for a null group or for a group with no entry in the map.
        ArrayList<MemberChild> list = new ArrayList<>();
        if( info != null )
        {
            if( children == null )
            {
                // With no map given, a fresh one is built from all groups.
                children = buildChildMap( UserGroupManager.getRecoveryEnabledInstance() );
            }
            List<GUID> ids = children.get( info.getID() );
            if( ids != null )
            {
                addChildren( children, list, ids );
            }
        }
        return list;
    }

    /**
     * Add all child groups.
     * 
     * @param children the map of all child groups
     * @param list the list to add the children to
     * @param ids the list of child IDs
     */
    private void addChildren( HashMap<GUID, List<GUID>> children, ArrayList<MemberChild> list, List<GUID> ids )
    {
        // Recurses through buildChildren, so the result is the whole subtree.
        UserGroupManager manager = UserGroupManager.getRecoveryEnabledInstance();
        for( GUID id : ids )
        {
            UserGroupInfo info = manager.getGroup( id );
            // Only groups with no member IDs are listed, and a group that has members is left out
            // together with its subtree; for children X without members and Y with members, only X
            // appears, with its own children.
            if( info != null && info.getMemberIDs().isEmpty() )
            {
                MemberChild parent = new MemberChild( id, info.getDisplayName() );
                list.add( parent );
                parent.setChildren( buildChildren( children, info ) );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<MemberEntry> convertFromString( String value )
    {
        // Parses a JSON array into a list of MemberEntry objects; this list type is what save
        // casts its value to.
        Json json = new Json();
        return json.fromJson( value, new JsonParameterizedType( ArrayList.class, MemberEntry.class ) );
    }

    /**
     * Test if that user has the membership in the requested group and membership type.
     * 
     * @param userID user ID
     * @param info list of groups from the user groups manager with its membership type
     * @param membershipType for a given group
     * @param groupID requested group ID to test
     * @return true if the user is a member with the requested group and membership type
     */
    private boolean hasMembership( GUID userID,
                                   Set<UserGroupInfo> info,
                                   MembershipType membershipType,
                                   GUID groupID )
    {
        // Membership in the all-users group is always reported as present.
        if( UsersAndGroups.GROUPID_ALLUSERS.equals( groupID ) )
        {
            return true;
        }
        for( UserGroupInfo i : info )
        {
            if( i.getID().equals( groupID ) )
            {
                Set<MembershipType> types = i.getMembershipTypes( userID );

                if( types != null )
                {
                    // An empty type set matches only a null membershipType, and a null set never
                    // matches; for example types {A} with A gives true, and an empty set with A
                    // gives false.
                    if( types.isEmpty() && membershipType == null )
                    {
                        return true;
                    }
                    else if( types.contains( membershipType ) )
                    {
                        return true;
                    }
                }

                // Stops at the first group with the requested ID, whether or not it matched.
                break;
            }
        }
        return false;
    }

    /**
     * Update a group memberships. All groups with the given group type name is checked.
     * 
     * @param user that is modified
     * @param groupTypeName the name of the group type
     * @param data data of the update
     * @param memberships the membership list from the UI
     * @param parents parent groups of children that cannot be modified
     * @param membershipType to use
     */
    private void updateMembership( UserAccount user,
                                   String groupTypeName,
                                   UserUpdateData data,
                                   ArrayList<GUID> memberships,
                                   List<GUID> parents,
                                   MembershipType membershipType )
    {
        // Both maps belong to the update data and are changed in place, so the results of the
        // calls that save makes for each membership type add up.
        Map<GUID, Set<MembershipType>> add = data.getGroupsToAddUserTo();
        Map<GUID, Set<MembershipType>> remove = data.getGroupsToRemoveUserFrom();
        // For a new user nothing is compared, so every submitted group becomes an addition and
        // nothing is removed.
        Set<UserGroupInfo> info = Collections.emptySet();
        if( user != null )
        {
            info = UserGroupManager.getRecoveryEnabledInstance().getGroupsForUser( user.getID() );
            // Only groups of this type are compared, so groups handled by other types are not
            // queued for removal.
            info.removeIf( t -> !groupTypeName.equals( t.getType().getName() ) );
        }
        if( memberships != null )
        {
            for( GUID m : memberships )
            {
                // A group is added when the user lacks this membership type in it, unless the
                // group is in the edit-prevented list.
                if( ( user == null || !hasMembership( user.getID(), info, membershipType, m ) )
                    && !parents.contains( m ) )
                {
                    Set<MembershipType> list = add.get( m );
                    if( list == null )
                    {
                        list = new HashSet<>();
                        add.put( m, list );
                    }
                    // With a null type the group still gets an empty set in the map, which stands
                    // for a plain membership.
                    if( membershipType != null )
                    {
                        list.add( membershipType );
                    }
                }
            }
        }
        for( UserGroupInfo i : info )
        {
            // A current group stays when it was submitted or is edit-prevented. When memberships
            // is null nothing is skipped, so every current group of the type is queued for
            // removal.
            if( memberships != null && ( memberships.contains( i.getID() ) || parents.contains( i.getID() ) ) )
            {
                continue;
            }
            Set<MembershipType> list = remove.get( i.getID() );
            if( list == null )
            {
                list = new HashSet<>();
                remove.put( i.getID(), list );
            }
            if( membershipType != null )
            {
                list.add( membershipType );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save( UserAccount user, UserUpdateData data, Object orignalValue )
    {
        // Loads the group types on first use, since effectiveGroupTypeDef is read below.
        if( groupTypes == null )
        {
            loadGroupTypes();
        }
        // Expects the list of MemberEntry objects that convertFromString produces.
        List<MemberEntry> list = (List<MemberEntry>)orignalValue;

        // GUIDs of entries marked as not editable; updateMembership neither adds nor removes these
        // groups.
        List<GUID> preventEditing = list.stream().filter( MemberEntry::isPreventEditing ).map( MemberEntry::getGuid ) //
                                                                                                                      .collect( Collectors.toList() );

        // Group type name, then membership type key, then the submitted group GUIDs.
        Map<String, Map<String, ArrayList<GUID>>> groups = new HashMap<>();

        for( GroupTypeDef groupTypeDef : effectiveGroupTypeDef )
        {
            String groupTypeName = groupTypeDef.getGroupType().getName();

            Map<String, ArrayList<GUID>> membershipGroups = new HashMap<>();
            groups.put( groupTypeName, membershipGroups );

            Set<MembershipType> membershipTypes = groupTypeDef.getMembershipTypes();

            // Types without membership types use a single bucket under the key "".
            if( membershipTypes.isEmpty() )
            {
                membershipGroups.put( "", new ArrayList<>() );
            }
            else
            {
                for( MembershipType type : membershipTypes )
                {
                    membershipGroups.put( type.getKey(), new ArrayList<>() );
                }
            }
        }

        for( MemberEntry entry : list )
        {
            // Each entry must carry a group key and membership type that match a bucket prepared
            // above.
            groups.get( entry.getMembershipGroupKey() ).get( entry.getMembershipType() ).add( entry.getGuid() );
        }

        // Keyed by type name, across all registered definitions, to look up the membership types
        // of each bucket's type.
        Map<String, GroupTypeDef> allGroupTypeDefsMap = new HashMap<>();
        for( GroupTypeDef groupTypeDef : ServerPluginManager.getInstance().get( GroupTypeDef.class ) )
        {
            allGroupTypeDefsMap.put( groupTypeDef.getGroupType().getName(), groupTypeDef );
        }

        for( Map.Entry<String, Map<String, ArrayList<GUID>>> e : groups.entrySet() )
        {
            String groupTypeName = e.getKey();

            // The all-users type is skipped, so the all-users membership is never changed here.
            if( UsersAndGroups.GROUPTYPE_ALLUSERS.getName().equals( groupTypeName ) )
            {
                continue;
            }

            ArrayList<MembershipType> types = new ArrayList<>();
            // The membership types come from the registered definition with this name, which is
            // the last one registered if names repeat.
            types.addAll( allGroupTypeDefsMap.get( groupTypeName ).getMembershipTypes() );

            for( MembershipType v : types )
            {
                // One call per membership type, each with its own bucket; a bucket missing for
                // that key arrives as null.
                updateMembership( user,
                                  e.getKey(),
                                  data,
                                  e.getValue().get( v.getKey() ),
                                  preventEditing,
                                  v );
            }

            if( types.isEmpty() )
            {
                // Without membership types, the "" bucket is saved once with a null type.
                updateMembership( user,
                                  e.getKey(),
                                  data,
                                  e.getValue().get( "" ),
                                  preventEditing,
                                  null );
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

    /**
     * @return the identifier that will be used to identify this filter
     */
    public String getFilter()
    {
        return filter;
    }

    /**
     * Get the group types for this field definition
     * 
     * @return the group types
     */
    public ArrayList<GroupType> getGroupTypes()
    {
        // Other instances call this from their own loadGroupTypes, which loads this field's types
        // if needed.
        if( groupTypes == null )
        {
            loadGroupTypes();
        }
        return groupTypes;
    }

    /**
     * {@link UserOrGroupFilter} for all {@link DisplayedGroupDefinition}s that are not defined yet.
     */
    private class MembershipFilter implements UserOrGroupFilter
    {
        /** The search tags of the fields in the general standard group. */
        private Set<SearchTag> searchTags;

        @Override
        public Type getFilterType()
        {
            return Type.group;
        }

        @Override
        public String getExtensionName()
        {
            return ALL_OTHER_GROUPS;
        }

        @Override
        public String getDisplayName()
        {
            return null;
        }

        @Override
        public int getPriority()
        {
            // Fixed priority of this filter among the registered filters.
            return 10;
        }

        @Override
        public boolean isApplicable()
        {
            return false;
        }

        @Override
        public String getSearchPrefix()
        {
            return "";
        }

        @Override
        public void filterEntries( Iterator<SearchResultEntry<GUID>> iterator, Type type )
        {
            // Loads the group types if the filter runs before the field has been read.
            if( groupTypes == null )
            {
                loadGroupTypes();
            }
            UserGroupManager manager = UserGroupManager.getRecoveryEnabledInstance();
            while( iterator.hasNext() )
            {
                SearchResultEntry<GUID> entry = iterator.next();
                // Entries that are not groups fall through to the removal at the end.
                if( type == Type.group )
                {
                    UserGroupInfo group = manager.getGroup( entry.getId() );
                    // Unknown or inactive groups are removed as well.
                    if( group != null && group.isActive() )
                    {

                        boolean preventEditingMembership = false;
                        // The first effective definition with the group's type decides; types
                        // outside the effective list are never restricted here.
                        for( GroupTypeDef groupTypeDef : effectiveGroupTypeDef )
                        {
                            if( groupTypeDef.getGroupType().equals( group.getType() ) )
                            {
                                preventEditingMembership =
                                    groupTypeDef.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventMembershipEditing );
                                break;
                            }
                        }
                        // Groups whose membership may not be edited are dropped from the results
                        // so they cannot be picked.
                        if( preventEditingMembership )
                        {
                            iterator.remove();
                            continue;
                        }

                        // A kept group must be active, editable and of a loaded type; every other
                        // entry reaches the removal below.
                        if( groupTypes.contains( group.getType() ) )
                        {
                            continue;
                        }
                    }
                }
                iterator.remove();
            }
        }

        @Override
        public Set<SearchTag> getSupportedSearchTags()
        {
            // Computed once and then cached in the field.
            if( searchTags == null )
            {
                UserGroupManager manager = UserGroupManager.getRecoveryEnabledInstance();
                IndexSearchEngine searchEngine = manager.getSearchEngine();
                Set<SearchTag> searchTags = new HashSet<>();

                for( FieldDefinition fieldDefinition : DynamicExtensionManager.getInstance()
                                                                              .get( FieldDefinition.class ) )
                {
                    // Only fields of the general standard group that the search engine has a tag
                    // for are collected.
                    if( "group.standard.general".equals( fieldDefinition.getGroupKey() ) )
                    {
                        SearchTag searchTag = searchEngine.getTag( fieldDefinition.getFieldKey() );
                        if( searchTag != null )
                        {
                            searchTags.add( searchTag );
                        }
                    }
                }
                this.searchTags = searchTags;
            }
            // The local set is out of scope here, so this returns the cached field.
            return searchTags;
        }
    }

}
