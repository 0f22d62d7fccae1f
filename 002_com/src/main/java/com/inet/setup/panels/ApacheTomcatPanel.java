/*
 * An installer panel that collects the Tomcat context name, port and install directory.
 * panelActivate loads the filtered variables, and initPanelGUI reads them to seed the three
 * sub-panels, so they must be loaded before the GUI is built. isValidated checks each sub-panel
 * and normalizes the chosen path. It then checks the directory layout, asks about a missing
 * webapps folder or an existing context, and probes write access. Only after all of that does
 * panelFinish write the values back and add them to the summary.
 */
package com.inet.setup.panels;

import com.inet.setup.GUIUtils;
import com.inet.setup.panels.widget.ContextPanel;
import com.inet.setup.panels.widget.PathPanel;
import com.inet.setup.panels.widget.PortPanel;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * {@link AbstractPanel} for apache tomcat own server installation.
 *
 */
public class ApacheTomcatPanel extends AbstractPanel
{
  private static final long serialVersionUID = 1L;

  /** {@link ContextPanel} */
  private ContextPanel pnlContext;

  /** {@link PathPanel} */
  private PathPanel pnlPath;

  /** Member to check path of tomcat install */
  private File checkPath;

  /** Filtered Variables with entries */
  private FilteredVariables filteredVariables;


  /** {@link PortPanel} */
  private PortPanel pnlPort;

  public ApacheTomcatPanel ( InstallerFrame parent, InstallData idata )
  {
    // The heading text comes from the language pack, and the last argument is the icon resource
    // for this panel.
    super( parent, idata, parent.langpack.getString( "ApacheTomcatPanel.heading" ), null, null, "com/inet/setup/images/Components48.png" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, String> getRequiredVariables ()
  {
    Map<String, String> requiredVariables = super.getRequiredVariables();
    requiredVariables.put( "TOMCAT_CONTEXT_NAME", null);
    // The default path depends on SERVLET_REMOTE_INSTALL, compared case-insensitively against
    // "true". With an install path of /opt/app it becomes /opt/app/tomcat; for any other flag
    // value the default is the empty string.
    requiredVariables.put("TOMCAT_INSTALL_PATH" , "true".equalsIgnoreCase(idata.getVariable("SERVLET_REMOTE_INSTALL"))? idata.getInstallPath() + File.separatorChar + "tomcat" : "");
    requiredVariables.put( "SERVLET_REMOTE_INSTALL", null);
    requiredVariables.put( "TOMCAT_INSTALL_PORT", null);
    return requiredVariables;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.izforge.izpack.installer.IzPanel#panelActivate()
   */
  @Override
  public void panelActivate ()
  {
    // register in statistic
    idata.getStatHandler().notifyPanelActivation( this );

    // set variables from user input
    filteredVariables = readFilteredVariables( getRequiredVariables() );

    // This call comes after filteredVariables is assigned, so the following lines can read
    // TOMCAT_INSTALL_PATH and SERVLET_REMOTE_INSTALL from it.
    super.panelActivate();
    // This starting value is the install path itself; isValidated later replaces it with the
    // webapps subfolder of the normalized path.
    checkPath = new File( filteredVariables.getVariable( "TOMCAT_INSTALL_PATH" ) );
    pnlPath.isRemoteInstallation( filteredVariables.getVariable( "SERVLET_REMOTE_INSTALL" ) );
  }

  /**
   * Writes the entered values into the filtered variables and the summary.
   */
  public void panelFinish ()
  {
    // The context and port are stored unchanged, but the path depends on the remote flag and on
    // whether the path panel returned a value.
    filteredVariables.setVariable( "TOMCAT_CONTEXT_NAME", pnlContext.getContext() );
    filteredVariables.setVariable( "TOMCAT_INSTALL_PORT", pnlPort.getPort() );
    // for a remote installation or without a path the relative "tomcat" folder is used
    if( pnlPath.getPath() != null && !"true".equalsIgnoreCase(filteredVariables.getVariable("SERVLET_REMOTE_INSTALL")) )
      filteredVariables.setVariable( "TOMCAT_INSTALL_PATH",  pnlPath.getPath());
    else
      filteredVariables.setVariable( "TOMCAT_INSTALL_PATH", "tomcat");

    // The numeric argument orders this panel's entries in the summary: context 0, port 1, path 3.
    putToSummary(parent.langpack.getString( "ApacheTomcatPanel.installPath" ), filteredVariables.getVariable("TOMCAT_INSTALL_PATH" ), 3 );

    putToSummary(parent.langpack.getString( "ServletPanel.servletContext" ), filteredVariables.getVariable("TOMCAT_CONTEXT_NAME" ), 0 );
    putToSummary(parent.langpack.getString( "ApacheTomcatPanel.port" ), filteredVariables.getVariable("TOMCAT_INSTALL_PORT" ), 1 );
  }

  /*
   * (non-Javadoc)
   *
   * @see com.izforge.izpack.installer.IzPanel#isValidated()
   */
  @Override
  public boolean isValidated ()
  {
    // Each sub-panel's isValidated returns the component that failed, or null when valid; focus is
    // moved to that component before rejecting.
    JComponent reselecet = null;
    reselecet = pnlContext.isValidated();
    if( pnlContext != null && reselecet != null )
    {
      reselecet.requestFocus();
      return false;
    }

    // When the path panel is hidden, the path and port checks, the directory tests and the write
    // probe are all skipped. The default path is set and the panel finishes immediately.
    if( pnlPath != null && !pnlPath.isVisible() )
    {
      // path panel is hidden: use the default tomcat path
      pnlPath.setPath( idata.getInstallPath() + File.separatorChar + "tomcat" );
      panelFinish();
      return true;
    }

    reselecet = pnlPath.isValidated();
    if( pnlPath != null && reselecet != null )
    {
      reselecet.requestFocus();
      return false;
    }

    reselecet = pnlPort.isValidated();
    if( pnlPort != null && reselecet != null )
    {
      reselecet.requestFocus();
      return false;
    }

    // normalize the path and test whether it is possible to create a file
    String installPath = pnlPath.getPath();
    boolean ok = true;
    // rootPath keeps the absolute form of the input, while installPath loses one trailing
    // separator and then a trailing "webapps". For example, /opt/tomcat/webapps leaves
    // /opt/tomcat/ in the path field, with checkPath pointing at its webapps folder.
    File rootPath = new File( installPath ).getAbsoluteFile();
    installPath = rootPath.toString();
    if(installPath.endsWith( File.separator ))
      installPath = installPath.substring(0, installPath.length() - 1);
    if(installPath.endsWith("webapps"))
      installPath = installPath.substring(0, installPath.length() - "webapps".length());
    pnlPath.setPath( installPath );
    checkPath = new File( installPath + File.separatorChar + "webapps" );
    // An existing plain file at the chosen root cannot serve as a Tomcat directory.
    if(rootPath.exists() && !rootPath.isDirectory())
    {
      // is it another file.
      emitError( null, parent.langpack.getString( "TargetPanel.nodir" ) );
      ok = false;
    }
    else
    {
      // A context folder that already exists under webapps is only a warning. Validation continues
      // only if askQuestion returns 47.
      if(rootPath.exists() && checkPath.exists())
      {
        // test for context
        File checkContext = new File( installPath + File.separatorChar + "webapps" + File.separatorChar + pnlContext.getContext() );

        if(checkContext.exists())
        {
          // ask to use context
          ok = askQuestion( parent.langpack.getString( "installer.Message" ), parent.langpack.getString( "ApacheTomcatPanel.contextExists" ), 0 ) == 47;
        }
      }
      else
      {
        // The root or its webapps folder is missing. The user is asked, and again only a return of
        // 47 lets validation continue.
        ok = askQuestion( parent.langpack.getString( "installer.Message" ), parent.langpack.getString( "ApacheTomcatPanel.noTomcatPath" ), 0 ) == 47;
      }
    }
    if( ok )
    {
      try
      {
        // Write access is probed in webapps when it exists, otherwise in the root folder or its
        // nearest existing parent; the probe file is removed at JVM exit.
        if( checkPath.exists() )
        {
          File tempFile = File.createTempFile( "ccsetup", null, checkPath );
          tempFile.deleteOnExit();
        }
        else
        {
          // This walks up to the nearest existing ancestor. If none exists, probeDir becomes null,
          // and createTempFile then uses the default temporary directory.
          File probeDir = rootPath;
          while( probeDir != null && !probeDir.exists() )
          {
            probeDir = probeDir.getParentFile();
          }
          File tempFile = File.createTempFile( "ccsetup", null, probeDir );
          tempFile.deleteOnExit();
        }
      }
      catch( Exception e )
      {
        // The {0} placeholder in the language-pack message is replaced by the folder that was
        // probed.
        String errorMsg = parent.langpack.getString( "installer.no_write_permissions1" );
        // The message names webapps or the chosen root, so the user sees where write access
        // failed.
        errorMsg = errorMsg.replace( "{0}", checkPath.exists()?checkPath.getAbsolutePath():rootPath.getAbsolutePath() );
        emitError( null, errorMsg );

        ok = false;
      }
    }
    if( !ok )
      return false;
    // Variables and summary entries are written only once every check above has passed. The final
    // result still depends on the superclass validation.
    panelFinish();
    return super.isValidated();
  }

  /*
   * (non-Javadoc)
   *
   * @see com.inet.setup.panels.AbstractPanel#initPanelGUI()
   */
  @Override
  public JPanel initPanelGUI ()
  {
    JPanel localPanel = new JPanel();
    // Layout
    localPanel.setLayout( new GridBagLayout() );

    // All three sub-panels take their initial values from filteredVariables, so panelActivate must
    // have assigned it before this runs.
    pnlContext = new ContextPanel( parent, filteredVariables.getVariable( "TOMCAT_CONTEXT_NAME" ), this);
    pnlContext.setName( "pnlContext" );
    localPanel.add( pnlContext, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_TOP, 0, 0 ) );

    pnlPort = new PortPanel( parent, filteredVariables.getVariable( "TOMCAT_INSTALL_PORT" ), this);
    pnlPort.setName( "pnlPort" );
    localPanel.add( pnlPort, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0 ) );

    pnlPath = new PathPanel( parent, filteredVariables.getVariable( "TOMCAT_INSTALL_PATH" ), this );
    pnlPath.setName( "pnlPath" );
    localPanel.add( pnlPath, new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0 ) );

    // fill the remaining space
    localPanel.add( new JPanel(), new GridBagConstraints( 0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, GUIUtils.INSETS_NULL, 0, 0 ) );

    // The width-relevant components of all three sub-panels are passed in a single call, so they
    // are sized as one group.
    recalcWidthForComponent( pnlContext.getComponentsForWidthCalculation(), pnlPath.getComponentsForWidthCalculation(),  pnlPort.getComponentsForWidthCalculation() );
    return localPanel;
  }
}
