package com.inet.setup.processing;

import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;

/**
 * The class {@link CleanUpdate} is designed to delete files and folders during an update to the new version. Should be called
 * during an update to remove unnecessary files.
 */

public class CleanUpdate
{
  /**
   * The directory of the installation.
   */
  private String installDir;

  /**
   * The state of the update. Is it an update or is it an install?
   */
  private boolean isUpdate;

  /**
   * List of files to be deleted on update.
   */
  private final String[] files =
      { "HtmlEditor.jar", "templates" + File.separator + "DE" + File.separator + "Grün.png",
          "templates" + File.separator + "DE" + File.separator + "Grün.rpt",
          "templates" + File.separator + "DE" + File.separator + "Silber.png",
          "templates" + File.separator + "DE" + File.separator + "Silber.rpt",
          "templates" + File.separator + "DE" + File.separator + "Warm.png",
          "templates" + File.separator + "DE" + File.separator + "Warm.rpt",
          "templates" + File.separator + "DE" + File.separator + "Weiß.png",
          "templates" + File.separator + "DE" + File.separator + "Weiß.rpt",
          "templates" + File.separator + "DE" + File.separator + "reportPermissions.xml",
          "templates" + File.separator + "EN" + File.separator + "Green.png",
          "templates" + File.separator + "EN" + File.separator + "Green.rpt",
          "templates" + File.separator + "EN" + File.separator + "Silver.png",
          "templates" + File.separator + "EN" + File.separator + "Silver.rpt",
          "templates" + File.separator + "EN" + File.separator + "Warm.png",
          "templates" + File.separator + "EN" + File.separator + "Warm.rpt",
          "templates" + File.separator + "EN" + File.separator + "White.png",
          "templates" + File.separator + "EN" + File.separator + "White.rpt",
          "templates" + File.separator + "EN" + File.separator + "reportPermissions.xml" };

  /**
   * Folders to be removed on update if they are empty.
   */
  private final String[] folder = { "templates" };

  /**
   * Handles the logging for the Cleaner.
   */
  private ProcessingLogger logger;

  /**
   * Start the removal of the files and directory for handler.
   * @param handler The {@link AbstractUIProcessHandler} for the installation progress logs.
   * @param args The installation dir and the update status.
   */
  public void run( AbstractUIProcessHandler handler, String[] args )
  {
    logger = new ProcessingLogger( handler );
    // args[0] is the install directory, args[1] must equal "true" ignoring case for an update;
    // anything else makes the run a no-op.
    installDir = args[0] + File.separator;
    isUpdate = Boolean.toString( true ).equalsIgnoreCase( args[1] );

    if( !isUpdate )
    {
      return;
    }

    for( String filename : files )
    {
      try
      {
        // Deleting a file that is absent just returns false, so listed files may already be gone.
        new File( installDir + filename ).delete();
      }
      catch( Exception t )
      {
        logger.printTrace( t );
      }
    }

    for( String filename : folder )
    {
      try
      {
        // installDir already ends with a separator, so this path contains a doubled one.
        deleteEmptyFolder( new File( installDir + File.separator + filename ) );
      }
      catch( Exception t )
      {
        logger.printTrace( t );
      }
    }
  }

  /**
   * Deletes empty folders recursively.
   * @param folder The folder to delete
   */
  private void deleteEmptyFolder( File folder )
  {
    // Child directories are emptied depth-first; any folder still holding files survives because
    // File.delete fails on non-empty directories.
    if( !folder.exists() )
    {
      return;
    }
    // listFiles returns null if the path is not a readable directory; the caller's catch logs that
    // case.
    File[] files = folder.listFiles();
    if( files.length > 0 )
    {
      for( File file : files )
      {
        if( file.isDirectory() )
        {
          deleteEmptyFolder( file );
        }
      }
    }
    folder.delete();
  }
}
