package com.inet.report.repository.filechooser;

import com.inet.lib.swing.progress.ProgressRunner;
import com.inet.report.BaseUtils;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.davclient.WebDavConnector;
import com.inet.report.repository.filechooser.i18n.Msg;
import com.inet.report.repository.filechooser.tagging.TagEditor;
import com.inet.report.repository.filechooser.tagging.TagStore;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.apache.commons.httpclient.HttpException;
import org.apache.webdav.lib.WebdavResource;

/**
 * A file chooser used to select resources.
 *
 */
public class RepositoryFilechooser
{
    // dialog
    JDialog dialog = null;

    // set to true when cancel button was clicked
    boolean cancelled = false;

    // the manager used to maintain the live connection and selected folder and listeners
    FileChooser connectionManager;

    // paths to shown in saa mode, like "/home/user", "/home/user/images"
    private List<String> lastUsedPaths;

    // suggested name for a save operation, the file extenion will attached if set 
    private String suggestedFileName;

    /**
     * Initial tags. In save mode they are written into the tag store before the store is handed to
     * the tag panel.
     */
    private List<String> tags;

    // the selected resources
    DavResource[] selectedResources = null;

    // navigation panel
    private FolderNavigationPanel lastUsedPanel;

    // buttons at the bottom of the dialog
    DialogButtons buttons;

    // file name panel
    FileNamePanel fileNamePanel;

    // tag panel
    TagEditor tagPanel;

    /**
     * Folder tree shown in open mode. It stays null in save mode, where a split pane is created
     * only when the folder toggle is pressed.
     */
    FileChooserSplitPane treePanel;

    /**
     * Select mode used for an open operation. 
     */
    static public final int OPEN_DIALOG = 0;

    /**
     * Select mode used for an save operation.
     */
    static public final int SAVE_DIALOG = 1;

    /**
     * Return code if cancel is chosen.
     */
    static public final int CANCEL_OPTION = 1;

    /**
     * Return code if an action is performed.
     */
    static public final int APPROVE_OPTION = 0;

    /**
     * Return code if an error occurred.
     */
    static public final int ERROR_OPTION = -1;

    /**
     * Built in createSaveContent. It stays null when the repository could not be opened for tags.
     */
    private TagStore tagStore;

    /**
     * Constructor used to show the dialog.
     * 
     * @param connector the connector to connect the repository.
     */
    public RepositoryFilechooser( WebDavConnector connector )
    {
        // The FolderHistory registers itself with the manager as folder listener and as history,
        // so no reference to it is kept here.
        connectionManager = new FileChooser( connector );
        new FolderHistory( connectionManager );
    }

    /**
     * Set the default file extension that is used if not given by the user.
     * 
     * @param extension the extension without the point (e.g. "rpt")
     */
    public void setDefaultFileExtension( String extension )
    {
        defaultFileExtension = extension;
    }

    /**
     * Set the selected path.
     * 
     * @param path
     */
    public void setSelectedPath( String path )
    {
        this.path = path;
    }

    /**
     * Set the list of last used paths, like "/home/user", "/home/user/images" to show in SAVE mode.
     * 
     * @param paths the path list.
     */
    public void setLastUsedPaths( List<String> paths )
    {
        lastUsedPaths = paths;
    }

    /**
     * Set the suggested file name that is show as default name.
     * 
     * @param fileName name of a file, e.g. "hello.rpt"
     */
    public void setSuggestedFileName( String fileName )
    {
        suggestedFileName = fileName;
    }

    /**
     * Set the initial tags to show.
     * 
     * @param tags a list of tags
     */
    public void setTags( List<String> tags )
    {
        this.tags = tags;
    }

    /**
     * Return the selected tags.
     * 
     * @return the list of tags
     */
    public List<String> getTags()
    {
        // tagPanel is created only by createSaveContent, so call this only after a save dialog was
        // built.
        return tagPanel.getTags();
    }

    /**
     * Show the dialog an open files.
     * 
     * @param frame the parent frame
     * @return the file chooser state:
     */
    public int showOpenDialog( Frame frame )
    {
        return showDialog( frame, OPEN_DIALOG );
    }

    /**
     * Show the dialog an save a file.
     * 
     * @param frame the parent frame
     * @return the file chooser state:
     */
    public int showSaveDialog( Frame frame )
    {
        return showDialog( frame, SAVE_DIALOG );
    }

    /**
     * Show the dialog. The operation blocks until it is confirmed or canceled.
     * 
     * @param frame the parent frame
     * @param dialogType the type of the operation, see {@link #OPEN_DIALOG} and {@link #SAVE_DIALOG}.
     * @return the file chooser state: 
     * {@link #ERROR_OPTION}, if an error occurs,<BR>{@link #APPROVE_OPTION}, if the first button, say, 
     * Open or Select, is chosen,<BR>or {@link #CANCEL_OPTION}, if the second button, say, Cancel is chosen.
     * 
     */
    public int showDialog( Frame frame, int dialogType )
    {
        return showDialog2( frame, dialogType );
    }

    /**
     * Builds the dialog inside a ProgressRunner so a progress view shows while connecting. The
     * certificate dialog is parented to that view for this time and is always reset in finally.
     */
    private int showDialog2( Frame frame, int dialogType )
    {
        ConnectTask connectTask = new ConnectTask( this, frame, dialogType );
        String cause = null;
        ProgressRunner r = new ProgressRunner( frame, connectTask );
        WebDavConnector.getCertificateAcceptionDialog().setParent( r.getProgressView().getComponent() );

        try
        {
            // Reset before each run. ConnectTask.cancel sets it when the user aborts the progress.
            cancelled = false;
            dialog = null;
            dialog = (JDialog)r.call();
        }
        catch( InterruptedException e )
        {
            e.printStackTrace();
        }
        catch( ExecutionException e )
        {
            cause = throwable2Message( e.getCause() );
            e.printStackTrace();
        }
        finally
        {
            WebDavConnector.getCertificateAcceptionDialog().setParent( null );
        }

        // A cancel during connecting is checked first, so no error box follows a user abort.
        if( cancelled )
        {
            return CANCEL_OPTION;
        }
        else if( dialog == null )
        {
            String msg;
            // cause is set only when the task threw. It is then shown on its own line below the
            // generic text.
            if( cause == null )
            {
                msg = Msg.getMsg( "filechooser.error.connect" );
            }
            else
            {
                msg = Msg.getMsg( "filechooser.error.connect" ) + '\n' + cause;
            }
            JOptionPane.showMessageDialog( frame, msg, Msg.getMsg( "gui.label.error" ), JOptionPane.ERROR_MESSAGE );
            return ERROR_OPTION;
        }
        else
        {
            dialog.pack();

            if( frame != null )
            {
                dialog.setLocationRelativeTo( frame );
            }

            if( treePanel != null )
            {
                // Run later on the event thread so focus is requested while the modal dialog is
                // showing.
                SwingUtilities.invokeLater( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        treePanel.requestFocus();
                    }
                } );
            }

            // Started before setVisible, which blocks because the dialog is modal.
            connectionManager.getSortState().start();

            dialog.addWindowListener( new WindowAdapter()
            {
                @Override
                public void windowClosed( WindowEvent e )
                {
                    connectionManager.getSortState().interrupt();
                }
            } );
            dialog.setVisible( true );

            // The buttons store the result. A dialog closed without a button keeps their
            // CANCEL_OPTION default.
            return buttons.getResult();
        }
    }

    /**
     * Checks if a name is valid for a file or folder. Check the name for null, length and some forbidden characters.
     * 
     * @param name the name to check
     * @return true, if the name is valid
     */
    final boolean isValidFileName( String name )
    {
        if( name == null || name.trim().length() == 0 )
        {
            BaseUtils.warning( "file name is null or empty" );
            return false;
        }

        // '%', '&' and '?' make the name invalid without the error log written for INVALID_CHARS.
        // Example: "report.rpt" passes, while ".hidden" and "a;b" fail.
        if( name.indexOf( '%' ) == -1 && name.indexOf( '&' ) == -1 && name.indexOf( '?' ) == -1 )
        {
            if( name.startsWith( "." ) && !name.startsWith( "._" ) && !name.startsWith( ".~" ) )
            {
                // names beginning with a point (".") are invalid, except those starting with "._" or ".~"
                return false;
            }

            for( int index = 0; index < name.length(); index++ )
            {
                char c = name.charAt( index );
                for( int i = 0; i < INVALID_CHARS.length; i++ )
                {
                    if( c == INVALID_CHARS[i] )
                    {
                        BaseUtils.error( "invalid character " + c + " in file name: " + name );
                        return false;
                    }
                }
            }
            return true;
        }

        return false;
    }

    private static final char[] INVALID_CHARS = {'\"', '[', ']', '\\', '/', '\'', ';', '=', '+', '*', '<', '>', '|', ':', '?'};

    /**
     * Joins the simple class name, split into words, with the localized message. Example: an
     * UnknownHostException with "srv" gives "Unknown Host Exception: srv". For IOException and
     * IllegalStateException only the message is kept, so the old-server text appears alone. t must
     * not be null.
     */
    public static String throwable2Message( Throwable t )
    {
        String name = t.getClass().getName();
        int dot = name.lastIndexOf( '.' );
        if( dot >= 0 )
            name = name.substring( dot + 1 );
        StringBuilder msg = new StringBuilder();
        if( !name.equals( "IOException" ) && !name.equals( "IllegalStateException" ) )
        {
            // split at lower - upper
            for( String s : name.split( "(?<=[a-z])(?=[A-Z])" ) )
            {
                if( msg.length() > 0 )
                    msg.append( " " );
                msg.append( s );
            }
        }
        String m = t.getLocalizedMessage();
        if( m != null && m.length() > 0 )
        {
            if( msg.length() > 0 )
                msg.append( ": " );
            msg.append( m );
        }
        return msg.toString();
    }

    /**
     * Creates the folder tree panel used in open mode.
     * 
     * @return the tree panel
     */
    final FileChooserSplitPane createTreePanel()
    {
        return new FileChooserSplitPane( connectionManager, JFileChooser.OPEN_DIALOG );
    }

    /**
     * Creates the content used in save mode: file name, last used paths and tags.
     * 
     * @return the content panel
     */
    final Container createSaveContent()
    {
        JPanel p = new JPanel( new GridBagLayout() );
        fileNamePanel = new FileNamePanel( connectionManager, buttons, suggestedFileName, defaultFileExtension );
        p.add( fileNamePanel, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
        // The split pane is created on the first toggle and then only added or removed, so its
        // state survives toggling.
        lastUsedPanel = new FolderNavigationPanel( connectionManager, lastUsedPaths, new AbstractAction()
        {
            private FileChooserSplitPane splitPane;

            @Override
            public void actionPerformed( ActionEvent event )
            {
                if( splitPane == null )
                {
                    splitPane = new FileChooserSplitPane( connectionManager, JFileChooser.SAVE_DIALOG );
                }
                JToggleButton toggle = (JToggleButton)event.getSource();
                if( toggle.isSelected() )
                {
                    p.add( splitPane, new GridBagConstraints( 0, 2, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
                }
                else
                {
                    p.remove( splitPane );
                }
                // Packed before the position check so the new size is used.
                dialog.pack();
                if( toggle.isSelected() && dialog.getParent() != null && dialog.getParent().isShowing() )
                {
                    // keep dialog on screen
                    Dimension parentSize = dialog.getParent().getSize();
                    Dimension dialogSize = dialog.getSize();
                    Point parentPos = dialog.getParent().getLocation();
                    Point dialotLocation = new Point( dialog.getLocation().x - parentPos.x, dialog.getLocation().y - parentPos.y );
                    // Computed relative to the parent. A dialog wider than the parent is centred
                    // on it; otherwise it is moved left until its right edge meets the parent's.
                    // Example: parent width 800 and dialog width 500 at x 400 gives x 300.
                    if( dialotLocation.x + dialogSize.width > parentSize.width )
                    {
                        if( dialogSize.width > parentSize.width )
                        {
                            dialotLocation.x = parentSize.width / 2 - dialogSize.width / 2;
                        }
                        else
                        {
                            dialotLocation.x = parentSize.width - dialogSize.width;
                        }
                    }
                    if( dialotLocation.y + dialogSize.height > parentSize.height )
                    {
                        if( dialogSize.height > parentSize.height )
                        {
                            dialotLocation.y = parentSize.height / 2 - dialogSize.height / 2;
                        }
                        else
                        {
                            dialotLocation.y = parentSize.height - dialogSize.height;
                        }
                    }
                    // Converted back to screen coordinates, then clamped so x and y are never
                    // negative.
                    dialotLocation.x += parentPos.x + 1;
                    dialotLocation.y += parentPos.y;
                    if( dialotLocation.x < 0 )
                    {
                        dialotLocation.x = 0;
                    }
                    if( dialotLocation.y < 0 )
                    {
                        dialotLocation.y = 0;
                    }
                    dialog.setLocation( dialotLocation );
                }
            }
        } );
        p.add( lastUsedPanel, new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 0 ), 0, 0 ) );

        tagPanel = new TagEditor( true, connectionManager );
        tagPanel.setPreferredSize( new Dimension( 400, 140 ) );

        // Reset so a failed construction leaves it null and the panel gets an empty store list.
        tagStore = null;
        try
        {
            tagStore = new TagStore( new WebdavResource( connectionManager.getConnector().getHttpUrl() ), connectionManager.getConnector().getRootFolder() );
        }
        catch( HttpException e )
        {
            e.printStackTrace();
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }

        // if the TagStore is working, pass it on the tag panel
        if( tagStore != null )
        {
            // first add the initial tags to the TagStore
            if( tags != null && tags.size() > 0 )
            {
                tagStore.saveTags( tags );
            }

            ArrayList<TagStore> list = new ArrayList<TagStore>();
            list.add( tagStore );
            tagPanel.setTagStores( list );

        }
        else
        {
            // clear list
            tagPanel.setTagStores( new ArrayList<TagStore>() );
        }

        // The small vertical weight lets most extra height go to the split pane (weight 1) when it
        // is shown.
        p.add( tagPanel, new GridBagConstraints( 0, 3, 1, 1, 1, 0.1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 0 ), 0, 0 ) );

        return p;
    }

    /**
     * Start folder path such as "/a/b". ConnectTask opens it only if every segment exists, and a
     * set path also triggers the server version check.
     */
    String path;

    /**
     * After the dialog was shown, the selected resources can be requested by this method. Used only for open mode. 
     * If the returned array is null, no files or folders were selected.
     * 
     * @return the selected files or null if none was selected
     */
    public DavResource[] getSelectedResources()
    {
        return selectedResources;
    }
    
    /**
     * Appended by FileNamePanel when the entered name contains no dot.
     */
    private String defaultFileExtension = "rpt";
}
