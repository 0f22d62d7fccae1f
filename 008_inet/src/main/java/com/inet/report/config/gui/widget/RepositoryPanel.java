/*
 * Shows a table of repository folders, each row holding an active flag, a location URI and a
 * status, and lets the user add, replace, delete and recheck them. setRepositories parses a
 * '|'-separated string into rows of the inner RepositoryTableModel, and getRepositories writes the
 * rows back in the same form. Each added or relocated row is checked by a SearchThread, which
 * writes a status code into that row's ConnectionStatus. Its run is called directly, so the check
 * happens on the calling thread. Three renderers draw the location as text, the flag as a checkbox
 * and the status as an icon. The shared searchingRows map keeps a row from being checked again
 * while its check is still registered.
 */
package com.inet.report.config.gui.widget;

import com.inet.report.config.gui.swing.Main;
import com.inet.report.config.i18n.Localizer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Vector;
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.UIResource;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * This calss describes a gui element for managing data repositories.
 */
public class RepositoryPanel extends JPanel
{
    private JToolBar toolBar = new JToolBar();

    private JTable table = null;

    private RepositoryTableModel tableModel = new RepositoryTableModel();

    private static Vector columnNames = new Vector();

    private JScrollPane scrollPane = new JScrollPane();

    /**
     * Column positions used by the model, the renderers and the string conversion; getColumnClass
     * and getColumnName assume the same order: 0 active, 1 location, 2 status.
     */
    private static int statusColumn = 2;

    private static int locationColumn = 1;

    private static int activeColumn = 0;

    /**
     * Row indices whose validation is in progress; a SearchThread adds its row in its constructor
     * and removes it when run finishes.
     */
    private HashMap searchingRows = new HashMap();

    /**
     * Accepts directories and rejects plain files, matching the chooser's DIRECTORIES_ONLY mode.
     */
    private FileFilter directoryFilter = new FileFilter()
    {
        public boolean accept( File file )
        {
            if( file.isDirectory() )
                return true;
            return false;
        }

        public String getDescription()
        {
            return null;
        }
    };

    /**
     * Opens the folder chooser at the user's home directory; chooseRepository treats row -1 as
     * "append a new row".
     */
    private AbstractAction addAction = new AbstractAction()
    {
        public void actionPerformed( ActionEvent evt )
        {
            openChooser( System.getProperty( "user.home" ) );
        }
    };

    /**
     * Action that removes a repository.
     */
    private AbstractAction deleteAction = new AbstractAction()
    {
        public void actionPerformed( ActionEvent evt )
        {
            // show a confirm dialog and delete the rows
            int selectedRow = RepositoryPanel.this.table.getSelectedRow();
            int[] selectedRows = RepositoryPanel.this.table.getSelectedRows();

            // With no selection the row index is -1, so nothing is asked or removed.
            if( selectedRow == -1 )
                return;

            if( selectedRows.length > 1 )
            {
                int result = JOptionPane.showConfirmDialog( null, Localizer.translate( "Repository.deleteMultipleRepository.msg" ),
                    Localizer.translate( "Repository.deleteSingleRepository.title" ), JOptionPane.YES_NO_OPTION );
                if( result == JOptionPane.YES_OPTION )
                {
                    RepositoryTableModel tm = (RepositoryTableModel)RepositoryPanel.this.table.getModel();
                    // Removes from the highest selected index down so each lower index still names
                    // the same row. For example, with rows 1 and 3 selected, row 3 goes first and
                    // then row 1. Removing row 1 first would shift the old row 3 to index 2.
                    for( int i = selectedRows.length - 1; i >= 0; i-- )
                    {
                        tm.removeRow( selectedRows[i] );
                    }
                    ( (RepositoryTableModel)RepositoryPanel.this.table.getModel() ).fireTableDataChanged();
                }
            }
            else
            {
                int result = JOptionPane.showConfirmDialog( null, Localizer.translate( "Repository.deleteSingleRepository.msg" ),
                    Localizer.translate( "Repository.deleteSingleRepository.title" ), JOptionPane.YES_NO_OPTION );
                if( result == JOptionPane.YES_OPTION )
                {
                    ( (RepositoryTableModel)RepositoryPanel.this.table.getModel() ).removeRow( selectedRow );
                    ( (RepositoryTableModel)RepositoryPanel.this.table.getModel() ).fireTableDataChanged();
                }
            }
        }
    };

    /**
     * Action that validates the repositories.
     */
    private AbstractAction revalidateAction = new AbstractAction()
    {
        public void actionPerformed( ActionEvent evt )
        {
            // Rechecks every row in turn; because run is called directly, each check finishes
            // before the next row starts.
            for( int i = 0; i < RepositoryPanel.this.table.getRowCount(); i++ )
                new SearchThread( (RepositoryTableModel)RepositoryPanel.this.table.getModel(), i ).run();
        }
    };

    private JButton addButton = new JButton( addAction );

    private JButton deleteButton = new JButton( deleteAction );

    private JButton revalidateButton = new JButton( revalidateAction );

    /**
     * Fills columnNames once per class load with the translated headers in column order.
     */
    static
    {
        columnNames.add( Localizer.translate( "Repository.table.activate" ) );
        columnNames.add( Localizer.translate( "Repository.table.location" ) );
        columnNames.add( Localizer.translate( "Repository.table.status" ) );
    }

    /**
     * Create a repository table panel.
     */
    public RepositoryPanel()
    {
        buildUi();
    }

    /**
     * {@inheritDoc}
     */
    public void setEnabled( boolean flag )
    {
        super.setEnabled( flag );
        // Delete also needs a selected row and revalidate needs at least one row, so flag true
        // restores them only if those conditions hold, while false turns everything off.
        this.deleteButton.setEnabled( flag && this.table.getSelectionModel().getMinSelectionIndex() >= 0 );
        this.addButton.setEnabled( flag );
        this.revalidateButton.setEnabled( flag && this.table.getModel().getRowCount() > 0 );
        this.table.setEnabled( flag );
        this.table.setFocusable( flag );
        this.table.getTableHeader().setEnabled( flag );
    }

    /**
     * create the ui.
     */
    private void buildUi()
    {
        this.setPreferredSize( new Dimension( this.getWidth(), 200 ) );
        this.setLayout( new BorderLayout() );

        this.addAction.putValue( Action.SMALL_ICON, Main.getIcon( "pattern_add_16.gif" ) );
        this.addAction.putValue( Action.SHORT_DESCRIPTION, Localizer.translate( "Repository.addRepository.desc" ) );
        this.deleteAction.putValue( Action.SMALL_ICON, Main.getIcon( "delete_16.png" ) );
        this.deleteAction.putValue( Action.SHORT_DESCRIPTION, Localizer.translate( "Repository.deleteRepository.desc" ) );
        this.revalidateAction.putValue( Action.SMALL_ICON, Main.getIcon( "zoom_16.png" ) );
        this.revalidateAction.putValue( Action.SHORT_DESCRIPTION,
            Localizer.translate( "Repository.revalidateRepository.desc" ) );

        // The actions start disabled; the buttons are later switched by setEnabled and by the
        // model and selection listeners.
        this.addAction.setEnabled( false );
        this.deleteAction.setEnabled( false );
        this.revalidateAction.setEnabled( false );

        this.toolBar.setRollover( false );
        this.toolBar.setFloatable( false );
        this.toolBar.add( addButton );
        this.toolBar.addSeparator();
        this.toolBar.add( deleteButton );
        this.toolBar.addSeparator();
        this.toolBar.add( revalidateButton );

        this.add( this.toolBar, BorderLayout.NORTH );

        this.table = new JTable( this.tableModel );
        // Any model change, including the status writes made by SearchThread, re-evaluates whether
        // revalidate is possible.
        this.table.getModel().addTableModelListener( new TableModelListener()
        {
            public void tableChanged( TableModelEvent evt )
            {
                updateRevalidateButton();
            };
        } );

        this.table.getSelectionModel().addListSelectionListener( new ListSelectionListener()
        {
            public void valueChanged( ListSelectionEvent e )
            {
                updateDeleteButton();
            }
        } );

        this.table.addMouseListener( new MouseAdapter()
        {
            public void mouseClicked( MouseEvent e )
            {
                // A double-click on a location cell reopens the chooser at that row's path so the
                // entry can be replaced. Other columns, and a disabled table, ignore it.
                if( e.getClickCount() == 2 )
                {
                    int row = RepositoryPanel.this.table.rowAtPoint( e.getPoint() );
                    int col = RepositoryPanel.this.table.columnAtPoint( e.getPoint() );

                    if( row >= 0 && col == locationColumn )
                    {
                        URI uri = (URI)( (RepositoryTableModel)RepositoryPanel.this.table.getModel() ).getValueAt( row, col );
                        if( RepositoryPanel.this.table.isEnabled() )
                        {
                            chooseRepository( uri.getPath(), row );
                        }
                    }
                }
                super.mouseClicked( e );
            }
        } );

        // set renderer
        this.table.getColumnModel().getColumn( RepositoryPanel.statusColumn ).setCellRenderer(
            new IconTableCellRenderer( new DefaultTableCellRenderer() ) );
        this.table.getColumnModel().getColumn( RepositoryPanel.locationColumn ).setCellRenderer(
            new URITableCellRenderer( new DefaultTableCellRenderer() ) );
        this.table.getColumnModel().getColumn( RepositoryPanel.activeColumn ).setCellRenderer(
            new CheckboxTableCellRenderer( new DefaultTableCellRenderer() ) );

        // Caps the checkbox and status columns so the location column takes most of the width.
        this.table.getColumnModel().getColumn( RepositoryPanel.activeColumn ).setMaxWidth( 60 );
        this.table.getColumnModel().getColumn( RepositoryPanel.statusColumn ).setMaxWidth( 60 );

        // Column order stays fixed because the column positions above are used as model indices
        // everywhere.
        this.table.setDragEnabled( false );
        this.table.setColumnSelectionAllowed( false );
        this.table.getTableHeader().setReorderingAllowed( false );

        this.scrollPane.setViewportView( this.table );
        this.add( this.scrollPane, BorderLayout.CENTER );
    }

    /**
     * set the repositories.
     * 
     * @param repositories a |-separated list of repositories
     */
    public void setRepositories( String repositories )
    {
        // Null or empty input leaves the table unchanged. Existing rows are never cleared, so each
        // call appends to what is already there.
        if( repositories == null || repositories.length() == 0 )
            return;

        String[] definedRepositories = repositories.split( Pattern.quote( "|" ) );
        RepositoryTableModel tm = (RepositoryTableModel)this.table.getModel();
        for( int i = 0; i < definedRepositories.length; i++ )
        {
            String tmp = definedRepositories[i];
            tmp = tmp.trim();

            // Entries have the form location;active. Splitting at the last semicolon lets the
            // location contain ';': "file:/a;b;true" gives location "file:/a;b" and active "true".
            // Entries with no ';' are skipped.
            if( tmp.indexOf( ";" ) == -1 )
                continue;

            int index = tmp.lastIndexOf( ";" );
            String location = tmp.substring( 0, index );
            String active = tmp.substring( index + 1 );

            URI locationURI = null;
            // A string that is not a valid URI, such as a plain path containing a space, becomes a
            // file URI instead.
            try
            {
                locationURI = new URI( location );
            }
            catch( URISyntaxException e )
            {
                locationURI = new File( location ).toURI();
            }

            // Only "true", in any letter case, marks the row active; any other text gives false.
            // Rows are added directly, so several may be active here, whereas edits through
            // setValueAt keep a single one.
            tm.addRepository( new ReporitoryData(
                ( active.equalsIgnoreCase( "true" ) ) ? Boolean.valueOf( true ) : Boolean.valueOf( false ), locationURI ) );

            // Validates the row just appended, which is always the last one.
            SearchThread s = new SearchThread( tm, tm.getRowCount() - 1 );
            s.run();
        }
    }

    /**
     * get the repositories as string.
     * 
     * @return the repository as string
     */
    public String getRepositories()
    {
        RepositoryTableModel tm = (RepositoryTableModel)this.table.getModel();
        StringBuilder sb = new StringBuilder();
        // Produces the format setRepositories reads: two rows give "file:/a/;true|file:/b/;false",
        // with '|' only between entries. An empty table gives an empty string.
        for( int i = 0; i < this.table.getRowCount(); i++ )
        {

            URI location = (URI)( tm ).getValueAt( i, RepositoryPanel.locationColumn );
            sb.append( location.toString() );
            sb.append( ";" );
            sb.append( ( tm ).getValueAt( i, RepositoryPanel.activeColumn ).toString() );
            if( i != this.table.getRowCount() - 1 )
            {
                sb.append( "|" );
            }
        }

        return sb.toString();
    }

    private void updateRevalidateButton()
    {
        if( this.table.getModel().getRowCount() <= 0 )
            this.revalidateButton.setEnabled( false );
        else
            this.revalidateButton.setEnabled( true );
    }

    private void updateDeleteButton()
    {
        if( this.table.getSelectionModel().getMinSelectionIndex() < 0 )
            deleteButton.setEnabled( false );
        else
        {
            boolean enable = true;

            deleteButton.setEnabled( enable );
        }
    }

    private void openChooser( String startDir )
    {
        chooseRepository( startDir, -1 );
    }

    /**
     * Shows a single-directory chooser. Row -1 appends the chosen folder as an inactive
     * repository, and any other row gets its location replaced. A folder whose URI equals one
     * already in the table is refused with an error dialog.
     */
    private void chooseRepository( String startDir, int row )
    {
        JFileChooser chooser = new JFileChooser( startDir );
        chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
        chooser.setMultiSelectionEnabled( false );
        chooser.addChoosableFileFilter( this.directoryFilter );
        int result = chooser.showOpenDialog( this.toolBar );

        if( result == JFileChooser.APPROVE_OPTION )
        {
            if( !( (RepositoryTableModel)this.table.getModel() ).containsLocation( chooser.getSelectedFile().toURI() ) )
            {
                // When appending, the new row is the last one and is validated afterwards. When
                // replacing, setValueAt on the location column already starts a check of that row.
                if( row == -1 )
                    ( (RepositoryTableModel)this.table.getModel() ).addRepository( new ReporitoryData( Boolean.FALSE,
                        chooser.getSelectedFile().toURI() ) );
                else
                    ( (RepositoryTableModel)this.table.getModel() ).setValueAt( chooser.getSelectedFile().toURI(), row,
                        RepositoryPanel.locationColumn );
                ( new SearchThread( (RepositoryTableModel)this.table.getModel(), this.table.getModel().getRowCount() - 1 ) ).run();

            }
            else
            {
                JOptionPane.showMessageDialog( null, Localizer.translate( "Repository.errorDuplicateEntry.msg" ),
                    Localizer.translate( "Repository.errorDuplicateEntry.title" ), JOptionPane.ERROR_MESSAGE );
            }
        }
    }

    /**
     * This class implements the table model for the repositories.
     */
    public class RepositoryTableModel extends DefaultTableModel
    {
        private int selectedRow = -1;

        /**
         * {@inheritDoc}
         */
        public int getColumnCount()
        {
            // DefaultTableModel sizes each added row by getColumnCount, so this fixed value is
            // what makes every row hold exactly three cells; the headers come from getColumnName.
            return 3;
        }

        /**
         * checks if a location exists.
         * 
         * @param uri the location to check
         * @return true if the location exists, otherwise false
         */
        public boolean containsLocation( URI uri )
        {
            // Compares with URI.equals, so "file:/a/" and "file:/a" count as different locations.
            // A cell that cannot be read as a URI ends the search with false.
            for( int i = 0; i < getRowCount(); i++ )
            {
                URI uri2 = null;

                try
                {
                    uri2 = (URI)getValueAt( i, RepositoryPanel.locationColumn );
                }
                catch( Exception e )
                {
                    return false;
                }

                if( uri2.equals( uri ) )
                    return true;
            }

            return false;
        }

        /**
         * {@inheritDoc}
         */
        public boolean isCellEditable( int row, int column )
        {
            // Status and location cannot be edited in the table; locations change only through the
            // chooser, leaving the active checkbox as the one in-place edit.
            if( column == RepositoryPanel.statusColumn || column == RepositoryPanel.locationColumn )
            {
                return false;
            }
            else
            {
                return super.isCellEditable( row, column );
            }
        }

        /**
         * {@inheritDoc}
         */
        public void setValueAt( Object object, int row, int column )
        {
            // disable all selected rows and enable the current row
            if( column == 0 && object instanceof Boolean )
            {
                // Turning one row on turns every other row off, so through this method the active
                // column behaves like a radio group. Turning a row off affects only that row.
                if( ( (Boolean)object ).equals( Boolean.TRUE ) )
                {
                    int rowCount = getRowCount();
                    for( int i = 0; i < rowCount; i++ )
                    {
                        if( i == row )
                        {
                            super.setValueAt( Boolean.TRUE, i, column );
                            selectedRow = i;
                        }
                        else
                        {
                            super.setValueAt( Boolean.FALSE, i, column );
                            selectedRow = -1;
                        }
                    }
                }
                else
                {
                    super.setValueAt( Boolean.FALSE, row, column );
                    selectedRow = -1;
                }
            }
            else
                super.setValueAt( object, row, column );

            // Every location write, including the one from chooseRepository, triggers a fresh
            // check of that row.
            if( column == RepositoryPanel.locationColumn )
            {
                ( new SearchThread( this, row ) ).run();
            }
        }

        /**
         * {@inheritDoc}
         */
        public String getColumnName( int column )
        {
            switch( column )
            {
                case 0:
                    return Localizer.translate( "Repository.table.activate" );
                case 1:
                    return Localizer.translate( "Repository.table.location" );
                case 2:
                    return Localizer.translate( "Repository.table.status" );
            }

            return null;
        }

        /**
         * {@inheritDoc}
         */
        public Class getColumnClass( int columnIndex )
        {
            switch( columnIndex )
            {
                case 0:
                    return Boolean.class;
                case 1:
                    return URI.class;
                case 2:
                    return ConnectionStatus.class;
            }

            return null;
        }

        /**
         * add a repository to the table.
         * 
         * @param repository
         */
        public void addRepository( ReporitoryData repository )
        {
            // The row stores the same ConnectionStatus instance as the data object, and
            // SearchThread mutates that instance before writing it back.
            super.addRow( new Object[] { repository.getActive(), repository.location, repository.getStatus() } );
        }

        /**
         * {@inheritDoc}
         */
        public Object getValueAt( int row, int col )
        {
            Object locValue = super.getValueAt( row, col );
            return locValue;

        }
    }

    /**
     * Shows URIs in decoded form: "file:/C:/My%20Repo/" appears as "file:/C:/My Repo/", and
     * URLDecoder also turns '+' into a space. Other values keep the delegate's text. The label is
     * greyed out while the table is disabled.
     */
    static class URITableCellRenderer implements TableCellRenderer, UIResource
    {
        private final TableCellRenderer delegate;

        public URITableCellRenderer( TableCellRenderer delegate )
        {
            this.delegate = delegate;
        }

        public Component getTableCellRendererComponent( JTable table, Object value, boolean arg2, boolean arg3, int row,
                int column )
        {
            JLabel renderer = (JLabel)this.delegate.getTableCellRendererComponent( table, value, arg2, arg3, row, column );

            if( value instanceof URI )
            {
                try
                {
                    renderer.setText( URLDecoder.decode( ( (URI)value ).toString(), "utf8" ) );
                }
                catch( UnsupportedEncodingException e )
                {
                }
            }

            renderer.setEnabled( table.isEnabled() );

            return renderer;
        }
    }

    /**
     * Boolean cells get a new centred JCheckBox on every call, painted with the table background
     * whatever the selection state. Any other value falls back to the delegate.
     */
    static class CheckboxTableCellRenderer implements TableCellRenderer, UIResource
    {
        private final TableCellRenderer delegate;

        public CheckboxTableCellRenderer( TableCellRenderer delegate )
        {
            this.delegate = delegate;
        }

        public Component getTableCellRendererComponent( JTable table, Object value, boolean arg2, boolean arg3, int row,
                int column )
        {
            Component renderer = null;
            if( value instanceof Boolean )
            {
                renderer = new JCheckBox();
                ( (JCheckBox)renderer ).setSelected( ( (Boolean)value ).booleanValue() );
                renderer.setEnabled( table.isEnabled() );
                ( (JCheckBox)renderer ).setHorizontalAlignment( SwingConstants.CENTER );
                ( (JCheckBox)renderer ).setBackground( table.getBackground() );
            }
            else
            {
                renderer = (Component)this.delegate.getTableCellRendererComponent( table, value, arg2, arg3, row, column );
            }
            return renderer;
        }
    }

    /**
     * Maps the status code to an icon and tooltip: 2 valid, 1 locked, -1 invalid, and any other
     * value, including the initial 0, unknown. The text is cleared so only the icon shows.
     */
    static class IconTableCellRenderer implements TableCellRenderer, UIResource
    {
        private final TableCellRenderer delegate;

        public IconTableCellRenderer( TableCellRenderer delegate )
        {
            this.delegate = delegate;
        }

        public Component getTableCellRendererComponent( JTable table, Object value, boolean arg2, boolean arg3, int row,
                int column )
        {
            JLabel renderer = (JLabel)this.delegate.getTableCellRendererComponent( table, value, arg2, arg3, row, column );

            if( value instanceof ConnectionStatus )
            {
                renderer.setHorizontalAlignment( SwingConstants.CENTER );
                ConnectionStatus ucs = (ConnectionStatus)value;
                if( ucs.getCode() == 2 )
                {
                    renderer.setIcon( Main.getIcon( "status_valid_16.png" ) );
                    renderer.setText( null );
                    renderer.setToolTipText( Localizer.translate( "Repository.isValide" ) );
                }
                else if( ucs.getCode() == 1 )
                {
                    renderer.setIcon( Main.getIcon( "status_locked_16.png" ) );
                    renderer.setText( null );
                    renderer.setToolTipText( Localizer.translate( "Repository.isLocked" ) );
                }
                else if( ucs.getCode() == -1 )
                {
                    renderer.setIcon( Main.getIcon( "status_invalid_16.png" ) );
                    renderer.setText( null );
                    renderer.setToolTipText( Localizer.translate( "Repository.isNotValide" ) );
                }
                else
                {
                    renderer.setIcon( Main.getIcon( "status_unknown_16.png" ) );
                    renderer.setText( null );
                    renderer.setToolTipText( Localizer.translate( "Repository.isUnknown" ) );
                }
            }

            renderer.setEnabled( table.isEnabled() );

            return renderer;
        }
    }

    /**
     * This class implements a thread for validating a repository.
     */
    class SearchThread extends Thread
    {
        /**
         * Stays null when the row was already registered in searchingRows, which makes run return
         * at once.
         */
        private RepositoryTableModel model = null;

        private int row;

        /**
         * create a thread to validate a repository.
         * 
         * @param model
         * @param row the row that should be validated
         */
        public SearchThread( RepositoryTableModel model, int row )
        {
            // Registers the row, so another SearchThread for the same row, created before this
            // one's run finishes, does nothing.
            if( !RepositoryPanel.this.searchingRows.containsKey( row ) )
            {
                RepositoryPanel.this.searchingRows.put( row, Boolean.TRUE );
                this.model = model;
                this.row = row;
            }
        }

        /**
         * {@inheritDoc}
         */
        public void run()
        {
            if( this.model == null )
                return;

            // Works on the row's own ConnectionStatus and resets it to 0. When the scheme is null,
            // run returns with the object at 0 but writes nothing to the model.
            ConnectionStatus status = (ConnectionStatus)this.model.getValueAt( this.row,
                RepositoryPanel.statusColumn );
            status.setCode( 0 );
            try
            {
                URI location = (URI)this.model.getValueAt( this.row, RepositoryPanel.locationColumn );
                String protocol = location.getScheme();

                if( protocol == null )
                    return;

                File f = new File( location );

                // An existing location that cannot be both read and written is marked 1 without
                // further testing.
                if( protocol.equals( "file" ) && f.exists() )
                {
                    if( !f.canWrite() || !f.canRead() )
                    {
                        status.setCode( 1 );
                        RepositoryPanel.this.table.getModel().setValueAt( status, this.row, RepositoryPanel.statusColumn );
                        return;
                    }

                    // Tests writability by creating an empty file named after the current time in
                    // milliseconds inside the folder. Success gives 2; a false result or an
                    // IOException gives 1; the file is deleted afterwards.
                    File lockFile = new File( f + File.separator + System.currentTimeMillis() );

                    try
                    {
                        if( lockFile.createNewFile() )
                        {
                            status.setCode( 2 );
                            RepositoryPanel.this.table.getModel().setValueAt( status, this.row, RepositoryPanel.statusColumn );
                        }
                        else
                        {
                            status.setCode( 1 );
                            RepositoryPanel.this.table.getModel().setValueAt( status, this.row, RepositoryPanel.statusColumn );
                        }
                    }
                    catch( IOException e )
                    {
                        status.setCode( 1 );
                        RepositoryPanel.this.table.getModel().setValueAt( status, this.row, RepositoryPanel.statusColumn );
                    }
                    finally
                    {
                        lockFile.delete();
                    }
                }
                else
                {
                    // A file URI whose target does not exist is written back as 0, shown as
                    // unknown.
                    status.setCode( 0 );
                    RepositoryPanel.this.table.getModel().setValueAt( status, this.row, RepositoryPanel.statusColumn );
                }
            }
            catch( Exception e )
            {
                status.setCode( -1 );
                RepositoryPanel.this.table.getModel().setValueAt( status, this.row, RepositoryPanel.statusColumn );
            }
            finally
            {
                // Unregisters the row whatever the outcome, so later checks of it can run.
                RepositoryPanel.this.searchingRows.remove( new Integer( this.row ) );
            }
        }
    }

    /**
     * This class implements a repository data model.
     */
    public class ReporitoryData
    {
        private Boolean active = null;

        private URI location = null;

        /**
         * The constructor replaces this with a fresh code-0 status, so every repository starts
         * unchecked.
         */
        private ConnectionStatus status = new ConnectionStatus( 0 );

        /**
         * Create a new repository.
         */
        public ReporitoryData( Boolean active, URI location )
        {
            this.active = active;
            this.location = location;
            this.status = new ConnectionStatus( 0 );
        }

        public Boolean getActive()
        {
            return this.active;
        }

        public ConnectionStatus getStatus()
        {
            return this.status;
        }
    }

    /**
     * This class implements a class for the visualization of the table status.
     */
    public class ConnectionStatus
    {
        /**
         * The validation result that IconTableCellRenderer reads: 2, 1, -1 or 0, as set by
         * SearchThread.
         */
        private int code = 0;

        /**
         * Create a connection status.
         * 
         * @param code
         */
        public ConnectionStatus( int code )
        {
            this.code = code;
        }

        public int getCode()
        {
            return this.code;
        }

        public void setCode( int code )
        {
            this.code = code;
        }
    }
}
