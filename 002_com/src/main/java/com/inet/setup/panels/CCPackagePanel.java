/*
 * Lets the user choose between the default installation and a package installation, with a config
 * manager checkbox that is enabled only for the package choice. getRequiredVariables adds the two
 * keys this panel writes. panelActivate reads them into filteredVariables. Every isValidated call
 * goes through panelFinish, which writes the choices back through filteredVariables. So activation
 * must come before validation. LocalBehavior listens to both radio buttons and turns the checkbox
 * on or off.
 */
package com.inet.setup.panels;

import com.inet.setup.GUIUtils;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.ResourceManager;
import com.izforge.izpack.installer.ResourceNotFoundException;
import com.izforge.izpack.util.Debug;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Panel to choose between the default installation and the package installation.
 *
 */
public class CCPackagePanel extends AbstractPanel
{

    private static final long serialVersionUID = 1L;

    /**
     * Set again on each activation; panelFinish writes through it.
     */
    private FilteredVariables filteredVariables;

    private ButtonGroup group;

    private JRadioButton btnSelectDefault;

    private JRadioButton btnSelectPackage;

    /**
     * Disabled until the package option is picked; its value is written only while it is enabled.
     */
    private JCheckBox chkInstallConfigMan;

    /**
     * The constructor.
     *
     * @param parent The parent.
     * @param idata The installation data.
     */
    public CCPackagePanel( InstallerFrame parent, InstallData idata )
    {
        super( parent, idata, parent.langpack.getString( "CCPackagePanel.heading" ), null, null,
            "com/inet/setup/images/Components48.png" );
    }

    @Override
	public Map<String, String> getRequiredVariables() 
    {
    	// Adds to the superclass's map the two keys this panel writes, with "false" and null as
    	// their values.
    	Map<String, String> requiredVariables = super.getRequiredVariables();
    	requiredVariables.put( "SERVLET_REMOTE_INSTALL", "false" );
        requiredVariables.put( "INSTALL_REMOTE_CONFIGMANAGER", null );
		return requiredVariables;
	}

    @Override
    public void panelActivate()
    {
        idata.getStatHandler().notifyPanelActivation(this);
        // Read on each activation, so the values reflect the current state of the install data.
        filteredVariables = readFilteredVariables( getRequiredVariables() );
        super.panelActivate();        
    }

    public void panelFinish()
    {
        Debug.log("++++++++++++++ Start");
        // "true" when the package option is selected, otherwise "false".
        filteredVariables.setVariable( "SERVLET_REMOTE_INSTALL", Boolean.toString( this.btnSelectPackage.isSelected() ) );
        Debug.log("++++++++++++++ Variables.SERVLET_REMOTE_INSTALL" + Boolean.toString( this.btnSelectPackage.isSelected() ));
        // While default is selected the checkbox is disabled, so INSTALL_REMOTE_CONFIGMANAGER is
        // not written and keeps its earlier value.
        if ( chkInstallConfigMan.isEnabled() ) {
            Debug.log("++++++++++++++ Variables.INSTALL_REMOTE_CONFIGMANAGER" + Boolean.toString( this.chkInstallConfigMan.isSelected() ));
            filteredVariables.setVariable( "INSTALL_REMOTE_CONFIGMANAGER", Boolean.toString( this.chkInstallConfigMan.isSelected() ) );            
        }
        Debug.log("++++++++++++++ End");
    }

    @Override
    public boolean isValidated()
    {
        // The choices are written before the superclass check, so they are stored even when
        // validation then fails.
        panelFinish();
        return super.isValidated();
    }

    @Override
    public JPanel initPanelGUI()
    {
        JPanel localPanel = new JPanel();
        localPanel.setLayout( new GridBagLayout() );

        LocalBehavior l = new LocalBehavior();

        group = new ButtonGroup();
        btnSelectDefault = new JRadioButton( parent.langpack.getString( "CCPackagePanel.selectDefault" ) );
        btnSelectDefault.addActionListener( l );
        btnSelectDefault.setName( "CCPackagePanel_btnSelectDefault" );
        // Default starts selected, which matches the checkbox starting disabled.
        btnSelectDefault.setSelected( true );
        group.add( btnSelectDefault );
        JLabel lblSelectDefault = new JLabel( parent.langpack.getString( "CCPackagePanel.selectDefaultDesc" ) );
        lblSelectDefault.setName( "CCPackagePanel_lblSelectDefault" );
        lblSelectDefault.setLabelFor( btnSelectDefault );
        lblSelectDefault.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        JPanel pnlSelectDefault = new JPanel( new BorderLayout() );
        pnlSelectDefault.setName( "CCPackagePanel_pnlSelectDefault" );
        pnlSelectDefault.add( lblSelectDefault, BorderLayout.NORTH );
        pnlSelectDefault.setBorder( BorderFactory.createTitledBorder( parent.langpack
            .getString( "CCPackagePanel.selectDefaultBorder" ) ) );

        btnSelectPackage = new JRadioButton( parent.langpack.getString( "CCPackagePanel.selectPackage" ) );
        btnSelectPackage.addActionListener( l );
        btnSelectPackage.setName( "CCPackagePanel_btnSelectPackage" );
        group.add( btnSelectPackage );
        JLabel lblSelectPackage = new JLabel( parent.langpack.getString( "CCPackagePanel.selectPackageDesc" ) );
        lblSelectPackage.setName( "CCPackagePanel_lblSelectPackage" );
        lblSelectPackage.setLabelFor( btnSelectPackage );
        lblSelectPackage.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        chkInstallConfigMan = new JCheckBox( parent.langpack.getString( "CCPackagePanel.installConfigMan" ) );
        chkInstallConfigMan.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        chkInstallConfigMan.setEnabled( false );

        JPanel pnlSelectPackage = new JPanel( new BorderLayout() );
        pnlSelectPackage.setName( "CCPackagePanel_pnlSelectPackage" );
        pnlSelectPackage.add( lblSelectPackage, BorderLayout.NORTH );
        JPanel pnlInstallConfigMan = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
        ImageIcon imageIconResource = null;
        // If the info icon cannot be loaded, the error is logged and the label is built with a
        // null icon, so only its tooltip remains.
        try
        {
            imageIconResource = ResourceManager.getInstance()
                .getImageIconResource( "com/inet/setup/images/Info12.png" );
        } catch( ResourceNotFoundException e )
        {
            Debug.error( e, getClass() );
        } catch( IOException e )
        {
            Debug.error( e, getClass() );
        }
        JLabel lblPackageConfigManInfo = new JLabel( imageIconResource );
        lblPackageConfigManInfo.setToolTipText( parent.langpack.getString( "config_select.subtitle" ) );
        pnlInstallConfigMan.add( chkInstallConfigMan );
        pnlInstallConfigMan.add( lblPackageConfigManInfo );
        pnlSelectPackage.add( pnlInstallConfigMan, BorderLayout.SOUTH );
        pnlSelectPackage.setBorder( BorderFactory.createTitledBorder( parent.langpack
            .getString( "CCPackagePanel.selectPackageBorder" ) ) );

        // Rows 1 to 4 alternate button and titled panel; only the panels have a vertical weight of
        // 1.0, so they share the extra height.
        localPanel.add( btnSelectDefault, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0f, GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, GUIUtils.INSETS_TOP, 0, 0 ) );
        localPanel.add( pnlSelectDefault, new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0 ) );
        localPanel.add( btnSelectPackage, new GridBagConstraints( 0, 3, 1, 1, 1.0, 0f, GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, GUIUtils.INSETS_MIDDLE, 0, 0 ) );
        localPanel.add( pnlSelectPackage, new GridBagConstraints( 0, 4, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0 ) );

        return localPanel;
    }
    
    /**
     * Enables the config manager checkbox only while the package installation is selected.
     */
    private class LocalBehavior implements ActionListener
    {
        
        @Override
        public void actionPerformed( ActionEvent e )
        {
            Object source = e.getSource();
            // Only the two radio buttons change the checkbox; events from any other source leave
            // it unchanged.
            if( source.equals( btnSelectPackage ) )
            {
                chkInstallConfigMan.setEnabled( true );
            }
            if( source.equals( btnSelectDefault ) )
            {
                chkInstallConfigMan.setEnabled( false );
            }
        }
    }
}
