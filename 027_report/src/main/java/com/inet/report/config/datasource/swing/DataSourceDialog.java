/*
 * Shows a modal dialog with a data source editor and hands back the configuration the user
 * confirms. `edit` builds the dialog, and the constructor stores the given configuration in
 * `result` so the editor can preselect it. `setVisible` blocks until the dialog is disposed, and
 * then `result` is returned. OK or the editor's own action takes the selected configuration and,
 * if needed, asks for a password first; Cancel sets `result` to null.
 */
package com.inet.report.config.datasource.swing;

import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.swing.LaF;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * A modal javax.swing.JDialog holding a data source editor to select a data source configuration.
 */
public final class DataSourceDialog extends JDialog implements ActionListener {

    private JButton okButton;

    private JButton cancelButton;

    private DataSourceEditor editor;

    /**
     * Keeps the initial configuration until an action replaces it, so closing by Escape or the
     * window frame returns the configuration passed in, not null.
     */
    private DataSourceConfiguration result;

    public static DataSourceConfiguration edit( Frame parent, DataSourceConfiguration dsc ) {
        final DataSourceDialog sdd = new DataSourceDialog( parent, dsc );
        // The dialog is modal, so this call blocks until one of the handlers calls `dispose`.
        sdd.setVisible( true );
        return sdd.result;
    }

    private DataSourceDialog( Frame parent, DataSourceConfiguration dsc ) {
        super( parent, true );
        result = dsc;
        buildUi();
    }

    private void buildUi() {
        final Container dialogPane = getContentPane();
        dialogPane.setLayout( new BorderLayout() );
        setTitle( UiResources.getString( "dscd.title" ) );

        JPanel topPanel = new JPanel( new BorderLayout() );
        Icon defaultIcon = UiResources.getIcon( "defaultDriver.gif" );
        topPanel.add( LaF.createNorthPanel( UiResources.getString( "dscd.subtitle" ), UiResources
                .getString( "dscd.description" ), defaultIcon ), BorderLayout.NORTH );

        editor = new DataSourceEditor();
        // With a null input the editor starts with no preselected configuration.
        if( result != null ) {
            editor.selectConfiguration( result );
        }
        editor.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        topPanel.add( editor, BorderLayout.CENTER );

        final JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder( LaF.getBorder( 0 ) );
        buttonPanel.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );

        // On macOS, or when the look and feel sets `OptionPane.isYesLast`, Cancel is added first
        // so OK ends up rightmost.
        boolean reverseOrder = System.getProperty( "os.name", "" ).toLowerCase().startsWith( "mac" )
                || UIManager.getBoolean( "OptionPane.isYesLast" );

        okButton = new JButton( UiResources.getString( "ok" ) );
        cancelButton = new JButton( UiResources.getString( "cancel" ) );
        if( reverseOrder ) {
            buttonPanel.add( cancelButton );
            buttonPanel.add( okButton );
        } else {
            buttonPanel.add( okButton );
            buttonPanel.add( cancelButton );
        }
        topPanel.add( buttonPanel, BorderLayout.SOUTH );
        dialogPane.add( topPanel, BorderLayout.CENTER );

        okButton.addActionListener( this );
        cancelButton.addActionListener( this );
        // Registering the editor lets its own action event confirm the selection exactly as OK
        // does.
        editor.addActionListener( this );

        // hit escape in dialog
        KeyStroke keyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        // `WHEN_ANCESTOR_OF_FOCUSED_COMPONENT` makes Escape work while focus is on any component
        // inside `topPanel`.
        InputMap inputMap = topPanel.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        Object actionKey = "escape";
        inputMap.put( keyStroke, actionKey );
        ActionMap actionMap = topPanel.getActionMap();
        actionMap.put( actionKey, new AbstractAction() {
            public void actionPerformed( ActionEvent e ) {
                // Leaves `result` untouched, so `edit` returns whatever it held, initially the
                // configuration given to `edit`.
                dispose();
            }
        } );

        // Pressing Enter fires OK through the root pane's default button.
        getRootPane().setDefaultButton( okButton );
        setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
        LaF.center( this );
    }

    /**
     * This method will be called when the user "selects" one of the displayed buttons.
     */
    public final void actionPerformed( ActionEvent e ) {
        final Object source = e.getSource();
        if( source == okButton || source == editor ) {

            final DataSourceConfiguration tmp = editor.getSelectedConfiguration();
            if( tmp != null ) {
                String pwd = tmp.getPassword();
                // A prompt appears only for a null or empty password on a configuration that does
                // not save passwords; an empty password with `isSavePassword` true is accepted as
                // it is.
                if( ( pwd == null || pwd.equals( "" ) ) && !tmp.isSavePassword() ) {
                    pwd = PasswordDialog.execute( UiResources.getParentFrame( this ), tmp.getConfigurationName() );
                    // `execute` returns null when its dialog is cancelled, so `edit` then returns
                    // null rather than a configuration lacking a password.
                    if( pwd == null ) {
                        result = null;
                    } else {
                        // The typed password is stored on the configuration object obtained from
                        // the editor, which is then returned.
                        tmp.setPassword( pwd );
                        result = tmp;
                    }
                } else {
                    result = tmp;
                }
            } else {
                result = null;
            }
            // Disposing ends the modal wait in `edit`, which then reads `result`.
            dispose();

        } else if( source == cancelButton ) {
            result = null;
            dispose();
        }
    }
}
