package com.inet.permissions.url;

import com.inet.annotations.InternalApi;
import com.inet.permissions.AccessDeniedException;

import java.net.URL;

/**
 * Interface for Plugin specific checks related to permissions.
 */
@InternalApi
public interface PluginPermissionChecker
{

    /**
     * Check execution permission for a file that is the main resource for the action.
     *
     * @param resourceAsFile URL of a local file resource
     * @return if the permission is needed at all
     * @throws AccessDeniedException if the access is denied
     */
    boolean checkExecutePermission( URL resourceAsFile ) throws AccessDeniedException;

    /**
     * Check permissions for additional files that need to be loaded for the execution and do not need the execute
     * permission.
     *
     * @param reportLocation URL of an additional resource
     * @return if the permission is needed at all
     * @throws AccessDeniedException if the access is denied
     */
    boolean checkReportLocation( URL reportLocation ) throws AccessDeniedException;
}
