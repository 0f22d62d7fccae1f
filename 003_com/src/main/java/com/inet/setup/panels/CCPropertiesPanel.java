/*
 * An installer wizard panel that lets the user either create a new configuration (from defaults,
 * as a copy of an existing local configuration, or from an imported properties file) or reuse an
 * existing one. On activation it reads its installer variables into filteredVariables, refreshes
 * the scope boxes of the three sub-panels and restores the earlier choice from SELECTED. It does
 * this by selecting radios and sending synthetic DESELECTED events to itemStateChanged, which
 * enables or disables the matching sub-panels. isValidated checks the active sub-panels, asks
 * before overwriting an existing configuration, and only then calls panelFinish. panelFinish
 * writes SELECTED, SELECTED_PROPERTY, CONFIG_NAME, CONFIG_NAME_XML, SCOPE_NAME, SCOPE_INT and
 * hasConfigs back and fills the summary. createImportTypePanel reads filteredVariables, so the GUI
 * can only be built after readFilteredVariables has run.
 */
package com.inet.setup.panels;

import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.setup.Constants;
import com.inet.setup.GUIUtils;
import com.inet.setup.panels.widget.ConfigurationInputPanel;
import com.inet.setup.panels.widget.ConfigurationSelectionPanel;
import com.inet.setup.panels.widget.PropertiesImportPanel;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * Select the action type (create a new config, creates an new config based on local
 * copy, use another config or creates an entry from atleast one properties file).
 */
public class CCPropertiesPanel extends AbstractPanel implements ItemListener
{
  private static final long serialVersionUID = 1L;

  private JRadioButton radioCreateNew;

  private JRadioButton radioUseOld;

  private ButtonGroup groupConfigSelection;

  private JPanel pnlSelectImportType;

  private JLabel lblSelectImportType;

  private JPanel localPanel;

  private JPanel pnlFiller;

  /**
   * Name of the chosen or entered configuration; restored from CONFIG_NAME on activation and
   * written back in panelFinish.
   */
  private String config_name = "";

  /**
   * Scope name from the active sub-panel; panelFinish stores it as SCOPE_NAME and converts it to
   * SCOPE_INT.
   */
  private String scope_name = "";

  /**
   * Properties file the new configuration is built from: a path under setup_tmp for the default
   * mode, the imported file name, or the local configuration selected for copying.
   */
  private String property = "";

  /**
   * Base for the suggested name in default and local-copy modes; checkAndSetNames may append a
   * counter or replace it with "Default", then resets it to "new" after applying it.
   */
  private String new_default_name = "new";

  /**
   * Base for the suggested name in import mode; checkAndSetNames may append a counter, then resets
   * it to "crystalclear" after applying it.
   */
  private String import_default_name = "crystalclear";

  /**
   * Installer variables limited to the keys from getRequiredVariables. It is replaced on each
   * activation and updated by panelFinish.
   */
  private FilteredVariables filteredVariables;

  private JRadioButton radioUseLocalCopy;

  private JRadioButton radioUseImporedPropertie;

  private JRadioButton radioUseDefault;

  private ButtonGroup groupCreateNew;

  private ConfigurationInputPanel pnlCreateNew;

  private PropertiesImportPanel pnlUseImporedPropertie;

  private ConfigurationSelectionPanel pnlUseLocalCopy;

  private ConfigurationSelectionPanel pnlUseUserDefined;

  /**
   * Singleton used to look up whether a configuration with a given scope and name already exists.
   */
  private ConfigurationManager configManager = ConfigurationManager.getInstance();

  /**
   * class initialisation
   * 
   * @param parent the parent frame
   * @param idata install data object
   */
  public CCPropertiesPanel( InstallerFrame parent, InstallData idata )
  {
    super( parent, idata, parent.langpack.getString( "CCPropertiesPanel.heading" ),
      null, null, "com/inet/setup/images/Database48.png" );
  }

  /* (non-Javadoc)
   * @see com.inet.setup.panels.AbstractPanel#getRequiredVariables()
   */
  public Map<String, String> getRequiredVariables() {
    // The keys name the installer variables this panel reads or writes; every value is an empty
    // string.
    Map<String, String> requiredVariables = new HashMap<String, String>();
    requiredVariables.put( "SELECTED_PROPERTY", "" );
    requiredVariables.put( "CONFIG_NAME", "" );
    requiredVariables.put( "SCOPE_INT", "" );
    requiredVariables.put( "SCOPE_NAME", "" );
    requiredVariables.put( "SELECTED", "" );
    requiredVariables.put( "ALLOWED_SYSTEM_SCOPES", "" );
    requiredVariables.put( "CONFIG_NAME_XML", "" );
    requiredVariables.put( "USER_NAME", "" );
    requiredVariables.put( "hasConfigs", "" );
    requiredVariables.put( "PRESELECTED_SCOPE", "" );
    
    return requiredVariables;
  }

  
  
  /**
   * Set the available scopes for scope selection component display.
   * 
   * Display the memorized selected items.
   */
  @Override
  public void panelActivate()
  {
    idata.getStatHandler().notifyPanelActivation( this );

    // This must run before the parse calls below and before the sub-panels are built, since both
    // read filteredVariables.
    this.filteredVariables = readFilteredVariables( getRequiredVariables() );
    super.panelActivate();
    
    
    // Both variables must hold integer strings; Integer.parseInt throws NumberFormatException
    // otherwise.
    final int allowedScope = Integer.parseInt( this.filteredVariables.getVariable( "ALLOWED_SYSTEM_SCOPES" ) );
    final int preselectedScope = Integer.parseInt( this.filteredVariables.getVariable( "PRESELECTED_SCOPE" ) );
    
    // All three sub-panels get the same allowed and preselected scopes. initComponentState runs
    // afterwards, so the restored selection is applied to refreshed boxes.
    pnlCreateNew.updateBox( allowedScope, preselectedScope );
    pnlUseLocalCopy.updateBox( allowedScope, preselectedScope );
    pnlUseUserDefined.updateBox( allowedScope, preselectedScope );
    initComponentState();
  }

  /**
   * Restores the radio selection from the SELECTED variable. The synthetic DESELECTED events are
   * passed straight to itemStateChanged, so the sub-panels of unselected options are disabled even
   * when the group selection did not change and Swing fires no event of its own.
   */
  private void initComponentState()
  {
    config_name = filteredVariables.getVariable( "CONFIG_NAME" );
    String selected = filteredVariables.getVariable( "SELECTED" );

    // If either selection panel is force-disabled, any stored choice is overridden. For example,
    // SELECTED "USE_OLD" with pnlUseUserDefined force-disabled goes through the CREATE_NEW branch,
    // and the reuse and copy radios are disabled.
    if (pnlUseLocalCopy.isForceDisabled() || pnlUseUserDefined.isForceDisabled()) {
      selected = "CREATE_NEW";
      radioUseOld.setEnabled( false );
      radioUseLocalCopy.setEnabled( false );
    }
    else {
      radioUseOld.setEnabled( true );
      radioUseLocalCopy.setEnabled( true );
    }
    // A missing or empty choice defaults to reusing an existing configuration.
    if( selected == null || "".equalsIgnoreCase( selected ) )
    {
      // none of the options has been selected till now
      groupConfigSelection.setSelected( radioUseOld.getModel(), true );
      // radioCreateNew is reported as deselected, which disables the creation sub-options and the
      // name input.
      itemStateChanged( new ItemEvent( radioCreateNew, ItemEvent.ITEM_STATE_CHANGED, radioCreateNew,ItemEvent.DESELECTED ) );
    }
    else if( selected.equalsIgnoreCase( "CREATE_NEW" ) )
    {
      // creates the new crystal clear config
      groupConfigSelection.setSelected( radioCreateNew.getModel(), true );
      // CREATE_NEW maps to the default creation mode.
      groupCreateNew.setSelected( radioUseDefault.getModel(), true );

      itemStateChanged( new ItemEvent( radioUseOld, ItemEvent.ITEM_STATE_CHANGED, radioUseOld,ItemEvent.DESELECTED ) );
      itemStateChanged( new ItemEvent( radioUseLocalCopy, ItemEvent.ITEM_STATE_CHANGED, radioUseLocalCopy,ItemEvent.DESELECTED ) );
      itemStateChanged( new ItemEvent( radioUseImporedPropertie, ItemEvent.ITEM_STATE_CHANGED, radioUseImporedPropertie,ItemEvent.DESELECTED ) );
      // The stored name is set after the synthetic events, because each event runs
      // checkAndSetNames and would otherwise replace it with a suggested name.
      if( pnlCreateNew != null && config_name != null )
        pnlCreateNew.setConfigName( config_name );
    }
    else if( selected.equalsIgnoreCase( "CREATE_FROM_LOCAL" ) )
    {
      // creates a new entry based on local copy
      groupConfigSelection.setSelected( radioCreateNew.getModel(), true );
      // CREATE_FROM_LOCAL maps to the local-copy creation mode.
      groupCreateNew.setSelected( radioUseLocalCopy.getModel(), true );

      itemStateChanged( new ItemEvent( radioUseOld, ItemEvent.ITEM_STATE_CHANGED, radioUseOld,ItemEvent.DESELECTED ) );
      itemStateChanged( new ItemEvent( radioUseDefault, ItemEvent.ITEM_STATE_CHANGED, radioUseDefault,ItemEvent.DESELECTED ) );
      itemStateChanged( new ItemEvent( radioUseImporedPropertie, ItemEvent.ITEM_STATE_CHANGED, radioUseImporedPropertie,ItemEvent.DESELECTED ) );
      if( pnlCreateNew != null && config_name != null )
        pnlCreateNew.setConfigName( config_name );
    }
    else if( selected.equalsIgnoreCase( "CREATE_FROM_PROPS" ) )
    {
      // creates a new entry based on the import propertie file
      groupConfigSelection.setSelected( radioCreateNew.getModel(), true );
      // CREATE_FROM_PROPS maps to the import creation mode.
      groupCreateNew.setSelected( radioUseImporedPropertie.getModel(), true );

      itemStateChanged( new ItemEvent( radioUseOld, ItemEvent.ITEM_STATE_CHANGED, radioUseOld,ItemEvent.DESELECTED ) );
      itemStateChanged( new ItemEvent( radioUseDefault, ItemEvent.ITEM_STATE_CHANGED, radioUseDefault,ItemEvent.DESELECTED ) );
      itemStateChanged( new ItemEvent( radioUseLocalCopy, ItemEvent.ITEM_STATE_CHANGED, radioUseLocalCopy,ItemEvent.DESELECTED ) );
      property = filteredVariables.getVariable( "SELECTED_PROPERTY" );
      // A value starting with setup_tmp is the temporary default file that panelFinish stores for
      // CREATE_NEW, so it is not shown as the imported file name.
      if( property != null && ! property.startsWith( "setup_tmp" ) )
        pnlUseImporedPropertie.setPropertyName( property );
      if( pnlCreateNew != null && config_name != null )
        pnlCreateNew.setConfigName( config_name );
    }
    else if( selected.equalsIgnoreCase( "USE_OLD" ) )
    {
      // selected old config
      groupConfigSelection.setSelected( radioUseOld.getModel(), true );
      itemStateChanged( new ItemEvent( radioCreateNew, ItemEvent.ITEM_STATE_CHANGED, radioCreateNew,ItemEvent.DESELECTED ) );
    }
    else
    {      
      // Any unrecognised SELECTED value is treated like USE_OLD.
      groupConfigSelection.setSelected( radioUseOld.getModel(), true );
      itemStateChanged( new ItemEvent( radioCreateNew, ItemEvent.ITEM_STATE_CHANGED, radioCreateNew,ItemEvent.DESELECTED ) );
    }
    // The stored preselected scope is passed to both selection panels; a non-numeric value throws
    // NumberFormatException.
    pnlUseLocalCopy.setPreselectedScope( Integer.parseInt( filteredVariables
      .getVariable( "PRESELECTED_SCOPE" ) ) );
    pnlUseUserDefined.setPreselectedScope( Integer.parseInt( filteredVariables
      .getVariable( "PRESELECTED_SCOPE" ) ) );
  }

  /**
   * Store the type - name of configuration
   */
  public void panelFinish()
  {
    // Maps the radio states to a SELECTED code and the property source. The name and scope come
    // from the input panel when creating and from the selection panel when reusing.
    if( groupConfigSelection.isSelected( radioCreateNew.getModel() ) )
    {
      config_name = pnlCreateNew.getConfigName();
      scope_name = pnlCreateNew.getConfigScope();

      if( groupCreateNew.isSelected( radioUseDefault.getModel() ) )
      {
        // Default creation points at crystalclear.properties inside setup_tmp, using the platform
        // separator, e.g. setup_tmp/crystalclear.properties on Unix.
        property = "setup_tmp" + File.separatorChar
          + "crystalclear.properties";
        filteredVariables.setVariable( "SELECTED", "CREATE_NEW" );
      }
      else if( groupCreateNew.isSelected( radioUseImporedPropertie.getModel() ) )
      {
        property = pnlUseImporedPropertie.getPropertyName();
        filteredVariables.setVariable( "SELECTED", "CREATE_FROM_PROPS" );
      }
      else
      {
        filteredVariables.setVariable( "SELECTED", "CREATE_FROM_LOCAL" );
        property = pnlUseLocalCopy.getConfig();
      }
    }
    else if( groupConfigSelection.isSelected( radioUseOld.getModel() ) )
    {
      filteredVariables.setVariable( "SELECTED", "USE_OLD" );
      config_name = pnlUseUserDefined.getConfigName();
      scope_name = pnlUseUserDefined.getConfigScope();
    }

    // The shared fields are written unconditionally, so a field not assigned in the branch taken
    // keeps its earlier value.
    filteredVariables.setVariable( "SELECTED_PROPERTY", property );
    filteredVariables.setVariable( "CONFIG_NAME", config_name );
    // An XML-encoded copy of the name is stored alongside the plain one.
    filteredVariables.setVariable( "CONFIG_NAME_XML", encodeXML( config_name ) );
    filteredVariables.setVariable( "SCOPE_NAME", scope_name );
    // SCOPE_INT is the numeric form of the scope name as resolved by Constants.getScopeValue.
    filteredVariables.setVariable( "SCOPE_INT", String.valueOf( Constants.getScopeValue( scope_name ) ) );

    if( radioCreateNew.isSelected() )
    {
      // Summary entries record the configuration, the chosen action and, for import or copy, its
      // source.
      putToSummary(
        parent.langpack.getString( "CCPropertiesPanel.edit_name" ),
        pnlCreateNew.getConfigForSummary(), 1 );
      if( groupCreateNew.isSelected( radioUseImporedPropertie.getModel() ) )
      {
        putToSummary( parent.langpack.getString( "CCPropertiesPanel.action" ),
          radioUseImporedPropertie.getText(), 0 );
        putToSummary( parent.langpack
          .getString( "CCPropertiesPanel.prop_import" ), pnlUseImporedPropertie
          .getPropertyName(), 2 );
      }
      else if( groupCreateNew.isSelected( radioUseLocalCopy.getModel() ) )
      {
        putToSummary( parent.langpack.getString( "CCPropertiesPanel.action" ),
          radioUseLocalCopy.getText(), 0 );
        putToSummary( parent.langpack.getString( "CCPropertiesPanel.copy_config" ),
          pnlUseLocalCopy.getConfigForSummary(), 2 );
      }
      else
      {
        putToSummary( parent.langpack.getString( "CCPropertiesPanel.action" ),
          radioUseDefault.getText(), 0 );
      }
    }
    else
    {
      putToSummary( parent.langpack.getString( "CCPropertiesPanel.edit_name" ),
        pnlUseUserDefined.getConfigForSummary(), 2 );
      putToSummary( parent.langpack.getString( "CCPropertiesPanel.action" ),
        radioUseOld.getText(), 0 );
    }
    // Records whether the local-copy panel has any configurations, regardless of the option
    // chosen.
    filteredVariables.setVariable( "hasConfigs", Boolean.toString(this.pnlUseLocalCopy.hasConfigurations()) );

  }

  /**
   * Calls the panel finish method, check the properties file and store all
   * setting in the persistence object
   */
  public boolean isValidated()
  {
    // isImport is read even when reuse is chosen; it only counts when combined with isCreateNew.
    boolean isImport = groupCreateNew.isSelected( radioUseImporedPropertie
      .getModel() );
    boolean isCreateNew = groupConfigSelection.isSelected( radioCreateNew
      .getModel() );

    JComponent comp = null;

    if( isCreateNew )
    {
      // Sub-panel validation returns the offending component, or null when the input is
      // acceptable; focus moves to that component and the page is not left.
      comp = pnlCreateNew.isValidated();
      if( comp != null )
      {
        comp.requestFocus();
        return false;
      }
    }
    if( isCreateNew && isImport )
    {
      // check the properties
      comp = pnlUseImporedPropertie.isValidated();
      if( comp != null )
      {
        comp.requestFocus();
        return false;
      }
    }
    if (isCreateNew) {      
      // ask before overwriting an existing configuration
      final Configuration configuration = this.configManager.get( this.pnlCreateNew.getConfigScopeValue(), this.pnlCreateNew.getConfigName() );
      // The user is asked only when such a configuration exists; an answer of 49 keeps the user on
      // this page.
      if (configuration != null && this.askQuestion( this.parent.langpack.getString( "CCPropertiesPanel.overwrite.title" ), this.parent.langpack.getString( "CCPropertiesPanel.overwrite.msg", new String[] { this.pnlCreateNew.getConfigForSummary() } ), 37, 49 ) == 49 )
        return false;
    }
    // panelFinish runs only after every check has passed, so the variables are written only for
    // accepted input.
    panelFinish();

    return super.isValidated();
  }

  /**
   * Does the GUI intialisations and returns a JPanel containing the panel contents.
   * 
   * @return a JPanel containing the panel contents
   */
  public JPanel initPanelGUI()
  {
    // Lays out the label in row 1 and the option group in row 2 of a single column.
    localPanel = new JPanel();
    localPanel.setBorder( BorderFactory.createEmptyBorder() );

    localPanel.setLayout( new GridBagLayout() );

    lblSelectImportType = new JLabel( parent.langpack
      .getString( "CCPropertiesPanel.action_label" ) );
    lblSelectImportType.setName("lblSelectImportType");

    createImportTypePanel();

    localPanel.add( lblSelectImportType, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
      GUIUtils.INSETS_TOP_HALF, 0, 0 ) );
    localPanel.add( pnlSelectImportType, new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
      GUIUtils.TITLED_INSETS_MIDDLE_HALF, 0, 0 ) );

    pnlFiller = new JPanel();
    // The filler is the only component with vertical weight and fills in both directions, so it
    // takes up spare height and keeps the options at the top.
    localPanel.add( pnlFiller, new GridBagConstraints( 0, 7, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
      GridBagConstraints.BOTH, GUIUtils.INSETS_BOTTOM, 0, 0 ) );

    return localPanel;
  }

  /**
   * panel initialization
   */
  private void createImportTypePanel()
  {
    // Builds the radios and sub-panels, groups them and places them in a two-column grid, with
    // radios in column 0 and their input panels in column 1.
    radioCreateNew = new JRadioButton( parent.langpack
      .getString( "CCPropertiesPanel.create_new" ) );
    radioCreateNew.setFont( new Font( radioCreateNew.getFont().getFontName(),
      Font.BOLD, radioCreateNew.getFont().getSize() ) );
    radioCreateNew.setName("radioCreateNew");
    
    // The input panel is created with the allowed scopes, preselected scope and user name from
    // filteredVariables, so that must be set before this call.
    pnlCreateNew = new ConfigurationInputPanel( parent, Integer.parseInt( filteredVariables
      .getVariable( "ALLOWED_SYSTEM_SCOPES" ) ), Integer.parseInt( filteredVariables
      .getVariable( "PRESELECTED_SCOPE" ) ), filteredVariables
      .getVariable( "USER_NAME" ), this, true );
    pnlCreateNew.setName("pnlCreateNew");

    radioUseOld = new JRadioButton( parent.langpack
      .getString( "CCPropertiesPanel.use_old" ) );
    radioUseOld.setFont( new Font( radioUseOld.getFont().getFontName(),
      Font.BOLD, radioUseOld.getFont().getSize() ) );
    radioUseOld.setName("radioUseOld");
    
    // The two top-level choices exclude each other.
    groupConfigSelection = new ButtonGroup();
    groupConfigSelection.add( radioCreateNew );
    groupConfigSelection.add( radioUseOld );

    // This panel handles all item events itself in itemStateChanged.
    radioCreateNew.addItemListener( this );
    radioUseOld.addItemListener( this );

    radioUseDefault = new JRadioButton( parent.langpack
      .getString( "CCRemotePropertiesPanel.createDefaultConfig" ) );
    radioUseDefault.setName("radioUseDefault");
    
    radioUseLocalCopy = new JRadioButton( parent.langpack
      .getString( "CCRemotePropertiesPanel.createConfigFromLocalCopy" ) );
    radioUseLocalCopy.setName("radioUseLocalCopy");
    
    // The copy and reuse panels are built from the same scope, name and user values but are kept
    // separate, since each serves a different option.
    pnlUseLocalCopy = new ConfigurationSelectionPanel( parent, Integer.parseInt( filteredVariables
      .getVariable( "PRESELECTED_SCOPE" ) ), filteredVariables
      .getVariable( "CONFIG_NAME" ), Integer.parseInt( filteredVariables
      .getVariable( "ALLOWED_SYSTEM_SCOPES" ) ), filteredVariables
      .getVariable( "USER_NAME" ) );
    pnlUseLocalCopy.setName("pnlUseLocalCopy");
    
    radioUseImporedPropertie = new JRadioButton( parent.langpack
      .getString( "CCRemotePropertiesPanel.createConfigFromPropertie" ) );
    radioUseImporedPropertie.setName("radioUseImporedPropertie");
    
    pnlUseImporedPropertie = new PropertiesImportPanel( parent, false, this );
    pnlUseImporedPropertie.setName("pnlUseImporedPropertie");

    // The three creation modes form a second group nested under the create-new choice.
    groupCreateNew = new ButtonGroup();
    groupCreateNew.add( radioUseDefault );
    groupCreateNew.add( radioUseLocalCopy );
    groupCreateNew.add( radioUseImporedPropertie );

    radioUseDefault.addItemListener( this );
    radioUseLocalCopy.addItemListener( this );
    radioUseImporedPropertie.addItemListener( this );

    pnlUseUserDefined = new ConfigurationSelectionPanel( parent, Integer
      .parseInt( filteredVariables.getVariable( "PRESELECTED_SCOPE" ) ),
      filteredVariables.getVariable( "CONFIG_NAME" ), Integer
        .parseInt( filteredVariables
          .getVariable( "ALLOWED_SYSTEM_SCOPES" ) ), filteredVariables
        .getVariable( "USER_NAME" ) );
    pnlUseUserDefined.setName("pnlUseUserDefined");
    
    pnlSelectImportType = new JPanel( new GridBagLayout() );
    pnlSelectImportType.setBorder( new TitledBorder( parent.langpack
      .getString( "CCPropertiesPanel.import_panel" ) ) );

    pnlSelectImportType.add( radioCreateNew, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE,
      GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 0, 0 ) );
    pnlSelectImportType.add( pnlCreateNew, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
      GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 0, 0 ) );

    // --- sub radio list for the creation mode
    pnlSelectImportType.add( radioUseDefault, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE,
      GUIUtils.addGap( GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 1, 10 ), 0, 0 ) );
    
    pnlSelectImportType.add( radioUseLocalCopy, new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE,
      GUIUtils.addGap( GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 1, 10 ), 0, 0 ) );
    pnlSelectImportType.add( pnlUseLocalCopy, new GridBagConstraints( 1, 2, 1, 1, 1.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
      GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 0, 0 ) );
    pnlSelectImportType.add( radioUseImporedPropertie, new GridBagConstraints( 0, 3, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE,
      GUIUtils.addGap( GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 1, 10 ), 0, 0 ) );
    pnlSelectImportType.add( pnlUseImporedPropertie, new GridBagConstraints( 1, 3, 1, 1, 1.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
      GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 0, 0 ) );

    pnlSelectImportType.add( radioUseOld, new GridBagConstraints( 0, 4, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE,
      GUIUtils.COMPONENT_INSETS_TOP, 0, 0 ) );
    pnlSelectImportType.add( pnlUseUserDefined, new GridBagConstraints( 1, 4, 1, 1, 1.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
      GUIUtils.COMPONENT_INSETS_TOP, 0, 0 ) );

    recalcWidthForComponent( radioCreateNew, radioUseDefault, radioUseLocalCopy, radioUseOld );
    
  }

  /**
   * Disabel/Enable components depending on the enable flag
   * 
   * @param enabled
   *        true if components are enabled
   */
  public void setEnabledNew( boolean enabled )
  {
    // Enables or disables the creation-mode radios. The local-copy radio stays disabled while its
    // panel is force-disabled.
    radioUseDefault.setEnabled( enabled );
    radioUseLocalCopy.setEnabled( ((enabled)
          && (! pnlUseLocalCopy.isForceDisabled())) );
    radioUseImporedPropertie.setEnabled( enabled );

    // Disabling turns both dependent panels off. Enabling turns on only the panel whose radio is
    // both enabled and selected.
    if( ! enabled ) {
      pnlUseLocalCopy.setEnabled( enabled );
      pnlUseImporedPropertie.setEnabled( enabled );
    }
      
    
    if( radioUseLocalCopy.isEnabled() && radioUseLocalCopy.isSelected()) {
      pnlUseLocalCopy.setEnabled( enabled );
    }
      
    
    if( radioUseImporedPropertie.isEnabled() && radioUseImporedPropertie.isSelected() )
      pnlUseImporedPropertie.setEnabled( enabled );

    // Makes sure one creation mode is always selected, falling back to the default mode.
    if( groupCreateNew.getSelection() == null )
      groupCreateNew.setSelected( radioUseDefault.getModel(), true );
  }

  /**
   * Compares two configuration objects based on scope and name
   * 
   * @param o1
   *        configuration object
   * @param o2
   *        configuration object
   * @return the case-insensitive comparison result
   */
  public int compare( Object o1, Object o2 )
  {
    // Orders configurations by scope followed by name, ignoring case. For example, if both scopes
    // print as "2", the names "Abc" and "abc" give the keys "2Abc" and "2abc", and the result is
    // 0. Both arguments are cast to the type of o1.
    if( o1 instanceof Configuration )
    {
      Configuration c1 = ((Configuration)o1);
      Configuration c2 = ((Configuration)o2);

      String name1 = c1.getScope() + c1.getName();
      String name2 = c2.getScope() + c2.getName();

      return name1.compareToIgnoreCase( name2 );
    }
    else
      return ((String)o1).compareToIgnoreCase( (String)o2 );
  }

  /**
   * Checks if a configurtion with the given name exists. If so the default name
   * this optin will be changed
   */
  private void checkAndSetNames()
  {
    // Suggests a name that is free in the currently selected scope. "Default" is used when it is
    // free; otherwise a counter is appended to the base name.
    int scope = pnlCreateNew.getSelectedConfigurationValue();
    if( configManager.get( scope, "Default" ) == null )
    {
      new_default_name = "Default";
      import_default_name = "Default";
    }
    else
    {
      // compute a crystalclear name
      String tmp_name = new_default_name;
      int counter = 0;
      // Counts upwards until the name is free. For example, if "new" and "new1" exist, the loop
      // stops at counter 2 and the suggestion becomes "new2".
      while( configManager.get( scope, tmp_name) != null )
      {
        counter++;
        tmp_name = new_default_name + String.valueOf( counter );
      }
      if( counter > 0 )
        new_default_name += String.valueOf( counter );
      tmp_name = import_default_name;
      counter = 0;
      while( configManager.get( scope, tmp_name ) != null )
      {
        counter++;
        tmp_name = import_default_name + String.valueOf( counter );
      }
      if( counter > 0 )
        import_default_name += String.valueOf( counter );
    }
    // Only the suggestion for the active mode is written to the input panel. Its field is then
    // reset to the base name so the next call starts again from the base.
    if( groupConfigSelection.isSelected( radioCreateNew.getModel() )
      && groupCreateNew.isSelected( radioUseImporedPropertie.getModel() ) )
    {
      pnlCreateNew.setConfigName( import_default_name );
      import_default_name = "crystalclear";
    }
    if( groupConfigSelection.isSelected( radioCreateNew.getModel() )
      && ! groupCreateNew.isSelected( radioUseImporedPropertie.getModel() ) )
    {
      pnlCreateNew.setConfigName( new_default_name );
      new_default_name = "new";
    }
  }

  /**
   * used by the other panels to set the visible state
   */
  public void itemStateChanged( ItemEvent e )
  {
    // Name suggestion is skipped in a headless environment; otherwise it runs on every item event,
    // real or synthetic.
    if(!GraphicsEnvironment.isHeadless()) {
      checkAndSetNames();
    }

    // Selecting create-new enables the creation modes and the name input. Deselecting disables
    // them, then calls setSelected(false) on each creation-mode radio.
    if( e.getSource() == radioCreateNew )
    {
      if( e.getStateChange() == ItemEvent.SELECTED )
      {
        setEnabledNew( true );
        pnlCreateNew.setEnabled( true );
      }
      else
      {
        setEnabledNew( false );
        pnlCreateNew.setEnabled( false );
        Enumeration<AbstractButton> elements = groupCreateNew.getElements();
        while (elements.hasMoreElements()) {
          AbstractButton abstractButton = (AbstractButton) elements.nextElement();
          abstractButton.setSelected( false );
        }
      }
    }
    // The reuse panel is enabled only while its radio is selected.
    if( e.getSource() == radioUseOld )
    {
      if( e.getStateChange() == ItemEvent.SELECTED )
      {
        pnlUseUserDefined.setEnabled( true );
      }
      else
      {
        pnlUseUserDefined.setEnabled( false );
      }
    }
    if( e.getSource() == radioUseDefault )
    {
      if( e.getStateChange() == ItemEvent.SELECTED )
      {
      }
    }
    // The local-copy panel follows its radio's selection state.
    if( e.getSource() == radioUseLocalCopy )
    {
      if( e.getStateChange() == ItemEvent.SELECTED )
      {
        pnlUseLocalCopy.setEnabled( true );
      }
      else
      {
        pnlUseLocalCopy.setEnabled( false );
      }
    }
    // The import panel follows its radio's selection state.
    if( e.getSource() == radioUseImporedPropertie )
    {
      if( e.getStateChange() == ItemEvent.SELECTED )
      {
        pnlUseImporedPropertie.setEnabled( true );
      }
      else
      {
        pnlUseImporedPropertie.setEnabled( false );
      }
    }
  }
}
