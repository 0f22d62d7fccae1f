/*
 * A Swing panel that edits a list of report repositories, which are folder URIs or JDBC URIs, in a
 * three-column table of active flag, location and validation status. setValue parses a
 * "|"-separated string of "uri;active" entries into RepositoryTableModel, and getValue writes the
 * table back in the same format. Toolbar actions add folders through a file chooser or databases
 * through AddDatabaseDialog, delete the selected rows, or revalidate every row. Each
 * ValidatorThread checks one row off the event thread, updates that row's shared ValidationStatus
 * object, and writes it back on the event thread so the renderers repaint. The validatingRows map
 * is shared by all validators and lets only one validator run per row index at a time.
 */
package com.inet.report.config.gui.widget;

import com.inet.report.config.gui.swing.Main;
import com.inet.report.config.i18n.Messages;
import com.inet.report.config.util.JdbcSettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.UIResource;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * This class implements the repository panel
 */
public class RepositoryPanel extends JPanel {
    /**
     * Preferred height in pixels; buildLayout takes the width from whatever getWidth returns at
     * that moment.
     */
    private static final int DEFAULT_HEIGHT = 200;

    private static final long serialVersionUID = 1L;

    public static final String REPS_PATHS_KEY = "ccrepository.pathlist";

    /**
     * Separates whole entries in the strings handled by setValue and getValue; setValue passes it
     * through Pattern.quote because a bare "|" is regex alternation.
     */
    public static final String REPOS_DELIMITER = "|";

    /**
     * Separates a URI from its active flag. JDBC URIs use the same character for their info parts,
     * so setValue splits at the last occurrence to keep every earlier ";" inside the URI.
     */
    final public static String URL_ACTIVE_DELIMITER = ";";

    /**
     * addDatabaseAction appends this three times to the JDBC template, so a new database URI
     * carries three trailing info parts, which UriCellRenderer strips off for display.
     */
    public static final String JDBC_INFO_DELIMITER = ";";

    public static final String EVENT_CHANGED = "RepositoryChangedEvent";

    // GUI
    private JToolBar toolBar = new JToolBar();

    private JTable table = null;

    private RepositoryTableModel tableModel = new RepositoryTableModel();

    /**
     * Filled once when the class loads, with the localized header texts in column order 0 to 2.
     */
    private static Vector<String> columnNames = new Vector<String>();
    static {
        columnNames.add(Messages.getMsg("Repository.table.activate"));
        columnNames.add(Messages.getMsg("Repository.table.location"));
        columnNames.add(Messages.getMsg("Repository.table.status"));
    }

    private JScrollPane scrollPane = new JScrollPane();

    /**
     * These column indexes must match the cell order in addEntry and the switch cases in
     * getColumnName and getColumnClass.
     */
    private static int statusColumn = 2;

    private static int locationColumn = 1;

    private static int activeColumn = 0;

    /**
     * Keys are row indexes that have a validator claimed or running. It is concurrent because
     * ValidatorThread constructors claim keys on the calling thread while run() releases them on
     * worker threads.
     */
    private ConcurrentHashMap<Integer, Boolean> validatingRows = new ConcurrentHashMap<Integer, Boolean>();

    /**
     * Opens the folder chooser at the user's home directory and appends the choice as a new row
     * (row -1).
     */
    private AbstractAction addFolderAction = new AbstractAction() {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed( ActionEvent ae ) {
            browseFolder( System.getProperty( "user.home" ) );
        }
    };

    private AbstractAction addDatabaseAction = new AbstractAction() {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed( ActionEvent ae ) {
            // The placeholder URI is prefilled in the dialog. Row -1 tells addDatabase to append a
            // new row instead of replacing one.
            addDatabase( "jdbc:<dbms>://<host>:<port>/<database>" + JDBC_INFO_DELIMITER + JDBC_INFO_DELIMITER
                            + JDBC_INFO_DELIMITER,
                         -1 );
        }
    };

    private AbstractAction deleteAction = new AbstractAction() {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed( ActionEvent ae ) {
            // sr is the first selected row, or -1 when nothing is selected; srs holds all selected
            // rows.
            int sr = table.getSelectedRow();
            int[] srs = table.getSelectedRows();

            if( sr == -1 )
                return;

            // Rows are removed from the highest index down. getSelectedRows lists indexes in
            // ascending order, so removing from the end never shifts an index that is still
            // waiting to be removed.
            if( srs.length > 1 ) {
                int r = JOptionPane.showConfirmDialog( RepositoryPanel.this,
                                                       Messages.getMsg( "Repository.deleteMultipleRepository.msg" ),
                                                       Messages.getMsg( "Repository.deleteSingleRepository.title" ),
                                                       JOptionPane.YES_NO_OPTION );
                // 0 is JOptionPane.YES_OPTION; any other answer, including closing the dialog,
                // keeps the rows.
                if( r == 0 ) {
                    RepositoryTableModel model = (RepositoryTableModel)table.getModel();

                    for( int i = srs.length - 1; i >= 0; i-- ) {
                        model.removeRow( srs[i] );
                    }
                    ((RepositoryTableModel)table.getModel()).fireTableDataChanged();
                }
            } else {
                int r = JOptionPane.showConfirmDialog( RepositoryPanel.this,
                                                       Messages.getMsg( "Repository.deleteSingleRepository.msg" ),
                                                       Messages.getMsg( "Repository.deleteSingleRepository.title" ),
                                                       JOptionPane.YES_NO_OPTION );
                if( r == 0 ) {
                    ((RepositoryTableModel)table.getModel()).removeRow( sr );
                    ((RepositoryTableModel)table.getModel()).fireTableDataChanged();
                }
            }
        }
    };

    private AbstractAction revalidateAction = new AbstractAction() {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed( ActionEvent ae ) {
            // Starts one validator per row. A row whose previous validator is still running is
            // skipped, because the new thread's constructor finds its index already claimed in
            // validatingRows.
            for( int i = 0; i < table.getRowCount(); i++ ) {
                new ValidatorThread( (RepositoryTableModel)table.getModel(), i ).start();
            }
        }
    };

    private JButton addFolderButton = new JButton( addFolderAction );

    private JButton addDatabaseButton = new JButton( addDatabaseAction );

    private JButton deleteButton = new JButton( deleteAction );

    private JButton revalidateButton = new JButton( revalidateAction );

    /**
     * Creates a new RepositoryPanel
     */
    public RepositoryPanel() {
        buildLayout();
    }

    /**
     * Delete is enabled only when a row is selected and revalidate only when rows exist, the same
     * rules that updateDeleteButton and updateRevalidateButton apply when the selection or the
     * data changes.
     */
    @Override
    public void setEnabled( boolean enabled ) {
        super.setEnabled( enabled );
        deleteButton.setEnabled( enabled && table.getSelectionModel().getMinSelectionIndex() >= 0 );
        addFolderButton.setEnabled( enabled );
        addDatabaseButton.setEnabled( enabled );
        revalidateButton.setEnabled( enabled && table.getModel().getRowCount() > 0 );
        table.setEnabled( enabled );
        table.setFocusable( enabled );
        table.getTableHeader().setEnabled( enabled );
    }

    /**
     * Layouts the GUI.
     */
    private void buildLayout() {
        setPreferredSize( new Dimension( getWidth(), DEFAULT_HEIGHT ) );
        setLayout( new BorderLayout() );

        // toolbar
        addFolderAction.putValue( Action.SMALL_ICON, Main.getIcon( "repo_folder_add_16.gif" ) );
        addFolderAction.putValue( Action.SHORT_DESCRIPTION,
                                  Messages.getMsg( "Repository.addRepositoryFolder.desc" ) );

        addDatabaseAction.putValue( Action.SMALL_ICON, Main.getIcon( "repo_database_add_16.gif" ) );
        addDatabaseAction.putValue( Action.SHORT_DESCRIPTION,
                                    Messages.getMsg( "Repository.addRepositoryDatabase.desc" ) );

        deleteAction.putValue( Action.SMALL_ICON, Main.getIcon( "delete_16.png" ) );
        deleteAction.putValue( Action.SHORT_DESCRIPTION, Messages.getMsg( "Repository.deleteRepository.desc" ) );

        revalidateAction.putValue( Action.SMALL_ICON, Main.getIcon( "zoom_16.png" ) );
        revalidateAction.putValue( Action.SHORT_DESCRIPTION,
                                   Messages.getMsg( "Repository.revalidateRepository.desc" ) );

        // Disabling the actions also disables their buttons. The buttons are switched on later
        // directly, through setEnabled and the update methods, not through these actions.
        addFolderAction.setEnabled( false );
        addDatabaseAction.setEnabled( false );
        deleteAction.setEnabled( false );
        revalidateAction.setEnabled( false );

        toolBar.setRollover( false );
        toolBar.setFloatable( false );
        toolBar.add( addFolderButton );
        toolBar.add( addDatabaseButton );

        toolBar.addSeparator();
        toolBar.add( deleteButton );

        toolBar.addSeparator();
        toolBar.add( revalidateButton );

        add( toolBar, BorderLayout.NORTH );

        //Table panel
        table = new JTable( tableModel );

        //table listener
        table.getModel().addTableModelListener( new TableModelListener() {
            @Override
            public void tableChanged( TableModelEvent tme ) {
                updateRevalidateButton();
            }
        } );
        table.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
            @Override
            public void valueChanged( ListSelectionEvent lse ) {
                updateDeleteButton();
            }
        } );
        // A double-click on a location cell edits that entry in place by passing its row. Non-file
        // schemes reopen the database dialog with the current URI, and file URIs reopen the
        // chooser at the folder's path.
        table.addMouseListener( new MouseAdapter() {
            @Override
            public void mouseClicked( MouseEvent me ) {
                if( me.getClickCount() == 2 ) {
                    int row = table.rowAtPoint( me.getPoint() );
                    int column = table.columnAtPoint( me.getPoint() );
                    if( row >= 0 && column == locationColumn ) {
                        // Location cells hold URI objects, because addEntry and every setValueAt
                        // call for that column store URIs.
                        URI uri = (URI)((RepositoryTableModel)table.getModel()).getValueAt( row, column );
                        // Double-clicks are ignored while the table is disabled, matching the
                        // disabled toolbar.
                        if( table.isEnabled() ) {
                            if( !"file".equalsIgnoreCase( uri.getScheme() ) ) {
                                addDatabase( uri.toString(), row );
                            } else {
                                addFolder( uri.getPath(), row );
                            }
                        }
                    }
                }
                super.mouseClicked( me );
            }
        } );

        // Each custom renderer wraps a DefaultTableCellRenderer and only adjusts its output. The
        // active and status columns are capped at 60 pixels, leaving the rest of the width to the
        // location column.
        table.getColumnModel().getColumn( statusColumn ).setCellRenderer( new StatusCellRenderer( new DefaultTableCellRenderer() ) );
        table.getColumnModel().getColumn( locationColumn ).setCellRenderer( new UriCellRenderer( new DefaultTableCellRenderer() ) );
        table.getColumnModel().getColumn( activeColumn ).setCellRenderer( new BooleanCellRenderer(  new DefaultTableCellRenderer() ) );
        table.getColumnModel().getColumn( activeColumn ).setMaxWidth( 60 );
        table.getColumnModel().getColumn( statusColumn ).setMaxWidth( 60 );

        table.setDragEnabled( false );
        table.setColumnSelectionAllowed( false );
        table.getTableHeader().setReorderingAllowed( false );

        scrollPane.setViewportView( table );
        add( scrollPane, BorderLayout.CENTER );
    }

    /**
     * Parses the current repository list, and fills the table.
     */
    public void setValue( String repositoryList ) {
        // A null or empty list leaves the table as it is. Otherwise rows are appended after any
        // that already exist rather than replacing them.
        if( repositoryList == null || repositoryList.length() == 0 )
            return;
        String[] reps = repositoryList.split( Pattern.quote( REPOS_DELIMITER ) );
        RepositoryTableModel model = ((RepositoryTableModel)table.getModel());
        for( int i = 0; i < reps.length; ++i ) {
            String rep = reps[i].trim(); // Trim Space
            // Entries without any ";" are skipped without notice.
            int activeindex = rep.indexOf( URL_ACTIVE_DELIMITER );
            if( activeindex != -1 ) {
                int lastIndex = rep.lastIndexOf( URL_ACTIVE_DELIMITER );
                String uriString = rep.substring( 0, lastIndex );
                String activeString = rep.substring( lastIndex + 1 );

                URI uri = null;
                try {
                    // A Windows path such as "C:\data" fails URI parsing because of the backslash,
                    // and File.toURI then turns it into a file URI.
                    uri = new URI( uriString );
                } catch( URISyntaxException e ) {
                    // Try again with a File, maybe its only a Windows path
                    File f = new File( uriString );
                    uri = f.toURI();
                }
                // Any flag other than "true", ignoring case, makes the entry inactive.
                model.addEntry( new RepositoryEntry( activeString.equalsIgnoreCase( "true" ), uri ) );

                // addEntry does not validate on its own, so the row just appended (always the last
                // one) is validated here.
                new ValidatorThread( model, model.getRowCount() - 1 ).start();

            }
        }
    }

    /**
     * Returns the repository list in a string.
     */
    public String getValue() {
        RepositoryTableModel model = (RepositoryTableModel)table.getModel();
        StringBuilder result = new StringBuilder();

        for( int i = 0; i < table.getRowCount(); ++i ) {
            String r = ((URI)model.getValueAt( i, locationColumn )).toString();
            result.append( r );

            result.append( URL_ACTIVE_DELIMITER );

            String isActiveString = (String)model.getValueAt( i, activeColumn ).toString();
            result.append( isActiveString );
            // The delimiter goes only between entries, never after the last one.
            if( i != table.getRowCount() - 1 ) {
                result.append( REPOS_DELIMITER );
            }

        }
        return result.toString();
    }

    /**
     * Disables the revalidate button if the table has no rows
     */
    private void updateRevalidateButton() {
        if( table.getModel().getRowCount() <= 0 )
            revalidateButton.setEnabled( false );
        else
            revalidateButton.setEnabled( true );
    }

    /**
     * Disables the delete button if no row is selected
     */
    private void updateDeleteButton() {
        if( table.getSelectionModel().getMinSelectionIndex() < 0 )
            deleteButton.setEnabled( false );
        else
            deleteButton.setEnabled( true );
    }

    /**
     * Open a file chooser and add the given folder determined as repository.
     * 
     * @param path start folder for the file chooser.
     */
    private void browseFolder( String path ) {
        // Row -1 makes addFolder append a new row.
        addFolder( path, -1 );
    }

    /**
     * With row -1 it appends a new inactive entry; otherwise it replaces the location of that row.
     * The duplicate check covers every row, including the one being edited, so choosing the folder
     * that row already has shows the duplicate error.
     */
    private void addFolder( String path, int row ) {
        JFileChooser fc = new JFileChooser( path );
        fc.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
        fc.setMultiSelectionEnabled( false );
        fc.setDialogTitle( Messages.getMsg( "filechooser.title.openDirectory" ) );

        if( fc.showOpenDialog( toolBar ) == JFileChooser.APPROVE_OPTION ) {
            // Compared with URI.equals, so "file:/a/" and "file:/a" count as different entries.
            if( !((RepositoryTableModel)table.getModel()).containsUri( ((File)fc.getSelectedFile()).toURI() ) ) {
                if( row == -1 ) {
                    ((RepositoryTableModel)table.getModel()).addEntry( new RepositoryEntry( Boolean.FALSE, ((File)fc.getSelectedFile()).toURI() ) );
                    // Asks whether to activate the new row, but only when no row is active yet.
                    promptActivate( table.getModel().getRowCount() - 1 );
                } else {
                    ((RepositoryTableModel)table.getModel()).setValueAt( ((File)fc.getSelectedFile()).toURI(),
                                                                         row,
                                                                         locationColumn );
                    promptActivate( row );
                }

                // For an appended entry this validates the new last row. In the replace case, the
                // model's setValueAt on the location column has already started a validator for
                // the edited row.
                new ValidatorThread( (RepositoryTableModel)table.getModel(), table.getModel().getRowCount() - 1 ).start();
            } else {
                JOptionPane.showMessageDialog( this,
                                               Messages.getMsg( "Repository.errorDuplicateEntry.msg" ),
                                               Messages.getMsg( "Repository.errorDuplicateEntry.title" ),
                                               JOptionPane.ERROR_MESSAGE );
            }
        }
    }

    /**
     * Same flow as addFolder, but the URI comes from AddDatabaseDialog. A null result from
     * getJdbcuri leaves the table unchanged.
     */
    private void addDatabase( String uriString, int row ) {

        // The dialog gets an owner only when this panel sits inside a Dialog; any other window
        // yields a null parent.
        Window w = SwingUtilities.getWindowAncestor( this );
        Dialog parent = null;
        if( w instanceof Dialog ) {
            parent = (Dialog)w;
        }

        AddDatabaseDialog ad = new AddDatabaseDialog( parent, uriString );
        ad.execute();
        String uriresult = ad.getJdbcuri();
        if( uriresult != null ) {
            URI uri = null;
            try {
                uri = new URI( uriresult );
            } catch( URISyntaxException e ) {
                // An unparsable result is printed and dropped; the uri stays null, so nothing is
                // added.
                e.printStackTrace();
            }
            if( uri != null ) {
                if( !((RepositoryTableModel)table.getModel()).containsUri( uri ) ) {
                    if( row == -1 ) {
                        ((RepositoryTableModel)table.getModel()).addEntry( new RepositoryEntry( Boolean.FALSE, uri ) );
                        promptActivate( table.getModel().getRowCount() - 1 );
                    } else {
                        ((RepositoryTableModel)table.getModel()).setValueAt( uri, row, locationColumn );
                        promptActivate( row );
                    }

                    new ValidatorThread( (RepositoryTableModel)table.getModel(), table.getModel().getRowCount() - 1 ).start();
                } else {
                    JOptionPane.showMessageDialog( this,
                                                   Messages.getMsg( "Repository.errorDuplicateEntry.msg" ),
                                                   Messages.getMsg( "Repository.errorDuplicateEntry.title" ),
                                                   JOptionPane.ERROR_MESSAGE );
                }
            }
        }
    }

    /**
     * Checks one row's location and updates its status. It is a daemon thread, so a running check
     * does not keep the JVM alive. The constructor claims the row in validatingRows; when the row
     * is already claimed, model stays null and run() returns at once without releasing the other
     * thread's claim.
     */
    class ValidatorThread extends Thread {

        private RepositoryTableModel model = null;
        private int row;

        public ValidatorThread( RepositoryTableModel model, int row ) {
            super( "Repository Validator" );
            setDaemon( true );

            if( validatingRows.putIfAbsent( row, Boolean.TRUE ) == null ) {
                this.model = model;
                this.row = row;
            }
        }

        @Override
        public void run() {
            if( model == null ) {
                return;
            }
            // The status object is the same instance stored in the table cell, so changing it here
            // is visible to the renderer even before the write-back on the event thread.
            ValidationStatus status = (ValidationStatus)model.getValueAt( row, statusColumn );
            status.setCode( ValidationStatus.UNKNOWN ); // Validating
            status.setMessage( null );
            try {
                URI uri = (URI)model.getValueAt( row, locationColumn );
                String scheme = uri.getScheme();
                if( scheme != null ) {
                    if( "jdbc".equalsIgnoreCase( scheme ) ) {

                        // testConnection returns null on success or an error text, which becomes
                        // the status message and so the cell's tooltip.
                        String error = new JdbcSettings(uri, Messages.getMsg( "repodatabasevalidator.error.invalid" )).testConnection();

                        status.setMessage( error );
                        if( error == null ) {
                            status.setCode( ValidationStatus.VALIDE );
                            // Writing the same status object back on the event thread fires a table
                            // event there, so the cell is repainted with the new code.
                            SwingUtilities.invokeLater( () -> table.getModel().setValueAt( status, row, statusColumn ) );
                        } else {
                            status.setCode( ValidationStatus.INVALIDE );
                            SwingUtilities.invokeLater( () -> table.getModel().setValueAt( status, row, statusColumn ) );
                        }
                    } else {
                        // new File(uri) throws IllegalArgumentException for URIs it cannot map to
                        // a file, and the catch below turns that into INVALIDE.
                        File repframe = new File( uri );
                        if( scheme.equals( "file" ) ) {
                            if( repframe.exists() ) {
                                if( repframe.canWrite() && repframe.canRead() ) {
                                    // Write access is proven by creating a probe file named after
                                    // the current milliseconds inside the folder, for example
                                    // "/repo/<millis>". A false result or an IOException means
                                    // LOCKED.
                                    File rr = new File( repframe + String.valueOf( File.separatorChar )
                                                        + String.valueOf( System.currentTimeMillis() ) );
                                    try {
                                        if( rr.createNewFile() ) {
                                            status.setCode( ValidationStatus.VALIDE );
                                            SwingUtilities.invokeLater( () -> table.getModel().setValueAt( status, row, statusColumn ) );
                                        } else {
                                            status.setCode( ValidationStatus.LOCKED );
                                            SwingUtilities.invokeLater( () -> table.getModel().setValueAt( status, row, statusColumn ) );
                                        }
                                    } catch( IOException e ) {
                                        status.setCode( ValidationStatus.LOCKED );
                                        SwingUtilities.invokeLater( () -> table.getModel().setValueAt( status, row, statusColumn ) );
                                    } finally {
                                        // Removes the probe file; the finally block runs on
                                        // success and on failure alike.
                                        rr.delete();
                                    }
                                } else {
                                    status.setCode( ValidationStatus.LOCKED );
                                    SwingUtilities.invokeLater( () -> table.getModel().setValueAt( status, row, statusColumn ) );
                                }
                            } else {
                                // A folder that does not exist is INVALIDE, while an existing but
                                // unreadable or unwritable one is LOCKED.
                                status.setCode( ValidationStatus.INVALIDE );
                                SwingUtilities.invokeLater( () -> table.getModel().setValueAt( status, row, statusColumn ) );
                            }
                        } else {
                            status.setCode( ValidationStatus.UNKNOWN );
                            SwingUtilities.invokeLater( () -> table.getModel().setValueAt( status, row, statusColumn ) );
                        }
                    }
                }
            } catch( Exception e ) {
                // Any exception from parsing, file access or the connection test marks the row
                // INVALIDE.
                status.setCode( ValidationStatus.INVALIDE );
                SwingUtilities.invokeLater( () -> table.getModel().setValueAt( status, row, statusColumn ) );
            } finally {
                // Releases the claim so that later revalidations of this row index can run.
                validatingRows.remove( row );
            }
        }

    }

    // Table model
    public class RepositoryTableModel extends DefaultTableModel {
        private static final long serialVersionUID = 1L;

        @Override
        public int getColumnCount() {
            return 3;
        }

        /**
         * Linear scan comparing with URI.equals. If any location cell is not a URI, the cast fails
         * and the method returns false at once, without checking the remaining rows.
         */
        public boolean containsUri( URI uri ) {
            for( int i = 0; i < getRowCount(); i++ ) {
                URI nowuri = null;
                try {
                    nowuri = (URI)getValueAt( i, locationColumn );
                } catch( Exception e ) {
                    return false;
                }
                if( nowuri.equals( uri ) ) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean isCellEditable( int rowIndex, int columnIndex ) {
            // Status and location cannot be edited inline; locations change only through the
            // double-click dialogs. The active column defers to DefaultTableModel, which allows
            // editing.
            if( columnIndex == statusColumn || columnIndex == locationColumn )
                return false;
            return super.isCellEditable( rowIndex, columnIndex );
        }

        @Override
        public void setValueAt( Object oValue, int row, int col ) {
            // The Active Boolean value need extra handling 
            if( col == 0 && oValue instanceof Boolean ) {
                if( ((Boolean)oValue).equals( Boolean.TRUE ) ) {
                    // In case of set a row active set all other to false
                    int rows = this.getRowCount();
                    for( int i = 0; i < rows; i++ ) {
                        if( i == row ) {
                            super.setValueAt( Boolean.TRUE, i, col );
                        } else {
                            super.setValueAt( Boolean.FALSE, i, col );
                        }
                    }
                } else {
                    super.setValueAt( Boolean.FALSE, row, col );
                }
            } else {
                super.setValueAt( oValue, row, col );
            }

            // Only a location change triggers revalidation. Status write-backs from validators use
            // column 2, so they never start another validator.
            if( col == locationColumn ) {
                new ValidatorThread( this, row ).start();
            }
        }

        /**
         * Get column names
         */
        @Override
        public String getColumnName( int index ) {
            // Returns the same localized texts that columnNames holds; any other index gives null.
            switch( index ) {
                case 0:
                    return Messages.getMsg( "Repository.table.activate" );
                case 1:
                    return Messages.getMsg( "Repository.table.location" );
                case 2:
                    return Messages.getMsg( "Repository.table.status" );
                default:
                    return null;
            }
        }

        /**
         * Get column classes
         */
        @Override
        public Class<?> getColumnClass( int index ) {
            // Reporting Boolean for column 0 makes JTable use its check-box editor for the
            // editable active column.
            switch( index ) {
                case 0:
                    return Boolean.class;
                case 1:
                    return URI.class;
                case 2:
                    return ValidationStatus.class;
                default:
                    return null;
            }
        }

        /**
         * Cells are stored in the order active, location, status to match the column indexes, and
         * each entry brings a fresh UNKNOWN status. Callers must start a ValidatorThread
         * themselves.
         */
        public void addEntry( RepositoryEntry e ) {
            super.addRow( new Object[] { e.getActive(), e.uri, e.getStatus() } );
        }

        @Override
        public Object getValueAt( int row, int column ) {
            return super.getValueAt( row, column );
        }
    }

    /**
     * Asks to activate the given row if no row is active yet.
     */
    private void promptActivate( int row ) {
        TableModel tm = table.getModel();
        for( int r = 0; r < tm.getRowCount(); r++ ) {
            Object ob = tm.getValueAt( r, activeColumn );
            if( Boolean.TRUE.equals( ob ) ) {
                return;
            }
        }

        int r = JOptionPane.showConfirmDialog( this,
                                               Messages.getMsg( "Repository.activateCurrent.msg" ),
                                               Messages.getMsg( "Repository.activateCurrent.title" ),
                                               JOptionPane.YES_NO_OPTION );
        if( r == 0 ) {
            ((RepositoryTableModel)table.getModel()).setValueAt( Boolean.TRUE,
                                                                 row,
                                                                 activeColumn );
        }
    }

    /**
     * A mutable status holder that is shared between a table cell and the ValidatorThread updating
     * it. A null message lets StatusCellRenderer fall back to the default tooltip for the code.
     */
    public class ValidationStatus {
        public static final int VALIDE = 2;

        public static final int LOCKED = 1;

        public static final int UNKNOWN = 0;

        public static final int INVALIDE = -1;

        private int code = UNKNOWN;

        private String message;

        public ValidationStatus( int code ) {
            super();
            this.code = code;
        }

        public void setMessage( String message ) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public int getCode() {
            return code;
        }

        public void setCode( int code ) {
            this.code = code;
        }
    }

    /**
     * Carries the values for one new row. addEntry copies its active flag, URI and status into the
     * cells, and the entry object itself is not kept.
     */
    public class RepositoryEntry {

        private Boolean active = null;

        private URI uri = null;

        private ValidationStatus status = new ValidationStatus( ValidationStatus.UNKNOWN );

        public RepositoryEntry( Boolean active, URI path ) {
            super();
            this.active = active;
            this.uri = path;
            this.status = new ValidationStatus( ValidationStatus.UNKNOWN );
        }

        public Boolean getActive() {
            return active;
        }

        public ValidationStatus getStatus() {
            return status;
        }

    }

    /**
     * Renders the validation status as an icon with a tooltip.
     */
    static class StatusCellRenderer implements UIResource, TableCellRenderer {
        private final TableCellRenderer delegate;

        public StatusCellRenderer( TableCellRenderer delegate ) {
            super();
            this.delegate = delegate;
        }

        @Override
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected,
                                                        boolean hasFocus, int row, int column ) {
            JLabel rv = (JLabel)delegate.getTableCellRendererComponent( table, value, isSelected, hasFocus, row,
                                                                        column ); //returns default renderer
            if( value instanceof ValidationStatus ) {
                rv.setHorizontalAlignment( SwingConstants.CENTER );
                ValidationStatus status = (ValidationStatus)value;
                if( status.getCode() == ValidationStatus.VALIDE ) {
                    rv.setIcon( Main.getIcon( "status_valid_16.png" ) );
                    rv.setText( null );
                    rv.setToolTipText( Messages.getMsg( "Repository.isValide" ) );
                } else if( status.getCode() == ValidationStatus.LOCKED ) {
                    rv.setIcon( Main.getIcon( "status_locked_16.png" ) );
                    rv.setText( null );
                    rv.setToolTipText( Messages.getMsg( "Repository.isLocked" ) );
                } else if( status.getCode() == ValidationStatus.INVALIDE ) {
                    rv.setIcon( Main.getIcon( "status_invalid_16.png" ) );
                    rv.setText( null );
                    rv.setToolTipText( Messages.getMsg( "Repository.isNotValide" ) );
                } else {
                    rv.setIcon( Main.getIcon( "status_unknown_16.png" ) );
                    rv.setText( null );
                    rv.setToolTipText( Messages.getMsg( "Repository.isUnknown" ) );
                }
                if( status.getMessage() != null ) {
                    rv.setToolTipText( status.getMessage() );
                }
            }

            // Disabled
            rv.setEnabled( table.isEnabled() );

            return rv;
        }
    }

    /**
     * Renders the active flag as a centered check box.
     */
    static class BooleanCellRenderer implements UIResource, TableCellRenderer {
        private final TableCellRenderer delegate;

        public BooleanCellRenderer( TableCellRenderer delegate ) {
            super();
            this.delegate = delegate;
        }

        @Override
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected,
                                                        boolean hasFocus, int row, int column ) {
            // The Active column
            if( value instanceof Boolean ) {
                JCheckBox chechBox = new JCheckBox();
                chechBox.setSelected( (Boolean)value );
                chechBox.setEnabled( table.isEnabled() );
                chechBox.setHorizontalAlignment( SwingConstants.CENTER );
                chechBox.setBackground( table.getBackground() );
                return chechBox;
            }

            // Anything that is not a Boolean falls back to the delegate's rendering.
            Component rv = delegate.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column ); //returns default renderer
            return rv;
        }
    }

    /**
     * Renders the repository location, decoded for folders and without the trailing info parts for databases.
     */
    static class UriCellRenderer implements UIResource, TableCellRenderer {
        private final TableCellRenderer delegate;

        public UriCellRenderer( TableCellRenderer delegate ) {
            super();
            this.delegate = delegate;
        }

        @Override
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected,
                                                        boolean hasFocus, int row, int column ) {
            JLabel rv = (JLabel)delegate.getTableCellRendererComponent( table, value, isSelected, hasFocus, row,
                                                                        column ); //returns default renderer
            if( value instanceof URI ) {
                try {
                    URI uri = (URI)value;
                    String file = uri.toString();// Convert URI to String
                    if( !"file".equalsIgnoreCase( uri.getScheme() ) ) {
                        String db = new String( file );
                        for( int i = 3; i > 0; i-- ) {
                            int index = db.lastIndexOf( URL_ACTIVE_DELIMITER );
                            if( index != -1 ) {
                                db = db.substring( 0, index );
                                switch( i ) {
                                    case 3:
                                        break;
                                    case 2:
                                        break;
                                    case 1:
                                        rv.setText( db );
                                        break;
                                }
                            }
                        }
                    } else {
                        // File URIs are percent-decoded for display, so "file:/my%20dir/" shows as
                        // "file:/my dir/". If the encoding name is rejected, the exception is
                        // swallowed and the delegate's text stays.
                        file = URLDecoder.decode( file, "utf8" );
                        rv.setText( (String)file );
                    }
                } catch( UnsupportedEncodingException e ) {
                }
            }
            // Disabled
            rv.setEnabled( table.isEnabled() );

            return rv;
        }
    }

}
