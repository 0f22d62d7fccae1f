/*
 * Modal dialog listing version details of the viewer, its protocol and the Java runtime, closed by
 * its OK button or by ESC. Label texts come from field initializers. The Java rows are filled
 * while the layout is built and are left out when their text stays empty. The cc and protocol
 * values are read again each time the dialog is shown, falling back to "unknown". A key dispatcher
 * registered on the global keyboard focus manager during the build handles ESC, and hiding the
 * dialog unregisters it.
 */
package com.inet.viewer;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.inet.viewer.i18n.MessageBundle;
import com.inet.viewer.widgets.Spacer;

/**
 * <p>
 * Dialog that shows the version information of the viewer, the server protocol and the Java runtime.
 * </p>
 */
public class AboutDialog extends JDialog {

    private JButton okButton = new JButton(MessageBundle.getMsg("ok"));

    private JLabel ccVersionTitle = new JLabel(MessageBundle.getMsg("VersionInfo.cc"));

    private JLabel ccVersionValue = new JLabel(ViewerUtils.getCCVersion());

    private JLabel viewerVersionTitle = new JLabel(MessageBundle.getMsg("VersionInfo.viewer"));

    private JLabel viewerVersionValue = new JLabel(SwingReportViewer.getVersion());

    private JLabel javaVersionTitle = new JLabel(MessageBundle.getMsg("VersionInfo.java"));

    /**
     * Starts empty and keeps that text if reading the system properties fails, which drops the
     * Java version row from the layout.
     */
    private JLabel javaVersionValue = new JLabel("");

    private JLabel javaVmTitle = new JLabel(MessageBundle.getMsg("VersionInfo.javaVM"));

    private JLabel javaVmValue = new JLabel("");

    private JLabel protocolVersionTitle = new JLabel(MessageBundle.getMsg("VersionInfo.protocol"));

    private JLabel protocolVersionValue = new JLabel(ViewerUtils.getProtocolVersion());

    private JLabel copyrightLabel = new JLabel("Copyright 2002-2023 Example Corp., Sampletown");

    /**
     * Created by initKeyDispatcher, added to the keyboard focus manager in buildLayout and removed
     * in setVisible(false).
     */
    private KeyEventDispatcher escKeyDispatcher;

    /**
     * Create a new AboutDialog.
     * 
     * @param owner Dialog that holds this dialog or null if this dialog has a base frame.
     */
    public AboutDialog( Dialog owner ) throws HeadlessException {
        super( owner, true );
        // initKeyDispatcher must run first because buildLayout registers the dispatcher it
        // creates.
        initKeyDispatcher();
        buildLayout();
    }

    /**
     * Create a new AboutDialog.
     * 
     * @param owner the Frame from which the dialog is displayed.
     */
    public AboutDialog( Frame owner ) throws HeadlessException {
        super( owner, true );
        initKeyDispatcher();
        buildLayout();
    }

    /**
     * Creates the key dispatcher that hides the dialog when ESC is pressed.
     */
    private void initKeyDispatcher() {
        escKeyDispatcher = new KeyEventDispatcher() {

            public boolean dispatchKeyEvent( KeyEvent e ) {
                // Returning true consumes ESC, so no other component receives it while the
                // dispatcher is registered; every other key is passed on by returning false. The
                // setVisible(false) call runs the override, which unregisters this dispatcher.
                if( e.getKeyCode() == KeyEvent.VK_ESCAPE ) {
                    setVisible( false );
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Build the user interface.
     */
    private void buildLayout() {
        setTitle( MessageBundle.getMsg( "info" ) );

        JPanel main = new JPanel();
        main.setLayout( new GridBagLayout() );

        JPanel versionPanel = new JPanel();
        versionPanel.setLayout( new GridBagLayout() );

        Insets defaultInsets = new Insets( 5, 10, 0, 10 );

        ccVersionTitle.setName( "VlblCCVersion" );
        viewerVersionTitle.setName( "VlblViewerVersion" );
        ccVersionValue.setName( "ccVersionValue" );
        javaVersionTitle.setName( "VlblJavaVersion" );
        protocolVersionValue.setName( "VlblprotocolVersion" );
        copyrightLabel.setName( "VlblCopyright" );

        // Reading system properties can throw, for example a SecurityException. The catch only
        // logs, so any label not yet set stays empty and its row is skipped below.
        try {
            javaVersionValue.setText( System.getProperty( "java.version" ) + " (" + System.getProperty( "java.vendor" )
                    + ")" );
            javaVmValue.setText( System.getProperty( "java.vm.version" ) + " (" + System.getProperty( "java.vm.name" )
                    + ")" );
        } catch( Throwable t ) {
            ViewerUtils.printStackTrace( t );
        }

        // add the version information
        versionPanel.add( ccVersionTitle,
                          new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                  GridBagConstraints.NONE, defaultInsets, 0, 0 ) );
        // Rows 1 to 5 of versionPanel hold the title in column 0 and the value in column 1, each
        // cell placed by explicit gridx and gridy.
        versionPanel.add( ccVersionValue,
                          new GridBagConstraints( 1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                  GridBagConstraints.NONE, defaultInsets, 0, 0 ) );

        versionPanel.add( viewerVersionTitle,
                          new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                  GridBagConstraints.NONE, defaultInsets, 0, 0 ) );
        versionPanel.add( viewerVersionValue,
                          new GridBagConstraints( 1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                  GridBagConstraints.NONE, defaultInsets, 0, 0 ) );

        // The protocol value is added before its title; with explicit cell positions the add order
        // does not affect the layout.
        versionPanel.add( protocolVersionValue,
                          new GridBagConstraints( 1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                  GridBagConstraints.NONE, defaultInsets, 0, 0 ) );
        versionPanel.add( protocolVersionTitle,
                          new GridBagConstraints( 0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                  GridBagConstraints.NONE, defaultInsets, 0, 0 ) );

        // Rows 4 and 5 appear only when their text was set above; an empty GridBag row takes no
        // height, so a missing row 4 leaves no gap before row 5.
        if( javaVersionValue.getText().length() != 0 ) {
            versionPanel.add( javaVersionTitle,
                              new GridBagConstraints( 0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                      GridBagConstraints.NONE, defaultInsets, 0, 0 ) );
            versionPanel.add( javaVersionValue,
                              new GridBagConstraints( 1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                      GridBagConstraints.NONE, defaultInsets, 0, 0 ) );
        }
        if( javaVmValue.getText().length() != 0 ) {
            versionPanel.add( javaVmTitle,
                              new GridBagConstraints( 0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                      GridBagConstraints.NONE, defaultInsets, 0, 0 ) );
            versionPanel.add( javaVmValue,
                              new GridBagConstraints( 1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                      GridBagConstraints.NONE, defaultInsets, 0, 0 ) );
        }

        main.add( versionPanel, new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                        GridBagConstraints.NONE, new Insets( 5, 0, 0, 0 ), 0, 0 ) );

        main.add( copyrightLabel, new GridBagConstraints( 0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTHWEST,
                                                          GridBagConstraints.NONE, new Insets( 20, 10, 3, 10 ), 0, 0 ) );

        main.add( new Spacer(), new GridBagConstraints( 0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                        GridBagConstraints.HORIZONTAL, new Insets( 0, 10, 0, 10 ), 0, 0 ) );

        // add the ok button
        main.add( okButton, new GridBagConstraints( 0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                                                    GridBagConstraints.NONE, new Insets( 10, 10, 10, 10 ), 0, 0 ) );

        okButton.setDefaultCapable( true );

        okButton.addActionListener( new ActionListener() {

            public void actionPerformed( ActionEvent evt ) {
                setVisible( false );
            }
        } );

        // Registers the ESC handler globally during the build, so it is active from construction
        // until the dialog is first hidden.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( escKeyDispatcher );
        getContentPane().add( main );
        // getRootPane returns a root pane only once the button sits in the dialog's hierarchy, so
        // the default button is set after main is added to the content pane; Enter then triggers
        // OK.
        okButton.getRootPane().setDefaultButton( okButton );
        // Packing first gives the dialog its size, which setLocationRelativeTo needs to center it
        // on the parent.
        this.pack();
        setLocationRelativeTo( getParent() );
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.Component#setVisible(boolean)
     */
    public void setVisible( boolean visible ) {

        if( visible ) {
            // The cc and protocol versions are read again on every show, so the labels reflect the
            // values at that moment rather than at construction; null shows as "unknown".
            if( ViewerUtils.getCCVersion() != null ) {
                ccVersionValue.setText( ViewerUtils.getCCVersion() );
            } else {
                ccVersionValue.setText( "unknown" );
            }
            if( ViewerUtils.getProtocolVersion() != null ) {
                protocolVersionValue.setText( ViewerUtils.getProtocolVersion() );
            } else {
                protocolVersionValue.setText( "unknown" );
            }

            // center dialog over its parent
            setLocationRelativeTo( getParent() );
        } else {
            // Hiding, whether by OK, ESC or a caller, unregisters the ESC dispatcher from the
            // focus manager.
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( escKeyDispatcher );
        }

        // Focus is requested before super.setVisible because the dialog is modal, and showing a
        // modal dialog blocks until it is hidden.
        okButton.requestFocusInWindow();
        super.setVisible( visible );
    }
}
