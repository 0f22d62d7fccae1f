package com.inet.report;

import com.inet.viewer.ReportDataSig;

import java.util.HashMap;
import java.util.Properties;

/**
 * Interface to get the report data. Implemented in Java
 */
public class ReportDataImpl implements ReportDataSig, PropertiesChecker
{
  /**
   * contains the report with request-URL-params
   */
  public Properties props = new Properties();

  /**
   * Each (changed) request makes a new engine.
   * Therefore a hash table contains all engines.
   */
  private final HashMap engineCache = new HashMap();

  /**
   * The name of the report
   */
  String reportName = null;

  public ReportDataImpl( String reportName )
  {
    // Support is initialized once, before any URL parsing.
    if( !ReportViewerSupport.isInitialized() )
      ReportViewerSupport.initialize();

    //parse the report-file-name
    ReportViewerSupport.parseReportUrlParams( reportName, props, false );
    // A decoding failure is only logged. The properties keep the values that were already parsed.
    try
    {
      ReportKeyFactory.decodeProps(props);
    }
    catch( Throwable t )
    {
      ReportViewerSupport.logWarning( "cannot decode props "+t ); //$NON-NLS-1$
    }

    // store the file name to make the engines
    this.reportName = reportName;
  }

  /**
   * set a new report file name for this session
   * @param reportName_ file name
   */
  public void setReportName(String reportName_)
  {
    // The old parameters are cleared first, so values from the previous report name do not carry
    // over.
    props.clear();
    ReportViewerSupport.parseReportUrlParams( reportName_, props, false);
    try
    {
      ReportKeyFactory.decodeProps( props );
    }
    catch( Throwable t )
    {
      ReportViewerSupport.logWarning( "cannot decode props "+t ); //$NON-NLS-1$
    }

    // store the file name to make the engines
    this.reportName = reportName_;
  }

  public String getReportName() {
    return reportName;
  }

  public Engine createEngine(String exportExt_) throws ReportException
  {
    // A null format falls back to "classic".
    if( exportExt_ == null )
    {
      exportExt_ = "classic"; //$NON-NLS-1$
    }

    // make the engine for the export format
    Engine engine = new Engine( exportExt_ );

    // set the request params
    setEngineParams( engine, props );

    return engine;
  }

  /**
   * Checks the existing engine for the given format.
   * Ensure that the required engine for the given format is available.
   * Apply changes of the url parameters.
   * @param format the format like 'classic'
   * @return the engine
   * @throws ReportException
   */
  public Engine checkEngine(String format) throws ReportException
  {
    // The format is stored in the properties before the key is built from them, so each format
    // gets its own cached engine. A null format falls back to "classic".
    if( format == null )
    {
      format = "classic"; //$NON-NLS-1$
    }
    props.put( "export_fmt", format );

    //check the values and the multipliers of the properties
    checkProperties( props, null );

    //get key to distinguish the engines
    String key = ReportKeyFactory.createKey( props ).toString();
    ReportViewerSupport.logMessage( "new engine: "+key ); //$NON-NLS-1$


    // check if the engine should be recreated
    if( props.getProperty( "cmd","" ).equals( "rfsh" ) ) //$NON-NLS-1$ //$NON-NLS-2$
    {
      engineCache.remove( key );
    }
    Engine engine;
    if((engine = (Engine)engineCache.get( key )) != null )
    {
      return engine;
    }

    // The engine is executed before it is cached, so a cached engine is always an executed one. If
    // execute throws, nothing is cached.
    engine = createEngine( format );
    engine.execute();
    engineCache.put( key, engine );

    return engine;
  }



  /**
   * Applies the given properties to the engine.
   * @param engine_ the engine
   * @param props_ the propperties
   * @return returns modified engine
   */
  public Engine setEngineParams( Engine engine_, Properties props_ )
  {
    return setEngineParams( engine_, props_, false );
  }

  /**
   * Applies the given properties to the engine.
   */
  protected Engine setEngineParams( Engine engine_, Properties props_, boolean removeProperties_ )
  {
    try
    {
      ReportViewerSupport.applyProperties( null, engine_, props_, this, null, removeProperties_);
    }
    catch( Throwable thr )
    {
      ReportViewerSupport.logTrace( thr );
      throw new RuntimeException( "Could not set engine properties, please check URL. "+thr.getMessage() ); //$NON-NLS-1$
    }

    return engine_;
  }

  /**
   * Retrieve one specified page of the report and prepare it for display.
   */
  public byte[] getPageData( int page )
  {
    try
    {
      Engine engine = checkEngine( "classic" );
      try
      {
        return engine.getPageData( page );
      }
      catch( Throwable thr )
      {
        ReportViewerSupport.logTrace( thr );
        throw new RuntimeException( thr.getMessage() );
      }
    }
    catch( ReportException ree )
    {
      // A ReportException becomes error page bytes. Other failures reach the caller as a
      // RuntimeException that carries only the message.
      return com.inet.report.ErrorPageBuilder.createErrorPage( ree, props );
    }
  }

  /**
   * Returns the number of pages of the report
   */
  public int getPageCount()
  {
    try
    {
      Engine engine = checkEngine( "classic" );
      return engine.getPageCount();
    }
    catch( Throwable thr )
    {
      ReportViewerSupport.logTrace( thr );
      throw new RuntimeException( thr.getMessage() );
    }
  }


  /**
   * Retrieve one specified page of the report for the given export type
   * @param exportExt_ the export format
   */
  public byte[] getExportData( String exportExt_, int page )
  {
    try
    {
      Engine engine = checkEngine( exportExt_ );
      try
      {
        return engine.getPageData( page );
      }
      catch( Throwable thr )
      {
        ReportViewerSupport.logTrace( thr );
        throw new RuntimeException( thr.getMessage() );
      }
    }
    catch( ReportException ree )
    {
      return ErrorPageBuilder.createErrorPage( ree , props);
    }
  }

  /**
   * Ask the how many pages there are
   */
  public int getExportCount( String exportExt_ ) throws Exception
  {
    try
    {
      Engine engine = checkEngine( exportExt_ );
      return engine.getPageCount();
    }
    catch( ReportException ree )
    {
      // The value -1 signals a report error instead of a page count.
      return -1;
    }
  }

  // ------------------------------------------------- //
  //                   PropertiesChecker
  // ------------------------------------------------- //

  public void checkProperties( Properties props_, Object sessionInfo_ ) throws ReportException
  {
    // nothing to do
  }

  public void checkHtmlPageProperties( Properties props_)
  {
    // nothing to do
  }

  public void checkProperties(Engine engine_, Properties props_, Object info_) throws ReportException
  {
    // nothing to do
  }

  /**
   * Returns the group tree of the report.
   *
   * @param nRefresh_ passed to the engine
   * @param textListOnly_ passed to the engine
   * @return the group tree or the error data of a report exception
   */
  public byte[] getGroupTree( int nRefresh_, int textListOnly_ ) throws Exception
  {

    try
    {
      Engine engine = checkEngine( "classic" );
      try
      {
        return engine.getGroupTree( nRefresh_, textListOnly_ );
      }
      catch( Throwable thr )
      {
        ReportViewerSupport.logTrace( thr );
        // Other failures are wrapped into a ReportException, so they also produce an error page.
        throw ReportExceptionFactory.createWrapException( engine, thr );
      }
    }
    catch( ReportException ree )
    {
      return com.inet.report.ErrorPageBuilder.createErrorPage( ree, props );
    }
  }
}
