/*
 * Grants a fixed set of permissions to the group of all users, once, on a new installation. The
 * set is fixed at construction. execute waits on the user manager, subtracts the permissions the
 * group already holds and grants only the rest, turning a runtime failure into a step failure. The
 * ONLY_ONCE restriction keeps the step from running again, while hasPendingTasks only tells
 * whether there is anything in the set at all.
 */
package com.inet.setupwizard.basicsteps.permissions.init;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import com.inet.permissions.Permission;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

/**
 * Grants the basic permissions of the application to the group of all users, once, on a new installation, so that
 * the users can work with the application without an administrator setting permissions first.
 */
public class SystemPermissionInitStep extends AutoSetupStep<EmptyStepConfig>
{
    /** the key of the step */
    public static final StepKey   KEY = new StepKey( "systemPermissionInit" );

    /**
     * Insertion-ordered and free of duplicates: a permission passed twice to the constructor
     * counts once, and the log lists the permissions in the given order.
     */
    private final Set<Permission> permissions;

    /**
     * @param permissions the permissions to grant to all users
     */
    public SystemPermissionInitStep( @Nonnull Permission... permissions )
    {
        this.permissions = new LinkedHashSet<>();
        Collections.addAll( this.permissions, permissions );
    }

    @Override
    public StepKey stepKey()
    {
        return KEY;
    }

    @Override
    public String getStepDisplayName()
    {
        return "Initial permissions";
    }

    @Override
    public boolean hasPendingTasks()
    {
        // Does not look at the group, so it stays true even when every permission is already
        // granted; execute then returns without a change.
        return !permissions.isEmpty();
    }

    @Override
    public void execute( EmptyStepConfig configuration, Map<String, String> metaData ) throws StepExecutionException
    {
        // Runs before the group is read, so the permissions compared below are those present after
        // the wait.
        UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );
        UserGroupManager groups = UserGroupManager.getInstance();
        UserGroupInfo allUsers = groups.getGroup( UsersAndGroups.GROUPID_ALLUSERS );
        Set<Permission> missing = new LinkedHashSet<>( permissions );
        // Without an all-users group nothing is subtracted and every permission is passed on.
        // Example: permissions A, B and C, with the group already holding B, leave A and C to
        // grant.
        if( allUsers != null )
        {
            missing.removeAll( allUsers.getPermissions() );
        }
        if( missing.isEmpty() )
        {
            return;
        }
        try
        {
            groups.updateGroupPermissions( UsersAndGroups.GROUPID_ALLUSERS, missing, Collections.emptySet() );
            SetupLogger.LOGGER.info( "[Permissions] Granted to all users: " + missing );
        }
        catch( RuntimeException ex )
        {
            // Turns a runtime failure of the user manager into the checked exception by which a
            // step reports a failure.
            throw new StepExecutionException( ex );
        }
    }

    @Override
    public SetupStepPriority getPriority()
    {
        return new SetupStepPriority( 9000 );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig configuration )
    {
        return () -> "Grant the initial permissions to all users";
    }

    @Override
    public ExecutionRestriction getExecutionRestriction()
    {
        return ExecutionRestriction.ONLY_ONCE;
    }
}
