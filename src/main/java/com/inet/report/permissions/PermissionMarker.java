package com.inet.report.permissions;

/**
 * Marker interface for permissions.
 *
 */
public interface PermissionMarker
{

}
