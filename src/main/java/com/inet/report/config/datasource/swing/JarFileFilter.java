package com.inet.report.config.datasource.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A FileFilter for JAR and ZIP files.  
 */

class JarFileFilter extends FileFilter {

  final Object owner;

  JarFileFilter(Object owner) {
    this.owner = owner;
  }
    
  /**
   * Returns true for directories and for all files whose names end with jar or zip.
   */
  @Override
  public boolean accept(File f) {
    if (f.isDirectory()) {
      return true;
    }

    // The check is case-sensitive and requires no dot, so "myjar" is accepted and "DRIVER.JAR" is
    // not.
    if (f.getName().endsWith("jar") ||
        f.getName().endsWith("zip")) {
      return true;
    }

    return false;
  }

  /**
   *  Return the full description of this file filter.
   */
  @Override
  public String getDescription() {
    return Resources.getString("dsc.jar_zip");
  }

}
