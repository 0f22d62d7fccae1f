package com.inet.taskplanner.server.api.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.error.ValidationException;

/**
 * An extension that gives jobs access to files of one protocol, e.g. "repo:/folder/report.rpt". Services are
 * registered with {@link ServerPluginManager#register(Class, Object)}.
 */
public interface FileServiceForTaskPlanner
{
    /**
     * @return the protocol that this service reads, without the colon, e.g. "repo"
     */
    @Nonnull
    String getProtocol();

    /**
     * @return the permission a user needs to use this service, or null if none
     */
    @Nullable
    Permission getRequiredPermission();

    /**
     * Check that a path is a valid path of this service.
     * @param path the path with the protocol
     * @throws ValidationException if the path is not valid
     */
    void validateFilePath( @Nonnull String path ) throws ValidationException;

    /**
     * Open a file.
     * @param path the path with the protocol
     * @return the content or null if the file does not exist
     * @throws IOException if the file can't be read
     */
    @Nullable
    InputStream readFile( @Nonnull String path ) throws IOException;

    /**
     * Find the service for a path by its protocol.
     * @param path the path, e.g. "repo:/folder/report.rpt"
     * @return the service or null if no registered service reads the protocol of the path
     */
    @Nullable
    static FileServiceForTaskPlanner getServiceFor( @Nullable String path )
    {
        if( path == null )
        {
            return null;
        }
        for( FileServiceForTaskPlanner service : ServerPluginManager.getInstance().get( FileServiceForTaskPlanner.class ) )
        {
            if( path.startsWith( service.getProtocol() + ':' ) )
            {
                return service;
            }
        }
        return null;
    }

    /**
     * @return the protocols of the services that the current user may use
     */
    @Nonnull
    static List<String> getAllAvailableProtocols()
    {
        List<String> protocols = new ArrayList<>();
        for( FileServiceForTaskPlanner service : ServerPluginManager.getInstance().get( FileServiceForTaskPlanner.class ) )
        {
            Permission permission = service.getRequiredPermission();
            if( permission == null || SystemPermissionChecker.checkAccess( permission ) )
            {
                protocols.add( service.getProtocol() );
            }
        }
        return protocols;
    }
}
