/*
 * Writes the properties of the configuration chosen by scope and name into
 * setup_tmp/WEB-INF/classes/configuration.xml below the directory given as the first argument,
 * using Properties.store. Errors are reported through the processing logger rather than thrown,
 * and the stream is flushed and closed in the finally block.
 */
package com.inet.setup.processing;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.setup.Constants;
import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.izforge.izpack.util.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Exports the configuration into the temporary setup folder.
 */

public class ExportConfiguration
{

  private ProcessingLogger logger;

  /**
   * Export configuration settings
   * @param handler handler for progress
   * @param args params
   */
  public void run( AbstractUIProcessHandler handler, String[] args )
  {
    logger = new ProcessingLogger( handler );
    String tomcatDir = args[0];
    String configScopeStr = args[1];
    String configName = args[2];

    // This call sits outside the try block, so a failure here propagates to the caller instead of
    // being logged.
    int configScope = Constants.getScopeValue( configScopeStr );

    File reportInternalConfig = new File( tomcatDir + File.separatorChar + "setup_tmp" + File.separatorChar + "WEB-INF"
        + File.separatorChar + "classes" + File.separatorChar + "configuration.xml" );
    FileOutputStream fos = null;

    try
    {
      // The missing parent folders and the file are created first, so the read/write check below
      // can pass on a fresh setup.
      if( !reportInternalConfig.exists() )
      {
        reportInternalConfig.getParentFile().mkdirs();
        reportInternalConfig.createNewFile();
      }
      if( reportInternalConfig.canRead() && reportInternalConfig.canWrite() )
      {
        // Opening the stream truncates the file, so if the configuration is not found the file is
        // left empty.
        fos = new FileOutputStream( reportInternalConfig );
        ConfigurationManager mgr = ConfigurationManager.getInstance();

        Configuration reportConfig = mgr.get( configScope, configName );
        if( reportConfig != null )
        {
          Properties props = reportConfig.getProperties();
          props.store( fos, null );
        }
        else
        {
          Debug.log( "Export Configuration not found" );
        }
      }
      else
      {
        logger.printTrace( new FileNotFoundException( "[ExportConfiguration] can not read/write file" ) );
      }
    }
    catch( Exception t )
    {
      logger.printTrace( t );
    }
    finally
    {
      if( fos != null )
      {
        try
        {
          fos.flush();
          fos.close();
        }
        catch( IOException e )
        {
          logger.printTrace( e );
        }
      }
    }
  }

}
