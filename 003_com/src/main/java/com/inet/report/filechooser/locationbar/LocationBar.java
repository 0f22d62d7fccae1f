/*
 * Builds a file chooser panel with a file name field, a file type combo when filters exist and,
 * when type is 1, a toggleable pair of root and path combo boxes for picking a folder. The combos
 * and a shared SelectionModel are kept in step both ways: combo changes call updateFolder with
 * this bar as source, and selectionChanged ignores events whose source is this bar, so updates do
 * not echo back. Choosing a root reloads the path list through LockPane.call with an
 * AsyncCallback. pendingFolder carries a folder chosen elsewhere across that reload so it can be
 * selected once the list arrives. Typing a name sets the filter pattern when type is 0, and
 * choosing a SuffixFilter when type is 1 rewrites the typed name.
 */
package com.inet.report.filechooser.locationbar;

import com.inet.guilib.AsyncCallback;
import com.inet.guilib.LockPane;
import com.inet.lib.core.OS;
import com.inet.lib.io.SuffixFilter;
import com.inet.report.filechooser.filter.FileFilterModel;
import com.inet.report.filechooser.i18n.Messages;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.filechooser.model.local.LocalFolder;
import com.inet.report.filechooser.selection.SelectionEvent;
import com.inet.report.filechooser.selection.SelectionListener;
import com.inet.report.filechooser.selection.SelectionModel;
import com.inet.report.filechooser.utils.AutoCompletion;
import com.inet.report.filechooser.utils.FileChooserUtils;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

public class LocationBar extends JPanel implements SelectionListener, ActionListener
{

    /**
     * Shows or hides the location rows. The button's selected state is flipped first, and a
     * selected button means the rows are removed. The parent is then revalidated, so the bar must
     * already sit in a container when the button is pressed.
     */
    private AbstractAction toggleAction = new AbstractAction()
    {

        @Override
        public void actionPerformed( ActionEvent e )
        {
            Object source = e.getSource();
            if( source instanceof JButton )
            {
                JButton button = (JButton)source;
                button.setSelected( !button.isSelected() );
                if( button.isSelected() )
                {
                    removeLocationControls();
                }
                else
                {
                    addLocationControls();
                }
                LocationBar.this.invalidate();
                LocationBar.this.getParent().validate();
            }
        }

        @Override
        public Object getValue( String key )
        {
            // "Name" and "SmallIcon" are the values of Action.NAME and Action.SMALL_ICON, so the
            // button built from this action reads its label and icon here on each lookup instead
            // of from stored values.
            if( "Name".equals( key ) )
            {
                return Messages.getMsg( "dialog.filebrowser.togglebutton.name.open" );
            }
            if( "SmallIcon".equals( key ) )
            {
                return FileChooserUtils.getIcon( "filebrowser.png" );
            }
            return super.getValue( key );
        }
    };

    private JLabel locationLabel;

    private JLabel pathLabel;

    private JComboBox fileTypeCombo;

    private JComboBox rootCombo;

    private JComboBox pathCombo;

    /**
     * Sources of the root folders. They are read only once, when the root combo is first built.
     */
    private final Set<ILocation> locations;

    private FileFilterModel filterModel;

    private final SelectionModel selectionModel;

    /**
     * Chooser mode. 1 gets the dialog.saveas label, the toggle button and the location rows. 0
     * turns typed text into the filter pattern. Any other value gets auto completion like 1 but no
     * location rows.
     */
    private final int type;

    /**
     * Folder taken from the SelectionModel while the root combo is switched to that folder's root.
     * It is selected once the path list for that root has loaded, and it stops pathCombo from
     * echoing that selection back to the model.
     */
    private IFolder pendingFolder;

    /**
     * Container holding the grid. It is this bar on Windows and a nested panel elsewhere.
     */
    private JPanel panel;

    private JTextField fileNameField;

    private final String initialFileName;

    /**
     * Set only when type is not 0, and released by cleanUp.
     */
    private AutoCompletion autoCompletion;

    /**
     * The bar is built right away, and building it registers the bar as a listener on
     * selectionModel.
     */
    public LocationBar( Set<ILocation> locations, FileFilterModel filter, int type,
                        SelectionModel selectionModel, String initialFileName )
    {
        this.locations = locations;
        this.filterModel = filter;
        this.type = type;
        this.selectionModel = selectionModel;
        this.initialFileName = initialFileName;
        buildUi();
    }

    private void buildUi()
    {

        panel = this;
        // Outside Windows the grid sits in a centered FlowLayout, which keeps it at its preferred
        // size instead of stretching it across the bar.
        if( !OS.isWindows() )
        {
            panel = new JPanel();
            setLayout( new FlowLayout( FlowLayout.CENTER, 0, 0 ) );
            add( panel );
        }

        GridBagLayout layout = new GridBagLayout();
        panel.setLayout( layout );
        panel.setBorder( new EmptyBorder( 10, 10, 5, 10 ) );

        JLabel fileNameLabel = new JLabel( Messages.getMsg( type == 1
                                                                       ? "dialog.saveas"
                                                                       : "dialog.filename" ) );
        // Rows 20 and 21 hold the name and the file type. The location rows use rows 0 and 1 on
        // Windows, which places them above, and rows 30 and 31 elsewhere, which places them below.
        panel.add( fileNameLabel, new GridBagConstraints( 0, 20, 1, 1, 0, 0,
                                                          GridBagConstraints.WEST,
                                                          GridBagConstraints.BOTH,
                                                          new Insets( 0, 0, 5, 0 ),
                                                          0, 0 ) );
        this.fileNameField = new JTextField();
        fileNameField.setColumns( 30 );
        fileNameField.setName( "com.inet.report.filechooser.UnifiedFilechooser.filename" );

        if( type == 1 && initialFileName != null )
        {
            fileNameField.setText( initialFileName );
            // Only the base name is preselected, so typing replaces it and keeps the extension.
            // For "report.pdf" lastIndex is 6 and characters 0 to 5 are selected. A leading dot
            // (index 0) or no dot (-1) leaves the text unselected.
            int lastIndex = initialFileName.lastIndexOf( "." );
            if( lastIndex > 0 )
            {
                fileNameField.select( 0, lastIndex );
            }
        }

        // Deferred until after construction returns, because requestFocusInWindow has no effect on
        // a component that is not yet in a displayable window.
        SwingUtilities.invokeLater( new Runnable()
        {

            @Override
            public void run()
            {
                fileNameField.requestFocusInWindow();
            }
        } );

        if( type == 0 )
        {

            // Every kind of document change passes the whole current text as the pattern, so the
            // filter model never sees a partial edit.
            fileNameField.getDocument().addDocumentListener( new DocumentListener()
            {

                @Override
                public void removeUpdate( DocumentEvent e )
                {
                    filterModel.setPattern( fileNameField.getText() );
                }

                @Override
                public void insertUpdate( DocumentEvent e )
                {
                    filterModel.setPattern( fileNameField.getText() );
                }

                @Override
                public void changedUpdate( DocumentEvent e )
                {
                    filterModel.setPattern( fileNameField.getText() );
                }
            } );
        }
        else
        {
            // Types other than 0 get auto completion instead of live filtering. It stays installed
            // until cleanUp.
            autoCompletion = new AutoCompletion( fileNameField, true );
            autoCompletion.install();
        }

        fileNameField.addKeyListener( new KeyAdapter()
        {

            @Override
            public void keyReleased( KeyEvent e )
            {
                super.keyReleased( e );
                // Arrow keys fire keynavigation with opposite old and new values. Down goes false
                // to true and Up goes true to false, so listeners can tell the direction from the
                // new value.
                if( e.getKeyCode() == KeyEvent.VK_DOWN )
                {
                    LocationBar.this.firePropertyChange( "keynavigation", false, true );
                }
                else if( e.getKeyCode() == KeyEvent.VK_UP )
                {
                    LocationBar.this.firePropertyChange( "keynavigation", true, false );
                }
            }
        } );

        // Without a toggle button the name field spans two columns. With a toggle button it spans
        // one, and the toggle takes column 2.
        panel.add( fileNameField, new GridBagConstraints( 1, 20,
                                                          type == 1 ? 1 : 2, 1, 1, 0,
                                                          GridBagConstraints.WEST,
                                                          GridBagConstraints.BOTH,
                                                          new Insets( 0, 5, 5, 0 ),
                                                          0, 0 ) );

        if( type == 1 )
        {
            JButton toggle = new JButton( toggleAction )
            {

                @Override
                public void setSelected( boolean b )
                {
                    super.setSelected( b );
                    if( b )
                    {
                        setText( Messages.getMsg( "dialog.filebrowser.togglebutton.name.close" ) );
                    }
                    else
                    {
                        setText( Messages.getMsg( "dialog.filebrowser.togglebutton.name.open" ) );
                    }
                }
            };
            // Passing the current state runs the overridden setter once, so the initial text
            // follows the same rule used on every toggle.
            toggle.setSelected( toggle.isSelected() );
            panel.add( toggle, new GridBagConstraints( 2, 20, 1, 1, 0, 0,
                                                       GridBagConstraints.WEST,
                                                       GridBagConstraints.BOTH,
                                                       new Insets( 0, 5, 5, 0 ),
                                                       0, 0 ) );
        }

        List<FileFilter> filterList = filterModel.getFileFilters();
        // A null list gives an empty combo and no file type row. A non-empty list gets an
        // accept-everything entry appended at its end. An empty list stays empty and gets no such
        // entry.
        if( filterList == null )
        {
            filterList = new ArrayList<>();
        }
        else if( filterList.size() > 0 )
        {
            // Add the all files entry
            FileFilter allFilesFilter = new FileFilter()
            {

                @Override
                public String getDescription()
                {
                    return Messages.getMsg( "filefilter.allfiles" );
                }

                @Override
                public boolean accept( File f )
                {
                    return true;
                }
            };
            filterList.add( allFilesFilter );
        }

        this.fileTypeCombo = new JComboBox<>( filterList.toArray( new FileFilter[0] ) );
        fileTypeCombo.addActionListener( this );
        // A combo built from an array already selects its first item, or null when the array is
        // empty. The model gets that filter before any user choice, and the listener added above
        // does not fire for it.
        filterModel.setSelectedFilter( (FileFilter)fileTypeCombo.getSelectedItem() );
        fileTypeCombo.setRenderer( new FileFilterRenderer() );

        if( filterList.size() > 0 )
        {
            JLabel fileTypeLabel = new JLabel( Messages.getMsg( "dialog.filetype" ) );
            panel.add( fileTypeLabel, new GridBagConstraints( 0, 21, 1, 1, 0, 0,
                                                              GridBagConstraints.WEST,
                                                              GridBagConstraints.BOTH,
                                                              new Insets( 0, 0, 5, 0 ),
                                                              0, 0 ) );
            panel.add( fileTypeCombo, new GridBagConstraints( 1, 21, 2, 1, 1, 0,
                                                              GridBagConstraints.WEST,
                                                              GridBagConstraints.BOTH,
                                                              new Insets( 0, 5, 5, 0 ),
                                                              0, 0 ) );
        }

        if( type == 1 )
        {
            // Only type 1 starts with the location rows shown, which matches the toggle button
            // starting unselected.
            addLocationControls();
        }

        selectionModel.addSelectionListener( this );
    }

    /**
     * Creates the location label, root combo, path label and path combo on the first call only,
     * then adds them to the grid on every call. Later calls reuse the same components and their
     * loaded lists. roots stays empty on those later calls, so the path loading below runs only
     * once.
     */
    private void addLocationControls()
    {

        List<IFolder> roots = new ArrayList<>();
        if( locationLabel == null )
        {
            locationLabel = new JLabel( Messages.getMsg( "dialog.location" ) );
        }
        if( rootCombo == null )
        {
            for( ILocation current : locations )
            {
                IFolder[] locationRoots = current.getRoots();

                for( IFolder root : locationRoots )
                {
                    // local folders of type 5 are not offered as roots
                    if( root instanceof LocalFolder
                            && ((LocalFolder)root).getType() == 5 )
                    {
                        continue;
                    }

                    roots.add( root );
                }
            }
            rootCombo = new JComboBox<>( roots.toArray( new IFolder[0] ) );
            rootCombo.setRenderer( new FolderRenderer() );
            // A single root leaves nothing to choose, so the combo is enabled only when at least
            // two roots exist.
            rootCombo.setEnabled( roots.size() > 1 );
            // Selecting the current folder's root before the listener is attached at the end keeps
            // this from starting a reload.
            if( selectionModel.getSelectedFolder() != null )
            {
                rootCombo.setSelectedItem( selectionModel.getSelectedFolder().getRoot() );
            }
            rootCombo.addActionListener( this );
        }
        if( pathLabel == null )
        {
            pathLabel = new JLabel( Messages.getMsg( "dialog.path" ) );
        }

        if( pathCombo == null )
        {
            pathCombo = new JComboBox<>();
            // With no roots the path combo stays empty, and no folder is pushed to the selection
            // model.
            if( roots.size() > 0 )
            {
                try
                {
                    if( selectionModel.getSelectedFolder() != null )
                    {
                        // The list holds the root's direct subfolders plus the root itself (see
                        // buildFolderSet). The current folder is then selected, and it is appended
                        // first if it is initialised but not in the list.
                        TreeSet<IFolder> elements = buildFolderSet( selectionModel.getSelectedFolder()
                                                                                  .getRoot() );
                        pathCombo.setModel( new DefaultComboBoxModel<>( elements.toArray( new IFolder[0] ) ) );
                        selectFolder( selectionModel.getSelectedFolder() );
                    }
                    else
                    {
                        TreeSet<IFolder> elements = buildFolderSet( roots.get( 0 ) );
                        pathCombo.setModel( new DefaultComboBoxModel<>( elements.toArray( new IFolder[0] ) ) );
                    }
                }
                catch( IllegalStateException ise )
                {
                    // buildFolderSet throws IllegalStateException for a null root. The combo is
                    // then disabled and shows a single message string instead of folders.
                    pathCombo.setEnabled( false );
                    pathCombo.setModel( new DefaultComboBoxModel<>( new String[] { Messages.getMsg( "location.error.unavailable" ) } ) );
                }
                // When nothing is selected yet, the folder shown in the path combo becomes the
                // selection. The message-string entry from the failure case yields null.
                if( selectionModel.getSelectedFolder() == null )
                {
                    selectionModel.updateFolder( this, pathCombo.getSelectedItem() instanceof IFolder
                                                                                                      ? (IFolder)pathCombo.getSelectedItem()
                                                                                                      : null );
                }
            }
            // Attached after the model is filled, so the selections made above trigger no
            // updateFolder call.
            pathCombo.addActionListener( this );
            pathCombo.setRenderer( new ElementRenderer() );
        }

        panel.add( locationLabel, new GridBagConstraints( 0, OS.isWindows() ? 0 : 30,
                                                          1, 1, 0, 0,
                                                          GridBagConstraints.WEST,
                                                          GridBagConstraints.BOTH,
                                                          new Insets( 0, 0, 5, 0 ),
                                                          0, 0 ) );

        panel.add( rootCombo, new GridBagConstraints( 1, OS.isWindows() ? 0 : 30, 2,
                                                      1, 1, 0,
                                                      GridBagConstraints.WEST,
                                                      GridBagConstraints.BOTH,
                                                      new Insets( 0, 5, 5, 0 ),
                                                      0, 0 ) );

        panel.add( pathLabel, new GridBagConstraints( 0, OS.isWindows() ? 1 : 31, 1,
                                                      1, 0, 0,
                                                      GridBagConstraints.WEST,
                                                      GridBagConstraints.BOTH,
                                                      new Insets( 0, 0, 5, 0 ),
                                                      0, 0 ) );

        panel.add( pathCombo, new GridBagConstraints( 1, OS.isWindows() ? 1 : 31, 2,
                                                      1, 1, 0,
                                                      GridBagConstraints.WEST,
                                                      GridBagConstraints.BOTH,
                                                      new Insets( 0, 5, 5, 0 ),
                                                      0, 0 ) );

        // Tells listeners that the location rows are shown and that a pack is needed. The old and
        // new values always differ, so both events fire. syncSelection then aligns the combos with
        // the model's current folder.
        firePropertyChange( "filebrowser", false, true );
        firePropertyChange( "packRequired", true, false );
        syncSelection();
    }

    /**
     * Takes the four location components out of the grid but keeps the references.
     * addLocationControls can then put the same components back without rebuilding or reloading
     * them.
     */
    private void removeLocationControls()
    {
        if( locationLabel != null )
        {
            panel.remove( locationLabel );
        }
        if( rootCombo != null )
        {
            panel.remove( rootCombo );
        }
        if( pathLabel != null )
        {
            panel.remove( pathLabel );
        }
        if( pathCombo != null )
        {
            panel.remove( pathCombo );
        }
        invalidate();
        getParent().validate();
        firePropertyChange( "filebrowser", true, false );
        firePropertyChange( "packRequired", false, true );
    }

    /**
     * Returns the root's direct folders plus the root itself if it is initialised. They are sorted
     * with parentless folders first and the rest by absolute path, ignoring case. The TreeSet
     * treats a comparator result of 0 as a duplicate, so of two parentless folders, or of two
     * paths differing only in case, only the first added is kept. A null root throws
     * IllegalStateException.
     */
    private TreeSet<IFolder> buildFolderSet( IFolder root ) throws IllegalStateException
    {
        TreeSet<IFolder> elements = new TreeSet<>( new Comparator<IFolder>()
        {

            @Override
            public int compare( IFolder o1, IFolder o2 )
            {
                if( o1.getParent() == null )
                {
                    return o2.getParent() == null ? 0 : -1;
                }
                else if( o2.getParent() == null )
                {
                    return o1.getParent() == null ? 0 : 1;
                }
                return o1.getAbsolutePath().compareToIgnoreCase( o2.getAbsolutePath() );
            }
        } );
        if( root != null )
        {
            List<IFolder> folders = root.getFolders();
            if( folders.size() >= 1 )
            {
                elements.addAll( folders );
            }
            // An uninitialised root gets a different state and is left out of the list. With no
            // subfolders, the list is then empty.
            if( root.isInitialzed() )
            {
                root.setState( 3 );
                elements.add( root );
            }
            else
            {
                root.setState( 4 );
            }
            return elements;
        }
        else
        {
            throw new IllegalStateException();
        }
    }

    /**
     * Dispatches on the source. The root combo reloads the path list, the path combo pushes the
     * chosen folder to the model, and the file type combo updates the selected filter.
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        if( e.getSource().equals( rootCombo ) )
        {
            Object selected = rootCombo.getSelectedItem();
            if( selected instanceof IFolder )
            {
                final IFolder selectedFolder = (IFolder)selected;
                // The model gets the root at once. The path combo stays disabled until the load
                // succeeds.
                selectionModel.updateFolder( this, selectedFolder );
                pathCombo.setEnabled( false );
                // getMinimumTime and getSleepTime below both return 500, values that LockPane
                // interprets.
                LockPane.call( this, new AsyncCallback<TreeSet<IFolder>, Integer>()
                {

                    @Override
                    public TreeSet<IFolder> call() throws Exception
                    {
                        TreeSet<IFolder> register = buildFolderSet( selectedFolder );
                        // An empty result, such as an uninitialised root with no subfolders,
                        // becomes a failure with the unavailable message, and onFailure shows that
                        // message.
                        if( register == null || register.size() == 0 )
                        {
                            throw new IllegalStateException( Messages.getMsg( "location.error.unavailable" ) );
                        }
                        return register;
                    }

                    @Override
                    public void onSuccess( TreeSet<IFolder> result )
                    {
                        pathCombo.setModel( new DefaultComboBoxModel<>( result.toArray( new IFolder[0] ) ) );
                        pathCombo.setEnabled( true );

                        updateSelection();
                    }

                    // Runs after both success and failure. A pending folder from syncSelection is
                    // selected and then cleared. Otherwise the combo's current item becomes the
                    // model's folder: the first folder of a new list, or null when the list holds
                    // only a message string.
                    private void updateSelection()
                    {
                        if( pendingFolder != null )
                        {
                            selectFolder( pendingFolder );
                            pendingFolder = null;
                        }
                        else
                        {
                            selectionModel.updateFolder( LocationBar.this,
                                                         pathCombo.getSelectedItem() instanceof IFolder
                                                                                                       ? (IFolder)pathCombo.getSelectedItem()
                                                                                                       : null );
                        }
                    }

                    @Override
                    public void onFailure( Throwable t )
                    {
                        pathCombo.setEnabled( false );
                        // The message becomes the only entry, so updateSelection reports null when
                        // no folder is pending.
                        pathCombo.setModel( new DefaultComboBoxModel<>( new String[] { t.getMessage() } ) );

                        updateSelection();
                    }

                    @Override
                    public int getMinimumTime()
                    {
                        return 500;
                    }

                    @Override
                    public int getSleepTime()
                    {
                        return 500;
                    }
                } );
            }
        }
        else if( e.getSource().equals( pathCombo ) )
        {
            // A selection made for pendingFolder is not sent back to the model, since that folder
            // came from the model. pendingFolder is cleared either way.
            if( pendingFolder == null || !pendingFolder.equals( pathCombo.getSelectedItem() ) )
            {
                selectionModel.updateFolder( this, (IFolder)pathCombo.getSelectedItem() );
            }
            pendingFolder = null;
        }
        else if( e.getSource().equals( fileTypeCombo ) )
        {
            // For type 1, switching to a SuffixFilter rewrites the name only when the previous
            // filter accepted it. For example, "report.pdf" is cut at its last dot to "report",
            // passed through the new filter's correctFile, and only the resulting file name goes
            // into the field. A name the old filter rejects is left unchanged.
            if( type == 1 )
            {
                FileFilter selectedFilter = filterModel.getSelectedFilter();
                String fileName = getFileName();
                Object newSelectedFilter = fileTypeCombo.getSelectedItem();
                if( newSelectedFilter instanceof SuffixFilter )
                {
                    if( selectedFilter != null && selectedFilter.accept( new File( fileName ) ) )
                    {
                        int index = fileName.lastIndexOf( '.' );
                        if( index > 0 )
                        {
                            fileName = fileName.substring( 0, index );
                        }
                        File file = new File( fileName );
                        File correctedFile = ((SuffixFilter)newSelectedFilter).correctFile( file );
                        String newName = correctedFile.getName();
                        fileNameField.setText( newName );
                    }
                }

            }
            // The model is updated only after the rewrite, so getSelectedFilter above still
            // returned the previous filter.
            filterModel.setSelectedFilter( (FileFilter)fileTypeCombo.getSelectedItem() );
        }
    }

    /**
     * Selects folder in the path combo, appending it first if it is missing and initialised. A
     * missing uninitialised folder is not added, and a non-editable JComboBox ignores an item
     * absent from its list, so the previous selection stays. A null folder does nothing.
     */
    private void selectFolder( IFolder folder )
    {
        // The cast holds because every model given to pathCombo here is a DefaultComboBoxModel, as
        // is the one a new JComboBox creates.
        DefaultComboBoxModel<?> dm = (DefaultComboBoxModel<?>)pathCombo.getModel();
        if( folder != null )
        {
            boolean found = false;
            for( int i = 0; i < dm.getSize(); i++ )
            {
                if( folder.equals( dm.getElementAt( i ) ) )
                {
                    found = true;
                    break;
                }
            }
            if( !found )
            {
                if( folder.isInitialzed() )
                {
                    @SuppressWarnings( "unchecked" )
                    DefaultComboBoxModel<IFolder> mod = (DefaultComboBoxModel<IFolder>)dm;
                    mod.addElement( folder );
                }
            }
            pathCombo.setSelectedItem( folder );
        }
    }

    /**
     * Ignores null events and events this bar caused. Event types 0 and 1 resync the combos. Any
     * other type, for type 1 only, copies the name of a single selected file into the name field.
     */
    @Override
    public void selectionChanged( SelectionEvent event )
    {
        if( event == null )
        {
            return;
        }
        if( this.equals( event.getSource() ) )
        {
            return;
        }
        if( event.getType() == 0 || event.getType() == 1 )
        {
            // rootCombo has no parent before the rows are built or after removeLocationControls,
            // so hidden rows are not updated. addLocationControls resyncs them when they are shown
            // again.
            if( rootCombo == null || rootCombo.getParent() == null )
            {
                return;
            }
            syncSelection();

        }
        else if( type == 1 )
        {

            IFile[] files = event.getFiles();
            // Only exactly one selected file fills the name. No files or several files leave the
            // field as typed.
            if( files != null && files.length == 1 )
            {
                final String fileName = files[0].getName();
                // Deferred like the initial focus request. The text, focus and base-name selection
                // are then applied after the current event completes.
                SwingUtilities.invokeLater( new Runnable()
                {

                    @Override
                    public void run()
                    {
                        fileNameField.setText( fileName );
                        fileNameField.requestFocusInWindow();
                        int lastIndex = fileName.lastIndexOf( "." );
                        if( lastIndex > 0 )
                        {
                            fileNameField.select( 0, lastIndex );
                        }
                    }
                } );
            }
        }
    }

    /**
     * Aligns the combos with the model. A folder under a different root switches the root combo,
     * whose listener reloads the path list and then selects pendingFolder. A folder under the
     * current root is selected directly. With no selected folder nothing changes. rootCombo must
     * already exist.
     */
    private void syncSelection()
    {
        IFolder selectedFolder = selectionModel.getSelectedFolder();
        IFolder root = selectedFolder;
        if( selectedFolder != null )
        {
            root = root.getRoot();
        }
        if( root != null )
        {
            if( !root.equals( rootCombo.getSelectedItem() ) )
            {
                // remember the folder so it gets selected once the root's folders are loaded
                if( selectedFolder != null )
                {
                    pendingFolder = selectedFolder;
                }
                rootCombo.setSelectedItem( root );
            }
            else if( selectedFolder != null )
            {
                if( !selectedFolder.equals( pathCombo.getSelectedItem() ) )
                {
                    selectFolder( selectedFolder );
                }
            }
        }
    }

    /**
     * Returns the field's raw text, untrimmed and without any suffix correction.
     */
    public String getFileName()
    {
        return fileNameField.getText();
    }

    /**
     * Releases only the auto completion installed for types other than 0, so for type 0 it does
     * nothing.
     */
    public void cleanUp()
    {
        if( autoCompletion != null )
        {
            autoCompletion.uninstall();
        }

    }

}
