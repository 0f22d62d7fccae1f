/*
 * Shows a modal dialog asking where one DataSourceConfiguration should be stored, offering four
 * mutually exclusive radio buttons: run once, system store, user store and temp store. Up and down
 * arrow keys move the selection among the enabled buttons only. Pressing OK saves the
 * configuration through DataSourceConfigurationManager with store code 1, 2 or 4, or saves nothing
 * for run once, and then disposes the dialog. showDialog builds the dialog, waits while it is
 * visible and returns the configuration it was given.
 */
package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.InetTitlePanel;
import com.inet.lib.swing.LaF;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;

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
import javax.swing.WindowConstants;

/**
 * Dialog for selecting where the DataSourceConfiguration is stored.
 */
public class ReportDataSourceDialog extends JDialog implements ActionListener {

    private JButton okButton = new JButton(Resources.getString("ok")); //$NON-NLS-1$

    private JRadioButton runOnceButton = new JRadioButton(Resources.getString("rds.runonce")); //$NON-NLS-1$

    private JRadioButton systemStoreButton = new JRadioButton(Resources.getString("rds.systemstore")); //$NON-NLS-1$

    private JRadioButton userStoreButton = new JRadioButton(Resources.getString("rds.userstore")); //$NON-NLS-1$

    private JRadioButton tempStoreButton = new JRadioButton(Resources.getString("rds.tempstore")); //$NON-NLS-1$

    /**
     * Set once by the constructor; used for the description text in the title panel and as the
     * object that actionPerformed saves.
     */
    private DataSourceConfiguration dataSourceConfiguration;

    /**
     * Open the dialog for the DataSourceConfiguration.
     * 
     * @param owner The parent window
     * @param dataSourceConfiguration The data source configuration to change the storage.
     * @return the same passed data source configuration.
     */
    public static DataSourceConfiguration showDialog( Frame owner, DataSourceConfiguration dataSourceConfiguration )
    {
        // The dialog is modal, so setVisible(true) returns only after the dialog is disposed or
        // hidden.
        ReportDataSourceDialog dlg = new ReportDataSourceDialog( owner, dataSourceConfiguration );
        dlg.setVisible( true );
        // Returns the same object that was passed in; the dialog only decides whether and where it
        // is saved, never replaces it.
        return dataSourceConfiguration;
    }

    /**
     * Create dialog for the given DataSourceConfiguration.
     * 
     * @param owner owner of the dialog
     * @param dataSourceConfiguration the data source configuration whose storage is selected.
     */
    private ReportDataSourceDialog( Frame owner, DataSourceConfiguration dataSourceConfiguration )
    {
        // The true flag makes the dialog modal, which is what lets showDialog wait for the user's
        // choice.
        super( owner, true );
        this.dataSourceConfiguration = dataSourceConfiguration;
        initComponents();
    }

    /**
     * Create all component for the dialog.
     */
    private void initComponents()
    {
        // init user data source configuration storage location button
        systemStoreButton.setEnabled( ConfigurationManager.isWriteable( 1 ) );
        // System and user store are enabled only when ConfigurationManager reports store 1 or 2 as
        // writeable, while run once and temp store stay enabled; the arrow-key actions skip
        // disabled buttons.
        userStoreButton.setEnabled( ConfigurationManager.isWriteable( 2 ) );

        // use a ButtonGroup because only one button can be selected aka configuration target
        final ButtonGroup group = new ButtonGroup();
        // The arrow-key actions walk group.getElements(), which follows this insertion order, so
        // it should match the visual order in which the buttons are added to boxCenter.
        group.add( runOnceButton );
        group.add( systemStoreButton );
        group.add( userStoreButton );
        group.add( tempStoreButton );

        // selection handler up / down
        final AbstractAction next = new AbstractAction() {
            // Selects and focuses the first enabled button after the currently selected one.
            // Example: with run once selected and system and user disabled, Down selects temp
            // store. If no enabled button follows, nothing changes and the selection does not
            // wrap.
            public void actionPerformed( ActionEvent e )
            {
                boolean once = false;
                Enumeration< AbstractButton > elements = group.getElements();
                while( elements.hasMoreElements() )
                {
                    AbstractButton el = elements.nextElement();
                    if( once && el.isEnabled() )
                    {
                        el.requestFocus();
                        el.setSelected( true );
                        break;
                    }
                    if( el.isSelected() )
                    {
                        once = true;
                    }
                }
            }
        };

        final AbstractAction prev = new AbstractAction() {
            // Remembers the last enabled button seen before reaching the selected one and selects
            // it. Example: with temp store selected, user disabled and system enabled, Up selects
            // system store. When the first button is selected, last is still null, so nothing
            // changes.
            public void actionPerformed( ActionEvent e )
            {
                AbstractButton last = null;
                Enumeration< AbstractButton > elements = group.getElements();
                while( elements.hasMoreElements() )
                {
                    AbstractButton el = elements.nextElement();
                    if( el.isSelected() && last != null )
                    {
                        last.requestFocus();
                        last.setSelected( true );
                        break;
                    }
                    if( el.isEnabled() )
                    {
                        last = el;
                    }
                }
            }
        };

        // change selected option by up / down key
        runOnceButton.getActionMap().put( "nextSelection", next ); //$NON-NLS-1$
        // All four buttons share the same two action instances, and the keys used here must match
        // the names bound in the input maps below.
        systemStoreButton.getActionMap().put( "nextSelection", next ); //$NON-NLS-1$
        userStoreButton.getActionMap().put( "nextSelection", next ); //$NON-NLS-1$
        tempStoreButton.getActionMap().put( "nextSelection", next ); //$NON-NLS-1$

        runOnceButton.getActionMap().put( "previousSelection", prev ); //$NON-NLS-1$
        systemStoreButton.getActionMap().put( "previousSelection", prev ); //$NON-NLS-1$
        userStoreButton.getActionMap().put( "previousSelection", prev ); //$NON-NLS-1$
        tempStoreButton.getActionMap().put( "previousSelection", prev ); //$NON-NLS-1$

        KeyStroke key = KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 );
        // getInputMap() is the WHEN_FOCUSED map, so the arrows act only on the focused radio
        // button; the actions call requestFocus so that repeated presses continue from the new
        // selection.
        runOnceButton.getInputMap().put( key, "nextSelection" ); //$NON-NLS-1$
        systemStoreButton.getInputMap().put( key, "nextSelection" ); //$NON-NLS-1$
        userStoreButton.getInputMap().put( key, "nextSelection" ); //$NON-NLS-1$
        tempStoreButton.getInputMap().put( key, "nextSelection" ); //$NON-NLS-1$

        key = KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 );
        runOnceButton.getInputMap().put( key, "previousSelection" ); //$NON-NLS-1$
        systemStoreButton.getInputMap().put( key, "previousSelection" ); //$NON-NLS-1$
        userStoreButton.getInputMap().put( key, "previousSelection" ); //$NON-NLS-1$
        tempStoreButton.getInputMap().put( key, "previousSelection" ); //$NON-NLS-1$

        // select default option for storage
        runOnceButton.setSelected( true );

        setTitle( Resources.getString( "dsm.title" ) ); //$NON-NLS-1$
        final Icon titleIcon = Resources.getIcon( "defaultDriver.png" );
        // The description is formatted with the configuration's name, so dataSourceConfiguration
        // must not be null.
        InetTitlePanel titlePanel = LaF.createNorthPanel( Resources.getString( "rds.subtitle" ), Resources.formatStringArg( "rds.description", //$NON-NLS-1$ //$NON-NLS-2$
            dataSourceConfiguration.getConfigurationName() ), titleIcon );

        Box boxCenter = Box.createVerticalBox();
        JPanel buttonPanel = new JPanel();

        // configuration storage selection
        boxCenter.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        boxCenter.add( runOnceButton );
        boxCenter.add( systemStoreButton );
        boxCenter.add( userStoreButton );
        boxCenter.add( tempStoreButton );
        buttonPanel.setBorder( LaF.getBorder( 1 ) );
        buttonPanel.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        buttonPanel.add( okButton );

        getContentPane().setLayout( new BorderLayout() );
        getContentPane().add( titlePanel, BorderLayout.NORTH );
        getContentPane().add( boxCenter, BorderLayout.CENTER );
        getContentPane().add( buttonPanel, BorderLayout.SOUTH );
        okButton.addActionListener( this );
        // Enter triggers OK, which saves according to the current selection.
        getRootPane().setDefaultButton( okButton );
        // Closing the window without pressing OK disposes the dialog without saving, the same
        // outcome as choosing run once.
        setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
        LaF.center( this );
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent e )
    {
        // okButton is the only component that registers this listener.
        if( e.getSource() == okButton )
        {
            // Run once saves nothing; the store codes passed below are 1 for system, 2 for user
            // and 4 for temp, and the first two match the codes checked with isWriteable.
            if( !runOnceButton.isSelected() )
            {
                if( systemStoreButton.isSelected() )
                {
                    DataSourceConfigurationManager.saveDataSourceConfiguration( dataSourceConfiguration, 1 );
                }
                else if( userStoreButton.isSelected() )
                {
                    DataSourceConfigurationManager.saveDataSourceConfiguration( dataSourceConfiguration, 2 );
                }
                else if( tempStoreButton.isSelected() )
                {
                    DataSourceConfigurationManager.saveDataSourceConfiguration( dataSourceConfiguration, 4 );
                }
            }
            // Disposing ends the modal wait, so showDialog can return.
            dispose();
        }
    }
}
