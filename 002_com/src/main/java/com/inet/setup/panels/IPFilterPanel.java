/*
 * Prefills an IP filter editor for the remote interface from the configuration source chosen
 * earlier in the installer, then stores the user's choice. panelActivate reads the import mode
 * (SELECTED), the source (SELECTED_PROPERTY, CONFIG_NAME, SCOPE_INT) and copies an existing
 * "remoteInterface.ipfilter" value or a detected address list into the editor. isValidated checks
 * the editor, then panelFinish merges the filter into the JSON map kept in ADD_TO_CONFIG and adds
 * a summary line. The fields chosenConfigId and alreadyAddedDefaults persist across activations,
 * so returning to the panel with the same source keeps the user's edits. initPanelGUI must run
 * before prefilling can reach the editor; without it, localPanel stays null and each step skips
 * the editor.
 */
package com.inet.setup.panels;

import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.gui.widget.IPFilterComponentPanel;
import com.inet.report.config.gui.widget.IPFilterModel;
import com.inet.report.config.gui.widget.IPFilterValidator;
import com.inet.setup.panels.util.IPFilterValueInterface;
import com.inet.setup.panels.util.IPFilterValues5;
import com.inet.setup.panels.util.JsonCreator;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.util.Debug;

import java.awt.GraphicsEnvironment;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Panel used to enter the IP filter for the remote interface.
 */
public class IPFilterPanel extends AbstractPanel {

  private static final long serialVersionUID = 1L;

  private IPFilterComponentPanel localPanel;
  /**
   * Set by panelActivate; panelFinish reads and writes through it, so validation must follow an
   * activation.
   */
  private FilteredVariables filteredVariables;
  /**
   * SELECTED_PROPERTY seen at the previous activation; comparing against it detects a changed
   * source.
   */
  private Object chosenConfigId;
  /**
   * True once a prefill branch has run for the current source; it is reset when the source
   * changes.
   */
  private boolean alreadyAddedDefaults;
  /**
   * constructor
   * 
   * @param parent
   * @param idata
   */
  public IPFilterPanel( InstallerFrame parent, InstallData idata ) {
    this(parent,idata,new IPFilterModel(),new IPFilterValidator());
    
  }
  IPFilterPanel( InstallerFrame parent, InstallData data, IPFilterModel model, IPFilterValidator validator) {
    super( parent, data, parent.langpack.getString( "IPFilterPanel.heading" ), null, null, "com/inet/setup/images/Database48.png" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, String> getRequiredVariables() {
    Map<String, String> requiredVariables = super.getRequiredVariables();
    requiredVariables.put( "SELECTED", null );
    requiredVariables.put( "SELECTED_PROPERTY", null );
    requiredVariables.put( "ADD_TO_CONFIG", null );
    requiredVariables.put( "CONFIG_NAME", null );
    requiredVariables.put( "SCOPE_INT", null );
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

    String selectedConfigImport = filteredVariables.getVariable( "SELECTED" );
    String selectedProperty = filteredVariables.getVariable( "SELECTED_PROPERTY" );
    // SCOPE_INT falls back to 4 when it is missing or not a number, e.g. "abc" gives 4; only the
    // USE_OLD branch uses it.
    int selectedScope=-1;
    try{
      selectedScope = Integer.parseInt(filteredVariables.getVariable( "SCOPE_INT" ));
    }catch(Exception e){
      selectedScope=4;
      
    }
    String selectedConfig=filteredVariables.getVariable( "CONFIG_NAME" );

    // On the first activation chosenConfigId is null, so any source counts as new.
    boolean configIsNewOrChanged = !selectedProperty.equals( chosenConfigId );
    if(configIsNewOrChanged) {
      // set flag to false, if config has changed
      alreadyAddedDefaults=false;
      
    }
    chosenConfigId = selectedProperty;
    
    // SELECTED_PROPERTY is read here as a properties file path. This branch does not set the flag,
    // so repeat activations rely on configIsNewOrChanged to avoid reapplying the same file.
    if( !alreadyAddedDefaults && selectedConfigImport != null && selectedConfigImport.equalsIgnoreCase( "CREATE_FROM_PROPS" ) ) {
      // we have selected create from property

      Properties properties = new Properties();
      FileInputStream fis = null;
      try {
        properties.load( fis=new FileInputStream( selectedProperty ) );
        // A missing "remoteInterface.ipfilter" key makes getProperty return null and throws here;
        // the catch below logs it and leaves the editor unchanged.
        if( !properties.isEmpty() && configIsNewOrChanged && properties.getProperty( "remoteInterface.ipfilter" ).length() > 0 ) {
          if( !GraphicsEnvironment.isHeadless() && localPanel != null ) {
            String ipFilter = properties.getProperty( "remoteInterface.ipfilter" );
            if( ipFilter != null && ipFilter.length() > 0 ) {
              localPanel.setFilter( ipFilter );
            }
          }
        }
      } catch( Exception e ) {
        Debug.error( e, getClass() );
      } finally {
          // The stream is closed whether loading succeeded or failed.
          if(fis!=null)
            try {
              fis.close();
            } catch( IOException e ) {
              Debug.error( e, getClass() );
            }
      }

    } else if( !alreadyAddedDefaults && selectedConfigImport != null && selectedConfigImport.equalsIgnoreCase( "CREATE_FROM_LOCAL" ) ) {
      // we have selected create from a local configuration

      // mark flag as used
      alreadyAddedDefaults=true;
      
      // split it, so we have the correct pair of scope and name
      String[] config = selectedProperty.split( "::" );
      // A source like "system::Main" selects scope 1 and name "Main"; any other prefix, e.g.
      // "user::Main", selects scope 2. A value that does not split into exactly two parts is
      // ignored.
      if( config.length == 2 ) {
        int scope = config[0].equalsIgnoreCase( "system" ) ? 1 : 2;
        Configuration configuration = ConfigurationManager.getInstance().get( scope, config[1] );
        if( configuration != null && localPanel != null ) {
          String ipFilter = configuration.get( "remoteInterface.ipfilter" );
          if( ipFilter != null && ipFilter.length() > 0 ) {
            localPanel.setFilter( ipFilter );
          }

        }
      }
    } else if( !alreadyAddedDefaults && selectedConfigImport != null && selectedConfigImport.equalsIgnoreCase( "USE_OLD" ) ) {
      // we have selected an old existing entry

      // mark flag as used
      alreadyAddedDefaults=true;

      // USE_OLD looks up the existing configuration by CONFIG_NAME and the parsed scope instead of
      // SELECTED_PROPERTY.
      Configuration configuration = ConfigurationManager.getInstance().get( selectedScope, selectedConfig );
      if( configuration != null && localPanel != null ) {
        String ipFilter = configuration.get( "remoteInterface.ipfilter" );
        if( ipFilter != null && ipFilter.length() > 0 ) {
          localPanel.setFilter( ipFilter );
        }

      }
    } else if( selectedConfigImport != null && selectedConfigImport.equalsIgnoreCase( "CREATE_NEW" ) && !alreadyAddedDefaults ) {
      // mark flag as used
      alreadyAddedDefaults=true;
      // we have selected an completly new entry

      // set preferred address as default preference and add to config, when selected
      IPFilterValueInterface ipfetcher = null;
      try {
        // The address fetcher is loaded by name; any failure to find or create it falls back to
        // IPFilterValues5.
        ipfetcher = (IPFilterValueInterface)Class.forName( "com.inet.setup.panels.util.IPFilterValues6" ).newInstance();
      } catch( Exception e ) {
        ipfetcher = new IPFilterValues5();
      }

      if( localPanel != null ) {
        String ipFilter = ipfetcher.getAvailableIPAddresses();
        if( ipFilter != null && ipFilter.length() > 0 ) {
          localPanel.setFilter( ipFilter );
        }

      }
    }
  }

  /**
   * Stores the chosen IP filter in the configuration properties and adds it to the summary.
   */
  private void panelFinish() {

    // ADD_TO_CONFIG holds a JSON object shared with other panels. A blank value or one JsonCreator
    // rejects with IllegalArgumentException or NullPointerException starts an empty map, dropping
    // earlier entries. Otherwise existing keys are kept and only the filter key is replaced.
    String variable = filteredVariables.getVariable( "ADD_TO_CONFIG" );
    HashMap<String, String> map = null;
    if( variable != null && variable.trim().length() > 0 ){
      try {
        map = JsonCreator.createMapFromJson( variable );
      } catch( IllegalArgumentException iae) {
        map = new HashMap<>();
      } catch( NullPointerException npe) {
        map = new HashMap<>();
      }
    } else {
      map = new HashMap<>();
    }

    // Without an editor, e.g. in headless mode, an empty filter is stored.
    String ipfilter = "";
    if( localPanel != null ) {
      ipfilter = localPanel.getChosenFilter();
    }

    // set ipfilter as configuration property
    map.put( "remoteInterface.ipfilter", ipfilter );
    filteredVariables.setVariable( "ADD_TO_CONFIG", JsonCreator.createJsonFromMap( map ) );

    // A blank or whitespace-only filter is summarized with the "no IP filter" text instead of an
    // empty string.
    putToSummary( parent.langpack.getString( "IPFilterPanel.remoteIPFilter" ), ipfilter.trim().length() == 0 ? parent.langpack.getString( "IPFilterPanel.noIPFilter" ) : ipfilter ,2 );

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isValidated() {

    // Only a present editor can block; in headless mode validation always reaches panelFinish.
    if( localPanel != null && !localPanel.validateChoice() ){
      return false;
    }

    // set values to idata
    panelFinish();

    return super.isValidated();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JPanel initPanelGUI() {
    // Headless mode returns an empty placeholder and leaves localPanel null.
    if( GraphicsEnvironment.isHeadless() )
      return new JPanel();

    localPanel = new IPFilterComponentPanel();
    localPanel.setBorder( BorderFactory.createEmptyBorder( 20, 30, 10, 30 ) );
    localPanel.invalidate();
    
    return localPanel;
  }

}
