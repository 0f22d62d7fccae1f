package com.inet.report.permissions;

import com.inet.annotations.InternalApi;

import java.net.URL;

/**
 * This interface can be implemented if a specific action on the server should be allowed or not.
 */
@InternalApi
public interface PluginPermissionChecker {

    /**
     * Check for access on a report.
     *
     * @param urlRep The report {@link URL}.
     * @return true if access should be granted.
     * @throws ReportAccessDeniedException if access is denied
     */
    public boolean checkExecutePermission(URL urlRep) throws ReportAccessDeniedException;
}
