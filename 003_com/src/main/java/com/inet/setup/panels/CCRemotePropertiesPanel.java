/*
 * Builds and drives an installer page where the user either creates a new remote configuration or
 * reuses an existing one. A new one can come from defaults, from a copy of a local configuration,
 * or from an imported properties file; an existing one is the active one or one entered by scope
 * and name. panelActivate reads the installer variables into filteredVariables, refreshes the
 * scope boxes of the sub panels and restores the earlier choice through initComponentState. Item
 * events from the radio buttons flow into itemStateChanged, which enables the sub panels for the
 * chosen option and suggests a free name. When isValidated passes, panelFinish writes the choice
 * back as a SELECTED token that initComponentState reads on the next visit.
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
 * The page reacts to its own radio buttons through itemStateChanged; every radio button created in
 * createImportTypePanel registers this instance as its listener.
 */
public class CCRemotePropertiesPanel extends AbstractPanel implements ItemListener
{
    private static final long serialVersionUID = 1L;

    //create new/use old
    private JRadioButton radioCreateNew;

    private JRadioButton radioUseOld;

    /**
     * Top-level group with two members, radioCreateNew and radioUseOld; its selection decides
     * whether groupCreateNew or groupUseOld is read in panelFinish and isValidated.
     */
    private ButtonGroup groupConfigSelection; // logic 

    private JPanel pnlSelectImportType;

    private JLabel lblSelectImportType;

    private JPanel localPanel;

    private JPanel pnlFiller;

    /**
     * Working copy of the configuration name. initComponentState loads it from CONFIG_NAME and
     * panelFinish overwrites it from a sub panel, except in the use-active case, where the loaded
     * value is written back unchanged.
     */
    private String config_name = "";

    /**
     * Scope text written to SCOPE_NAME; it is never loaded from the variables, so in the
     * use-active case it keeps its value from the previous panelFinish call, or its initial value
     * on the first call.
     */
    private String scope_name = "";

    /**
     * Properties path written to SELECTED_PROPERTY; only the create-new branches of panelFinish
     * change it, so the use-old branches write back the value left from earlier.
     */
    private String property = "";

    /**
     * Base for the suggested name of a new configuration; checkAndSetNames may append a counter or
     * replace it, and resets it to "new" after pushing it into pnlCreateNew.
     */
    private String new_default_name = "new";

    /**
     * Base for the suggested name when importing properties; handled by checkAndSetNames in the
     * same way as new_default_name, with "crystalclear" as the reset value.
     */
    private String import_default_name = "crystalclear";

    /**
     * Assigned in panelActivate; createImportTypePanel parses values from it, so it must be set
     * before the GUI is built.
     */
    private FilteredVariables filteredVariables;

    private JRadioButton radioUseLocalCopy;

    private JRadioButton radioUseImporedPropertie;

    private JRadioButton radioUseCurrentActive;

    private JRadioButton radioUseUserDefined;

    private JRadioButton radioUseDefault;

    /**
     * Sub-options of the create-new choice: defaults, local copy or imported properties.
     */
    private ButtonGroup groupCreateNew; // logic

    /**
     * Sub-options of the use-old choice: the active configuration or a user-defined one.
     */
    private ButtonGroup groupUseOld; // logic

    private ConfigurationInputPanel pnlCreateNew;

    private PropertiesImportPanel pnlUseImporedPropertie;

    private ConfigurationSelectionPanel pnlUseLocalCopy;

    private ConfigurationInputPanel pnlUseUserDefined;

    /**
     * Creates the panel for selecting the remote configuration.
     * 
     * @param parent
     * @param idata
     */
    public CCRemotePropertiesPanel( InstallerFrame parent, InstallData idata )
    {
        // The heading is read from the installer language pack; the last argument is the resource
        // path of the page icon.
        super( parent, idata, parent.langpack.getString( "CCPropertiesPanel.heading" ), null, null, "com/inet/setup/images/Database48.png" );
    }

    @Override
    public Map<String, String> getRequiredVariables()
    {
        // Lists the variables this page reads or writes; panelActivate passes this map to
        // readFilteredVariables to obtain filteredVariables.
        HashMap<String, String> requiredVariables = new HashMap<String, String>();
        requiredVariables.put( "SELECTED_PROPERTY", "" );
        requiredVariables.put( "CONFIG_NAME", "" );
        requiredVariables.put( "SCOPE_NAME", "" );
        requiredVariables.put( "SCOPE_INT", "" );
        requiredVariables.put( "SELECTED", "" );
        requiredVariables.put( "ALLOWED_SYSTEM_SCOPES", "" );
        requiredVariables.put( "CONFIG_NAME_XML", "" );
        requiredVariables.put( "USER_NAME", "" );
        requiredVariables.put( "hasConfigs", "" );
        requiredVariables.put( "SCOPE_CONFIG", "" );
        requiredVariables.put( "PRESELECTED_SCOPE", "" );
        return requiredVariables;
    }

    /**
     * code called up on activating a panel. The panel will be
     * automatically painted <b>after</b> this method was called.
     */
    @Override
    public void panelActivate()
    {
        // The statistics handler is told first, before any variables are read or widgets touched.
        idata.getStatHandler().notifyPanelActivation( this );
        // The variables are read before super.panelActivate() runs, and createImportTypePanel
        // parses ALLOWED_SYSTEM_SCOPES and PRESELECTED_SCOPE from this object.
        filteredVariables = readFilteredVariables( getRequiredVariables() );
        super.panelActivate();
        // Integer.parseInt throws NumberFormatException unless both variables hold decimal integer
        // text, so an empty or missing value stops activation here.
        int allowedScope = Integer.parseInt( filteredVariables.getVariable( "ALLOWED_SYSTEM_SCOPES" ) );
        int preselectedScope = Integer.parseInt( filteredVariables.getVariable( "PRESELECTED_SCOPE" ) );
        // All three scope-aware sub panels get the same allowed and preselected scope, so their
        // scope boxes match the current variables on every visit, not only on the first build.
        pnlCreateNew.updateBox( allowedScope, preselectedScope );
        pnlUseLocalCopy.updateBox( allowedScope, preselectedScope );
        pnlUseUserDefined.updateBox( allowedScope, preselectedScope );
        // The radio state is restored last, after the scope boxes are updated.
        initComponentState();
    }

    /**
     * Restores the radio button selection from the stored variables.
     */
    private void initComponentState()
    {
        // config_name is read here even in branches that do not use it, because panelFinish writes
        // it back unchanged in the use-active case.
        config_name = filteredVariables.getVariable( "CONFIG_NAME" );
        String selected = filteredVariables.getVariable( "SELECTED" );
        // The local-copy option is disabled whenever its selection panel reports it must stay off;
        // setEnabledNew applies the same rule.
        if( pnlUseLocalCopy.isForceDisabled() )
        {
            radioUseLocalCopy.setEnabled( false );
        }
        else
        {
            radioUseLocalCopy.setEnabled( true );
        }
        // No stored choice, as on a first visit, falls back to the same state as USE_ACTIVE: reuse
        // the active configuration.
        if( selected == null || "".equalsIgnoreCase( selected ) )
        {
            groupConfigSelection.setSelected( radioUseOld.getModel(), true );
            groupUseOld.setSelected( radioUseCurrentActive.getModel(), true );
            // The synthetic DESELECTED events run the disabling branches of itemStateChanged for
            // the options that are not chosen. They work even when the real selection did not
            // change and Swing sent no event of its own.
            itemStateChanged( new ItemEvent( radioCreateNew, ItemEvent.ITEM_STATE_CHANGED, radioCreateNew, ItemEvent.DESELECTED ) );
            itemStateChanged( new ItemEvent( radioUseUserDefined, ItemEvent.ITEM_STATE_CHANGED, radioUseUserDefined, ItemEvent.DESELECTED ) );

        }
        else if( selected.equalsIgnoreCase( "CREATE_NEW" ) )
        {
            // Create-new with defaults: the top choice and the default sub-option are selected,
            // then the other top choice and the two other create-new sub panels are handled as
            // deselected.
            groupConfigSelection.setSelected( radioCreateNew.getModel(), true );
            groupCreateNew.setSelected( radioUseDefault.getModel(), true );
            itemStateChanged( new ItemEvent( radioUseOld, ItemEvent.ITEM_STATE_CHANGED, radioUseOld, ItemEvent.DESELECTED ) );
            itemStateChanged( new ItemEvent( radioUseLocalCopy, ItemEvent.ITEM_STATE_CHANGED, radioUseLocalCopy, ItemEvent.DESELECTED ) );
            itemStateChanged( new ItemEvent( radioUseImporedPropertie, ItemEvent.ITEM_STATE_CHANGED, radioUseImporedPropertie, ItemEvent.DESELECTED ) );
            // The stored name is applied after the synthetic events, because each event runs
            // checkAndSetNames, which would otherwise replace the name in pnlCreateNew with a
            // fresh suggestion.
            if( pnlCreateNew != null )
            {
                if( config_name != null )
                {
                    pnlCreateNew.setConfigName( config_name );
                }
            }
        }
        else if( selected.equalsIgnoreCase( "CREATE_FROM_LOCAL" ) )
        {
            // Create-new from a local copy: same pattern as above, with radioUseLocalCopy as the
            // chosen sub-option.
            groupConfigSelection.setSelected( radioCreateNew.getModel(), true );
            groupCreateNew.setSelected( radioUseLocalCopy.getModel(), true );
            itemStateChanged( new ItemEvent( radioUseOld, ItemEvent.ITEM_STATE_CHANGED, radioUseOld, ItemEvent.DESELECTED ) );
            itemStateChanged( new ItemEvent( radioUseDefault, ItemEvent.ITEM_STATE_CHANGED, radioUseDefault, ItemEvent.DESELECTED ) );
            itemStateChanged( new ItemEvent( radioUseImporedPropertie, ItemEvent.ITEM_STATE_CHANGED, radioUseImporedPropertie, ItemEvent.DESELECTED ) );
            if( pnlCreateNew != null )
            {
                if( config_name != null )
                {
                    pnlCreateNew.setConfigName( config_name );
                }
            }
        }
        else if( selected.equalsIgnoreCase( "CREATE_FROM_PROPS" ) )
        {
            // Create-new from imported properties: same pattern, and the stored properties path is
            // also put back into the import panel.
            groupConfigSelection.setSelected( radioCreateNew.getModel(), true );
            groupCreateNew.setSelected( radioUseImporedPropertie.getModel(), true );
            itemStateChanged( new ItemEvent( radioUseOld, ItemEvent.ITEM_STATE_CHANGED, radioUseOld, ItemEvent.DESELECTED ) );
            itemStateChanged( new ItemEvent( radioUseDefault, ItemEvent.ITEM_STATE_CHANGED, radioUseDefault, ItemEvent.DESELECTED ) );
            itemStateChanged( new ItemEvent( radioUseLocalCopy, ItemEvent.ITEM_STATE_CHANGED, radioUseLocalCopy, ItemEvent.DESELECTED ) );
            property = filteredVariables.getVariable( "SELECTED_PROPERTY" );
            // Paths starting with "setup_tmp" are the built-in default that panelFinish stores for
            // the create-new-with-defaults case, so they are not shown in the import field.
            if( property != null && !property.startsWith( "setup_tmp" ) )
            {
                pnlUseImporedPropertie.setPropertyName( property );
            }
            if( pnlCreateNew != null )
            {
                if( config_name != null )
                {
                    pnlCreateNew.setConfigName( config_name );
                }
            }

        }
        else if( selected.equalsIgnoreCase( "USE_ACTIVE" ) )
        {
            // Reuse the active configuration; the user-defined panel is handled as deselected so
            // its input panel is disabled.
            groupConfigSelection.setSelected( radioUseOld.getModel(), true );
            groupUseOld.setSelected( radioUseCurrentActive.getModel(), true );
            itemStateChanged( new ItemEvent( radioCreateNew, ItemEvent.ITEM_STATE_CHANGED, radioCreateNew, ItemEvent.DESELECTED ) );
            itemStateChanged( new ItemEvent( radioUseUserDefined, ItemEvent.ITEM_STATE_CHANGED, radioUseUserDefined, ItemEvent.DESELECTED ) );
        }
        else if( selected.equalsIgnoreCase( "USE_ENTERED" ) )
        {
            // Reuse a user-defined configuration; the active-configuration option is handled as
            // deselected, which changes no panel because itemStateChanged does nothing for that
            // button.
            groupConfigSelection.setSelected( radioUseOld.getModel(), true );
            groupUseOld.setSelected( radioUseUserDefined.getModel(), true );
            itemStateChanged( new ItemEvent( radioCreateNew, ItemEvent.ITEM_STATE_CHANGED, radioCreateNew, ItemEvent.DESELECTED ) );
            itemStateChanged( new ItemEvent( radioUseCurrentActive, ItemEvent.ITEM_STATE_CHANGED, radioUseCurrentActive, ItemEvent.DESELECTED ) );
        }
        else
        {
            // Any unknown token is treated like an empty one and falls back to USE_ACTIVE.
            groupConfigSelection.setSelected( radioUseOld.getModel(), true );
            groupUseOld.setSelected( radioUseCurrentActive.getModel(), true );
            itemStateChanged( new ItemEvent( radioCreateNew, ItemEvent.ITEM_STATE_CHANGED, radioCreateNew, ItemEvent.DESELECTED ) );
            itemStateChanged( new ItemEvent( radioUseUserDefined, ItemEvent.ITEM_STATE_CHANGED, radioUseUserDefined, ItemEvent.DESELECTED ) );
        }
    }

    /**
     * Turns the widget state into installer variables and summary lines. It is called from
     * isValidated only after the sub panels have passed their checks.
     */
    public void panelFinish()
    {
        //create new/use old
        if( groupConfigSelection.isSelected( radioCreateNew.getModel() ) )
        {
            // Name and scope come from pnlCreateNew in every create-new case, whichever source of
            // properties is chosen.
            config_name = pnlCreateNew.getConfigName();
            scope_name = pnlCreateNew.getConfigScope();
            if( groupCreateNew.isSelected( radioUseDefault.getModel() ) )
            {
                // Create-new with defaults uses a fixed relative path under setup_tmp, built with
                // the platform separator. For example, on Windows it becomes
                // setup_tmp\crystalclear.properties.
                property = "setup_tmp" + File.separatorChar + "crystalclear.properties";
                filteredVariables.setVariable( "SELECTED", "CREATE_NEW" );
            }
            else if( groupCreateNew.isSelected( radioUseImporedPropertie.getModel() ) )
            {
                property = pnlUseImporedPropertie.getPropertyName();
                filteredVariables.setVariable( "SELECTED", "CREATE_FROM_PROPS" );
            }
            else
            {
                // Any create-new sub-option other than defaults and imported properties is treated
                // as the local copy. The property then holds the configuration chosen in
                // pnlUseLocalCopy, not a file path.
                filteredVariables.setVariable( "SELECTED", "CREATE_FROM_LOCAL" );
                property = pnlUseLocalCopy.getConfig();
            }
        }
        else if( groupConfigSelection.isSelected( radioUseOld.getModel() ) )
        {
            // Use-old with the active configuration sets only SELECTED, so config_name, scope_name
            // and property keep their previous values.
            if( groupUseOld.isSelected( radioUseCurrentActive.getModel() ) )
            {
                filteredVariables.setVariable( "SELECTED", "USE_ACTIVE" );
            }
            else
            {
                filteredVariables.setVariable( "SELECTED", "USE_ENTERED" );
                config_name = pnlUseUserDefined.getConfigName();
                scope_name = pnlUseUserDefined.getConfigScope();
            }
        }
        filteredVariables.setVariable( "SELECTED_PROPERTY", property );
        filteredVariables.setVariable( "CONFIG_NAME", config_name);
        // The XML-encoded name is computed once and reused for CONFIG_NAME_XML and SCOPE_CONFIG.
        String config_name_xml = encodeXML( config_name );
        filteredVariables.setVariable( "CONFIG_NAME_XML",  config_name_xml );
        filteredVariables.setVariable( "SCOPE_NAME", scope_name );
        // An empty scope clears both derived variables. Otherwise SCOPE_INT holds the numeric
        // scope that Constants.getScopeValue maps from the scope text.
        if( scope_name.length() == 0 )
        {
            filteredVariables.setVariable( "SCOPE_CONFIG", "" );
            filteredVariables.setVariable( "SCOPE_INT", "" );
        }
        else
        {
            filteredVariables.setVariable( "SCOPE_INT", String.valueOf( Constants.getScopeValue( scope_name ) ) );
            // SCOPE_CONFIG joins the scope and the XML encoded name with a slash, for example
            // scope "User" and name "a&b" give "User/a&amp;b".
            filteredVariables.setVariable( "SCOPE_CONFIG", scope_name + "/" + config_name_xml );
        }
        // The summary follows the radio selection: the config name line appears only for
        // create-new and for user-defined reuse.
        if( radioCreateNew.isSelected() )
        {
            putToSummary( parent.langpack.getString( "CCPropertiesPanel.edit_name" ), pnlCreateNew.getConfigForSummary(), 1 );
            if( groupCreateNew.isSelected( radioUseImporedPropertie.getModel() ) )
            {
                putToSummary( parent.langpack.getString( "CCPropertiesPanel.action" ), radioUseImporedPropertie.getText(), 0 );
                // The label text of this summary entry is a fixed literal, not taken from the
                // language pack.
                putToSummary( "i-net Crystal-Clear properties", pnlUseImporedPropertie.getPropertyName(), 2 );
            }
            else if( groupCreateNew.isSelected( radioUseLocalCopy.getModel() ) )
            {
                putToSummary( parent.langpack.getString( "CCPropertiesPanel.action" ), radioUseLocalCopy.getText(), 0 );
                putToSummary( "copy of configuration", pnlUseLocalCopy.getConfigForSummary(), 2 );
            }
            else
            {
                putToSummary( parent.langpack.getString( "CCPropertiesPanel.action" ), radioUseDefault.getText(), 0 );
            }
        }
        else
        {
            if( groupUseOld.isSelected( radioUseCurrentActive.getModel() ) )
            {
                putToSummary( parent.langpack.getString( "CCPropertiesPanel.action" ), radioUseCurrentActive.getText(), 0 );
            }
            else
            {
                putToSummary( parent.langpack.getString( "CCPropertiesPanel.action" ), radioUseUserDefined.getText(), 0 );
                putToSummary( parent.langpack.getString( "CCPropertiesPanel.edit_name" ), pnlUseUserDefined.getConfigForSummary(), 1 );
            }
        }
        // hasConfigs is written in every case, whichever option is chosen, from whether the
        // local-copy selection panel found any configurations.
        filteredVariables.setVariable( "hasConfigs", Boolean.toString( pnlUseLocalCopy.hasConfigurations() ) );
    }

    @Override
    public boolean isValidated()
    {
        // All four flags are read up front; the two sub-group flags matter only together with
        // their top-level flag.
        boolean isImport = groupCreateNew.isSelected( radioUseImporedPropertie.getModel() );
        boolean isCreateNew = groupConfigSelection.isSelected( radioCreateNew.getModel() );
        boolean useUserDefined = groupUseOld.isSelected( radioUseUserDefined.getModel() );
        boolean useUserExisting = groupConfigSelection.isSelected( radioUseOld.getModel() );
        JComponent comp = null;
        // Each active sub panel returns the component holding invalid input, or null when valid.
        // The first non-null component gets focus and validation stops without writing any
        // variable.
        if( isCreateNew )
        {
            comp = pnlCreateNew.isValidated();

            if( comp != null )
            {
                comp.requestFocus();
                return false;
            }
        }
        // The import panel is checked only after pnlCreateNew passed, so a bad name gets focus
        // before a bad properties path.
        if( isCreateNew && isImport )
        {
            comp = pnlUseImporedPropertie.isValidated();
            if( comp != null )
            {
                comp.requestFocus();
                return false;
            }
        }
        if( useUserExisting && useUserDefined )
        {
            comp = pnlUseUserDefined.isValidated();
            if( comp != null )
            {
                comp.requestFocus();
                return false;
            }
        }

        // Variables and summary are written before super.isValidated() is asked, so they are
        // updated even if that call returns false.
        panelFinish();
        return super.isValidated();
    }

    @Override
    public JPanel initPanelGUI()
    {
        // The page is a single-column GridBagLayout: the label in row 1, the option panel in row 2
        // and a filler in row 7.
        localPanel = new JPanel();
        localPanel.setBorder( BorderFactory.createEmptyBorder() );
        localPanel.setLayout( new GridBagLayout() );
        lblSelectImportType = new JLabel( parent.langpack.getString( "CCPropertiesPanel.action_label" ) );
        lblSelectImportType.setName( "lblSelectImportType" );
        // Builds pnlSelectImportType and every radio button; it must run before the panel is added
        // below and needs filteredVariables to be set already.
        createImportTypePanel();

        localPanel.add( lblSelectImportType, new GridBagConstraints( 0, 1, 1, 1, 1.0d, 0.0d, GridBagConstraints.FIRST_LINE_START,
                                                                     GridBagConstraints.HORIZONTAL, GUIUtils.INSETS_TOP_HALF, 0, 0 ) );
        localPanel.add( pnlSelectImportType, new GridBagConstraints( 0, 2, 1, 1, 1.0d, 0.0d, GridBagConstraints.FIRST_LINE_START,
                                                                     GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE_HALF, 0, 0 ) );
        pnlFiller = new JPanel();
        // The filler is the only cell with vertical weight, so it takes all spare height and keeps
        // the label and options at the top.
        localPanel.add( pnlFiller, new GridBagConstraints( 0, 7, 1, 1, 1.0d, 1.0d, GridBagConstraints.FIRST_LINE_START,
                                                           GridBagConstraints.BOTH, GUIUtils.INSETS_BOTTOM, 0, 0 ) );
        return localPanel;
    }

    /**
     * Creates the radio buttons and sub panels for selecting the configuration.
     */
    private void createImportTypePanel()
    {
        //create new/use old
        radioCreateNew = new JRadioButton( parent.langpack.getString( "CCPropertiesPanel.create_new" ) );
        // The two top-level choices are drawn bold in their current font and size, to set them
        // apart from their sub-options.
        radioCreateNew.setFont( new Font( radioCreateNew.getFont().getFontName(), Font.BOLD, radioCreateNew.getFont().getSize() ) );
        radioCreateNew.setName( "radioCreateNew" );
        // The create-new input panel is built from the allowed and preselected scopes and the user
        // name; panelActivate refreshes its scope box later through updateBox.
        pnlCreateNew = new ConfigurationInputPanel( parent, Integer.parseInt( filteredVariables.getVariable( "ALLOWED_SYSTEM_SCOPES" ) ),
                                                    Integer.parseInt( filteredVariables.getVariable( "PRESELECTED_SCOPE" ) ),
                                                    filteredVariables.getVariable( "USER_NAME" ), this, false );
        pnlCreateNew.setName( "pnlCreateNew" );

        radioUseOld = new JRadioButton( parent.langpack.getString( "CCPropertiesPanel.use_old.remote" ) );
        radioUseOld.setFont( new Font( radioUseOld.getFont().getFontName(), Font.BOLD, radioUseOld.getFont().getSize() ) );
        radioUseOld.setName( "radioUseOld" );

        // Only the two top-level radio buttons belong to this group; the sub-options have their
        // own groups, so one sub-option can be selected in each group alongside a top-level
        // choice.
        groupConfigSelection = new ButtonGroup();
        groupConfigSelection.add( radioCreateNew );
        groupConfigSelection.add( radioUseOld );
        radioCreateNew.addItemListener( this );
        radioUseOld.addItemListener( this );

        //create new
        radioUseDefault = new JRadioButton( parent.langpack.getString( "CCRemotePropertiesPanel.createDefaultConfig" ) );
        radioUseDefault.setName( "radioUseDefault" );
        radioUseLocalCopy = new JRadioButton( parent.langpack.getString( "CCRemotePropertiesPanel.createConfigFromLocalCopy" ) );
        radioUseLocalCopy.setName( "radioUseLocalCopy" );
        // The local-copy selection panel takes the preselected scope, the stored CONFIG_NAME, the
        // allowed scopes and the user name, in that order.
        pnlUseLocalCopy = new ConfigurationSelectionPanel( parent, Integer.parseInt( filteredVariables.getVariable( "PRESELECTED_SCOPE" ) ),
                                                           filteredVariables.getVariable( "CONFIG_NAME" ),
                                                           Integer.parseInt( filteredVariables.getVariable( "ALLOWED_SYSTEM_SCOPES" ) ),
                                                           filteredVariables.getVariable( "USER_NAME" ) );
        pnlUseLocalCopy.setName( "pnlUseLocalCopy" );
        radioUseImporedPropertie = new JRadioButton( parent.langpack.getString( "CCRemotePropertiesPanel.createConfigFromPropertie" ) );
        radioUseImporedPropertie.setName( "radioUseImporedPropertie" );
        pnlUseImporedPropertie = new PropertiesImportPanel( parent, false, this );
        pnlUseImporedPropertie.setName( "pnlUseImporedPropertie" );

        groupCreateNew = new ButtonGroup();
        groupCreateNew.add( radioUseDefault );
        groupCreateNew.add( radioUseLocalCopy );
        groupCreateNew.add( radioUseImporedPropertie );
        radioUseDefault.addItemListener( this );
        radioUseLocalCopy.addItemListener( this );
        radioUseImporedPropertie.addItemListener( this );
        //use old
        radioUseCurrentActive = new JRadioButton( parent.langpack.getString( "CCRemotePropertiesPanel.useActiveConfig" ) );
        radioUseCurrentActive.setName( "radioUseCurrentActive" );
        radioUseUserDefined = new JRadioButton( parent.langpack.getString( "CCRemotePropertiesPanel.useUserDefinedConfig" ) );
        radioUseUserDefined.setName( "radioUseUserDefined" );
        pnlUseUserDefined = new ConfigurationInputPanel( parent, Integer.parseInt( filteredVariables.getVariable( "ALLOWED_SYSTEM_SCOPES" ) ),
                                                         Integer.parseInt( filteredVariables.getVariable( "PRESELECTED_SCOPE" ) ),
                                                         filteredVariables.getVariable( "USER_NAME" ), this, false );
        pnlUseUserDefined.setName( "pnlUseUserDefined" );
        groupUseOld = new ButtonGroup();
        groupUseOld.add( radioUseCurrentActive );
        groupUseOld.add( radioUseUserDefined );
        radioUseCurrentActive.addItemListener( this );
        radioUseUserDefined.addItemListener( this );

        pnlSelectImportType = new JPanel( new GridBagLayout() );
        pnlSelectImportType.setBorder( new TitledBorder( parent.langpack.getString( "CCPropertiesPanel.import_panel" ) ) );
        // Options are laid out in a two-column grid: radio buttons in column 0 and their sub
        // panels in column 1 on the same row. Radios without a sub panel span both columns.
        pnlSelectImportType.add( radioCreateNew, new GridBagConstraints( 0, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.FIRST_LINE_START,
                                                                         GridBagConstraints.NONE, GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 0, 0 ) );
        pnlSelectImportType.add( pnlCreateNew, new GridBagConstraints( 1, 0, 1, 1, 1.0d, 0.0d, GridBagConstraints.FIRST_LINE_START,
                                                                       GridBagConstraints.HORIZONTAL,
                                                                       GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 0, 0 ) );
        // Sub-option radios get insets from GUIUtils.addGap, unlike the two top-level radios.
        pnlSelectImportType.add( radioUseDefault, new GridBagConstraints( 0, 1, 2, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
                                                                          GridBagConstraints.HORIZONTAL,
                                                                          GUIUtils.addGap( GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 1, 10 ), 0, 0 ) );
        pnlSelectImportType.add( radioUseLocalCopy, new GridBagConstraints( 0, 2, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
                                                                            GridBagConstraints.HORIZONTAL,
                                                                            GUIUtils.addGap( GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 1, 10 ), 0, 0 ) );
        pnlSelectImportType.add( pnlUseLocalCopy, new GridBagConstraints( 1, 2, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
                                                                          GridBagConstraints.HORIZONTAL,
                                                                          GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 0, 0 ) );
        pnlSelectImportType.add( radioUseImporedPropertie, new GridBagConstraints( 0, 3, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
                                                                                   GridBagConstraints.HORIZONTAL,
                                                                                   GUIUtils.addGap( GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 1, 10 ),
                                                                                   0, 0 ) );
        pnlSelectImportType.add( pnlUseImporedPropertie, new GridBagConstraints( 1, 3, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
                                                                                 GridBagConstraints.HORIZONTAL,
                                                                                 GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 0, 0 ) );
        // radioUseOld starts the second block at row 4 with top insets, below the three create-new
        // sub-options in rows 1 to 3.
        pnlSelectImportType.add( radioUseOld, new GridBagConstraints( 0, 4, 2, 1, 1.0d, 0.0d, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
                                                                      GUIUtils.COMPONENT_INSETS_TOP, 0, 0 ) );
        pnlSelectImportType.add( radioUseCurrentActive, new GridBagConstraints( 0, 5, 2, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
                                                                                GridBagConstraints.HORIZONTAL,
                                                                                GUIUtils.addGap( GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 1, 10 ), 0,
                                                                                0 ) );
        pnlSelectImportType.add( radioUseUserDefined, new GridBagConstraints( 0, 6, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
                                                                              GridBagConstraints.HORIZONTAL,
                                                                              GUIUtils.addGap( GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 1, 10 ), 0,
                                                                              0 ) );
        pnlSelectImportType.add( pnlUseUserDefined, new GridBagConstraints( 1, 6, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
                                                                            GridBagConstraints.HORIZONTAL,
                                                                            GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 0, 0 ) );

    }

    /**
     * Orders Configuration objects by the text of their scope followed by their name, ignoring
     * case, and falls back to a case-insensitive string comparison. o2 is cast to the same type as
     * o1, so mixing a Configuration with a String throws ClassCastException.
     */
    public int compare( Object o1, Object o2 )
    {
        if( o1 instanceof Configuration )
        {
            Configuration c1 = (Configuration)o1;
            Configuration c2 = (Configuration)o2;
            String name1 = c1.getScope() + c1.getName();
            String name2 = c2.getScope() + c2.getName();
            return name1.compareToIgnoreCase( name2 );
        }
        else
        {
            return ( (String)o1 ).compareToIgnoreCase( (String)o2 );
        }
    }

    /**
     * Suggests a configuration name that is still free in the scope selected in pnlCreateNew. The
     * suggestion is pushed into pnlCreateNew only while create-new is selected.
     */
    private void checkAndSetNames()
    {
        ConfigurationManager configManager = ConfigurationManager.getInstance();
        //check default_new
        int scope = pnlCreateNew.getSelectedConfigurationValue();
        // When "Default" is free in that scope, both suggestions become "Default" and no counter
        // search is done.
        if( configManager.get( scope, "Default" ) == null )
        {
            new_default_name = "Default";
            import_default_name = "Default";
        }
        else
        {
            // Appends the smallest counter that makes the name free. For example, if "new" and
            // "new1" exist, the loop tries "new", "new1" and then "new2", stops at counter 2 and
            // the suggestion becomes "new2".
            String tmp_name = new_default_name;
            int counter = 0;
            while( configManager.get( scope, tmp_name ) != null )
            {
                counter++;
                tmp_name = new_default_name + String.valueOf( counter );
            }
            if( counter > 0 )
            {
                new_default_name = new_default_name + String.valueOf( counter );
            }
            // check default_import
            tmp_name = import_default_name;
            counter = 0;
            while( configManager.get( scope, tmp_name ) != null )
            {
                counter++;
                tmp_name = import_default_name + String.valueOf( counter );
            }
            if( counter > 0 )
            {
                import_default_name = import_default_name + String.valueOf( counter );
            }
        }

        // The import suggestion is used only when the imported-properties option is chosen; after
        // use the base resets so the next call searches again from "crystalclear".
        if( groupConfigSelection.isSelected( radioCreateNew.getModel() ) )
        {
            if( groupCreateNew.isSelected( radioUseImporedPropertie.getModel() ) )
            {
                pnlCreateNew.setConfigName( import_default_name );
                import_default_name = "crystalclear";
            }
        }
        // Every other create-new sub-option, or none, gets the new-configuration suggestion, and
        // the base then resets to "new".
        if( groupConfigSelection.isSelected( radioCreateNew.getModel() ) )
        {
            if( !groupCreateNew.isSelected( radioUseImporedPropertie.getModel() ) )
            {
                pnlCreateNew.setConfigName( new_default_name );
                new_default_name = "new";
            }
        }

    }

    /**
     * component is only enabled, if it is ueseful and if a configuartion exists
     * 
     * @param enabled
     */
    public void setEnabledNew( boolean enabled )
    {
        // The local-copy option additionally needs pnlUseLocalCopy not to be force-disabled, the
        // same rule that initComponentState applies.
        radioUseDefault.setEnabled( enabled );
        radioUseLocalCopy.setEnabled( enabled && !pnlUseLocalCopy.isForceDisabled() );
        radioUseImporedPropertie.setEnabled( enabled );
        // Disabling turns off both sub panels. Enabling turns on only the sub panel whose radio is
        // both enabled and selected, so an unselected option never gets an active input panel.
        if( !enabled )
        {
            pnlUseLocalCopy.setEnabled( enabled );
            pnlUseImporedPropertie.setEnabled( enabled );
        }
        if( radioUseLocalCopy.isEnabled() && radioUseLocalCopy.isSelected() )
        {
            pnlUseLocalCopy.setEnabled( enabled );
        }
        if( radioUseImporedPropertie.isEnabled() && radioUseImporedPropertie.isSelected() )
        {
            pnlUseImporedPropertie.setEnabled( enabled );
        }
        // The sub group always ends with a selection: defaults is chosen when none is selected.
        if( groupCreateNew.getSelection() == null )
        {
            groupCreateNew.setSelected( radioUseDefault.getModel(), true );
        }
    }

    /**
     * component is only enabled, if it is ueseful and if a configuartion exists
     * 
     * @param enabled
     */
    public void setEnabledOld( boolean enabled )
    {
        // Works like setEnabledNew for the use-old block: only pnlUseUserDefined has an input
        // panel, and radioUseCurrentActive becomes the fallback selection.
        radioUseCurrentActive.setEnabled( enabled );
        radioUseUserDefined.setEnabled( enabled );
        if( !enabled )
        {
            pnlUseUserDefined.setEnabled( enabled );
        }
        if( radioUseUserDefined.isEnabled() && radioUseUserDefined.isSelected() )
        {
            pnlUseUserDefined.setEnabled( enabled );
        }
        if( groupUseOld.getSelection() == null )
        {
            groupUseOld.setSelected( radioUseCurrentActive.getModel(), true );
        }
    }

    /**
     * Runs for every item event of the seven radio buttons and for the synthetic events from
     * initComponentState. It branches on the source button, and SELECTED or DESELECTED decides
     * whether the matching panel is enabled.
     */
    public void itemStateChanged( ItemEvent e )
    {
        // checkAndSetNames runs before any branch for every event. While create-new is selected,
        // each toggle therefore puts a fresh suggestion into pnlCreateNew, replacing whatever name
        // was there.
        checkAndSetNames();

        //create New
        if( e.getSource() == radioCreateNew )
        {
            if( e.getStateChange() == ItemEvent.SELECTED )
            {
                setEnabledNew( true );
                pnlCreateNew.setEnabled( true );
            }
            else
            {
                // Leaving create-new disables all its sub-options and their panels, including the
                // name panel, and then calls setSelected(false) on each button of groupCreateNew.
                setEnabledNew( false );
                pnlCreateNew.setEnabled( false );

                for( Enumeration<AbstractButton> elements = groupCreateNew.getElements(); elements.hasMoreElements(); )
                {
                    AbstractButton abstractButton = elements.nextElement();
                    abstractButton.setSelected( false );
                }
            }
        }
        if( e.getSource() == radioUseOld )
        {
            if( e.getStateChange() == ItemEvent.SELECTED )
            {
                setEnabledOld( true );
            }
            else
            {
                // Leaving use-old disables both of its sub-options and the user-defined panel, and
                // then calls setSelected(false) on each button of groupUseOld.
                setEnabledOld( false );

                for( Enumeration<AbstractButton> elements = groupUseOld.getElements(); elements.hasMoreElements(); )
                {
                    AbstractButton abstractButton = elements.nextElement();
                    abstractButton.setSelected( false );
                }
            }
        }
        // Neither radioUseDefault nor radioUseCurrentActive has a panel of its own, so their
        // events change nothing here apart from the name check above.
        if( e.getSource() == radioUseDefault )
        {
            if( e.getStateChange() == ItemEvent.SELECTED )
            {
                //Do Nothing
            }
        }
        // Each sub-option with its own panel enables that panel while selected and disables it
        // when deselected; a switch inside a group therefore produces one disable and one enable
        // event.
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
        if( e.getSource() == radioUseCurrentActive )
        {
            if( e.getStateChange() == ItemEvent.SELECTED )
            {
                //Do Nothing
            }
        }
        if( e.getSource() == radioUseUserDefined )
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
    }
}
