/*
 * Offers the "adhoc.render" context menu entry as the default action for drive files with content
 * whose name ends in ".adhoc", case-insensitively. canExecute returns true at once for holders of
 * the system-wide execute-all-reports permission, before the entry is even checked. Otherwise it
 * returns true for a null entry, and in all other cases asks the drive permission checker for the
 * execute permission on the entry. Multi-selection uses only canExecute, so folders and non-AdHoc
 * entries can pass there.
 */
package com.inet.report.adhoc.server.drive;

import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Content;
import com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.report.permissions.PermissionChecker;
import com.inet.report.plugins.drive.DriveReportPermissionChecker;

import javax.annotation.Nonnull;

/**
 * Server part of the context menu.
 *
 */
public class AdHocRenderMenuExtension extends AbstractContextMenuExtension
{

  public AdHocRenderMenuExtension()
  {
    super("adhoc.render", "adhoc.render", 301, DriveReportPermissionChecker.EXECUTE.getPermissionTypeName());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AddType addForEntry( @Nonnull DriveEntry entry )
  {
    if( !canExecute( entry ) )
    {
      return AddType.none;
    }
    // Both conditions must hold; an .adhoc entry without content gets no menu item.
    if( entry.hasFeature( Content.class ) && entry.getName().toLowerCase().endsWith( ".adhoc" ) )
    {
      return AddType.defaultAction;
    }
    return AddType.none;
  }

  @Override
  public boolean addForMultiSelection( DriveEntry folder )
  {
    return canExecute( folder );
  }

  private boolean canExecute( DriveEntry entry )
  {
    if( SystemPermissionChecker.checkAccess( PermissionChecker.PERMISSION_EXECUTE_ALL_REPORTS ) )
    {
      return true;
    }
    if( entry == null )
    {
      // Reached only without the execute-all permission; a null entry is still treated as
      // executable.
      return true;
    }
    return Drive.getInstance().getPermissionChecker().hasPermission( entry.getID(), false,
                                                                     DriveReportPermissionChecker.EXECUTE.getPermissionTypeName() );
  }

}
