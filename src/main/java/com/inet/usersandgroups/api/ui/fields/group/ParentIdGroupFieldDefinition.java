package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.UserGroupTreeUtils;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * {@link GroupFieldDefinition} for a "parentId" kind of field.
 */
public abstract class ParentIdGroupFieldDefinition extends SelectGroupFieldDefinition<String>
{
    private GroupType groupType;

    private int       maxTreeLevel;

    /**
     * Creates a new group field definition for a field that selects its parent group.
     *
     * @param groupKey the group category the field is located in
     * @param fieldKey the key of the field to define
     * @param priority The order of the field in the group. Fields with a higher number will displayed first in the
     *            group. The {@link UserGroupField} defines the keys and order of the system-managed group fields.
     * @param groupType The type of the group. Only groups of this type are offered as parent.
     * @param maxTreeLevel the maximum allowed tree level for selections
     */
    public ParentIdGroupFieldDefinition( String groupKey, String fieldKey, int priority, GroupType groupType,
                                         int maxTreeLevel )
    {
        super( groupKey, fieldKey, priority );
        this.groupType = groupType;
        this.maxTreeLevel = maxTreeLevel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SelectOptionResult getOptions( UserGroupInfo userGroup, String text, int offset, int limit )
    {
        Set<UserGroupInfo> groups = UserGroupManager.getRecoveryEnabledInstance().getAllGroups();
        // A null group is a new one and counts as tree level 1; otherwise the level is taken from
        // the group's place in the current tree.
        int currentLevel = userGroup == null ? 1 : UserGroupTreeUtils.checkTreeLevel( userGroup.getID(), groups );
        int count = 0;
        if( !StringFunctions.isEmpty( text ) )
        {
            text = text.toLowerCase();
        }
        // Keyed by the display-name-and-ID path, so options come out ordered by ancestry first and
        // case-insensitively, and two groups with the same name path still get distinct keys.
        Map<String, GroupPathEntry> sortedPaths = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );
        // Drops the edited group so it can never be offered as its own parent; removing null for a
        // new group leaves the set unchanged.
        groups.remove( userGroup ); // ensure no self reference
        // Groups below the edited group are not offered either, as choosing one would make a parent cycle.
        Set<GUID> descendants = new HashSet<>();
        if( userGroup != null )
        {
            for( UserGroupInfo descendant : UserGroupTreeUtils.findDescendantGroups( userGroup, groups ).getDescendantGroups() )
            {
                descendants.add( descendant.getID() );
            }
        }
        groups.forEach( group -> {
            if( group.getType() != groupType || descendants.contains( group.getID() ) )
            {
                return;
            }
            GroupPathEntry pathtest = new GroupPathEntry( group );
            sortedPaths.put( pathtest.idPath, pathtest );
        } );
        List<SelectOption> result = new ArrayList<>();
        // The empty option takes virtual index 0 of the paged list, so it only appears on the page
        // whose window covers index 0.
        if( count >= offset && count < offset + limit )
        {
            result.add( new SelectOption( "", "" ) ); // we always allow no parent. (at any level) 
        }
        count++;
        // A group already at or past the maximum level may only become a root; the count of 1
        // still reports the empty option.
        if( currentLevel >= maxTreeLevel )
        {
            return new SelectOptionResult( count, result ); // only the empty option is possible at this level
        }
        for( Map.Entry<String, GroupPathEntry> groupPathEntry : sortedPaths.entrySet() )
        {
            GroupPathEntry groupsPath = groupPathEntry.getValue();
            if( !StringFunctions.isEmpty( text ) && !groupsPath.namePath.toLowerCase().contains( text ) )
            {
                continue; // filter not matched
            }
            // A parent with depth d sits at level d + 1, so its child would sit at d + 2; for
            // example, with maxTreeLevel 3 only parents of depth 0 or 1 pass.
            if( groupsPath.depth > maxTreeLevel - 2 )
            {
                // assigning it would cause a too deep parent chain
                continue;
            }
            // Every matching option advances count, so the returned total covers all matches, not
            // just the returned page.
            if( count >= offset && count < offset + limit )
            {
                result.add( new SelectOption( groupsPath.groupId.toString(), groupsPath.namePath ) );
            }
            count++;
        }
        return new SelectOptionResult( count, result );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SelectOption getValue( UserGroupInfo userGroup )
    {
        String parentID = "";
        String value = "";
        if( userGroup != null )
        {
            GUID parentGroup = userGroup.getParentID();
            if( parentGroup != null )
            {
                UserGroupManager instance = UserGroupManager.getRecoveryEnabledInstance();
                UserGroupInfo group = instance.getGroup( parentGroup );
                if( group != null )
                {
                    parentID = parentGroup.toString();
                    value = group.getDisplayName();
                }
            }
        }

        return new SelectOption( parentID, value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save( UserGroupInfo userGroup, UserGroupUpdateData userGroupData, Object value )
    {
        String parentGroupID = (String)value;
        // A non-empty ID sets a new parent; an empty string clears the parent; null leaves the
        // parent unchanged.
        if( !StringFunctions.isEmpty( parentGroupID ) )
        {
            userGroupData.setParentID( new GUID( parentGroupID ) );
            userGroupData.setParentIdChanged( true );
        }
        else if( value != null )
        {
            userGroupData.setParentID( null );
            userGroupData.setParentIdChanged( true );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertFromString( String value )
    {
        if( !StringFunctions.isEmpty( value ) )
        {
            // The stored string is a JSON select option, and only its value part, the parent ID,
            // is kept.
            SelectOption fromJson = new Json().fromJson( value, SelectOption.class );
            return fromJson.getValue();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( Object value ) throws ClientMessageException
    {
        String id = (String)value;
        // An empty ID passes, because it means "no parent"; any other string must parse as a GUID.
        if( !StringFunctions.isEmpty( id ) )
        {
            try
            {
                new GUID( id );
            }
            catch( Throwable e )
            {
                throw new ClientMessageException( e.getMessage() );
            }
        }
    }

    /**
     * Builds the display path and sort key for one group by walking up its chain of parents.
     */
    private static class GroupPathEntry
    {
        private String namePath = "";

        private String idPath = "";

        private GUID   groupId;

        private int    depth; // number of ancestors

        /**
         * New instance
         * 
         * @param group the group
         */
        public GroupPathEntry( UserGroupInfo group )
        {
            appendAncestors( group );
            this.groupId = group.getID();
        }

        private void appendAncestors( UserGroupInfo group )
        {
            // Prepends, because the walk goes from child to root; for example, a group under one
            // parent gives "Parent \ Child".
            if( namePath.length() > 0 )
            {
                namePath = " \\ " + namePath;
            }
            namePath = group.getDisplayName() + namePath;

            if( idPath.length() > 0 )
            {
                idPath = "\\" + idPath;
            }
            // The ID is included so that groups with equal names still produce unique TreeMap
            // keys.
            idPath = group.getDisplayName() + "\\" + group.getID().toString() + idPath;

            GUID parentID = group.getParentID();
            // A group that names itself as parent stops the walk here instead of recursing
            // forever.
            if( group.getID().equals( parentID ) )
            {
                return;
            }
            if( parentID != null )
            {
                UserGroupInfo parent = UserGroupManager.getRecoveryEnabledInstance().getGroup( parentID );
                // A missing parent ends the chain without counting it in depth.
                if( parent != null )
                {
                    depth++;
                    appendAncestors( parent );
                }
            }
        }
    }
}
