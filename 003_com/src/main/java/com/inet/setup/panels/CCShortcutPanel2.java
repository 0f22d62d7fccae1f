/*
 * Builds an installer page where the user decides whether to create start-menu shortcuts, names
 * the program group, picks current-user or all-users scope, and chooses file-type registration for
 * the .rpt and .jra extensions. panelActivate parses the shortcut XML spec into shortcutSpec,
 * which createUsersPanel and the browse dialog read. The shortcut checkbox and the browse button
 * both send their clicks to one LocalBehavior listener, which refreshes enabled states and fills
 * the group field from a folder list. panelFinish copies the selections into install variables and
 * the ShortcutSpec attribute, and isValidated calls it so the values are stored each time the page
 * is validated.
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

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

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
 * Panel to manage shortcuts integration.
 *
 */
public class CCShortcutPanel2 extends AbstractPanel implements TableLayoutConstants {

    private static final long serialVersionUID = 3164747879556941908L;

    /** The panels contents. */
    private JPanel localPanel = new JPanel();

    /** The localized messages. */
    private LocaleDatabase msg;

    /** The shortcuts which should be created. */
    private ShortcutSpec shortcutSpec;

    /** The behaviour. */
    private LocalBehavior localBehavior = new LocalBehavior(this);

    // /CLOVER:OFF
    private JCheckBox chkCreateStartMenu;
    private JPanel pnlProgramGroup;
    private JLabel lblExplain1;
    private JLabel lblExplain2;
    private JTextField txtProgramGroup;
    private JButton btnBrowse;
    private JPanel pnlAssociation;
    private JPanel pnlUsers;
    /**
     * Created eagerly, unlike the other widgets, so refreshEnabledStates and panelFinish can use
     * both boxes even when createAssociationPanel returns null and never adds them.
     */
    private JCheckBox chkRegisterJRA = new JCheckBox();
    private JCheckBox chkRegisterRPT = new JCheckBox();
    private JRadioButton radioCurrentUser;
    private JRadioButton radioAllUsers;

    /**
     * The constructor.
     * 
     * @param parent The parent.
     * @param idata The installation data.
     */
    public CCShortcutPanel2( InstallerFrame parent, InstallData idata )
    {
        super( parent, idata, parent.langpack.getString( "CCShortcutPanel.heading" ), null, null, "com/inet/setup/images/Shortcut48.png" ); //$NON-NLS-1$ //$NON-NLS-2$
        msg = parent.langpack;
    }

    @Override
    public void panelActivate()
    {
        idata.getStatHandler().notifyPanelActivation( this );
        // Parsing happens only while no spec exists, so later activations reuse it; on a missing
        // resource or read error the spec stays null and the next activation tries again.
        if( shortcutSpec == null )
        {
            // parse shortcut spec
            try
            {
                IXMLElement xmlSpec = readXMLSpec();
                shortcutSpec = ShortcutSpecFactory.getInstance().createShortcutSpec( idata, parent.getRules(), xmlSpec );
            }
            catch( ResourceNotFoundException e )
            {
                Debug.log( "could not read shortcut spec!" );
                e.printStackTrace();
            }
            catch( IOException e )
            {
                Debug.log( "could not read shortcut spec!" );
                e.printStackTrace();
            }
        }
        super.panelActivate();
    }

    /**
     * Tries shared/<os prefix>ShortcutSpec.xml first and falls back to shared/ShortcutSpec.xml
     * only when the platform file is not found; a ResourceNotFoundException from the fallback
     * reaches the caller.
     */
    private IXMLElement readXMLSpec() throws ResourceNotFoundException, IOException
    {
        InputStream input = null;
        // look for platform specific spec
        try
        {
            input = ResourceManager.getInstance().getInputStream( "shared/" + TargetFactory.getCurrentOSPrefix() + "ShortcutSpec.xml" ); //$NON-NLS-1$ //$NON-NLS-2$

        }
        catch( ResourceNotFoundException rnfE )
        {
            input = ResourceManager.getInstance().getInputStream( "shared/ShortcutSpec.xml" ); //$NON-NLS-1$
        }

        // A resource manager that returns null instead of throwing yields no spec.
        if( input == null )
        {
            return null;
        }

        // Install variables are substituted into the raw XML text before parsing, so the parsed
        // elements already hold resolved values.
        VariableSubstitutor substitutor = new VariableSubstitutor( idata.getVariables() );
        String substitutedSpec = substitutor.substitute( input, "xml" ); //$NON-NLS-1$

        IXMLParser parser = new XMLParser();
        IXMLElement spec = parser.parse( substitutedSpec );

        input.close();
        return spec;
    }

    /**
     * Writes the choices for later install steps and reads the GUI fields, so it needs
     * initPanelGUI to have run. USER_TYPE is "1" for the current user and "2" for all users, the
     * same codes getChosenUserType uses; CREATE_SHORTCUTS and VISIBLE_SHORTCUTS always change
     * together as true/yes or false/no.
     */
    public void panelFinish()
    {
        idata.setAttribute( "ShortcutSpec", shortcutSpec ); //$NON-NLS-1$
        idata.setVariable( "PROGRAM_GROUP", txtProgramGroup.getText() ); //$NON-NLS-1$
        if( radioCurrentUser.isSelected() )
        {
            idata.setVariable( "USER_TYPE", String.valueOf( 1 ) ); //$NON-NLS-1$
        }
        else
        {
            idata.setVariable( "USER_TYPE", String.valueOf( 2 ) ); //$NON-NLS-1$
        }
        if( chkCreateStartMenu.isSelected() )
        {
            idata.setVariable( "CREATE_SHORTCUTS", "true" ); //$NON-NLS-1$ //$NON-NLS-2$
            idata.setVariable( "VISIBLE_SHORTCUTS", "yes" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            idata.setVariable( "CREATE_SHORTCUTS", "false" ); //$NON-NLS-1$ //$NON-NLS-2$
            idata.setVariable( "VISIBLE_SHORTCUTS", "no" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // An unchecked box stores "0"; a checked one stores the "value" client property that
        // initAssociationCheckboxes set ("1", "2" or "3").
        if( !chkRegisterJRA.isSelected() )
        {
            idata.setVariable( "REGISTER_JRA", "0" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            idata.setVariable( "REGISTER_JRA", (String)chkRegisterJRA.getClientProperty( "value" ) ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if( !chkRegisterRPT.isSelected() )
        {
            idata.setVariable( "REGISTER_RPT", "0" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            idata.setVariable( "REGISTER_RPT", (String)chkRegisterRPT.getClientProperty( "value" ) ); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    @Override
    public boolean isValidated()
    {
        // Storing the selections before the superclass decides keeps the variables current
        // whenever the page is validated, even if validation then fails.
        panelFinish();

        return super.isValidated();
    }

    @Override
    // /CLOVER:OFF
    public JPanel initPanelGUI()
    // /CLOVER:ON
    {
        // Five columns with 28-pixel margins and content rows 1, 3, 5 and 7 separated by 10-pixel
        // gaps; a constraint such as "1,1,3,1" spans a component from column 1 to column 3, across
        // the fill column, the 20-pixel gap and the preferred column.
        double[][] size = { { 28, TableLayout.FILL, 20, TableLayout.PREFERRED, 28 }, // Cols
                { 20, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, TableLayout.FILL, 10 } // Rows
        };

        TableLayout layout = new TableLayout( size );
        localPanel.setLayout( layout );

        chkCreateStartMenu = new JCheckBox( msg.getString( "ShortcutPanel.regular.create", new String[] { getStartMenuString() } ) ); //$NON-NLS-1$
        chkCreateStartMenu.setName( "chkCreateStartMenu" ); //$NON-NLS-1$
        chkCreateStartMenu.setSelected( true );
        chkCreateStartMenu.addActionListener( localBehavior );
        localPanel.add( chkCreateStartMenu, "1,1,3,1" ); //$NON-NLS-1$

        pnlProgramGroup = createProgramGroupPanel();
        localPanel.add( pnlProgramGroup, "1,3,3,3" ); //$NON-NLS-1$

        pnlUsers = createUsersPanel();
        localPanel.add( pnlUsers, "1,5,3,5" ); //$NON-NLS-1$

        // Null when neither the designer nor the viewer is selected, which leaves row 7 empty.
        pnlAssociation = createAssociationPanel();

        if( pnlAssociation != null )
        {
            localPanel.add( pnlAssociation, "1,7,3,7" ); //$NON-NLS-1$
        }
        // Runs last because it touches widgets of every sub-panel and the borders of
        // pnlProgramGroup and pnlUsers.
        refreshEnabledStates();
        return localPanel;
    }

    private JPanel createUsersPanel()
    {
        double[][] sizes = { { 10, TableLayout.FILL }, { 0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 10 } };
        JPanel pnlResult = new JPanel( new TableLayout( sizes ) );

        // All users is preselected only when the spec does not ask for the current user and bit 1
        // of ALLOWED_SYSTEM_SCOPES is set. This reads shortcutSpec, so panelActivate or
        // setShortcutSpec must have supplied it first.
        boolean forAllUsers = shortcutSpec.isCurrentUser() ? false : isRootUser();
        radioCurrentUser = new JRadioButton( msg.getString( "ShortcutPanel.regular.currentUser" ), !forAllUsers );
        radioAllUsers = new JRadioButton( msg.getString( "ShortcutPanel.regular.allUsers" ), forAllUsers );
        // The ButtonGroup keeps the radios exclusive, so panelFinish checks only radioCurrentUser.
        ButtonGroup usersGroup = new ButtonGroup();
        usersGroup.add( radioCurrentUser );
        usersGroup.add( radioAllUsers );
        pnlResult.add( radioCurrentUser, "1,1" );
        pnlResult.add( radioAllUsers, "1,3" );
        pnlResult.setBorder( new InetTitledBorder( parent.langpack.getString( "ShortcutPanel.regular.userIntro" ) ) );
        return pnlResult;
    }

    private JPanel createAssociationPanel()
    {
        // installingViewer is also true when the designer is selected, so des implies viewer: with
        // the designer both boxes are shown, with only the viewer just the .jra box.
        boolean des = installingDesigner();
        boolean viewer = installingViewer();

        if( !des && !viewer )
        {
            return null;
        }
        double[][] sizes = { { 10, TableLayout.FILL, 10 }, { 0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 10 } };
        JPanel pnlResult = new JPanel( new TableLayout( sizes ) );
        pnlResult.setBorder( new InetTitledBorder( msg.getString( "ShortcutPanel.regular.register" ) ) );
        chkRegisterRPT.setName( "chkRegisterRPT" );

        if( des )
        {
            chkRegisterRPT.setSelected( true );
            pnlResult.add( chkRegisterRPT, "1,1" );
        }
        chkRegisterJRA.setName( "chkRegisterJRA" );

        if( viewer )
        {
            chkRegisterJRA.setSelected( true );
            pnlResult.add( chkRegisterJRA, "1,3" );
        }
        // Labels and codes are set for both boxes, including one that was not added to the panel.
        initAssociationCheckboxes();
        return pnlResult;
    }

    @SuppressWarnings("boxing")
    private JPanel createProgramGroupPanel()
    {
        // Rows 1 and 3 hold the two explanation labels and row 5 the group field; columns 1 and 3
        // split that row between the field and the browse button.
        double[][] sizes = { { 10, TableLayout.FILL, 5, TableLayout.PREFERRED, 10 }, { 0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10 } };
        TableLayout layout = new TableLayout( sizes );
        JPanel pnlResult = new JPanel( layout );
        pnlResult.setBorder( new InetTitledBorder( getStartMenuString() ) );
        lblExplain1 = new JLabel( msg.getString( "ShortcutPanel.regular.create_explain", new String[] { getStartMenuString() } ) ); //$NON-NLS-1$
        lblExplain2 = new JLabel( msg.getString( "ShortcutPanel.regular.create_explain2" ) ); //$NON-NLS-1$
        txtProgramGroup = new JTextField();
        txtProgramGroup.setName( "txtProgramGroup" ); //$NON-NLS-1$
        txtProgramGroup.setText( getSuggestedProgramGroup() );
        btnBrowse = new JButton( msg.getString( "ShortcutPanel.regular.browse" ) ); //$NON-NLS-1$
        btnBrowse.addActionListener( localBehavior );
        btnBrowse.setName( "btnBrowse" ); //$NON-NLS-1$
        pnlResult.add( lblExplain1, "1,1,3,1" ); //$NON-NLS-1$
        pnlResult.add( lblExplain2, "1,3,3,3" ); //$NON-NLS-1$

        // Elsewhere the field spans both columns and the browse button is not added, though
        // refreshEnabledStates still enables or disables it.
        if( OsVersion.IS_WINDOWS ) // Only windows supports sub-folder.
        {
            pnlResult.add( txtProgramGroup, "1,5" ); //$NON-NLS-1$
            pnlResult.add( btnBrowse, "3,5" ); //$NON-NLS-1$
        }
        else
        {
            pnlResult.add( txtProgramGroup, "1,5,3,5" ); //$NON-NLS-1$
        }
        return pnlResult;
    }

    /**
     * Picks a label and code for each extension from the registry: "1" when its product part is
     * not selected or the extension is no key under HKEY_CLASSES_ROOT, "2" when the key exists but
     * OpenWithProgIDs lacks the given type name, and "3" when that name is listed. For example, an
     * .rpt key with the name under OpenWithProgIDs gets the replaceNewRPT label and "3". Each code
     * goes into the checkbox's "value" property for panelFinish and at once into the install
     * variable, so that variable has a value before panelFinish runs.
     */
    private void initAssociationCheckboxes()
    {
        if( installingDesigner() && extensionExists( ".rpt" ) ) //$NON-NLS-1$
        {
            if( extensionForCCExists( ".rpt", "i-net Crystal-Clear Report Template" ) ) //$NON-NLS-1$ //$NON-NLS-2$
            {
                chkRegisterRPT.setText( msg.getString( "ShortcutPanel.regular.replaceNewRPT" ) );
                chkRegisterRPT.putClientProperty( "value", "3" );
                idata.setVariable( "REGISTER_RPT", "3" );
            }
            else
            {
                chkRegisterRPT.setText( msg.getString( "ShortcutPanel.regular.addNewRPT" ) );
                chkRegisterRPT.putClientProperty( "value", "2" );
                idata.setVariable( "REGISTER_RPT", "2" );
            }
        }
        else
        {
            chkRegisterRPT.setText( msg.getString( "ShortcutPanel.regular.registerNewRPT" ) );
            chkRegisterRPT.putClientProperty( "value", "1" );
            idata.setVariable( "REGISTER_RPT", "1" );
        }

        if( installingViewer() && extensionExists( ".jra" ) ) //$NON-NLS-1$
        {
            if( extensionForCCExists( ".jra", "i-net Crystal-Clear Report Archive" ) ) //$NON-NLS-1$ //$NON-NLS-2$
            {
                chkRegisterJRA.setText( parent.langpack.getString( "ShortcutPanel.regular.replaceNewJRA" ) );
                chkRegisterJRA.putClientProperty( "value", "3" );
                idata.setVariable( "REGISTER_JRA", "3" );
            }
            else
            {
                chkRegisterJRA.setText( parent.langpack.getString( "ShortcutPanel.regular.addNewJRA" ) );
                chkRegisterJRA.putClientProperty( "value", "2" );
                idata.setVariable( "REGISTER_JRA", "2" );
            }
        }
        else
        {
            chkRegisterJRA.setText( parent.langpack.getString( "ShortcutPanel.regular.registerNewJRA" ) );
            chkRegisterJRA.putClientProperty( "value", "1" );
            idata.setVariable( "REGISTER_JRA", "1" );
        }
    }

    /**
     * Checks whether the given extension is registered with windows registry or not
     * 
     * @param extension The extension to be checked
     * @return true or false
     */
    // /CLOVER:OFF
    private boolean extensionExists( String extension )
    {
        // With no registry handler available the extension counts as absent.
        RegistryHandler reg = RegistryDefaultHandler.getInstance();
        if( reg == null )
        {
            return false;
        }
        try
        {
            // The root is set on every call because keyExist looks the key up under the handler's
            // current root.
            reg.setRoot( RegistryHandler.HKEY_CLASSES_ROOT );
            return reg.keyExist( extension );
        }
        catch( NativeLibException e )
        {
            // A native registry error counts as absent, which sends initAssociationCheckboxes to
            // code "1".
            return false;
        }
    }

    /**
     * Checks whether the given extension(e.g. extension=".rpt", `fileTypeFullName` is the first parameter of file association) is registered with windows registry or not
     * 
     * @param extension The extension to be checked
     * @param fullName The file type full name
     * @return true or false
     */
    private boolean extensionForCCExists( String extension, String fullName )
    {
        RegistryHandler reg = RegistryDefaultHandler.getInstance();
        if( reg == null )
        {
            return false;
        }
        try
        {
            // Looks for a value name exactly equal to fullName under
            // HKEY_CLASSES_ROOT\<extension>\OpenWithProgIDs; any other layout returns false.
            reg.setRoot( RegistryHandler.HKEY_CLASSES_ROOT );
            if( !reg.keyExist( extension ) )
            {
                return false;
            }
            // The key represents the file type, look within the subkeys of this key
            String[] listKeys = reg.getSubkeys( extension );
            // Null subkey or value-name arrays are skipped, which gives false rather than an
            // exception.
            if( listKeys != null )
            {
                // Now search within the list of subkey if there is OpenWithProgIDs
                for( String key : listKeys )
                {
                    if( key != null && key.equals( "OpenWithProgIDs" ) )
                    {
                        // Found the OpenWithProgIDs, iterate through its list of value names and return true if you find the fullName parameter of this function i.e. fullName
                        String[] listValueNames = reg.getValueNames( extension + "\\" + key );
                        if( listValueNames != null )
                        {
                            for( String value : listValueNames )
                            {
                                if( value != null && value.equals( fullName ) )
                                {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            // If you cannot find the fullName in OpenWithProgIDs then the extension is registered by another application only.
            return false;
        }
        catch( NativeLibException e )
        {
            // A native error here gives false, so an existing extension then gets code "2" in
            // initAssociationCheckboxes.
            return false;
        }
    }

    private boolean installingViewer()
    {
        // True when the CC pack or the designer pack is selected.
        return installingDesigner() || idata.getRules().isConditionTrue( "izpack.selected.CC" ); //$NON-NLS-1$
    }

    private boolean installingDesigner()
    {
        return idata.getRules().isConditionTrue( "izpack.selected.CCDesigner" ); //$NON-NLS-1$
    }

    private boolean isRootUser()
    {
        // Tests bit 1 of the numeric ALLOWED_SYSTEM_SCOPES variable: "3" gives 3 & 1 = 1, so true;
        // "2" gives 0, so false. A missing or non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        int allowedScopes = Integer.parseInt( idata.getVariable( "ALLOWED_SYSTEM_SCOPES" ) );
        return (allowedScopes & 1) > 0;
    }
    // /CLOVER:ON

    private String getSuggestedProgramGroup()
    {
        // The fixed default name fills the group field, heads the browse list and is appended to
        // any other folder chosen there.
        return "Example Report Designer";
    }

    private String getStartMenuString()
    {
        String menuKind = msg.getString( "ShortcutPanel.regular.StartMenu_Start-Menu" ); // default MS-Windows //$NON-NLS-1$
        // The Start-Menu label is replaced by the K-Menu label only on Unix with KDE installed.
        if( OsVersion.IS_UNIX )
        {
            if( UnixHelper.kdeIsInstalled() )
            {
                menuKind = msg.getString( "ShortcutPanel.regular.StartMenu_K-Menu" ); // default under KDE //$NON-NLS-1$
            }
        }
        return menuKind;
    }

    /** Returns true if this a unix system with an installed kde window manager. */
    protected boolean isUnixSystem()
    {
        return (OsVersion.IS_UNIX && UnixHelper.kdeIsInstalled());
    }

    @Override
    public Group getTextUiGroup()
    {
        return new ListGroup();
    }

    /**
     * A spec set here makes panelActivate skip parsing, since it parses only while shortcutSpec is
     * null.
     */
    void setShortcutSpec( ShortcutSpec spec )
    {
        shortcutSpec = spec;
    }

    // /CLOVER:OFF
    private void refreshEnabledStates()
    {
        boolean createShortcuts = chkCreateStartMenu.isSelected();

        lblExplain1.setEnabled( createShortcuts );
        lblExplain2.setEnabled( createShortcuts );
        txtProgramGroup.setEnabled( createShortcuts );
        btnBrowse.setEnabled( createShortcuts );
        radioCurrentUser.setEnabled( createShortcuts );
        // All users also needs bit 1 of ALLOWED_SYSTEM_SCOPES; without it the choice stays on the
        // current user.
        radioAllUsers.setEnabled( createShortcuts && isRootUser() );
        // The registration boxes follow only the selected packs, not the shortcut checkbox.
        chkRegisterRPT.setEnabled( installingDesigner() );
        chkRegisterJRA.setEnabled( installingViewer() );
        ((TitledBorder)pnlProgramGroup.getBorder()).setTitleColor( createShortcuts ? GUIUtils.ENABLED_COLOR : GUIUtils.DISABLED_COLOR );
        ((TitledBorder)pnlUsers.getBorder()).setTitleColor( createShortcuts ? GUIUtils.ENABLED_COLOR : GUIUtils.DISABLED_COLOR );
        // Re-applying the look and feel to the whole panel tree makes the new enabled states and
        // title colors show.
        SwingUtilities.updateComponentTreeUI( this );
    }

    /**
     * Returns a list of existing start menu folders. Keeps in mind whether the current user or all users may be choosen
     * later.
     * 
     * @return a list of folders
     */
    private String[] getListOfStartmenuFolders()
    {
        // Uses the scope currently chosen in the radios, so switching between current user and all
        // users changes the folders offered.
        List<String> programGroups = shortcutSpec.getProgramGroups( getChosenUserType() );

        // add default folder
        programGroups.add( 0, getSuggestedProgramGroup() );
        return programGroups.toArray( new String[0] );
    }

    /** returns the current selected user type: 1 for the current user, 2 for all users */
    private int getChosenUserType()
    {
        return (radioCurrentUser.isSelected()) ? 1 : 2;
    }

    /**
     * Does nothing.
     */
    public void createAndRegisterShortcuts()
    {

    }

    /**
     * Each event first refreshes enabled states, then handles the browse button or the shortcut
     * checkbox depending on its source.
     */
    private static class LocalBehavior implements ActionListener
    {
        private final CCShortcutPanel2 panel;

        private LocalBehavior( CCShortcutPanel2 panel )
        {
            this.panel = panel;
        }

        public void actionPerformed( ActionEvent e )
        {
            panel.refreshEnabledStates();
            if( e.getSource() == panel.btnBrowse )
            {
                String[] folders = panel.getListOfStartmenuFolders();
                // A combo-style input dialog over the folder list; it returns null on cancel,
                // which leaves the field unchanged.
                Object choice = JOptionPane.showInputDialog( panel, panel.msg.getString( "ShortcutPanel.regular.browseFolder" ), panel.msg.getString( "ShortcutPanel.regular.browseFolder" ), JOptionPane.WARNING_MESSAGE, null, folders, panel.getSuggestedProgramGroup() );
                if( choice != null )
                {
                    // Any folder other than the default becomes a parent: picking "Tools" on
                    // Windows yields "Tools\Example Report Designer", while picking the default
                    // keeps it unchanged.
                    if( !panel.getSuggestedProgramGroup().equals( choice ) )
                    {
                        choice = (String)choice + File.separatorChar + panel.getSuggestedProgramGroup();
                    }
                    panel.txtProgramGroup.setText( (String)choice );
                }
            }
            if( e.getSource() == panel.chkCreateStartMenu )
            {
                // On Linux both radios follow the checkbox directly after the refresh, so all
                // users is enabled here even without bit 1 of ALLOWED_SYSTEM_SCOPES.
                if( OsVersion.IS_LINUX )
                {
                    boolean selected = panel.chkCreateStartMenu.isSelected();
                    panel.radioCurrentUser.setEnabled( selected );
                    panel.radioAllUsers.setEnabled( selected );
                }
            }
        }
    }
    // /CLOVER:ON

}
