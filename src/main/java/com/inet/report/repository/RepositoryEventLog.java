/*
 * Lists the repository operations that are written to the event log and turns each into a
 * localized entry. Calling log on a constant looks up the message key "eventlog." plus the
 * constant's name, formats it with the given parameters, and records it under that constant in the
 * event log registered as "repository".
 */
package com.inet.report.repository;

import com.inet.annotations.InternalApi;
import com.inet.logging.EventLog;

@InternalApi
public enum RepositoryEventLog {

    CreateFolder,

    DeleteFolder,

    RenameFolder,

    MoveFolder,

    CopyFolder,

    CreateResource,

    DeleteResource,

    RenameResource,

    /**
     * @see RepositoryManager#copyRepository(Repository, URI)
     */
    CopyRepository,

    /**
     * @see RepositoryManager#createRepository(URI)
     */
    CreateRepository,

    /**
     * @see RepositoryManager#addRepository(URI)
     */
    AddRepository,

    /**
     * @see RepositoryManager#removeRepository(URI)
     */
    RemoveRepository,

    /**
     * @see RepositoryManager#deleteRepository(Repository, boolean)
     */
    DeleteRepository,

    /**
     * @see RepositoryManager#setActiveRepository(Repository)
     */
    ChangeActiveRepository,

    /**
     * @see RepositoryManager#setActiveRepository(Repository)
     * @see RepositoryManager#getActiveRepository()
     */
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
     * Registered once when the enum class is initialised and shared by all constants.
     */
    static private final EventLog<RepositoryEventLog> eventLog = EventLog.register( "repository" );

    public void log( Object... params ) {
        // Example: CreateFolder.log(path) reads the key "eventlog.CreateFolder", so renaming a
        // constant needs a matching message key.
        String msg = RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "eventlog." + name(), params );
        eventLog.log( this, msg, null );
    }

}
