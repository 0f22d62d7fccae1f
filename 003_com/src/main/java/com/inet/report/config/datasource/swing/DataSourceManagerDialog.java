/*
 * Opens the data source management panel inside a modal dialog with Close and Help buttons, for
 * either a frame or a dialog parent. Both execute overloads create the dialog, whose constructor
 * stores the configuration to preselect and builds the UI. They then block in setVisible until the
 * dialog is disposed. Nothing is returned, because any changes are made through the embedded
 * DataSourceManager itself. Close, Escape and the window close button all just dispose the dialog.
 */
package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.LaF;
import com.inet.report.config.datasource.DataSourceConfiguration;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Manage all database connections.
 */
public class DataSourceManagerDialog extends JDialog implements ActionListener {

    private LocalizedMessages messages = LocalizedMessages.forLocale( Locale.getDefault() );

    private JButton         closeButton;
    private JButton         helpButton;

    /**
     * Handed to the embedded manager for preselection. It may be null, and then the manager
     * selects no configuration.
     */
    private DataSourceConfiguration configuration;

    private DataSourceManagerDialog( Frame parent, DataSourceConfiguration configuration ) {
        super( parent, true );
        this.configuration = configuration;
        buildUi();
    }

    /**
     * Same as the frame constructor. This variant lets another dialog own this one, so it can be
     * opened from within a dialog.
     */
    private DataSourceManagerDialog( Dialog parent, DataSourceConfiguration configuration ) {
        super( parent, true );
        this.configuration = configuration;
        buildUi();
    }

    /**
     * Open the DataSourceManager in a modal dialog that will be closed when returning from this
     * method.
     * 
     * @param parent The parent frame.
     * @param configuration The configuration to select. Might be null.
     */
    public static void execute( Frame parent, DataSourceConfiguration configuration ) {
        // Returns only after the modal dialog has been disposed.
        new DataSourceManagerDialog( parent, configuration ).setVisible( true );
    }

    /**
     * Open the DataSourceManager in a modal dialog that will be closed when returning from this
     * method.
     * 
     * @param parent The parent dialog.
     * @param configuration The configuration to select. Might be null.
     */
    public static void execute( Dialog parent, DataSourceConfiguration configuration ) {
        new DataSourceManagerDialog( parent, configuration ).setVisible( true );
    }

    private void buildUi() {
        Container content = getContentPane();
        content.setLayout( new BorderLayout() );

        setTitle( messages.getMsg( "dsm.title" ) );

        JPanel dialogContent = new JPanel( new BorderLayout() );
        Icon icon = messages.getIcon( "defaultDriver.png" );
        dialogContent.add( LaF.createNorthPanel( messages.getMsg( "dsm.subtitle" ), messages.getMsg( "dsm.description" ),
                                                 icon ), BorderLayout.NORTH );
        // Passing true makes the manager build its tabs at once, so the panel is complete before
        // the dialog is centered and shown.
        dialogContent.add( new DataSourceManager( configuration, true ), BorderLayout.CENTER );

        JPanel buttonPanel = new JPanel();
            buttonPanel.setBorder(LaF.getBorder(1));
            buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
            closeButton = new JButton(messages.getMsg("close"));
            closeButton.setName("inet.lib.close");
            buttonPanel.add(closeButton);
            helpButton = new JButton(messages.getMsg("help"));
            helpButton.setName("inet.lib.help");
            buttonPanel.add(helpButton);

        dialogContent.add( buttonPanel, BorderLayout.SOUTH );
        content.add( dialogContent, BorderLayout.CENTER );

        closeButton.addActionListener( this );
        helpButton.addActionListener( this );

        KeyStroke stroke = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        dialogContent.getInputMap( JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( stroke, "escape" );
        dialogContent.getActionMap().put( "escape", new AbstractAction() {
              public void actionPerformed( ActionEvent e ) {
                  DataSourceManagerDialog.this.dispose();
              }
          } );
        // Close is the default button, so pressing Enter dismisses the dialog.
        getRootPane().setDefaultButton( closeButton );
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );

        LaF.center( this );
    }

    public void actionPerformed( ActionEvent e ) {
        Object source = e.getSource();
        if( source == closeButton ) {
            dispose();
        } else if( source == helpButton ) {
            // Help does not close the dialog; it passes this dialog and the topic key to
            // HelpLauncher.
            HelpLauncher.show( this, "DataSourceManager" ); // NOI18N
        }
    }
}
