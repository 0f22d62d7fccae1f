/*
 * Swing file-chooser filter that shows directories, so the user can still navigate, and files
 * named reportPermissions.xml in any letter case, labelled with a localized description.
 */
package com.inet.report.config.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import com.inet.report.config.i18n.Messages;

/**
 * Filter to select Files with Permissions
 */
public class PermissionFileFilter extends FileFilter {

  /*
   * (non-Javadoc)
   * @see javax.swing.filechooser.FileFilter#accept(java.io.File)
   */
  @Override
  public boolean accept( File f ) {
    if( f.isDirectory() || f.getName().equalsIgnoreCase( "reportPermissions.xml" ) ) {
      return true;
    }
    return false;
  }

  /*
   * (non-Javadoc)
   * @see javax.swing.filechooser.FileFilter#getDescription()
   */
  @Override
  public String getDescription() {
    // A key absent from the bundle yields the key wrapped in dollar signs instead of an exception.
    return Messages.getMsg( "Permission.permissionFiles" );
  }

}
