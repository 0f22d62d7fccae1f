/*
 * Appends the sample report folder to the repository path list of the configuration named by the
 * scope and name arguments, then saves it. Entries are joined with "|" and each one ends with
 * ";true" or ";false".
 */
package com.inet.setup.processing;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.setup.Constants;
import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.izforge.izpack.util.Debug;

import java.io.File;

/**
 * Add the samplereport folder to the given repository.
 */

public class AddSampleToRepository
{

  private ProcessingLogger logger;

  private AbstractUIProcessHandler handler;

  /**
   * Install sample
   * @param handler handler for progress
   * @param args params
   */
  public void run( AbstractUIProcessHandler handler, String[] args )
  {
    this.handler = handler;
    logger = new ProcessingLogger( handler );
    int value = 4;
    try
    {
      value = Constants.getScopeValue( args[0] );
    }
    catch( Exception t )
    {
      // An unknown scope name ends the run without any change.
      return;
    }

    String configurationName = args[1];
    File file = null;
    try
    {
      file = new File( args[2] );
    }
    catch( Exception t )
    {
      // ignore
    }
    try
    {
      if( file != null && file.exists() )
      {
        // The subfolder is added only when the given directory exists; otherwise the path is used
        // as given.
        file = new File( file, "samplereports" );
      }

      Configuration configuration = ConfigurationManager.getInstance().get( value, configurationName );
      StringBuilder builder = new StringBuilder( configuration.get( "ccrepository.pathlist", "" ).trim() );

      if( builder.length() > 0 )
      {
        builder.append( "|" );
      }
      builder.append( file.toURI().toURL().toString() );

      // The whole string, new URL included, is searched for "true": an empty list yields
      // "URL;true", while a list already holding a ";true" entry gives the new entry ";false".
      if( builder.toString().contains( "true" ) )
      {
        builder.append( ";false" );
      }
      else
      {
        builder.append( ";true" );
      }

      configuration.put( "ccrepository.pathlist", builder.toString() );
      configuration.flush();
    }
    catch( Exception t )
    {
      Debug.error( t );
      logger.printTrace( t );
    }
  }

}
