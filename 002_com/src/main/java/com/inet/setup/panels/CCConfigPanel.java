package com.inet.setup.panels;

import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.setup.Constants;
import com.inet.setup.GUIUtils;
import com.inet.setup.panels.util.JsonCreator;
import com.inet.setup.panels.widget.GeneralConfigPanel;
import com.inet.setup.panels.widget.LoginConfigPanel;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.util.Debug;

import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * {@link AbstractPanel} for ccserver installation.
 *
 */
public class CCConfigPanel extends AbstractPanel
{

  private static final long serialVersionUID = 1L;

  /** main panel - contains configuration features and the remote interface panel */
  private JPanel localPanel;

  /** {@link GeneralConfigPanel} */
  private GeneralConfigPanel pnlGeneralConfig;

  /** {@link LoginConfigPanel} */
  private LoginConfigPanel pnlRemoteInterface;

  /**
   * Headline label of the panel.
   */
  private JLabel lblEditConfig;

  /**
   * Filtered variables of the installation data
   */
  private FilteredVariables filteredVariables;

  /**
   * Current configuration
   */
  private Configuration config;

  /**
   * Id of last chosen config. (It is set / reset by the panel itself.)
   */
  private String chosenConfigId;

  /**
   * Stays empty until validation copies the password from the login panel, and panelFinish writes
   * it out as REMOTE_ADMIN_PASSWORD.
   */
  private String masterPassword = "";

  /**
   * This is set to true if there exists a remotelogin.xml file.
   */
  private boolean oldPasswordExists;

  /**
   * Simple event handler. Manages switches enabling / disabling the remote interface features.
   */
  private LocalBehavior localBehavior = new LocalBehavior();

  public CCConfigPanel ( InstallerFrame parent, InstallData idata )
  {
    super( parent, idata, parent.langpack.getString( "CCConfigPanel.heading" ), null, null, "com/inet/setup/images/Database48.png" );
  }

  /*
   * (non-Javadoc)
   *
   * @see com.inet.setup.panels.AbstractPanel#getRequiredVariables()
   */
  @Override
  public Map<String, String> getRequiredVariables ()
  {

    Map<String, String> requiredVariables = super.getRequiredVariables();

    requiredVariables.put( "SERVICE_INSTALL_PORT", null );
    requiredVariables.put( "APACHEPHP_INSTALL_PORT", null );

    requiredVariables.put( "ADD_TO_CONFIG", null );
    requiredVariables.put( "SELECTED", null );
    requiredVariables.put( "SELECTED_PROPERTY", null );
    requiredVariables.put( "SCOPE_NAME", null );
    requiredVariables.put( "CONFIG_NAME", null );
    requiredVariables.put( "INSTALL_PATH", null );
    requiredVariables.put( "REMOTE_ADMIN_PASSWORD", null);
    requiredVariables.put( "SCOPE_CONFIG", null );
    requiredVariables.put( "CONFIG_NAME_XML", null );
    requiredVariables.put( "SERVLET_REMOTE_INSTALL", null );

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

    // actual path
    String path = filteredVariables.getVariable( "INSTALL_PATH" );

    // with the actual path it can be found out if there exists a remotelogin.xml file.
    if(path != null)
      oldPasswordExists = new File( path, "remotelogin.xml" ).exists();

    // The remotelogin.xml check above must run before this call, because the login panel is built
    // with that flag.
    super.panelActivate();

    // it is a server installation if any of the server features is selected
    boolean isServer = idata.getRules().isConditionTrue( "izpack.selected.CCRunTime" )
        || idata.getRules().isConditionTrue( "izpack.selected.CCService" )
        || idata.getRules().isConditionTrue( "izpack.selected.CCDeamon" )
        || idata.getRules().isConditionTrue( "izpack.selected.CCIIS" )
        || idata.getRules().isConditionTrue( "izpack.selected.CCApache" );
    pnlGeneralConfig.setServerInstallation( isServer );

    // Starts true so that a config loaded by a branch which does not set the flag is always
    // applied to the fields.
    boolean configIsNewOrChanged = true;
    // switch on / off
    pnlRemoteInterface.updateCmbboxPermissionLogin( filteredVariables.getVariable( "SERVLET_REMOTE_INSTALL" ), idata.getRules()
        .isConditionTrue( "installservlet" ) );

    // get the configuration chosen in the previous panel, if the user has chosen one
    try
    {
      ConfigurationManager configManager = ConfigurationManager.getInstance();
      String scopeName = filteredVariables.getVariable( "SCOPE_NAME" );
      int scope = Constants.getScopeValue( scopeName );

      // get data about chosen config
      String selectedConfigImport = filteredVariables.getVariable( "SELECTED" );
      // Calls such as this one and the split below can throw on a null or malformed selection; the
      // outer catch swallows any exception, leaving the fields and the config as they were.
      pnlRemoteInterface.setSelectedConfigAction( selectedConfigImport );
      // sets flag - was servlet installed?
      pnlRemoteInterface.setServletInstallationFlag( idata.getRules().isConditionTrue( "installservlet" ) );
      
      if( selectedConfigImport.equalsIgnoreCase( "CREATE_FROM_LOCAL" ) )
      {
        // user has selected a config from the list of existing configs.
        String selectedProperty = filteredVariables.getVariable( "SELECTED_PROPERTY" );

        // SELECTED_PROPERTY has the form "scope::configId"; a value without "::" throws here and
        // is swallowed by the outer catch.
        String[] split = selectedProperty.split( "::" );

        // configIsNewOrChanged: if a different config was selected last time --> reload stuff.
        configIsNewOrChanged = !split[1].equals( chosenConfigId );
        chosenConfigId = split[1];

        config = configManager.get( Constants.getScopeValue( split[0] ), split[1] );

      }
      else if( selectedConfigImport.equalsIgnoreCase( "CREATE_FROM_PROPS" ) )
      {
        // user has chosen a sample / saved configuration file.

        // no configuration object in this case.
        config = null;

        // get name sample config
        String selectedProperty = filteredVariables.getVariable( "SELECTED_PROPERTY" );
        // For a properties file the file path itself serves as the remembered id.
        configIsNewOrChanged = !selectedProperty.equals( chosenConfigId );
        chosenConfigId = selectedProperty;

        Properties properties = new Properties();
        FileInputStream fis = null;
        try
        {

          fis = new FileInputStream( selectedProperty );
          properties.load( fis );

          // if no change in config name: don't propagate or execute stuff
          if( !properties.isEmpty() && configIsNewOrChanged )
          {
            // set checkbox according to sample config.
            pnlGeneralConfig.setActivateRemote( String.valueOf( Boolean.TRUE ).equalsIgnoreCase( properties.getProperty( "remoteInterface.enabled" ) ) );

            String propertyLoginUrl = properties.getProperty( "permission.loginurl" );
            if( propertyLoginUrl != null && propertyLoginUrl.length() > 0 )
            {
              pnlRemoteInterface.setLoginURL( propertyLoginUrl );
            }

            // get port
            String propertyPort = properties.getProperty( "listener.port" );
            if( propertyPort != null && propertyPort.length() > 0 )
              pnlGeneralConfig.setPort( propertyPort );
          }
        }
        catch( Throwable e )
        {

        }
        finally
        {
          try
          {
            if( fis != null )
              fis.close();
          }
          catch( IOException e )
          {
            Debug.error( e, getClass() );
          }
        }
      }
      else if( selectedConfigImport.equalsIgnoreCase( "CREATE_NEW" ) )
      {
        // user has selected to create a config new, but doesn't want to use a sample config for that.

        // look for a change in the config name, only if the name has changed the variables will be read from the config / the fields inited
        configIsNewOrChanged = !"CreateNew".equals( chosenConfigId );
        chosenConfigId = "CreateNew";

        // no configuration object in this case.
        config = null;

        // initial: set checkbox of remote activation to true.
        if( configIsNewOrChanged )
        {
          pnlGeneralConfig.setActivateRemote( true );
          pnlRemoteInterface.setLoginURL( null );
          // Default listener port used when no config supplies one; the same value is the fallback
          // written in panelFinish.
          pnlGeneralConfig.setPort( "9000" );
        }

      }
      else
      {
        String name = filteredVariables.getVariable( "CONFIG_NAME" );
        // configIsNewOrChanged: if a different config was selected last time --> reload stuff.
        configIsNewOrChanged = !name.equals( chosenConfigId );
        chosenConfigId = name;
        config = configManager.get( scope, chosenConfigId );
      }
    }
    catch( Exception ex )
    {
      // do nothing
    }

    // Only a config that is new or changed overwrites the fields; the properties-file branch sets
    // config to null and fills the fields itself.
    if( config != null && configIsNewOrChanged )
    {
      // use data from chosen config

      // reset fields according to what is written in config.
      if( config.get( "listener.port" ) != null && config.get( "listener.port" ).length() > 0 )
      {
        pnlGeneralConfig.setPort( config.get( "listener.port" ) );
      }

      // Remote Interface
      if( config.get( "remoteInterface.enabled" ) != null )
      {
        pnlGeneralConfig.setActivateRemote( String.valueOf( Boolean.TRUE ).equalsIgnoreCase( config.get( "remoteInterface.enabled" ) ) );
      }
      else
      {
        pnlGeneralConfig.setActivateRemote( true );
      }

      String permisionLoginUrl = config.get( "permission.loginurl" );
      if( permisionLoginUrl != null && permisionLoginUrl.length() > 0 )
      {
        pnlRemoteInterface.setLoginURL( permisionLoginUrl );
      }

      // Adhoc activation, in a headless environment always true
      if( config.get( "adhoc.enabled" ) != null && config.get( "adhoc.enabled" ).length() > 0 && !GraphicsEnvironment.isHeadless() )
      {
        pnlGeneralConfig.setAdhocSelected( String.valueOf( Boolean.TRUE ).equalsIgnoreCase( config.get( "adhoc.enabled" ) ) );
      }
      else
      {
        pnlGeneralConfig.setAdhocSelected( true );
      }

      // Permission-Login
      if( config.get( "permission.logintype" ) != null && config.get( "permission.logintype" ).length() > 0 )
      {
        pnlRemoteInterface.setPermissionType(config.get( "permission.logintype" ));
      }else
      {
        pnlRemoteInterface.setPermissionType("automatic");
      }
    }
  }//end methode panelActivate

  /**
   * Sets the corresponding values into the filtered variables and the summary.
   */
  public void panelFinish ()
  {
    String jsonString = filteredVariables.getVariable("ADD_TO_CONFIG");
    HashMap<String, String> mapFromJsonString;

    // An unparseable or empty ADD_TO_CONFIG value is replaced by an empty map, so earlier entries
    // are lost and rebuilt from the current fields.
    if(jsonString != null && jsonString.trim().length() > 0){
    	try {
    		mapFromJsonString = JsonCreator.createMapFromJson(jsonString);
    	}catch( IllegalArgumentException iae) {
    		mapFromJsonString = new HashMap<String, String>();
    	}catch (NullPointerException npe) {
			mapFromJsonString = new HashMap<String, String>();
    	}
    }else{
    	mapFromJsonString = new HashMap<String, String>();
    }

    mapFromJsonString.put( "remoteInterface.enabled", pnlGeneralConfig.isActivateRemote()? "true" : "false");
    // The IP filter is taken only in headless mode, matching the summary line written further
    // down.
    if(GraphicsEnvironment.isHeadless()){
    	mapFromJsonString.put( "remoteInterface.ipfilter", pnlRemoteInterface.getIPFilter());
    }
      mapFromJsonString.put( "adhoc.enabled", pnlGeneralConfig.isAdhocSelected()? "true" : "false");
      // Permission-Login
	  mapFromJsonString.put("permission.logintype", pnlRemoteInterface.getPermissionType());
      final String loginURL = pnlRemoteInterface.getLoginURL();
      // The login URL is stored only while its field is enabled, but the summary always shows it.
      if( loginURL != null && pnlRemoteInterface.isLoginURLEnabled() ){
        mapFromJsonString.put( "permission.loginurl", loginURL );
      }

    // The port is recorded only for server installations; both service and Apache PHP ports get
    // the same value.
    if( pnlGeneralConfig.isServerInstallation() )
    {
      filteredVariables.setVariable( "SERVICE_INSTALL_PORT", pnlGeneralConfig.getPort() );
      filteredVariables.setVariable( "APACHEPHP_INSTALL_PORT", pnlGeneralConfig.getPort() );

      putToSummary( parent.langpack.getString( "CCConfigPanel.port" ), filteredVariables.getVariable( "SERVICE_INSTALL_PORT" ), 0 );
      // A disabled general config panel writes the default port 9000 instead of the entered one.
      mapFromJsonString.put( "listener.port", pnlGeneralConfig.isEnabled()? pnlGeneralConfig.getPort() : "9000");
    }
    jsonString = JsonCreator.createJsonFromMap( mapFromJsonString );
    filteredVariables.setVariable( "ADD_TO_CONFIG", jsonString );

    filteredVariables.setVariable( "REMOTE_ADMIN_PASSWORD", masterPassword );
    // Builds the "scope/config xml name" path from the two variables read in panelActivate.
    filteredVariables.setVariable( "SCOPE_CONFIG", filteredVariables.getVariable( "SCOPE_NAME" ) + "/" + filteredVariables.getVariable( "CONFIG_NAME_XML" ) );

    if(GraphicsEnvironment.isHeadless())
      putToSummary( parent.langpack.getString( "IPFilterPanel.remoteIPFilter" ), pnlRemoteInterface.getIPFilter(), 2 );

    putToSummary( parent.langpack.getString( "CCConfigPanel.permission.login" ), pnlRemoteInterface.getPermissionTypeI18N(), 3 );
    putToSummary( parent.langpack.getString( "CCConfigPanel.remoteServletUrl" ), loginURL, 4 );

    // Remote Interface
    putToSummary( parent.langpack.getString( "CCConfigPanel.remote.activate.long" ), pnlGeneralConfig.isActivateRemote() ? parent.langpack.getString( "installer.yes" ) : parent.langpack.getString( "installer.no" ), 1 );

    // Adhoc activation
    putToSummary( parent.langpack.getString( "AdhocActivationPanel.activateAdhoc" ), pnlGeneralConfig.isAdhocSelected() ? parent.langpack.getString( "installer.yes" ) : parent.langpack.getString( "installer.no" ) , 6);
  }//end methode panelFinish

  /*
   * (non-Javadoc)
   *
   * @see com.izforge.izpack.installer.IzPanel#isValidated()
   */
  @Override
  public boolean isValidated ()
  {
    JComponent reselecet = null;
    // The sub panel is used before its null check, so the null test in the next line never
    // protects this call.
    reselecet = pnlGeneralConfig.isValidated();
    if( pnlGeneralConfig != null && reselecet != null )
    {
      reselecet.requestFocus();
      return false;
    }

    reselecet = pnlRemoteInterface.isValidated();
    if( pnlRemoteInterface != null && reselecet != null )
    {
      reselecet.requestFocus();
      return false;
    }

    // The password is captured only after both sub panels have validated, just before the values
    // are written out.
    masterPassword = pnlRemoteInterface.getMasterPassword();

    panelFinish();

    return super.isValidated();
  }//end methode isValidated

  /*
   * (non-Javadoc)
   *
   * @see com.inet.setup.panels.AbstractPanel#initPanelGUI()
   */
  @Override
  public JPanel initPanelGUI ()
  {
    localPanel = new JPanel();
    // make no border on panel
    localPanel.setBorder( BorderFactory.createEmptyBorder() );
    // Layout
    localPanel.setLayout( new GridBagLayout() );

    lblEditConfig = new JLabel( parent.langpack.getString( "CCConfigPanel.additional.config" ) );

    /** configuration panel */
    pnlGeneralConfig = new GeneralConfigPanel( parent, "9000", this );
    pnlGeneralConfig.setName( "pnlGeneralConfig" );
    pnlGeneralConfig.addActionListener( localBehavior );

    /** remote interface configuration panel */
    pnlRemoteInterface = new LoginConfigPanel( parent, this, oldPasswordExists, filteredVariables.getVariable("SERVLET_REMOTE_INSTALL"), filteredVariables.getVariable("INSTALL_PATH"), filteredVariables.getVariable("SELECTED"), idata.getRules().isConditionTrue("installservlet"));
    pnlRemoteInterface.setName( "pnlRemoteInterface" );

    localPanel.add( lblEditConfig, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.INSETS_TOP_HALF, 0, 0 ) );

    localPanel.add( pnlGeneralConfig, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0 ) );
    localPanel.add( pnlRemoteInterface, new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0 ) );

    // fill the remaining space
    localPanel.add( new JPanel(), new GridBagConstraints( 0, 4, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, GUIUtils.INSETS_BOTTOM, 0, 0 ) );

    recalcWidthForComponent( pnlGeneralConfig.getComponentsForWidthCalculation(), pnlRemoteInterface.getComponentsForWidthCalculation() );
    return localPanel;
  }//end methode initPanelGUI


  /**
   * Class used as Handler to enable/disable the RemoteInterface Panel
   *
   */
  private class LocalBehavior implements ActionListener
  {
    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed ( ActionEvent e )
    {
      if( e.getSource().equals( pnlGeneralConfig ) )
      {
        String actionCommand = e.getActionCommand();
        // The general config panel sends the remote-activation state as a "true" or "false" action
        // command; the remote interface panel is enabled only for "true".
        if( Boolean.parseBoolean( actionCommand ) )
        {
          pnlRemoteInterface.setEnabled( true );
        }
        else
        {
          pnlRemoteInterface.setEnabled( false );
        }
      }
    }//end methode actionPerformed
  }//end class LocalBehavior

}//end class CCConfigPanel
