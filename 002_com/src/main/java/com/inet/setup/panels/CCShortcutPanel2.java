/*
 * Builds an installer panel where the user chooses whether to create start-menu shortcuts, names
 * the program group, picks current-user or all-users scope, and decides whether to register the
 * .rpt and .jra file extensions. On activation it loads the installer variables it needs into
 * filteredVariables and, once, parses an OS-specific or generic shortcut spec. The widget builders
 * then seed their state from those variables, the spec and registry lookups. refreshEnabledStates
 * and the shared LocalBehavior listener keep enabled and visible states in step with the
 * start-menu checkbox and the selected packs. panelFinish, which also runs on every validation,
 * writes the choices back as variables such as PROGRAM_GROUP, USER_TYPE, REGISTER_RPT,
 * REGISTER_JRA and PORT.
 */
package com.inet.setup.panels;

import com.coi.tools.os.win.NativeLibException;
import com.inet.lib.swing.InetTitledBorder;
import com.inet.setup.GUIUtils;
import com.inet.textui.Group;
import com.inet.textui.ListGroup;
import com.izforge.izpack.LocaleDatabase;
import com.izforge.izpack.adaptator.IXMLElement;
import com.izforge.izpack.adaptator.IXMLParser;
import com.izforge.izpack.adaptator.impl.XMLParser;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.ResourceManager;
import com.izforge.izpack.installer.ResourceNotFoundException;
import com.izforge.izpack.util.Debug;
import com.izforge.izpack.util.OsVersion;
import com.izforge.izpack.util.TargetFactory;
import com.izforge.izpack.util.VariableSubstitutor;
import com.izforge.izpack.util.os.RegistryDefaultHandler;
import com.izforge.izpack.util.os.RegistryHandler;
import com.izforge.izpack.util.os.unix.UnixHelper;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Panel for creating shortcuts.
 */
public class CCShortcutPanel2 extends AbstractPanel implements TableLayoutConstants
{
    private static final long serialVersionUID = 3164747879556941908L;

    /**
     * Root panel returned by initPanelGUI, which installs its TableLayout.
     */
    private JPanel localPanel = new JPanel();

    
    /** The i18n resource source. */
    private LocaleDatabase msg;

    /**
     * Parsed shortcut spec, read for the default user scope and the program-group list.
     * panelActivate builds it once, unless setShortcutSpec supplied one first.
     */
    private ShortcutSpec shortcutSpec;

    /**
     * One listener shared by the start-menu checkbox and the Browse button; it tells them apart by
     * event source.
     */
    private LocalBehavior localBehavior = new LocalBehavior( this );

    private JCheckBox chkCreateStartMenu;

    private JPanel pnlProgramGroup;

    private JLabel lblExplain1;

    private JLabel lblExplain2;

    private JTextField txtProgramGroup;

    private JButton btnBrowse;

    private JPanel pnlAssociation;

    private JPanel pnlUsers;

    /**
     * Both association checkboxes exist from construction. Each carries its registration code ("1"
     * to "3", or a restored variable value) in the client property "value", which panelFinish
     * copies into REGISTER_JRA or REGISTER_RPT.
     */
    private JCheckBox chkRegisterJRA = new JCheckBox();
    private JCheckBox chkRegisterRPT = new JCheckBox();

    private JRadioButton radioCurrentUser;

    private JRadioButton radioAllUsers;

    /**
     * Variable view rebuilt on each activation from getRequiredVariables; every getVariable and
     * setVariable on this panel goes through it.
     */
    private FilteredVariables filteredVariables;

    private final String key = "value";

    /**
     * The constructor.
     * 
     * @param parent
     *            the installer frame, also the i18n resource source.
     * @param idata
     *            the installation data
     */
    public CCShortcutPanel2( InstallerFrame parent, InstallData idata )
    {
        // The title comes from the installer's language pack, the same object kept in msg for all
        // other labels.
        super( parent, idata, parent.langpack.getString( "CCShortcutPanel.heading" ), null, null, "com/inet/setup/images/Shortcut48.png" );
        this.msg = parent.langpack;
    }

    /* (non-Javadoc)
     * @see com.izforge.izpack.installer.Panel#getRequiredVariables()
     */
    @Override
    public Map<String, String> getRequiredVariables()
    {
        // Declares every variable this panel reads or writes. panelActivate passes this map to
        // readFilteredVariables to build filteredVariables, so a new variable used on this panel
        // belongs in this list.
        Map<String, String> requiredVariables = super.getRequiredVariables();
        requiredVariables.put( "CREATE_SHORTCUTS", null );
        requiredVariables.put( "VISIBLE_SHORTCUTS", null );
        requiredVariables.put( "REGISTER_JRA", null );
        requiredVariables.put( "REGISTER_RPT", null );
        requiredVariables.put( "IS_UPDATE", null );
        requiredVariables.put( "SYSTEM_SCOPE", null );
        requiredVariables.put( "PROGRAM_GROUP", null );
        requiredVariables.put( "USER_TYPE", null );
        requiredVariables.put( "PORT", null );
        requiredVariables.put( "APACHEPHP_INSTALL_PATH", null );
        requiredVariables.put( "GENERIC_INSTALL_PORT", null );
        requiredVariables.put( "GLASSFISH_INSTALL_PORT", null );
        requiredVariables.put( "JBOSS_INSTALL_PORT", null );
        requiredVariables.put( "JETTY_INSTALL_PORT", null );
        requiredVariables.put( "ORACLE_INSTALL_PORT", null );
        requiredVariables.put( "SERVICE_INSTALL_PORT", null );
        requiredVariables.put( "TOMCAT_INSTALL_PORT", null );
        requiredVariables.put( "WEBLOGIC_INSTALL_PORT", null );
        requiredVariables.put( "WEBSPHERE_INSTALL_PORT", null );
        return requiredVariables;
    }

    /* (non-Javadoc)
     * @see com.izforge.izpack.installer.Panel#panelActivate()
     */
    @Override
    public void panelActivate()
    {
        idata.getStatHandler().notifyPanelActivation( this );

        // Rebuilt on each activation so that values changed on earlier panels, such as IS_UPDATE
        // or the port variables, are seen here.
        filteredVariables = readFilteredVariables( getRequiredVariables() );

        // The spec is parsed only on the first activation, and later visits reuse it. If reading
        // fails, the error is only logged and shortcutSpec stays null.
        if( shortcutSpec == null )
        {
            try
            {
                IXMLElement xmlSpec = readXMLSpec();
                shortcutSpec = ShortcutSpecFactory.getInstance().createShortcutSpec( idata, parent.getRules(), xmlSpec );
            }
            catch( ResourceNotFoundException e )
            {
                Debug.log( "could not read shortcut spec!", getClass() );
                e.printStackTrace();
            }
            catch( IOException e )
            {
                Debug.log( "could not read shortcut spec!", getClass() );
                e.printStackTrace();
            }
        }

        // refreshEnabledStates runs last because it reads the widgets and filteredVariables, which
        // must both be set up by this point.
        super.panelActivate();

        refreshEnabledStates();
    }

    /**
     * Reads the OS specific shortcut spec, or the generic one if none exists.
     * @return the parsed spec with substituted variables, or null if no spec could be opened
     * @throws ResourceNotFoundException if the generic spec is missing
     * @throws IOException if reading fails
     */
    private IXMLElement readXMLSpec() throws ResourceNotFoundException, IOException
    {
        // Tries the file named with the current OS prefix first. Only a ResourceNotFoundException
        // on it leads to the generic ShortcutSpec.xml, and if that one is also missing the
        // exception reaches the caller.
        InputStream input = null;
        try
        {
            input = ResourceManager.getInstance().getInputStream( "shared/" + TargetFactory.getCurrentOSPrefix() + "ShortcutSpec.xml" );
        }
        catch( ResourceNotFoundException rnfE )
        {
            input = ResourceManager.getInstance().getInputStream( "shared/ShortcutSpec.xml" );
        }
        if( input == null )
        {
            return null;
        }

        // read xml spec and add variables
        VariableSubstitutor substitutor = new VariableSubstitutor( idata.getVariables() );
        // Installer variables are substituted into the raw text before parsing, so the parser sees
        // resolved values.
        String substitutedSpec = substitutor.substitute( input, "xml" );
        IXMLParser parser = new XMLParser();
        IXMLElement spec = parser.parse( substitutedSpec );
        input.close();
        return spec;
    }
    

    /* (non-Javadoc)
     * @see com.izforge.izpack.installer.PanelView#panelFinish()
     */
    public void panelFinish()
    {
        // Publishes the spec on idata under the attribute name ShortcutSpec.
        idata.setAttribute( "ShortcutSpec", shortcutSpec );

        // save program group in UI
        filteredVariables.setVariable( "PROGRAM_GROUP", txtProgramGroup.getText() );

        // save user type
        if( radioCurrentUser.isSelected() )
        {
            // USER_TYPE uses 1 for the current user and 2 for all users, the same encoding as
            // getChosenUserType.
            filteredVariables.setVariable( "USER_TYPE", String.valueOf( 1 ) );
        }
        else
        {
            filteredVariables.setVariable( "USER_TYPE", String.valueOf( 2 ) );
        }

        // save flag
        if( chkCreateStartMenu.isSelected() )
        {
            // CREATE_SHORTCUTS takes true/false, while VISIBLE_SHORTCUTS records the same choice
            // as yes/no.
            filteredVariables.setVariable( "CREATE_SHORTCUTS", "true" );
            filteredVariables.setVariable( "VISIBLE_SHORTCUTS", "yes" );
        }
        else
        {
            filteredVariables.setVariable( "CREATE_SHORTCUTS", "false" );
            filteredVariables.setVariable( "VISIBLE_SHORTCUTS", "no" );
        }
        
        // register associations on non-unix systems, on unix only when shortcuts are created...
        if(chkCreateStartMenu.isSelected() && OsVersion.IS_UNIX || !OsVersion.IS_UNIX) {
          // ...and if user wants to associate with jra
          if( !chkRegisterJRA.isSelected() )
          {
            // The enclosing test parses as (selected && IS_UNIX) || !IS_UNIX: off Unix the
            // checkboxes always count, and on Unix only when shortcuts are created. An unchecked
            // box stores "0". A checked box stores its client-property code, e.g. "3" when the
            // extension's OpenWithProgIDs already lists the expected name.
            filteredVariables.setVariable( "REGISTER_JRA", "0" );
          }
          else
          {
            filteredVariables.setVariable( "REGISTER_JRA", (String) chkRegisterJRA.getClientProperty( "value" ) );
          }
          // ...and if user wants to associate with rpt
          if( !chkRegisterRPT.isSelected() )
          {
            filteredVariables.setVariable( "REGISTER_RPT", "0" );
          }
          else
          {
            filteredVariables.setVariable( "REGISTER_RPT", (String) chkRegisterRPT.getClientProperty( "value" ) );
          }
        }
        else {
          // ...otherwise set it to false
          filteredVariables.setVariable( "REGISTER_JRA", "0" );
          // On Unix without shortcuts, both codes are forced to "0" whatever the checkboxes show.
          filteredVariables.setVariable( "REGISTER_RPT", "0" );
        }     
        
        /*
         * Set the PORT variable according to container used
         */
        String port = "9000";
        // The conditions are tested in this order, and the first true one picks the variable to
        // read. With none true, or with a null variable, PORT becomes "9000". Example: if only
        // CCTomcat holds and TOMCAT_INSTALL_PORT is "8080", PORT is "8080".
        if( idata.getRules().isConditionTrue( "CCApache" ) )
        {
          port = filteredVariables.getVariable( "APACHEPHP_INSTALL_PATH" );
        }
        else
        if( idata.getRules().isConditionTrue( "CCGeneric" ) )
        {
          port = filteredVariables.getVariable( "GENERIC_INSTALL_PORT" );
        }
        else
        if( idata.getRules().isConditionTrue( "CCGlassfish" ) )
        {
          port = filteredVariables.getVariable( "GLASSFISH_INSTALL_PORT" );
        }
        else
        if( idata.getRules().isConditionTrue( "CCJBoss" ) )
        {
          port = filteredVariables.getVariable( "JBOSS_INSTALL_PORT" );
        }
        else
        if( idata.getRules().isConditionTrue( "CCJetty" ) )
        {
          port = filteredVariables.getVariable( "JETTY_INSTALL_PORT" );
        }
        else
        if( idata.getRules().isConditionTrue( "CCOracle" ) )
        {
          port = filteredVariables.getVariable( "ORACLE_INSTALL_PORT" );
        }
        else
        if( idata.getRules().isConditionTrue( "CCService" ) )
        {
          port = filteredVariables.getVariable( "SERVICE_INSTALL_PORT" );
        }
        else
        if( idata.getRules().isConditionTrue( "CCTomcat" ) )
        {
          port = filteredVariables.getVariable( "TOMCAT_INSTALL_PORT" );
        }
        else
        if( idata.getRules().isConditionTrue( "CCWeblgic" ) )
        {
          port = filteredVariables.getVariable( "WEBLOGIC_INSTALL_PORT" );
        }
        else
        if( idata.getRules().isConditionTrue( "CCWebsphere" ) )
        {
          port = filteredVariables.getVariable( "WEBSPHERE_INSTALL_PORT" );
        }

        if( port == null ) 
        {
          port = "9000";
        }
        filteredVariables.setVariable( "PORT", port );
    }

    
    @Override
    public boolean isValidated()
    {
        // Saves the current choices into the variables before each validation, so the next step
        // sees what the panel shows, then defers to the base validation.
        panelFinish();
        return super.isValidated();
    }
    
    /* (non-Javadoc)
     * @see com.izforge.izpack.installer.PanelView#initPanelGUI()
     */
    public JPanel initPanelGUI()
    {
        // create / set up components
        double[][] size = { {
            28,
            TableLayout.FILL,
            20,
            TableLayout.PREFERRED,
            28 }, {
            20,
            TableLayout.PREFERRED,
            10,
            TableLayout.PREFERRED,
            10,
            TableLayout.PREFERRED,
            10,
            TableLayout.PREFERRED,
            TableLayout.FILL,
            10 } };

        // create layout and set it
        TableLayout layout = new TableLayout( size );
        // Columns are a 28-pixel margin, a stretching column, a 20-pixel gap, a preferred-width
        // column and another 28-pixel margin. Content rows 1, 3, 5 and 7 alternate with 10-pixel
        // gaps, and row 8 takes the spare height. A constraint such as "1,1,3,1" spans columns 1
        // to 3 of row 1.
        localPanel.setLayout( layout );

        // create check box and panel
        chkCreateStartMenu = new JCheckBox( msg.getString( "ShortcutPanel.regular.create", new String[] { getStartMenuString() } ) );
        chkCreateStartMenu.setName( "chkCreateStartMenu" );
        // Boolean.parseBoolean gives false for null or for anything but a case-insensitive "true",
        // so the box starts unchecked unless CREATE_SHORTCUTS is exactly that.
        chkCreateStartMenu.setSelected( Boolean.parseBoolean( filteredVariables.getVariable( "CREATE_SHORTCUTS" ) ) );
        chkCreateStartMenu.addActionListener( localBehavior );
        localPanel.add( chkCreateStartMenu, "1,1,3,1" );

        // The builders below read filteredVariables and shortcutSpec, so both must be set before
        // this method runs.
        pnlProgramGroup = createProgramGroupPanel();
        localPanel.add( pnlProgramGroup, "1,3,3,3" );

        pnlUsers = createUsersPanel();
        localPanel.add( pnlUsers, "1,5,3,5" );

        pnlAssociation = createAssociationPanel();
        if( pnlAssociation != null )
            localPanel.add( pnlAssociation, "1,7,3,7" );

        return localPanel;
    }

    private JPanel createUsersPanel()
    {
        double[][] sizes = { { 10, TableLayout.FILL }, { 0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 10 } };
        JPanel pnlResult = new JPanel( new TableLayout( sizes ) );

        // All users is preselected only when the spec doesn't ask for current-user shortcuts and
        // bit 1 of SYSTEM_SCOPE is set; otherwise current user is preselected. The ButtonGroup
        // keeps exactly one of the two selected.
        boolean forAllUsers = !shortcutSpec.isCurrentUser() && isRootUser();
        radioCurrentUser = new JRadioButton( msg.getString( "ShortcutPanel.regular.currentUser" ), !forAllUsers );
        radioAllUsers = new JRadioButton( msg.getString( "ShortcutPanel.regular.allUsers" ), forAllUsers );
        ButtonGroup usersGroup = new ButtonGroup();
        usersGroup.add( radioCurrentUser );
        usersGroup.add( radioAllUsers );
        pnlResult.add( radioCurrentUser, "1,1" );
        pnlResult.add( radioAllUsers, "1,3" );

        pnlResult.setBorder( new InetTitledBorder( parent.langpack.getString( "ShortcutPanel.regular.userIntro" ) ) );
        return pnlResult;
    }

    /** Create the panel for association.
     * @return the association panel
     */
    private JPanel createAssociationPanel()
    {
        // Both checkboxes sit in one GridBag column, .rpt in row 0 and .jra in row 1. Which ones
        // are visible depends on the selected packs and on whether this is an update.
        boolean des = installingDesigner();
        boolean viewer = installingViewer();

        JPanel pnlResult = new JPanel( new GridBagLayout() );
        pnlResult.setBorder( new InetTitledBorder( msg.getString( "ShortcutPanel.regular.register" ) ) );

        // create check box and panel
        chkRegisterRPT.setName( "chkRegisterRPT" );
        pnlResult.add( chkRegisterRPT, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE, 0, 0 ) );

        chkRegisterJRA.setName( "chkRegisterJRA" );
        pnlResult.add( chkRegisterJRA, new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE, 0, 0 ) );

        // On a fresh install, a visible box starts checked, the panel hides when neither pack is
        // selected, and the codes come from the registry. On an update, the checked state and code
        // are restored from REGISTER_RPT and REGISTER_JRA. Those must hold integer strings,
        // because Integer.parseInt throws on null or other text. Any value above 0 counts as
        // checked.
        if( !Boolean.parseBoolean( filteredVariables.getVariable( "IS_UPDATE" ) ) )
        {
            if (des) {
              chkRegisterRPT.setSelected(true);
              chkRegisterRPT.setVisible(true);
            }
            else {
              chkRegisterRPT.setVisible(false);
            }
            if (viewer) {
              chkRegisterJRA.setSelected(true);
              chkRegisterJRA.setVisible(true);
            }
            else {
              chkRegisterJRA.setVisible(false);
            }
            pnlResult.setVisible( des || viewer );
            // The codes must be set before initAssociationCheckboxesText, which picks each label
            // from them.
            initAssociationCheckboxesValuesrpt();
            initAssociationCheckboxesValuesjra();
            initAssociationCheckboxesText();
        }
        else
        {
            String  vrpt = filteredVariables.getVariable( "REGISTER_RPT" );
            int irpt = Integer.parseInt( vrpt );
            chkRegisterRPT.setSelected( irpt > 0 );
            chkRegisterRPT.setVisible( des );
            // Keeping the restored string as the code makes panelFinish write the same value back
            // if the box stays checked.
            chkRegisterRPT.putClientProperty( "value", vrpt );
            
            String  vjra = filteredVariables.getVariable( "REGISTER_JRA" );
            int ijra = Integer.parseInt( vjra );
            chkRegisterJRA.setSelected( ijra > 0 );
            chkRegisterJRA.setVisible( viewer );
            chkRegisterJRA.putClientProperty( "value", vjra );
            
            initAssociationCheckboxesText();
        }

        return pnlResult;
    }

    private JPanel createProgramGroupPanel()
    {
        // Two-column grid: a stretching text column and a preferred-width button column, 5 pixels
        // apart. Rows 1, 3 and 5 hold the two explanation labels and the input row.
        double[][] sizes = { { 10, TableLayout.FILL, 5, TableLayout.PREFERRED, 10 }, {
            0,
            TableLayout.PREFERRED,
            5,
            TableLayout.PREFERRED,
            10,
            TableLayout.PREFERRED,
            10 } };
        TableLayout layout = new TableLayout( sizes );
        JPanel pnlResult = new JPanel( layout );
        pnlResult.setBorder( new InetTitledBorder( getStartMenuString() ) );

        lblExplain1 = new JLabel( msg.getString( "ShortcutPanel.regular.create_explain", new String[] { getStartMenuString() } ) );
        lblExplain2 = new JLabel( msg.getString( "ShortcutPanel.regular.create_explain2" ) );

        // create text box and button
        txtProgramGroup = new JTextField();
        txtProgramGroup.setName( "txtProgramGroup" );
        txtProgramGroup.setText( getSuggestedProgramGroup() );

        btnBrowse = new JButton( msg.getString( "ShortcutPanel.regular.browse" ) );
        btnBrowse.addActionListener( localBehavior );
        btnBrowse.setName( "btnBrowse" );

        pnlResult.add( lblExplain1, "1,1,3,1" );
        pnlResult.add( lblExplain2, "1,3,3,3" );

        // Only Windows shows the Browse button; elsewhere the text field spans both columns. The
        // button is still created because refreshEnabledStates and the listener use it.
        if( OsVersion.IS_WINDOWS )
        {
            pnlResult.add( txtProgramGroup, "1,5" );
            pnlResult.add( btnBrowse, "3,5" );
        }
        else
        {
            pnlResult.add( txtProgramGroup, "1,5,3,5" );
        }
        return pnlResult;
    }
    
    /** Sets the value of the ".rpt" checkbox depending on the
     *  association that already exists.
     */
    private void initAssociationCheckboxesValuesrpt() {
      // Code 1 means the designer pack isn't selected or .rpt isn't registered. Code 2 means .rpt
      // exists but its OpenWithProgIDs lacks the template name. Code 3 means that name is already
      // listed. The label text and REGISTER_RPT are driven from this code.
      if(installingDesigner() && extensionExists(".rpt") ) {
        if (extensionForCCExists(".rpt", "i-net Clear Reports Template")) {
          // it already was i-net Clear Report Designer
          chkRegisterRPT.putClientProperty( "value", "3" );
        }
        else {
          // other designer was installed
          chkRegisterRPT.putClientProperty( "value", "2" );
        }
      }
      else {
        // designer was not installed at all
        chkRegisterRPT.putClientProperty( "value", "1" );
      }
    }
    
    /** Sets the value of the ".jra" checkbox depending on the
     *  association that already exists.
     */
    private void initAssociationCheckboxesValuesjra() {
      // Uses the same coding as the .rpt version, but is gated on installingViewer, which is also
      // true whenever the designer is selected.
      if(installingViewer() && extensionExists(".jra") ) {
        if (extensionForCCExists(".jra", "i-net Clear Reports Archive")) {
          // it already was i-net Clear Report Viewer
          chkRegisterJRA.putClientProperty( "value", "3" );
        }
        else {
          // other viewer was installed
          chkRegisterJRA.putClientProperty( "value", "2" );
        }
      }
      else {
        // viewer was not installed at all
        chkRegisterJRA.putClientProperty( "value", "1" );
      }
    }
    
    /** Sets the checkboxes text depending on the selected values.
     */
    private void initAssociationCheckboxesText(){ 
      // This is for ".rpt"
        
        int irpt = 0;
        // A missing property makes toString throw, and non-numeric text makes parseInt throw; both
        // leave irpt at 0.
        try {
         irpt = Integer.parseInt( chkRegisterRPT.getClientProperty( "value" ).toString());
        }
        catch (Exception e) { /* the value must be initialized always */ }
        
        // Codes 1 to 3 pick the register, add or replace label. Any other value, e.g. 0 from an
        // unset property, recomputes the code from the registry and calls this method again. The
        // recompute always stores 1, 2 or 3, so the second pass takes a labelled branch and the
        // recursion stops.
        switch (irpt) {
          case 1:  chkRegisterRPT.setText( msg.getString( "ShortcutPanel.regular.registerNewRPT" ));
                   break;
          case 2:  chkRegisterRPT.setText( msg.getString( "ShortcutPanel.regular.addNewRPT" ));
                   break;
          case 3:  chkRegisterRPT.setText( msg.getString( "ShortcutPanel.regular.replaceNewRPT" ));  
                   break;
          default: 
          initAssociationCheckboxesValuesrpt();
          initAssociationCheckboxesText();
          break;
        }
        
        // This is for ".jra"
        
        int ijra = 0;
        try {
         ijra = Integer.parseInt( chkRegisterJRA.getClientProperty( "value" ).toString());
        }
        catch (Exception e) { /* the value must be initialized always */ }
        
        // The .jra box follows the same scheme, with labels from parent.langpack, the same object
        // as msg.
        switch (ijra) {
          case 1:  chkRegisterJRA.setText( parent.langpack.getString( "ShortcutPanel.regular.registerNewJRA" ));
                   break;
          case 2:  chkRegisterJRA.setText( parent.langpack.getString( "ShortcutPanel.regular.addNewJRA" ));
                   break;
          case 3:  chkRegisterJRA.setText( parent.langpack.getString( "ShortcutPanel.regular.replaceNewJRA" ));  
                   break;
          default: 
          initAssociationCheckboxesValuesjra();
          initAssociationCheckboxesText();
          break;
        }
        
        // On Linux both scope radios follow the start-menu checkbox alone. This overrides the root
        // check that refreshEnabledStates applied just before calling here.
        if(OsVersion.IS_LINUX)  {
          boolean selected = chkCreateStartMenu.isSelected();
          
          radioCurrentUser.setEnabled( selected );
          radioAllUsers.setEnabled( selected ); 
        }
    }
    
    /** Returns true if a ".xxxx" extension key already exists in the registry.
     * @return extensionExists
     */
    private boolean extensionExists(String extension) {
      // A null handler or a NativeLibException both answer false, so callers treat an unreadable
      // registry as having no existing association.
      RegistryHandler reg = RegistryDefaultHandler.getInstance();
      
      

      if( reg == null )
      {
        return false;
      }
      try
      {
        // The extension is looked up as a key directly under the root set here.
        reg.setRoot( 0x80000000 );
        
       return reg.keyExist( extension );
      }
      catch( NativeLibException e )
      {
        return false;
      }
    }
    /** Returns true if the fullName name exists in the path OpenWithProgIds
     * on the ".xxx" extension key passed as an argument.
     * @return extensionExists
     */
    private boolean extensionForCCExists(String extension, String fullName) {
      // Returns true only when the extension key has a subkey named exactly OpenWithProgIDs that
      // contains a value name equal to fullName. Example: for ".jra" it checks the value names
      // under ".jra\OpenWithProgIDs". Any missing level, null list or NativeLibException gives
      // false.
      RegistryHandler reg = RegistryDefaultHandler.getInstance();
      
      

      if( reg == null )
      {
        return false;
      }
      try
      {
        reg.setRoot( 0x80000000 );

        // test the extension
        if (!reg.keyExist( extension )) {
          return false;
        }
        // the extension key exists
        // is the parent of "OpenWithProgIDs"?
        
        // get all the subkeys of the extension and iterate.
        String[] listKeys = reg.getSubkeys(extension);
        if (listKeys != null){
        for (String key : listKeys) {
          if (key != null && key.equals("OpenWithProgIDs")) {
            // the path exists get all the values
            String[] listValueNames = reg.getValueNames(extension + "\\" + key);
            if (listValueNames != null) {
              for (String value : listValueNames) {
                if (value != null && value.equals(fullName)) {
                  return true;
                }
              }
            }
          }
          
        }
        }
        // the extension exists, but it not at the OpenWithProgIDs branch, 
        // so it is registered by another application only
        return false;
      }
      catch( NativeLibException e )
      {
        return false;
      }
    }
    
    private boolean installingViewer()
    {
        // True for the viewer pack or the designer pack, so selecting the designer also shows and
        // enables the .jra box.
        return installingDesigner() || idata.getRules().isConditionTrue( "izpack.selected.CC" );
    }

    private boolean installingDesigner()
    {
        return idata.getRules().isConditionTrue( "izpack.selected.CCDesigner" );
    }

    private boolean isRootUser()
    {
        // Tests bit value 1 of SYSTEM_SCOPE. Example: "3" gives 3 & 1 = 1, so true; "2" gives 0,
        // so false. A missing or non-numeric value makes parseInt throw.
        int allowedScopes = Integer.parseInt( filteredVariables.getVariable( "SYSTEM_SCOPE" ) );
        return ( allowedScopes & 1 ) > 0;
    }


    private String getSuggestedProgramGroup()
    {
        // Fixed default name, used for the text field, as the Browse dialog's preselection, and as
        // the first list entry.
        return "i-net Clear Reports";
    }

    private String getStartMenuString()
    {
        // Uses the K-Menu label on Unix when KDE is detected, and the Start-Menu label otherwise.
        // The result feeds the checkbox text and the program-group border.
        String menuKind = msg.getString( "ShortcutPanel.regular.StartMenu_Start-Menu" );
        if( OsVersion.IS_UNIX && UnixHelper.kdeIsInstalled() )
        {
            menuKind = msg.getString( "ShortcutPanel.regular.StartMenu_K-Menu" );
        }
        return menuKind;
    }

    protected boolean isUnixSystem()
    {
        // True only for Unix with KDE detected, the same test getStartMenuString uses to choose
        // the K-Menu label.
        return OsVersion.IS_UNIX && UnixHelper.kdeIsInstalled();
    }

    /**
     * Returns a textual UI implementation of the panel.
     * 
     * @return a new list group.
     */
    @Override
    public Group getTextUiGroup()
    {
        // The text UI gets a new, empty ListGroup; this method adds nothing from the panel to it.
        return new ListGroup();
    }

    /** Sets the shortcut specs during validation.
     * @param spec shortcut specifications from the validator 
     */
    void setShortcutSpec( ShortcutSpec spec )
    {
        // A spec set before the first activation is kept, because panelActivate only builds one
        // while the field is null.
        shortcutSpec = spec;
    }

    /** Updates enabled states of all components on the panel */
    private void refreshEnabledStates()
    {
        // The program-group controls and the current-user radio follow the start-menu checkbox;
        // the all-users radio also needs bit 1 of SYSTEM_SCOPE.
        boolean createShortcuts = chkCreateStartMenu.isSelected();

        lblExplain1.setEnabled( createShortcuts );
        lblExplain2.setEnabled( createShortcuts );
        txtProgramGroup.setEnabled( createShortcuts );
        btnBrowse.setEnabled( createShortcuts );

        radioCurrentUser.setEnabled( createShortcuts );
        radioAllUsers.setEnabled( createShortcuts && isRootUser() );
        
        boolean des = installingDesigner();
        boolean viewer = installingViewer();
        
        // On a fresh install, an association box needs its pack and shortcuts on Unix, and only
        // its pack elsewhere. On an update, only visibility is adjusted, and the enabled states of
        // the two boxes are left as they are.
        if( !Boolean.parseBoolean( filteredVariables.getVariable( "IS_UPDATE" ) ) )
        {
            if (OsVersion.IS_UNIX) {
              // are generating shortcuts so enable the options
              chkRegisterRPT.setEnabled(des && createShortcuts);
              chkRegisterJRA.setEnabled(viewer && createShortcuts);
            }
            else {
            chkRegisterRPT.setEnabled( des );
            chkRegisterJRA.setEnabled( viewer );
            }

            ((TitledBorder)pnlProgramGroup.getBorder()).setTitleColor( createShortcuts ? GUIUtils.ENABLED_COLOR : GUIUtils.DISABLED_COLOR );
            ((TitledBorder)pnlUsers.getBorder()).setTitleColor( createShortcuts ? GUIUtils.ENABLED_COLOR : GUIUtils.DISABLED_COLOR );
            // The border title colours have just changed, so the component tree's UI is refreshed
            // to repaint with them.
            SwingUtilities.updateComponentTreeUI( this );
            // A box is checked only when it turns from hidden to visible. A newly selected pack
            // therefore defaults to registering, while a box already shown keeps the user's
            // choice.
            if (des) {
              if (!chkRegisterRPT.isVisible())
                chkRegisterRPT.setSelected(true);
              chkRegisterRPT.setVisible(true);
            }
            else {
              chkRegisterRPT.setVisible(false);
            }
            if (viewer) {
              if (!chkRegisterJRA.isVisible())
                chkRegisterJRA.setSelected(true);
                
              chkRegisterJRA.setVisible(true);
            }
            else {
              chkRegisterJRA.setVisible(false);
            }
          
            // The association panel hides when neither pack is selected. Its title colour tracks
            // the checkbox only on Unix, where the boxes depend on it.
            if( pnlAssociation != null ) {
              pnlAssociation.setVisible( des || viewer);
              if (OsVersion.IS_UNIX) {
              ( (TitledBorder) pnlAssociation.getBorder() ).setTitleColor( createShortcuts ? GUIUtils.ENABLED_COLOR : GUIUtils.DISABLED_COLOR );
              }
            }
            // Labels are rebuilt last, after the codes may have been computed; on Linux this call
            // also resets the scope radios.
            initAssociationCheckboxesText();
         }
        else
        {
            chkRegisterRPT.setVisible(des);
            chkRegisterJRA.setVisible(viewer);
            initAssociationCheckboxesText();
        }
    }

    /**
     * @return the existing program groups, with the suggested group first
     */
    private String[] getListOfStartmenuFolders()
    {
        // Groups come from the spec for the scope currently chosen (1 or 2). The suggested name is
        // removed and reinserted at index 0 so it appears once, first: ["A", "S", "B"] with S
        // suggested becomes ["S", "A", "B"].
        List<String> programGroups = shortcutSpec.getProgramGroups( getChosenUserType() );
        try
        {
            programGroups.remove( getSuggestedProgramGroup() );
        }
        catch( Exception ex )
        {
        }
        programGroups.add( 0, getSuggestedProgramGroup() );
        return programGroups.toArray( new String[0] );

    }

    /**
     * @return 1 for the current user, 2 for all users
     */
    private int getChosenUserType()
    {
        return radioCurrentUser.isSelected() ? 1 : 2;
    }

    
    /**
     * Listener for the "Browse" button and the start menu checkbox.
     */
    private static class LocalBehavior implements ActionListener
    {
        /**
         * The class is static, so it holds the panel explicitly and reaches the panel's private
         * fields and methods through this reference.
         */
        private final CCShortcutPanel2 panel;
        private LocalBehavior(CCShortcutPanel2  panel) {
          this.panel = panel;
        }
        
        /** Handles event on the "Browse" button and the checkbox.
         * @param e event to handle
         */
        @Override
        public void actionPerformed( ActionEvent e )
        {
            // Every event first recomputes the enabled states, so both sources get the checkbox
            // logic before their own handling.
            panel.refreshEnabledStates();
            if( e.getSource() == panel .btnBrowse )
            {
                String[] folders = panel.getListOfStartmenuFolders();
                // Shows the folder list with the suggested group preselected. Cancel returns null,
                // which leaves the text field unchanged.
                Object choice = JOptionPane.showInputDialog( panel,
                                                    panel.msg.getString( "ShortcutPanel.regular.browseFolder" ),
                                                    panel.msg.getString( "ShortcutPanel.regular.browseFolder" ),
                                                    JOptionPane.WARNING_MESSAGE,
                                                    null,
                                                    folders,
                                                    panel.getSuggestedProgramGroup() );
                if( choice != null )
                {
                    panel.txtProgramGroup.setText( (String)choice );
                }
            }
            // allow current user on linux on checking the box
            if( ( e.getSource() == panel.chkCreateStartMenu ) && OsVersion.IS_LINUX )
            {
                // On Linux this runs after refreshEnabledStates and replaces its results: both
                // radios and both association boxes follow the checkbox alone, regardless of
                // SYSTEM_SCOPE or the selected packs.
                boolean selected = panel.chkCreateStartMenu.isSelected();
                panel.radioCurrentUser.setEnabled( selected );
                panel.radioAllUsers.setEnabled( selected );
                
                panel.chkRegisterJRA.setEnabled( selected );
                panel.chkRegisterRPT.setEnabled( selected );
            }
        }
    }
}
