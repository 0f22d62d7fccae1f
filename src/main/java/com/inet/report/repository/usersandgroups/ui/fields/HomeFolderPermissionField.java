package com.inet.report.repository.usersandgroups.ui.fields;

import com.inet.permissions.url.PermissionJsonUtils;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

/**
 * Group field for the permissions on the home folder
 */
public class HomeFolderPermissionField extends UserGroupField<Integer>
{

    /**
     * Creates the field with its key
     */
    public HomeFolderPermissionField()
    {
        super( "repository.homefolder.permissions" );
    }

    /**
     * Validates the value and rejects null
     *
     * @param value the value to check
     */
    public void checkValue( Integer value )
    {
        // Both checks run, so null is rejected even when the base validation accepts it.
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
    }

    /**
     * @param group the user group to get permission for can be null
     * @return the permission for the home folder
     */
    public static Integer getHomeFolderPermissions( UserGroupInfo group )
    {
        Integer perm = null;
        if( group != null )
        {
            perm = group.getValue( RepositoryServerPlugin.GROUP_FIELD_REPO_HOME_PERMISSION );
        }
        if( perm == null )
        {
            // An unset value falls back to read plus write for the all users group and to no
            // permissions for every other group, including a null group.
            if( group != null && UsersAndGroups.GROUPID_ALLUSERS.equals( group.getID() ) )
            {
                perm = PermissionJsonUtils.PERMISSION_TYPES.READ.getBitValue() | PermissionJsonUtils.PERMISSION_TYPES.WRITE.getBitValue();
            }
            else
            {
                perm = 0;
            }
        }
        return perm;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( Integer value )
    {
        // A value that is not an Integer fails here with a ClassCastException.
        checkValue( (Integer)value );
    }
}
