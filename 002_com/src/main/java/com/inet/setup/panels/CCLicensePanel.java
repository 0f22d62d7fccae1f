/*
 * Shows the license text in an HTML pane with agree and disagree radio buttons, and allows moving
 * on only after agreement. Each button click calls isValidated, which locks or unlocks Next;
 * panelActivate locks it again unless agree is already selected. In headless mode a disagreement
 * exits the installer. On leaving, panelDeactivate stores a javaw.exe path under JAVAW_PATH.
 */
package com.inet.setup.panels;

import com.inet.html.InetHtmlEditorKit;
import com.inet.setup.GUIUtils;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.ResourceManager;

import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

public class CCLicensePanel extends AbstractPanel implements ActionListener
{

    private JEditorPane paneLicense;

    private JRadioButton btnAgreeYes;

    private JRadioButton btnAgreeNo;

    private JLabel lblReadCareful;

    private JScrollPane scrollLicense;

    private JPanel localPanel;

    public CCLicensePanel( InstallerFrame parent, InstallData idata )
    {
        super( parent, idata, parent.langpack.getString( "CCLicensePanel.heading" ), null, null,
            "com/inet/setup/images/Legal48.png" );
    }

    @Override
    public void panelActivate()
    {
        idata.getStatHandler().notifyPanelActivation(this);
        super.panelActivate();
        // Returning to the panel after agreeing keeps Next unlocked; otherwise it starts locked.
        if( !btnAgreeYes.isSelected() )
        {
            parent.lockNextButton();
        }
    }

    @Override
    public void panelDeactivate()
    {
        // The path is stored before the superclass deactivation, so later panels can read
        // JAVAW_PATH.
        checkJavawPath();
        super.panelDeactivate();
    }


    @Override
    public boolean isValidated()
    {
        // In headless mode, disagreeing ends the installer at once and reports the panel as not
        // valid.
        if( btnAgreeNo.isSelected() && "true".equalsIgnoreCase( idata.getVariable( "HEADLESS" ) ) )
        {
            parent.exit();
            return false;
        }
        else if( btnAgreeYes.isSelected() )
        {
            parent.unlockNextButton();
        } else
        {
            parent.lockNextButton();
        }
        return super.isValidated() == btnAgreeYes.isSelected();
    }

    @Override
    public JPanel initPanelGUI()
    {
        localPanel = new JPanel();
        localPanel.setBorder( BorderFactory.createEmptyBorder() );
        localPanel.setLayout( new GridBagLayout() );

        lblReadCareful = new JLabel( parent.langpack.getString( "CCLicensePanel.info" ) + ":" );
        localPanel.add( this.lblReadCareful, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, GUIUtils.INSETS_TOP, 0, 0 ) );

        URL url = getFileURL();
        paneLicense = new JEditorPane();
        // Registers a custom HTML kit for text/html before the content type is set, so setPage
        // renders the license with it.
        paneLicense.setEditorKitForContentType( "text/html", new InetHtmlEditorKit() );
        paneLicense.setMargin( new Insets(2, 2, 2, 2) );

        paneLicense.setEditable( false );
        paneLicense.setContentType( "text/html" );
        // Removes the key bindings from the pane's keymap.
        paneLicense.getKeymap().removeBindings();
        try
        {
            // If the page cannot be loaded, the IOException is printed and the pane stays empty.
            paneLicense.setPage( url );
        } catch( IOException e1 )
        {
            e1.printStackTrace();
        }

        scrollLicense = new JScrollPane( paneLicense );
        scrollLicense.setAlignmentX( JScrollPane.LEFT_ALIGNMENT );
        localPanel.add( scrollLicense, new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, GUIUtils.INSETS_MIDDLE, 0, 0 ) );

        btnAgreeYes = new JRadioButton( parent.langpack.getString( "CCLicensePanel.agree" ), false );
        // Disagree starts selected, so Next is locked until the user agrees.
        btnAgreeNo = new JRadioButton( parent.langpack.getString( "CCLicensePanel.notagree" ), true );
        btnAgreeYes.addActionListener( this );
        btnAgreeNo.addActionListener( this );

        btnAgreeYes.setName( "CCLicensePanel_btnAgreeYes" );
        btnAgreeNo.setName( "CCLicensePanel_btnAgreeNo" );

        // In a headless AWT environment the preselection is cleared, so neither button is
        // selected.
        if( GraphicsEnvironment.isHeadless() )
        {
            btnAgreeNo.setSelected( false );
        }

        ButtonGroup grpAgree = new ButtonGroup();
        grpAgree.add( btnAgreeYes );
        grpAgree.add( btnAgreeNo );
        localPanel.add( btnAgreeYes, new GridBagConstraints( 0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, GUIUtils.INSETS_MIDDLE_ZERO, 0, 0 ) );
        localPanel.add( btnAgreeNo, new GridBagConstraints( 0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, GUIUtils.INSETS_BOTTOM, 0, 0 ) );
        return localPanel;
    }

    protected URL getFileURL()
    {
        URL url = null;
        try
        {
            // Any failure to resolve the resource leaves url null, which is passed on to setPage.
            url = ResourceManager.getInstance().getURL( "eng.license.html" );
        } catch( Exception e )
        {
            // ignored, url stays null
        }
        return url;
    }

    
    @Override
    public void actionPerformed( ActionEvent e )
    {
        // Each click re-runs validation so Next follows the current choice.
        isValidated();
    }

    private void checkJavawPath()
    {
        //set some defaults
        String defaultJavawPath = "javaw.exe";
        // If the Windows directory has SysWOW64, that folder's javaw.exe is used; otherwise the
        // one in System32.
        if( new File( System.getenv( "windir" ) + File.separator + "SysWOW64" ).exists() )
        {
            defaultJavawPath = System.getenv( "windir" ) + File.separator + "SysWOW64" 
                + File.separator + "javaw.exe";
        }
        else
        {
            defaultJavawPath = System.getenv( "windir" ) + File.separator + "System32" 
                + File.separator + "javaw.exe";
        }
        idata.setVariable( "JAVAW_PATH", defaultJavawPath );
    }
}
