/*
 * Routes JDBC driver logging and engine logging to a configured log file and archives that file
 * once it grows too large. Changing the driver flag, the engine flag or the file path re-runs
 * applyConfig(). applyConfig() opens the file in append mode, falling back to System.out when no
 * file is set, and hands the stream to DriverManager and BaseUtils. checkArchive() is the
 * LogObserver callback invoked periodically by the logger. It zips the file into the next free
 * numbered archive, empties the file, and then prunes the oldest archives beyond maxNumber.
 */
package com.inet.report.logging;

import com.inet.report.BaseUtils;
import com.inet.report.config.ConfigValue;
import com.inet.report.config.structure.model.ConfigKey;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The LogFileManager is responsible to set the normal log file for Logging to some file and archive it if it is large enough.
 */
public class LogFileManager implements LogObserver
{

  /**
   * Overriding setValue makes each change of the flag reopen and reassign the log streams right
   * away.
   */
  private static final ConfigValue<Boolean> driverLogEnabled = new ConfigValue<Boolean>( ConfigKey.LOG_DRIVER )
  {

    @Override
    protected void setValue( @Nullable String stringValue ) throws IllegalArgumentException
    {
      super.setValue( stringValue );
      applyConfig();
    }
  };

  private static PrintStream driverLogStream;

  private static FileOutputStream logFileStream;

  private static final ConfigValue<Boolean> engineLogEnabled = new ConfigValue<Boolean>( ConfigKey.LOG_ENGINE )
  {

    @Override
    protected void setValue( @Nullable String stringValue ) throws IllegalArgumentException
    {
      super.setValue( stringValue );
      applyConfig();
    }
  };

  /**
   * Kept non-final and raw because the anonymous subclass converts the string into a File itself
   * and assigns this field during setValue.
   */
  private static ConfigValue<File> logFile = new ConfigValue( ConfigKey.LOG_FILE )
  {

    protected File parseLogFile( @Nonnull String path ) throws IllegalArgumentException
    {
      // An empty path yields null, which applyConfig treats as "no file" and routes logging to
      // System.out instead.
      if( path.length() > 0 ) {
        File f = new File( path ).getAbsoluteFile();
        File parentDir = f.getParentFile();
        parentDir.mkdirs();
        return f;
      }
      return null;
    }

    @Override
    protected void setValue( @Nullable String stringValue ) throws IllegalArgumentException
    {
      super.setValue( stringValue );
      // The static field is assigned before applyConfig, because applyConfig returns immediately
      // while logFile is still null.
      logFile = this;
      applyConfig();
    }

    @Override
    protected Object convert( String s ) throws IllegalArgumentException
    {
      return parseLogFile( s );
    }
  };

  private static final ConfigValue<Integer> maxSize = new ConfigValue<Integer>( ConfigKey.LOG_MAXSIZE );

  private static final ConfigValue<Integer> maxNumber = new ConfigValue<Integer>( ConfigKey.LOG_MAXNUMBER );

  private static void applyConfig()
  {
    // This guard also skips the calls made by the two flag setters whenever no log file value has
    // been set yet.
    if( logFile == null ) {
      return;
    }
    File file = logFile.get();
    boolean driverLog = driverLogEnabled.get();
    boolean engineLog = engineLogEnabled.get();
    // apply file settings
    try {
      // driver logging that we have used before
      if( !driverLog && driverLogStream != null && DriverManager.getLogStream() == driverLogStream ) {
        // reset the driver log stream
        DriverManager.setLogStream( null );
        // "forget" our log stream, because we should not use it again
        driverLogStream = null;
      }
      // The previous file stream is closed only after the new stream has been handed to
      // DriverManager and BaseUtils, so neither keeps writing to a closed stream in between.
      FileOutputStream oldLogFileStream = logFileStream;
      PrintStream logStream;
      // The file is opened only when at least one kind of logging is enabled; a missing file sends
      // enabled logging to the console.
      if( file != null && (driverLog || engineLog) ) {
        // open the log file in append mode
        logFileStream = new FileOutputStream( file, true );
        logStream = new PrintStream( logFileStream );
      } else {
        logStream = System.out;
      }
      if( driverLog ) {
        driverLogStream = logStream;
        DriverManager.setLogStream( driverLogStream );
      }
      // Passing null turns engine logging off while the driver log may still use the stream.
      BaseUtils.setLogStream( engineLog ? logStream : null );
      if( oldLogFileStream != null ) {
        oldLogFileStream.close();
      }
    } catch( Throwable e ) {
      System.err.println( "Could not create log stream to file: " + file );
      BaseUtils.printStackTrace( e );
    }
  }

  /**
   * Once emptying the log file fails, this stays true for the instance. That stops every later
   * archive attempt, so the same content is not zipped again on each check.
   */
  private boolean archivingDisabled;

  @Override
  public void checkArchive()
  {
    File file = logFile.get();
    if( file == null ) {
      return;
    }
    // The size check divides by 1024 twice into fractional megabytes. For example, 11,010,048
    // bytes is 10.5 MB, which exceeds a maxSize of 10.
    long fileLen = file.length();
    // see if the file is larger then maxSize MB's
    // configured value is in MB
    if( !archivingDisabled && (fileLen / 1024L / 1024.0f) > maxSize.get() ) {
      // file needs to be archived
      String baseName = file.getParent() + File.separator + file.getName();
      String archFileName = null;
      File arch = null;
      try {
        // archive the file
        int counter = 1;
        // Probes numbered names until one is unused. If app.log.1.zip and app.log.2.zip exist, the
        // archive becomes app.log.3.zip.
        while( arch == null || arch.exists() ) { // find unused filename
          archFileName = baseName + '.' + counter + ".zip";
          arch = new File( archFileName );
          counter++;
        }
        zipFile( file, arch );
        // Opening without append truncates the log file to zero length once its contents are
        // safely in the zip.
        try {
          // clear the original file. zip file has made a copy.
          FileOutputStream fos = new FileOutputStream( file );
          fos.write( new byte[0] );
          fos.close();
        } catch( IOException e ) {
          BaseUtils.error( "unable to clear log file! stopping archiving..." );
          archivingDisabled = true;
        }
        // now delete archived files, if they're more then wanted
        if( maxNumber.get() > 0 ) {
          deleteOldArchives( file );
        }
      } catch( IOException e ) {
        BaseUtils.error( "unable to archive log file to " + archFileName );
      }
    }
  }

  /**
   * Writes the log file as a single zip entry with its own name, copying it in 1024-byte chunks.
   * The finally block closes the zip and file streams even when copying fails.
   */
  private void zipFile( File oldFile, File zipFile ) throws IOException
  {
    FileOutputStream fos = new FileOutputStream( zipFile );
    ZipOutputStream zos = new ZipOutputStream( fos );
    try {
      ZipEntry zipEntry = new ZipEntry( oldFile.getName() );
      zos.putNextEntry( zipEntry );
      BufferedInputStream bis = new BufferedInputStream( new FileInputStream( oldFile ), 1024 );
      byte data[] = new byte[1024];
      int count;
      while( (count = bis.read( data, 0, 1024 )) != -1 ) {
        zos.write( data, 0, count );
      }
      zos.closeEntry();
      zos.finish();
      zos.flush();
      fos.flush();
      bis.close();
    } finally {
      zos.close();
      fos.close();
    }
  }

  /**
   * Delete the oldest archived files when the maxNumber limit is reached.
   * 
   * @param logFile the log file, not <code>null</code>
   */
  private void deleteOldArchives( @Nonnull final File logFile )
  {
    final File dir = logFile.getParentFile();
    // Matches only this log file's numbered archives, such as app.log.4.zip.
    String[] files = dir.list( new FilenameFilter()
    {

      @Override
      public boolean accept( File arg0, String name )
      {
        return name.startsWith( logFile.getName() ) && name.matches( ".*\\.\\d+\\.zip" );
      }
    } );
    // Sorting by modification time puts the oldest archives first, so the deletion loop removes
    // those.
    Arrays.sort( files, new Comparator<String>()
    {

      /**
       * {@inheritDoc}
       */
      @Override
      public int compare( String f1, String f2 )
      {
        return Long.compare( new File( dir, f1 ).lastModified(), new File( dir, f2 ).lastModified() );
      }
    } );
    int max = maxNumber.get();
    // With 7 archives and a maxNumber of 5, the overflow is 2 and the two oldest are deleted; a
    // failed delete is only reported.
    if( files.length > max && max > 0 ) {
      // overflow. delete older files
      int overflow = files.length - max;
      for( int i = 0; i < overflow; i++ ) {
        if( !new File( dir, files[i] ).delete() ) {
          BaseUtils.error( "unable to delete old log file " + files[i] );
        }
      }
    }
  }
}
