/*
 * Defines the repository's event types and records each one in the event log. The log method looks
 * up the current user and builds the message text from the key "eventlog." plus the constant's
 * name, filled with the given parameters. It then passes both to the event log registered as
 * "repository". Any failure is caught and only reported as a warning on the global logger.
 */
package com.inet.report.repository;

import com.inet.annotations.InternalApi;
import com.inet.logging.EventLog;
import com.inet.report.repository.i18n.Msg;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.logging.Logger;

/**
 * All event types used by the repository.
 *
 */
@InternalApi
public enum RepositoryEventLog
{
    CreateFolder,
    DeleteFolder,
    RenameFolder,
    MoveFolder,
    CopyFolder,
    CreateResource,
    DeleteResource,
    RenameResource,
    CopyRepository,
    CreateRepository,
    AddRepository,
    RemoveRepository,
    DeleteRepository,
    ChangeActiveRepository,
    DeactivateRepository,
    AddTag,
    RemoveTag,
    AddRolePermission,
    RemoveRolePermission,
    AddUserPermission,
    RemoveUserPermission,
    ChangeUserPermission,
    ChangeRolePermission,
    DownloadWebRepository,
    OpenInDesigner,
    SaveByDesigner;

    /**
     * Registered once when the enum is first loaded and shared by every constant.
     */
    private static final EventLog<RepositoryEventLog> eventLog = EventLog.register( "repository" );

    /**
     * Log a new general event for the enum.
     *
     * @param params The values of the text variables in the correct order.
     */
    public void log( Object... params )
    {
        try
        {
            UserAccount userAccount = UserManager.getRecoveryEnabledInstance().getCurrentUserAccount();
            // The key comes from the constant's name, so renaming a constant needs a matching
            // message key; for example, CreateFolder reads "eventlog.CreateFolder".
            String text = Msg.getMsg( "eventlog." + name(), params );
            eventLog.log( this, userAccount, text, null );
        }
        catch( Throwable e )
        {
            Logger.getGlobal().warning( "Could not write to the event log :" + e.getMessage() );
        }
    }
}
