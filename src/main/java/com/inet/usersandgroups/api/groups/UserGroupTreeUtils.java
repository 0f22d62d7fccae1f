package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Utility for manipulating UserGroup tree
 */
public class UserGroupTreeUtils
{

  /**
   * Class for storing UserGroup info with its tree level and descendant UserGroups.
   */
  public static class DescendantGroups
  {

    private UserGroupInfo rootGroup;

    private List<UserGroupInfo> descendantGroups;

    private int treeLevel;

    /**
     * @param rootGroup UserGroup for which descendants were found
     * @param descendantGroups descendant UserGroups for rootGroup
     * @param treeLevel information about UserGroup tree level of rootGroup
     */
    public DescendantGroups( UserGroupInfo rootGroup, List<UserGroupInfo> descendantGroups, int treeLevel )
    {
      this.rootGroup = rootGroup;
      this.descendantGroups = descendantGroups;
      this.treeLevel = treeLevel;
    }

    /**
     * @return UserGroup for which descendants were found
     */
    public UserGroupInfo getRootGroup()
    {
      return rootGroup;
    }

    /**
     * @return descendant UserGroups for rootGroup
     */
    public List<UserGroupInfo> getDescendantGroups()
    {
      return descendantGroups;
    }

    /**
     * @return information about UserGroup tree level of rootGroup
     */
    public int getTreeLevel()
    {
      return treeLevel;
    }
  }

  /**
   * Find all descendant groups for specified group. The deepest groups are at the beginning.
   *
   * @param rootGroup the group whose descendants are searched
   * @param allGroups all groups 
   * @return all descendant groups for specified group, this group is excluded
   */
  public static DescendantGroups findDescendantGroups( UserGroupInfo rootGroup, Set<UserGroupInfo> allGroups )
  {
    // Builds the parent-to-children map once; the root itself is never added to the result.
    Map<GUID, List<UserGroupInfo>> allGroupsTree = buildChildrenMap( allGroups );
    return collectDescendants( rootGroup, allGroupsTree, true );
  }

  /**
   * Find all descendant groups for specified groups. The groups are sorted depending on the sortByLevel attribute. If
   * true the deepest groups are at the beginning.
   *
   * @param rootGroups the groups whose descendants are searched
   * @param allGroups all groups
   * @param sortByLevel groups are sorted depending on the sortByLevel attribute. If true the deepest groups are at the
   *          beginning.
   * @return all descendant groups for specified groups, these groups are excluded
   */
  public static Set<DescendantGroups> findDescendantGroups( Set<UserGroupInfo> rootGroups, Set<UserGroupInfo> allGroups,
                                                            boolean sortByLevel )
  {
    Map<GUID, List<UserGroupInfo>> allGroupsTree = buildChildrenMap( allGroups );
    // Collected into a set, so the order of the per-root results is lost.
    return rootGroups.stream().map( start -> collectDescendants( start, allGroupsTree, sortByLevel ) )
                     .collect( Collectors.toSet() );
  }

  /**
   * Collects the descendants of the given group level by level and counts the levels.
   */
  private static DescendantGroups collectDescendants( UserGroupInfo rootGroup, Map<GUID, List<UserGroupInfo>> allGroups,
                                                      boolean sortByLevel )
  {
    int level = 1;
    List<UserGroupInfo> result = new ArrayList<>();
    // A root without children yields an empty result and level 1.
    List<UserGroupInfo> diff = allGroups.getOrDefault( rootGroup.getID(), Collections.emptyList() );
    // Breadth-first, one tree level per pass; a cycle in parent links would loop forever.
    while( !diff.isEmpty() )
    {
      List<UserGroupInfo> workset = new ArrayList<UserGroupInfo>();
      // collect the children of the current level
      for( UserGroupInfo group : diff )
      {
        List<UserGroupInfo> e = allGroups.get( group.getID() );
        if( e != null && !e.isEmpty() )
        {
          workset.addAll( e );
        }
      }
      // Appending level by level puts shallow groups first, which the reverse below turns
      // deepest-first.
      result.addAll( diff );
      diff = workset;
      level++;
    }
    if( sortByLevel )
    {
      // the groups with fewer levels are first; reverse so the deepest groups come first
      Collections.reverse( result );
    }

    // The level is one past the deepest level reached: children only give 2, grandchildren 3.
    return new DescendantGroups( rootGroup, result, level );
  }

  /**
   * Check the UserGroup tree level.
   *
   * @param rootGroup The group where the calculation starts.
   * @param allGroups group that can be used for calculate the level
   * @return The number of active levels below this group, counting the group itself. If the number is '1' then there
   *         are no active groups below this group.
   */
  public static int checkTreeLevel( GUID rootGroup, Set<UserGroupInfo> allGroups )
  {
    Map<GUID, List<UserGroupInfo>> allGroupsTree = buildChildrenMap( allGroups );

    return calculateTreeLevel( rootGroup, allGroupsTree );
  }

  private static Map<GUID, List<UserGroupInfo>> buildChildrenMap( Set<UserGroupInfo> groups )
  {
    Map<GUID, List<UserGroupInfo>> byParent = new HashMap<>();
    for( UserGroupInfo group : groups )
    {
      GUID parentID = group.getParentID();
      // Top-level groups have no parent and are left out of the map.
      if( parentID != null )
      {
        List<UserGroupInfo> members = byParent.get( parentID );
        if( members == null )
        {
          members = new ArrayList<>();
          byParent.put( parentID, members );
        }
        members.add( group );
      }
    }
    return byParent;
  }

  private static int calculateTreeLevel( GUID rootGroup, Map<GUID, List<UserGroupInfo>> allGroups )
  {
    int level = 1;
    List<UserGroupInfo> diff = allGroups.getOrDefault( rootGroup, Collections.emptyList() );
    while( !diff.isEmpty() )
    {
      List<UserGroupInfo> workset = new ArrayList<UserGroupInfo>();
      // collect the children of the active groups of the current level
      boolean active = false;
      for( UserGroupInfo group : diff )
      {
        // Inactive groups and their whole subtrees do not count toward the depth.
        if( !group.isActive() )
        {
          continue;
        }
        active = true;
        List<UserGroupInfo> e = allGroups.get( group.getID() );
        if( e != null && !e.isEmpty() )
        {
          workset.addAll( e );
        }
      }
      // Stops when a level holds no active group, so inactive leaves do not add a level.
      if( !active )
      {
        return level;
      }
      diff = workset;
      level++;
    }
    // Reached when the last active level has no children; e.g. one active child with no children
    // returns 2.
    return level;
  }

}
