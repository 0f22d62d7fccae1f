package com.inet.report.filechooser;

import com.inet.lib.core.OS;
import com.inet.report.filechooser.actions.ChooserActions;
import com.inet.report.filechooser.approve.ApproveNotifier;
import com.inet.report.filechooser.buttonbar.ButtonBar;
import com.inet.report.filechooser.i18n.Messages;
import com.inet.report.filechooser.locationbar.LocationBar;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.filechooser.model.local.LocalLocation;
import com.inet.report.filechooser.search.SearchManager;
import com.inet.report.filechooser.selection.SelectionEvent;
import com.inet.report.filechooser.selection.SelectionListener;
import com.inet.report.filechooser.selection.SelectionModel;
import com.inet.report.filechooser.state.StateInformation;
import com.inet.report.filechooser.structure.FileStructure;
import com.inet.report.filechooser.filter.FileFilterModel;
import com.inet.report.filechooser.transferable.FileClipboardPaste;
import com.inet.report.filechooser.view.IconLoader;
import com.inet.report.filechooser.view.ListLoader;
import com.inet.report.repository.davclient.WebDavConnector;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Comparator;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

/**
 * represents the file dialog for opening and saving files
 * <br>
 * @noextend This class is not intended to be subclassed by clients.
 */
public class UnifiedFileChooser
{
    /**
     * returned value if the Cancel button is clicked.
     */
    public static final int RESULT_CANCELED = 0;

    /**
     * returned value if the Open/Save button is clicked.
     */
    public static final int RESULT_APPROVED = 1;

    /**
     * shows an open dialog
     */
    public static final int TYPE_OPEN = 0;

    /**
     * shows an save dialog
     */
    public static final int TYPE_SAVE = 1;

    /**
     * Fired from the location bar, if the dialog needs to repack (its height has been changed, eg)
     */
    public static final String PROPERTY_PACKREQUIRED = "packRequired";

    /**
     * Fired from the location bar, if the dialog needs to toggle between the file browser and the special panel of the chooser
     */
    public static final String PROPERTY_FILEBROWSER = "filebrowser";

    /**
     * Key navigation event, which the chooser panel forwards to its current view
     */
    public static final String PROPERTY_KEYNAVIGATION = "keynavigation";
    
    /**
     * Local locations sort before all others, then by display name ignoring case. Two locations
     * whose names differ only in case compare equal, so adding the second is silently dropped by
     * the set.
     */
    private TreeSet<ILocation> locations = new TreeSet<ILocation>( new Comparator<ILocation>()
    {
        @Override
        public int compare( ILocation a, ILocation b )
        {
            if( a instanceof LocalLocation && !( b instanceof LocalLocation ) )
            {
                return -1;
            }
            else if( !( a instanceof LocalLocation ) && b instanceof LocalLocation )
            {
                return 1;
            }
            return a.getDisplayName().compareToIgnoreCase( b.getDisplayName() );
        }
    } );

    private int type = TYPE_OPEN;

    private SelectionModel selectionModel;
    private FileStructure fileStructure;
    private SearchManager searchController;
    private FileFilterModel fileFilters;
    private ListLoader listLoader;
    private IconLoader iconLoader;
    private FileClipboardPaste transferHandler;
    private ApproveNotifier approveActions;
    private ChooserActions chooserActions;

    private StateInformation state;
    private FileChooserPanel chooserPanel;

    private Window parentWindow;
    private String suggestedFilename;

    /**
     * definds that it is needed to warn the user, that it is going to overwrite a file
     */
    private boolean warnOverwrite = true;

    private LocationBar locationBar;

    /**
     * creates an instance of {@link UnifiedFileChooser}
     */
    public UnifiedFileChooser()
    {
        selectionModel = new SelectionModel();
        fileStructure = new FileStructure();
        searchController = new SearchManager();
        fileFilters = new FileFilterModel();

        listLoader = new ListLoader();
        iconLoader = new IconLoader();
        
        transferHandler = new FileClipboardPaste();
        approveActions = new ApproveNotifier();
        
        chooserActions = new ChooserActions( selectionModel, fileStructure, transferHandler, searchController );
        
        state = new StateInformation();
    }

    /**
     * adds a location to the location model 
     *
     * @param location The location to add
     */
    public void addLocation( ILocation location )
    {
        locations.add( location );
    }

    /**
     * adds a FileFilter to the File filter model 
     *
     * @param fileFilter the <code>fileFilter</code> to add
     */
    public void addFileFilter( FileFilter fileFilter )
    {
        fileFilters.addFileFilter( fileFilter );
    }

    /**
     * the parent window
     *
     * @param parent parentWindow (can be null)
     */
    public void setParentWindow( Window parent )
    {
        parentWindow = parent;
    }

    /**
     * Sets the initial folder for the FileChooser.
     *
     * @param folder Folder to set as initial.
     */
    public void setInitialFolder( IFolder folder )
    {

        // A null folder still reaches setSelectedFolder, clearing the folder but leaving the
        // selected location as it was.
        if( folder != null )
        {
            selectionModel.setSelectedLocation( folder.getLocation() );
        }
        selectionModel.setSelectedFolder( folder );
    }

    /**
     * displays save dialog
     *
     * @return state information of the dialog
     */
    public StateInformation showSaveDialog()
    {
        type = TYPE_SAVE;
        return showDialog();
    }

    /**
     * displays open dialog
     *
     * @return state information of the dialog
     */
    public StateInformation showOpenDialog()
    {
        type = TYPE_OPEN;
        return showDialog();
    }

    /**
     * getter for the state information of the dialog
     * 
     * @return state information
     */
    public StateInformation getStateInformation()
    {
        return state;
    }
    
    /**
     * show if a warning window appears, if the opened/saved file already exists.
     * 
     * @param value If true, the warning window will appear.
     */
    public void setWarnOverwriteFiles( boolean value )
    {
        warnOverwrite = value;
    }
    
    /**
     * sets the selection mode to open dialogs
     * @param mode The mode to use
     */
    public void setOpenSelectionMode( int mode )
    {
        selectionModel.setSelectionMode( mode );
    }

    private StateInformation showDialog()
    {
        JDialog dialog = createDialog();
        // The certificate dialog is parented to this dialog while it is open and reset to null
        // after the modal call returns.
        WebDavConnector.getCertificateAcceptionDialog().setParent( dialog );

        listLoader.start();
        iconLoader.start();

        layoutDialog( dialog );

        // A new listener is registered on every show, so showing the same chooser twice leaves two
        // listeners on the shared selection model.
        this.selectionModel.addSelectionListener( new SelectionListener()
        {
            private IFolder lastFolder;

            @Override
            public void selectionChanged( SelectionEvent event )
            {
                if( event == null )
                {
                    return;
                }
                // Only event types 0 and 1 can reset the list loader, and only when the selected
                // folder instance actually changed.
                if( event.getType() == 0 || event.getType() == 1 )
                {
                    IFolder folder = selectionModel.getSelectedFolder();
                    if( folder != lastFolder )
                    {
                        listLoader.reset();
                    }
                    lastFolder = folder;
                }
            }
        } );

        // show:
        dialog.pack();
        if( parentWindow != null )
        {
            dialog.setLocationRelativeTo( parentWindow );
        }

        // Modal, so this blocks until the dialog closes; the state returned below is filled in
        // while it is shown.
        dialog.setVisible( true );
        WebDavConnector.getCertificateAcceptionDialog().setParent( null );

        return state;

    }

    /**
     * helper method to prepare the dialog
     */
    public void prepareTheDialog()
    {
        // Builds and lays out a dialog once and disposes it, without starting the loaders or
        // showing anything.
        JDialog dialog = createDialog();
        layoutDialog( dialog );
        dialog.dispose();
    }

    /**
     * creat the dialog
     * @return the created dialog
     */
    private JDialog createDialog()
    {
        JDialog dialog = null;

        // Only Frame and Dialog parents are passed to JDialog; any other window, or null, yields
        // an unowned dialog.
        if( parentWindow instanceof Frame )
        {
            Frame frame = (Frame)parentWindow;
            dialog = new JDialog( frame );
        }
        else if( parentWindow instanceof Dialog )
        {
            Dialog dialogParent = (Dialog)parentWindow;
            dialog = new JDialog( dialogParent );
        }
        else
        {
            dialog = new JDialog();
        }

        dialog.setName( "com.inet.report.filechooser.UnifiedFilechooser" );
        // The title depends on type, so type must be set before this is called.
        dialog.setTitle( Messages.getMsg( type == TYPE_OPEN ? "dialog.title.open" : "dialog.title.save" ) );
        dialog.setModal( true );
        dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );

        dialog.addWindowListener( new WindowAdapter()
        {
            @Override
            public void windowClosed( WindowEvent event )
            {
                // DISPOSE_ON_CLOSE makes windowClosed fire when the dialog goes away, which stops
                // the loader threads and panel listeners.
                listLoader.interrupt();
                iconLoader.interrupt();

                if( chooserPanel != null )
                {
                    chooserPanel.stopLoading();
                    chooserPanel.cleanUp();
                }

                if( locationBar != null )
                {
                    locationBar.cleanUp();
                }
            }
        } );
        
        return dialog;
    }

    /**
     * creates the components and add them to the dialog
     * @param dialog the parent
     */
    private void layoutDialog( JDialog dialog )
    {

        JPanel contentPanel = (JPanel)dialog.getContentPane();
        contentPanel.setLayout( new BorderLayout() );

        JPanel chooserContentPanel = new JPanel();
        chooserContentPanel.setLayout( new BorderLayout() );
        contentPanel.add( chooserContentPanel, BorderLayout.CENTER );

        DialogRepositioner repositioner = new DialogRepositioner( dialog );
        chooserPanel = null;
        locationBar = new LocationBar( locations, fileFilters, type, selectionModel, suggestedFilename );

        PropertyChangeListener panelListener = new PropertyChangeListener()
        {

            @Override
            public void propertyChange( PropertyChangeEvent event )
            {
                // The panel is created lazily on the first toggle, which is the path a save dialog
                // takes since only open dialogs build it up front.
                if( chooserPanel == null )
                {
                    chooserPanel = new FileChooserPanel( type, locations, selectionModel, fileStructure, listLoader, iconLoader, fileFilters, chooserActions,
                            searchController, transferHandler, approveActions );
                    locationBar.addPropertyChangeListener( chooserPanel );
                }
                // FALSE means show the file browser; any other value, including null, removes it.
                if( Boolean.FALSE.equals( event.getNewValue() ) )
                {
                    chooserContentPanel.add( chooserPanel, BorderLayout.CENTER );
                    chooserPanel.attachListeners();
                }
                else
                {
                    chooserPanel.stopLoading();
                    chooserContentPanel.remove( chooserPanel );
                }
            }
        };

        locationBar.addPropertyChangeListener( PROPERTY_PACKREQUIRED, repositioner );
        locationBar.addPropertyChangeListener( PROPERTY_FILEBROWSER, panelListener );
        // The location bar sits below the browser on Windows and above it elsewhere.
        chooserContentPanel.add( locationBar, OS.isWindows() ? BorderLayout.SOUTH : BorderLayout.NORTH );

        if( type == TYPE_OPEN )
        {
            chooserPanel = new FileChooserPanel( type, locations, selectionModel, fileStructure, listLoader, iconLoader, fileFilters, chooserActions,
                    searchController, transferHandler, approveActions );
            locationBar.addPropertyChangeListener( chooserPanel );
            chooserContentPanel.add( chooserPanel, BorderLayout.CENTER );
            chooserPanel.attachListeners();
        }

        ButtonBar buttonBar = new ButtonBar( locations, type, dialog, warnOverwrite, selectionModel, approveActions, locationBar, fileFilters, state );
        buttonBar.addPropertyChangeListener( PROPERTY_PACKREQUIRED, repositioner );
        contentPanel.add( buttonBar, BorderLayout.SOUTH );
        buttonBar.init();

        // input map
        InputMap imap = contentPanel.getInputMap( JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        imap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "approve" );
        // Enter with the platform menu shortcut modifier also approves.
        imap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ), "approve" );
        imap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "cancel" );

        ActionMap amap = contentPanel.getActionMap();
        amap.put( "approve", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            /**
             * {@inheritDoc}
             */
            @Override
            public void actionPerformed( ActionEvent evt )
            {
                approveActions.fireApprove();
            }
        } );
        amap.put( "cancel", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            /**
             * {@inheritDoc}
             */
            @Override
            public void actionPerformed( ActionEvent evt )
            {
                approveActions.fireCancel();
            }
        } );
    }

    /**
     * setSuggestedFilename
     * @param suggestedFilename a suggested filename (can be null)
     */
    public void setSuggestedFilename( String suggestedFilename )
    {
        this.suggestedFilename = suggestedFilename;
    }
}
