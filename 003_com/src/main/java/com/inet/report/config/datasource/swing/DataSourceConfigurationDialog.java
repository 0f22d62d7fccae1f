/*
 * Shows a modal dialog in which the user picks a data source configuration from a
 * DataSourceEditor, and gives the pick back to the caller of execute. The constructor stores the
 * preselected configuration and builds the UI. execute then blocks in setVisible until a handler
 * disposes the dialog, and reads the configuration field afterwards. That field is the only way
 * the result comes back: OK or an editor action writes the editor's selection into it, while
 * Cancel and Escape set it to null. Before a selection is accepted, PasswordDialog may be asked
 * for a password.
 */
package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.LaF;
import com.inet.report.config.datasource.DataSourceConfiguration;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * Dialog for selecting a DataSourceConfiguration.
 */
public class DataSourceConfigurationDialog extends JDialog implements ActionListener {

    /**
     * Select a DataSourceConfiguration using a temporary dialog.
     * 
     * @param parent The parent frame.
     * @param initialConfiguration The configuration preselected..
     * @param parameterName The name of the parameter configured.
     * @return The selected and filled configuration or null.
     */
    public static DataSourceConfiguration execute( Frame parent, DataSourceConfiguration initialConfiguration,
                                                   String parameterName ) {
        DataSourceConfigurationDialog dialog = new DataSourceConfigurationDialog( parent, initialConfiguration,
                                                                                  parameterName );
        // The dialog is modal, so this call returns only after one of the handlers has run
        // dispose, and the field read below holds the final choice.
        dialog.setVisible( true );
        return dialog.configuration;
    }

    private JButton          okButton;

    private JButton          cancel;

    private DataSourceEditor editor;

    /**
     * Starts as the preselected configuration and is overwritten with the result when the dialog
     * closes through OK, Cancel, Escape or an editor action.
     */
    private DataSourceConfiguration configuration;

    private String           titleSuffix;

    private DataSourceConfigurationDialog( Frame parent, DataSourceConfiguration initialConfiguration,
                                           String parameterName ) {
        super( parent, true );
        this.configuration = initialConfiguration;
        this.titleSuffix = parameterName;
        buildUi();
    }

    private void buildUi() {
        Container content = getContentPane();
        content.setLayout( new BorderLayout() );

        LocalizedMessages msg = LocalizedMessages.forLocale( Locale.getDefault() );
        String title = msg.getMsg( "dscd.title" );
        if( titleSuffix != null ) {
            // The parameter name is appended with no separator, so any spacing has to come from
            // the localized title text.
            title += titleSuffix;
        }
        setTitle( title );

        JPanel dialogContent = new JPanel( new BorderLayout() );
        Icon icon = msg.getIcon( "defaultDriver.png" );
        dialogContent.add(
            LaF.createNorthPanel( msg.getMsg( "dscd.subtitle" ), msg.getMsg( "dscd.description" ), icon ), BorderLayout.NORTH );
        editor = new DataSourceEditor( true );
        if( configuration != null ) {
            editor.selectConfiguration( configuration );
        }
        editor.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        dialogContent.add( editor, BorderLayout.CENTER );

        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder( LaF.getBorder( 1 ) );
        buttonPanel.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );

        String osName = System.getProperty( "os.name", "" ).toLowerCase();
        // On macOS, or when the look and feel reports that the affirmative button goes last,
        // Cancel is placed left of OK; otherwise OK comes first.
        boolean reverseOrder = osName.startsWith( "mac" ) || UIManager.getBoolean( "OptionPane.isYesLast" );

        okButton = new JButton( msg.getMsg( "ok" ) );
        okButton.setName( "config.datasource.ok" );
        cancel = new JButton( msg.getMsg( "cancel" ) );
        if( reverseOrder ) {
            buttonPanel.add( cancel );
            buttonPanel.add( okButton );
        } else {
            buttonPanel.add( okButton );
            buttonPanel.add( cancel );
        }
        dialogContent.add( buttonPanel, BorderLayout.SOUTH );
        content.add( dialogContent, BorderLayout.CENTER );

        okButton.addActionListener( this );
        cancel.addActionListener( this );
        // The editor reports to the same listener, and actionPerformed treats an action from it
        // exactly like pressing OK.
        editor.addActionListener( this );

        KeyStroke stroke = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        dialogContent.getInputMap( JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( stroke, "escape" );
        dialogContent.getActionMap().put( "escape", new AbstractAction() {
            public void actionPerformed( ActionEvent e ) {
                // Escape counts as a cancel: the result is cleared before the dialog closes.
                configuration = null;
                DataSourceConfigurationDialog.this.dispose();
            }
        } );
        getRootPane().setDefaultButton( okButton );
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );

        LaF.center( this );
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent e ) {
        Object source = e.getSource();
        if( source == okButton || source == editor ) {
            DataSourceConfiguration selectedConfig = editor.getSelectedConfiguration();
            if( selectedConfig != null ) {
                String password = selectedConfig.getPassword();
                // A prompt is only needed when the configuration holds no password and is not
                // marked to save one. For example, an empty password with isSavePassword false and
                // isNeedPassword true opens the password dialog, while the same case with
                // isNeedPassword false returns the configuration unchanged.
                if( (password == null || password.equals( "" )) && (!selectedConfig.isSavePassword()) ) {
                    if( selectedConfig.isNeedPassword() ) {
                        password = PasswordDialog.execute( this, selectedConfig.getConfigurationName() );
                        // Cancelling the password prompt cancels the whole selection, so execute
                        // returns null.
                        if( password == null ) {
                            selectedConfig= null;
                        } else {
                            // The typed password is set on the configuration object that is then
                            // returned.
                            selectedConfig.setPassword( password );
                        }
                    }
                }
            }
            configuration = selectedConfig;
            dispose();
        } else if( source == cancel ) {
            configuration = null;
            dispose();
        }

    }
}
