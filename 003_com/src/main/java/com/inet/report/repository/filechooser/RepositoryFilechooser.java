package com.inet.report.repository.filechooser;

import com.inet.lib.swing.progress.DefaultProgressTask;
import com.inet.lib.swing.progress.ProgressRunner;
import com.inet.report.BaseUtils;
import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.davclient.WebDavConnector;
import com.inet.report.repository.filechooser.i18n.Msg;
import com.inet.report.repository.filechooser.tagging.TagPanel;
import com.inet.report.repository.filechooser.tagging.TaggedResource;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import org.apache.commons.httpclient.HttpException;
import org.apache.webdav.lib.WebdavResource;

/**
 * The main dialog that is shown to the user.
 */
public class RepositoryFilechooser {

    private static final long serialVersionUID = 1L;

    JDialog dialog = null;
    boolean cancelled = false;
    FileChooserContext session;

    private List<String> lastUsedPaths;
    private String suggestedFileName;
    private List<String> tags;
    DavResource[] selectedResources = null;

    private RecentPathsPanel recentPathsPanel;
    ButtonPanel buttonPanel;
    FileNamePanel fileNamePanel;
    TagPanel tagPanel;

    DirectoryTreePanel directoryTreePanel;

    public static final int OPEN_DIALOG = 0;
    public static final int SAVE_DIALOG = 1;

    public static final int CANCEL_OPTION = 1;
    public static final int APPROVE_OPTION = 0;
    public static final int ERROR_OPTION = -1;

    private TaggedResource tagStore;

    private final static char[] FORBIDDEN_CHARS =
        new char[] { '"', '[', ']', '\\', '/', '\'', ';', '=', '+', '*', '<', '>', '|', ':', '?' };

    String path;
    private String defaultExtension = "rpt";

    public RepositoryFilechooser( WebDavConnector connector ) {
        session = new FileChooserContext( connector );
        // The instance is not kept here; it is expected to register itself on the session as
        // selection listener and navigation history.
        new NavigationHistory( session );
    }

    /**
     * Sets the default file extension for files that are saved. This extension is used when the user
     * does not provide any extension.
     * 
     * @param extension the file extension without dot
     */
    public void setDefaultFileExtension( String extension ) {
        defaultExtension = extension;
    }

    /**
     * Sets the path to be preselected when the dialog is opened.
     * 
     * @param path the path to a (virtual) folder in the webdav repository
     */
    public void setSelectedPath( String path ) {
        this.path = path;
    }

    /**
     * A wrapper for setting recently used paths.
     *
     * @param histories List of recently used paths
     */
    public void setLastUsedPaths( List<String> histories ) {
        lastUsedPaths = histories;

    }

    /**
     * Sets the file name that is suggested in the save dialog.
     *
     * @param filename the name of the suggested file
     */
    public void setSuggestedFileName( String filename ) {
        suggestedFileName = filename;
    }

    /**
     * Sets the tags displayed in the tag panel.
     * 
     * @param tags list of tags to be displayed
     */
    public void setTags( List<String> tags ) {
        this.tags = tags;
    }

    /**
     * Retrieves the tags active in the tag panel.
     * 
     * @return a list of tags
     */
    public List<String> getTags() {
        return tagPanel.getTags();
    }

    /**
     * Pops up an "Open File" file chooser dialog. Calls <code>showDialog(parent, OPEN_DIALOG)</code>.
     * 
     * @param parent the parent frame
     * @return an int indicating return value
     * @throws IOException is thrown if the files cannot be read
     */
    public int showOpenDialog( Frame parent ) throws IOException {
        return showDialog( parent, OPEN_DIALOG );
    }

    /**
     * Pops up a "Save File" file chooser dialog. Calls <code>showDialog(parent, SAVE_DIALOG)</code>.
     * 
     * @param parent the parent frame
     * @return an int indicating return value
     * @throws IOException is thrown if the files cannot be read
     */
    public int showSaveDialog( Frame parent ) throws IOException {
        return showDialog( parent, SAVE_DIALOG );
    }

    /**
     * Pops up a file chooser dialog in the given mode.
     * 
     * @param parent the parent frame
     * @param mode the mode of the dialog. One of the values
     *            <code>{@link #OPEN_DIALOG}</code>,
     *            <code>{@link #SAVE_DIALOG}</code>.
     * @return APPROVE_OPTION if approved, CANCEL_OPTION if cancelled, ERROR_OPTION if the
     *         dialog could not be created
     * @throws IOException is thrown if the files cannot be read
     */
    public int showDialog( Frame parent, int mode ) throws IOException {

        return runDialog( parent, mode );
    }

    /**
     * Builds the dialog inside a progress runner, then shows it modally and returns the button
     * result. The connection check, the path walk and the panel creation all run inside the
     * progress task.
     */
    private int runDialog( final Frame parent, final int mode ) throws IOException {
        String errorMessage = null;
        ProgressRunner<JDialog> runner = new ProgressRunner<JDialog>( parent, new DefaultProgressTask<JDialog>() {

            // Value between the actual value and the final value. The value is "floating" and not an integer to aid slow increase.
            private float value = 10;

            private Timer timer = new Timer( 50, new ActionListener() {

                @Override
                public void actionPerformed( ActionEvent e ) {
                    // Moves a fifth... each tick closes 1/30 of the gap to 80, so the bar creeps
                    // from 10 towards 80 without reaching it: 10 becomes about 12.3 after one 50
                    // ms tick.
                    value = value + ( 80 - value ) / 30f;
                    setCurrentValue( (int)value );
                }
            } );

            @Override
            public JDialog call() throws Exception {
                setCurrentMessage( Msg.getMsg( "progress.connecting" ) );
                WebDavConnector connector = session.getConnector();
                boolean rootExist = false;
                if( connector != null ) {
                    // A missing or unreachable root folder ends the task with null, which the
                    // caller reports as a connection error.
                    DavFolder rootFolder = connector.createRootFolder();
                    if( rootFolder != null && rootFolder.exists() ) {
                        rootExist = true;
                    }
                }
                if( !rootExist ) {
                    // if the root folder does not exist then it is not necessary to continue
                    return null;
                }
                if( (path != null) && (connector != null) ) {

                    // The version check only runs when a preselected path is set.
                    if( !connector.isValidMajorVersion( 10 ) ) {
                        throw new IllegalStateException( Msg.getMsg( "error.oldServerVersion" ) );
                    }

                    DavFolder rootFolder = connector.getRootFolder();

                    if( (rootFolder != null) && rootFolder.exists() ) {
                        // Empty segments from leading, trailing or doubled slashes are skipped, so
                        // "/a//b/" walks into a, then b.
                        String[] split = path.split( "/" );
                        // The walk stops at the first missing folder; the current folder is then
                        // only set if the whole path resolved.
                        for( int i = 0; i < split.length && rootFolder != null && rootFolder.exists(); i++ ) {
                            String element = split[i];
                            if( element.length() > 0 ) {
                                rootFolder = rootFolder.getFolder( element );
                            }
                        }
                    }
                    if( rootFolder != null && rootFolder.exists() ) {
                        session.setCurrentFolder( rootFolder );
                    }
                }
                // Only the save dialog shows the recent paths, tag panel and file name field; the
                // open dialog shows only the tree.
                JDialog dialog = new MainDialog( this, parent, Msg.getMsg( "gui.label.moduletitle" ), connector );
                session.setDialog( dialog );
                dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
                dialog.setModal( true );
                dialog.setLayout( new BorderLayout() );

                setCurrentValue( 10 );
                timer.start();

                JPanel contentPane = (JPanel)dialog.getContentPane();

                contentPane.setLayout( new BorderLayout() );
                contentPane.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );

                // The button panel must exist before createContentPanel, because the file name
                // panel uses it.
                buttonPanel = new ButtonPanel( session, dialog, mode );

                if( mode == SAVE_DIALOG ) {
                    contentPane.add( createContentPanel(), BorderLayout.CENTER );
                } else {
                    directoryTreePanel = createTreePanel();
                    contentPane.add( directoryTreePanel, BorderLayout.CENTER );
                }

                setCurrentValue( 50 );

                dialog.add( buttonPanel, BorderLayout.SOUTH );

                InputMap inputMap = contentPane.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );

                inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "approve" );
                // Enter with the platform menu shortcut key approves as well as plain Enter.
                inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ),
                        "approve" );
                inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "cancel" );

                ActionMap actionMap = contentPane.getActionMap();
                actionMap.put( "approve", new ApproveAction( this ) );
                actionMap.put( "cancel", new CancelAction( this ) );

                timer.stop();

                setCurrentValue( 100 );

                return dialog;
            }

            @Override
            public void cancel() {
                cancelled = true;
            }
        } );
        // Certificate prompts raised while connecting are parented to the progress view and reset
        // to no parent afterwards, even on failure.
        WebDavConnector.getCertificateAcceptionDialog().setParent( runner.getProgressView().getComponent() );
        try {
            // Reset before every run, because the same instance can show the dialog more than
            // once.
            cancelled = false;
            dialog = null;
            dialog = runner.call();
        } catch( InterruptedException e ) {
            e.printStackTrace();
        } catch( ExecutionException e ) {
            // Only execution failures carry a message; an interrupted run falls through to the
            // generic connection error.
            errorMessage = throwable2Message( e.getCause() );
            e.printStackTrace();
        } finally {
            WebDavConnector.getCertificateAcceptionDialog().setParent( null );
        }
        // Cancelling the progress wins over any error, so no error box appears after a user
        // cancel.
        if( cancelled ) {
            return CANCEL_OPTION;
        }
        if( dialog == null ) {
            String message;
            if( errorMessage == null ) {
                message = Msg.getMsg( "filechooser.error.connect" );
            } else {
                message = Msg.getMsg( "filechooser.error.connect" ) + "\n" + errorMessage;
            }
            JOptionPane.showMessageDialog( parent, message, Msg.getMsg( "gui.label.error" ), JOptionPane.ERROR_MESSAGE );
            return ERROR_OPTION;
        }
        // Packing and placement happen only after the task returns, outside the progress view.
        dialog.pack();
        if( parent != null ) {
            dialog.setLocationRelativeTo( parent );
        }

        if( directoryTreePanel != null ) {
            SwingUtilities.invokeLater( new Runnable() {

                @Override
                public void run() {
                    directoryTreePanel.requestFocus();
                }
            } );
        }
        // The loader thread starts before the modal dialog is shown and is interrupted when the
        // dialog closes.
        session.getLoaderThread().start();
        // The listener is added before the modal call, which blocks until the dialog is disposed.
        dialog.addWindowListener( new WindowAdapter() {

            @Override
            public void windowClosed( WindowEvent e ) {
                session.getLoaderThread().interrupt();
            }
        } );
        dialog.setVisible( true );
        // CANCEL_OPTION unless the approve action ran, because the button panel starts with that
        // result.
        return buttonPanel.getResult();
    }

    /**
     * This method validates a file name. The forbidden characters are: <code>" [ ] \ / ' ; = + * &amp; % ? &lt; &gt; | : </code>
     * 
     * @param filename the filename to be checked
     * @return true if and only if <code>filename</code> is a valid file name. A file name is invalid if it starts
     *         with a dot (other than "._" or ".~"), contains forbidden characters, or if <code>filename</code> is
     *         <code>null</code> or empty.
     */
    final boolean isValidFileName( String filename ) {
        // A blank name is rejected like an empty one.
        if( filename == null || filename.trim().length() == 0 ) {
            BaseUtils.warning( "file name is null or empty" );
            return false;
        }
        // These three are rejected without a log entry; the others in FORBIDDEN_CHARS are logged
        // as errors.
        if(    filename.indexOf( '%' ) != -1
            || filename.indexOf( '&' ) != -1
            || filename.indexOf( '?' ) != -1) {
            return false;
        }
        // A leading dot is allowed only as "._" or ".~", so ".report" fails while "._report"
        // passes.
        if (filename.startsWith(".") && !filename.startsWith("._") && !filename.startsWith(".~")) {
            return false;
        }
        for( int i = 0; i < filename.length(); i++ ) {
            char c = filename.charAt( i );
            for( int j = 0; j < FORBIDDEN_CHARS.length; j++ ) {
                if( c == FORBIDDEN_CHARS[j] ) {
                    BaseUtils.error( "invalid character " + c + " in file name: " + filename );
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Gets a meaningful name for a Throwable.
     * 
     * @param throwable a non-<code>null</code> Throwable
     * @return the name
     */
    public static String throwable2Message( Throwable throwable ) {
        // Uses the simple class name split at lower-to-upper case changes: "UnknownHostException:
        // host" becomes "Unknown Host Exception: host".
        String name = throwable.getClass().getName();

        int pos = name.lastIndexOf( '.' );
        if( pos >= 0 ) {
            name = name.substring( pos + 1 );
        }
        StringBuilder result = new StringBuilder();

        // For these two types only the message is shown, so an empty message gives an empty
        // string.
        if( !(name.equals( "IOException" ) || name.equals( "IllegalStateException" )) ) {
            for( String part : name.split( "(?<=[a-z])(?=[A-Z])" ) ) {
                if( result.length() > 0 ) {
                    result.append( " " );
                }
                result.append( part );
            }
        }
        String message = throwable.getLocalizedMessage();
        if( message != null && message.length() > 0 ) {
            if( result.length() > 0 ) {
                result.append( ": " );
            }
            result.append( message );
        }
        return result.toString();
    }

    /**
     * Creates the directory tree panel that is shown in the open dialog.
     * 
     * @return the panel
     */
    final DirectoryTreePanel createTreePanel() {
        DirectoryTreePanel ntreepanel = new DirectoryTreePanel( session, 0 );
        return ntreepanel;
    }

    /**
     * Creates the content panel of the save dialog. This panel contains the file name field, the recent paths and the tags.
     * 
     * @return the panel
     */
    final Container createContentPanel() {
        final JPanel contentPanel = new JPanel( new GridBagLayout() );
        // buttonPanel must already be created because the file name panel uses it
        fileNamePanel = new FileNamePanel( session, buttonPanel, suggestedFileName, defaultExtension );
        contentPanel.add( fileNamePanel, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );

        // The tree panel is created on the first toggle and reused; toggling adds or removes it
        // below the recent paths.
        recentPathsPanel = new RecentPathsPanel( session, lastUsedPaths, new AbstractAction() {

            private static final long serialVersionUID = 1L;

            private DirectoryTreePanel treePanel;

            @Override
            public void actionPerformed( ActionEvent e ) {

                if( treePanel == null ) {
                    treePanel = new DirectoryTreePanel( session, 1 );
                }
                JToggleButton button = (JToggleButton)e.getSource();

                if( button.isSelected() ) {
                    contentPanel.add(
                            treePanel,
                            new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                                    GridBagConstraints.BOTH, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
                } else {
                    contentPanel.remove( treePanel );
                }
                dialog.pack();
                // After growing, the dialog is pulled back inside the parent's bounds, centred on
                // the parent when it is larger, then shifted by the parent's location and clamped
                // at zero.
                if( button.isSelected() && ( dialog.getParent() != null ) && dialog.getParent().isShowing() ) {
                    Dimension screenSize = dialog.getParent().getSize();
                    Dimension dialogSize = dialog.getSize();
                    Point anchor = dialog.getParent().getLocation();
                    Point location = new Point( dialog.getLocation().x - anchor.x, dialog.getLocation().y - anchor.y );

                    if( location.x + dialogSize.width > screenSize.width ) {
                        if( dialogSize.width > screenSize.width ) {
                            location.x = (screenSize.width / 2) - (dialogSize.width / 2);
                        } else {
                            location.x = screenSize.width - dialogSize.width;
                        }
                    }
                    if( location.y + dialogSize.height > screenSize.height ) {
                        if( dialogSize.height > screenSize.height ) {
                            location.y = (screenSize.height / 2) - (dialogSize.height / 2);
                        } else {
                            location.y = screenSize.height - dialogSize.height;
                        }
                    }
                    // The extra pixel on x is kept as is.
                    location.x = location.x + anchor.x + 1;
                    location.y = location.y + anchor.y;

                    if( location.x < 0 ) {
                        location.x = 0;
                    }
                    if( location.y < 0 ) {
                        location.y = 0;
                    }

                    dialog.setLocation( location );
                }
            }
        } );

        contentPanel.add( recentPathsPanel, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets( 0, 5, 5, 0 ), 0, 0 ) );

        tagPanel = new TagPanel( true, session );
        tagPanel.setPreferredSize( new Dimension( 400, 140 ) );

        // When the tag store cannot be created, the tag panel gets an empty resource list.
        tagStore = null;
        try {
            tagStore =
                new TaggedResource( new WebdavResource( session.getConnector().getHttpUrl() ), session.getConnector()
                        .getRootFolder() );
        } catch( HttpException e ) {
            e.printStackTrace();
        } catch( IOException e ) {
            e.printStackTrace();
        }

        if( tagStore != null ) {
            // Tags are written to the store before the panel reads it, and only when the list is
            // not empty.
            if( tags != null && tags.size() > 0 ) {
                // Only save tags if actually any tags exist.
                tagStore.saveTags( tags );
            }
            List<DavResource> tagResources = new ArrayList<DavResource>();
            tagResources.add( tagStore );
            tagPanel.setResources( tagResources );

        } else {
            tagPanel.setResources( new ArrayList<DavResource>() );
        }
        contentPanel.add( tagPanel, new GridBagConstraints( 0, 3, 1, 1, 1.0, 0.1, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets( 0, 5, 5, 0 ), 0, 0 ) );

        return contentPanel;
    }

    /**
     * @return the selectedResources
     */
    public DavResource[] getSelectedResources() {
        return selectedResources;
    }
}
