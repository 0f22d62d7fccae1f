/*
 * Edits a list of repository locations, each a file or jdbc URI with an active flag, in an Echo2
 * grid that holds a toolbar row above a sortable table. setValue parses a delimited string into
 * table rows, and getValue writes the rows back in the same format. Toolbar buttons and table
 * clicks add, toggle, edit, delete and recheck entries. Each location that is added or changed is
 * checked by a background ValidatorThread, which writes a RepositoryStatus into the status column.
 * Those threads share the validatingRows map, which also guards a lazily created task queue used
 * to push the refreshed table to the client.
 */
package com.inet.remote.gui.echo2;

import com.inet.remote.gui.StaticImageReference;

import com.inet.remote.gui.dialogs.NotificationDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.configmanager.CategorySelectPane;
import com.inet.report.BaseUtils;
import com.inet.report.config.util.JdbcSettings;

import echopointng.TableEx;
import echopointng.table.DefaultSortableTableModel;
import echopointng.table.TableActionEventEx;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Pattern;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.TaskQueueHandle;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.TableModelEvent;
import nextapp.echo2.app.event.TableModelListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.layout.TableLayoutData;
import nextapp.echo2.app.table.DefaultTableCellRenderer;
import nextapp.echo2.app.table.DefaultTableModel;
import nextapp.echo2.app.table.TableCellRenderer;

public class RepositoryEditor
    extends Grid
{
    public static final String REPS_PATHS_KEY = "ccrepository.pathlist";

    /**
     * Separates whole entries in the string that setValue reads and getValue builds, e.g.
     * "file:/a;true|file:/b;false" holds two entries.
     */
    public static final String REPOS_DELIMITER = "|";

    /**
     * Separates a location from its active flag. setValue splits at the last occurrence, so the
     * location part may itself contain this character, as jdbc entries with info parts do.
     */
    public static final String URL_ACTIVE_DELIMITER = ";";

    /**
     * Same character as URL_ACTIVE_DELIMITER; the location renderer strips jdbc info parts using
     * URL_ACTIVE_DELIMITER.
     */
    public static final String JDBC_INFO_DELIMITER = ";";

    public static final String EVENT_CHANGED = "RepositoryChangedEvent";

    private static final long serialVersionUID = 1L;

    /**
     * These indices must match the order in RepositoryTableModel.getColumnClass and getColumnName:
     * 0 holds a Boolean, 1 a URI, 2 a RepositoryStatus.
     */
    private static int STATUS_COLUMN = 2;

    static int LOCATION_COLUMN = 1;

    private static int ACTIVATE_COLUMN = 0;

    /**
     * Supplies every label, tooltip and column name, and the error text the validator passes to
     * JdbcSettings.
     */
    final MessageBundle messages;

    private Button addFolderButton;

    private Button addDatabaseButton;

    private Button deleteButton;

    private Button editButton;

    private Button revalidateButton;

    /**
     * Underlying model. The table shows it through a DefaultSortableTableModel wrapper, so most
     * code reaches it through getUnderlyingTableModel to read and write rows in insertion order.
     */
    RepositoryTableModel tableModel;

    TableEx table;

    private static Vector<String> columnNames = new Vector<String>();

    /**
     * Row indices that have a validation in progress, each mapped to TRUE. ValidatorThread uses it
     * to skip a second check of the same row, and it also serves as the lock for taskQueue.
     */
    private HashMap<Integer, Boolean> validatingRows = new HashMap<Integer, Boolean>();

    /**
     * Created by the first ValidatorThread that finds it null, and removed by a queued repaint
     * task once no rows are validating. It is read and written only while holding validatingRows.
     */
    private TaskQueueHandle taskQueue;

    /**
     * Captured in the constructor because validator threads run outside the request thread and
     * need this instance to enqueue tasks.
     */
    private ApplicationInstance application;

    /**
     * Dialog opened by promptActivation, kept in a field so that its closing listener can read the
     * result.
     */
    private MessageDialog windowPane;

    /**
     * Create a new instance.
     * 
     * @param messages the global messages
     */
    public RepositoryEditor( MessageBundle messages )
    {
        this.messages = messages;
        // ApplicationInstance.getActive returns the instance bound to the current request thread.
        // If there is none, application stays null and validators skip the client repaint.
        this.application = ApplicationInstance.getActive();

        columnNames.add( messages.getMsg( "Repository.table.activate" ) );
        columnNames.add( messages.getMsg( "Repository.table.location" ) );
        columnNames.add( messages.getMsg( "Repository.table.status" ) );

        setWidth( new Extent( 100, Extent.PERCENT ) );
        setInsets( new Insets( 0, 5 ) );
        setColumnWidth( 0, new Extent( 5, Extent.PERCENT ) );
        setColumnWidth( 1, new Extent( 95, Extent.PERCENT ) );

        // One layout data object spanning both grid columns is shared by the toolbar row and the
        // table, so each fills the full width above and below the other.
        GridLayoutData gld = new GridLayoutData();
        gld.setColumnSpan( 2 );
        Row buttonPane = new Row();
        buttonPane.setLayoutData( gld );
        add( buttonPane );

        addFolderButton = new Button( CategorySelectPane.createIconReference( "repo_folder_add_16.gif" ) );
        addFolderButton.setToolTipText( messages.getMsg( "Repository.addRepositoryFolder.desc" ) );
        addFolderButton.setDisabledIcon( CategorySelectPane.createIconReference( "repo_folder_add_16_disabled.gif" ) );
        buttonPane.add( addFolderButton );

        addDatabaseButton = new Button( CategorySelectPane.createIconReference( "repo_database_add_16.gif" ) );
        addDatabaseButton.setToolTipText( messages.getMsg( "Repository.addRepositoryDatabase.desc" ) );
        addDatabaseButton.setDisabledIcon( CategorySelectPane.createIconReference( "repo_database_add_16_disabled.gif" ) );
        buttonPane.add( addDatabaseButton );

        deleteButton = new Button( CategorySelectPane.createIconReference( "delete_16.gif" ) );
        deleteButton.setToolTipText( messages.getMsg( "Repository.deleteRepository.desc" ) );
        deleteButton.setDisabledIcon( CategorySelectPane.createIconReference( "delete_16_disabled.gif" ) );
        // Delete, edit and revalidate start disabled because there is no selection and no row yet.
        // updateDeleteButton, updateEditButton and updateRevalidateButton enable them later.
        deleteButton.setEnabled( false );
        buttonPane.add( deleteButton );

        editButton = new Button( CategorySelectPane.createIconReference( "edit_16.gif" ) );
        editButton.setToolTipText( messages.getMsg( "Repository.editRepository.desc" ) );
        editButton.setDisabledIcon( CategorySelectPane.createIconReference( "edit_16_disabled.gif" ) );
        editButton.setEnabled( false );
        buttonPane.add( editButton );

        revalidateButton = new Button( CategorySelectPane.createIconReference( "zoom_16.gif" ) );
        revalidateButton.setToolTipText( messages.getMsg( "Repository.revalidateRepository.desc" ) );
        revalidateButton.setDisabledIcon( CategorySelectPane.createIconReference( "zoom_16_disabled.gif" ) );
        revalidateButton.setEnabled( false );
        buttonPane.add( revalidateButton );

        // setColumnCount sizes the base model's storage; RepositoryTableModel.getColumnCount
        // reports 3 on its own.
        tableModel = new RepositoryTableModel();
        tableModel.setColumnCount( 3 );
        table = new TableEx( new DefaultSortableTableModel( tableModel ) );
        table.setWidth( new Extent( 100, Extent.PERCENT ) );
        table.setStyleName( "configmanager.repository" );
        table.setLayoutData( gld );
        // Selection mode 0 is single selection in Echo2's ListSelectionModel, so
        // getMinSelectedIndex in the update methods names the one selected row.
        table.getSelectionModel().setSelectionMode( 0 );
        table.setSelectionEnabled( true );
        // The checkbox and status columns get fixed pixel widths; the location column takes the
        // rest of the table width.
        table.getColumnModel().getColumn( ACTIVATE_COLUMN ).setWidth( new Extent( 60, Extent.PX ) );
        table.getColumnModel().getColumn( STATUS_COLUMN ).setWidth( new Extent( 60, Extent.PX ) );
        // Renderers are bound to column classes rather than to rows, so they also apply to rows
        // that setValue or the buttons add later.
        installRenderers();

        registerListeners();

        add( table );
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        // Walks every descendant returned by getAllChildren and gives each the same enabled state
        // as the grid.
        super.setEnabled( enabled );
        for( Component c : getAllChildren( this ) )
        {
            c.setEnabled( enabled );
        }
        // A separate style name lets the table look greyed out while disabled.
        if( enabled )
        {
            table.setStyleName( "configmanager.repository" );
        }
        else
        {
            table.setStyleName( "configmanager.repository.disabled" );
        }
        // Button states are then recomputed from the selection and the row count, so after
        // enabling, delete and edit stay off until a row is selected.
        updateDeleteButton();
        updateEditButton();
        updateRevalidateButton();
    }

    /**
     * Collects descendants depth-first, each parent before its own children, e.g. grid, row, the
     * five buttons, then table and the table's children.
     */
    private ArrayList<Component> getAllChildren( Component c )
    {
        ArrayList<Component> list = new ArrayList<Component>();
        for( Component child : c.getComponents() )
        {
            list.add( child );
            list.addAll( getAllChildren( child ) );
        }
        return list;
    }

    private void installRenderers()
    {
        // The header renderer reuses the default Label only for its text and returns a centered
        // Button showing the same column name.
        table.setDefaultHeaderRenderer( new DefaultTableCellRenderer()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getTableCellRendererComponent( Table table, Object value, int row, int col )
            {
                Label l = (Label)super.getTableCellRendererComponent( table, value, row, col );
                Button b = new Button( l.getText() );
                TableLayoutData tld = new TableLayoutData();
                tld.setAlignment( Alignment.ALIGN_CENTER );
                b.setLayoutData( tld );
                return b;
            }
        } );

        // Chosen for column 2 because getColumnClass returns RepositoryStatus there; the status
        // code selects the icon and tooltip.
        table.setDefaultRenderer( RepositoryStatus.class, new TableCellRenderer()
        {
            private static final long serialVersionUID = 1L;

            public Component getTableCellRendererComponent( Table table, Object value, int row, int col )
            {
                Label returnValue = new Label();
                returnValue.setStyleName( "plain" );
                TableLayoutData tld = new TableLayoutData();
                tld.setAlignment( Alignment.ALIGN_CENTER );
                returnValue.setLayoutData( tld );

                // A value that is not a RepositoryStatus yields an empty centered label.
                if( value instanceof RepositoryStatus )
                {
                    switch( ( (RepositoryStatus)value ).getStatus() )
                    {
                        case RepositoryStatus.INVALIDE:
                            returnValue.setIcon( CategorySelectPane.createIconReference( "status_invalid_16.gif" ) );
                            returnValue.setToolTipText( messages.getMsg( "Repository.isNotValide" ) );
                            break;
                        case RepositoryStatus.LOCKED:
                            returnValue.setIcon( CategorySelectPane.createIconReference( "status_locked_16.gif" ) );
                            returnValue.setToolTipText( messages.getMsg( "Repository.isLocked" ) );
                            break;
                        case RepositoryStatus.VALIDE:
                            returnValue.setIcon( CategorySelectPane.createIconReference( "status_valid_16.gif" ) );
                            returnValue.setToolTipText( messages.getMsg( "Repository.isValide" ) );
                            break;
                        // UNKNOWN and any code not listed share the unknown icon.
                        case RepositoryStatus.UNKNOWN:
                        default:
                            returnValue.setIcon( CategorySelectPane.createIconReference( "status_unknown_16.gif" ) );
                            returnValue.setToolTipText( messages.getMsg( "Repository.isUnknown" ) );
                            break;
                    }
                    // A message set by the validator, such as a jdbc connection error, replaces
                    // the generic tooltip for that status.
                    if( ( (RepositoryStatus)value ).getMessage() != null )
                    {
                        returnValue.setToolTipText( ( (RepositoryStatus)value ).getMessage() );
                    }
                }

                return returnValue;
            }
        } );

        // Chosen for column 1. jdbc locations are shown without their three trailing info parts;
        // everything else is shown URL-decoded.
        table.setDefaultRenderer( URI.class, new TableCellRenderer()
        {
            private static final long serialVersionUID = 1L;

            public Component getTableCellRendererComponent( Table table, Object value, int row, int col )
            {
                Label returnValue = null;
                try
                {
                    URI uri = ( (URI)value );
                    String uriString = uri.toString();
                    // For a file URI this block is skipped and returnValue stays null, so the
                    // decoded fallback below is used.
                    if( !"file".equalsIgnoreCase( uri.getScheme() ) )
                    {
                        String jdbcWithoutGUI = new String( uriString );
                        // strip the three trailing info parts of a jdbc uri
                        for( int i = 3; i > 0; i-- )
                        {
                            // get position of delimiter between jdbc info
                            int pos = jdbcWithoutGUI.lastIndexOf( URL_ACTIVE_DELIMITER );
                            // if delimiter found
                            if( pos != -1 )
                            {
                                // remove info part in between delimiter
                                jdbcWithoutGUI = jdbcWithoutGUI.substring( 0, pos );
                                switch( i )
                                {
                                    case 1:
                                        // show uri without the info parts
                                        returnValue = new Label( jdbcWithoutGUI );
                                }
                            }
                        }
                    }
                    // Fallback for file URIs and for jdbc URIs with fewer than three info parts:
                    // decoded as UTF-8, so "file:/my%20reports" shows as "file:/my reports".
                    if( returnValue == null )
                    {
                        returnValue = new Label( URLDecoder.decode( ( (URI)value ).toString(), "utf8" ) );
                    }
                    returnValue.setStyleName( "plain" );
                }
                catch( UnsupportedEncodingException e )
                {
                    // should not occur. no special case
                }
                return returnValue;
            }
        } );

        // Chosen for column 0. It shows one of two checkbox images; the flag is toggled by the
        // table's action listener, since the label itself takes no input.
        table.setDefaultRenderer( Boolean.class, new TableCellRenderer()
        {
            private static final long serialVersionUID = 1L;

            public Component getTableCellRendererComponent( Table table, Object value, int row, int col )
            {
                Label returnValue = new Label();
                TableLayoutData tld = new TableLayoutData();
                tld.setAlignment( Alignment.ALIGN_CENTER );
                returnValue.setLayoutData( tld );
                returnValue.setStyleName( "plain" );
                if( value instanceof Boolean )
                {
                    if( ( (Boolean)value ).booleanValue() )
                    {
                        returnValue.setIcon( new StaticImageReference( "/com/inet/remote/gui/template/images/checkboxselected.jpg" ) );
                    }
                    else
                    {
                        returnValue.setIcon( new StaticImageReference( "/com/inet/remote/gui/template/images/checkbox.jpg" ) );
                    }
                }
                return returnValue;
            }
        } );

    }

    public void setValue( String repos )
    {
        if( repos == null || repos.length() == 0 )
        {
            return;
        }
        String[] urlList = repos.split( Pattern.quote( RepositoryEditor.REPOS_DELIMITER ) );

        RepositoryTableModel model = ( (RepositoryTableModel)( (DefaultSortableTableModel)table.getModel() ).getUnderlyingTableModel() );
        for( int i = 0; i < urlList.length; i++ )
        {
            String location = urlList[i].trim();
            // An entry with no ';' has no active flag and is skipped without adding a row.
            if( location.indexOf( URL_ACTIVE_DELIMITER ) != -1 )
            {
                int position = location.lastIndexOf( URL_ACTIVE_DELIMITER );
                String uri_string = location.substring( 0, position );
                String activeString = location.substring( position + 1 );
                URI uri = null;
                try
                {
                    uri = new URI( uri_string );
                }
                catch( URISyntaxException e )
                {
                    // A plain path that is not a valid URI is turned into a file URI instead of
                    // being dropped.
                    uri = new File( uri_string ).toURI();
                }
                // The entry is active only if the flag is "true", ignoring case; any other text
                // makes it inactive. Its status stays UNKNOWN until the validator writes one.
                model.addEntry( new RepositoryEntry( activeString.equalsIgnoreCase( "true" ), uri, new RepositoryStatus( RepositoryStatus.UNKNOWN ) ) );
                // addEntry appends, so the new row is the last one, at row count minus 1.
                ValidatorThread v = new ValidatorThread( (RepositoryTableModel)( (DefaultSortableTableModel)table.getModel() ).getUnderlyingTableModel(),
                                                         table.getModel().getRowCount() - 1 );
                v.start();
            }
        }
    }

    /**
     * Serializes rows in model insertion order, not in the sorted view order, as "location;flag"
     * joined by '|' with no trailing separator, e.g. two rows give "file:/a;true|file:/b;false".
     * With no rows the result is empty.
     */
    public String getValue()
    {
        RepositoryTableModel model = ( (RepositoryTableModel)( (DefaultSortableTableModel)table.getModel() ).getUnderlyingTableModel() );
        StringBuilder returnValue = new StringBuilder();
        for( int i = 0; i < model.getRowCount(); i++ )
        {
            // Locations are read with the column index first, which is Echo2's argument order, and
            // cast to URI as every add path in this class stores them.
            String location = ( (URI)model.getValueAt( LOCATION_COLUMN, i ) ).toString();
            returnValue.append( location );
            returnValue.append( RepositoryEditor.URL_ACTIVE_DELIMITER );
            returnValue.append( model.getValueAt( ACTIVATE_COLUMN, i ).toString() );
            if( i != model.getRowCount() - 1 )
            {
                returnValue.append( RepositoryEditor.REPOS_DELIMITER );
            }
        }
        return returnValue.toString();
    }

    private void registerListeners()
    {
        addFolderButton.addActionListener( new BwClosure9( this ) );

        // Opens AddDatabaseWindow with a callback that turns the entered connection string into a
        // new inactive row.
        addDatabaseButton.addActionListener( new ActionListener()
        {

            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                try
                {
                    AddDatabaseWindow.ConnectionCallback ci = new AddDatabaseWindow.ConnectionCallback()
                    {
                        public void accept( Object jdbcInfo )
                        {
                            // Only String results are handled; any other callback value adds
                            // nothing.
                            if( jdbcInfo instanceof String )
                            {
                                String jdbcConnectionString = (String)jdbcInfo;
                                URI uri = null;
                                try
                                {
                                    uri = new URI( jdbcConnectionString );
                                }
                                catch( URISyntaxException e )
                                {
                                    // An unparseable connection string is only logged; uri stays
                                    // null, so no row is added.
                                    e.printStackTrace();
                                }
                                // Duplicates are found with URI.equals on the whole string, info
                                // parts included. A duplicate shows a notification and adds no
                                // row.
                                if( uri != null )
                                {
                                    // check if existing
                                    if( !( (RepositoryTableModel)( (DefaultSortableTableModel)table.getModel() ).getUnderlyingTableModel() )
                                                                                                                .containsUri( uri ) )
                                    {
                                        // New database entries start inactive. promptActivation
                                        // may then activate this row if no other row is active.
                                        tableModel.addEntry( new RepositoryEntry( false, uri, new RepositoryStatus( RepositoryStatus.UNKNOWN ) ) );

                                        // prompt user to make new entry active
                                        promptActivation( table.getModel().getRowCount() - 1 );

                                        // start validation of new addition
                                        ValidatorThread v = new ValidatorThread( (RepositoryTableModel)( (DefaultSortableTableModel)table.getModel() ).getUnderlyingTableModel(),
                                                                                 table.getModel().getRowCount() - 1 );
                                        v.start();
                                    }
                                    else
                                    {
                                        new NotificationDialog( messages.getMsg( "Repository.errorDuplicateEntry.title" ),
                                                                messages.getMsg( "Repository.errorDuplicateEntry.msg" ),
                                                                0 );
                                    }
                                }
                            }
                        }
                    };
                    // The template carries three empty ';' parts, matching the three trailing info
                    // parts that the location renderer strips.
                    String defaultConnection = "jdbc:<dbms>://<host>:<port>/<database>;;;";
                    new AddDatabaseWindow( messages, defaultConnection, ci );
                }
                catch( Throwable t )
                {
                    // Any failure while building or opening the window is logged and shown to the
                    // user, so the button handler itself never throws.
                    BaseUtils.printStackTrace( t );
                    new NotificationDialog( "Access Error", "ServerFileChooser could not be opened: " + t.getMessage(),
                                            2 );
                }
            }
        } );

        deleteButton.addActionListener( new BwClosure11( this ) );

        editButton.addActionListener( new BwClosure12( this ) );

        // Starts one validator per row. A row whose validation is still running is skipped by the
        // ValidatorThread constructor.
        revalidateButton.addActionListener( new ActionListener()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent arg0 )
            {
                RepositoryEditor.RepositoryTableModel model = (RepositoryEditor.RepositoryTableModel)( (DefaultSortableTableModel)table.getModel() ).getUnderlyingTableModel();
                int count = model.getRowCount();
                for( int i = 0; i < count; i++ )
                {
                    ValidatorThread v = new ValidatorThread( model, i );
                    v.start();
                }
            }
        } );

        // Fires for row additions and removals on the sortable model, so revalidate is enabled
        // exactly while rows exist.
        table.getModel().addTableModelListener( new TableModelListener()
        {
            private static final long serialVersionUID = 1L;

            public void tableChanged( TableModelEvent e )
            {
                updateRevalidateButton();
            }
        } );

        // Reacts to every table property change, including selection, to keep delete and edit in
        // step with the selected row.
        table.addPropertyChangeListener( new PropertyChangeListener()
        {
            private static final long serialVersionUID = 1L;

            public void propertyChange( PropertyChangeEvent pce )
            {
                updateDeleteButton();
                updateEditButton();
            }
        } );

        // Refreshes delete and edit on each click. A click in the activation column flips that
        // row's flag through the model's setValueAt, which clears every other row when setting
        // true.
        table.addActionListener( new ActionListener()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent ae )
            {
                updateDeleteButton();
                updateEditButton();
                if( ae instanceof TableActionEventEx )
                {
                    if( ( (TableActionEventEx)ae ).getColumn() == ACTIVATE_COLUMN )
                    {
                        // The current value is read through the sortable wrapper, and the new
                        // value is written to the underlying model with the same row number from
                        // the event.
                        Object activatedValue = table.getModel().getValueAt( ACTIVATE_COLUMN, ( (TableActionEventEx)ae ).getRow() );
                        if( activatedValue instanceof Boolean )
                        {
                            if( ( (Boolean)activatedValue ).booleanValue() )
                            {
                                ( (RepositoryTableModel)( (DefaultSortableTableModel)table.getModel() ).getUnderlyingTableModel() ).setValueAt( false,
                                                                                                                                                 ACTIVATE_COLUMN,
                                                                                                                                                 ( (TableActionEventEx)ae ).getRow() );
                            }
                            else
                            {
                                ( (RepositoryTableModel)( (DefaultSortableTableModel)table.getModel() ).getUnderlyingTableModel() ).setValueAt( true,
                                                                                                                                                 ACTIVATE_COLUMN,
                                                                                                                                                 ( (TableActionEventEx)ae ).getRow() );
                            }
                        }
                    }
                }
            }
        } );
    }

    /**
     * Method that show a message dialog if the user add a new repository in which asks the user
     * whether he wants to make this repository active or not.
     * 
     * @param row the row in the dataset container of the RepositoryEditor
     */
    final void promptActivation( final int row )
    {
        // Asks whether to activate the given row, but only when no row is active yet; otherwise it
        // returns without a dialog.
        final RepositoryTableModel model = (RepositoryTableModel)( (DefaultSortableTableModel)table.getModel() ).getUnderlyingTableModel();

        // show prompt only if no repository is active
        for( int i = 0; i < model.getRowCount(); i++ )
        {
            Object isActive = model.getValueAt( ACTIVATE_COLUMN, i );
            // Boolean.TRUE.equals also treats null or a non-Boolean value as inactive.
            if( Boolean.TRUE.equals( isActive ) )
            {
                return;
            }
        }

        // The dialog result is checked when the pane closes: a result of 1 activates the row, and
        // any other result leaves it inactive.
        windowPane = new MessageDialog( messages.getMsg( "Repository.activateCurrent.title" ),
                                        messages.getMsg( "Repository.activateCurrent.msg" ), 2, 550,
                                        new WindowPaneListener()
                                        {
                                            public void windowPaneClosing( WindowPaneEvent e )
                                            {
                                                // setValueAt with true also clears every other row,
                                                // which is harmless here since none was active.
                                                if( windowPane.getResult() == 1 )
                                                {
                                                    model.setValueAt( true, ACTIVATE_COLUMN, row );
                                                }
                                            }
                                        } );
    }

    /**
     * Revalidate is enabled when the table holds at least one row.
     */
    private void updateRevalidateButton()
    {
        if( table.getModel().getRowCount() <= 0 )
        {
            revalidateButton.setEnabled( false );
        }
        else
        {
            revalidateButton.setEnabled( true );
        }
    }

    /**
     * Delete is enabled only when the selected index lies in [0, rowCount). Echo2 reports -1 with
     * no selection, and the upper bound covers a selection left past the end after rows are
     * removed.
     */
    final void updateDeleteButton()
    {
        int row = table.getSelectionModel().getMinSelectedIndex();
        int rowCount = table.getModel().getRowCount();
        if( row < 0 || row >= rowCount )
        {
            deleteButton.setEnabled( false );
        }
        else
        {
            deleteButton.setEnabled( true );
        }
    }

    /**
     * Same range check as updateDeleteButton, applied to the edit button.
     */
    final void updateEditButton()
    {
        int row = table.getSelectionModel().getMinSelectedIndex();
        int rowCount = table.getModel().getRowCount();
        if( row < 0 || row >= rowCount )
        {
            editButton.setEnabled( false );
        }
        else
        {
            editButton.setEnabled( true );
        }
    }

    /**
     * Holds one row's three values until addEntry copies them into the model. addEntry reads
     * location directly because it has no getter.
     */
    public class RepositoryEntry
    {
        private Boolean activated = null;

        private URI location = null;

        /**
         * This default is always replaced by the constructor argument.
         */
        private RepositoryStatus status = new RepositoryStatus( RepositoryStatus.UNKNOWN );

        public RepositoryEntry( Boolean activated, URI location, RepositoryStatus status )
        {
            this.activated = activated;
            this.location = location;
            this.status = status;
        }

        public Boolean getActivated()
        {
            return activated;
        }

        public RepositoryStatus getStatus()
        {
            return status;
        }

    }

    /**
     * Mutable status code plus an optional message for one row. The validator changes the instance
     * stored in the row in place and then sets it again to fire a change.
     */
    public class RepositoryStatus
    {
        /**
         * Codes run INVALIDE -1, UNKNOWN 0, LOCKED 1, VALIDE 2. The status renderer maps each code
         * to an icon and shows any other code as unknown.
         */
        public final static int VALIDE = 2;

        public final static int LOCKED = 1;

        public final static int UNKNOWN = 0;

        public final static int INVALIDE = -1;

        private int status = UNKNOWN;

        /**
         * When this is null, the renderer shows the generic tooltip for the status code.
         */
        private String message;

        /**
         * Creates a new instance of RepositoryStatus
         */
        public RepositoryStatus( int status )
        {
            this.status = status;
        }

        /**
         * @param message the message to set
         */
        public void setMessage( String message )
        {
            this.message = message;
        }

        /**
         * @return the message
         */
        public String getMessage()
        {
            return message;
        }

        /**
         * Getter.
         * 
         * @return Returns the status.
         */
        public int getStatus()
        {
            return status;
        }

        /**
         * Setter.
         * 
         * @param status The status to set.
         */
        public void setStatus( int status )
        {
            this.status = status;
        }
    }

    /**
     * Table model fixed at three typed columns, with exclusive activation and revalidation
     * whenever a location is set.
     */
    public class RepositoryTableModel
        extends DefaultTableModel
    {

        /** Default serial version. */
        private static final long serialVersionUID = 1L;

        /**
         * Reports three columns regardless of the storage size set on the base model.
         */
        @Override
        public int getColumnCount()
        {
            return 3;
        }

        /**
         * returns if a uri is contained in the tableModel.
         * 
         * @param uri the uri to be search for
         * @return true, if uri is contained in the table, otherwise false
         */
        public boolean containsUri( final URI uri )
        {
            // Linear scan comparing with URI.equals; an empty model returns false.
            for( int i = 0; i < getRowCount(); i++ )
            {
                if( ( (URI)getValueAt( LOCATION_COLUMN, i ) ).equals( uri ) )
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Uses Echo2's column-then-row argument order. Setting true in column 0 activates one row
         * and clears all others, e.g. [true, false, false] with row 2 set becomes [false, false,
         * true]. Setting false clears only the given row. Any other column is stored as given.
         */
        @Override
        public void setValueAt( Object aValue, int columnIndex, int rowIndex )
        {
            if( columnIndex == ACTIVATE_COLUMN && aValue instanceof Boolean )
            {
                if( ( (Boolean)aValue ).equals( Boolean.TRUE ) )
                {
                    int rowCount = getRowCount();
                    for( int i = 0; i < rowCount; i++ )
                    {
                        if( i == rowIndex )
                        {
                            super.setValueAt( Boolean.TRUE, columnIndex, i );
                        }
                        else
                        {
                            super.setValueAt( Boolean.FALSE, columnIndex, i );
                        }
                    }
                }
                else
                {
                    super.setValueAt( Boolean.FALSE, columnIndex, rowIndex );
                }
            }
            else
            {
                super.setValueAt( aValue, columnIndex, rowIndex );
            }
            // Writing a location starts a new validation. Status writes to column 2 do not, so the
            // validator's own updates do not start another check.
            if( columnIndex == LOCATION_COLUMN )
            {
                ValidatorThread v = new ValidatorThread( this, rowIndex );
                v.start();
            }
        }

        @Override
        public String getColumnName( int index )
        {
            switch( index )
            {
                case 0:
                    return messages.getMsg( "Repository.table.activate" );
                case 1:
                    return messages.getMsg( "Repository.table.location" );
                case 2:
                    return messages.getMsg( "Repository.table.status" );
                default:
                    return null;
            }
        }

        /**
         * These classes select the default renderers installed by installRenderers: the checkbox
         * image for column 0, the location label for column 1 and the status icon for column 2.
         */
        @Override
        public Class<?> getColumnClass( int index )
        {
            switch( index )
            {
                case 0:
                    return Boolean.class;
                case 1:
                    return URI.class;
                case 2:
                    return RepositoryStatus.class;
                default:
                    return null;
            }
        }

        /**
         * Appends a row at the end of the model, so its index is the row count minus 1 afterwards.
         */
        public void addEntry( RepositoryEntry repositoryEntry )
        {
            super.addRow( new Object[] { repositoryEntry.getActivated(), repositoryEntry.location,
                    repositoryEntry.getStatus() } );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getValueAt( int i2, int i )
        {
            // Arguments are column first, then row, as in Echo2's DefaultTableModel.
            return super.getValueAt( i2, i );
        }

    }

    /**
     * Validates a repository entry in the background. Uses a task queue to trigger a repaint of
     * the table once the validation is done.
     */
    class ValidatorThread
        extends Thread
    {
        /**
         * Stays null when another validation of the same row is still running; run then returns at
         * once.
         */
        private RepositoryTableModel tableModel = null;

        /**
         * Model row index fixed at construction. It is also the key in validatingRows.
         */
        private int row;

        public ValidatorThread( RepositoryTableModel table, int row )
        {
            // A daemon thread does not keep the JVM alive while a connection test hangs.
            super( "Repository Validator" );
            setDaemon( true );
            // The containsKey check and the put happen under one lock, so only one thread per row
            // gets a model and runs.
            synchronized( validatingRows )
            {
                // prevent multiple validation of the same repository
                if( !validatingRows.containsKey( row ) )
                {
                    validatingRows.put( row, Boolean.TRUE );
                    this.tableModel = table;
                    this.row = row;
                }
                // The first validator constructed with an application creates the queue, under the
                // same lock that the repaint task uses to remove it.
                if( application != null && taskQueue == null )
                {
                    taskQueue = application.createTaskQueue();
                }
            }
        }

        @Override
        public void run()
        {
            // The skipped-duplicate path returns before the try block, so it never removes the row
            // key owned by the running validation.
            if( tableModel == null )
            {
                return;
            }

            // reset the status of the entry before validating
            RepositoryStatus status = (RepositoryStatus)tableModel.getValueAt( STATUS_COLUMN, row );

            // The reset changes the shared status object in the row directly, so no model event
            // fires until a setValueAt below.
            status.setStatus( RepositoryStatus.UNKNOWN );
            status.setMessage( null );
            try
            {
                URI repositoryLocation = (URI)tableModel.getValueAt( LOCATION_COLUMN, row );
                String scheme = repositoryLocation.getScheme();
                // A URI without a scheme, such as a relative path, leaves the status UNKNOWN and
                // writes nothing back.
                if( scheme != null )
                {
                    if( "jdbc".equalsIgnoreCase( scheme ) )
                    {
                        // testConnection returns null on success or an error text. The text is
                        // stored as the message, so the status tooltip shows it.
                        JdbcSettings settings = new JdbcSettings( repositoryLocation, messages.getMsg( "repodatabasevalidator.error.invalid" ) );
                        String error = settings.testConnection();
                        status.setMessage( error );
                        if( error == null )
                        {
                            status.setStatus( RepositoryStatus.VALIDE );
                            ( (RepositoryTableModel)( (DefaultSortableTableModel)table.getModel() ).getUnderlyingTableModel() ).setValueAt( status,
                                                                                                                                            STATUS_COLUMN,
                                                                                                                                            row );
                        }
                        else
                        {
                            status.setStatus( RepositoryStatus.INVALIDE );
                            ( (RepositoryTableModel)( (DefaultSortableTableModel)table.getModel() ).getUnderlyingTableModel() ).setValueAt( status,
                                                                                                                                            STATUS_COLUMN,
                                                                                                                                            row );
                        }
                    }
                    else
                    {
                        // File(URI) accepts only absolute hierarchical file URIs and throws
                        // IllegalArgumentException for others; the outer catch turns that into
                        // INVALIDE.
                        File file = new File( repositoryLocation );
                        if( scheme.equals( "file" ) )
                        {
                            // A missing path is INVALIDE. A path that exists but is not both
                            // readable and writable is LOCKED.
                            if( file.exists() )
                            {
                                if( file.canWrite() && file.canRead() )
                                {
                                    // The probe path is the location plus a separator plus the
                                    // current milliseconds, e.g. "/reports" gives
                                    // "/reports/<millis>".
                                    File testFile = new File( file + String.valueOf( File.separatorChar )
                                                              + String.valueOf( System.currentTimeMillis() ) );
                                    try
                                    {
                                        // createNewFile returns false when a file of that name
                                        // already exists, which is treated as LOCKED like a write
                                        // failure.
                                        if( testFile.createNewFile() )
                                        {
                                            status.setStatus( RepositoryStatus.VALIDE );
                                            ( (RepositoryTableModel)( (DefaultSortableTableModel)table.getModel() ).getUnderlyingTableModel() ).setValueAt( status,
                                                                                                                                                            STATUS_COLUMN,
                                                                                                                                                            row );
                                        }
                                        else
                                        {
                                            status.setStatus( RepositoryStatus.LOCKED );
                                            ( (RepositoryTableModel)( (DefaultSortableTableModel)table.getModel() ).getUnderlyingTableModel() ).setValueAt( status,
                                                                                                                                                            STATUS_COLUMN,
                                                                                                                                                            row );
                                        }
                                    }
                                    catch( IOException e )
                                    {
                                        status.setStatus( RepositoryStatus.LOCKED );
                                        ( (RepositoryTableModel)( (DefaultSortableTableModel)table.getModel() ).getUnderlyingTableModel() ).setValueAt( status,
                                                                                                                                                        STATUS_COLUMN,
                                                                                                                                                        row );
                                    }
                                    finally
                                    {
                                        // The probe is deleted whether or not it was created;
                                        // deleting a file that does not exist just returns false.
                                        testFile.delete();
                                    }
                                }
                                else
                                {
                                    status.setStatus( RepositoryStatus.LOCKED );
                                    ( (RepositoryTableModel)( (DefaultSortableTableModel)table.getModel() ).getUnderlyingTableModel() ).setValueAt( status,
                                                                                                                                                    STATUS_COLUMN,
                                                                                                                                                    row );
                                }
                            }
                            else
                            {
                                status.setStatus( RepositoryStatus.INVALIDE );
                                ( (RepositoryTableModel)( (DefaultSortableTableModel)table.getModel() ).getUnderlyingTableModel() ).setValueAt( status,
                                                                                                                                                STATUS_COLUMN,
                                                                                                                                                row );
                            }
                        }
                        else
                        {
                            // no other schema than "file" supported yet
                            status.setStatus( RepositoryStatus.UNKNOWN );
                            ( (RepositoryTableModel)( (DefaultSortableTableModel)table.getModel() ).getUnderlyingTableModel() ).setValueAt( status,
                                                                                                                                            STATUS_COLUMN,
                                                                                                                                            row );
                        }
                    }
                }
            }
            catch( Exception e )
            {
                // Any exception, from File(URI) or from the connection test, marks the entry
                // INVALIDE.
                status.setStatus( RepositoryStatus.INVALIDE );
                ( (RepositoryTableModel)( (DefaultSortableTableModel)table.getModel() ).getUnderlyingTableModel() ).setValueAt( status,
                                                                                                                                STATUS_COLUMN,
                                                                                                                                row );
            }
            finally
            {
                // Releasing the row key in finally lets later validations of the same row run even
                // after an exception.
                synchronized( validatingRows )
                {
                    validatingRows.remove( row );
                }
            }

            // taskQueue is read under the lock because a repaint task on another thread may clear
            // or replace it.
            final TaskQueueHandle queue;
            synchronized( validatingRows )
            {
                queue = taskQueue;
            }
            // With no queue or no application, the status stays in the model but nothing is pushed
            // to the client.
            if( queue != null && application != null )
            {
                // queue a repaint for the client update manager
                application.enqueueTask( queue, new Runnable()
                {
                    public void run()
                    {
                        // Runs on the UI thread when Echo2 processes the queue, so the table
                        // redraws with the new status.
                        table.validate();
                        synchronized( validatingRows )
                        {
                            // The queue is removed only when nothing is validating and it is still
                            // the current queue, so a queue created by a newer validator is kept.
                            if( validatingRows.size() == 0 && taskQueue == queue )
                            {
                                application.removeTaskQueue( taskQueue );
                                taskQueue = null;
                            }
                        }
                    }
                } );

            }
        }
    }
}
