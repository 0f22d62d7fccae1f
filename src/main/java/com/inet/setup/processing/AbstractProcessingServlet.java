package com.inet.setup.processing;

import com.izforge.izpack.installer.UninstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.io.IOException;

/**
 * Abstract class for creating the WAR File for one Servlet.
 */

abstract class AbstractProcessingServlet
{

  private ServletBuilder servletBuilder;

  private AbstractUIProcessHandler handler;


  public AbstractProcessingServlet()
  {
    servletBuilder = new ServletBuilder();
    handler = null;
  }

  public ServletBuilder getServletBuilder()
  {
    return servletBuilder;
  }

  /**
   * @param servletBuilder
   */
  void setServletBuilder( ServletBuilder servletBuilder )
  {
    this.servletBuilder = servletBuilder;
  }

  /**
   * Both locations are registered for uninstall before the WAR is built, so a partly written file
   * is still removed.
   */
  protected void createServlet( String localDir, String webXml, String configName ) throws IOException
  {
    String initialWarFileLocation = getInitialWarFileLocation();
    UninstallData.getInstance().addFile( initialWarFileLocation, true );
    setupServlet( initialWarFileLocation, localDir, webXml, configName );
    // The handler must be passed on before createWar so the build can report progress.
    servletBuilder.setHandler( handler );
    servletBuilder.createWar();

    String finalWarFileLocation = getFinalWarFileLocation();
    UninstallData.getInstance().addFile( finalWarFileLocation, true );
    // When a subclass returns a different final location the WAR is copied there and the initial
    // file deleted; with the default both are equal and nothing moves.
    if( !finalWarFileLocation.equals( initialWarFileLocation ) )
    {
      servletBuilder.copyFile( initialWarFileLocation, finalWarFileLocation );
      servletBuilder.delete( initialWarFileLocation );
    }
  }

  /**
   * Setup the servlet component
   * @param warFileLocation
   * @param localDir
   * @param webXml
   * @param configName
   */
  protected void setupServlet( String warFileLocation, String localDir, String webXml, String configName )
  {
    servletBuilder.setWarFile( new File( warFileLocation ) );
    servletBuilder.setLocalDir( localDir );
    servletBuilder.setConfigname( configName );
    // Called before createWar; subclasses overriding setupServlet should keep these settings.
    servletBuilder.setWebXML( webXml, false );
  }

  /**
   * Get the initial location of the WAR file to create.
   * @return The initial location of the war file
   */
  protected abstract String getInitialWarFileLocation();

  /**
   * Get the final location of the WAR file to create.
   * This location must be the location the servlet is deployed.
   * If this location is different from the initial location, the initial file will be deleted.
   * @return The final location of the war file
   * @throws IOException 
   */
  protected String getFinalWarFileLocation() throws IOException
  {
    return getInitialWarFileLocation();
  }

  public void setHandler( AbstractUIProcessHandler handler )
  {
    this.handler = handler;
  }
}
