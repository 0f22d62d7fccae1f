package com.inet.setup.panels;

import com.inet.setup.GUIUtils;
import com.inet.setup.panels.widget.ContextPanel;
import com.inet.setup.panels.widget.GlassFishServerPanel;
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
 * Panel used to install GlassFish.
 */
public class GlassFishPanel extends AbstractPanel {

  private static final long serialVersionUID = 1L;

  private ContextPanel pnlContext;
  private PathPanel pnlPath;
  private GlassFishServerPanel pnlServer;
  private File checkPath;
  private FilteredVariables filteredVariables;
  private PortPanel pnlPort;

  /**
   * constructor
   *
   * @param parent the parent
   * @param idata the install data
   */
  public GlassFishPanel( InstallerFrame parent, InstallData idata ) {
    super( parent, idata, parent.langpack.getString( "GlassFishPanel.heading" ), null, null, "com/inet/setup/images/Components48.png" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, String> getRequiredVariables() {
    Map<String, String> requiredVariables = super.getRequiredVariables();
    requiredVariables.put( "GLASSFISH_CONTEXT_NAME", null );

    // preset the path if we have remote installation mode
    requiredVariables.put( "GLASSFISH_INSTALL_PATH", "true".equalsIgnoreCase( idata.getVariable( "SERVLET_REMOTE_INSTALL" ) )
            ? idata.getInstallPath() + File.separatorChar + "glassfish" : "" );
    requiredVariables.put( "GLASSFISH_DOMAIN_NAME", "domain1" );
    requiredVariables.put( "SERVLET_REMOTE_INSTALL", null );
    requiredVariables.put( "GLASSFISH_INSTALL_PORT", null );
    return requiredVariables;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void panelActivate() {
    idata.getStatHandler().notifyPanelActivation( this );
    filteredVariables = readFilteredVariables( getRequiredVariables() );
    super.panelActivate();
    // The path is read from the variables here rather than the path field, so before validation
    // runs it points at the install root itself, not at the autodeploy folder.
    checkPath = new File( filteredVariables.getVariable( "GLASSFISH_INSTALL_PATH" ) );
    pnlPath.isRemoteInstallation( filteredVariables.getVariable( "SERVLET_REMOTE_INSTALL" ) );
  }

  /**
   * Stores the entered values and adds them to the summary.
   */
  public void panelFinish() {
    // set values to idata
    filteredVariables.setVariable( "GLASSFISH_CONTEXT_NAME", pnlContext.getContext() );
    filteredVariables.setVariable( "GLASSFISH_DOMAIN_NAME", pnlServer.getServerName() );
    filteredVariables.setVariable( "GLASSFISH_INSTALL_PORT", pnlPort.getPort() );

    // default for remote installation is "glassfish" folder inside installation root 
    if( pnlPath.getPath() == null || "true".equalsIgnoreCase( filteredVariables.getVariable( "SERVLET_REMOTE_INSTALL" ) ) ) {
      // In remote mode the stored path is the relative name "glassfish", not the absolute path set
      // in validation.
      filteredVariables.setVariable( "GLASSFISH_INSTALL_PATH", "glassfish" );
    } else {
      filteredVariables.setVariable( "GLASSFISH_INSTALL_PATH", pnlPath.getPath() );
    }

    // The last argument to putToSummary differs between entries (4 for the path, 0 for the
    // context).
    putToSummary( parent.langpack.getString( "GlassFishPanel.installPath" ), filteredVariables.getVariable( "GLASSFISH_INSTALL_PATH" ) ,4);
    putToSummary( parent.langpack.getString( "ServletPanel.servletContext" ), filteredVariables.getVariable( "GLASSFISH_CONTEXT_NAME" ) ,0);

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isValidated() {
    JComponent reselecet = null;

    // validate context
    reselecet = pnlContext.isValidated();
    if( pnlContext != null && reselecet != null ) {
      reselecet.requestFocus();
      return false;
    }

    // validate port
    reselecet = pnlPort.isValidated();
    if( pnlPort != null && reselecet != null ) {
      reselecet.requestFocus();
      return false;
    }

    // A hidden path panel means the path is not user-chosen; it is forced to the glassfish folder
    // under the install root and all path checks are skipped.
    if( pnlPath != null && !pnlPath.isVisible() ) {
      // no validation for path needed
      pnlPath.setPath( idata.getInstallPath() + File.separatorChar + "glassfish" );
      // Panel finish must run before returning true, because the values are only copied into the
      // variables there.
      panelFinish();
      return true;
    }

    // validate path
    reselecet = pnlPath.isValidated();
    if( pnlPath != null && reselecet != null ) {
      reselecet.requestFocus();
      return false;
    }

    String installPath = pnlPath.getPath();

    boolean ok = true;

    // check if installation path is illegal
    File rootPath = new File( installPath ).getAbsoluteFile();
    // Making the path absolute first means relative input like "x" is checked and stored as a full
    // path under the working directory.
    installPath = rootPath.toString();

    // normalize the path
    if( installPath.endsWith( File.separator ) )
      installPath = installPath.substring( 0, installPath.length() - 1 );

    // The normalized path is written back so panel finish stores this form and not what was typed.
    pnlPath.setPath( installPath );
    // build full path for glassfish
    checkPath = new File( installPath + File.separatorChar + "glassfish" + File.separatorChar + "domains" + File.separatorChar + pnlServer.getServerName() + File.separatorChar + "autodeploy" );

    // check if root path exists
    if( ( rootPath.exists() && !rootPath.isDirectory() ) ) {
      // target is no directory
      emitError( null, parent.langpack.getString( "TargetPanel.nodir" ) );
      ok = false;
    } else {
      // glassfish installation was found, check if context exists
      if( rootPath.exists() && checkPath.exists() ) {
        // A folder named like the context inside autodeploy means that context is already
        // deployed; the user must confirm before it is overwritten.
        if( new File( checkPath.getAbsolutePath() + File.separatorChar + pnlContext.getContext() ).exists() ) {
          // yes/no question, continue only on "yes" (47)
          ok = askQuestion( parent.langpack.getString( "installer.Message" ), parent.langpack.getString( "GlassFishPanel.contextExists" ), 0 ) == 47;
        }
      } else {
        // no glassfish installation was found, ask whether to continue anyway
        ok = askQuestion( parent.langpack.getString( "installer.Message" ), parent.langpack.getString( "GlassFishPanel.noGlassFishPath" ), 0 ) == 47;
      }

    }

    // check for write permissions
    if( ok ) {
      // Write access is probed by creating a temp file in the deepest folder that exists,
      // autodeploy if present, otherwise the root or its nearest existing parent. The file is
      // removed only when the JVM exits.
      try {
        if( checkPath.exists() ) {
          File tempFile = File.createTempFile( "ccsetup", null, checkPath );
          tempFile.deleteOnExit();
        } else {
          File probeDir = rootPath;
          while( probeDir != null && !probeDir.exists() ) {
            probeDir = probeDir.getParentFile();
          }
          File tempFile = File.createTempFile( "ccsetup", null, probeDir );
          tempFile.deleteOnExit();
        }
      } catch( Exception e ) {
        String errorMsg = parent.langpack.getString( "installer.no_write_permissions1" );
        // The message names the autodeploy folder or the chosen root, so the user sees which folder
        // lacked permission.
        errorMsg = errorMsg.replace( "{0}", checkPath.exists() ? checkPath.getAbsolutePath() : rootPath.getAbsolutePath() );
        emitError( null, errorMsg );
        ok = false;
      }
    }

    if( !ok )
      return false;

    // set the information to idata
    panelFinish();

    return super.isValidated();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JPanel initPanelGUI() {
    JPanel localPanel = new JPanel();
    localPanel.setLayout( new GridBagLayout() );

    // initialize the context panel
    pnlContext = new ContextPanel( parent, filteredVariables.getVariable( "GLASSFISH_CONTEXT_NAME" ), this );
    pnlContext.setName( "pnlContext" );
    // Rows 0 to 3 hold the sub panels in order; row 4 takes all spare vertical space so they stay
    // at the top.
    localPanel.add( pnlContext, new GridBagConstraints( 0, 0, 1, 1, 1D, 0D, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_TOP, 0, 0 ) );

    // initialize the server panel
    pnlServer = new GlassFishServerPanel( parent, filteredVariables.getVariable( "GLASSFISH_DOMAIN_NAME" ) );
    pnlServer.setName( "pnlServer" );
    localPanel.add( pnlServer, new GridBagConstraints( 0, 1, 1, 1, 1D, 0D, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0 ) );

    // initialize the port panel
    pnlPort = new PortPanel( parent, filteredVariables.getVariable( "GLASSFISH_INSTALL_PORT" ), this );
    pnlPort.setName( "pnlPort" );
    localPanel.add( pnlPort, new GridBagConstraints( 0, 2, 1, 1, 1D, 0D, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0 ) );

    // initialize the path panel
    pnlPath = new PathPanel( parent, filteredVariables.getVariable( "GLASSFISH_INSTALL_PATH" ), this );
    pnlPath.setName( "pnlPath" );
    localPanel.add( pnlPath, new GridBagConstraints( 0, 3, 1, 1, 1D, 0D, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0 ) );

    // add dummy panel, so the layout of the panel is coherent
    localPanel.add( new JPanel(), new GridBagConstraints( 0, 4, 1, 1, 1D, 1D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, GUIUtils.INSETS_NULL, 0, 0 ) );
    // Aligning widths across all four sub panels needs them all built, so this comes after every
    // panel is created.
    recalcWidthForComponent( pnlContext.getComponentsForWidthCalculation(), pnlPath.getComponentsForWidthCalculation(), pnlServer.getComponentsForWidthCalculation(), pnlPort.getComponentsForWidthCalculation() );
    return localPanel;
  }

}
