package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.permissions.Permission;
import com.inet.permissions.PermissionCategory;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.ui.fields.PermissionDescription;
import com.inet.usersandgroups.api.ui.fields.PermissionPatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Helper to create the tree structure for the permissions.
 */
public class PermissionDefinitionHelper
{

    /**
     * Create a hierarchical structure of the permissions.
     *
     * @param userPermissions permissions as in the backend
     * @param groupKey group key of the field definition. The patchers that were overwritten with a specific
     *            group are ignored in other groups
     * @param permissions tree structure, build as an array - need to be an input parameter because of
     *            PermissionPatcher
     * @param permissionKeys all permissions are collected as a keys list - need to be an input parameter because
     *            of
     *            PermissionPatcher
     */
    public static void createPermissionDefinition( Set<Permission> userPermissions,
                                                   String groupKey,
                                                   ArrayList<PermissionDescription> permissions,
                                                     ArrayList<String> permissionKeys )
    {
        for( Permission permission : com.inet.permissions.Permission.values() )
        {
            PermissionCategory category = permission.getCategory();
            String[] parentKeys = getParentKeys( permission );
            // Permissions without a category sort with 10000, after categories with lower sort
            // IDs.
            permissions.add( new PermissionDescription( permission.getCategoryKey(),
                                                        permission.getCategoryDisplayName(),
                                                        category == null ? 10000 : category.getSortId(),
                                                        permission.getParentKey(),
                                                        parentKeys,
                                                        permission.getKey(),
                                                        permission.getDisplayName(),
                                                        permission.getSortId() ) );

        }
        for( Permission p : userPermissions )
        {
            permissionKeys.add( p.getKey() );
        }

        // Let the registered patchers adjust the result, except those bound to another group

        List<PermissionPatcher> patchers = ServerPluginManager.getInstance().get( PermissionPatcher.class );
        for( PermissionPatcher p : patchers )
        {
            String patchWithKey = p.getGroupKey();
            // A patcher with no group key applies to every group; one with a key applies only to
            // that group.
            if( patchWithKey != null && !patchWithKey.equals( groupKey ) )
            {
                continue;
            }
            p.patchGetFields( permissions, permissionKeys );
        }

        // The patchers run first so their added or removed keys are sorted too.
        Collections.sort( permissionKeys );

        Collections.sort( permissions, new Comparator<PermissionDescription>()
        {
            private int compareDescriptions( PermissionDescription pdOne, PermissionDescription pdTwo )
            {
                int sortIdCat1 = pdOne.getCategorySortId();
                int sortIdCat2 = pdTwo.getCategorySortId();
                if( sortIdCat1 != sortIdCat2 )
                {
                    return sortIdCat1 < sortIdCat2 ? -1 : 1;
                }
                int sortId1 = pdOne.getSortId();
                int sortId2 = pdTwo.getSortId();
                if( sortId1 != sortId2 )
                {
                    return sortId1 < sortId2 ? -1 : 1;
                }
                // Ties in both sort IDs fall back to the key, ignoring case, so the order is
                // stable across runs.
                return pdOne.getKey().compareToIgnoreCase( pdTwo.getKey() );
            }

            @Override
            public int compare( PermissionDescription o1, PermissionDescription o2 )
            {
                return compareDescriptions( o1, o2 );
            }
        } );
    }

    /**
     * Collect the ordered parent keys of an permission.
     *
     * @param permission {@link Permission} to get data from
     * @return the array
     */
    private static String[] getParentKeys( Permission permission )
    {
        List<String> parentKeys = new ArrayList<>();
        String parentKey = permission.getParentKey();
        while( parentKey != null )
        {
            // Inserting at the front gives the order root first, direct parent last.
            parentKeys.add( 0, parentKey );
            // valueOfExistingOrCreate means a parent key not yet known still yields a permission,
            // so the walk does not stop early; it ends at a permission without a parent.
            parentKey = com.inet.permissions.Permission.valueOfExistingOrCreate( parentKey ).getParentKey();
        }
        return parentKeys.toArray( new String[parentKeys.size()] );
    }

}
