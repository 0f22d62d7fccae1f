/*
 * Builds a column of six buttons (add, edit, remove, duplicate, import, export) that manage data
 * source configurations in one scope. Every button reports to one shared ToolbarActionListener,
 * which dispatches on the action command, reads configuration names from column 0 of the table's
 * underlying model, calls DataSourceConfigurationManager, and then asks the controller to refresh.
 * The toolbar is also registered as a ChangeListener on a list selection model, so stateChanged
 * enables or disables buttons from the selection and from whether the scope is writable.
 */
package com.inet.remote.gui.modules.datasource;

import com.inet.remote.gui.echo2.ConfirmDialog;
import com.inet.remote.gui.helper.TableSelectionHelper;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

import echopointng.table.DefaultSortableTableModel;

import java.io.IOException;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.ChangeEvent;
import nextapp.echo2.app.event.ChangeListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.filetransfer.Download;
import nextapp.echo2.app.list.ListSelectionModel;

/**
 * Toolbar for the DataSource dialog. Contains all "Add, Edit, Remove...) -buttons.
 */
public class DataSourceToolbar extends Column implements ChangeListener {

    /**
     * Scope passed to every manager call for the listed configurations; it also suffixes the
     * render ids and decides in createCopy whether a copy landed in this scope.
     */
    private final int                                scope;

    /**
     * Button references are kept so stateChanged can toggle them after construction.
     */
    private Button                                   addButton;

    private Button                                   editButton;

    private Button                                   removeButton;

    private Button                                   duplicateButton;

    private Button                                   importButton;

    private Button                                   exportButton;

    /**
     * Created at field initialization, before the constructor body runs, so createButton can
     * already register it on each button.
     */
    private ToolbarActionListener                    actionListener   = new ToolbarActionListener();

    /**
     * A language helping class
     */
    final MessageBundle                              messages;

    /**
     * A boolean which tells if the given source can be edited or not.
     */
    private final boolean                            writable;

    /**
     * The table with the results shown to the user. Can be used to read the selected
     * elements inside.
     */
    private final Table                              table;

    /**
     * The current active DataSourceController. Can be used to trigger updates of the display.
     */
    private final DataSourceController               controller;

    /**
     * A helping class for the listener triggered by the toolbar's buttons.
     */
    class ToolbarActionListener implements ActionListener {

        /**
         * Kept in a field so the closing callback can read the entered name and scope; it is
         * replaced each time openCopyDialog runs, including reopening after a name clash.
         */
        NameInputDialog nameDialog;

        /**
         * Read inside its own closing callback to get the user's choice, then reset to null once
         * the dialog closes.
         */
        private ConfirmDialog resultPane;

        private ToolbarActionListener() {
        }

        /**
         * Selected rows are computed for every command, even add and import, which ignore them.
         */
        @Override
        public void actionPerformed( ActionEvent e ) {
            // Indices are mapped from the view of the sortable model to the underlying
            // ConfigurationTableModel; the name is read from column 0 at that index.
            final int[] selectedRows = TableSelectionHelper.getSelectedRows( table );
            // Converted in place; for example, if sorting puts model row 3 at view row 0, a
            // selection of view row 0 becomes 3.
            for( int i = 0; i < selectedRows.length; i++ ) {
                selectedRows[i] = ( (DefaultSortableTableModel)table.getModel() ).toUnsortedModelRowIndex( selectedRows[i] );
            }

            if( "remove".equals( e.getActionCommand() ) ) {

                resultPane = new ConfirmDialog( messages.getMsg( "dsm.remove" ),
                                                                      messages.getMsg( "dsm.remove.text" ),
                                                                      2, 500, new WindowPaneListener() {

                                                                          @Override
                                                                          public void windowPaneClosing( WindowPaneEvent event ) {
                                                                              // Removal only happens when the dialog's result is
                                                                              // 1; any other result just clears the pane.
                                                                              if( resultPane.getResult() == 1 ) {
                                                                                  // Walks the selection from last to first, reading
                                                                                  // each name from column 0 of the underlying model
                                                                                  // and removing it in this toolbar's scope.
                                                                                  for( int i = selectedRows.length - 1; i >= 0; i-- ) {
                                                                                      DataSourceConfigurationManager.removeDatasourceConfiguration( (String)( (ConfigurationTableModel)( (DefaultSortableTableModel)table.getModel() ).getUnderlyingTableModel() ).getValue( 0,
                                                                                                                                                                                                       selectedRows[i] ),
                                                                                                                                                    scope );
                                                                                  }
                                                                                  // The original event is passed to the controller
                                                                                  // once after all removals so the display is
                                                                                  // refreshed a single time.
                                                                                  controller.actionPerformed( e );
                                                                              }
                                                                              resultPane = null;
                                                                          }
                                                                      } );
            } else if( "duplicate".equals( e.getActionCommand() ) ) {
                // Uses only the first selected row; stateChanged enables this button only for a
                // single selection. The toolbar's own scope is passed as the scope where the
                // source configuration lives.
                openCopyDialog( e,
                        (String)( (ConfigurationTableModel)( (DefaultSortableTableModel)table.getModel() )
                                .getUnderlyingTableModel() ).getValue( 0, selectedRows[0] ), scope );
            } else if( "export".equals( e.getActionCommand() ) ) {
                // The configurations array has one entry per selected row in the same order; with
                // no selection it is empty and the method returns below before any download.
                DataSourceConfiguration[] configs = new DataSourceConfiguration[selectedRows.length];
                for( int i = 0; i < selectedRows.length; i++ ) {
                    configs[i] = DataSourceConfigurationManager.getDataSourceConfiguration( (String)( (ConfigurationTableModel)( (DefaultSortableTableModel)table.getModel() ).getUnderlyingTableModel() ).getValue( 0,
                                                                                                                                                                   selectedRows[i] ),
                                                                                            scope );
                }
                String name;
                if( selectedRows.length == 0 ) {
                    return;
                }

                // Several configurations share a fixed file name; a single one uses its name with
                // everything except Unicode letters, digits and underscores removed, so "My DB-1"
                // becomes "MyDB1.xml".
                if( selectedRows.length > 1 ) {
                    name = "datasource_configurations.xml";
                } else {
                    name = ( (String)( (ConfigurationTableModel)( (DefaultSortableTableModel)table.getModel() )
                            .getUnderlyingTableModel() ).getValue( 0, selectedRows[0] ) );
                    name = name.replaceAll( "[^\\p{L}\\p{N}_]", "" ) + ".xml";
                }

                // If creating the export stream throws IOException, the stack trace is printed and
                // no download is queued.
                try {
                    ApplicationInstance.getActive()
                            .enqueueCommand( new Download( new ConfigurationExportStream( configs, name ), true ) );
                } catch( IOException e1 ) {
                    e1.printStackTrace();
                }
            } else if( "import".equals( e.getActionCommand() ) ) {
                // The controller is refreshed whenever the import dialog closes, whatever happened
                // inside it.
                new DataSourceImportDialog( controller, scope, messages, new WindowPaneListener() {

                    @Override
                    public void windowPaneClosing( WindowPaneEvent event ) {
                        controller.actionPerformed( e );
                    }
                } );
            } else if( "add".equals( e.getActionCommand() ) ) {
                controller.addConfiguration();
            } else if( "edit".equals( e.getActionCommand() ) ) {
                // Edit does nothing unless exactly one row is selected; the old name identifies
                // the configuration to the controller.
                if( selectedRows.length == 1 ) {
                    String oldName = (String)( (ConfigurationTableModel)( (DefaultSortableTableModel)table.getModel() ).getUnderlyingTableModel() ).getValue( 0,
                                                                                                                                                              selectedRows[0] );
                    controller.editConfiguration( oldName, scope );
                }
            }
        }

        /**
         * Proposes a unique name made from the localized copy prefix plus the old name in
         * newScope, then lets the user choose a name and target scope. A name that is already
         * taken shows a message and, when that closes, reopens this dialog, so the loop ends only
         * with a free name or a cancel.
         */
        final void openCopyDialog( final ActionEvent e, final String oldName, final int newScope ) {
            final String uniqueName = DataSourceConfigurationManager.getUniqueName( messages.getMsg( "dsc.copyof" ) + " "
                                                                                    + oldName, newScope );

            nameDialog = new NameInputDialog(uniqueName, newScope, messages, new WindowPaneListener() {
                @Override
                public void windowPaneClosing( WindowPaneEvent event ) {
                    // This local scope is the target chosen in the dialog and shadows the
                    // toolbar's field.
                    int scope = nameDialog.getScope();
                    String newName = nameDialog.getEnteredName();
                    //If null, then user hit cancel
                    if(newName != null) {
                        // A name is free when getUniqueName returns it unchanged for the chosen
                        // scope.
                        if(newName.equals(DataSourceConfigurationManager.getUniqueName(newName, scope))) {
                            createCopy(scope, newName, oldName, newScope, e);
                        }
                        else {
                            new MessageDialog( messages.getMsg( "create.NameTaken" ),
                                                           messages.getMsg( "create.NameTaken_msg" ),
                                                           2 ).addWindowPaneListener( new WindowPaneListener() {
                                                            @Override
                                                            public void windowPaneClosing( WindowPaneEvent event ) {
                                                                openCopyDialog(e, oldName, newScope);
                                                            }
                            } );
                        }
                    }
                }
            });
            nameDialog.show();
        }

        /**
         * Creates a new configuration in the chosen scope, copies all properties from the old
         * configuration found in newScope, saves it, and refreshes the controller.
         */
        final void createCopy( int scope, String newName, String oldName, int newScope, ActionEvent e ) {
            // On the path from openCopyDialog the name was just found equal to its unique form, so
            // this normally leaves it unchanged.
            newName = DataSourceConfigurationManager.getUniqueName( newName, scope );
            DataSourceConfiguration config = DataSourceConfigurationManager.createDataSourceConfiguration( newName,
                                                                                                           scope );
            DataSourceConfiguration oldConfig = DataSourceConfigurationManager.getDataSourceConfiguration( oldName,
                                                                                                           newScope );
            config.addProperties( oldConfig.getProperties() );
            config.save( scope );
            controller.actionPerformed( e );
            // The qualified field is needed because the parameter scope shadows it; a copy in
            // another scope goes to the controller's addCopyToScope, otherwise the new entry is
            // selected in this table.
            if(scope != DataSourceToolbar.this.scope) {
                controller.addCopyToScope(scope, newName);
            }
            else {
                controller.selectConfiguration(newName);
            }
        }
    }

    /**
     * Writability is read once here and reused by stateChanged. Buttons are added in call order;
     * add, import and export start with the writable flag, while edit, remove and duplicate stay
     * disabled until a selection arrives.
     */
    public DataSourceToolbar( DataSourceController controller, Table table, int scope, MessageBundle messages ) {
        super();
        this.controller = controller;
        this.table = table;
        this.scope = scope;
        this.writable = DataSourceConfigurationManager.isWriteable( scope );
        this.messages = messages;

        setCellSpacing( new Extent( 2 ) );

        // Render ids end with the scope number, so toolbars for different scopes get distinct ids,
        // for example "btNew1" for scope 1.
        addButton = createButton( messages.getMsg( "add" ), "add", writable, "btNew" + scope );
        editButton = createButton( messages.getMsg( "edit" ), "edit", false, "btEdit" + scope );
        removeButton = createButton( messages.getMsg( "remove" ), "remove", false, "btDelete" + scope );
        duplicateButton = createButton( messages.getMsg( "duplicate" ), "duplicate", false, "btDuplicate" + scope );
        importButton = createButton( messages.getMsg( "import" ), "import", writable, "btImport" + scope );
        exportButton = createButton( messages.getMsg( "export" ), "export", writable, "btExport" + scope );
    }

    @Override
    public void stateChanged( ChangeEvent e ) {
        // The event source must be a ListSelectionModel; registering this listener elsewhere would
        // throw ClassCastException here.
        ListSelectionModel model = (ListSelectionModel)e.getSource();
        addButton.setEnabled( writable );
        // True only for exactly one selected index; selecting rows 2 and 5 gives min 2 and max 5,
        // so it is false.
        boolean singleSelect =
                             !model.isSelectionEmpty() && model.getMaxSelectedIndex() == model.getMinSelectedIndex();
        editButton.setEnabled( writable && singleSelect );
        removeButton.setEnabled( writable && !model.isSelectionEmpty() );
        duplicateButton.setEnabled( writable && singleSelect );
        importButton.setEnabled( writable );
        // Export here depends only on the selection, not on writability, so a read-only scope can
        // export once rows are selected.
        exportButton.setEnabled( !model.isSelectionEmpty() );
    }

    /**
     * Each button's action command must match one of the strings actionPerformed compares against,
     * and the button is appended to this column as a side effect.
     */
    private Button createButton( String name, String action, boolean enable, String renderId ) {
        Button button = new Button( name );
        button.setActionCommand( action );
        button.addActionListener( actionListener );
        button.setAlignment( Alignment.ALIGN_CENTER );
        button.setEnabled( enable );
        button.setRenderId( renderId );
        add( button );
        return button;
    }
}
