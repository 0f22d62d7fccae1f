package com.inet.setup.panels;

import com.inet.setup.GUIUtils;
import com.inet.setup.panels.widget.ContextPanel;
import com.inet.setup.panels.widget.PathPanel;
import com.inet.setup.panels.widget.PortPanel;
import com.inet.setup.panels.widget.ServletVersionPanel;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class WeblogicPanel
  extends AbstractPanel
{

  /** Local panel */
  private JPanel localPanel;

  /** Path panel */
  private PathPanel pnlPath;

  /** Servlet version panel */
  private ServletVersionPanel pnlServletVersion;

  /** Context name panel */
  private ContextPanel pnlContext;

  /** Filtered variables */
  private FilteredVariables filteredVariables;

  /** Port panel */
  private PortPanel pnlPort;

  /**
   * Constructor
   *
   * @param parent Parent frame
   * @param idata Instalation data
   */
  public WeblogicPanel( InstallerFrame parent, InstallData idata )
  {
    super( parent, idata, parent.langpack.getString( "WeblogicPanel.heading" ), null, null, "com/inet/setup/images/Database48.png" );
  }

  /** 
   * Returns the variables that will be read from the inet file.
   * Each string in the set is the key which identifies a read variable.
   * The return value have to be a map of key value pairs,
   * where value is a preset value, which the variable will be initialized with,
   * if it can't be read from the inet file.
   */
  @Override
  public Map<String, String> getRequiredVariables()
  {
    final HashMap<String, String> requiredVariables = new HashMap<>();
    requiredVariables.put( "SERVLET_CONTEXT_NAME", "" );
    // The default path is the install path plus a "weblogic" subfolder, used when the inet file
    // has no value.
    requiredVariables.put( "SERVLET_INSTALL_PATH", idata.getInstallPath() + File.separatorChar + "weblogic" );
    requiredVariables.put( "SERVLET_REMOTE_INSTALL", "" );
    requiredVariables.put( "WEBLOGIC_SERVLET", "" );
    requiredVariables.put( "PORT", "" );
    return requiredVariables;
  }

  /**
   * Called when the panel becomes active.
   */
  @Override
  public void panelActivate()
  {
    idata.getStatHandler().notifyPanelActivation( this );
    filteredVariables = readFilteredVariables( getRequiredVariables() );
    // filteredVariables must be read before the base activation runs, because initPanelGUI reads
    // its initial values from it.
    super.panelActivate();
    // This runs after super.panelActivate() because pnlPath is created in initPanelGUI.
    pnlPath.isRemoteInstallation( filteredVariables.getVariable( "SERVLET_REMOTE_INSTALL" ) );
  }

  /**
   * This method is called immediately before the panel will be clicked next
   * time. Implement it in your custom panels.
   */
  public void panelFinish()
  {

    // "SERVLET_CONTEXT_NAME"
    filteredVariables.setVariable( "SERVLET_CONTEXT_NAME", pnlContext.getContext() );

    // "PORT"
    filteredVariables.setVariable( "PORT", pnlPort.getPort() );

    // "SERVLET_INSTALL_PATH"
    if( pnlPath.getPath() != null )
    {
      // A null path from the panel keeps the value already stored, either the one read from the
      // inet file or the default.
      filteredVariables.setVariable( "SERVLET_INSTALL_PATH", pnlPath.getPath() );
    }

    // "WEBLOGIC_SERVLET"
    filteredVariables.setVariable( "WEBLOGIC_SERVLET", pnlServletVersion.getServletVersion() );

    //put it to summary
    putToSummary( parent.langpack.getString( "WeblogicPanel.installPath" ), filteredVariables.getVariable( "SERVLET_INSTALL_PATH" ), 3 );
    // put into summary
    putToSummary( parent.langpack.getString( "ServletPanel.servletContext" ), filteredVariables.getVariable( "SERVLET_CONTEXT_NAME" ), 0 );
    // put into summary
    putToSummary( parent.langpack.getString( "ServletPanel.servletVersion" ), filteredVariables.getVariable( "WEBLOGIC_SERVLET" ), 1 );
    //putToSummary
    putToSummary( parent.langpack.getString( "WeblogicPanel.port" ), filteredVariables.getVariable( "PORT" ), 2 );

  }

  /**
   * Validated the panel and returns true or false.
   */
  @Override
  public boolean isValidated()
  {
    // Each check returns false at the first failing sub-panel after giving focus to the component
    // it returned; the path and port are checked only when the context passes.
    JComponent reselecet = null;

    // Test Servlet's context
    reselecet = pnlContext.isValidated();
    // The null test on pnlContext comes after pnlContext.isValidated() has already been called, so
    // it cannot stop a dereference.
    if( pnlContext != null && reselecet != null )
    {
      reselecet.requestFocus();
      return false;
    }

    // Test servlet's path
    if( pnlPath != null && pnlPath.isVisible() == false )
    {
      // When the path panel is hidden, its path is reset to the default under the install
      // directory instead of being validated. For example, an install path of /opt/app gives
      // /opt/app/weblogic.
      pnlPath.setPath( idata.getInstallPath() + File.separatorChar + "weblogic" );
    }
    else
    {
      reselecet = pnlPath.isValidated();
      if( pnlPath != null && reselecet != null )
      {
        reselecet.requestFocus();
        return false;
      }
    }

    // Test port
    reselecet = pnlPort.isValidated();
    if( pnlPort != null && reselecet != null )
    {
      reselecet.requestFocus();
      return false;
    }

    // Values are written back to the filtered variables and the summary only after every sub-panel
    // has passed, so a failed check leaves them unchanged.
    panelFinish();
    return super.isValidated();
  }

  @Override
  public JPanel initPanelGUI()
  {
    localPanel = new JPanel();
    localPanel.setLayout( new GridBagLayout() );

    // Servlet's context
    pnlContext = new ContextPanel( parent, filteredVariables.getVariable( "SERVLET_CONTEXT_NAME" ), this );
    pnlContext.setName( "pnlContext" );
    localPanel.add( pnlContext, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_TOP, 0, 0 ) );

    // Port
    pnlPort = new PortPanel( parent, "7001", this );
    pnlPort.setName( "pnlPort" );
    localPanel.add( pnlPort, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0 ) );

    // Servlet's path
    pnlPath = new PathPanel( parent, filteredVariables.getVariable( "SERVLET_INSTALL_PATH" ), this );
    pnlPath.setName( "pnlPath" );
    localPanel.add( pnlPath, new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0 ) );

    // Servlet version
    pnlServletVersion = new ServletVersionPanel( parent, filteredVariables.getVariable( "WEBLOGIC_SERVLET" ) );
    pnlServletVersion.setName( "pnlServletVersion" );
    localPanel.add( pnlServletVersion, new GridBagConstraints( 0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0 ) );

    // Filler
    localPanel.add( new JPanel(), new GridBagConstraints( 0, 4, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, GUIUtils.INSETS_NULL, 0, 0 ) );

    // The context, path and port panels are passed here so that their components get a shared
    // width. The servlet version panel is not included.
    recalcWidthForComponent( pnlContext.getComponentsForWidthCalculation(), pnlPath.getComponentsForWidthCalculation(), pnlPort.getComponentsForWidthCalculation() );

    return localPanel;
  }
}
