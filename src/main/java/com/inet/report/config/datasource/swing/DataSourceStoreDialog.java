/*
 * Modal dialog that asks the user where a data source configuration should be kept. Four radio
 * buttons share one group, with run-once selected at first and the system and user choices enabled
 * only when ConfigurationManager reports that store as writable. Up and down arrow keys move the
 * selection among enabled buttons in group order. Pressing OK saves the configuration through
 * DataSourceConfigurationManager with a store number tied to the chosen button, or saves nothing
 * for run-once, and then disposes the dialog. show blocks until the dialog closes and returns the
 * same configuration object it was given.
 */
package com.inet.report.config.datasource.swing;

import com.inet.config.ConfigurationManager;
import com.inet.lib.swing.InetTitlePanel;
import com.inet.lib.swing.LaF;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

/**
 * A dialog to choose where a data source configuration is stored.
 * 
 */
public class DataSourceStoreDialog extends JDialog implements ActionListener {

    /**
     * Labels come from the JVM default locale, read once when each dialog is created.
     */
    private DialogUtils dialogUtils = DialogUtils.getInstance(Locale.getDefault());

    private JButton okButton = new JButton(dialogUtils.getMsg("ok"));

    private JRadioButton runOnceButton = new JRadioButton(dialogUtils.getMsg("rds.runonce"));

    private JRadioButton systemStoreButton = new JRadioButton(dialogUtils.getMsg("rds.systemstore"));

    private JRadioButton userStoreButton = new JRadioButton(dialogUtils.getMsg("rds.userstore"));

    private JRadioButton tempStoreButton = new JRadioButton(dialogUtils.getMsg("rds.tempstore"));

    private DataSourceConfiguration configuration;

    /**
     * Show the Dialog.
     * 
     * @param parent the parent frame
     * @param configuration the configuration to store
     * @return the given configuration
     */
    public static DataSourceConfiguration show( Frame parent, DataSourceConfiguration configuration )
    {
        // setVisible on a modal dialog blocks until it is disposed, by OK or by closing, so the
        // return happens only after any save.
        DataSourceStoreDialog dlg = new DataSourceStoreDialog( parent, configuration );
        dlg.setVisible( true );
        return configuration;
    }

    private DataSourceStoreDialog( Frame parent, DataSourceConfiguration config )
    {
        // The true argument makes the dialog modal, which the blocking behaviour of show depends
        // on.
        super( parent, true );
        configuration = config;
        initComponents();
    }

    /**
     * init components
     */
    private void initComponents()
    {
        // checks if we can write the store
        systemStoreButton.setEnabled( ConfigurationManager.isWriteable( 1 ) );
        // Disabled buttons cannot be clicked and are skipped by the arrow-key actions below;
        // run-once and temp are always enabled.
        userStoreButton.setEnabled( ConfigurationManager.isWriteable( 2 ) );
        // The order of the add calls is the order both arrow actions walk through, and the same
        // order as the buttons are laid out.
        ButtonGroup group = new ButtonGroup();
        group.add( runOnceButton );
        group.add( systemStoreButton );
        group.add( userStoreButton );
        group.add( tempStoreButton );

        // Down arrow selects the first enabled button after the selected one; on the last enabled
        // button nothing happens, so the selection does not wrap.
        AbstractAction nextAction = new AbstractAction() {
            public void actionPerformed( ActionEvent e )
            {
                boolean found = false;
                Enumeration buttons = group.getElements();
                while( buttons.hasMoreElements() )
                {
                    AbstractButton button = (AbstractButton)buttons.nextElement();
                    // This test comes before the selection test, so the selected button itself is
                    // never picked; with user selected and temp enabled, temp is chosen.
                    if( found && button.isEnabled() )
                    {
                        // select the next button if available
                        button.requestFocus();
                        button.setSelected( true );
                        break;
                    }
                    if( button.isSelected() )
                    {
                        found = true;
                    }
                }
            }
        };

        // Up arrow selects the nearest enabled button before the selected one; with system
        // disabled and user selected, run-once is chosen.
        AbstractAction lastAction = new AbstractAction() {
            public void actionPerformed( ActionEvent e )
            {
                AbstractButton lastButton = null;
                Enumeration buttons = group.getElements();
                while( buttons.hasMoreElements() )
                {
                    AbstractButton button = (AbstractButton)buttons.nextElement();
                    // lastButton stays null while the first enabled button is the selected one, so
                    // pressing up there does nothing.
                    if( button.isSelected() && lastButton != null )
                    {
                        // select the previous enabled button if available
                        lastButton.requestFocus();
                        lastButton.setSelected( true );
                        break;
                    }
                    if( button.isEnabled() )
                    {
                        lastButton = button;
                    }
                }
            }
        };

        // Both actions are registered under the same names in every button's map, so the arrow
        // keys work whichever button has focus.
        runOnceButton.getActionMap().put( "nextSelection", nextAction );
        systemStoreButton.getActionMap().put( "nextSelection", nextAction );
        userStoreButton.getActionMap().put( "nextSelection", nextAction );
        tempStoreButton.getActionMap().put( "nextSelection", nextAction );

        runOnceButton.getActionMap().put( "previousSelection", lastAction );
        systemStoreButton.getActionMap().put( "previousSelection", lastAction );
        userStoreButton.getActionMap().put( "previousSelection", lastAction );
        tempStoreButton.getActionMap().put( "previousSelection", lastAction );

        // The key bindings go into each button's focused-component input map, so they fire only
        // while that button has keyboard focus.
        KeyStroke keyStrokeDown = KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 );
        runOnceButton.getInputMap().put( keyStrokeDown, "nextSelection" );
        systemStoreButton.getInputMap().put( keyStrokeDown, "nextSelection" );
        userStoreButton.getInputMap().put( keyStrokeDown, "nextSelection" );
        tempStoreButton.getInputMap().put( keyStrokeDown, "nextSelection" );

        KeyStroke keyStrokeUp = KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 );
        runOnceButton.getInputMap().put( keyStrokeUp, "previousSelection" );
        systemStoreButton.getInputMap().put( keyStrokeUp, "previousSelection" );
        userStoreButton.getInputMap().put( keyStrokeUp, "previousSelection" );
        tempStoreButton.getInputMap().put( keyStrokeUp, "previousSelection" );

        // run once is the initial selection
        runOnceButton.setSelected( true );

        setTitle( dialogUtils.getMsg( "dsm.title" ) );
        Icon driverIcon = dialogUtils.getIcon( "defaultDriver.png" );
        // The description text receives the configuration's name as a message argument.
        InetTitlePanel titlePanel = LaF.createNorthPanel(
                        dialogUtils.getMsg( "rds.subtitle" ),
                        dialogUtils.getMsg( "rds.description", configuration.getConfigurationName() ),
                        driverIcon );

        Box driverBox = Box.createVerticalBox();
        JPanel buttonPanel = new JPanel();

        driverBox.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

        driverBox.add( runOnceButton );
        driverBox.add( systemStoreButton );
        driverBox.add( userStoreButton );
        driverBox.add( tempStoreButton );

        buttonPanel.setBorder( LaF.getBorder( 1 ) );
        buttonPanel.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        buttonPanel.add( okButton );

        getContentPane().setLayout( new BorderLayout() );
        getContentPane().add( titlePanel, BorderLayout.NORTH );
        getContentPane().add( driverBox, BorderLayout.CENTER );
        getContentPane().add( buttonPanel, BorderLayout.SOUTH );

        okButton.addActionListener( this );

        // Making OK the default button lets Enter confirm the dialog from any focused radio
        // button.
        getRootPane().setDefaultButton( okButton );

        // Closing the window only disposes the dialog, so nothing is saved and show still returns
        // the configuration.
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );

        LaF.center( this );
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        // okButton is the only component this dialog listens to, so any other event source is
        // ignored.
        if( e.getSource() == okButton )
        {
            // Run-once saves nothing; otherwise exactly one of the other three buttons is
            // selected, because they share one group.
            if( !runOnceButton.isSelected() )
            {
                if( systemStoreButton.isSelected() )
                {
                    // The store number passed here pairs with the system button, and 2 and 4 below
                    // pair with the user and temp buttons.
                    DataSourceConfigurationManager.saveDataSourceConfiguration( configuration, 1 );
                }
                else if( userStoreButton.isSelected() )
                {
                    DataSourceConfigurationManager.saveDataSourceConfiguration( configuration, 2 );
                }
                else if( tempStoreButton.isSelected() )
                {
                    DataSourceConfigurationManager.saveDataSourceConfiguration( configuration, 4 );
                }
            }
            dispose();
        }
    }
}
