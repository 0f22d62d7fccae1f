package com.inet.report.config.datasource.swing;

import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.swing.LaF;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Creates a new 'DataSourcManagerDialog' instance with the given 'DataSourceConfiguration'
 * selected.
 */
public class DataSourceManagerDialog extends JDialog implements ActionListener {

    private JButton closeButton, helpButton;

    private JTabbedPane tabs;

    private DataSourceConfiguration configuration;

    /* **************************** Functions ************************************** */
    /**
     * Opens a dialog with list of datasources and database connection wizards to change settings.
     * 
     * @param owner         the parent frame for the dialog
     * @param configuration the datasource to select
     */
    public static void execute(Frame owner, DataSourceConfiguration configuration) {
        // The dialog is modal, so setVisible blocks until it is closed.
        DataSourceManagerDialog dataSourceManagerDialog = new DataSourceManagerDialog( owner, configuration );
        dataSourceManagerDialog.setVisible( true );
    }

    /* *********************** Constructors  *************************************** */
    /**
     * Constructor
     * @param owner the parent frame for the dialog
     * @param configuration the datasource to be selected.
     */
    private DataSourceManagerDialog(Frame owner, DataSourceConfiguration configuration) {
        super( owner, true );
        this.configuration = configuration;
        initComponents();
    }

    /* *********************** Local functions ************************ */

    /**
     * Create the gui.
     */
    private void initComponents() {

        Container container = getContentPane();
        container.setLayout( new BorderLayout() );

        setTitle( UiResources.getText( "dsm.title" ) );
        JPanel dialogPanel = new JPanel( new BorderLayout() );

        //Icon for the north panel
        Icon icon = UiResources.getIcon( "defaultDriver.gif" );
        JPanel panel = LaF.createNorthPanel( UiResources.getText( "dsm.subtitle" ),
            UiResources.getText( "dsm.description" ), icon );
        dialogPanel.add( panel, BorderLayout.NORTH );

        // Add tabs with entry system, user, temp
        this.tabs = new JTabbedPane();
        // Scopes 1, 2 and 4 map to the system, user and temp tabs; scope 3 is kept for the compact
        // picker.
        addEditorTab( "dsm.systemtab", 1 );
        addEditorTab( "dsm.usertab", 2 );
        addEditorTab( "dsm.temptab", 4 );
        tabs.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        dialogPanel.add( tabs, BorderLayout.CENTER );

        // now select the datasource which was passed with the constructor
        if (configuration != null) {
            // Searched from the last tab back; the first tab found to contain the configuration
            // wins. selectConfiguration also clears the selection in tabs without a match.
            for (int i = tabs.getTabCount() - 1; i >= 0; i--) {
                // The cast is valid because addEditorTab is the only thing that adds tabs.
                DataSourceEditor dsEditor = (DataSourceEditor) tabs.getComponentAt( i );
                if (dsEditor.selectConfiguration( configuration )) {
                    tabs.setSelectedComponent( dsEditor );
                    break;
                }
            }
        }

        // Create Panel for buttons [Close], [Help]
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder( LaF.getBorder( 0 ) );
        buttonPanel.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );

        closeButton = new JButton( UiResources.getText( "close" ) );
        buttonPanel.add( closeButton );
        helpButton = new JButton( UiResources.getText( "help" ) );
        buttonPanel.add( helpButton );
        dialogPanel.add( buttonPanel, BorderLayout.SOUTH );

        container.add( dialogPanel, BorderLayout.CENTER );

        //Add listeners and buttons
        closeButton.addActionListener( this );
        helpButton.addActionListener( this );

        KeyStroke escape = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        InputMap inputMap = dialogPanel.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        inputMap.put( escape, "escape" );
        dialogPanel.getActionMap().put( "escape", new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
                dispose();
            }
        } );

        // The editor's ENTER binding clicks this default button, so ENTER in a table closes the
        // dialog.
        getRootPane().setDefaultButton( closeButton );
        setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );

        LaF.center( this );

    }

    /**
     * Add a new tab.
     * @param title the title of the tab
     * @param preferenceScope the preference scope
     */
    private void addEditorTab(String title, int preferenceScope) {

        // Unreadable scopes get no tab, so the dialog can have fewer than three tabs.
        if (!DataSourceConfigurationManager.isReadable( preferenceScope )) {
            return;
        }

        DataSourceEditor editor = new DataSourceEditor( preferenceScope );
        editor.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        tabs.add( UiResources.getText( title ), editor );
        editor.addActionListener( this );
    }

    /* ******************** ActionListener **************************** */

    /**
     * Handles an action event from the 'help' and the 'close' button.
     * It also takes care of notified DataSourceEditor's.
     *
     * @param e the action event
     */
    public void actionPerformed(ActionEvent e) {

        Object source = e.getSource();

        if (source == closeButton) {
            dispose();
        } else if (source == helpButton) {
            HelpViewer.showHelp( this, "DataSourceManager" );
        }

        // Double-click events come from an editor, never from the buttons, so they open the edit
        // dialog for its selected row.
        if (source instanceof DataSourceEditor) {
            DataSourceEditor dsEditor = (DataSourceEditor) source;
            dsEditor.editConfiguration();
        }
    }
}
