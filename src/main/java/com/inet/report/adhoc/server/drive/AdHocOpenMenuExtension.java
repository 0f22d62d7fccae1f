/*
 * Offers the "adhoc.open" context menu entry as the default action for drive files whose name ends
 * in ".adhoc", case-insensitively, and that have content. It also requires the user to hold the
 * needed drive permissions. When the system-wide execute-all-reports permission is granted, only
 * "EDITOR" is checked on the entry; otherwise "EDITOR" and "execute" are both passed.
 * Multi-selection depends on the permission check alone, and a null entry passes it.
 */
package com.inet.report.adhoc.server.drive;

import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Content;
import com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.report.permissions.PermissionChecker;

/**
 * Server part of the context menu "Open with AdHoc Editor".
 *
 */
public class AdHocOpenMenuExtension extends AbstractContextMenuExtension
{

  public AdHocOpenMenuExtension()
  {
    super( "adhoc.open", "adhoc.open", 310 );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AddType addForEntry( DriveEntry entry )
  {
    if( !hasExecutePermission( entry ) )
    {
      return AddType.none;
    }

    if( !entry.hasFeature( Content.class ) )
    {
      return AddType.none;
    }
    // The name is lowercased before the check, so "Sales.ADHOC" also qualifies.
    return entry.getName().toLowerCase().endsWith( ".adhoc" ) ? AddType.defaultAction : AddType.none;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean addForMultiSelection( DriveEntry entry )
  {
    return hasExecutePermission( entry );
  }

  private boolean hasExecutePermission( DriveEntry adhocEntry )
  {
    if( adhocEntry == null )
    {
      // A null entry skips the drive permission lookup entirely and counts as permitted.
      return true;
    }
    String[] checkPermissions;
    if( SystemPermissionChecker.checkAccess( PermissionChecker.PERMISSION_EXECUTE_ALL_REPORTS ) )
    {
      checkPermissions = new String[]{ "EDITOR" };
    }
    else
    {
      checkPermissions = new String[]{ "EDITOR", "execute" };
    }
    return (Drive.getInstance()).getPermissionChecker().hasPermission( adhocEntry.getID(), false, checkPermissions );
  }

}
