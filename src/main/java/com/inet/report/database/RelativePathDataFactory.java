package com.inet.report.database;

import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.PreferencesUtils;
import com.inet.report.BaseUtils;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.InternalAPI;
import com.inet.report.LicenseKeyChecker;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;

/**
 * Base type for all data factory types that use pathes. This type will resolve the path settings
 * into absolute path expressions by using the paths for searching and the report path itself as
 * reference value.
 */
public abstract class RelativePathDataFactory extends BaseDataFactory
{

  /**
   * The last report url or {@code null} if the report has no file path.
   */
  private URL reportUrl;

  /**
   * Try to resolve the given datasource value in all known file model. If there are no matching
   * files the list of absolute URL will created with report as reference and the datasetings will
   * be added absolute.
   * 
   * @param ds the actual Datasource
   * @param value the setting value (filename, URL or wildcard)
   * @return all resolved absolute file name as URL
   */
  @Nonnull
  public ArrayList<String> getPathNames( @Nonnull Datasource ds, @Nonnull String value )
  {
    ArrayList<String> list = new ArrayList<>();
    // first: is it an absolute file name and accessible
    File file = new File( value );
    if( file.isAbsolute() && file.exists() )
    {
      list.add( value );
    }
    else
    {
      if( reportUrl == null )
      {
        // remember the report location if it has a path
        try
        {
          URL fn = InternalAPI.getEngine( ds ).getReportFile();
          String sfn = fn.getPath();
          // A report with an empty path gives no base location, so reportUrl stays null and is
          // looked up again on the next call.
          if( !sfn.isEmpty() )
          {
            reportUrl = fn;
          }
        }
        catch( ReportException e )
        {
          BaseUtils.printStackTrace( e );
        }
      }
      try
      {
        // A known report location makes the value relative to it; otherwise the value must itself
        // be a full URL or nothing is added here.
        if( reportUrl != null )
        {
          URL url = new URL( this.reportUrl, value );
          // normalize the URL for local files (like fileName.lax -> file://fileName)
          String protocol = url.getProtocol();
          if( "file".equals( protocol ) )
          {
            String fileName = IOFunctions.getFileName( url );
            list.add( fileName );
          }
          else
          {
            list.add( url.toString() );
          }
        }
        else
        {
          // no relpath, just add
          URL url = new URL( value );
          list.add( url.toString() );
        }
      }
      catch( MalformedURLException e )
      {
        // nothing to do
      }
      // When nothing resolved, the raw value is kept and, in the designer, joined with the folder
      // of each recently opened report, oldest slot first and with duplicates skipped.
      if( list.size() == 0 )
      {
        // all fails, add the pure entry for search purposes
        list.add( value );

        if( LicenseKeyChecker.getInstance().isDesigner() )
        {
          // try to find the last report starting with the setting from the designer preferences
          Preferences root = PreferencesUtils.userRoot().node( "/com/inet/designer" );
          Preferences lastOpen = root.node( "lastOpened" );
          Preferences prefs = root.node( "prefs" );
          // The history size defaults to 10 when the preference is unset, giving the slots 9 down
          // to 0.
          int max = prefs.getInt( "mruSize", 10 );
          for( int i = max - 1; i >= 0; i-- )
          {
            String fn = lastOpen.get( String.valueOf( i ), null );
            if( fn != null )
            {
              file = new File( fn );
              File parent = file.getParentFile();
              fn = new File( parent, value ).getAbsolutePath();
              if( !list.contains( fn ) )
              {
                list.add( fn );
              }
            }
          }
        }
      }
    }
    return list;
  }
}
